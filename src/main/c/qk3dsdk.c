/*
 * Stand-in for the original libqk3dsdk.so (com.qihoo.qh3d.Qh3dApi), built for the host by the pom.
 * Instead of a 3D model fit, the head pose is computed from the 95 face points the app passes
 * (x,y pairs): eye centres from points 39/45 and 51/57, the nose from 66/71, the mouth at 89.
 * Roll is the slope of the eye line; yaw and pitch come from where the nose sits against the eyes
 * and the mouth once roll is taken out (nose half way between eye line and mouth means level).
 */
#include <jni.h>
#include <math.h>

static float roll, pitch, yaw;

static float clampf(float v) { return v < -1.f ? -1.f : (v > 1.f ? 1.f : v); }

JNIEXPORT jint JNICALL Java_com_qihoo_qh3d_Qh3dApi_QH3DFitting(JNIEnv *env, jclass cls, jint w, jint h, jfloatArray points) {
    roll = pitch = yaw = 0.f;
    if (points == NULL || (*env)->GetArrayLength(env, points) < 180) return -1;
    jfloat *p = (*env)->GetFloatArrayElements(env, points, NULL);
#define PX(i) p[2 * (i)]
#define PY(i) p[2 * (i) + 1]
    float lx = (PX(39) + PX(45)) / 2, ly = (PY(39) + PY(45)) / 2;
    float rx = (PX(51) + PX(57)) / 2, ry = (PY(51) + PY(57)) / 2;
    float nx = (PX(66) + PX(71)) / 2, ny = (PY(66) + PY(71)) / 2;
    float mx = PX(89), my = PY(89);
    (*env)->ReleaseFloatArrayElements(env, points, p, JNI_ABORT);
    float dx = rx - lx, dy = ry - ly, eye = sqrtf(dx * dx + dy * dy);
    if (eye <= 0.f) return -1;
    roll = atan2f(dy, dx);
    float c = cosf(-roll), s = sinf(-roll), cx = (lx + rx) / 2, cy = (ly + ry) / 2;
    float nu = (nx - cx) * c - (ny - cy) * s, nv = (nx - cx) * s + (ny - cy) * c;
    float mv = (mx - cx) * s + (my - cy) * c;
    yaw = asinf(clampf(2.f * nu / eye));
    pitch = mv > 0.f ? asinf(clampf(2.f * (nv / mv - 0.5f))) : 0.f;
    return 0;
}

JNIEXPORT jfloat JNICALL Java_com_qihoo_qh3d_Qh3dApi_QH3DRoll(JNIEnv *env, jclass cls) { return roll; }

JNIEXPORT jfloat JNICALL Java_com_qihoo_qh3d_Qh3dApi_QH3DPitch(JNIEnv *env, jclass cls) { return pitch; }

JNIEXPORT jfloat JNICALL Java_com_qihoo_qh3d_Qh3dApi_QH3DYaw(JNIEnv *env, jclass cls) { return yaw; }
