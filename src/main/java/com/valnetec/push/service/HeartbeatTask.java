/*
 * Periodic task of type 2 that queues a 1002 packet as a type-7 MessageTask while the connection
 * is up and initialized, and waits the configured heartbeat interval between runs; it also has a
 * helper that broadcasts a send-status intent.
 */
package com.valnetec.push.service;

import android.content.Context;
import android.content.Intent;

import com.valnetec.push.service.util.Logger;

/**
 * 服务器心跳包任务
 */
public class HeartbeatTask implements HeartbeatPolicy
{
	private int        period	 = 0;
	private Context    context;

	public HeartbeatTask()
	{
	}

	public HeartbeatTask(PackageHandler packageHandler,Context context,int period)
	{
		this.context = context;
		this.period = period;
	}

	@Override
	public final int getType()
	{
		return 2;
	}

	@Override
	public final int getPeriod()
	{
		return this.period;
	}

	@Override
	public final long nextDelay()
	{
		// The interval is read again on every call and taken as seconds, so 60 gives 60000 ms.
		return PushChecker.getConfig(context).getHeartbeatInterval() * 1000;
	}

	@Override
	public final boolean execute()
	{
		Logger.debug("send heart beat request.");
		if (CCExecute.isConnected && CCExecute.isInitialized)
		{
			Packet pack = new Packet(1002, null);
			EventBus.post(new MessageTask(7, 0, 0, pack));
		}

		return true;
	}

	public static void sendStatusBroadcast(Context context,String action,int sendFlag,int errorCode,int pkgId,String pkgBody,String pack)
	{
		Intent intent = new Intent();
		intent.setAction(action);
		intent.putExtra("send_flag", sendFlag);
		intent.putExtra("error_code", errorCode);
		intent.putExtra("msg_id", pkgId);
		intent.putExtra("package_body", pkgBody);
		// Delivery is limited to the named package.
		intent.setPackage(pack);
		
		context.sendBroadcast(intent);	
	}
}
