/*
 * Stand-in for libchat-api.so, the native chat core, which no registry serves. It hands each
 * request of ChatkitCoreBase to the Java stand-in com.valririx.chatshell.stub.ChatServer and
 * delivers that one's replies and notifications through ChatkitCoreBase.handleResponse, as the
 * native core does.
 */
#include <jni.h>

/* The ChatkitCoreBase that nativeInitChatCore was given last. */
static jobject core;

static jclass server_class(JNIEnv *env) {
    /* Found on each call, from the class loader of the calling class. */
    return (*env)->FindClass(env, "com/valririx/chatshell/stub/ChatServer");
}

JNIEXPORT void JNICALL
Java_com_valririx_chatshell_core_ChatkitCoreBase_nativeInitChatCore(JNIEnv *env, jclass cls, jobject instance,
                                                                    jstring clientName, jstring deviceId) {
    jclass server;
    jmethodID init;
    if (core != NULL) {
        (*env)->DeleteGlobalRef(env, core);
    }
    core = (*env)->NewGlobalRef(env, instance);
    server = server_class(env);
    if (server == NULL) {
        return;
    }
    init = (*env)->GetStaticMethodID(env, server, "init", "(Ljava/lang/String;Ljava/lang/String;)V");
    if (init != NULL) {
        (*env)->CallStaticVoidMethod(env, server, init, clientName, deviceId);
    }
    (*env)->DeleteLocalRef(env, server);
}

JNIEXPORT jboolean JNICALL
Java_com_valririx_chatshell_core_ChatkitCoreBase_nativeRequest(JNIEnv *env, jclass cls, jlong seqId, jstring method,
                                                               jbyteArray payload) {
    jclass server = server_class(env);
    jmethodID request;
    jboolean accepted = JNI_FALSE;
    if (server == NULL) {
        return JNI_FALSE;
    }
    request = (*env)->GetStaticMethodID(env, server, "request", "(JLjava/lang/String;[B)Z");
    if (request != NULL) {
        accepted = (*env)->CallStaticBooleanMethod(env, server, request, seqId, method, payload);
    }
    (*env)->DeleteLocalRef(env, server);
    return accepted;
}

/* A reply (seqId > 0) or a notification (seqId 0) from the stand-in, handed to the core object. */
JNIEXPORT void JNICALL
Java_com_valririx_chatshell_stub_ChatServer_deliver(JNIEnv *env, jclass cls, jlong seqId, jstring method,
                                                    jbyteArray data) {
    jclass coreClass;
    jmethodID handle;
    if (core == NULL) {
        return;
    }
    coreClass = (*env)->GetObjectClass(env, core);
    handle = (*env)->GetMethodID(env, coreClass, "handleResponse", "(JLjava/lang/String;[B)V");
    if (handle != NULL) {
        (*env)->CallVoidMethod(env, core, handle, seqId, method, data);
    }
    (*env)->DeleteLocalRef(env, coreClass);
}
