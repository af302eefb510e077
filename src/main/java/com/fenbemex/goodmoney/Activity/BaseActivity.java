/*
 * Base screen that registers every activity with ActivityStackManager when it is created and
 * removes it when it is destroyed. Subclasses must call super in both onCreate and onDestroy.
 */
package com.fenbemex.goodmoney.Activity;

import android.app.Activity;
import android.os.Bundle;

import com.fenbemex.goodmoney.application.ActivityStackManager;

/**
 * 所有界面的基类：登记到界面栈，不设置内容
 */
public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStackManager.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        ActivityStackManager.getInstance().removeActivity(this);
        super.onDestroy();
    }
}
