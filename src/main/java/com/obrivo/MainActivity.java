/*
 * Unity host activity that sets up Vkontakte, remote and local notifications and billing when
 * created, and forwards pause, resume, destroy and activity results to them. Launch and new
 * intents are checked for a local notification id, which is passed to the game.
 */
package com.obrivo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.obrivo.external.Billing;
import com.obrivo.external.Utils;
import com.obrivo.external.Vkontakte;
import com.obrivo.notifications.LocalNotificationAdapter;
import com.obrivo.notifications.LocalNotificationMng;
import com.obrivo.notifications.RemoteNotification;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity 
{
	/**
	 * Static reference to the running activity, assigned at the very start of onCreate.
	 */
	public static Activity _activity = null;

	
	@Override 
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Assigned before any of the helpers below are initialised.
		_activity = this;
		Utils.Init();
		Vkontakte.GetInstance().InitActivity();
		RemoteNotification.Init();
		LocalNotificationAdapter.GetInstance().Init();
		Billing.GetInstance().Init();
		// Android calls onResume right after onCreate, so the manager receives onResume twice on a
		// fresh launch.
		LocalNotificationMng.GetInstance().onResume();
		
		// set notification icon resource id
		int notifyIcon = this.getResources().getIdentifier("notify_icon", "drawable", _activity.getPackageName());
	    
		SharedPreferences sharedPref = this.getSharedPreferences("_resources_", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("notify_icon", notifyIcon);
		// commit writes synchronously, so the value is saved before intent handling runs.
		editor.commit();
	    
		HandleIntentForData();
	}

	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}
	
	@Override 
	protected void onPause() 
	{
		super.onPause();
		LocalNotificationMng.GetInstance().onPause();
	}
	

	@Override 
	protected void onResume() 
	{
		super.onResume();
		LocalNotificationMng.GetInstance().onResume();
	}

	protected void onDestroy()
	{
		super.onDestroy();
		LocalNotificationMng.GetInstance().onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// forward activity results to Vkontakte and billing
		Vkontakte.GetInstance().onActivityResult(requestCode, resultCode, data);
		// Both handlers receive every result whatever its requestCode, and super is not called.
		Billing.GetInstance().onActivityResult(requestCode, resultCode, data); 
	}

	protected void onNewIntent(Intent intent) 
	{
		super.onNewIntent(intent);  
		// Without setIntent, getIntent would keep returning the launch intent and the new
		// notification would be missed.
		this.setIntent(intent);
		HandleIntentForData();
	}
	
	void HandleIntentForData()
	{
		Utils.Log("onNewIntent");
		Utils.Log("notify.type: " + getIntent().getStringExtra("notify.type"));
		Utils.Log("notify.id: " + getIntent().getStringExtra("notify.id"));
		
		// The null check is made before equals; only "local" notifications are forwarded, and
		// their id may still be null.
		if (getIntent().getStringExtra("notify.type") != null && getIntent().getStringExtra("notify.type").equals("local"))
		{
			GameInterface.Send_IncomingNotificationId(getIntent().getStringExtra("notify.id"));
		}
	}
}
