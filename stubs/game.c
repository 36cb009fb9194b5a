/*
 * Stand-in for libgame.so, the native Cocos2d-x game, which no registry serves. It is the receiving
 * end of what the Java shell sends to the game (JniUtil.callCCMD / callCToGetStr,
 * IJKVideoHelper.RendingStart): it hands each call to libgame.NativeCalls, which prints it and
 * keeps it so a run or a test can read back what reached native (printing from C would write past
 * the test runner's stdout channel). It keeps no game state, so a query gets "".
 */
#include <jni.h>

static void received(JNIEnv *env, const char *fn, jint cmd, jstring params) {
    jclass calls = (*env)->FindClass(env, "libgame/NativeCalls");
    if (!calls) return;
    jmethodID record = (*env)->GetStaticMethodID(env, calls, "record", "(Ljava/lang/String;ILjava/lang/String;)V");
    jstring name = (*env)->NewStringUTF(env, fn);
    (*env)->CallStaticVoidMethod(env, calls, record, name, cmd, params);
    (*env)->DeleteLocalRef(env, name);
    (*env)->DeleteLocalRef(env, calls);
}

JNIEXPORT void JNICALL Java_com_callenia_jni_JniUtil_callCCMD(JNIEnv *env, jclass cls, jint cmd, jstring params) {
    received(env, "callCCMD", cmd, params);
}

JNIEXPORT jstring JNICALL Java_com_callenia_jni_JniUtil_callCToGetStr(JNIEnv *env, jclass cls, jint cmd, jstring params) {
    received(env, "callCToGetStr", cmd, params);
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_IJKVideoHelper_RendingStart(JNIEnv *env, jclass cls, jint i) {
    received(env, "RendingStart", i, NULL);
}
