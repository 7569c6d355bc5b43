/*
 * Android service that owns the push connection's lifetime and the queue of outgoing packets. On
 * creation it keeps the application context that the other classes use, starts watching
 * connectivity, reloads the saved packet queue and posts an init message if a network is present.
 * Start commands either broadcast an update notice and re-register, enqueue a caller's packet, or
 * launch a clicked app. The queue is sent one packet at a time: only the head is posted, and the
 * next goes out after removePacket drops an answered one and sendLatestPacket runs again. Queue
 * access is synchronized on the class, and every change is saved.
 */
package com.valnetec.push.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.valnetec.analyse.CCAnalyse2;
import com.valnetec.analyse.AnalyseLog;
import com.valnetec.push.service.protocol.MessageCodec;
import com.valnetec.push.service.util.Logger;
import com.valnetec.push.service.util.NetworkState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CCPushService extends Service {
    /**
     * Set in onCreate and read by the other classes as their Context; null until the service is
     * created.
     */
    public static volatile Context appContext = null;
    /**
     * Outgoing packets awaiting a server reply, in send order; the static methods assume onCreate
     * has already loaded it.
     */
    private static volatile ArrayList<Packet> packetQueue;
    /**
     * Counter for locally assigned packet seq values; nextSequence increments before returning, so
     * the first value is 1.
     */
    private static volatile int sequence = 0;
    ConnectivityManager connectivityManager;
    NetworkInfo networkInfo;
    private BroadcastReceiver networkReceiver = new NetworkChangeReceiver(this);


    public static synchronized int nextSequence() {
        sequence++;
        return sequence;
    }

    /**
     * Posts only the head, and only when registered; e.g. with three queued packets just the first
     * goes out and the others wait for its reply.
     */
    public static synchronized void sendLatestPacket() {
        if (packetQueue.size() != 0) {
            if (CCExecute.isRegistered) {
                Packet pack = packetQueue.get(0);
                EventBus.post(new MessageTask(7, 0, 0, pack));
            }
        }
    }


    /**
     * Removes the first packet whose seq matches and saves the shorter queue; if none matches,
     * nothing is saved.
     */
    public static synchronized void removePacket(int seq) {
        for (int i = 0; i < packetQueue.size(); i++) {
            Packet pack = packetQueue.get(i);
            if (pack.getSeq() == seq) {
                packetQueue.remove(i);
                PushChecker.savePackets(appContext, packetQueue);
                break;
            }
        }
    }

    @Override
    public void onCreate() {
        Logger.info("coco push service onCreate!");
        appContext = getApplicationContext();
        AnalyseLog.setDebug(false);
        CCAnalyse2.init(getApplicationContext(), "YOUR_ANALYSE_APP_ID", "");
        CCAnalyse2.onEvent("cc_push_service_oncreate", true);

        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Seeds NetworkState with the current network before the receiver starts reporting
        // changes.
        networkInfo = connectivityManager.getActiveNetworkInfo();
        NetworkState.getInstance().update(networkInfo);
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(networkReceiver, mFilter);
        Logger.debug("load cache package");
        // Restore packets left unsent by an earlier run before any connect attempt.
        packetQueue = PushChecker.loadPackets(this);

        Logger.debug("start connect");
        // What 0 starts the connect sequence in CCExecute.
        if (NetworkState.getInstance().getNetworkType() != "none") {
            Logger.debug("start connect");
            EventBus.post(new MessageTask(0));
        }
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it restarts a sticky service; there is no command
        // to run.
        if (intent == null) {
            Logger.debug("push service onStartCommand. intent==null, " + "FilesDir=" + appContext.getFilesDir());
            return START_STICKY;
        }

        // -1 when the extra is absent, which falls through to default.
        int command = intent.getIntExtra("command", -1);
        boolean debug = intent.getBooleanExtra("debug", false);
        // Every command sets the logger's debug flag, which defaults to off.
        Logger.setDebug(debug);
        Logger.debug("command==" + command);
        switch (command) {
            case 0: {
                String packageName;
                // Tell the named package about this service with an update broadcast carrying
                // push_version.
                if ((packageName = intent.getStringExtra("apppackage")) != null && packageName.length() != 0) {
                    Intent updateIntent = new Intent();
                    updateIntent.setAction("com.valnetec.push.service.action.UPDATE");
                    updateIntent.setPackage(packageName);
                    updateIntent.putExtra("push_version", 16000);
                    sendBroadcast(updateIntent);
                }

                MessageCodec.getInstance(appContext).uploadDeviceInfo();

                // Registration is re-sent only on a live, registered connection; otherwise the
                // init reply starts registration.
                if (CCExecute.isConnected && CCExecute.isRegistered) {
                    RegisterTask.sendRegister(appContext);
                }
                break;
            }

            case 1:
                Packet pack = null;
                Bundle bundle = intent.getExtras();
                if (bundle != null)
                    pack = (Packet) bundle.get("package");

                if (pack != null) {
                    // Overwrite the packet's random seq with a local one so the matching reply can
                    // remove it through removePacket.
                    pack.setSeq(nextSequence());
                    synchronized (CCPushService.class) {
                        packetQueue.add(pack);
                        PushChecker.savePackets(this, packetQueue);
                        // Post directly only if this packet is now the only one queued; otherwise
                        // an earlier head is still waiting and sendLatestPacket reaches this one
                        // later.
                        if (CCExecute.isRegistered && packetQueue.size() == 1) {
                            EventBus.post(new MessageTask(7, 0, 0, pack));
                        }
                    }
                }
                break;

            case 3:
                try {
                    String packageName = intent.getStringExtra("package");
                    String appId = intent.getStringExtra("appId");
                    String msgId = intent.getStringExtra("msgId");
                    Intent launchIntent = new Intent(Intent.ACTION_MAIN);
                    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Any failure here, such as a missing package extra, is caught and only
                    // printed, so the service keeps running.
                    ComponentName cn = new ComponentName(packageName, DeviceInfo.getLauncherActivity(appContext, packageName));
                    launchIntent.setComponent(cn);
                    startActivity(launchIntent);

                    Map<String, Object> eventParam = new HashMap<String, Object>();
                    eventParam.put("appId", appId);
                    eventParam.put("msgId", msgId);
                    CCAnalyse2.onEvent("cc_push_notification_onclick", eventParam, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }

        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        Logger.info("push service.onDestroy.");
        // Cancel the task timers before the connection is closed.
        PackageHandler.getInstance(appContext).stopAllTasks();
        // close connection
        ConnectionManager.close();
        super.onDestroy();
        unregisterReceiver(networkReceiver);

    }


    /**
     * Removes pending worker messages with what 0 to 7, the connection and packet codes, but
     * leaves task timers (100 and up) queued, then clears all three state flags.
     */
    public static void onSocketDisconnect() {
        Logger.debug("CCPushService :push service.onSocketDisConnect.");
        Handler handler = PushWorkerHandler.getHandler();
        for (int i = 0; i <= 7; i++) {
            handler.removeMessages(i);
        }
        CCExecute.isInitialized = false;
        CCExecute.isRegistered = false;
        CCExecute.isConnected = false;
    }

}
