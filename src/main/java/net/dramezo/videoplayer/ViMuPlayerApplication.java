/*
 * Stores the application context in a static field when the process starts, for code that has no
 * Context.
 */
package net.dramezo.videoplayer;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps its context for the classes that have none at hand.
 */
public class ViMuPlayerApplication extends Application {

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	/**
	 * Null until onCreate has run.
	 */
	public static Context getContext() {
		return context;
	}
}
