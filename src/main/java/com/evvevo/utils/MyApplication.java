package com.evvevo.utils;

import android.app.Application;
import android.content.Context;

/**
 * The application, which keeps its context for code that has no other.
 */
public class MyApplication extends Application {

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	/**
	 * Returns null if called before the application's onCreate has run.
	 */
	public static Context getAppContext() {
		return context;
	}
}
