/*
 * Static native entry points into the engine. A call throws UnsatisfiedLinkError unless the native
 * library was loaded before it.
 */
package com.galmevan;

/**
 * The game's JNI bridge to the engine's native library "game", which rpg18Android loads.
 */
public class wrapper {
	public static native void nativeDestroy();

	public static native void nativeUnLoadPlugins();

	public static native void nativeShowToolBar();

	public static native void nativeHideToolBar();

	public static native void nativePause();

	public static native void nativeInitChannelSdk();
}
