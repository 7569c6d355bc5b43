/*
 * Activity for a Cocos2d-x game that loads the native "game" library, builds two fixed-length
 * device identifiers at startup, and exposes static helpers for callers outside the activity.
 * onCreate derives a 40-character legacy ID from the phone's device ID and software version, and a
 * second 40-character ID from the device ID plus a MAC-like value cached in a file under the
 * writeable path. The static fields ac, ctx, instance, mainHandler and intent are set in onCreate
 * and initSDK, so static helpers such as ASynBuy, playVideo or showDialogFromPlugin need onCreate
 * to have run first. Lifecycle callbacks are forwarded to PluginWrapper and to wrapper.
 */
package com.galmevan;

import android.app.AlertDialog;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.elravik.framework.PluginWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

import org.apache.http.util.EncodingUtils;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.playvideo.VedioActivity;

public class rpg18Android extends Cocos2dxActivity{

	private static final String TAG = "rpg18Android";
	public static Context ctx = null;
	public static rpg18Android instance;
	private static final String tag = "rpg18";
	public static Handler mainHandler;
	public static Activity ac = null;
	public static Intent intent;
	/**
	 * Cleared in onStop once the process is no longer foreground; onResume reads it to call
	 * wrapper.nativePause once and then sets it back to true.
	 */
	private boolean isAppForeground = true;
	
	// 获取设备ID就是原有一机一号的UDID
	static String m_strDeviceIDOld = new String();
	/**
	 * Set in onCreate to a 40-character string built from the device ID and the value kept in
	 * m_strMacAddr.
	 */
	static String m_strDeviceID = new String();
	/**
	 * Holds the value chosen in onCreate: the cached file content, else the Wi-Fi MAC, else the
	 * device ID.
	 */
	static String m_strMacAddr  = new String();
    private String m_strWriteablePath = new String();
	static 
	{
		// Loaded in the static initializer, so the native library is present before any instance
		// of the activity exists.
		System.loadLibrary("game");
	}

