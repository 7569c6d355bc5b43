/*
 * Keeps one static context and builds plugins from class names through reflection. It also
 * forwards resume and pause to the analytics session. Because every call reads sContext, init has
 * to come first.
 */
package com.elravik.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.valnetec.analyse.CCAnalyse2;

/**
 * The plugin framework's Java side. The engine names plugins by class; each is made with the
 * context kept by init, and the activity's lifecycle is passed on to the analytics session.
 */
public class PluginWrapper {
	private static final String TAG = "PluginWrapper";
	/**
	 * Stays null until init runs. A plugin built before that receives null as its context.
	 */
	private static Context sContext = null;

	public static void init(Context context) {
		sContext = context;
	}

	/**
	 * Creates the plugin of that class through its (Context) constructor; null when it fails.
	 */
	public static Object initPlugin(String classFullName) {
		try {
			Class<?> c = Class.forName(classFullName);
			// The class needs a public constructor that takes exactly one Context. Any failure,
			// such as a missing class or constructor or an exception inside the constructor, is
			// logged, and null is returned.
			return c.getDeclaredConstructor(Context.class).newInstance(sContext);
		} catch (Exception e) {
			Log.e(TAG, "class " + classFullName + " can't be created", e);
			return null;
		}
	}

	public static void onResume() {
		// The context kept by init is cast to Activity here and in onPause, so it has to be an
		// Activity.
		CCAnalyse2.onResume((Activity) sContext);
	}

	public static void onPause() {
		CCAnalyse2.onPause((Activity) sContext);
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public static void onNewIntent(Intent intent) {
	}
}
