package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for the OkHttpUtils HTTP helper (not served by any registry), handing on to okhttp3:
 * post().url(u).addParams(k, v)...build(), timeouts in ms, then execute(callback). The form is
 * posted off the main thread; the callback runs on the main thread, onResponse for a 2xx answer,
 * onError otherwise.
 */
public class OkHttpUtils {

    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }

    public static class PostFormBuilder {
        private String url;
        private final FormBody.Builder form = new FormBody.Builder();

        public PostFormBuilder url(String url) {
            this.url = url;
            return this;
        }

        public PostFormBuilder addParams(String key, String value) {
            form.add(key, value);
            return this;
        }

        public RequestCall build() {
            return new RequestCall(new Request.Builder().url(url).post(form.build()).build());
        }
    }

    public static class RequestCall {
        private final Request request;
        /**
         * Each call builds its own OkHttpClient, while OkHttpUtils starts from one shared client.
         */
        private final OkHttpClient.Builder client = new OkHttpClient.Builder();

        RequestCall(Request request) {
            this.request = request;
        }

        public RequestCall writeTimeOut(long ms) {
            client.writeTimeout(ms, TimeUnit.MILLISECONDS);
            return this;
        }

        public RequestCall connTimeOut(long ms) {
            client.connectTimeout(ms, TimeUnit.MILLISECONDS);
            return this;
        }

        public RequestCall readTimeOut(long ms) {
            client.readTimeout(ms, TimeUnit.MILLISECONDS);
            return this;
        }

        public void execute(final StringCallback callback) {
            final Handler main = new Handler(Looper.getMainLooper());
            client.build().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(final Call call, final IOException e) {
                    // The id is always 0, whereas OkHttpUtils passes the id given to the request
                    // builder.
                    main.post(() -> callback.onError(call, e, 0));
                }

                @Override
                public void onResponse(final Call call, Response response) {
                    try (Response answer = response) {
                        final String body = answer.body().string();
                        if (answer.isSuccessful()) {
                            main.post(() -> callback.onResponse(body, 0));
                        } else {
                            onFailure(call, new IOException("HTTP " + answer.code()));
                        }
                    } catch (IOException e) {
                        onFailure(call, e);
                    }
                }
            });
        }
    }
}
