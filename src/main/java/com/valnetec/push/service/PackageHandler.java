/*
 * Decodes server packets by message id and drives what follows, and keeps the periodic task list.
 * The init reply (1001) marks the client initialized, saves the heartbeat intervals and starts
 * registration. Register replies (1003) either register the next pending app or mark the client
 * registered and release the outgoing queue. Replies to queued requests (other 1003 actions, 1004,
 * 1005) are broadcast to the owning app, after which the answered packet is dropped and the next
 * sent. Push messages (1006) are acknowledged and may become notifications. Tasks are kept one per
 * type and run by delayed worker messages whose what is the type plus 100.
 */
package com.valnetec.push.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.valnetec.analyse.CCAnalyse2;
import com.valnetec.push.service.message.AliasResponse;
import com.valnetec.push.service.message.AppStateResponse;
import com.valnetec.push.service.message.FeedbackRequest;
import com.valnetec.push.service.message.HeartBeatRequest;
import com.valnetec.push.service.message.HeartBeatResponse;
import com.valnetec.push.service.message.InitResponse;
import com.valnetec.push.service.message.PushResponse;
import com.valnetec.push.service.message.TagResponse;
import com.valnetec.push.service.protocol.MessageCodec;
import com.valnetec.push.service.util.Logger;
import com.valnetec.push.service.util.PushSessionStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PackageHandler {
    /**
     * Single shared instance; the context passed to the first getInstance call is kept from then
     * on.
     */
    private static PackageHandler instance;
    /**
     * Holds at most one task per type, because startTask removes the existing entry before adding.
     */
    private ArrayList<HeartbeatPolicy> tasks;
    private Context context;

    /**
     * Leaves tasks and context null; only the private constructor used by getInstance sets them.
     */
    public PackageHandler() {
    }

    private PackageHandler(Context context) {
        tasks = new ArrayList<HeartbeatPolicy>();
        this.context = context;
    }

    public static synchronized PackageHandler getInstance(Context context) {
        if (instance == null) {
            instance = new PackageHandler(context);
        }
        return instance;
    }

    /**
     * Removing any pending message for the same task first keeps at most one timer queued per
     * task; e.g. type 2 uses what 102.
     */
    private static void scheduleTimer(int taskType, long delayMillis) {
        PushWorkerHandler.getHandler().removeMessages(taskType + 100);
        PushWorkerHandler.getHandler().sendEmptyMessageDelayed(taskType + 100, delayMillis);
    }

    /**
     * Static, and called from CCExecute on the worker thread for received messages and heartbeats
     * alike; ids without a case are ignored.
     */
    public static void handle(Packet pack) {
        if (pack == null) {
            Logger.error("CCPackageHandler.handle() pack==null");
            return;
        }

        switch (pack.getMsgId()) {
            case 1001:
                Logger.debug("message init");
                InitResponse initRes = (InitResponse) MessageCodec.decodeBody(1001, pack.getData());
                // A reply that fails to decode or has a non-zero code counts as failure and arms
                // RegisterTask's timer with argument 4.
                if (initRes == null || initRes.getCode() != 0) {
                    Logger.info("coco push init failed!");
                    RegisterTask.scheduleTimer(4);
                } else {
                    CCExecute.isInitialized = true;
                    // The candidate server list is emptied once a server accepts init, so a later
                    // init reloads it.
                    CCExecute.serverAddresses.clear();
                    PushSessionStore.update(CCPushService.appContext);
                    HeartBeatRequest hb = null;
                    if (initRes != null) {
                        hb = new HeartBeatRequest();
                        hb.setInterval(initRes.getInterval());
                        hb.setMinInterval(initRes.getMinInterval());
                        hb.setMaxInterval(initRes.getMaxInterval());
                    }
                    // Save the intervals the server sent in the init reply.
                    PushChecker.saveHeartBeat(CCPushService.appContext, hb);

                    // Registration follows init, and RegisterTask's timer is armed with argument
                    // 2.
                    RegisterTask.sendRegister(CCPushService.appContext);
                    RegisterTask.scheduleTimer(2);
                }
                break;

            case 1002:
                Logger.debug("message heart beat");
                HeartBeatResponse ack = (HeartBeatResponse) MessageCodec.decodeBody(1002, pack.getData());
                // Each heartbeat reply refreshes the session store and replaces the saved
                // intervals with the server's current values.
                if (ack != null) {
                    PushSessionStore.update(CCPushService.appContext);
                    HeartBeatRequest heartBeatRequest = null;
                    if (ack != null) {
                        heartBeatRequest = new HeartBeatRequest();
                        heartBeatRequest.setInterval(ack.getInterval());
                        heartBeatRequest.setMinInterval(ack.getMinInterval());
                        heartBeatRequest.setMaxInterval(ack.getMaxInterval());
                    }
                    PushChecker.saveHeartBeat(CCPushService.appContext, heartBeatRequest);
                }
                break;

            case 1003:
                Logger.debug("message set app state");
                AppStateResponse appstateresponse = (AppStateResponse) MessageCodec.decodeBody(1003, pack.getData());
                if (appstateresponse != null) {
                    // Register replies answer the client's own registration; any other action is
                    // handled as the reply to a queued app request.
                    if ("register".equals(appstateresponse.getAction())) {
                        // Success needs a zero code and a saved register id. Then any pending app
                        // is registered next, and only when none is pending does the client become
                        // registered and release the queue. On failure, registration still moves
                        // on to a pending app if there is one.
                        if (appstateresponse.getCode() == 0 && PushChecker.saveRegisterId(CCPushService.appContext, appstateresponse.getRegisterId())) {
                            if (PushChecker.getPendingApp(CCPushService.appContext) != null) {
                                RegisterTask.sendRegister(CCPushService.appContext);
                            } else {
                                Logger.info("coco push init succeed!");
                                CCExecute.isRegistered = true;
                                CCPushService.sendLatestPacket();
                            }
                        } else {
                            if (PushChecker.getPendingApp(CCPushService.appContext) != null) {
                                RegisterTask.sendRegister(CCPushService.appContext);
                            }
                        }
                    } else {
                        // Forward the raw reply data to the app named in the response with the
                        // RECEIVE action, then drop the queued packet with the same seq and send
                        // the next.
                        HeartbeatTask.sendStatusBroadcast(
                                CCPushService.appContext,
                                "com.valnetec.push.service.action.RECEIVE",
                                2,
                                0,
                                pack.getMsgId(),
                                pack.getData(),
                                appstateresponse.getAppPackage());
                        CCPushService.removePacket(pack.getSeq());
                        CCPushService.sendLatestPacket();
                    }
                }
                break;

            case 1004:
                Logger.debug("message set tags");
                TagResponse tagResponse = (TagResponse) MessageCodec.decodeBody(1004, pack.getData());
                if (tagResponse != null) {
                    HeartbeatTask.sendStatusBroadcast(
                            CCPushService.appContext,
                            "com.valnetec.push.service.action.RECEIVE",
                            2,
                            0,
                            pack.getMsgId(),
                            pack.getData(),
                            tagResponse.getAppPackage());
                }
                // Unlike 1003, removal and the next send happen even when the reply fails to
                // decode, so such a reply does not hold up the queue.
                CCPushService.removePacket(pack.getSeq());
                CCPushService.sendLatestPacket();
                break;

            case 1005:
                Logger.debug("message set alias");
                AliasResponse aliasResponse = (AliasResponse) MessageCodec.decodeBody(1005, pack.getData());
                if (aliasResponse != null) {
                    HeartbeatTask.sendStatusBroadcast(
                            CCPushService.appContext,
                            "com.valnetec.push.service.action.RECEIVE",
                            2,
                            0,
                            pack.getMsgId(),
                            pack.getData(),
                            aliasResponse.getAppPackage());
                }
                CCPushService.removePacket(pack.getSeq());
                CCPushService.sendLatestPacket();
                break;

            case 1006:
                Logger.debug("message push");
                PushResponse pushresponse = (PushResponse) MessageCodec.decodeBody(1006, pack.getData());
                if (pushresponse != null) {
                    Logger.debug("receive push msg. title=" + pushresponse.getTitle() + ", msg=" + pushresponse.getText() + ", appMsg=" + pushresponse.getAppMsg());
                    Context context = CCPushService.appContext;
                    // Keep the incoming seq so the feedback packet carries it back.
                    int seqValue = pack.getSeq();
                    String appId = pushresponse.getAppId();
                    String msgId = pushresponse.getMsgId();

                    Map<String, Object> eventParam = new HashMap<String, Object>();
                    eventParam.put("appId", appId);
                    eventParam.put("msgId", msgId);
                    CCAnalyse2.onEvent("cc_push_receive_push", eventParam, true);

                    Logger.debug("send feedback push msg request.");
                    // Feedback is sent only while connected and initialized; otherwise the push is
                    // still handled but not acknowledged.
                    if (CCExecute.isConnected && CCExecute.isInitialized) {
                        FeedbackRequest feedbackRequest = new FeedbackRequest();
                        feedbackRequest.setAppId(pushresponse.getAppId());
                        feedbackRequest.setToken(pushresponse.getToken());
                        feedbackRequest.setMsgId(pushresponse.getMsgId());
                        feedbackRequest.setCode(0);
                        feedbackRequest.setMessage("success.");
                        String feedbackData = MessageCodec.encodeBody(1006, feedbackRequest);
                        Packet feedbackPacket = new Packet(1006, feedbackData);
                        feedbackPacket.setSeq(seqValue);
                        EventBus.post(new MessageTask(7, 0, 0, feedbackPacket));
                    }

                    // Nothing is shown without a target package. With text present, an app that is
                    // not installed or is in the foreground gets a not-shown event with the
                    // reason; otherwise a SHOW broadcast goes only to that package, using the app
                    // label as title when none was sent.
                    if (!TextUtils.isEmpty(pushresponse.getPackageName())) {
                        boolean isInstalled = DeviceInfo.isPackageInstalled(context, pushresponse.getPackageName());
                        if (!TextUtils.isEmpty(pushresponse.getText())) {
                            if (!isInstalled) {
                                eventParam.put("reason", "not exist");
                                Logger.debug("Receive notification push msg. Target app is foreground. title=" + pushresponse.getTitle());
                                CCAnalyse2.onEvent("cc_push_not_show_notification", eventParam, true);
                            } else if (DeviceInfo.isAppForeground(context, pushresponse.getPackageName())) {
                                eventParam.put("reason", "foreground");
                                Logger.debug("Receive notification push msg. Target app is Running. title=" + pushresponse.getTitle());
                                CCAnalyse2.onEvent("cc_push_not_show_notification", eventParam, true);
                            } else {
                                CCAnalyse2.onEvent("cc_push_show_notification", eventParam, true);
                                if (TextUtils.isEmpty(pushresponse.getTitle())) {
                                    String label = DeviceInfo.getAppLabel(context, pushresponse.getPackageName());
                                    pushresponse.setTitle(label);
                                }
                                Intent intent = new Intent();
                                intent.setAction("com.valnetec.push.service.action.notification.SHOW");
                                intent.putExtra("notify_title", pushresponse.getTitle());
                                intent.putExtra("notify_text", pushresponse.getText());
                                intent.putExtra("package", pushresponse.getPackageName());
                                intent.putExtra("notify_Appid", pushresponse.getAppId());
                                intent.putExtra("notify_Msgid", pushresponse.getMsgId());
                                intent.setPackage(pushresponse.getPackageName());
                                CCPushService.appContext.sendBroadcast(intent);
                            }
                        }

                        // Pass-through appMsg content is only logged here.
                        if (!TextUtils.isEmpty(pushresponse.getAppMsg())) {
                            Logger.debug("Receive pass-through push msg. appMsg=" + pushresponse.getAppMsg());
                        }
                    }
                } else {
                    Logger.error("receive push msg. ret=null");
                }
                break;
        }


    }

    /**
     * Maps task types 0 to 4 to their implementations; any other type yields null, which startTask
     * then skips.
     */
    public HeartbeatPolicy createTask(int taskType, int period) {
        HeartbeatPolicy task = null;
        switch (taskType) {
            case 0:
                task = new HttpTask(this, context, period);
                break;
            case 1:
                task = new PushChecker(this, context, period);
                break;
            case 2:
                task = new HeartbeatTask(this, context, period);
                break;
            case 3:
                task = new RegisterTask(this, context, period);
                break;
            case 4:
                task = new DeviceInfo(this, context, period);
                break;
        }
        return task;
    }


    /**
     * Replaces the task of this type and carries over its period; e.g. if a type 2 task had period
     * 30, the new one is created with 30, while a type not yet in the list starts with 0. -1 is
     * ignored.
     */
    public synchronized void startTask(int taskType) {
        if (taskType == -1) return;

        int period = 0;
        if (tasks != null) {
            for (HeartbeatPolicy task : tasks) {
                if (task.getType() == taskType) {
                    period = task.getPeriod();
                    tasks.remove(task);
                    break;
                }
            }
        }

        HeartbeatPolicy task = createTask(taskType, period);
        // contains uses HeartbeatPolicy equality; an exception from nextDelay is printed and the
        // task stays in the list without a timer.
        if (task != null && this.tasks != null && !this.tasks.contains(task)) {
            try {
                this.tasks.add(task);
                long firstDelay = task.nextDelay();
                if (firstDelay > 0) {
                    scheduleTimer(task.getType(), firstDelay);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Cancels each task's pending timer message and empties the list; the tasks themselves are not
     * called.
     */
    public synchronized void stopAllTasks() {
        for (HeartbeatPolicy task : tasks) {
            if (task != null) {
                PushWorkerHandler.getHandler().removeMessages(task.getType() + 100);
            }
        }

        tasks.clear();
    }

    /**
     * Runs when a task's timer fires: the task executes, and its timer is re-armed only if execute
     * returns true and nextDelay is positive, so returning false or a non-positive delay stops it.
     * A type with no task in the list is ignored.
     */
    public synchronized void rescheduleTask(int taskType) {
        if (taskType == -1) return;

        for (HeartbeatPolicy task : tasks) {
            if (task.getType() == taskType) {
                if (task.execute()) {
                    long delay = task.nextDelay();
                    if (delay > 0) {
                        scheduleTimer(task.getType(), delay);
                    }
                }
                break;
            }
        }
    }
}
