/*
 * Sends an image or video file straight to QQ, Qzone or WeChat through their SDKs instead of a
 * plain intent. The Tencent and IWXAPI instances are static: each is created on first use with the
 * calling activity and reused by later calls, and the WeChat API is registered with its app id
 * only at creation. The QQ methods put the file path and app name into a Bundle for shareToQQ or
 * publishToQzone, and a single shared listener only logs the outcome. The WeChat method wraps the
 * file, attaches a 150 by 150 cropped thumbnail and sends it to the chat or timeline scene.
 */
package com.syronix.android.snap.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.syronix.android.common.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXEmojiObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

public class ShareHelper {
    private static final String TAG = "ShareHelper";
    private static final String QQ_APP_ID = "QQ_APP_ID_PLACEHOLDER";
    private static final String SHARE_TO_QQ_ARK_INFO = "{app:com.example.android.snap,view:Share}";
    private static final String WEIXIN_APP_ID = "WEIXIN_APP_ID_PLACEHOLDER";

    private static IWXAPI wxApi = null;
    private static Tencent qqApi = null;

    /**
     * qzone true publishes the single image to Qzone; false shares it to a QQ chat.
     */
    public static void shareImageToQq(Activity activity, String path, boolean qzone) {
        if (qzone) {
            pushImageToQqZone(activity, path);
        } else {
            shareImageToQqFriend(activity, path);
        }
    }

    private static void shareImageToQqFriend(Activity activity, String path) {
        Log.d(TAG, "shareImageToQQFriend:" + path);
        // The keys and request values are the ones the QQ SDK reads for this share; the image is
        // passed by file path, not by Uri.
        Bundle bundle = new Bundle();
        bundle.putString("imageLocalUrl", path);
        bundle.putString("appName",
                activity.getString(R.string.app_name));
        bundle.putInt("req_type", 5);
        bundle.putInt("cflag", 0);
        bundle.putString("share_to_qq_ark_info", SHARE_TO_QQ_ARK_INFO);

        if (qqApi == null) {
            qqApi = Tencent.createInstance(QQ_APP_ID, activity);
        }
        qqApi.shareToQQ(activity, bundle, qqListener);
    }

    private static void pushImageToQqZone(Activity activity, String path) {
        Log.d(TAG, "pushImageToQQZone:" + path);
        Bundle fullBundle = new Bundle();
        fullBundle.putInt("req_type", 3);
        fullBundle.putString("summary",
                activity.getString(R.string.app_name));
        // Qzone takes a list of images; this one holds just the given path.
        ArrayList<String> imageList = new ArrayList<String>();
        imageList.add(path);
        fullBundle.putStringArrayList("imageUrl", imageList);

        if (qqApi == null) {
            qqApi = Tencent.createInstance(QQ_APP_ID, activity);
        }
        qqApi.publishToQzone(activity, fullBundle, qqListener);
    }

    public static void pushVideoToQqZone(Activity activity, String path) {
        Log.d(TAG, "pushVideoToQQZone");
        Bundle fullBundle = new Bundle();
        // Uses a different request type than the image push and passes the file as videoPath.
        fullBundle.putInt("req_type", 4);
        fullBundle.putString("summary",
                activity.getString(R.string.app_name));
        fullBundle.putString("videoPath", path);

        if (qqApi == null) {
            qqApi = Tencent.createInstance(QQ_APP_ID, activity);
        }
        qqApi.publishToQzone(activity, fullBundle, qqListener);
    }

    /**
     * Outcomes are only logged, so callers never learn whether the user finished or cancelled the
     * share.
     */
    private static IUiListener qqListener = new IUiListener() {
        @Override
        public void onCancel() {
            Log.d(TAG, "qqShareListener onCancel");
        }

        @Override
        public void onComplete(Object response) {
            Log.d(TAG, "qqShareListener onComplete:" + response);
        }

        @Override
        public void onError(UiError e) {
            Log.d(TAG, "qqShareListener onError:" + e);
        }
    };

    /**
     * ShareAdapter uses this to decide whether a QQ friend target may take the SDK path.
     */
    public static boolean isQqShareSupported(Context context) {
        return Tencent.isSupportShareToQQ(context, true);
    }

    public static boolean isQzonePushSupported(Context context) {
        return Tencent.isSupportPushToQZone(context);
    }

    public static void shareImageToWeChat(Activity activity, String path, boolean toTimeLine) {
        Log.d(TAG, "shareImageToWX:" + path);
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(activity, WEIXIN_APP_ID);
            wxApi.registerApp(WEIXIN_APP_ID);
        }

        // A missing WeChat or a null path returns quietly; ShareAdapter gets no exception and
        // still dismisses and reports the share.
        if (path == null || !wxApi.isWXAppInstalled()) {
            Log.d(TAG, "shareImageToWX not install");
            return;
        }

