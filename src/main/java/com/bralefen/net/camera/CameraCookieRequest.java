/*
 * Sends a camera request that carries stored cookies and checks each reply before handing it on.
 * At construction, cookies saved in the "camera_h_c" preferences are joined into a Cookie header.
 * A reply body must begin with a 32-character MD5 of the rest of the body, and a mismatch sends a
 * failure to the callback. When the digest matches, Set-Cookie values replace the stored set. An
 * error code of 1010 in the JSON payload clears the cookies, calls retry() and reports failure.
 * Callbacks run through postOnUiThread.
 */
package com.bralefen.net.camera;

import android.content.SharedPreferences;

import com.bralefen.app.AppContext;
import com.bralefen.net.BaseRequest;
import com.bralefen.net.RequestError;
import com.bralefen.preference.PreferenceUtil;
import com.bralefen.utils.Logger;
import com.qihoo.utils.MD5Utils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraCookieRequest extends BaseRequest {
    RequestCallback callback;

    public CameraCookieRequest(int method, String url, RequestCallback callback) {
        super(method, url, callback);
        this.callback = callback;
        attachCookies();
    }

    /**
     * Cookies are saved before the error check, so the cookies from a 1010 reply are removed again
     * by clearCookies.
     */
    private boolean handleResponse(Response response, String payload) {
        saveCookies(response);
        return checkErrorCode(payload);
    }

    private void saveCookies(Response response) {
        try {
            List<String> cookieHeaders = response.headers("Set-Cookie");
            Logger.log("BaseCameraRequest", "cookieHeaders:" + cookieHeaders);
            Set<String> cookieValues = new HashSet<>();
            SharedPreferences cookiePf = PreferenceUtil.getPreferences("camera_h_c", AppContext.getContext());
            // With no Set-Cookie header the stored set is left as it is; otherwise it is replaced
            // as a whole, not merged.
            if (!cookieHeaders.isEmpty()) {
                for (String cookieString : cookieHeaders) {
                    // Only the name=value part before the first ';' is kept, e.g. "sid=ab; Path=/"
                    // stores "sid=ab".
                    String[] splitCookies = cookieString.split(";");
                    Logger.log("BaseCameraRequest", "cookieValue:" + splitCookies[0]);
                    cookieValues.add(splitCookies[0]);
                }
                cookiePf.edit().putStringSet("h_c_s_v", cookieValues).commit();
            }
        } catch (Exception e) {
        }
    }

    private boolean checkErrorCode(String payload) {
        try {
            JSONObject jObj = new JSONObject(payload);
            Logger.log("BaseCameraRequest", "error:" + jObj.getInt("error"));
            // getInt throws JSONException if the payload is not JSON or has no "error" field; the
            // catch then lets the method return true.
            if (jObj.getInt("error") == 1010) {
                clearCookies();
                attachCookies();
                retry();
                // Returning false makes onResponse report failure to the callback even though
                // retry() has been issued.
                return false;
            }
        } catch (JSONException e) {
        }
        return true;
    }

    private void attachCookies() {
        try {
            SharedPreferences pf = PreferenceUtil.getPreferences("camera_h_c", AppContext.getContext());
            Set<String> cookies = pf.getStringSet("h_c_s_v", null);
            if (cookies != null && !cookies.isEmpty()) {
                StringBuilder cookieBuilder = new StringBuilder();
                for (String cookie : cookies) {
                    // Each cookie gets a trailing ';', e.g. {"a=1","b=2"} gives "a=1;b=2;" in the
                    // set's iteration order.
                    cookieBuilder.append(cookie).append(";");
                }
                Logger.log("BaseCameraRequest", "request Cookie=" + cookieBuilder.toString());
                addHeader("Cookie", cookieBuilder.toString());
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onResponse(Response response) {
        super.onResponse(response);
        try {
            // The body is a 32-char MD5 digest followed by the payload it covers
            String responseStr = response.body().string();
            // A body shorter than 32 characters throws here, and the catch below turns that into a
            // failure callback.
            String checkMd5 = responseStr.substring(0, 32);
            final String payload = responseStr.substring(32);
            // The || short-circuits, so cookies are saved and the error code is checked only when
            // the digest matches.
            if (!checkMd5.equals(MD5Utils.encode(payload)) || !handleResponse(response, payload)) {
                postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (CameraCookieRequest.this.callback != null) {
                            CameraCookieRequest.this.callback.onFailure(new RequestError("", 1));
                        }
                    }
                });
            } else {
                postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (CameraCookieRequest.this.callback != null) {
                            CameraCookieRequest.this.callback.onResponse(payload);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (CameraCookieRequest.this.callback != null) {
                        CameraCookieRequest.this.callback.onFailure(new RequestError("", 1));
                    }
                }
            });
        }
    }

    /**
     * Clears both the stored set and this request's header, so a retry goes out without cookies.
     */
    protected void clearCookies() {
        try {
            PreferenceUtil.getPreferences("camera_h_c", AppContext.getContext()).edit().remove("h_c_s_v").commit();
            Logger.log("BaseCameraRequest", "no cookie,remove the header");
            removeHeader("Cookie");
        } catch (Exception e) {
        }
    }
}
