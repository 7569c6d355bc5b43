/*
 * Keeps one shared push connection and checks the CCExecute flags before any packet goes out.
 * connect creates and starts the connection on first use, or restarts it when isAlive is false,
 * then connects. close shuts it down and clears it, so the next connect builds a new one. send
 * writes a packet at once, while enqueue and the three callbacks post MessageTask events to
 * EventBus. A lost connection goes to RegisterTask, which either reconnects or tears everything
 * down.
 */
package com.valnetec.push.service;

import android.text.TextUtils;
import android.util.Log;

import com.valnetec.push.service.util.Logger;
import com.valnetec.push.service.util.NetworkState;

import org.json.JSONObject;

/**
 * 建立连接管理类
 */
public final class ConnectionManager
{
	/**
	 * Null before the first connect and after close; every static method here reads it without
	 * locking.
	 */
	private static PushConnection connection = null;

	/**
	 * 链接(收发消息的请求)
	 * @param host
	 * @param port
	 */
	public static void connect(String host, int port)
	{
		if (connection == null)
		{
			connection = new PushConnection();
			connection.start();
			Logger.debug("connect connect ip:mCCTrans");
			connection.connect(host, port);
		}
		else
		{
			Logger.debug("connect connect ip:mCCTrans 222");
			// The connection is started again only when it is not alive, so a running one is never
			// started twice.
			if(!connection.isAlive())
			{
				connection.start();
			}
			Logger.debug("connect connect ip:mCCTrans 222333");
			connection.connect(host, port);
		}
	}

	/**
	 * 发送消息
	 * @param pack
	 */
	public static boolean send(Packet pack)
	{
		boolean ready;
		boolean ret;
		if (pack == null)
		{
			Logger.debug("send message pack = null");
			ret = false;
		}
		else
		{
			Logger.debug("send message MsgId=" + pack.getMsgId() +", data=" + pack.getData());
			// Id 1001 needs only the connected flag; every other id also needs a readiness flag.
			if (pack != null && 1001 == pack.getMsgId())
			{
				if (CCExecute.isConnected)
				{
					Logger.debug("send message send init");
					Log.e("flx", "发送消息 ： MsgId=" + pack.getMsgId() +", data=" + pack.getData());
					ret = connection.send(pack.toBytes());
				}
				else
				{
					ret = false;
				}
			}
			else
			{
				// Readiness is normally isRegistered. A 1003 packet whose JSON body has action
				// "register" needs only isInitialized: a body of {"action":"register"} switches to
				// that flag, while a body that fails to parse keeps isRegistered.
				ready = CCExecute.isRegistered;
				Logger.debug("send message init");
				if (1003 == pack.getMsgId())
				{
					String body = pack.getData();
					if (!TextUtils.isEmpty(body))
					{
						try
						{
							JSONObject json = new JSONObject(body);
							if (json.has("action") && "register".equals(json.getString("action")))
								ready = CCExecute.isInitialized;
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
				// The connection is checked before readiness, so the log tells the two failures
				// apart.
				if (!CCExecute.isConnected)
				{
					ret = false;
					Logger.debug("send message error connect");
				}
				else if (!ready)
				{
					ret = false;
					Logger.debug("send message error init");
				}
				else
				{
					Logger.debug("send message send");
					ret = connection.send(pack.toBytes());
				}

				if(!ret)
				{
					Logger.debug("send message failed");
				}
			}
		}

		return ret;
	}

	/**
	 * 发送消息
	 * @param pack
	 */
	public static void enqueue(Packet pack)
	{
		// A null packet is dropped without posting any event.
		if(pack != null)
			EventBus.post(new MessageTask(4, 0, 0, pack));
	}
	
	public static void onConnected()
	{
		EventBus.post(new MessageTask(2));
		Logger.debug("coco push connect succeed!");
	}

	public static void onConnectFailed()
	{
		EventBus.post(new MessageTask(3));
		Logger.debug("push connect fail");
	}

	public static void onDisconnected()
	{
		if(NetworkState.getInstance().getNetworkType() != "none")
		{
			Logger.debug("on reconnect " + NetworkState.getInstance().getNetworkType());
			RegisterTask.reconnectNow();
		}
		else
		{
			Logger.debug("on close connect " + NetworkState.getInstance().getNetworkType());
			RegisterTask.disconnect();
		}
	}
	
	public static void close()
	{
		if(connection != null)
		{
			connection.shutdown();
			connection = null;
		}
	}
}