        WXMediaMessage msg;
        // A path ending in .gif is wrapped as an emoji object and any other path as an image
        // object, both by file path.
        if (path.endsWith(".gif")) {
            WXEmojiObject emoji = new WXEmojiObject();
            emoji.setEmojiPath(path);
            msg = new WXMediaMessage(emoji);
        } else {
            WXImageObject imageObej = new WXImageObject();
            imageObej.setImagePath(path);
            msg = new WXMediaMessage(imageObej);
        }

        msg.title = activity.getString(R.string.app_name);
        msg.description = "";

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "snap-image-share";
        // toTimeLine picks the timeline scene; false sends to a chat session.
        req.scene = toTimeLine ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;

        // In crop mode a successful decode gives a thumbnail of exactly 150 by 150; on failure the
        // thumbnail is null.
        Bitmap thumb = extractThumbnail(path, 150 , 150, true);
        msg.setThumbImage(thumb);
        req.message = msg;

        wxApi.sendReq(req);
        Log.d(TAG, "shareImageToWX finish");
    }

    /**
     * Decodes in two passes, first bounds only and then pixels at a reduced sample size, then
     * scales and, in crop mode, centre-crops to the requested size. Returns null if the decode
     * fails or runs out of memory.
     */
    private static Bitmap extractThumbnail(String filePath, int height, int width,
                                           final boolean crop) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        try {
            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true;

            Bitmap tmp = BitmapFactory.decodeFile(filePath, options);
            if (tmp != null) {
                tmp.recycle();
            }

            Log.d(TAG, "extractThumbNail: round=" + width + "x" + height
                    + ", crop=" + crop);

            final double beY = options.outHeight * 1.0 / height;
            final double beX = options.outWidth * 1.0 / width;

            Log.d(TAG, "extractThumbNail: extract beX = " + beX + ", beY = "
                    + beY);
            // Crop mode samples by the smaller ratio so both sides still cover the target; fit
            // mode samples by the larger ratio so the image fits inside it. For a 4000 by 3000
            // image and 150 by 150, beX is 26.67 and beY is 20, so crop mode uses 20.
            options.inSampleSize = (int) (crop ? (beY > beX ? beX : beY) : (beY < beX ? beX
                    : beY));
            // An image smaller than the target gives a ratio under 1, which casts to 0 and is
            // raised to 1.
            if (options.inSampleSize <= 1) {
                options.inSampleSize = 1;
            }

            // NOTE: out of memory error
            while (options.outHeight * options.outWidth / options.inSampleSize > 1920 * 1440) {
                options.inSampleSize++;
            }

            int newHeight = height;
            int newWidth = width;
            // The output size keeps the source aspect ratio: crop mode lets one side exceed the
            // target, while fit mode shrinks one side below it. The 4000 by 3000 crop example
            // becomes 200 by 150.
            if (crop) {
                if (beY > beX) {
                    newHeight = (int) (newWidth * 1.0 * options.outHeight / options.outWidth);
                } else {
                    newWidth = (int) (newHeight * 1.0 * options.outWidth / options.outHeight);
                }
            } else {
                if (beY < beX) {
                    newHeight = (int) (newWidth * 1.0 * options.outHeight / options.outWidth);
                } else {
                    newWidth = (int) (newHeight * 1.0 * options.outWidth / options.outHeight);
                }
            }

            options.inJustDecodeBounds = false;

            Log.i(TAG, "bitmap required size=" + newWidth + "x" + newHeight
                    + ", orig=" + options.outWidth + "x" + options.outHeight
                    + ", sample=" + options.inSampleSize);
            Bitmap bm = BitmapFactory.decodeFile(filePath, options);
            if (bm == null) {
                Log.e(TAG, "bitmap decode failed");
                return null;
            }

            Log.i(TAG, "bitmap decoded size=" + bm.getWidth() + "x"
                    + bm.getHeight());
            final Bitmap scale = Bitmap.createScaledBitmap(bm, newWidth,
                    newHeight, true);
            // The source is recycled only after a new scaled bitmap is in hand; an image already
            // at that size comes back as the same object and is kept.
            if (scale != null && scale != bm) {
                bm.recycle();
                bm = scale;
            }

            if (crop) {
                // The offsets centre the crop window; for 200 by 150 they are 25 and 0, which
                // gives 150 by 150.
                final Bitmap cropped = Bitmap.createBitmap(bm,
                        (bm.getWidth() - width) >> 1,
                        (bm.getHeight() - height) >> 1, width, height);
                // createBitmap can return the source itself when the window covers all of it, so
                // the source is recycled only when a different bitmap came back.
                if (cropped == null || cropped == bm) {
                    return bm;
                }

                bm.recycle();
                bm = cropped;
                Log.i(TAG, "bitmap croped size=" + bm.getWidth() + "x"
                        + bm.getHeight());
            }
            return bm;

        } catch (final OutOfMemoryError e) {
            Log.e(TAG, "decode bitmap failed: " + e.getMessage());
        }

        return null;
    }
}
