/*
 * Tests of in-app billing through Host, with PlayBillingService registered as the store the app
 * binds to. Launch adds two products with "store" steps before the app starts, so the product
 * query at launch already sees them. The tests cover price messages held until the game starts,
 * the currency, failed buys, consumption and restore. They also check that a paid purchase the
 * helper refuses on signature check never reaches the game and stays listed by the store.
 */
package com.obrivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obrivo.inapp.PurchaseAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
	/**
	 * The exact game message for coins_1's price; Count compares whole lines, so any change in the
	 * JSON field order breaks the tests that use it.
	 */
	static final String COINS = "unity: NativeManager _OnNative_InnapPurchaseGettedPrice {\"productId\":\"com.obrivo.slasharena.coins_1\","
			+ "\"type\":\"inapp\",\"price\":\"0.99 EUR\",\"title\":\"100 coins\",\"priceMicro\":990000,\"currencyCode\":\"EUR\"}";
	Host host;

	@Before
	public void Launch() throws Exception
	{
		host = new Host(null);
		host.Step("store com.obrivo.slasharena.coins_1 \"100 coins\" 0.99 EUR");
		host.Step("store com.obrivo.slasharena.vip_7 \"VIP 7\" 2.99 USD");
		host.Launch();
	}

	int Count(String line)
	{
		// Counts exact matches in Host.out, so one line printed by several steps counts once per
		// print.
		int n = 0;
		for (String printed : host.out) if (printed.equals(line)) n++;
		return n;
	}

	boolean Logged(String message)
	{
		// Matches by prefix, only among entries logged under the "AndroidLog" tag.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AndroidLog")) if (item.msg.startsWith(message)) return true;
		return false;
	}

	// the paid purchase that the store then owns: the helper refuses it, Config's key being a placeholder
	void BuyPaid() throws Exception
	{
		host.store.answerPaid(true);
		host.Step("_NATIVE_InnapBuy com.obrivo.slasharena.coins_1");
		host.out.clear();
	}

	@Test
	public void PricesAreHeldUntilTheGameStartsThenAskedAgain() throws Exception
	{
		// No price line reaches the game before the splash screen is hidden.
		assertFalse(host.out.toString().contains("_OnNative_InnapPurchaseGettedPrice"));
		host.Step("_NATIVE_HideSplashScreen");
		// Hiding sends coins_1's price twice: once from the launch query that was held, and once
		// from asking again. No coins_2 appears, since the store lists only coins_1 and vip_7.
		assertEquals(2, Count(COINS));
		assertFalse(host.out.toString().contains("coins_2"));
		host.out.clear();
		// A later product check sends the price once more, after Settle runs the work it starts.
		PurchaseAdapter.GetInstance().verifyProductsList();
		host.Settle();
		assertEquals(1, Count(COINS));
	}

	@Test
	public void CurrencyIsThatOfTheLastProductListed() throws Exception
	{
		host.Step("_NATIVE_InnapCurrencyISO");
		// The step's return line and a direct call both give USD, vip_7's currency, since it was
		// the second product added.
		assertTrue(host.out.contains("_NATIVE_InnapCurrencyISO returned: USD"));
		assertEquals("USD", GameInterface.CallNative_CurrencyISO());
	}

	@Test
	public void BuyFailsWhenCancelledUnknownOrRefused() throws Exception
	{
		// coins_1 fails when no paid answer was set, and coins_6 fails as the store does not list
		// it.
		host.Step("_NATIVE_InnapBuy com.obrivo.slasharena.coins_1");
		assertTrue(host.out.contains("unity: NativeManager _OnNative_InnapFailed com.obrivo.slasharena.coins_1"));
		host.Step("_NATIVE_InnapBuy com.obrivo.slasharena.coins_6");
		assertTrue(host.out.contains("unity: NativeManager _OnNative_InnapFailed com.obrivo.slasharena.coins_6"));
		host.out.clear();
		host.store.answerPaid(true);
		host.Step("_NATIVE_InnapBuy com.obrivo.slasharena.vip_7");
		// vip_7 is paid but refused, so it fails and no verify message is sent.
		assertTrue(host.out.contains("unity: NativeManager _OnNative_InnapFailed com.obrivo.slasharena.vip_7"));
		assertFalse(host.out.toString().contains("_OnNative_VerifyPurchase"));
	}

	@Test
	public void ConsumeLeavesWhatTheHelperRefuses() throws Exception
	{
		BuyPaid();
		host.Step("_NATIVE_InnapConsume com.obrivo.slasharena.coins_1");
		// The log shows the queried inventory as an empty list, yet the store still reports
		// coins_1 as owned (API 3, type inapp, no continuation token).
		assertTrue(Logged("ConsumePurchase::Query inventory was successful.[]"));
		assertEquals("[com.obrivo.slasharena.coins_1]", host.store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").toString());
	}

	@Test
	public void RestoreSendsPricesAgainButNoRefusedPurchase() throws Exception
	{
		host.Step("_NATIVE_HideSplashScreen");
		BuyPaid();
		host.Step("_NATIVE_InnapRestore");
		// Restore sends the price once more but nothing to verify.
		assertEquals(1, Count(COINS));
		assertFalse(host.out.toString().contains("_OnNative_VerifyPurchase"));
	}

	@Test
	public void UnConsumedPurchasesAreQueriedAndRefusedOnesLeftOut() throws Exception
	{
		BuyPaid();
		// Clears the log so that Logged sees only the lines from this query.
		ShadowLog.clear();
		PurchaseAdapter.GetInstance().RequestUnConsumedPurchases();
		host.Settle();
		assertTrue(Logged("IabHelper: Purchase signature verification FAILED, refused"));
		assertFalse(Logged("Purchase.purchaseUnComsumedGetted"));
	}
}
