/*
 * Handles broadcasts for the push service. On boot it restarts the service through its action. On
 * a show-notification broadcast it builds and posts a system notification from the intent's
 * extras, and update broadcasts are ignored. The icon comes from the target package's notify_icon
 * meta-data, or its app icon if none is set. Tapping the notification sends command 3 with the
 * package, app id and message id back to the service.
 */
package com.valnetec.push.client;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.Log;

import com.valnetec.push.service.DeviceInfo;
import com.valnetec.push.service.util.Logger;

import java.lang.reflect.Field;

public class CCPushClientReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The constant is on the left, so a null action matches no branch and nothing throws.
		if ("com.valnetec.push.service.action.UPDATE".equals(intent.getAction())) {
			// don't do anything
		} else if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
			String currentAppPackage = DeviceInfo.getPackageName(context);
			Log.d("CCPush", "Reboot and start srvice pac = " + currentAppPackage);
			Intent i = new Intent("coco.push.service");
			context.startService(i);
		} else if ("com.valnetec.push.service.action.notification.SHOW".equals(intent.getAction())) {

			String currentAppPackage = DeviceInfo.getPackageName(context);
			Logger.debug("Receive push broadcast. Action="+intent.getAction()+", current app packge="+currentAppPackage);
			
			String notifyTitle = intent.getStringExtra("notify_title");
			String notifyText = intent.getStringExtra("notify_text");
			String pkg = intent.getStringExtra("package");
			String notifyAppid = intent.getStringExtra("notify_Appid");
			String notifyMsgid = intent.getStringExtra("notify_Msgid");
			
			Logger.debug("Receive push broadcast. notifyTitle="+notifyTitle+", current app notifyText= "+notifyText+
					", current app notifyAppid= "+notifyAppid+", current app notifyMsgid= "+notifyMsgid);	

			
			PackageManager pm = context.getPackageManager();
			ApplicationInfo appInfo;
			try {
				// GET_META_DATA is needed for appInfo.metaData to be filled in; an unknown package
				// lands in the NameNotFoundException branch and no notification is posted.
				appInfo = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
				int ico = appInfo.metaData.getInt("notify_icon");
				
				boolean isAPPIcon = false;
				Logger.debug("first is a "+ico);
				// getInt returns 0 when the key is absent, so 0 means no custom icon was declared
				// and the app icon is used.
				if (ico == 0) {
					isAPPIcon = true;
					ico = appInfo.icon;
				}
				// Math.random() is in [0,1), so the id ranges from 0 to Integer.MAX_VALUE-1. It
				// also serves as the PendingIntent request code, so with FLAG_UPDATE_CURRENT each
				// notification keeps its own click extras rather than sharing one intent.
				int notifyId = (int) (Math.random()*Integer.MAX_VALUE);
				
				Notification notification = new Notification(ico, notifyTitle, System.currentTimeMillis());
				notification.defaults = Notification.DEFAULT_ALL;
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				
				Intent clickIntent = new Intent("coco.push.service");
				clickIntent.putExtra("command", 3);
				clickIntent.putExtra("package", pkg);
				clickIntent.putExtra("appId", notifyAppid);
				clickIntent.putExtra("msgId", notifyMsgid);
				
				PendingIntent pendingIntent = PendingIntent.getService(context, notifyId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				notification.setLatestEventInfo(context, notifyTitle, notifyText, pendingIntent);	
				
				// With a custom icon, the icon view of the notification's content layout is set to
				// the target app's bitmap, found through the internal icon view id.
				if (!isAPPIcon ) {
					Bitmap bmp = DeviceInfo.getAppIcon(context, pkg);
					
					int id = 0;
					// 反射读取 com.android.internal.R.id.icon
					try {
						Class<?> clazz = Class.forName("com.android.internal.R$id");
						Field field = clazz.getField("icon");
						field.setAccessible(true);
						id = field.getInt(null);
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} catch (NoSuchFieldException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
					notification.contentView.setImageViewBitmap(id, bmp);						
				}

				NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				nm.notify(notifyId, notification);		
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			}
	}

}
