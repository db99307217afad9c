/*
 * Posts form-encoded parameters through one OkHttp client and hands the outcome back on the main
 * thread. post() turns the map into a FormBody and enqueues the call on OkHttp's own threads. Each
 * of the two OkHttp callbacks then forwards its result through the Handler made in the
 * constructor, so ApiCallback methods may touch views directly.
 */
package com.w38s.helpers;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends the given parameters as a form POST and answers on the main thread: onSuccess with the
 * body of a 2xx reply, onError with the message of a failed call or of any other status.
 */
public class ApiClient {
    /**
     * Static, so every ApiClient shares one client and with it one connection pool.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private final Handler handler;

    public ApiClient(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    public void post(String url, Map<String, String> params, final ApiCallback callback) {
        FormBody.Builder body = new FormBody.Builder();
        // Each map entry becomes one form field; an empty map posts an empty body.
        for (Map.Entry<String, String> param : params.entrySet()) {
            body.add(param.getKey(), param.getValue());
        }
        Request request = new Request.Builder().url(url).post(body.build()).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                handler.post(() -> callback.onError(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read, the status captured and the response closed here, on the
                // OkHttp thread, before posting, so no network reading happens on the main thread.
                final String text = response.body().string();
                final boolean ok = response.isSuccessful();
                final String status = response.code() + " " + response.message();
                response.close();
                handler.post(() -> {
                    if (ok) {
                        callback.onSuccess(text);
                    } else {
                        callback.onError(status);
                    }
                });
            }
        });
    }

    public interface ApiCallback {
        void onSuccess(String body);

        void onError(String message);
    }
}
