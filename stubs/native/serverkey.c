/*
 * Stand-in for the native library libserverkey that com.autonavi.server.aos.serverkey loads
 * (System.loadLibrary("serverkey")). It gives the key the app uses to DES-encrypt account queries
 * (q=) and the contact upload. This stand-in's key is "lovestub", the same key the local server
 * (stubs/localserver) decrypts with.
 * Built by the Maven build with gcc into ${project.build.directory}/native/libserverkey.so.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_autonavi_server_aos_serverkey_getSsoKey(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "lovestub");
}
