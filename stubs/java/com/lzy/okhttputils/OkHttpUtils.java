/*
 * Replacement (stubs/): the okhttputils request helper, over the real okhttp3.
 * Only the members the app calls: post/get, params, tag, cacheKey, cacheMode, execute.
 */
package com.lzy.okhttputils;

import com.lzy.okhttputils.request.BaseRequest;

import okhttp3.OkHttpClient;

public class OkHttpUtils {

    static final OkHttpClient client = new OkHttpClient();

    public static BaseRequest post(String url) {
        return new BaseRequest(client, url, true);
    }

    public static BaseRequest get(String url) {
        return new BaseRequest(client, url, false);
    }
}
