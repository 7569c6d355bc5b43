/*
 * Stand-in for the game engine's native library "game" (libgame.so), which is not rebuilt here.
 * Each native of com.galmevan.wrapper prints one line that names the call, through Java's
 * System.out so that the host and the tests see it.
 */
#include <jni.h>

static void say(JNIEnv *env, const char *call)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
	jobject out = (*env)->GetStaticObjectField(env, system, outField);
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, call));
}

#define NATIVE(name) \
	JNIEXPORT void JNICALL Java_com_galmevan_wrapper_##name(JNIEnv *env, jclass cls) { say(env, "libgame: " #name); }

NATIVE(nativeDestroy)
NATIVE(nativeUnLoadPlugins)
NATIVE(nativeShowToolBar)
NATIVE(nativeHideToolBar)
NATIVE(nativePause)
NATIVE(nativeInitChannelSdk)
