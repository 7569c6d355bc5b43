/*
 * Retries app registration as a type-3 task with the same 1, 3, 5, 10, 30 second backoff as
 * HttpTask. Static helpers tear down the connection, stop tasks and schedule them again through
 * PackageHandler. sendRegister either sends a 1003 register packet or, when no registration is
 * asked for, marks the app registered and flushes the latest packet.
 */
package com.valnetec.push.service;

import android.content.Context;

import com.valnetec.push.service.message.AppStateRequest;
import com.valnetec.push.service.protocol.MessageCodec;
import com.valnetec.push.service.util.Logger;
import com.valnetec.push.service.util.NetworkState;

public class RegisterTask implements HeartbeatPolicy
{
	private Context  context;

	/**
	 * Public, and nextDelay changes it; each call moves it one backoff step.
	 */
	public int       period	 = 0;

	public RegisterTask()
	{
	}

	public RegisterTask(PackageHandler packageHandler,Context context,int period)
	{
		this.context = context;
		this.period = period;
	}

	@Override
	public int getType()
	{
		return 3;
	}

	@Override
	public int getPeriod()
	{
		return this.period;
	}

	@Override
	public long nextDelay()
	{
		if(period == 0)
		{
			period = 1;
		}
		else if(period == 1)
		{
			period = 3;
		}
		else if(period == 3)
		{
			period = 5;
		}
		else if(period == 5)
		{
			period = 10;
		}
		else if(period > 10)
		{
			period = 30;
		}
		else
		{
			period = 30;
		}
		return period * 1000;
	}

	@Override
	public boolean execute()
	{
		sendRegister(context);
		return false;
	}	
	
	public static void disconnect()
	{
		// Nothing is rescheduled here, so no reconnect follows until another caller schedules a
		// task.
		ConnectionManager.close();
		stopTasks();
	}

	public static void reconnectNow()
	{
		// Closing first makes the next connect build a new connection; once the tasks are stopped,
		// type 1 is scheduled.
		ConnectionManager.close();
		stopTasks();
		scheduleTimer(1);
	}

	public static void sendInitIfOnline()
	{
		if(NetworkState.getInstance().getNetworkType() != "none")
			EventBus.post(new MessageTask(8));
	}

	private static void stopTasks()
	{
		// The service hears of the socket loss before any task is stopped.
		CCPushService.onSocketDisconnect();
		PackageHandler.getInstance(CCPushService.appContext).stopAllTasks();
	}

	public static void scheduleTimer(int taskType)
	{
		PackageHandler.getInstance(CCPushService.appContext).startTask(taskType);
	}

	public static void sendRegister(Context context)
	{
		Logger.debug("send app register request.");

		// 如果网络连接或connected或初始化没有完成
		if(NetworkState.getInstance().getNetworkType() == "none" || !CCExecute.isConnected || !CCExecute.isInitialized)
		{
			// Reschedules task type 3, the type this class reports, so registration is tried again
			// later.
			RegisterTask.scheduleTimer(3);
			return;
		}

		AppStateRequest request = PushChecker.getAppStateRequest(context);
		// Only a "register" action is sent, as a 1003 packet. Any other action, or none, counts as
		// registered and sends the oldest queued packet.
		if(request != null && "register".equals(request.getAction()))
		{
			Packet pack = new Packet(1003, MessageCodec.encodeBody(1003, request));
			EventBus.post(new MessageTask(7, 0, 0, pack));
		}
		else
		{
			Logger.info("coco push init succeed!");
			// This flag lets ConnectionManager.send pass packets other than 1001 and register
			// packets.
			CCExecute.isRegistered = true;
			CCPushService.sendLatestPacket();
		}
	}	
}
