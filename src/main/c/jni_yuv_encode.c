/*
 * Stand-in for the original libjni_yuv_encode.so (com.qh.yuvUtil.YuvEncodeJni), built for the host by
 * the pom. Only the natives the app reaches are exported: init/uninit, RGBA -> NV21 (BT.601), NV21
 * rotation with flips, and JPEG -> NV21 through libjpeg.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <setjmp.h>
#include <jpeglib.h>

static unsigned char clamp255(int v) { return (unsigned char) (v < 0 ? 0 : (v > 255 ? 255 : v)); }

/* BT.601 studio range; one U/V pair per 2x2 block, from the block's top-left pixel's neighbours averaged. */
static void rgba_to_nv21(const unsigned char *src, int w, int h, int stride, int bpp, unsigned char *dst) {
    unsigned char *vu = dst + w * h;
    for (int y = 0; y < h; y++) {
        const unsigned char *row = src + (size_t) y * stride;
        for (int x = 0; x < w; x++) {
            const unsigned char *p = row + x * bpp;
            dst[y * w + x] = clamp255(((66 * p[0] + 129 * p[1] + 25 * p[2] + 128) >> 8) + 16);
        }
    }
    for (int y = 0; y < h / 2; y++) {
        for (int x = 0; x < w / 2; x++) {
            int r = 0, g = 0, b = 0;
            for (int dy = 0; dy < 2; dy++)
                for (int dx = 0; dx < 2; dx++) {
                    const unsigned char *p = src + (size_t) (2 * y + dy) * stride + (2 * x + dx) * bpp;
                    r += p[0]; g += p[1]; b += p[2];
                }
            r /= 4; g /= 4; b /= 4;
            vu[y * w + 2 * x] = clamp255(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
            vu[y * w + 2 * x + 1] = clamp255(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
        }
    }
}

/* Maps output pixel (x, y) of a clockwise rotation by deg, then flips in the output, to the source. */
static void source_of(int x, int y, int w, int h, int deg, int ow, int oh, int fh, int fv, int *sx, int *sy) {
    if (fh) x = ow - 1 - x;
    if (fv) y = oh - 1 - y;
    switch (deg) {
        case 90:  *sx = y;         *sy = h - 1 - x; break;
        case 180: *sx = w - 1 - x; *sy = h - 1 - y; break;
        case 270: *sx = w - 1 - y; *sy = x;         break;
        default:  *sx = x;         *sy = y;         break;
    }
}

static void rotate_nv21(const unsigned char *src, int w, int h, int deg, int fh, int fv, unsigned char *dst) {
    deg = ((deg % 360) + 360) % 360;
    int ow = (deg == 90 || deg == 270) ? h : w;
    int oh = (deg == 90 || deg == 270) ? w : h;
    int sx, sy;
    for (int y = 0; y < oh; y++)
        for (int x = 0; x < ow; x++) {
            source_of(x, y, w, h, deg, ow, oh, fh, fv, &sx, &sy);
            dst[y * ow + x] = src[sy * w + sx];
        }
    const unsigned char *svu = src + w * h;
    unsigned char *dvu = dst + ow * oh;
    int cw = w / 2, ch = h / 2, ocw = ow / 2, och = oh / 2;
    for (int y = 0; y < och; y++)
        for (int x = 0; x < ocw; x++) {
            source_of(x, y, cw, ch, deg, ocw, och, fh, fv, &sx, &sy);
            dvu[y * ow + 2 * x] = svu[sy * w + 2 * sx];
            dvu[y * ow + 2 * x + 1] = svu[sy * w + 2 * sx + 1];
        }
}

static jbyteArray new_array(JNIEnv *env, const unsigned char *data, int len) {
    jbyteArray out = (*env)->NewByteArray(env, len);
    if (out != NULL) (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *) data);
    return out;
}

JNIEXPORT jint JNICALL Java_com_qh_yuvUtil_YuvEncodeJni_native_1Init(JNIEnv *env, jclass cls) { return 0; }

JNIEXPORT void JNICALL Java_com_qh_yuvUtil_YuvEncodeJni_native_1UnInit(JNIEnv *env, jclass cls) {}

/* The fourth argument is the row stride when it is at least width*4 (the callers pass w*4). */
JNIEXPORT jbyteArray JNICALL Java_com_qh_yuvUtil_YuvEncodeJni_native_1Argb2Yuv(JNIEnv *env, jclass cls, jbyteArray argb,
        jint w, jint h, jint stride, jint type) {
    if (argb == NULL || w <= 0 || h <= 0) return NULL;
    if (stride < w * 4) stride = w * 4;
    if ((*env)->GetArrayLength(env, argb) < (jsize) stride * (h - 1) + w * 4) return NULL;
    int len = w * h * 3 / 2;
    unsigned char *out = malloc(len);
    jbyte *in = (*env)->GetByteArrayElements(env, argb, NULL);
    rgba_to_nv21((const unsigned char *) in, w, h, stride, 4, out);
    (*env)->ReleaseByteArrayElements(env, argb, in, JNI_ABORT);
    jbyteArray res = new_array(env, out, len);
    free(out);
    return res;
}

JNIEXPORT jbyteArray JNICALL Java_com_qh_yuvUtil_YuvEncodeJni_native_1RotateYuv(JNIEnv *env, jclass cls, jbyteArray yuv,
        jint w, jint h, jint deg, jint type, jboolean flipH, jboolean flipV) {
    int len = w * h * 3 / 2;
    if (yuv == NULL || w <= 0 || h <= 0 || (*env)->GetArrayLength(env, yuv) < len) return NULL;
    unsigned char *out = malloc(len);
    jbyte *in = (*env)->GetByteArrayElements(env, yuv, NULL);
    rotate_nv21((const unsigned char *) in, w, h, deg, flipH, flipV, out);
    (*env)->ReleaseByteArrayElements(env, yuv, in, JNI_ABORT);
    jbyteArray res = new_array(env, out, len);
    free(out);
    return res;
}

struct jerr { struct jpeg_error_mgr mgr; jmp_buf jump; };

static void on_jpeg_error(j_common_ptr cinfo) { longjmp(((struct jerr *) cinfo->err)->jump, 1); }

/*
 * Decodes the JPEG to RGB, samples it to imgWidth x imgHeight (nearest), turns it clockwise by the
 * rotation (the fifth argument, as the camera screen passes the EXIF rotation there), mirrors it when
 * asked, and returns NV21. Returns null when the data is not a JPEG.
 */
JNIEXPORT jbyteArray JNICALL Java_com_qh_yuvUtil_YuvEncodeJni_native_1Jpeg2Nv21(JNIEnv *env, jclass cls, jbyteArray jpeg,
        jint length, jint imgW, jint imgH, jint scale, jint rotation, jboolean mirror) {
    if (jpeg == NULL || length <= 0 || imgW <= 0 || imgH <= 0) return NULL;
    jbyte *data = (*env)->GetByteArrayElements(env, jpeg, NULL);
    struct jpeg_decompress_struct cinfo;
    struct jerr err;
    unsigned char *rgb = NULL;
    cinfo.err = jpeg_std_error(&err.mgr);
    err.mgr.error_exit = on_jpeg_error;
    if (setjmp(err.jump)) {
        jpeg_destroy_decompress(&cinfo);
        free(rgb);
        (*env)->ReleaseByteArrayElements(env, jpeg, data, JNI_ABORT);
        return NULL;
    }
    jpeg_create_decompress(&cinfo);
    jpeg_mem_src(&cinfo, (unsigned char *) data, (unsigned long) length);
    jpeg_read_header(&cinfo, TRUE);
    cinfo.out_color_space = JCS_RGB;
    jpeg_start_decompress(&cinfo);
    int dw = cinfo.output_width, dh = cinfo.output_height;
    rgb = malloc((size_t) dw * dh * 3);
    while (cinfo.output_scanline < cinfo.output_height) {
        JSAMPROW row = rgb + (size_t) cinfo.output_scanline * dw * 3;
        jpeg_read_scanlines(&cinfo, &row, 1);
    }
    jpeg_finish_decompress(&cinfo);
    jpeg_destroy_decompress(&cinfo);
    (*env)->ReleaseByteArrayElements(env, jpeg, data, JNI_ABORT);

    int w = imgW & ~1, h = imgH & ~1, len = w * h * 3 / 2;
    unsigned char *sampled = malloc((size_t) w * h * 3);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++)
            memcpy(sampled + ((size_t) y * w + x) * 3, rgb + ((size_t) (y * dh / h) * dw + x * dw / w) * 3, 3);
    free(rgb);
    unsigned char *nv21 = malloc(len), *out = malloc(len);
    rgba_to_nv21(sampled, w, h, w * 3, 3, nv21);
    free(sampled);
    rotate_nv21(nv21, w, h, rotation, mirror, 0, out);
    free(nv21);
    jbyteArray res = new_array(env, out, len);
    free(out);
    return res;
}
