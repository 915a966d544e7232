/*
 * Stand-in for the game's native library (the cocos2d-x game is not rebuilt here). It exports the
 * three native methods of LannoRiaPlatformJNI and reports each call on Java's System.out, so a run
 * shows what the game was told.
 */
#include <jni.h>
#include <stdio.h>

static void report(JNIEnv *env, const char *call, jint code, jstring msg) {
	const char *text = msg ? (*env)->GetStringUTFChars(env, msg, NULL) : NULL;
	char line[4096];
	snprintf(line, sizeof line, "game told: %s(%d, %s)", call, (int) code, text ? text : "null");
	if (text)
		(*env)->ReleaseStringUTFChars(env, msg, text);
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
	jobject out = (*env)->GetStaticObjectField(env, system, outField);
	jclass printStream = (*env)->GetObjectClass(env, out);
	jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_com_lannoria_platform_LannoRiaPlatformJNI_onLoginBack(JNIEnv *env, jclass cls, jint code, jstring msg) {
	report(env, "onLoginBack", code, msg);
}

JNIEXPORT void JNICALL Java_com_lannoria_platform_LannoRiaPlatformJNI_onPayBack(JNIEnv *env, jclass cls, jint code, jstring msg) {
	report(env, "onPayBack", code, msg);
}

JNIEXPORT jstring JNICALL Java_com_lannoria_platform_LannoRiaPlatformJNI_onEvent(JNIEnv *env, jclass cls, jint type, jstring name) {
	report(env, "onEvent", type, name);
	return (*env)->NewStringUTF(env, "");
}
