/*
 * Carries a failure message and a numeric code; BaseRequest reports code -1 when a request could
 * not be sent or answered.
 */
package com.bralefen.net;

public class RequestError {
    private final String message;
    private final int code;

    public RequestError(String message, int code) {
        this.message = message;
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }
}