	/**
	 * Opens the text as a URI with ACTION_VIEW; mainHandler calls this for messages with what 11.
	 */
	public void BrowUrl (String message)
	{
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(message));
		startActivity(i);
	}
	
	/**
	 * mainHandler has no case for 10, so the message falls to the default branch and its text is
	 * shown as a short toast; mainHandler must already be set by initSDK.
	 */
	public static void ASynBuy (String message){
		Message m=Message.obtain();
		Log.e("JF", "ASynBuy");
		m.what=10;
		m.obj=message;
		rpg18Android.mainHandler.sendMessage(m);
	}
	/**
	 * Lets a caller on another thread open a URL: the what 11 message makes the handler call
	 * BrowUrl on the handler's thread.
	 */
	public static void ASynBrowUrl(String message){
		Message m=Message.obtain();
		Log.e("JF", "ASynBrowUrl");
		m.what=11;
		m.obj=message;
		rpg18Android.mainHandler.sendMessage(m);
	}

	public static void Exit() {
		Log.d(TAG, "--------> Exit");
		// Destroys through wrapper first, then unloads the plugins.
		wrapper.nativeDestroy();
		wrapper.nativeUnLoadPlugins();
	}

	public static char[] GetOldUDID(){
		// Returns an empty array until onCreate has filled the field.
		return m_strDeviceIDOld.toCharArray();
	}
	
	public static char[] getUUID(){
			return m_strDeviceID.toCharArray();
	}
    /**
     * onCreate calls this before touching document/gamedata.arc; mkdirs creates missing parents,
     * so the file can then be opened for writing.
     */
    public void initWriteablePath() {
    	m_strWriteablePath = (String) GetWriteablePath();
    	File file_doc = new File(m_strWriteablePath+"/document");
    	if(!file_doc.exists()) {file_doc.mkdirs();}
    }
    /**
     * This returns the external storage root, or the app's files directory while it is not mounted,
     * with "/rpg18" appended.
     */
    public static Object GetWriteablePath(){
    	// The fallback uses the static ac, which onCreate sets before calling initWriteablePath.
    	File sdDir = null;
    	boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);  
    	if(sdCardExist){  
    	   sdDir = Environment.getExternalStorageDirectory();  
    	} else {
    	   sdDir = ac.getFilesDir();
    	}
    	Log.e("sdDir", sdDir.toString());
    	return sdDir.toString()+"/rpg18";
     }
	public static char[] getMacAddr(){
		return m_strMacAddr.toCharArray();
	}

	// 设备信息的查询参数串
	static String getDevice() {
		((TelephonyManager) ac.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		// Builds a query fragment with name and localizedModel left empty, e.g. model X, release
		// 4.4 and a 720x1280 display give
		// "&name=&model=X&localizedModel=&systemName=Android&systemVersion=4.4&width=720&height=1280".
		String model = Build.MODEL;
		String release = Build.VERSION.RELEASE;
		WindowManager wm = (WindowManager) ac.getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		return "&name=" + "&model=" + model + "&localizedModel=" + "&systemName=Android"
				+ "&systemVersion=" + release + "&width=" + width + "&height=" + height;
	}

	private void initSDK()	{
		ac = this;
		ctx = this;
		// The no-argument Handler binds to the calling thread's looper; initSDK runs from
		// onCreate, so posted work runs on the main thread.
		mainHandler=new Handler(){
			public void handleMessage(Message msg){
				Log.e("handleMessage",msg.toString());
				Log.e("handleMessage", String.format("msg.what:%d", msg.what));
				// Only 11 has its own case; every other code, including 10 from ASynBuy, shows obj
				// as a toast.
				switch(msg.what){
				case 11:
					BrowUrl((String)msg.obj);
					break;
				default:
					Toast.makeText(ctx, (String)msg.obj, Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	private boolean detectOpenGLES20() {
		ActivityManager am =
				(ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = am.getDeviceConfigurationInfo();
		// reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 means 2.0 and
		// any later version also passes.
		return (info.reqGlEsVersion >= 0x20000);
	}
	//是否支持多点触摸操作
	public static boolean isSupportMultiTouch(Context context) {
	String tmp = String.valueOf(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH));
	Log.e("isSupportMultiTouch", tmp);
	// The feature check is only logged; the result is true in every case.
	return true;
	} 
	@Override
	protected void onCreate( Bundle savedInstanceState ){
		Log.d(TAG, "--------> onCreate");
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			// A missing package only logs the error; startup continues.
			Log.d("appversion", pi.versionName);
		} catch (PackageManager.NameNotFoundException e1) {
			Log.e("msg", e1.getMessage());
		}
		String strMacAddr = null;
		{
	        String strIMEI = "";
	        String strSoftwareVersion = "";

			TelephonyManager phonemgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			strIMEI = phonemgr.getDeviceId();
			strSoftwareVersion = phonemgr.getDeviceSoftwareVersion();
			
			ctx = this;
			ac = this;
			// Three IMEI plus version pairs, padded with more pairs until at least 40 chars, then
			// cut to 40; e.g. a 15-digit IMEI with a 2-char version gives 51 chars, trimmed to 40.
			m_strDeviceIDOld = strIMEI+strSoftwareVersion+strIMEI+strSoftwareVersion+strIMEI+strSoftwareVersion;
			while(m_strDeviceIDOld.length() < 40)
			{
				m_strDeviceIDOld += strIMEI + strSoftwareVersion;
			}
			
			if(m_strDeviceIDOld.length()>40)
			{
				m_strDeviceIDOld = m_strDeviceIDOld.substring(0,40);
			}
	        WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);  
	        // The WifiManager lookup and then getConnectionInfo are each retried up to six more
	        // times while null; if both stay null, strMacAddr stays null.
	        for (int ii = 0; ii < 6 && wifi == null; ii++) {
	        	wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			}
			WifiInfo info = (null == wifi ? null : wifi.getConnectionInfo());
			for (int i = 0; i < 6 && info == null; i++) {
				info = (null == wifi ? null : wifi.getConnectionInfo());
			}
	        if(info!=null)
			{
				strMacAddr = info.getMacAddress();   
			}
	        
	        //判断是否有外部存储设备sdcard
	        initWriteablePath();
	        // An existing gamedata.arc wins over the live MAC, so the ID stays the same across
	        // runs; otherwise a non-empty MAC is stored, else the IMEI is stored and used. Any
	        // exception is printed and strMacAddr keeps its value at that point.
	        try {
	        	String tmp_file = m_strWriteablePath+"/document/gamedata.arc";
		        File file = new File(tmp_file);
		        
		        if(file.exists())
		        {
		        	FileInputStream reader=new  FileInputStream(tmp_file);
		             // available() is taken as the file size and read once into the buffer.
		             int len = reader.available();
		             byte[] b=new byte[len];
		             reader.read(b);
		             strMacAddr = EncodingUtils.getString(b, "UTF-8"); 
		             reader.close();
		        }
		        else if(strMacAddr != null && !strMacAddr.equals(""))
		        {
		        	try {
			        	FileOutputStream fos = new FileOutputStream(tmp_file);
						byte[] buf = strMacAddr.getBytes("UTF-8");
						fos.write(buf);
						fos.close();
					} catch (Exception e) {
						e.printStackTrace();
						
						// If writing under the writeable path throws, a second attempt writes to
						// this absolute path; its own failure reaches the outer catch.
						FileOutputStream fos = new FileOutputStream("/data/document/gamedata.arc");
						byte[] buf = strMacAddr.getBytes("UTF-8");
						fos.write(buf);
						fos.close();
					}
		        }
		        else
		        {
		        	strMacAddr = strIMEI;
		        	FileOutputStream fos = new FileOutputStream(tmp_file);
		        	byte[] buf = strMacAddr.getBytes("UTF-8");
		        	fos.write(buf);
		        	fos.close();
		        }
		    } catch (Exception e) {
		        e.printStackTrace();
		    }
	        
			// Same repeat, pad and trim to 40 scheme as the legacy ID, with strMacAddr in place of
			// the software version.
			m_strDeviceID = strIMEI+strMacAddr+strIMEI+strMacAddr+strIMEI+strMacAddr;
			while(m_strDeviceID.length() < 40)
			{
				m_strDeviceID += strIMEI + strMacAddr;
			}
			
			if(m_strDeviceID.length()>40)
			{
				m_strDeviceID = m_strDeviceID.substring(0,40);
			}
		} 

		super.onCreate(savedInstanceState);

		isSupportMultiTouch(this);
		m_strMacAddr = strMacAddr;
		Log.e("~~~~~~m_strDeviceID",m_strDeviceIDOld);
		ctx=this;
		initSDK();
		instance = this;
		// Built once here and reused by every playVideo call.
		intent = new Intent(instance,VedioActivity.class);
		
		
		// 相应的插件初始化。
		PluginWrapper.init(this);
	}
	public static void playVideo()
	{
		// Depends on instance and intent from onCreate.
		instance.startActivity(intent);
	}
	public static boolean isPlaying()
	{
		return VedioActivity.getIsPlaying();
	}
	public static void stopVideo()
	{
		VedioActivity.stopPlay();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is only logged here and in dispatchKeyEvent; both still pass it to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d("onKeyDown", "KeyEvent.KEYCODE_BACK");

		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			Log.d("dispatchKeyEvent", "KeyEvent.KEYCODE_BACK");

		}
		return super.dispatchKeyEvent(event);
	}
	
	public static Object rtnContext() {
		// Logs the calling thread's name before returning the shared context.
		Log.e("JF", "\u7ebf\u7a0b\u540d\u79f0: " + Thread.currentThread().getName()+" ");
		
		return ctx;
	}
	public static Object rtnActivity() {
		Log.e("JF", "\u7ebf\u7a0b\u540d\u79f0: " + Thread.currentThread().getName()+" ");

		return ac;
	}

	/*生命周期函数*/
	/*1 overloaded the onActivityResult function 2 implement your onResume function*/
	@Override  
	protected void onResume() {  
		Log.d(TAG, "--------> onResume");
		super.onResume();  
		PluginWrapper.onResume();
		
		// The toolbar is shown on every resume; nativePause runs only when onStop had marked the
		// app as backgrounded.
		wrapper.nativeShowToolBar();
		
		if(!isAppForeground)
		{
			wrapper.nativePause();
			
			isAppForeground = true;
		}
		
		
	}
	@Override  
	protected void onPause() {  
		Log.d(TAG, "--------> onPause");
	    // The toolbar is hidden and plugins notified before the superclass pauses.
	    wrapper.nativeHideToolBar();
		PluginWrapper.onPause();
		super.onPause();  
	}  
	@Override
	public void onConfigurationChanged(Configuration newConfig) {  
		Log.d(TAG, "+++++++++++ onConfigurationChanged");
		super.onConfigurationChanged(newConfig);  
		
		Log.d(TAG, "----------- onConfigurationChanged");
	}
	@Override  
	protected void onStop() {  
		Log.d(TAG, "--------> onStop");
		super.onStop();  
		
		// The flag is cleared only when isAppOnForeground finds no foreground process with this
		// package name.
		if(!isAppOnForeground())
		{
			// 程序切换到后台
			isAppForeground = false;
		}
	}  
	
	public boolean isAppOnForeground() {

		ActivityManager activityManager = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);

		String packageName = getApplicationContext().getPackageName();

		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();

		// A null process list is treated as not being in the foreground.
		if (appProcesses == null)
			return false;

		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// The name of the process that this object is associated with.
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	
	@Override  
	protected void onDestroy() {  
		Log.d(TAG, "--------> onDestroy");
		super.onDestroy();  
	}   
	/*2 overloaded the onActivityResult function*/
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
		super.onActivityResult(requestCode, resultCode, data);  
		// Results are forwarded to plugins after the superclass has handled them.
		PluginWrapper.onActivityResult(requestCode, resultCode, data);	
	} 
	@Override  
	protected void onNewIntent(Intent intent) {
		// Plugins see the new intent before the superclass does.
		PluginWrapper.onNewIntent(intent);
		super.onNewIntent(intent);  
	}  
	// 添加渠道sdk初始化
	public static void postInitChannelSdk() {
		// Runs nativeInitChannelSdk on mainHandler's thread, whatever thread calls this.
		rpg18Android.mainHandler.post(new Runnable() {
			public void run() {
				Log.d(TAG, "--------> initChannelSdk");
				wrapper.nativeInitChannelSdk();
			}
		});
	}
	
	public static void showDialogFromPlugin(final String title,final String msg) {
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				// Uses instance as the dialog's context; the Ok button only closes the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(instance);
				builder.setTitle(title)
						.setMessage(msg)
						.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										return;
									}
								}).create().show();

			}
		});
	}

}
