/*
 * A progress-spinner dialog whose show and dismiss are posted to the main thread's Handler, so
 * they can be called from any thread and run in the order posted. Show is skipped when the owning
 * Activity is already finishing. Dismiss does nothing unless the dialog is showing.
 */
package com.fenbemex.goodmoney.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

/**
 * 等待框；显示和关闭在任何线程都可调用
 */
public class WaitingDialog extends Dialog {

    private final Handler handler = new Handler(Looper.getMainLooper());

    public WaitingDialog(Context context) {
        super(context);
        // A window feature must be requested before setContentView, so this order is required.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(context));
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void show() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Context context = getContext();
                // The dialog's context may wrap the Activity, and unwrapping one level reaches it
                // for the finishing check. Any non-Activity context is shown without the check.
                if (context instanceof android.view.ContextThemeWrapper) {
                    context = ((android.view.ContextThemeWrapper) context).getBaseContext();
                }
                if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
                    WaitingDialog.super.show();
                }
            }
        });
    }

    @Override
    public void dismiss() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isShowing()) {
                    WaitingDialog.super.dismiss();
                }
            }
        });
    }

}
