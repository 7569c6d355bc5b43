/*
 * A stateless store of static helpers over the push SDK's shared prefs (through
 * ServerListFetcher.getPrefs) and one file in the files dir. It keeps the heartbeat config as Gson
 * JSON, the server list as a JSON array, the packet queue as a serialized list, and one register
 * id per app id. An instance is also timed task type 1, whose run posts MessageTask(0) and whose
 * delay doubles on each call.
 */
package com.valnetec.push.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.valnetec.push.service.message.AppStateRequest;
import com.valnetec.push.service.message.HeartBeatRequest;
import com.valnetec.push.service.message.ServerAddress;
import com.valnetec.push.service.protocol.MessageCodec;
import com.valnetec.push.service.protocol.ServerListFetcher;
import com.valnetec.push.service.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The push service's store (heartbeat config, server list, packet queue, register ids, in the SDK
 * prefs and the files dir) and task type 1, which connects to the next server with a growing delay.
 */
public class PushChecker implements HeartbeatPolicy {
    /**
     * The name of the packet-queue file in the app's files dir.
     */
    private static final String PACKETS_FILE = "coco_push_packets";
    private static final Gson GSON = new Gson();
    private int period = 0;

    public PushChecker(PackageHandler packageHandler, Context context, int period) {
        // Only the starting period is kept.
        this.period = period;
    }

    @Override
    public final int getType() {
        return 1;
    }

    @Override
    public final int getPeriod() {
        return this.period;
    }

    @Override
    public final long nextDelay() {
        // seconds 2, 4, 8, ... up to 300
        if (period <= 0) {
            // A zero or negative period restarts at 2. The doubling then runs 2, 4, 8 through 256,
            // and next min(512, 300) is 300, which then stays, so the delay reaches 300000 ms.
            period = 2;
        } else {
            period = Math.min(period * 2, 300);
        }
        return period * 1000L;
    }

    @Override
    public final boolean execute() {
        // Returns false, so PackageHandler does not schedule this task again after the run.
        EventBus.post(new MessageTask(0));
        return false;
    }

    /**
     * The kept heartbeat config, its interval in seconds; 60 s before any was kept.
     */
    public static HeartBeatRequest getConfig(Context context) {
        String json = ServerListFetcher.getPrefs(context).getString("heartbeat", null);
        if (json != null) {
            try {
                // A null result or any parse exception falls through to the default.
                HeartBeatRequest config = GSON.fromJson(json, HeartBeatRequest.class);
                if (config != null) {
                    return config;
                }
            } catch (Exception e) {
                Logger.debug("heartbeat config unreadable: " + e.getMessage());
            }
        }
        HeartBeatRequest config = new HeartBeatRequest();
        config.setInterval(60);
        return config;
    }

    public static void saveHeartBeat(Context context, HeartBeatRequest heartBeat) {
        if (heartBeat == null) {
            return;
        }
        // commit writes synchronously. A null config is ignored, so the old one stays.
        ServerListFetcher.getPrefs(context).edit().putString("heartbeat", GSON.toJson(heartBeat)).commit();
    }

    /**
     * The servers that ServerListFetcher kept, in a list the caller may change; empty when none.
     */
    public static List<ServerAddress> loadServerAddresses(Context context) {
        List<ServerAddress> servers = new ArrayList<ServerAddress>();
        // Expects a JSON array of objects, each with "host" and "port".
        String json = ServerListFetcher.getPrefs(context).getString("serverList", null);
        if (json == null) {
            return servers;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject server = array.getJSONObject(i);
                servers.add(new ServerAddress(server.getString("host"), server.getInt("port")));
            }
        } catch (Exception e) {
            Logger.debug("server list unreadable: " + e.getMessage());
            // One bad entry clears the whole list, so the result is either every server or none.
            servers.clear();
        }
        return servers;
    }

    /**
     * Synchronized with loadPackets on the class, so a save and a load never overlap on the file.
     * The whole list replaces the file each time.
     */
    public static synchronized void savePackets(Context context, ArrayList<Packet> packets) {
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), PACKETS_FILE)));
            out.writeObject(packets);
        } catch (Exception e) {
            Logger.error("save packets failed: " + e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The packet queue kept by savePackets; never null.
     */
    @SuppressWarnings("unchecked")
    public static synchronized ArrayList<Packet> loadPackets(Context context) {
        File file = new File(context.getFilesDir(), PACKETS_FILE);
        if (!file.exists()) {
            return new ArrayList<Packet>();
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            Object packets = in.readObject();
            // Only the outer type is checked. Anything other than an ArrayList ends as an empty
            // list.
            if (packets instanceof ArrayList) {
                return (ArrayList<Packet>) packets;
            }
        } catch (Exception e) {
            Logger.error("load packets failed: " + e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // A missing file, a read failure and an unexpected type all give a new empty list.
        return new ArrayList<Packet>();
    }

    /**
     * Keeps a non-empty register id for this app id; returns whether it was kept.
     */
    public static boolean saveRegisterId(Context context, String registerId) {
        if (TextUtils.isEmpty(registerId)) {
            return false;
        }
        // The key is "registerId_" plus the app id, so each app id keeps its own register id.
        String key = "registerId_" + DeviceInfo.getAppId(context);
        // Returns the result of commit, so false also means the write failed.
        return ServerListFetcher.getPrefs(context).edit().putString(key, registerId).commit();
    }

    /**
     * This app's id while it has no register id, else null.
     */
    public static String getPendingApp(Context context) {
        String appId = DeviceInfo.getAppId(context);
        SharedPreferences prefs = ServerListFetcher.getPrefs(context);
        // A missing or empty stored id both count as pending.
        if (TextUtils.isEmpty(prefs.getString("registerId_" + appId, null))) {
            return appId;
        }
        return null;
    }

    /**
     * A register request while this app is pending, else null.
     */
    public static AppStateRequest getAppStateRequest(Context context) {
        if (getPendingApp(context) == null) {
            return null;
        }
        // Built only while the app is pending, with state set to "register".
        AppStateRequest request = MessageCodec.buildAppStateRequest(context);
        request.setState("register");
        return request;
    }

    /**
     * Whether the app declares the push service for action "coco.push.service".
     */
    public static Boolean checkState(Context context) {
        Intent intent = new Intent("coco.push.service");
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services != null) {
            for (ResolveInfo info : services) {
                // Both the service class name and this app's own package must match. A service of
                // another app for the same action does not count.
                if (info.serviceInfo != null
                        && CCPushService.class.getName().equals(info.serviceInfo.name)
                        && context.getPackageName().equals(info.serviceInfo.packageName)) {
                    return true;
                }
            }
        }
        // Reached when the query returns null or no matching service.
        Logger.error("coco push service (action coco.push.service) is not declared in AndroidManifest.xml");
        return false;
    }

    /**
     * Whether an app id is known.
     */
    public static Boolean checkConfig(Context context) {
        // The id comes from the push service's DeviceInfo. Null and empty both fail.
        if (TextUtils.isEmpty(DeviceInfo.getAppId(context))) {
            Logger.error("coco push appId is not set: add coco_aid meta-data to AndroidManifest.xml");
            return false;
        }
        return true;
    }
}
