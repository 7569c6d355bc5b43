/*
 * Declares the calls the engine makes on a push plugin: debug mode, two version strings, starting
 * and closing push, and adding or removing aliases and tags.
 */
package com.elravik.framework;

import java.util.ArrayList;

/**
 * The push plugin interface of the plugin framework.
 */
public interface InterfacePush {
	void setDebugMode(boolean isDebugMode);

	String getSDKVersion();

	String getPluginVersion();

	void startPush();

	void closePush();

	void setAlias(String alias);

	void delAlias(String alias);

	void setTags(ArrayList<String> tags);

	void delTags(ArrayList<String> tags);
}
