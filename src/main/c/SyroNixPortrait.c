/*
 * Stand-in for the original libSyroNixPortrait.so (com.syronix.android.fabby.PortraitEngine), built for
 * the host by the pom. There is no body-pose model here: init succeeds and every frame has no person.
 */
#include <jni.h>

static int loggable;

JNIEXPORT jint JNICALL Java_com_syronix_android_fabby_PortraitEngine_PortraitInit(JNIEnv *env, jclass cls,
        jstring modelPath, jint inputSize) { return 0; }

/* Returns the number of people found (none); the pose rows are left as the caller filled them. */
JNIEXPORT jint JNICALL Java_com_syronix_android_fabby_PortraitEngine_PortraitSegment(JNIEnv *env, jclass cls,
        jbyteArray img, jint w, jint h, jint pixfmt, jint rotation, jobjectArray pose, jint subjectType, jint isMirror) {
    return 0;
}

JNIEXPORT void JNICALL Java_com_syronix_android_fabby_PortraitEngine_PortraitUninit(JNIEnv *env, jclass cls) {}

JNIEXPORT void JNICALL Java_com_syronix_android_fabby_PortraitEngine_setLoggable(JNIEnv *env, jclass cls, jboolean flag) {
    loggable = flag;
}
