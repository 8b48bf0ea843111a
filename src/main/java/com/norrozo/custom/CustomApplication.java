package com.norrozo.custom;

import android.app.Application;

import com.norrozo.data.ApplicationData;

/**
 * The app's Application (named in the manifest): hands the application context to
 * ApplicationData before any screen or service runs.
 */
public class CustomApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		AppDebugLog.println("In onCreate of CustomApplication");
		ApplicationData.initialize(getApplicationContext());
	}
}
