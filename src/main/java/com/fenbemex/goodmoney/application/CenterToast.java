/*
 * Shows a short centred toast from any thread through ToastUtils.
 */
package com.fenbemex.goodmoney.application;

/**
 * 屏幕中间显示的吐司
 */
public class CenterToast {

    public static void showCenterToast(String text) {
        ToastUtils.show(text, true);
    }
}
