/*
 * Stores the Application in a static field and initialises Vkontakte once per process, before any
 * activity starts.
 */
package com.obrivo;

import android.app.Application;

import com.obrivo.external.Vkontakte;

public class MainApplication extends Application 
{
	public static Application _application = null;
	@Override 
	 public void onCreate()
	 {
		_application = this;
		super.onCreate();
		Vkontakte.GetInstance().Init();
	 }
}
