/*
 * Bridges the Unity game and Android-side services for local notifications, in-app billing, VK and
 * sharing. The _NATIVE_ methods forward calls into LocalNotificationMng, Billing, Vkontakte, Utils
 * and Config, while the Send_ methods push results back with UnityPlayer.UnitySendMessage to the
 * object named by Config.GetUnityNativeMng(). Prices and incoming notification ids that arrive
 * before Config reports the game as initialised are held in static pending lists.
 * _NATIVE_HideSplashScreen marks the game initialised and then replays those lists, so it must run
 * before queued items can reach Unity.
 */
package com.obrivo;

import com.obrivo.external.Billing;
import com.obrivo.external.Utils;
import com.obrivo.external.Vkontakte;
import com.obrivo.notifications.LocalNotificationMng;
import com.unity3d.player.UnityPlayer;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GameInterface
{
	/**
	 * Copy-on-write lists give iterators a snapshot, so Send_ calls that add items while a Handle
	 * method is iterating cause no ConcurrentModificationException and are not visited by that
	 * loop.
	 */
	public static List<String> _pendingPrices = Collections.synchronizedList( new CopyOnWriteArrayList<String>() );
	public static List<String> _pendingInnaps = Collections.synchronizedList( new CopyOnWriteArrayList<String>() );
	public static List<String> _pendingPushNotificationsId = Collections.synchronizedList( new CopyOnWriteArrayList<String>() );
	
	/**
	 * The important flag picks the manager call: true goes to AddImportant, false to AddToQueue,
	 * and the four strings are passed through unchanged.
	 */
	public static void _NATIVE_LocalNotification(String id_, String title_, String text_, String time_, boolean important_)
	{
		if (important_)
		{
			LocalNotificationMng.GetInstance().AddImportant(id_, title_, text_, time_);
		}
		else 
		{
			LocalNotificationMng.GetInstance().AddToQueue(id_,title_,text_,time_);
		}
	}
	/**
	 * Before initialisation the id is only queued; afterwards it goes straight to Unity as the
	 * message argument.
	 */
	public static void Send_IncomingNotificationId(String id_)
	{
		if (!Config.IsGameInited()) _pendingPushNotificationsId.add(id_);
		else UnityPlayer.UnitySendMessage(Config.GetUnityNativeMng(), "_OnNative_IncomingNotificationId", id_);
	}
	/**
	 * Each queued id is resent through Send_IncomingNotificationId, which delivers it only once
	 * the game is marked initialised.
	 */
	public static void HandlePendingIncomeNotificationsId()
	{
		Iterator<String> it = _pendingPushNotificationsId.iterator();
		while (it.hasNext())
		{
			String i = it.next();
			Send_IncomingNotificationId(i);
		}
	}
	
	
	// Innaps
	public static void _NATIVE_InnapBuy(String id_) { Billing.GetInstance().BuyProduct(id_); }
	public static void _NATIVE_InnapConsume(String id_) { Billing.GetInstance().ConsumeProduct(id_); }
	public static void _NATIVE_InnapRestore() { Billing.ReInit(); }
	public static String _NATIVE_InnapCurrencyISO() { return Billing.CurrencyCode; }
	
	public static void Send_PurchasePrice(String json) 
	{
		if (!Config.IsGameInited()) _pendingPrices.add(json);
		else UnityPlayer.UnitySendMessage(Config.GetUnityNativeMng(), "_OnNative_InnapPurchaseGettedPrice", json); 
	}
	/**
	 * Replays queued price JSON through Send_PurchasePrice, then empties the list.
	 */
	public static void HandlePendingPrices()
	{
		Iterator<String> it = _pendingPrices.iterator();
		while (it.hasNext())
		{
			String json = it.next();
			Send_PurchasePrice(json);
		}
		_pendingPrices.clear();
	}
	
	/**
	 * Unlike prices, failures are sent at once with no pending queue, whatever the initialisation
	 * state.
	 */
	public static void Send_InnapFailed(String sku) { Utils.Log("Send_InnapFailed"); UnityPlayer.UnitySendMessage(Config.GetUnityNativeMng(), "_OnNative_InnapFailed", sku); }
	/**
	 * Packs the purchase fields into one JSON object and sends its string form to Unity's verify
	 * handler; the token goes in both raw as purchase_data and, hashed with Utils.md5, as
	 * transaction_id.
	 */
	public static void Send_VerifyInnap(String token, String product_id, String signature, String payload, String rawData) 
	{
		JSONObject v_data = new JSONObject();
		// If any put throws, json keeps this initial value and is still sent below after the error
		// is logged.
		String json = "";
		try 
		{
			v_data.put("transaction_id", Utils.md5(token));
			v_data.put("purchase_data", token);
    		v_data.put("product_id", product_id);
    		v_data.put("signature", signature);
    		v_data.put("payload", payload);
    		v_data.put("rawData", rawData);
			json = v_data.toString();
		} 
		catch (JSONException e) 
		{ 
			Utils.Log("Billing.Send_VerifyInnap JSONException"); 
		}
		
    	Utils.Log("Send_VerifyInnap: " + product_id);
		UnityPlayer.UnitySendMessage(Config.GetUnityNativeMng(), "_OnNative_VerifyPurchase", json);
	}

	
    // VK
    public static void _NATIVE_vkLogin() { Utils.Log("_NATIVE_vkLogin"); Vkontakte.Auth();}
    public static boolean _NATIVE_vkIsLogined() { Utils.Log("_NATIVE_vkIsLogined"); return Vkontakte.IsAuth(); }
    public static void _NATIVE_vkExit() { Utils.Log("_NATIVE_vkExit"); Vkontakte.GetInstance().Exit(); }
    public static void _NATIVE_vkJoinGroup(String group) { Utils.Log("_NATIVE_vkJoinGroup"); Vkontakte.GetInstance().JoinGroup(group); }	
    public static void _NATIVE_vkCheckGroupMembership(String group) { Utils.Log("_NATIVE_vkCheckGroupMembership"); Vkontakte.GetInstance().CheckGroupMembership(group); }
    public static void _NATIVE_vkRequestFriendsList(String action) { Utils.Log("_NATIVE_vkRequestFriendsList"); Vkontakte.GetInstance().RequestFriendsList(action); }
    public static void _NATIVE_vkRequestFriend(String friend, String text, String action) { Utils.Log("_NATIVE_vkRequestFriend"); Vkontakte.GetInstance().SendRequestToFriends( friend, text, action); }
	  
    public static void Send_VKUserId(String id_) { UnityPlayer.UnitySendMessage(Config.GetUnityNativeMng(), "_OnNative_vkUserId", id_); }
    public static void Send_VKError() { UnityPlayer.UnitySendMessage(Config.GetUnityNativeMng(), "_OnNative_vkCallback", "error"); }
    /**
     * The boolean is encoded as "1" for true and "0" for false, the same convention as
     * Send_VKRequestFriendResult.
     */
    public static void Send_VKGroupMembership(boolean r) { UnityPlayer.UnitySendMessage(Config.GetUnityNativeMng(), "_OnNative_vkGroupMembership", r ? "1" : "0"); }
    public static void Send_VKRequestFriendList(String json) { UnityPlayer.UnitySendMessage(Config.GetUnityNativeMng(), "_OnNative_vkRequestFriendList", json); }
    public static void Send_VKRequestFriendResult(boolean r) { UnityPlayer.UnitySendMessage(Config.GetUnityNativeMng(), "_OnNative_vkRequestFriendResult", r ? "1" : "0"); }
    
    
    /**
     * Returns the same Billing.CurrencyCode field as _NATIVE_InnapCurrencyISO.
     */
    public static String CallNative_CurrencyISO() { return Billing.CurrencyCode; }
	
	
    /**
     * Order matters: the Send_ methods used by the two Handle calls check Config.IsGameInited(),
     * so SetGameInited must come first or each pending item would be queued again instead of sent.
     */
    public static void _NATIVE_HideSplashScreen() 
    {
    	Utils.Log("_NATIVE_HideSplashScreen");
    	Config.SetGameInited();
    	Billing.VerifyItems();
    	HandlePendingIncomeNotificationsId();
    	HandlePendingPrices();
    }
    
    public static String _NATIVE_DeviceId() 
    {
    	return Utils.GetDeviceId();
    }
    
    public static String _NATIVE_NotificationToken() 
    {
    	return Config.GetRemoteNotificationToken();
    }
    
    public static void _NATIVE_ShareScreenShoot(String text, String path)
    {
    	Utils.Log("_NATIVE_ShareScreenShoot: " + text + " / " + path);
    	Utils.ShareScreenShoot(text, path);
    }
    
    public static void _NATIVE_Email(String mail, String title, String msg, String file)
    {
    	Utils.Log("_NATIVE_Email: " + mail + " / " + msg + " / " + file);
    	Utils.Email(mail, title, msg, file);
    }
}
