/*
 * Implements the push API by turning each call into an intent for the service action
 * coco.push.service. init saves appId and channel to the server-list preferences and starts
 * analytics. It then runs state and config checks off the main thread before sending command 0.
 * The other methods encode a request with MessageCodec into a Packet and send it as command 1.
 * Invalid tags or aliases are not sent; they are reported back through a RECEIVE status broadcast
 * with code 20001.
 */
package com.valnetec.push.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.valnetec.analyse.CCAnalyse2;
import com.valnetec.analyse.AnalyseLog;
import com.valnetec.push.api.PushApi;
import com.valnetec.push.service.DeviceInfo;
import com.valnetec.push.service.HeartbeatTask;
import com.valnetec.push.service.Packet;
import com.valnetec.push.service.PushChecker;
import com.valnetec.push.service.message.AliasRequest;
import com.valnetec.push.service.message.AppStateRequest;
import com.valnetec.push.service.message.TagRequest;
import com.valnetec.push.service.protocol.MessageCodec;
import com.valnetec.push.service.protocol.ServerListFetcher;
import com.valnetec.push.service.util.Logger;

import java.util.List;

public final class PushClient implements PushApi {

	@Override
	public final void init(Activity activity) {
		if(activity == null) {
			Logger.error("CCPushClient.init() activity is null");
			return;
		}
		// appId and channel are read through DeviceInfo from the application context; an empty
		// appId stops init in the private overload.
		Context ctx = activity.getApplicationContext();
		String appId = DeviceInfo.getAppId(ctx);
		String channel = DeviceInfo.getChannel(ctx);
		init(activity, appId, channel);
	}

	private void init(Activity activity, String appId, String channel) {
		if(activity == null) {
			Logger.error("CCPushClient.init() activity is null");
			return;
		}
		if(TextUtils.isEmpty(appId)) {
			Logger.error("CCPushClient.init() appId is null");
			return;
		}
		Context ctx = activity.getApplicationContext();
		// Analytics logging is forced off before CCAnalyse2 is initialised with the same appId and
		// channel.
		AnalyseLog.setDebug(false);
		CCAnalyse2.init(activity, appId, channel);
		SharedPreferences p = ServerListFetcher.getPrefs(ctx);
		SharedPreferences.Editor e = p.edit();
		e.putString("appId", appId);
		e.putString("channel", channel);
		// commit writes synchronously, so the values are stored before StartupTask runs.
		e.commit();
		
		Logger.info("init coco push, version : 0.1.6, appId : " + appId + ", channel : " + channel);
		
		// 不在主线程执行
		new StartupTask().execute(ctx);
	}
	
	/**
	 * Both checks run in doInBackground. onPostExecute runs on the main thread and starts the
	 * service only if both returned true.
	 */
	final class StartupTask extends AsyncTask<Context, Void, Boolean> {
		private Context context;
		@Override
		protected Boolean doInBackground(Context... params) {
			// The context is kept in a field because onPostExecute receives only the result.
			context = params[0];
			Boolean state = PushChecker.checkState(context);
			Boolean config = PushChecker.checkConfig(context);
			// Both checks are always called; the result is true only when state and config are
			// both true.
			return state && config;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			if (!result) return;
			// 开始启动服务
			Intent serviceIntent = new Intent("coco.push.service");
			// Command 0 carries the debug flag, the caller's package and the push version number
			// to the service.
			serviceIntent.putExtra("command", 0);
			serviceIntent.putExtra("debug", Logger.isDebug());
			serviceIntent.putExtra("apppackage", DeviceInfo.getPackageName(context));
			serviceIntent.putExtra("pushversion", 16000);
			context.startService(serviceIntent);
			
			super.onPostExecute(result);
		}
	}

	@Override
	public final void startPush(Context context) {
		if (context == null) {
			Logger.error("CCPushClient.startPush() context is null");
			return;
		}
		// The state request is encoded under type 1003, and the same type is set on the Packet;
		// stopPush differs only in sending logout instead of login.
		AppStateRequest asq = MessageCodec.buildAppStateRequest(context);
		asq.setState("login");
		String body = MessageCodec.encodeBody(1003, asq);
		
		Packet packet = new Packet(1003, body);
		Intent intent2 = new Intent("coco.push.service");
		Bundle bundle = new Bundle();
		bundle.putSerializable("package", packet);
		// Every send in this class uses command 1, with the Packet as a Serializable extra under
		// the key package.
		intent2.putExtras(bundle);
		intent2.putExtra("command", 1);
		context.startService(intent2);
	}

	@Override
	public final void stopPush(Context context) {
		if (context == null) {
			Logger.error("CCPushClient.stopPush() context is null");
			return;
		}
		AppStateRequest asq = MessageCodec.buildAppStateRequest(context);
		asq.setState("logout");
		String body = MessageCodec.encodeBody(1003, asq);
		
		Packet packet = new Packet(1003, body);
		Intent intent2 = new Intent("coco.push.service");
		Bundle bundle = new Bundle();
		bundle.putSerializable("package", packet);
		intent2.putExtras(bundle);
		intent2.putExtra("command", 1);
		
		context.startService(intent2);
	}
	

