/*
 * Receives purchase outcomes; returning true unregisters the callback from PurchaseAdapter.
 */
package com.obrivo.inapp;

public interface PurchaseCallback {
	boolean PurchaseCompleted(String productid, String developerpayload,
			String transactionid, String purchaseData, String signature);

	boolean PurchaseFailed(String productid);
}
