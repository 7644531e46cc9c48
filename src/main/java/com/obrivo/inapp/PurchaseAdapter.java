/*
 * Runs in-app billing through an IabHelper held by a single shared instance. Init creates the
 * helper and starts setup asynchronously; on success it queries owned purchases, hands each to
 * Billing for restoring, and then requests store details for every id in Billing.ProductList,
 * sending each product's details to the game. purchaseItem stores the product id in a static
 * field, which the purchase-finished listener reads to notify every registered PurchaseCallback.
 * verifyProductsList either sends the details query now or sets a flag that the first inventory
 * result checks. Consume and unconsumed-purchase requests are posted to the UI thread and clear
 * the helper's pending-operation flag before querying.
 */
package com.obrivo.inapp;

import android.app.Activity;
import android.content.Intent;

import com.obrivo.GameInterface;
import com.obrivo.external.Billing;
import com.obrivo.external.Utils;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseAdapter {

	/**
	 * Callbacks are notified in list order; one that returns true from its handler is removed,
	 * while one that returns false stays registered for later results.
	 */
	public static List<PurchaseCallback> callbacks = new ArrayList<PurchaseCallback>();
	/**
	 * Holds the id from the latest purchaseItem call; results are reported under this id rather
	 * than the purchase's own sku, so a later purchaseItem call replaces it.
	 */
	static String _productId;
	private static PurchaseAdapter instance = new PurchaseAdapter();
	private IabHelper _marketHelper;
	private Activity _activity;
	/**
	 * Set only by the setup callback; verifyProductsList does nothing while this is false.
	 */
	private boolean _isPurchasePossible = false;
	/**
	 * True after a successful owned-inventory query, and cleared again by any later failed query
	 * in this class.
	 */
	private boolean _canVerifyItems = false;
	/**
	 * Records a verification request that arrived before the first inventory query had finished.
	 */
	private boolean _needVerifyItems = false;

	/**
	 * Receives the first owned-purchase query that Init starts once setup succeeds.
	 */
	IabHelper.QueryInventoryFinishedListener _gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {

			Utils.Log("#onQueryInventoryFinished Start");

			// Is it a failure?
			if (result.isFailure()) {
				Utils.Log("#onQueryInventoryFinished Failed");
				Utils.Log("Failed to query inventory: " + result);
				_canVerifyItems = false;
			} else {
				Utils.Log("#onQueryInventoryFinished Succeded");
				List<String> productIds = inventory.getAllOwnedSkus();
				Utils.Log("Query inventory was successful."
						+ inventory.getAllOwnedSkus().toString());

				for (String productId : productIds) {
					Utils.Log("Item Fround: " + productId);
					Billing.GetInstance().RestorePurchase(
							inventory.getPurchase(productId));

				}
				_canVerifyItems = true;
				sendVerifyProductRequest();
			}

			// Serves a verification requested before this result arrived; on the success path it
			// issues one more details request after the one sent above.
			if (_needVerifyItems) {
				Utils.Log("#onQueryInventoryFinished Verify Start");
				if (_canVerifyItems) {
					Utils.Log("#onQueryInventoryFinished Verify Start 2");
					try {
						sendVerifyProductRequest();
					} catch (Exception ee) {
						Utils.Log("Purchase.nativeOnVerifyProductsListFailed");
					}
				} else {
					Utils.Log("Purchase.nativeOnVerifyProductsListFailed");
				}
			}

		}
	};

	IabHelper.OnIabPurchaseFinishedListener _purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

			Utils.Log("#onIabPurchaseFinished start");
			// Read from the static field rather than from purchase, so an id is still available
			// when purchase is null.
			String productIdentifier = _productId;
			String payload = "";
			String token = "";
			String json = "";
			String signature = "";

			// On failure or cancel purchase may be null, and then all four strings stay empty.
			if (null != purchase) {
				payload = purchase.getDeveloperPayload();
				token = purchase.getToken();

				signature = purchase.getSignature();
				json = purchase.getOriginalJson();
			}

			if (result.isSuccess()) {
				Utils.Log("Full json:" + purchase.getOriginalJson());
				Utils.Log("onIabPurchaseFinished purchaseProductCompleted"
						+ productIdentifier + payload + token);
				PurchaseComplete(productIdentifier, payload, token, json,
						signature);
			} else if (result.isCanceled()) {
				Utils.Log("onIabPurchaseFinished purchaseProductCanceled"
						+ productIdentifier + payload + token);
				PurchaseFail(productIdentifier);
			} else if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
				Utils.Log("-1005 onIabPurchaseFinished purchaseProductCanceled"
						+ productIdentifier + payload + token);
				PurchaseFail(productIdentifier);
			} else if (result.isFailure()) {
				Utils.Log("isFailure onIabPurchaseFinished purchaseProductFailed"
						+ productIdentifier + payload + token);
				PurchaseFail(productIdentifier);
			} else {
				Utils.Log("onIabPurchaseFinished purchaseProductFailed"
						+ productIdentifier + payload + token);
				PurchaseFail(productIdentifier);
			}

		}
	};

	private static void PurchaseFail(String productIdentifier) {
		// Removing through the iterator lets a callback be dropped during the loop without a
		// ConcurrentModificationException.
		Iterator<PurchaseCallback> i = callbacks.iterator();
		while (i.hasNext()) {
			PurchaseCallback call = i.next();
			if (call.PurchaseFailed(productIdentifier)) {
				i.remove();
			}
		}
	}

	private static void PurchaseComplete(String productIdentifier,
			String payload, String token, String json, String signature) {

		Iterator<PurchaseCallback> i = callbacks.iterator();
		while (i.hasNext()) {
			PurchaseCallback call = i.next();
			if (call.PurchaseCompleted(productIdentifier, payload, token, json,
					signature)) {
				i.remove();
			}
		}
	}

	public static PurchaseAdapter GetInstance() {
		return instance;
	}

	/**
	 * Must run before any other instance method, since they all use _activity or _marketHelper;
	 * the public key is passed to the helper for signature checks.
	 */
	public void Init(Activity activity, String publicKey) {
		_activity = activity;

		// Create the helper, passing it our context and the public key to
		// verify signatures with
		_marketHelper = new IabHelper(_activity, publicKey);

		// enable debug logging
		_marketHelper.enableDebugLogging(true);

		Utils.Log("PurchaseAdapter.StartedSetup");

		try {
			// Start setup. This is asynchronous and the specified listener
			// will be called once setup completes.
			_marketHelper
					.startSetup(new IabHelper.OnIabSetupFinishedListener() {
						public void onIabSetupFinished(IabResult result) {

							// The inventory query starts only when setup succeeds, so a failed
							// setup leaves both _isPurchasePossible and _canVerifyItems false.
							_isPurchasePossible = result.isSuccess();
							if (_isPurchasePossible) {
								_marketHelper
										.queryInventoryAsync(_gotInventoryListener);
							}
							Utils.Log("PurchaseAdapter.Setup.Done");

						}
					});
		} catch (Exception e) {
			// A setup that throws is only logged, leaving _isPurchasePossible false.
			Utils.Log("PurchaseAdapter.Setup.FAILED " + e.getMessage());
		}

	}

	/**
	 * The activity must forward its results here so the helper can finish a launched purchase
	 * flow; exceptions, such as before Init, are swallowed.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		try {
			_marketHelper.handleActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
			return;
		}
	}

	public void purchaseItem(String productId, String developerPayload) {
		_productId = productId;
		Utils.Log("purchaseItem" + productId + " ... " + developerPayload);
		// The helper returns the outcome through onActivityResult under request code 10001, and
		// then calls _purchaseFinishedListener.
		_marketHelper.launchPurchaseFlow(_activity, productId, 10001,
				_purchaseFinishedListener,developerPayload);

	}

	/**
	 * Returns the ISO currency code of the default locale, for example "USD" for Locale.US, or an
	 * empty string when the locale has no currency and getInstance throws.
	 */
	static String ExtractPriceString() {
		String result = "";
		try {
			Currency c = Currency.getInstance(Locale.getDefault());
			result = c.getCurrencyCode();
			return result;
		} catch (Exception ex) {
			return result;
		}
	}

	public void sendVerifyProductRequest() {
		// The query is posted to the UI thread; passing true asks for sku details for every id in
		// Billing.ProductList.
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				_marketHelper.queryInventoryAsync(true,
						Billing.ProductList, _queryFinishedListener);
			}
		});
	}

	public void verifyProductsList() {

		// With setup not yet successful the request is only logged and not queued.
		if (!_isPurchasePossible) {
			Utils.Log("Purchase.nativeOnVerifyProductsListFailed");
			return;
		}

		if (_canVerifyItems) {
			sendVerifyProductRequest();
			Utils.Log("sendVerifyProductRequest");
		} else {
			_needVerifyItems = true;
			Utils.Log("_needVerifyItems");
		}

	}

	/**
	 * Handles the details query: each product id that has details is turned into one JSON object
	 * and sent to the game on its own, while ids without details send nothing.
	 */
	IabHelper.QueryInventoryFinishedListener _queryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {

			// Is it a failure?
			if (result.isFailure()) {
				Utils.Log("Purchase.nativeOnVerifyProductsListFailed");
				return;
			}

			try {

				JSONArray verifiedList = new JSONArray();
				JSONObject productObject;

				Utils.Log("verifiedList: " + verifiedList.toString());

				String sku;
				Iterator<String> it = Billing.ProductList.iterator();

				while (it.hasNext()) {

					productObject = new JSONObject();

					sku = it.next();
					SkuDetails skuDetails = null;
					Utils.Log("SKU:" + sku);
					if (inventory.hasDetails(sku)) {
						Utils.Log("SKU:" + sku + "HasInfo");
						skuDetails = inventory.getSkuDetails(sku);
						Utils.Log("SkuDetails : " + skuDetails);

						productObject.put("productId", skuDetails.getSku());
						productObject.put("type", skuDetails.getType());
						productObject.put("price", skuDetails.getPrice());
						productObject.put("title", skuDetails.getTitle());
						productObject
								.put("priceMicro", skuDetails.getPriceMicro());
						productObject.put("currencyCode",
								skuDetails.getCurrencyCode());

						// Overwritten for each product with details, so the last such product in
						// list order sets the value.
						Billing.CurrencyCode = skuDetails.getCurrencyCode();
						GameInterface.Send_PurchasePrice(productObject.toString());
					
						Utils.Log("sku details: " + productObject.toString());
						
						Utils.Log("price: " + skuDetails.getPrice());
					}

					Utils.Log("SKU:" + sku + "NoInfo");

				}

				Utils.Log("Completed recieving products info: "
						+ verifiedList.toString());

				Utils.Log("Purchase.nativeOnVerifyProductsListCompleted");

			} catch (JSONException e) {

				// A JSON error ends the loop, so products after the failing one are not sent.
				e.printStackTrace();
				Utils.Log(" Error during recieving products info " + result);
			}
		}
	};

	/**
	 * Runs the consume query on the UI thread through ConsumePurchaseOnUiThread.
	 */
	public void ConsumePurchase() {
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				ConsumePurchaseOnUiThread();
			}

		});
	}

	public void ConsumePurchaseOnUiThread() {

		try {
			// Clears the helper's in-progress flag so this query can start even if an earlier
			// async operation has not reported back.
			_marketHelper.flagEndAsync();
			_marketHelper
					.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
						public void onQueryInventoryFinished(IabResult result,
								Inventory inventory) {

							if (result.isFailure()) {
								Utils.Log("ConsumePurchase::Failed to query inventory: "
										+ result);
								_canVerifyItems = false;
								return;
							} else {

								Utils.Log("ConsumePurchase::Query inventory was successful."
										+ inventory.getAllOwnedSkus().toString());

								List<Purchase> purchases = inventory
										.getAllPurchases();

								for (Purchase p : purchases) {
									// Consumes every owned purchase; with a null listener the
									// outcome of each consume is not reported.
									_marketHelper.consumeAsync(p, null);
									Utils.Log("ConsumePurchase::PURCHASE CONSUMED: "
											+ p.getSku());
								}
							}
						}
					});
		} catch (Exception e1) {
			Utils.Log("Purchase.purchaseConsumedFailed");
			return;
		}
	}
	
	public void RequestUnConsumedPurchases() {
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				RequestUnConsumedPurchasesOnUiThread();
			}
		});
	}
	
	/**
	 * Queries owned purchases and only logs each one's sku, state and package name; nothing is
	 * sent to the game or the callbacks.
	 */
	public void RequestUnConsumedPurchasesOnUiThread() {

		try {
			// Clears the helper's in-progress flag, as in ConsumePurchaseOnUiThread, before the
			// query starts.
			_marketHelper.flagEndAsync();
			_marketHelper
					.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
						public void onQueryInventoryFinished(IabResult result,
								Inventory inventory) {

							if (result.isFailure()) {
								Utils.Log("RequestUnConsumedPurchases::Failed to query inventory: "
										+ result);
								// A failed query here also disables immediate verification in
								// verifyProductsList.
								_canVerifyItems = false;
								return;
							} else {

								List<Purchase> purchases = inventory
										.getAllPurchases();

								for (Purchase p : purchases) 
								{
									Utils.Log("############################################");
									Utils.Log("ConsumePurchase::Purchase type: "
											+ p.getSku());
									Utils.Log("ConsumePurchase::Purchase state: "
											+ p.getPurchaseState()+"");
									Utils.Log("ConsumePurchase::Purchase packagename: "
											+ p.getPackageName());
									Utils.Log("############################################");
									
			    					Utils.Log("Purchase.purchaseUnComsumedGetted");
								}
							}
						}
					});
		} catch (Exception e1) {
			Utils.Log("Purchase.purchaseUnComsumedGettedFailed");
			return;
		}
	}
}