	@Override
	public final void setTags(Context context, List<String> tags) {
		if (context == null) {
			Logger.error("CCPushClient.setTags() context is null");
			return;
		}
		
		int error = 0;
		// A null or empty list, or any tag failing DeviceInfo.isValidName, sets error 20001, and
		// the loop stops at the first invalid tag. Example: for tags [a, b, x] with x invalid,
		// nothing is sent to the service.
		if(tags != null && tags.size() > 0) {
			boolean flag = true;
			for(String tag : tags) {
				if(!DeviceInfo.isValidName(tag)) {
					flag = false;
					break;
				}
			}
			
			if (!flag) {
				error = 20001;
			} else {
				TagRequest tagRequest = MessageCodec.buildTagRequest(context);
				tagRequest.setOperation("set");
				tagRequest.setTags(tags);
				String body = MessageCodec.encodeBody(1004, tagRequest);
				
				Packet packet = new Packet(1004, body);
				Intent intent2 = new Intent("coco.push.service");
				Bundle bundle = new Bundle();
				bundle.putSerializable("package", packet);
				intent2.putExtras(bundle);
				intent2.putExtra("command", 1);
				
				context.startService(intent2);
			}
		} else {
			error = 20001;
		}
		// On error the request is still encoded, but it is not sent to the service. Instead it is
		// broadcast back to this app with code 20001 and type 1004, so the caller hears of the
		// failure on the RECEIVE action.
		if (error != 0) {
			TagRequest tagRequest = MessageCodec.buildTagRequest(context);
			tagRequest.setOperation("set");
			tagRequest.setTags(tags);
			String body = MessageCodec.encodeBody(1004, tagRequest);
			
			HeartbeatTask.sendStatusBroadcast(context, "com.valnetec.push.service.action.RECEIVE", 
					1, 
					20001, 
					1004, 
					body, 
					DeviceInfo.getPackageName(context));
		}
		
	}

	@Override
	public final void delTags(Context context, List<String> tags) {
		if (context == null) {
			Logger.error("CCPushClient.delTags() context is null");
			return;
		}
		// Same checks and error path as setTags, with the operation set to del.
		int error = 0;
		if(tags != null && tags.size() > 0) {
			boolean flag = true;
			for(String tag : tags) {
				if(!DeviceInfo.isValidName(tag)) {
					flag = false;
					break;
				}
			}
			
			if (!flag) {
				error = 20001;
			} else {
				TagRequest tagRequest = MessageCodec.buildTagRequest(context);
				tagRequest.setOperation("del");
				tagRequest.setTags(tags);
				String body = MessageCodec.encodeBody(1004, tagRequest);
				
				Packet packet = new Packet(1004, body);
				Intent intent2 = new Intent("coco.push.service");
				Bundle bundle = new Bundle();
				bundle.putSerializable("package", packet);
				intent2.putExtras(bundle);
				intent2.putExtra("command", 1);
				
				context.startService(intent2);
			}
		} else {
			error = 20001;
		}
		if (error != 0) {
			TagRequest tagRequest = MessageCodec.buildTagRequest(context);
			tagRequest.setOperation("del");
			tagRequest.setTags(tags);
			String body = MessageCodec.encodeBody(1004, tagRequest);
			
			HeartbeatTask.sendStatusBroadcast(context, "com.valnetec.push.service.action.RECEIVE", 
					1, 
					20001, 
					1004, 
					body, 
					DeviceInfo.getPackageName(context));
		}
	}

	@Override
	public final void setAlias(Context context, String alias) {
		if (context == null) {
			Logger.error("CCPushClient.setAlias() context is null");
			return;
		}
		int error = 0;
		// An alias rejected by DeviceInfo.isValidName is not sent; it is encoded and broadcast
		// back with code 20001 and message type 1005.
		if(!DeviceInfo.isValidName(alias)) {
			error = 20001;
		} else {
			AliasRequest aliasRequest = MessageCodec.buildAliasRequest(context);
			aliasRequest.setAlias(alias);
			String body = MessageCodec.encodeBody(1005, aliasRequest);
			
			Packet packet = new Packet(1005, body);
			Intent intent2 = new Intent("coco.push.service");
			Bundle bundle = new Bundle();
			bundle.putSerializable("package", packet);
			intent2.putExtras(bundle);
			intent2.putExtra("command", 1);
			context.startService(intent2);
		}
		if (error != 0) {
			AliasRequest aliasRequest = MessageCodec.buildAliasRequest(context);
			aliasRequest.setAlias(alias);
			String body = MessageCodec.encodeBody(1005, aliasRequest);
			
			HeartbeatTask.sendStatusBroadcast(context, "com.valnetec.push.service.action.RECEIVE", 
					1, 
					20001, 
					1005, 
					body, 
					DeviceInfo.getPackageName(context));
		}
	}

	@Override
	public final void delAlias(Context context) {
		if (context == null) {
			Logger.error("CCPushClient.delAlias() context is null");
			return;
		}
		AliasRequest aliasRequest = MessageCodec.buildAliasRequest(context);
		// Unbinding sends the same type 1005 alias request with a null alias and skips the
		// validity check that setAlias applies.
		aliasRequest.setAlias(null);
		String body = MessageCodec.encodeBody(1005, aliasRequest);
		
		Packet packet = new Packet(1005, body);
		Intent intent2 = new Intent("coco.push.service");
		Bundle bundle = new Bundle();
		bundle.putSerializable("package", packet);
		intent2.putExtras(bundle);
		intent2.putExtra("command", 1);
		context.startService(intent2);
	}
}
