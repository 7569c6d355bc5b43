/*
 * Turns push-service broadcasts into calls on six abstract callbacks that a subclass implements.
 * Each intent carries a send flag, a result code, a message id and a body. With flag 1 the body is
 * JSON parsed here; with flag 2 it is decoded by MessageCodec, and in cases 1003 to 1005 it is
 * dropped unless its app id matches this device's app id. Message id 1003 maps login and logout to
 * the start and stop callbacks, 1004 to the tag callbacks and 1005 to the alias callbacks, while
 * 1006 (flag 2 only) hands a pushed message to its own handler.
 */
package com.valnetec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.valnetec.push.service.DeviceInfo;
import com.valnetec.push.service.message.AliasResponse;
import com.valnetec.push.service.message.AppStateResponse;
import com.valnetec.push.service.message.PushResponse;
import com.valnetec.push.service.message.TagResponse;
import com.valnetec.push.service.protocol.MessageCodec;
import com.valnetec.push.service.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class CCPushRecevier extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String currentAppId = DeviceInfo.getAppId(context);
		// A missing extra reads as -1, so an intent without send_flag matches neither branch and
		// is ignored.
		int sendFlag = intent.getIntExtra("send_flag", -1);
		int retCode = intent.getIntExtra("error_code", -1);
		int msgId = intent.getIntExtra("msg_id", -1);
		String packageBody = intent.getStringExtra("package_body");
		Logger.log("sendFlag:" + sendFlag + ", retCode:" + retCode + ", msgId=" + msgId);
		if (sendFlag == 1) {
			switch (msgId) {
			case 1003: // app state
				if (TextUtils.isEmpty(packageBody))
					break;

				try {
					JSONObject json = new JSONObject(packageBody);
					// json.get throws when the key is absent, and the cast throws on a non-string
					// value; both land in the catch below, so no callback fires.
					String action = (String) json.get("action");
					// A register action is accepted but reports nothing, and unknown actions are
					// ignored too.
					if ("register".equals(action)) {
						// nothing to report on register
					} else if ("login".equals(action)) {
						onStartPush(context, retCode);
					} else if ("logout".equals(action)) {
						onStopPush(context, retCode);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			case 1004: // tags
				if (TextUtils.isEmpty(packageBody))
					break;

				try {
					JSONObject json = new JSONObject(packageBody);
					String cmd = (String) json.get("cmd");
					List<String> tags = new ArrayList<String>();
					// The tags from the body are passed as the last list argument, with null for
					// the succeeded list and the intent's error_code as the result.
					JSONArray array = json.getJSONArray("tags");
					if ((array != null) && (array.length() > 0))
						for (int i = 0; i < array.length(); i++) {
							tags.add(array.getString(i));
						}
					if ("set".equals(cmd))
						onSetTags(context, retCode, null, tags);
					else if ("del".equals(cmd))
						onDelTags(context, retCode, null, tags);
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			case 1005: // alias
				if (TextUtils.isEmpty(packageBody))
					break;

				try {
					JSONObject json = new JSONObject(packageBody);
					String alias = (String) json.get("alias");
					// A non-empty alias reports a set and an empty one reports a delete, both with
					// the intent's error_code.
					if (!TextUtils.isEmpty(alias))
						onSetAlias(context, retCode, alias);
					else
						onDelAlias(context, retCode);
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			}
		} else if (sendFlag == 2) {
			switch (msgId) {
			case 1003: // app state
				AppStateResponse appStateResponse = (AppStateResponse) MessageCodec.decodeBody(
						1003, packageBody);
				// Only responses for this app reach the callbacks, so broadcasts meant for other
				// apps on the device are skipped.
				if ((appStateResponse != null)
						&& (currentAppId.equals(appStateResponse.getAppId()))) {
					if ("login".equals(appStateResponse.getAction()))
						onStartPush(context, appStateResponse.getCode());
					else if ("logout".equals(appStateResponse.getAction()))
						onStopPush(context, appStateResponse.getCode());
				}

				break;
			case 1004: // tags
				TagResponse tagResponse = (TagResponse) MessageCodec.decodeBody(
						1004, packageBody);
				if ((tagResponse == null)
						|| (!currentAppId.equals(tagResponse.getAppId())))
					break;

				int code = -1;
				// Any succeeded tag makes the reported code 0 even if some tags failed: succeeded
				// ["a"] with failed ["b"] gives code 0 and passes both lists on, while an empty
				// succeeded list falls back to the response code.
				if ((tagResponse.getSucceedTags() != null)
						&& (tagResponse.getSucceedTags().size() > 0))
					code = 0;
				else
					code = tagResponse.getCode();

				if ("set".equals(tagResponse.getCmd()))
					onSetTags(context, code, tagResponse.getSucceedTags(),
							tagResponse.getFailTags());
				else if ("del".equals(tagResponse.getCmd()))
					onDelTags(context, code, tagResponse.getSucceedTags(),
							tagResponse.getFailTags());

				break;
			case 1005: // alias
				AliasResponse aliasResponse = (AliasResponse) MessageCodec
						.decodeBody(1005, packageBody);
				if (aliasResponse == null)
					break;
				if (!currentAppId.equals(aliasResponse.getAppId()))
					break;
				if (!TextUtils.isEmpty(aliasResponse.getAlias()))
					onSetAlias(context, aliasResponse.getCode(),
							aliasResponse.getAlias());
				else
					onDelAlias(context, aliasResponse.getCode());

				break;
			case 1006: // push message
				PushResponse pushResponse = (PushResponse) MessageCodec.decodeBody(
						1006, packageBody);
				if (pushResponse != null) {
					// The decoded response handles pushed messages itself, and no abstract
					// callback is called for them.
					pushResponse.handle();
				}
			}
		}
	}

	public abstract void onStartPush(Context context, int errorCode);

	public abstract void onStopPush(Context context, int errorCode);

	public abstract void onSetAlias(Context context, int errorCode, String alias);

	public abstract void onDelAlias(Context context, int errorCode);

	public abstract void onSetTags(Context context, int errorCode,
			List<String> sucTags, List<String> failTags);

	public abstract void onDelTags(Context context, int errorCode,
			List<String> sucTags, List<String> failTags);
}
