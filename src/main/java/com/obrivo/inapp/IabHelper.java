/*
 * startSetup must run first, and the caller must wait for its listener: every later call goes
 * through mService, which is set only once the store's service connects. launchPurchaseFlow opens
 * the store's purchase screen. The caller's activity must then pass its result to
 * handleActivityResult, which ends the flow and tells the listener. Inventory queries and consumes
 * run in AsyncTasks and report on the main thread. mAsyncInProgress is the guard shared by all of
 * these: flagStartAsync throws while an operation is still open, and the normal ending paths clear
 * it before they call the listener.
 */
package com.obrivo.inapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.obrivo.external.Utils;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's billing service: binds it, queries the owned purchases and the products'
 * details, runs the purchase flow and consumes. Every purchase that the store hands over is checked
 * against the app's public key; one that fails the check is refused. One async operation at a time.
 */
public class IabHelper {
	/**
	 * Non-negative codes are the store's own answers; the negative codes from -1001 down are
	 * produced by this class for failures on its own side.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	/**
	 * This is the only product type this class passes to the service, so only one-time in-app
	 * products are handled.
	 */
	static final String ITEM_TYPE_INAPP = "inapp";

	Context mContext;
	String mSignatureBase64;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; the purchase, query and
	 * consume calls all depend on it.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	boolean mDebugLog = false;
	/**
	 * Holds the name of the open async operation, or null when none is open; only flagStartAsync
	 * and flagEndAsync change it.
	 */
	String mAsyncInProgress = null;
	/**
	 * Saved by launchPurchaseFlow so that handleActivityResult can tell its own activity result
	 * from others and knows which listener to call.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		// Keeps the application context rather than the caller's, so the helper keeps no activity
		// alive.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	void logDebug(String msg) {
		if (mDebugLog) Utils.Log("IabHelper: " + msg);
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				// The service's answer to whether API version 3 in-app billing is supported
				// becomes the setup result; 0 means billing can be used.
				mService = IInAppBillingService.Stub.asInterface(service);
				// This default stays when asInterface gives null; a RemoteException during the
				// check gives IABHELPER_REMOTE_EXCEPTION instead.
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					if (mService != null) response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				logDebug("Setup finished: " + response);
				// The listener is called from the connection callback, so a reconnection after a
				// disconnect reports setup again.
				listener.onIabSetupFinished(new IabResult(response, "Setup of in-app billing"));
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package limits the bind to the Play Store app, so no other app that answers
		// the same action gets bound.
		serviceIntent.setPackage("com.android.vending");
		// false means nothing could be bound. The listener then hears BILLING_UNAVAILABLE at once,
		// on the calling thread, and onServiceConnected does not run.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	void flagStartAsync(String operation) {
		// The guard does not queue operations: starting a second one before the first ends throws
		// IllegalStateException, and the message names both.
		if (mAsyncInProgress != null) throw new IllegalStateException("Can't start async operation (" + operation
				+ ") because another async operation (" + mAsyncInProgress + ") is in progress.");
		mAsyncInProgress = operation;
		logDebug("Starting async operation: " + operation);
	}

	public void flagEndAsync() {
		// Clears the guard whatever operation holds it; handleActivityResult, the failure paths of
		// launchPurchaseFlow and the async tasks' onPostExecute all call it.
		logDebug("Ending async operation: " + mAsyncInProgress);
		mAsyncInProgress = null;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		// On success the guard stays taken until handleActivityResult runs; on the failure paths
		// below it is released before the listener is told.
		flagStartAsync("launchPurchaseFlow");
		IabResult result;
		try {
			// extraData goes to the store as the developer payload, and
			// Purchase.getDeveloperPayload later reads it back.
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// Remembered only on success, so handleActivityResult ignores results while no
				// flow is open.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				// The store's screen answers through the activity's onActivityResult with this
				// requestCode.
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			// A non-zero store code, such as 7 for an item already owned, is passed on unchanged.
			result = new IabResult(response, "Unable to buy item " + sku);
		} catch (IntentSender.SendIntentException e) {
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		} catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
		}
		flagEndAsync();
		listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * Hands the answer of the purchase screen to the purchase flow's listener.
	 * Returns false when the answer belongs to another request.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Claims a result only when the request code matches and a flow is open; otherwise it
		// returns false and the caller handles the result itself.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Clearing the listener before the call makes a repeated result for the same request
		// return false. Freeing the guard first lets the listener start another operation.
		mPurchaseListener = null;
		flagEndAsync();

		IabResult result;
		Purchase purchase = null;
		if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
		} else if (resultCode == Activity.RESULT_OK && data.getIntExtra("RESPONSE_CODE", 0) == BILLING_RESPONSE_RESULT_OK) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			try {
				// Parsing comes before the signature check, so unparseable data reports
				// BAD_RESPONSE whatever its signature.
				purchase = new Purchase(purchaseData, signature);
				result = verifyPurchase(purchaseData, signature) ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
						: new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
			} catch (JSONException e) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		} else if (resultCode == Activity.RESULT_OK) {
			// RESULT_OK with a non-zero store code passes that code on, such as 7 for an item
			// already owned.
			result = new IabResult(data.getIntExtra("RESPONSE_CODE", 0), "Problem purchasing item.");
		} else if (resultCode == Activity.RESULT_CANCELED) {
			// A cancel from the activity gives this class's -1005 rather than the store's 1, so
			// IabResult.isCanceled is false here.
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else {
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		}
		logDebug("Purchase finished: " + result);
		// The purchase goes to the listener only on success; a purchase that parsed but failed
		// verification is reported as null.
		listener.onIabPurchaseFinished(result, result.isSuccess() ? purchase : null);
		return true;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		// Queries owned purchases only, without product details.
		queryInventoryAsync(false, null, listener);
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		flagStartAsync("refresh inventory");
		new AsyncTask<Void, Void, IabResult>() {
			// Filled on the background thread and read in onPostExecute. The listener gets it even
			// on failure, holding whatever was added before the error.
			Inventory inventory = new Inventory();

			protected IabResult doInBackground(Void... params) {
				try {
					int response = queryPurchases(inventory);
					// Product details are fetched only when asked for, and only after the
					// purchases query succeeded.
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) response = querySkuDetails(inventory, moreSkus);
					return new IabResult(response, "Inventory refresh");
				} catch (RemoteException e) {
					return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
			}

			protected void onPostExecute(IabResult result) {
				// Runs on the main thread; the guard is freed before the listener so that it can
				// start the next operation.
				flagEndAsync();
				listener.onQueryInventoryFinished(result, inventory);
			}
		}.execute();
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		flagStartAsync("consume");
		new AsyncTask<Void, Void, IabResult>() {
			protected IabResult doInBackground(Void... params) {
				try {
					// Consumption is by purchase token; once consumed, the product can be bought
					// again.
					int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
					return new IabResult(response, "Consume of sku " + purchase.getSku());
				} catch (RemoteException e) {
					return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase);
				}
			}

			protected void onPostExecute(IabResult result) {
				flagEndAsync();
				logDebug(result.toString());
				// Here the listener may be null, and then the result is only logged.
				if (listener != null) listener.onConsumeFinished(purchase, result);
			}
		}.execute();
	}

	// the owned purchases that pass the signature check go into the inventory
	int queryPurchases(Inventory inv) throws RemoteException, JSONException {
		// Passing a null continuation token asks for the first page of owned purchases.
		Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
		int response = owned.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK) return response;

		ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		// The two lists are index-aligned: signatureList.get(i) is the signature of
		// purchaseDataList.get(i).
		for (int i = 0; i < purchaseDataList.size(); i++) {
			// A purchase that fails the check is left out, yet the method still returns OK, so the
			// caller sees success with fewer items.
			if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
				inv.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
			} else {
				logDebug("Purchase signature verification FAILED, refused: " + purchaseDataList.get(i));
			}
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	int querySkuDetails(Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
		// Owned SKUs come first, then moreSkus in order without duplicates; owned [a] with
		// moreSkus [a, b] gives [a, b].
		ArrayList<String> skuList = new ArrayList<String>(inv.getAllOwnedSkus());
		if (moreSkus != null) {
			for (String sku : moreSkus) {
				if (!skuList.contains(sku)) skuList.add(sku);
			}
		}
		// With nothing to ask about, the method reports success and adds no details.
		if (skuList.isEmpty()) return BILLING_RESPONSE_RESULT_OK;

		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		Bundle skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
		int response = skuDetails.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK) return response;

		// Each entry is parsed in turn; a malformed entry throws JSONException and stops the loop,
		// leaving the earlier entries in the inventory.
		for (String json : skuDetails.getStringArrayList("DETAILS_LIST")) {
			inv.addSkuDetails(new SkuDetails(json));
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	// true only when the signature is the store's for this data under the app's public key
	boolean verifyPurchase(String signedData, String signature) {
		try {
			// The key is decoded and rebuilt on every call; a malformed key throws and is caught
			// below, so every purchase then fails the check.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// getBytes uses the platform default charset, UTF-8 on Android, and these bytes must
			// match the bytes the store signed.
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			logDebug("Signature verification failed: " + e);
			return false;
		}
	}
}
