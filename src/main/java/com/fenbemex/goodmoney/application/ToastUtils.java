/*
 * Posts each toast to the main looper, so callers on any thread can use it. The toast uses Ap's
 * application context, which exists only after Ap.onCreate.
 */
package com.fenbemex.goodmoney.application;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 吐司提示，任何线程都可调用
 */
public class ToastUtils {

    public static void showToast(final String text) {
        show(text, false);
    }

    static void show(final String text, final boolean center) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(Ap.getInstance(), text, Toast.LENGTH_SHORT);
                if (center) {
                    toast.setGravity(android.view.Gravity.CENTER, 0, 0);
                }
                toast.show();
            }
        });
    }
}
