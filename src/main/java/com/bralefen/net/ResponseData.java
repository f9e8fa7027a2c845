/*
 * Copies a finished OkHttp response into plain fields, so status, headers and body can be read
 * after the connection is released.
 */
package com.bralefen.net;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The outcome of HttpManager.executeSync: status, headers and the whole body, read at once (the
 * response is closed here).
 */
public class ResponseData {
    private final int code;
    private final okhttp3.Headers headers;
    private final byte[] body;

    public ResponseData(Response response) throws IOException {
        code = response.code();
        headers = response.headers();
        ResponseBody responseBody = response.body();
        try {
            // bytes() reads the whole body into memory; a missing body becomes an empty array.
            body = responseBody == null ? new byte[0] : responseBody.bytes();
        } finally {
            // Closing in finally releases the connection even when reading the body throws.
            response.close();
        }
    }

    public int getCode() {
        return code;
    }

    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    public String getHeader(String name) {
        return headers.get(name);
    }

    public byte[] getBytes() {
        return body;
    }

    public String getString() {
        // Decodes as UTF-8, whatever charset the response declares.
        return new String(body, java.nio.charset.StandardCharsets.UTF_8);
    }
}
