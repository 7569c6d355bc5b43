/*
 * Keeps settings as named databases of key-value maps, loaded from a compressed cache file at
 * construction and fetched again over HTTP by fetchSettings. init creates a single instance for
 * one app id, and getInstance returns null until then. The typed getters read one value and fall
 * back to the given default when the database or key is missing. saveCache writes all databases
 * back, compressed, to a cache path that is separate for each app id.
 */
package com.valnetec.analyse;

import com.base.net.http.CompressUtil;
import com.base.net.http.HttpManager;
import com.base.net.http.HttpRequest;
import com.valnetec.analyse.api.SettingsProvider;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;

import org.json.JSONException;
import org.json.JSONObject;

public final class SettingManager implements SettingsProvider {

	/**
	 * The outer key is the database name, and the inner map holds that database's values.
	 */
	Map<String, Map<String, Object>> settings = new HashMap<String, Map<String, Object>>();

	private String appId = "Default";

	private static SettingManager instance = null;

	public static void init(String appId) {
		if (instance == null)
			instance = new SettingManager(appId);
	}

	public static SettingsProvider getInstance() {
		return instance;
	}

	private SettingManager(String appId) {
		this.appId = appId;
		AnalyseLog.debug("load setting from cache");
		loadCache(readCache());
	}

	@Override
	public final synchronized void fetchSettings() {
		String url = "http://settings.example/" + makeParams();
		AnalyseLog.debug("get setting from " + url);
		// The response is handed to a CacheFileReader built on this manager.
		HttpManager.getInstance().send(new HttpRequest(url),
				new CacheFileReader(this));
	}

	private synchronized Object getValue(String database, String key) {
		Map<String, Object> value = getDatabase(database, false);
		return value != null ? value.get(key) : null;
	}

	@Override
	public final synchronized String getString(String database, String key,
			String defaultVal) {
		Object value = getValue(database, key);
		// Any stored value is returned in its string form, and only a missing one yields the
		// default.
		return value != null ? String.valueOf(value) : defaultVal;
	}

	@Override
	public final synchronized int getInt(String database, String key,
			int defaultVal) {
		Object value = getValue(database, key);
		if (value != null) {
			try {
				// A value such as "12" gives 12, while "12.5" or "abc" logs an error and returns
				// the default.
				return Integer.parseInt(String.valueOf(value));
			} catch (Exception e) {
				AnalyseLog.error("setting parse int exception " + e.getMessage());
			}
		}
		return defaultVal;
	}

	@Override
	public final synchronized boolean getBoolean(String database, String key,
			boolean defaultVal) {
		Object value = getValue(database, key);
		if (value != null) {
			try {
				// Boolean.valueOf gives true only for "true" in any case and false for anything
				// else, so a stored "yes" returns false rather than the default.
				return Boolean.valueOf(String.valueOf(value)).booleanValue();
			} catch (Exception e) {
				AnalyseLog.error("setting parse boolean exception " + e.getMessage());
			}
		}
		return defaultVal;
	}

	private Map<String, Object> getDatabase(String database, boolean create) {
		Map<String, Object> result = settings.get(database);
		// With create true, a missing database is created empty and registered.
		if ((create) && (result == null)) {
			result = new HashMap<String, Object>();
			settings.put(database, result);
		}
		return result;
	}


