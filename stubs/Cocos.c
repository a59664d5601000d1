/* Stand-in for the native engine, the library "Cocos" (the engine is not rebuilt here). Each native
 * method of GL2JNILib, GameUtils, AudioEngine and MainActivity logs its name and arguments through
 * android.util.Log, tag "Cocos", and does nothing more; callOnBackKeyPressed returns false. */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void logCall(JNIEnv *env, const char *format, ...) {
    char text[2048];
    va_list args;
    va_start(args, format);
    vsnprintf(text, sizeof text, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "Cocos"), (*env)->NewStringUTF(env, text));
}

static const char *chars(JNIEnv *env, jstring s, char *buf, size_t size) {
    if (s == NULL) {
        return "null";
    }
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return buf;
}

#define BOOL(b) ((b) ? "true" : "false")

/* GL2JNILib */
JNIEXPORT void JNICALL Java_com_raltatra_engine_GL2JNILib_initGL(JNIEnv *env, jclass c) {
    logCall(env, "GL2JNILib.initGL()");
}

JNIEXPORT void JNICALL Java_com_raltatra_engine_GL2JNILib_step(JNIEnv *env, jclass c) {
    logCall(env, "GL2JNILib.step()");
}

JNIEXPORT void JNICALL Java_com_raltatra_engine_GL2JNILib_touchEvent(JNIEnv *env, jclass c, jint action, jint id, jint x, jint y) {
    logCall(env, "GL2JNILib.touchEvent(%d, %d, %d, %d)", action, id, x, y);
}

JNIEXPORT void JNICALL Java_com_raltatra_engine_GL2JNILib_resize(JNIEnv *env, jclass c, jint width, jint height) {
    logCall(env, "GL2JNILib.resize(%d, %d)", width, height);
}

JNIEXPORT void JNICALL Java_com_raltatra_engine_GL2JNILib_getViewSettings(JNIEnv *env, jclass c) {
    logCall(env, "GL2JNILib.getViewSettings()");
}

JNIEXPORT void JNICALL Java_com_raltatra_engine_GL2JNILib_stateChanged(JNIEnv *env, jclass c, jboolean isForeground) {
    logCall(env, "GL2JNILib.stateChanged(%s)", BOOL(isForeground));
}

/* GameUtils */
JNIEXPORT void JNICALL Java_com_raltatra_engine_GameUtils_initJNI(JNIEnv *env, jclass c) {
    logCall(env, "GameUtils.initJNI()");
}

JNIEXPORT void JNICALL Java_com_raltatra_engine_GameUtils_releaseJNI(JNIEnv *env, jclass c) {
    logCall(env, "GameUtils.releaseJNI()");
}

JNIEXPORT jboolean JNICALL Java_com_raltatra_engine_GameUtils_callOnBackKeyPressed(JNIEnv *env, jclass c) {
    logCall(env, "GameUtils.callOnBackKeyPressed()");
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_raltatra_engine_GameUtils_setAdStep(JNIEnv *env, jclass c, jint step, jint type) {
    logCall(env, "GameUtils.setAdStep(%d, %d)", step, type);
}

JNIEXPORT void JNICALL Java_com_raltatra_engine_GameUtils_clearAllGamePromotion(JNIEnv *env, jclass c) {
    logCall(env, "GameUtils.clearAllGamePromotion()");
}

JNIEXPORT void JNICALL Java_com_raltatra_engine_GameUtils_addGamePromotion(JNIEnv *env, jclass c, jint idx, jint level, jstring url) {
    char u[1024];
    logCall(env, "GameUtils.addGamePromotion(%d, %d, %s)", idx, level, chars(env, url, u, sizeof u));
}

JNIEXPORT void JNICALL Java_com_raltatra_engine_GameUtils_callOnResume(JNIEnv *env, jclass c) {
    logCall(env, "GameUtils.callOnResume()");
}

JNIEXPORT void JNICALL Java_com_raltatra_engine_GameUtils_callOnPause(JNIEnv *env, jclass c) {
    logCall(env, "GameUtils.callOnPause()");
}

JNIEXPORT void JNICALL Java_com_raltatra_engine_GameUtils_callOnBuyProductSucceed(JNIEnv *env, jclass c, jstring productId) {
    char p[512];
    logCall(env, "GameUtils.callOnBuyProductSucceed(%s)", chars(env, productId, p, sizeof p));
}

JNIEXPORT void JNICALL Java_com_raltatra_engine_GameUtils_callSystemCommand(JNIEnv *env, jclass c, jstring commandId, jstring parameters) {
    char id[512], p[1024];
    logCall(env, "GameUtils.callSystemCommand(%s, %s)", chars(env, commandId, id, sizeof id), chars(env, parameters, p, sizeof p));
}

/* AudioEngine */
JNIEXPORT void JNICALL Java_com_raltatra_engine_AudioEngine_initJNI(JNIEnv *env, jclass c) {
    logCall(env, "AudioEngine.initJNI()");
}

JNIEXPORT void JNICALL Java_com_raltatra_engine_AudioEngine_releaseJNI(JNIEnv *env, jclass c) {
    logCall(env, "AudioEngine.releaseJNI()");
}

JNIEXPORT void JNICALL Java_com_raltatra_engine_AudioEngine_onAudioOver(JNIEnv *env, jclass c, jint soundId) {
    logCall(env, "AudioEngine.onAudioOver(%d)", soundId);
}

/* MainActivity */
JNIEXPORT void JNICALL Java_com_raltatra_engine_MainActivity_setAssetManager(JNIEnv *env, jclass c, jobject assetMgr, jstring docPath, jstring language) {
    char d[1024], l[64];
    logCall(env, "MainActivity.setAssetManager(%s, %s, %s)", assetMgr == NULL ? "null" : "AssetManager",
            chars(env, docPath, d, sizeof d), chars(env, language, l, sizeof l));
}
