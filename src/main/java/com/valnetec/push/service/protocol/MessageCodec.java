/*
 * Turns request objects into JSON with one shared Gson and turns response bodies back into the
 * class that matches their message id, 1001 to 1006. The build methods start each request with the
 * app id and package from DeviceInfo and leave the rest to the caller. The one instance holds an
 * application context, which uploadDeviceInfo later reads on a thread of its own to post the
 * device's facts.
 */
package com.valnetec.push.service.protocol;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.valnetec.push.service.DeviceInfo;
import com.valnetec.push.service.HttpTask;
import com.valnetec.push.service.RegisterTask;
import com.valnetec.push.service.message.AliasRequest;
import com.valnetec.push.service.message.AliasResponse;
import com.valnetec.push.service.message.AppStateRequest;
import com.valnetec.push.service.message.AppStateResponse;
import com.valnetec.push.service.message.HeartBeatResponse;
import com.valnetec.push.service.message.HttpResult;
import com.valnetec.push.service.message.InitResponse;
import com.valnetec.push.service.message.PushResponse;
import com.valnetec.push.service.message.TagRequest;
import com.valnetec.push.service.message.TagResponse;
import com.valnetec.push.service.util.Logger;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JSON bodies of the push messages (the field names are the keys), the app's requests, and the
 * upload of the device's facts.
 */
public final class MessageCodec {
    private static final String DEVICE_URL = "http://push.example/device";
    private static final Gson GSON = new Gson();
    private static MessageCodec instance;
    private Context context;

    private MessageCodec() {
    }

    /**
     * Returns the one shared instance, but every call replaces its context with the caller's
     * application context, so the last caller's context is the one uploadDeviceInfo uses.
     */
    public static synchronized MessageCodec getInstance(Context context) {
        if (instance == null) {
            instance = new MessageCodec();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    /**
     * Gson writes the request's fields under their own names and by default leaves out null ones;
     * an AliasRequest with alias "" sends "alias":"", while a null alias sends no alias key.
     */
    public static String encodeBody(int msgId, Object request) {
        return GSON.toJson(request);
    }

    /**
     * The response of the given message id, or null when the body is empty or does not parse.
     */
    public static Object decodeBody(int msgId, String body) {
        if (TextUtils.isEmpty(body)) {
            return null;
        }
        Class<?> type;
        // Each message id picks its response class; for example decodeBody(1002,
        // "{\"interval\":60}") gives a HeartBeatResponse with interval 60 and both bounds 0.
        switch (msgId) {
            case 1001:
                type = InitResponse.class;
                break;
            case 1002:
                type = HeartBeatResponse.class;
                break;
            case 1003:
                type = AppStateResponse.class;
                break;
            case 1004:
                type = TagResponse.class;
                break;
            case 1005:
                type = AliasResponse.class;
                break;
            case 1006:
                type = PushResponse.class;
                break;
            // Any other id returns null without parsing, the same result as an empty or failing
            // body.
            default:
                return null;
        }
        // Malformed JSON, or a value of the wrong type for a field, makes Gson throw; the error is
        // logged and null returned, so callers have one null case for every failure.
        try {
            return GSON.fromJson(body, type);
        } catch (Exception e) {
            Logger.debug("decode body of " + msgId + " failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Only app id and package are set; the caller must still set the action through setState
     * before encoding.
     */
    public static AppStateRequest buildAppStateRequest(Context context) {
        AppStateRequest request = new AppStateRequest();
        request.setAppId(DeviceInfo.getAppId(context));
        request.setAppPackage(DeviceInfo.getPackageName(context));
        return request;
    }

    public static TagRequest buildTagRequest(Context context) {
        TagRequest request = new TagRequest();
        request.setAppId(DeviceInfo.getAppId(context));
        request.setAppPackage(DeviceInfo.getPackageName(context));
        return request;
    }

    /**
     * Sets app id and package only; an alias left null is omitted from the JSON, unlike an empty
     * one.
     */
    public static AliasRequest buildAliasRequest(Context context) {
        AliasRequest request = new AliasRequest();
        request.setAppId(DeviceInfo.getAppId(context));
        request.setAppPackage(DeviceInfo.getPackageName(context));
        return request;
    }

    /**
     * Posts the device's facts on a new thread; a failure schedules task 0 to try again.
     */
    public void uploadDeviceInfo() {
        // The context is copied into a final local for the anonymous Runnable; a later getInstance
        // call that changes the field does not affect this upload.
        final Context c = context;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // LinkedHashMap keeps the order of insertion, so the JSON keys come out in the
                // order they are put here.
                Map<String, Object> info = new LinkedHashMap<String, Object>();
                info.put("uniqueId", DeviceInfo.getUniqueId(c));
                info.put("identifier", DeviceInfo.getIdentifier(c));
                info.put("appId", DeviceInfo.getAppId(c));
                info.put("channel", DeviceInfo.getChannel(c));
                info.put("packageName", DeviceInfo.getPackageName(c));
                info.put("versionName", DeviceInfo.getVersionName(c));
                info.put("osVersion", DeviceInfo.getOsVersion());
                info.put("model", DeviceInfo.getModel());
                info.put("screenSize", DeviceInfo.getScreenSize(c));
                info.put("country", DeviceInfo.getCountry(c));
                info.put("language", DeviceInfo.getLanguage(c));
                info.put("manufacturer", DeviceInfo.getManufacturer());
                info.put("imei", DeviceInfo.getImei(c));
                info.put("imsi", DeviceInfo.getImsi(c));
                info.put("mac", DeviceInfo.getMacAddress(c));
                info.put("operator", DeviceInfo.getOperatorCode(c));
                // A blocking POST, but on this new thread, so the caller never waits on the
                // network; each call starts another thread and posts again.
                HttpResult result = HttpTask.postRequest(DEVICE_URL, GSON.toJson(info));
                if (!result.isSuccess()) {
                    Logger.debug("upload device info failed");
                    RegisterTask.scheduleTimer(0);
                }
            }
        }, "coco-push-device").start();
    }
}
