/*
 * Bridges the game's in-app purchase requests to PurchaseAdapter and reports results back through
 * GameInterface. Init takes the activity from MainActivity and initializes the adapter with the
 * app secret. BuyProduct registers a callback for the requested product id, then starts the
 * purchase. Completed and restored purchases go to Send_VerifyInnap, and failures go to
 * Send_InnapFailed. Init must run before ReInit, because ReInit reuses the activity that Init
 * stored.
 */
package com.obrivo.external;

import android.app.Activity;
import android.content.Intent;

import com.obrivo.Config;
import com.obrivo.GameInterface;
import com.obrivo.MainActivity;
import com.obrivo.inapp.Purchase;
import com.obrivo.inapp.PurchaseAdapter;
import com.obrivo.inapp.PurchaseCallback;

import java.util.Arrays;
import java.util.List;

public class Billing
{
	/**
	 * Arrays.asList returns a fixed-size list, so calling add or remove on it throws.
	 */
	public static List<String> ProductList =  Arrays.asList
	(
		"com.obrivo.slasharena.coins_1",
		"com.obrivo.slasharena.coins_2",
		"com.obrivo.slasharena.coins_3",
		"com.obrivo.slasharena.coins_4",
		"com.obrivo.slasharena.coins_5",
		"com.obrivo.slasharena.coins_6",

		"com.obrivo.slasharena.vip_1",
		"com.obrivo.slasharena.vip_3",
		"com.obrivo.slasharena.vip_7",
		"com.obrivo.slasharena.vip_30",
		"com.obrivo.slasharena.promo_1",
		"com.obrivo.slasharena.promo_2",
		"com.obrivo.slasharena.promo_3"
	);

	/**
	 * Stays null until Init runs, and ReInit passes whatever value is stored here.
	 */
	private static Activity _activity;
	private static Billing 	instance = new Billing();

	public static Billing GetInstance() {return instance;}
	public static String CurrencyCode;

	public void Init()
	{
		_activity = MainActivity._activity;
		Utils.Log("Billing: Init");
		PurchaseAdapter.GetInstance().Init(_activity, Config.GetAppSecret());
	}

	public static void ReInit()
	{
		PurchaseAdapter.GetInstance().Init(_activity, Config.GetAppSecret());
	}

	public void ConsumeProduct(final String productId)
	{
		Utils.Log("ConsumeProduct: " + productId);
		// productId is only logged, because the adapter call takes no argument.
		PurchaseAdapter.GetInstance().ConsumePurchase();
	}

	public void BuyProduct(final String productId)
	{
		Utils.Log("PurchaseAdapter.BuyProduct: " + productId);

		// Registered before purchaseItem so the adapter's result can be matched to this request;
		// each handler returns true only when the product equals productId.
		PurchaseAdapter.callbacks.add(new PurchaseCallback()
		{
			@Override
			public boolean PurchaseCompleted(String product, String payload, String token, String rawData,	String signature)
			{
				if(productId.equals(product))
				{
					Utils.Log("PurchaseAdapter.callbacks.PurchaseCompleted");
					VerifyProduct(productId, payload, token, rawData, signature, false);
					return true;
				}

				return false;
			}

			@Override
			public boolean PurchaseFailed(String product)
			{
				if(productId.equals(product))
				{
					Utils.Log("PurchaseAdapter.callbacks.PurchaseFailed");
					Billing.GetInstance().PurchaseFailed(product);
					return true;
				}

				return false;
			}
		});

		PurchaseAdapter.GetInstance().purchaseItem(productId, Config.GetInappPayload());
	}

	private void VerifyProduct(String product, String payload, String token, String rawData, String signature, boolean restore)
	{
		// Arguments are reordered to token, product, signature, payload, rawData; the restore flag
		// is not forwarded.
		GameInterface.Send_VerifyInnap(token, product, signature, payload, rawData);
	}

	private void PurchaseFailed(String sku)
	{
		GameInterface.Send_InnapFailed(sku);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		PurchaseAdapter.GetInstance().onActivityResult(requestCode, resultCode, data);
	}

	public void RestorePurchase(Purchase purchase)
	{
		// A null purchase is skipped without any message to the game.
		if(purchase != null)
		{
			VerifyProduct(purchase.getSku(), purchase.getDeveloperPayload(), purchase.getToken(), purchase.getOriginalJson(), purchase.getSignature(), true);
		}
	}

	public static void VerifyItems()
	{
		PurchaseAdapter.GetInstance().sendVerifyProductRequest();
	}
}
