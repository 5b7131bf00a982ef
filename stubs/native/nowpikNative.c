/*
 * Stand-in for the camera app's native engine library (openFrameworks with the app's C++ code),
 * which is not part of this project. It gives CameraActivity's native methods plain behaviour:
 * applying take-photo settings reports the engine ready, and processing a command writes its
 * output (the command itself) to saveTo and returns that path. Nothing is rendered.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

JNIEXPORT void JNICALL Java_com_cytenex_nowpikNative_CameraActivity_nativePipeSTDERRToLogcat(JNIEnv *env, jclass cls) {
    /* Output already goes to the host's stderr. */
}

JNIEXPORT void JNICALL Java_com_cytenex_nowpikNative_CameraActivity_startCameraPreview(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL Java_com_cytenex_nowpikNative_CameraActivity_nativeUpdateTakePhotoSettings(JNIEnv *env, jclass cls, jstring json) {
    jmethodID ready = (*env)->GetStaticMethodID(env, cls, "onReadyCB", "()V");
    if (ready != NULL) {
        (*env)->CallStaticVoidMethod(env, cls, ready);
    }
}

JNIEXPORT jstring JNICALL Java_com_cytenex_nowpikNative_CameraActivity_nativePerformProcessCommand(JNIEnv *env, jclass cls, jstring json, jstring saveTo) {
    const char *path = (*env)->GetStringUTFChars(env, saveTo, NULL);
    const char *command = (*env)->GetStringUTFChars(env, json, NULL);
    FILE *out = fopen(path, "wb");
    int written = out != NULL && fwrite(command, 1, strlen(command), out) == strlen(command);
    if (out != NULL) {
        fclose(out);
    }
    (*env)->ReleaseStringUTFChars(env, json, command);
    if (!written) {
        char message[512];
        snprintf(message, sizeof message, "Unable to write %s", path);
        (*env)->ReleaseStringUTFChars(env, saveTo, path);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/RuntimeException"), message);
        return NULL;
    }
    (*env)->ReleaseStringUTFChars(env, saveTo, path);
    return saveTo;
}
