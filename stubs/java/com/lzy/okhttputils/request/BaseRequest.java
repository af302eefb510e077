/*
 * Replacement (stubs/): an okhttputils request: form parameters, a tag, and an asynchronous
 * execute whose callback runs on the main thread.
 */
package com.lzy.okhttputils.request;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okhttputils.cache.CacheMode;
import com.lzy.okhttputils.callback.StringCallback;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class BaseRequest {

    private final OkHttpClient client;
    private final String url;
    private final boolean post;
    private final Map<String, String> params = new LinkedHashMap<String, String>();
    private Object tag;

    public BaseRequest(OkHttpClient client, String url, boolean post) {
        this.client = client;
        this.url = url;
        this.post = post;
    }

    public BaseRequest params(String key, String value) {
        params.put(key, value);
        return this;
    }

    public BaseRequest tag(Object tag) {
        this.tag = tag;
        return this;
    }

    /**
     * The key is ignored and nothing is cached, whereas the library stores responses under it for
     * its cache modes.
     */
    public BaseRequest cacheKey(String key) {
        return this;
    }

    /**
     * The mode is ignored too, so every call goes to the network.
     */
    public BaseRequest cacheMode(CacheMode mode) {
        return this;
    }

    public void execute(final StringCallback callback) {
        Request.Builder builder = new Request.Builder().tag(tag);
        if (post) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                form.add(entry.getKey(), entry.getValue());
            }
            builder.url(url).post(form.build());
        } else {
            HttpUrl.Builder query = HttpUrl.parse(url).newBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                query.addQueryParameter(entry.getKey(), entry.getValue());
            }
            builder.url(query.build());
        }
        final Handler main = new Handler(Looper.getMainLooper());
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(call, null, e);
                    }
                });
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                String text;
                try {
                    text = response.body().string();
                } catch (final IOException e) {
                    onFailure(call, e);
                    return;
                }
                final String body = text;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (response.isSuccessful()) {
                            callback.onSuccess(body, call, response);
                        } else {
                            callback.onError(call, response, new IOException("HTTP " + response.code()));
                        }
                    }
                });
            }
        });
    }
}
