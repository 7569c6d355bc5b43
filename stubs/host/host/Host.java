package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.valnetec.CCPushRecevier;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Stand-in for what runs around the app on a phone, over Robolectric (the host here): the device
 * (IMEI, software version, Wi-Fi MAC and network, mounted storage, the manifest's permissions) and
 * Android (the activities and services that the app starts, its broadcasts, the clock). The game
 * engine's part (calling the app's Java statics, making plugins) is left to the caller.
 */
public final class Host {
    public static final String IMEI = "358240051111110";
    public static final String SOFTWARE_VERSION = "01";
    public static final String MAC = "02:00:5e:10:00:01";

    public final Application app = RuntimeEnvironment.getApplication();
    /** Activities that the app started and no component of its own answers, such as VIEW. */
    public final List<Intent> outsideActivities = new ArrayList<>();
    public final Map<Class<?>, ActivityController<? extends Activity>> activities = new HashMap<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId = 0;

    public Host() {
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDeviceId(IMEI);
        shadowOf(phone).setDeviceSoftwareVersion(SOFTWARE_VERSION);
        setMac(MAC);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Permissions come from this fixed list here, not from the app's manifest as on Android,
        // so one the manifest lacks is still granted and one left off the list is not.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECEIVE_BOOT_COMPLETED,
                Manifest.permission.GET_TASKS, Manifest.permission.VIBRATE);
        setNetwork(ConnectivityManager.TYPE_WIFI, false);
    }

    public void setMac(String mac) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress(mac);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** Sets the active network (-1: none) and, when told, sends the connectivity change broadcast. */
    public void setNetwork(int type, boolean broadcast) {
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        if (broadcast) {
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            step();
        }
    }

    /** What the device says runs in front: an activity of that package. */
    public void setTopPackage(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // Android reports the real class of the task's top activity; here it is always the package
        // name plus ".Main", and this task is the only one listed.
        task.topActivity = new ComponentName(packageName, packageName + ".Main");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> ActivityController<T> launch(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        activities.put(activity, controller);
        step();
        return controller;
    }

    /**
     * Runs what the app asked Android for: the main looper's work, each service started (created
     * once, then given each start command) and each activity started.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void step() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            Class<? extends Service> type = (Class<? extends Service>) load(info.serviceInfo.name);
            ServiceController controller = services.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                services.put(type, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            // An activity of another app is only recorded here, never launched, where Android
            // would start it.
            if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
                outsideActivities.add(intent);
            } else {
                launch((Class<? extends Activity>) load(info.activityInfo.name), intent);
            }
        }
    }

    /** Destroys the running services, as when their process ends. */
    public void stopServices() {
        for (ServiceController<? extends Service> controller : services.values()) {
            // On Android, a process that ends does not call its services' onDestroy; here destroy
            // runs onDestroy on each one.
            controller.destroy();
        }
        services.clear();
        step();
    }

    /** Steps until the condition holds; false after 20 s without it. */
    public boolean await(BooleanSupplier condition) {
        long end = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            step();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        step();
        return true;
    }

    /** Moves the clock on, which runs the timers that fall due. */
    public void advance(Duration time) {
        ShadowSystemClock.advanceBy(time);
        step();
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app's receiver of push results (the app hands its own in): records each callback. */
    public static class Receiver extends CCPushRecevier {
        public final List<String> calls = new ArrayList<>();

        public void onStartPush(Context context, int errorCode) {
            calls.add("onStartPush " + errorCode);
        }

        public void onStopPush(Context context, int errorCode) {
            calls.add("onStopPush " + errorCode);
        }

        public void onSetAlias(Context context, int errorCode, String alias) {
            calls.add("onSetAlias " + errorCode + " " + alias);
        }

        public void onDelAlias(Context context, int errorCode) {
            calls.add("onDelAlias " + errorCode);
        }

        public void onSetTags(Context context, int errorCode, List<String> sucTags, List<String> failTags) {
            calls.add("onSetTags " + errorCode + " " + sucTags + " " + failTags);
        }

        public void onDelTags(Context context, int errorCode, List<String> sucTags, List<String> failTags) {
            calls.add("onDelTags " + errorCode + " " + sucTags + " " + failTags);
        }
    }
}
