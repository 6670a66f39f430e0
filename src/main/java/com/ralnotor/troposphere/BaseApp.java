package com.ralnotor.troposphere;

import android.app.Application;

/** The application; getInstance() serves code that has no Context at hand. */
public class BaseApp extends Application {

	private static BaseApp instance;

	public static BaseApp getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}
}