	private static String makeParams() {
		try {
			JSONObject obj = new JSONObject();
			obj.put("4", DeviceInfo.getDeviceId());
			obj.put("5", "0.1.6");
			obj.put("7", AnalyseSession.getAppId());
			obj.put("8", AnalyseSession.getVersionName());
			obj.put("9", AnalyseSession.getChannel());
			obj.put("47", DeviceInfo.getOsVersion());

			AnalyseLog.debug("make params " + obj.toString());

			// The hash input is the same six values, each followed by "&" (for example
			// "d&0.1.6&a&v&c&o&"), and the result of Md5Util.md5 is sent as key 99.
			List<String> array = new ArrayList<String>();
			array.add(DeviceInfo.getDeviceId());
			array.add("0.1.6");
			array.add(AnalyseSession.getAppId());
			array.add(AnalyseSession.getVersionName());
			array.add(AnalyseSession.getChannel());
			array.add(DeviceInfo.getOsVersion());

			String md5 = "";
			for (int i = 0; i < array.size(); i++) {
				md5 = md5 + array.get(i) + "&";
			}
			md5 = EventUploader.Md5Util.md5(md5);
			obj.put("99", md5);
			AnalyseLog.debug("make params md5 " + md5);

			String query = "?";

			Iterator<?> paramIt = obj.keys();
			while (paramIt.hasNext()) {
				String paramKey = paramIt.next().toString();
				// Values go in unencoded and the query keeps a trailing "&"; any failure returns
				// "", which leaves the URL as just the base path.
				query = query + paramKey + "=" + obj.getString(paramKey) + "&";
			}

			return query;
		} catch (Exception e) {
			AnalyseLog.debug("makeParams execption, " + e.getMessage());
		}
		return "";
	}

	final void loadCache(String cache) {
		if (cache != null) {
			AnalyseLog.debug("read setting cache: " + cache);
			try {
				JSONObject obj = new JSONObject(cache);

                Iterator<?> keyIt = obj.keys();
				while (keyIt.hasNext()) {
					// A top-level entry counts as a database only if its value is a JSON object,
					// and only its string values are kept: {"a":{"x":"1","y":2}} stores a.x = "1"
					// and skips y.
					String databaseKey = (String) keyIt.next();
					Object databaseValue = obj.get(databaseKey);

					if ((databaseValue instanceof JSONObject)) {

                        Iterator<?> dataIt = ((JSONObject) databaseValue).keys();
						while (dataIt.hasNext()) {
							String dataKey = (String) dataIt.next();
							Object dataValue = ((JSONObject) databaseValue).get(dataKey);

							if ((dataValue instanceof String)) {
								// Entries merge into existing databases, so cached values add to
								// or overwrite what is already loaded.
								Map<String, Object> data = getDatabase(databaseKey, true);

								if (data != null)
									data.put(dataKey, dataValue);
							}
						}
					}
				}
			} catch (JSONException e) {
				AnalyseLog.debug("load setting exception " + e.getMessage());
			}
		}
	}

	final String getCacheFilePath() {
		String base = EventUploader.FileHelper.getBaseDir();

		// Each app id gets its own cache file under the base directory.
		return base + "joyCache/setting/" + this.appId
				+ "/cache";
	}

	// writes all settings, compressed, to the cache file
	static void saveCache(SettingManager manager) {
		JSONObject object = new JSONObject();
		for (Map.Entry<String, Map<String, Object>> entry : manager.settings.entrySet()) {
			String key = entry.getKey();
			Map<String, Object> value = entry.getValue();
			try {
				// A database that can't be converted is logged and skipped, and the others are
				// still written.
				object.put(key, new JSONObject(value));
			} catch (JSONException e) {
				AnalyseLog.debug("save cache exception " + e.getMessage());
			}
		}
		String path = manager.getCacheFilePath();
		try {
			EventStorage.writeFile(path, CompressUtil.compress(object.toString()));
		} catch (IOException e) {
			// A write failure is only logged.
			AnalyseLog.debug("write file exception " + e.getMessage());
		}
	}

	private String readCache() {
		String file = getCacheFilePath();

		byte[] data = null;

		try {
			data = CacheFileReader.readFile(file);
		} catch (IOException e) {
			AnalyseLog.debug("read setting cache failed");
		}

		// A missing, unreadable or undecodable file gives null, and the manager then starts with
		// no settings.
		if (data != null) {
			try {
				return CompressUtil.decompress(data);
			} catch (UnsupportedEncodingException e) {
				AnalyseLog.debug("get cache UnsupportedEncodingException " + e.getMessage());
			} catch (DataFormatException e) {
				AnalyseLog.debug("get cache DataFormatException " + e.getMessage());
			}
		}
		return null;
	}
}
