/*
 * Serves as the entry point for the analytics library: init reads or takes the app id and channel,
 * starts the session once and marks the library as initialized. Resume and pause go to a game
 * analytics object and onEvent goes to a default analytics object; each is created on first use.
 * An account object can also be stored and read back.
 */
package com.valnetec.analyse;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.Map;

import com.valnetec.analyse.api.AnalyseApi;
import com.valnetec.analyse.game.CCAccount;

public final class CCAnalyse2 {

	private static boolean initialized = false;
	private static AnalyseApi baseAnalyse = null;
	private static AnalyseApi gameAnalyse = null;
	private static CCAccount account = null;

	public static boolean isInitialized() {
		return initialized;
	}

	public static void init(Activity activity) {
		String appId = getMetaData(activity, "coco_aid");
		String channel = getMetaData(activity, "coco_cid");

		// Without a coco_aid meta-data entry, getMetaData returns an empty string, so init is
		// refused and only an error is logged; an empty channel is still accepted.
		if (appId.length() == 0)
			AnalyseLog.error("init CCAnalyse failed, coco_id must be defined in AndroidManifest.xml");
		else
			init(activity, appId, channel);
	}

	public static void init(Activity activity, String appId, String channel) {
		// A second init of either kind only logs an error, and the first call's app id and channel
		// stay in force.
		if (initialized)
			AnalyseLog.error("Coco Analyse alread init");
		else {
			AnalyseSession.init(activity, appId, channel);
			initialized = true;
			// Unlike the Context variant, the Activity variant resumes the game session right
			// away.
			onResume(activity);
		}
	}

	public static void init(Context context, String appId, String channel) {
		if (initialized)
			AnalyseLog.error("Coco Analyse alread init");
		else {
			AnalyseSession.init(context, appId, channel);
			initialized = true;
		}
	}

	public static void onResume(Activity activity) {
		// Before init, resume and pause do nothing.
		if (initialized)
			getGameAnalyse().resume();
	}

	public static void onPause(Activity activity) {
		if (initialized)
			getGameAnalyse().pause();
	}

	public static void onEvent(String name, boolean highPriority) {
		// There is no initialized check here, so events reach the default analytics whether or not
		// init has run.
		getBaseAnalyse().recordEvent(name, highPriority);
	}

	public static void onEvent(String name, Map<String, Object> params, boolean highPriority) {
		getBaseAnalyse().recordEvent(name, params, highPriority);
	}

	public static AnalyseApi getGameAnalyse() {
		if (gameAnalyse == null) {
			gameAnalyse = new GameAnalyse();
		}
		return gameAnalyse;
	}

	public static AnalyseApi getBaseAnalyse() {
		if (baseAnalyse == null) {
			baseAnalyse = new DefaultAnalyse();
		}
		return baseAnalyse;
	}


	public static String getMetaData(Context context, String key) {
		Object value = null;
		PackageManager manager = context.getPackageManager();
		try {
			ApplicationInfo info = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if ((info != null) && (info.metaData != null))
				value = info.metaData.get(key);
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}

		// Any meta-data type is returned through toString, and a missing key or package gives "".
		return value == null ? "" : value.toString();
	}

	public static void setAccount(CCAccount account) {
		CCAnalyse2.account = account;
	}

	public static CCAccount getAccount() {
		return account;
	}
}
