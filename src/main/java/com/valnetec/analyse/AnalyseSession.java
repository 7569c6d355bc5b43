/*
 * Holds the analytics session in one lazily created instance: the context, an optional activity,
 * the app id and channel, and the app version and label read from the package manager. init fills
 * these fields and then starts the analytics pipeline, so the getters return null until init has
 * run. getBaseParams builds the common JSON fields from the session once and returns that same
 * object on every later call.
 */
package com.valnetec.analyse;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public final class AnalyseSession {
    private Context context;
    private String appId;
    private String channel;
    private String versionName;
    private String appName;
    private JSONObject baseParams = null;
    private Activity activity = null;

    private static AnalyseSession instance = null;

    private static AnalyseSession getInstance() {
        if (instance == null) {
            instance = new AnalyseSession();
        }

        return instance;
    }

    public static boolean hasPermission(String permission) {
        Context context = getInstance().context;
        // Returns false before init, when no context is stored; otherwise it checks the permission
        // for the current Binder calling pid and uid.
        return context != null && context.getApplicationContext().checkPermission(permission, Binder.getCallingPid(),
                Binder.getCallingUid()) == PackageManager.PERMISSION_GRANTED;
    }

    public static Context getContext() {
        return getInstance().context;
    }

    public static Activity getActivity() {
        return getInstance().activity;
    }

    public static String getAppId() {
        return getInstance().appId;
    }

    public static String getChannel() {
        return getInstance().channel;
    }

    public static String getVersionName() {
        return getInstance().versionName;
    }

    public static JSONObject getBaseParams() throws JSONException {
        AnalyseSession info = getInstance();
        // Built on the first call only, so it reflects the session as it stood then; calling it
        // before init throws on the null context.
        if (info.baseParams == null) {
            info.baseParams = new JSONObject();
            info.baseParams.put("7", info.appId);
            info.baseParams.put("9", info.channel);
            info.baseParams.put("5", "0.1.6");
            info.baseParams.put("48", info.context.getPackageName());
            info.baseParams.put("8", info.versionName);

            try {
                // The app label is URL-encoded as UTF-8, and if encoding throws, the key is left
                // out.
                info.baseParams.put("55", URLEncoder.encode(info.appName, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return info.baseParams;
    }

    public static void init(Context context, String appId, String channel) {
        AnalyseSession info = getInstance();

        info.context = context;
        info.appId = appId;
        info.channel = channel;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            info.versionName = packageInfo.versionName;
            info.appName = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Runs after appId is set, because the upload config is initialised with it.
        UploadConfig.init(getInstance().appId);
        AnalyseLog.info("init CCAnalyse success, version: 0.1.6, appId:" + info.appId + ", channel: " + info.channel);
        DeviceInfo.getDeviceId();
        // message 0 starts the init work on the worker thread
        AnalyseDispatcher.dispatch(new AnalyseMessage(0));
        // Records an init event through the game analytics with high priority.
        CCAnalyse2.getGameAnalyse().recordEvent("init", true);
    }

    public static void init(Activity activity, String appId, String channel) {
        // Stored before delegating, so the activity is already set when the queued init message is
        // handled.
        getInstance().activity = activity;
        init((Context) activity, appId, channel);
    }
}
