package com.bralefen.camera.material;

import com.bralefen.net.BaseRequest;
import com.bralefen.net.HttpManager;
import com.bralefen.net.RequestError;
import com.bralefen.net.camera.CameraCookieRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * The material (sticker catalogue) server. Every answer is {"error":0,"data":[...]} behind the
 * digest CameraCookieRequest checks; item urls may be relative to the server.
 */
public class MaterialServer {

    /** Where the server is; the system property "material.server" points it elsewhere. */
    public static String BASE_URL = System.getProperty("material.server", "http://127.0.0.1:18089");

    public interface ListCallback<T> {
        void onList(List<T> list);

        void onError();
    }

    /** An absolute url for a url the server gave, which may be relative to it. */
    public static String resolve(String url) {
        if (url == null || url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        return BASE_URL + (url.startsWith("/") ? "" : "/") + url;
    }

    /**
     * GETs path with the given name/value pairs and hands the "data" list, read as elements of
     * itemType, to the callback on the main thread.
     */
    public static <T> void requestList(String path, String[] params, Class<T> itemType, final ListCallback<T> callback) {
        final Type listType = TypeToken.getParameterized(List.class, itemType).getType();
        CameraCookieRequest request = new CameraCookieRequest(BaseRequest.GET, BASE_URL + path, new BaseRequest.RequestCallback() {
            @Override
            public void onResponse(String payload) {
                List<T> list = null;
                try {
                    JsonObject answer = new Gson().fromJson(payload, JsonObject.class);
                    if (answer.get("error").getAsInt() == 0) {
                        list = new Gson().fromJson(answer.get("data"), listType);
                    }
                } catch (RuntimeException e) {
                    list = null;
                }
                if (list != null) {
                    callback.onList(list);
                } else {
                    callback.onError();
                }
            }

            @Override
            public void onFailure(RequestError error) {
                callback.onError();
            }
        });
        for (int i = 0; i + 1 < params.length; i += 2) {
            request.addParam(params[i], params[i + 1]);
        }
        HttpManager.executeRequest(request).enqueue();
    }
}
