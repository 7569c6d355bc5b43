/*
 * Collects device, app and locale details for a push client and also acts as a heartbeat policy
 * that paces a re-registration task. The static getters each read one value from the Android
 * framework, the package manager or the application manifest, and most swallow exceptions and
 * return an empty string instead of throwing. The instance side keeps only the current interval in
 * seconds: nextDelay advances it through a fixed backoff sequence, getPeriod reports it, and
 * execute fires the registration send.
 */
package com.valnetec.push.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.valnetec.push.service.util.IdentifierProvider;
import com.valnetec.push.service.protocol.ServerListFetcher;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

@SuppressLint("NewApi")
public class DeviceInfo implements HeartbeatPolicy {

	public DeviceInfo() {
	}

	/**
	 * The period seeds the backoff state, so a caller passing 60 makes the first nextDelay return
	 * 180 seconds instead of a random 3 to 12.
	 */
	public DeviceInfo(PackageHandler manager, Context context, int period) {
		interval = period;
	}
	
	// 生成deviceId
	public static String getUniqueId(Context context) {
		// Falls back step by step, taking the first non-empty value: secure Android id, telephony
		// device id, Wi-Fi MAC address, then the build serial on newer SDKs.
		String ckID = Settings.Secure.getString(
			context.getContentResolver(),Settings.Secure.ANDROID_ID);
		if (ckID == null || "".equals(ckID)) {
			TelephonyManager phonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (phonyManager != null) {
				ckID = phonyManager.getDeviceId();
			}
			if (ckID == null || "".equals(ckID)) {
				WifiManager wifiMan = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wInfo = wifiMan.getConnectionInfo();
				ckID = wInfo.getMacAddress();
				if (ckID == null || "".equals(ckID)) {
					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
						ckID = android.os.Build.SERIAL;
					} else {
						// On older SDKs with no other id, an id of "EMULATOR" plus 32 random
						// characters is generated once and stored under "ckid" in the "Joy"
						// preferences, so later calls return the same stored value.
						StringBuffer buff = new StringBuffer();
						buff.append("EMULATOR");
						SharedPreferences settings = context.getSharedPreferences(
								"Joy", Context.MODE_PRIVATE);
						ckID = settings.getString("ckid", null);
						if (ckID == null || ckID.equals("")) {
							String constantChars = "1234567890abcdefghijklmnopqrstuvw";
							int length = 32;
							int i = 1;
							while (i <= length) {
								int intSeed = (int) (Math.random() * 100) % 30;
								char charSeed = constantChars.charAt(intSeed);
								buff.append(charSeed);
								i++;
							}
							ckID = buff.toString();
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("ckid", ckID);
							editor.commit();
							return ckID;
						}
					}
				}
			}
		}
		return ckID;
	}
	
	public static String getIdentifier(Context c) {
		return IdentifierProvider.getInstance().getIdentifier(c);
	}
	
	// 获取appId
	public static String getAppId(Context c) {
		String id = "";
		try {
			id = getAppIdFromManifest(c);
			if (TextUtils.isEmpty(id)) {
				// The manifest value wins; the preference is read only when it is empty, and a
				// missing "appId" preference makes this return null.
				id = ServerListFetcher.getPrefs(c).getString("appId", null);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return id;
	}
	
	/*
	 * 获取渠道Id
	 */
	public static String getChannel(Context c) {
		String id = "";
		try {
			id = getChannelFromManifest(c);
			if (TextUtils.isEmpty(id)) {
				// Same precedence as getAppId: manifest first, then the "channel" preference,
				// which may yield null.
				id = ServerListFetcher.getPrefs(c).getString("channel", null);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return id;
	}
	
	public static String getPackageName(Context c) {
		String id = "";
		try {
			PackageInfo orgPackInfo = c.getPackageManager().getPackageInfo(
					c.getPackageName(), 0);
			id = orgPackInfo.packageName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}
	
	public static String getVersionName(Context c) {
		String id = "";
		try {
			PackageInfo orgPackInfo = c.getPackageManager().getPackageInfo(
					c.getPackageName(), 0);
			id = orgPackInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}
	
	public static String getOsVersion() {
		String id = "";
		try {
			id = Build.VERSION.RELEASE;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}

	public static String getModel() {
		String id = "";
		try {
			id = Build.MODEL;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}

	// 格式：高,宽
	public static String getScreenSize(Context c) {
		String id = "";
		DisplayMetrics dm = new DisplayMetrics();
		final WindowManager wm = (WindowManager) c
				.getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		// getMetrics fills dm first so a value is always present; the reflective getRealMetrics
		// call then overwrites it where available, and on failure the earlier metrics remain.
		display.getMetrics(dm);
		try {
			final Class<?> c_ = Class.forName("android.view.Display");
			final Method mt = c_.getMethod("getRealMetrics",
					DisplayMetrics.class);
			mt.invoke(display, dm);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Height comes first, for example "1920,1080" for a portrait display 1080 pixels wide.
		id = dm.heightPixels + "," + dm.widthPixels;
		return id;
	}
	
	// 例：CN
	public static String getCountry(Context c) {
		String id = "";
		try {
			Locale locale = c.getResources().getConfiguration().locale;
			id = locale.getCountry();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}

	// 例:zh
	public static String getLanguage(Context c) {
		String id = "";
		try {
			Locale locale = c.getResources().getConfiguration().locale;
			id = locale.getLanguage();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}
	
	public static String getManufacturer() {
		String ma = "";
		try {
			ma = Build.MANUFACTURER;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ma;
	}

	public static String getImei(Context c) {
		String id = null;
		try {
			TelephonyManager tm = (TelephonyManager) c
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				id = tm.getDeviceId();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Only the exception path yields an empty string; a missing telephony service leaves
			// the result null.
			id = "";
		}
		return id;
	}

	public static String getImsi(Context c) {
		String id = "";
		try {
			TelephonyManager tm = (TelephonyManager) c
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				id = tm.getSubscriberId();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}

	public static String getMacAddress(Context c) {
		String id = "";
		try {
			if (c
					.checkCallingOrSelfPermission("android.permission.ACCESS_WIFI_STATE") == PackageManager.PERMISSION_GRANTED) {
				WifiManager wifiManager = (WifiManager) c
						.getSystemService(Context.WIFI_SERVICE);
				WifiInfo winfo = wifiManager.getConnectionInfo();
				if (winfo != null) {
					id = winfo.getMacAddress();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (id == null) {
			id = "";
		}
		// Colons are stripped, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff"; without the
		// permission the result is "".
		id = id.replaceAll(":", "");
		return id;
	}
	
	// 运营商 - 1,移动 2,联通 3,电信
	public static String getOperatorCode(Context c) {
		String id = "";
		try {
			TelephonyManager tm = (TelephonyManager) c
					.getSystemService(Context.TELEPHONY_SERVICE);
			String imsi = null;
			if (tm != null) {
				imsi = tm.getSubscriberId();
			}
			if (imsi != null) {
				// Matching is by IMSI prefix only; an unknown prefix or absent IMSI leaves the
				// empty string.
				if (imsi.startsWith("46002") || imsi.startsWith("46000")
						|| imsi.startsWith("46007")) {
					id = "1";
				} else if (imsi.startsWith("46001")) {
					id = "2";
				} else if (imsi.startsWith("46003")) {
					id = "3";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}
	
	private int interval = 0;
	
	@Override
	public final long nextDelay() {
		// Backoff sequence in seconds: random 3 to 12 first, then 60, 180, 300, and 600 for every
		// call after that. Any value outside these steps, such as a constructor period of 30,
		// jumps straight to 600.
		if (interval == 0) {
			interval = new Random().nextInt(10) + 3; // 首次为3~12秒
		} else if (interval >= 3 && interval <= 13) {
			interval = 60;
		} else if (interval == 60) {
			interval = 180;
		} else if (interval == 180) {
			interval = 300;
		} else {
			interval = 600;
		}
		// Converts seconds to milliseconds; the largest step gives 600000.
		return interval * 1000;
	}

	@Override
	public final boolean execute() {
		RegisterTask.sendInitIfOnline();
		return false;
	}

	@Override
	public final int getType() {
		return 4;
	}

	@Override
	public final int getPeriod() {
		// Reports the interval last chosen by nextDelay, in seconds, not milliseconds.
		return interval;
	}
	
	public static String getAppIdFromManifest(Context c) {
		String aid = "";
		try {
			ApplicationInfo appInfo = c.getPackageManager()
					.getApplicationInfo(c.getPackageName(),
							PackageManager.GET_META_DATA);
			// Meta-data values may be numeric, so String.valueOf is used instead of a cast; an
			// application with no meta-data throws inside the try and returns "".
			Object value = appInfo.metaData.get("coco_aid");
			if (value != null) {
				aid = String.valueOf(value);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return aid;
	}

	public static String getChannelFromManifest(Context c) {
		String cid = "";
		try {
			ApplicationInfo appInfo = c.getPackageManager()
					.getApplicationInfo(c.getPackageName(),
							PackageManager.GET_META_DATA);
			Object value = appInfo.metaData.get("coco_cid");
			if (value != null) {
				cid = String.valueOf(value);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return cid;
	}

	// 判断应用是否已安装
	public static boolean isPackageInstalled(Context c, String packageName) {
		boolean installed = false;
		if (!TextUtils.isEmpty(packageName)) {
			try {
				PackageInfo packageInfo = c.getPackageManager().getPackageInfo(
						packageName, 0);
				// A missing package raises NameNotFoundException, which is deliberately silent and
				// leaves false.
				if (packageInfo != null) {
					installed = true;
				}
			} catch (PackageManager.NameNotFoundException nnfe) {
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return installed;
	}

	public static boolean isAppForeground(Context c, String packageName) {
		boolean result = false;
		if (!TextUtils.isEmpty(packageName)) {
			try {
				ActivityManager manager = (ActivityManager) c
						.getSystemService(Context.ACTIVITY_SERVICE);
				// Only the single topmost running task is inspected; any failure, such as an empty
				// task list, is caught and gives false.
				String runningActivity = manager.getRunningTasks(1).get(0).topActivity
						.getPackageName();
				if (packageName.equals(runningActivity)) {
					result = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public static String getAppLabel(Context c, String packageName) {
		if (!TextUtils.isEmpty(packageName)) {
			try {
				PackageManager pckManager = c.getApplicationContext()
						.getPackageManager();
				ApplicationInfo info = pckManager.getApplicationInfo(
						packageName, PackageManager.GET_META_DATA);
				return (String) pckManager.getApplicationLabel(info);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	public static Bitmap getAppIcon(Context c, String packageName) {
		if (!TextUtils.isEmpty(packageName)) {
			try {
				PackageManager pm = c.getApplicationContext()
						.getPackageManager();
				// Returns null for an empty name, a lookup failure, or an icon with no intrinsic
				// size.
				return drawableToBitmap(pm.getApplicationIcon(packageName));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	private static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap = null;
		try {
			// Drawables without a positive intrinsic width and height yield null rather than a
			// zero-sized bitmap.
			if (drawable.getIntrinsicWidth() > 0
					&& drawable.getIntrinsicHeight() > 0) {
				// Fully opaque drawables use the smaller RGB_565 format; anything with
				// transparency keeps alpha via ARGB_8888.
				Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
						: Bitmap.Config.RGB_565;
				bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight(), config);
				Canvas canvas = new Canvas(bitmap);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight());
				drawable.draw(canvas);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * 返回应用启动Activity的类名
	 */
	public static String getLauncherActivity(Context context, String packageName) {
		try {
			PackageManager pManager = context.getPackageManager();
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					packageName, 0);
			Intent intent = new Intent(Intent.ACTION_MAIN, null);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setPackage(pInfo.packageName);

			Iterator<ResolveInfo> infos = pManager
					.queryIntentActivities(intent, 0).iterator();
			// Takes the first launcher activity resolved for the package; if none resolves, next
			// throws and the catch returns "".
			ResolveInfo info = infos.next();
			if (info != null) {
				return info.activityInfo.name;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}

	public static boolean isValidName(String appName) {
		if (!TextUtils.isEmpty(appName)) {
			boolean ret = false;
			int length = 0;
			try {
				length = appName.getBytes("UTF-8").length;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// The limit is in UTF-8 bytes, not characters: 13 CJK characters take 39 bytes and
			// pass, while 14 take 42 and fail. The pattern then allows only ASCII letters, digits,
			// underscore and CJK ideograph ranges.
			if (length <= 40) {
				ret = Pattern.compile(
						"^[a-zA-Z_0-9\\u4E00-\\u9FA5\\uF900-\\uFA2D]+$")
						.matcher(appName).matches();
			}
			return ret;
		} else {
			return false;
		}
	}
	
}
