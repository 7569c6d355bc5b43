/*
 * Forwards each push command (start, stop, alias, tags) to a PushClient that is created with the
 * object and bound to the given context at construction, and logs a debug line first for most
 * calls. The debug switch and the tag are static, so setDebugMode on any instance changes logging
 * for every instance.
 */
package com.elravik.framework;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.valnetec.push.api.PushApi;
import com.valnetec.push.client.PushClient;

import java.util.ArrayList;

/**
 * Adapter from the InterfacePush calls to the push SDK's PushApi (a PushClient), with all calls
 * made on the context given at construction.
 */
public class PushCoco implements InterfacePush{
    protected static String TAG = "PushCoco";
    
    private Context mContext  = null;
    /**
     * Created with the object, so the client exists before the constructor calls init on it.
     */
    private PushApi mPushApi = new PushClient();
    private static String mAlias = "";
    
    /**
     * The context is cast to Activity for PushApi.init, so passing any other Context type throws
     * ClassCastException here.
     */
    public PushCoco(Context context)
    {
    	mContext = context;
    	mPushApi.init((Activity) mContext);
    }
    
    // 控制台日志打印开关  
  	private static boolean isDebug = true;
    
    /**
     * Writes the error to the log and also prints the stack trace, whatever the debug switch is
     * set to.
     */
    protected static void LogE(String msg, Exception e) {
        Log.e(TAG, msg, e);
        e.printStackTrace();
    }

    protected static void LogD(String msg) {
        if(isDebug) {
            Log.d(TAG, msg);
        }
    }
	
	@Override
	public void setDebugMode(boolean isDebugMode) {
		isDebug = isDebugMode;		
	}

	@Override
	public String getSDKVersion() {
        LogD("getSDKVersion invoked!");
		return "0.1.6";
	}

	@Override
	public String getPluginVersion() {
		// The plugin version ends with the same SDK version that getSDKVersion returns.
		return "2.0.0_0.1.6";
	}

	@Override
	public void startPush() {
        LogD("startPush invoked!");
		mPushApi.startPush(mContext);
	}

	@Override
	public void closePush() {
        LogD("closePush invoked!");
		mPushApi.stopPush(mContext);
	}

	@Override
	public void setAlias(String alias) {
        LogD("setAlias(String tags) invoked!");
        mPushApi.setAlias(mContext, alias);
	}
	
	@Override
	public void delAlias(String alias) {
        LogD("delAlias(String tags) invoked!");
		mPushApi.delAlias(mContext);
	}
	
	@Override
	public void setTags(ArrayList<String> tags) {
        LogD("setTags(ArrayList<String> tags) invoked!");
		mPushApi.setTags(mContext, tags);
	}
	
	@Override
	public void delTags(ArrayList<String> tags) {
        LogD("delTags(ArrayList<String> tags) invoked!");
		mPushApi.delTags(mContext, tags);
	}
}
