/*
 * Declares the push operations an app calls: init once with an activity, then start or stop push
 * and bind or clear an alias and tags.
 */
package com.valnetec.push.api;

import android.app.Activity;
import android.content.Context;

import java.util.List;

/**
 * Context arguments must be non-null; alias and tag arguments may be null or empty.
 */
public interface PushApi {
	/**
	 * 初始化
	 * @param activity not null
	 */
	void init(Activity activity);
	
	/**
	 * 开启push服务
	 * @param context not null
	 */
	void startPush(Context context);
	
	/**
	 * 关闭push服务
	 * @param context not null
	 */
	void stopPush(Context context);
	
	/**
	 * 绑定别名
	 * @param context not null
	 * @param alias may be empty or null
	 */
	void setAlias(Context context, String alias); 
	
	/**
	 * 解除与别名的绑定
	 * @param context not null
	 */
	void delAlias(Context context);
	
	/**
	 * 设置标签
	 * @param context not null
	 * @param tags may be empty or null
	 */
	void setTags(Context context, List<String> tags);
	
	/**
	 * 删除设置的标签
	 * @param context not null
	 * @param tags may be empty or null
	 */
	void delTags(Context context, List<String> tags);
	
}
