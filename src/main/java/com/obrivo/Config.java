/*
 * Holds fixed configuration strings returned by static getters. It also holds two mutable static
 * values: the remote notification token, empty until set, and a game-initialised flag that can
 * only change from false to true.
 */
package com.obrivo;

public class Config {
	public static String GetRemoteNotificationSenderId() { return "YOUR_GCM_SENDER_ID"; }
	public static String GetAppSecret() { return "YOUR_APP_LICENSE_KEY"; }
	public static String GetInappPayload() { return "YOUR_INAPP_PAYLOAD"; }
	public static String GetUnityNativeMng() { return "NativeManager"; }

	public static String _remoteNotificationToken = "";
	public static void SetRemoteNotificationToken(String t_) { _remoteNotificationToken = t_; };
	public static String GetRemoteNotificationToken() { return _remoteNotificationToken; }

	private static boolean _gameInited = false;
	public static void SetGameInited() { _gameInited = true; }
	public static boolean IsGameInited() { return _gameInited; }
}
