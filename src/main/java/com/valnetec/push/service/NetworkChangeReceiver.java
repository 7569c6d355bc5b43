/*
 * Broadcast receiver, registered by CCPushService, that answers connectivity changes by refreshing
 * the service's network fields and passing the new info to NetworkState. It acts only when update
 * returns true: with no available network it disconnects through RegisterTask, otherwise it
 * reconnects at once.
 */
package com.valnetec.push.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.valnetec.push.service.util.NetworkState;

final class NetworkChangeReceiver extends BroadcastReceiver {
    private CCPushService service;

    NetworkChangeReceiver(CCPushService pushService) {
        super();
        this.service = pushService;
    }

    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            return;
        }
        this.service.connectivityManager = (ConnectivityManager) this.service.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.service.networkInfo = service.connectivityManager.getActiveNetworkInfo();
        if (NetworkState.getInstance().update(this.service.networkInfo)) {
            if (this.service.networkInfo == null || !this.service.networkInfo.isAvailable()) {
                RegisterTask.disconnect();
            } else {
                RegisterTask.reconnectNow();
            }
        }
    }
}
