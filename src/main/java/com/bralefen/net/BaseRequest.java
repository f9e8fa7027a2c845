package com.bralefen.net;

import android.os.Handler;
import android.os.Looper;

import com.bralefen.net.body.ProgressRequestBody;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One HTTP request for HttpManager: method (0 GET, 1 POST), url, parameters, headers, files or
 * byte data for a multipart POST, and a tag. The answer arrives in onResponse on the network
 * thread; subclasses read it and report to the callback on the UI thread.
 */
public class BaseRequest {
    public static final int GET = 0;
    public static final int POST = 1;

    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

    public interface RequestCallback {
        void onResponse(String payload);

        void onFailure(RequestError error);
    }

    int method;
    private final String url;
    private final RequestCallback requestCallback;
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, File> files = new LinkedHashMap<>();
    private final Map<String, byte[]> byteData = new LinkedHashMap<>();
    private ProgressRequestBody.ProgressListener progressListener;
    private Object tag;

    public BaseRequest(int method, String url, RequestCallback callback) {
        this.method = method;
        this.url = url;
        this.requestCallback = callback;
    }

    public String getUrl() {
        return url;
    }

    public void addParam(String name, String value) {
        params.put(name, value);
    }

    public void addFile(String name, File file, ProgressRequestBody.ProgressListener listener) {
        files.put(name, file);
        progressListener = listener;
    }

    public void addByteData(String name, byte[] data) {
        byteData.put(name, data);
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void removeHeader(String name) {
        headers.remove(name);
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    /** The parameters in URL form, "?k=v&k2=v2" ("&..." when the url already has a query), or "". */
    public String getParamsString() {
        if (params.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            sb.append(sb.length() == 0 ? (url.contains("?") ? '&' : '?') : '&');
            sb.append(encode(e.getKey())).append('=').append(encode(e.getValue()));
        }
        return sb.toString();
    }

    public Headers getHeaders() {
        return Headers.of(headers);
    }

    public boolean hasFiles() {
        return !files.isEmpty();
    }

    public boolean hasByteData() {
        return !byteData.isEmpty();
    }

    public RequestBody getMultipartBody() {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> e : params.entrySet()) {
            builder.addFormDataPart(e.getKey(), e.getValue());
        }
        for (Map.Entry<String, File> e : files.entrySet()) {
            builder.addFormDataPart(e.getKey(), e.getValue().getName(),
                    new ProgressRequestBody(OCTET_STREAM, e.getValue(), progressListener));
        }
        for (Map.Entry<String, byte[]> e : byteData.entrySet()) {
            builder.addFormDataPart(e.getKey(), e.getKey(), RequestBody.create(OCTET_STREAM, e.getValue()));
        }
        return builder.build();
    }

    public RequestBody getFormBody() {
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            builder.add(e.getKey(), e.getValue());
        }
        return builder.build();
    }

    /** Sends this request again, with the headers it holds now. */
    public void retry() {
        HttpManager.executeRequest(this).enqueue();
    }

    /** Called on the network thread with the raw response; the body is left for subclasses. */
    public void onResponse(Response response) {
    }

    /** Called on the network thread when the request could not be sent or answered. */
    public void onFailure(IOException e) {
        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (requestCallback != null) {
                    requestCallback.onFailure(new RequestError(String.valueOf(e.getMessage()), -1));
                }
            }
        });
    }

    public void postOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }
}
