package com.bralefen.net;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Handle returned by HttpManager.executeRequest: the request and its call, not yet run.
 * enqueue() runs it on OkHttp's threads and hands the answer to the request.
 */
public class RequestResult {
    private BaseRequest request;
    private Call call;

    public void setRequest(BaseRequest request) {
        this.request = request;
    }

    public void setCall(Call call) {
        this.call = call;
    }

    public BaseRequest getRequest() {
        return request;
    }

    public void enqueue() {
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                request.onFailure(e);
            }

            @Override
            public void onResponse(Call c, Response response) {
                try {
                    request.onResponse(response);
                } finally {
                    response.close();
                }
            }
        });
    }

    public void cancel() {
        call.cancel();
    }
}
