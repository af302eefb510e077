/*
 * Uploads one file as a blocking multipart form POST on Ap's shared client, so it must run off the
 * main thread.
 */
package com.fenbemex.goodmoney.application;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 文件上传（multipart），返回服务器的应答文本，失败时返回 ""
 */
public class FileUploader {

    public static String uploadFile(File file, String url) {
        // The part is always named "file" and labelled image/jpeg. A missing or unreadable file
        // fails at send time and yields "".
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("image/jpeg"), file))
                .build();
        try (Response response = Ap.client.newCall(new Request.Builder().url(url).post(body).build()).execute()) {
            return response.isSuccessful() ? response.body().string() : "";
        } catch (Exception e) {
            return "";
        }
    }
}
