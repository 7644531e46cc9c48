/*
 * Bridges the VK Android SDK to the game: login, session checks, group membership, the friends
 * list and app requests, with most outcomes reported back through GameInterface Send_ calls. Init
 * needs MainApplication._application set; it starts token tracking and initializes the SDK with
 * payments. InitActivity must follow once MainActivity._activity is set, because Auth and the
 * user-state check use the stored activity. Login results arrive through the token tracker or
 * through onActivityResult, and both paths lead into HandleLoginToken. Requests run asynchronously
 * and report failure as false or an empty string.
 */
package com.obrivo.external;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.obrivo.GameInterface;
import com.obrivo.MainActivity;
import com.obrivo.MainApplication;
import com.obrivo.http.NetworkStateChecker;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.payments.VKPaymentsCallback;
import com.vk.sdk.util.VKUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Vkontakte
{
	private static  Activity 		_activity;
	private static  Application 	_application;

	/**
	 * Created eagerly; static methods such as Auth reach the instance methods through it.
	 */
	private static Vkontakte 	instance = new Vkontakte();
	public static Vkontakte 	GetInstance()	{return instance;}
	/**
	 * Stays false until the user-state callback in InitActivity writes it on the UI thread.
	 */
	public static boolean 		GameInstalledFromVK = false;

	/**
	 * Permissions requested at login by Auth.
	 */
	private static final String[] Scope = new String[]
	{
			"friends",
			"wall",
			"groups",
			"notify",
			"offline"
	};

	/**
	 * Runs on token changes once Init has started tracking. A null new token is reported as a VK
	 * error; otherwise the user id is sent to the game.
	 */
	VKAccessTokenTracker vkAccessTokenTracker = new VKAccessTokenTracker()
	{
		@Override
		public void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken)
		{
			if (newToken == null)
			{
				GameInterface.Send_VKError();
			}
			else
			{
				HandleLoginToken(newToken);
			}
		}
	};

	public void Init()
	{
		_application  = MainApplication._application;

		vkAccessTokenTracker.startTracking();
		VKSdk.initialize(_application).withPayments();

		// Logs every certificate fingerprint returned for this package through Utils.Log.
		String[] fingerprint = VKUtil.getCertificateFingerprint(MainApplication._application, MainApplication._application.getPackageName());

		for (int i = 0; i < fingerprint.length; i++)
		{
			Utils.Log(fingerprint[i]);
		}
	}

	public void InitActivity()
	{
		_activity  = MainActivity._activity;
		VKSdk.wakeUpSession(_activity);

		VKSdk.requestUserState(_activity, new VKPaymentsCallback()
		{
			@Override
			public void onUserState(final boolean userIsVk)
			{
				// The flag is written inside runOnUiThread, so it is set on the UI thread.
				_activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						GameInstalledFromVK = userIsVk;
						Utils.Log("VK.GameInstalledFromVK " + GameInstalledFromVK);
					}
				});
			}
		});
	}

	/**
	 * Passes only the token's user id to the game. It is reached from the tracker, from Auth and
	 * from onActivityResult.
	 */
	public void HandleLoginToken(VKAccessToken token)
	{
		Log.d("AndroidLog", "Vk.HandleLoginToken userid: " + token.userId);

		GameInterface.Send_VKUserId(token.userId);
	}

	/**
	 * With an existing token, reports it at once. Otherwise it opens VK login when online, or
	 * reports an error when offline; the login outcome later comes back via onActivityResult or
	 * the tracker.
	 */
	public static void Auth()
	{
		VKAccessToken token = VKAccessToken.currentToken();

		if(token != null)
		{
			GetInstance().HandleLoginToken(token);
		}
		else
		{
			if(NetworkStateChecker.isOnline())
			{
				VKSdk.login(_activity, Scope);
			}
			else
			{
				GameInterface.Send_VKError();
			}
		}
	}

	/**
	 * Has a side effect: an old token is logged out here, not just reported. token.created is
	 * compared in milliseconds, and newer or absent tokens defer to VKSdk.isLoggedIn.
	 */
	public static boolean IsAuth()
	{
		boolean res;

		VKAccessToken token = VKAccessToken.currentToken();

		// Tokens created before this moment are dropped and the user is logged out
		if(null != token && token.created < 1447100048000L)
		{
			VKSdk.logout();
			res = false;
		}
		else
		{
			res = VKSdk.isLoggedIn();
		}

		return res;
	}

	/**
	 * Receives the activity's results so the SDK can finish a login started by Auth. Success goes
	 * to HandleLoginToken; errors are logged and sent as Send_VKError.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>()
		{
			@Override
			public void onResult(final VKAccessToken res)
			{
				HandleLoginToken(res);
			}

			@Override
			public void onError(VKError error)
			{
				Utils.Log("" + error.errorMessage);
				Utils.Log("" + error.errorReason);
				GameInterface.Send_VKError();
			}
		});
	}

	public void Exit()
	{
		VKSdk.logout();
	}

	public void CheckGroupMembership(String id)
	{
		VKParameters params = VKParameters.from("group_id", id);
		VKRequest get = new VKRequest("groups.isMember", params);

		get.executeWithListener(new VKRequest.VKRequestListener()
		{
			@Override
			public void onComplete(VKResponse responce)
			{
				super.onComplete(responce);
				JSONObject jsonObj;
				boolean value = false;

				String 	readedJson 		= responce.responseString;

				try
				{
					jsonObj = new JSONObject(readedJson);
					Utils.Log("VK.CheckGroupMembership " + jsonObj.toString());

					if(jsonObj != null)
					{
						// A response of {"response": 1} means membership and any other number
						// gives false. A missing field throws JSONException, which is also
						// reported as false.
						if(1 == jsonObj.getInt("response"))
							value = true;
						else
							value = false;
					}

					GameInterface.Send_VKGroupMembership(value);
				}
				catch (JSONException e)
				{
					GameInterface.Send_VKGroupMembership(false);
				}
			}

			@Override
			public void onError(VKError error)
			{
				GameInterface.Send_VKGroupMembership(false);
			}
		});

	}

	/**
	 * The outcome is only logged; the game is not notified either way.
	 */
	public static void JoinGroup(String group)
	{
		VKParameters params = VKParameters.from("group_id", group);
		VKRequest get = new VKRequest("groups.join", params);

		get.executeWithListener(new VKRequest.VKRequestListener()
		{
			@Override
			public void onComplete(VKResponse responce)
			{
				super.onComplete(responce);

				Utils.Log(" VK.groups.join Succeded");
			}

			@Override
			public void onError(VKError error)
			{
				Utils.Log(" VK.groups.join Error " + error.errorMessage);
			}
		});
	}

	public static void RequestFriendsList(final String type)
	{
		// Asks for up to 100 friends of the given type, with the domain and photo_100 fields.
		VKParameters par = VKParameters.from("type", type, "extended", "1", "fields", "domain,photo_100", "count", "100" );
		VKRequest  req = new VKRequest("apps.getFriendsList", par);

		req.executeWithListener(new VKRequest.VKRequestListener()
		{
			@Override
			public void onComplete(VKResponse responce)
			{
				String readedJson = responce.responseString;
				JSONObject goodObj;
				try
				{
					JSONObject jsonObj = new JSONObject(readedJson);
					// Only the inner "response" object is sent on, as a JSON string; a parse
					// failure, an error or a failed attempt sends "" instead.
					goodObj = jsonObj.getJSONObject("response");
					String jsonString = goodObj.toString();
					Log.d("AndroidLog", " / " + type + " / " + jsonString);
					GameInterface.Send_VKRequestFriendList(jsonString);
				}
				catch (JSONException e)
				{
					GameInterface.Send_VKRequestFriendList("");
				}
			}

			@Override
			public void onError(VKError error)
			{
				GameInterface.Send_VKRequestFriendList("");
			}

			// A failed attempt is reported the same way as an error.
			@Override
			public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts)
			{
				GameInterface.Send_VKRequestFriendList("");
			}
		});
	}

	/**
	 * Sends an app request to one user; the game receives only true or false.
	 */
	public static void SendRequestToFriends(final String friend, final String text, final String action)
	{
		Log.d("AndroidLog", "sendRequestToFriends "  + action +  " : " + friend);

		VKRequest req = new VKRequest("apps.sendRequest", VKParameters.from("user_id", friend, "text", text, "type", action));
		req.executeWithListener(new VKRequest.VKRequestListener()
		{
			@Override
			public void onComplete(VKResponse responce)
			{
				String readedJson = responce.responseString;
				Log.d("AndroidLog", "sendRequestToFriends responce : " + readedJson);
				GameInterface.Send_VKRequestFriendResult(true);
			}

			@Override
			public void onError(VKError error)
			{
				// 203 is only the fallback code for the log when the error carries no API error;
				// the game still receives just false.
				int errorCode = 203;
				if (error != null && error.apiError != null)
				{
					errorCode = error.apiError.errorCode;
				}

				GameInterface.Send_VKRequestFriendResult(false);
				Log.d("AndroidLog", "sendRequestToFriends onError : " + errorCode + "  " + error.toString() + " / " + error.apiError);
			}

			@Override
			public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts)
			{
				Log.d("AndroidLog", "sendRequestToFriends attemptFailed : ");
				GameInterface.Send_VKRequestFriendResult(false);
			}
		});
	}
}
