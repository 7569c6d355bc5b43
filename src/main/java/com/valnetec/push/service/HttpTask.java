/*
 * Runs a type-0 task that uploads device information through MessageCodec and waits a growing
 * delay between runs; it also supplies two blocking HTTP helpers. Each helper builds its own
 * DefaultHttpClient, sets connect and read timeouts, and marks the HttpResult successful with the
 * body only on status 200. Any failure ends with the result left as constructed, and the client's
 * connection manager is shut down whenever the client was created.
 */
package com.valnetec.push.service;

import android.content.Context;

import com.valnetec.push.service.message.HttpResult;
import com.valnetec.push.service.protocol.MessageCodec;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * HTTP请求后台任务
 */
public class HttpTask implements HeartbeatPolicy
{
	private Context context;
	/**
	 * nextDelay changes this value, so getPeriod reports the last backoff step, in seconds.
	 */
	private int     period	 = 0;

	public HttpTask()
	{
	}

	public HttpTask(PackageHandler packageHandler,Context context,int period)
	{
		this.context = context;
		this.period = period;
	}

	@Override
	public final int getType()
	{
		return 0;
	}

	@Override
	public final int getPeriod()
	{
		return this.period;
	}

	@Override
	public final long nextDelay()
	{
		// Values 0, 1, 3 and 5 advance to 1, 3, 5 and 10; any other value, including 10, becomes
		// 30. Delays therefore run 1s, 3s, 5s, 10s, then 30s on every later call, and a start
		// value such as 2 jumps straight to 30.
		if (period == 0)
		{
			period = 1;
		}
		else if (period == 1)
		{
			period = 3;
		}
		else if (period == 3)
		{
			period = 5;
		}
		else if (period == 5)
		{
			period = 10;
		}
		else if (period > 10)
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
	public final boolean execute()
	{
		MessageCodec.getInstance(context).uploadDeviceInfo();
		return false;
	}

	public static HttpResult postRequest(String strUrl, String param)
	{
		HttpResult resultData = new HttpResult();
		HttpClient httpClient = null;
		try
		{
			httpClient = new DefaultHttpClient();
			HttpParams httpParameters = httpClient.getParams();
			// Both timeouts are 30 seconds here; getRequest uses 40.
			HttpConnectionParams.setSoTimeout(httpParameters, 30000);
			HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
			HttpPost httpPost = new HttpPost(strUrl);
			httpPost.addHeader("Content-Type", "text/xml");
			httpPost.setEntity(new StringEntity(param));
			HttpResponse httpResponse = httpClient.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == 200)
			{
				resultData.setContent(EntityUtils.toString(httpResponse.getEntity()));
				resultData.setSuccess(true);
			}
		}
		catch (UnknownHostException e)
		{
		}
		catch (SocketTimeoutException e)
		{
		}
		catch (ConnectTimeoutException e)
		{
		}
		catch (Exception e)
		{
			// Unknown-host and timeout errors are swallowed silently; only other exceptions print
			// a trace, and none of them set success.
			e.printStackTrace();
		}
		finally
		{
			if (httpClient != null)
			{
				try
				{
					// Releases the client's connections; an error here is printed rather than
					// thrown, so the result is still returned.
					httpClient.getConnectionManager().shutdown();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return resultData;
	}

	public static HttpResult getRequest(String strUrl)
	{
		HttpResult resultData = new HttpResult();
		HttpClient httpClient = null;
		try
		{
			httpClient = new DefaultHttpClient();
			HttpGet httpRequest = new HttpGet(strUrl);
			HttpParams httpParameters = httpClient.getParams();
			HttpConnectionParams.setSoTimeout(httpParameters, 40000);
			HttpConnectionParams.setConnectionTimeout(
					httpParameters, 40000);
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200)
			{
				resultData.setContent(EntityUtils.toString(httpResponse.getEntity()));
				resultData.setSuccess(true);
			}
		}
		catch (UnknownHostException e)
		{
		}
		catch (SocketTimeoutException e)
		{
		}
		catch (ConnectTimeoutException e)
		{
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (httpClient != null)
			{
				try
				{
					httpClient.getConnectionManager().shutdown();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return resultData;
	}
}
