/*
 * Dispatches messages from the push worker handler by their what code into the connection
 * lifecycle. It picks and connects to a server, sends the init request after a connection, passes
 * received packets to PackageHandler, forwards outgoing packets, and re-runs periodic tasks whose
 * timer messages carry the task type plus 100. The four static volatile fields are shared state
 * that CCPushService, PackageHandler and the network path read and write. serverAddresses is used
 * head-first, one entry per connect attempt, so repeated init messages walk through the list until
 * it is empty and then reload it.
 */
package com.valnetec.push.service;

import android.content.Context;
import android.os.Message;

import com.valnetec.push.service.message.InitRequest;
import com.valnetec.push.service.message.ServerAddress;
import com.valnetec.push.service.protocol.MessageCodec;
import com.valnetec.push.service.protocol.ServerListFetcher;
import com.valnetec.push.service.util.Logger;
import com.valnetec.push.service.util.NetworkState;

import java.util.ArrayList;
import java.util.List;

public final class CCExecute {
    /**
     * Set true when a connection succeeds (what 2) and reset by CCPushService.onSocketDisconnect;
     * push feedback is only sent while it is true.
     */
    public static volatile boolean isConnected = false;
    /**
     * Set by PackageHandler when a register reply succeeds and no app is pending; queued outgoing
     * packets are only posted while it is true.
     */
    public static volatile boolean isRegistered = false;
    public static volatile boolean isInitialized = false;
    /**
     * Remaining candidate servers; each init attempt removes index 0, and a successful init reply
     * clears the list.
     */
    public static volatile List<ServerAddress> serverAddresses = null;


    /**
     * Runs on the worker looper through ExecuteHandler, so cases never overlap; what codes without
     * a case fall to default and are ignored.
     */
    public static void handle(Message msg) {
        Logger.debug("CCExecute.handle() message.what=" + msg.what);
        switch (msg.what) {
            case 0:
                //start init the client: connect to the next known server.
                Logger.debug("execute on init");
                if (NetworkState.getInstance().getNetworkType() == "none") {
                    return;
                }
                // When the list is used up, ask the fetcher to refresh, then read the stored list;
                // if nothing is stored, fall back to one built-in address so the check below
                // always finds a server.
                if (serverAddresses == null || serverAddresses.size() == 0) {
                    ServerListFetcher fetcher = ServerListFetcher.getInstance(CCPushService.appContext);
                    fetcher.fetchServerList();
                    serverAddresses = PushChecker.loadServerAddresses(CCPushService.appContext);
                    if (serverAddresses == null || serverAddresses.size() <= 0) {
                        serverAddresses = new ArrayList<ServerAddress>();
                        ServerAddress serverInfo = new ServerAddress("203.0.113.10", 8081);
                        serverAddresses.add(serverInfo);
                    }
                }
                if (serverAddresses != null && serverAddresses.size() > 0) {
                    // Take and remove the head so the next init after a failure tries the
                    // following server; e.g. with [A, B] the first attempt connects to A and
                    // leaves [B].
                    ServerAddress serverInfo = serverAddresses.get(0);
                    serverAddresses.remove(0);
                    ConnectionManager.connect(serverInfo.getHost(), serverInfo.getPort());
                }
                break;

            case 2:
                //client connect succ to server
                Logger.debug("execute connect succ");
                CCExecute.isConnected = true;
                RegisterTask.sendInitIfOnline();
                break;

            case 3:
                // client connect failed to server
                Logger.debug("execute connect failed");
                // A failed connect arms RegisterTask's timer with argument 1 instead of
                // reconnecting at once.
                RegisterTask.scheduleTimer(1);
                break;

            case 4:
                //receive message from server, go to package handler
                Logger.debug("execute receive message");
                // msg.obj must be a Packet here, or the cast throws.
                PackageHandler.handle((Packet) msg.obj);
                break;

            case 5:
                //heartbeat packet, handled by the package handler
                Logger.debug("execute heartbeat");
                PackageHandler.handle((Packet) msg.obj);
                break;

            case 7:
                Logger.debug("execute client message");
                ConnectionManager.send((Packet) msg.obj);
                break;

            case 8:
                //send init msg to the server
                Logger.debug("execute send init msg");
                if (NetworkState.getInstance().getNetworkType() == "none") {
                    return;
                }
                Context context = CCPushService.appContext;
                // The request carries the device ids and a fixed client version, encoded under
                // message id 1001, the same id PackageHandler uses to decode the reply.
                InitRequest request = new InitRequest();
                request.setUniqueId(DeviceInfo.getUniqueId(context));
                request.setIdentifier(DeviceInfo.getIdentifier(context));
                request.setVersion("0.1.6");

                String data = MessageCodec.encodeBody(1001, request);
                boolean sendSucc = ConnectionManager.send(new Packet(1001, data));
                // A failed send arms RegisterTask's timer with argument 4, the same retry used
                // when the init reply reports failure.
                if (!sendSucc) {
                    Logger.debug("init failed");
                    RegisterTask.scheduleTimer(4);
                }

                break;
            // timer messages: task type + 100
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
                PackageHandler handler = PackageHandler.getInstance(CCPushService.appContext);
                // Subtract the 100 that PackageHandler.scheduleTimer added; e.g. what 102
                // reschedules task type 2.
                handler.rescheduleTask(msg.what - 100);
                break;

            default:
                break;

        }

    }

}
