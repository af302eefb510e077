/*
 * Single shared registry of open activities: callers register and unregister them, and
 * finishAllActivities closes every one still registered.
 */
package com.fenbemex.goodmoney.application;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 打开着的界面，用于一次关闭全部
 */
public class ActivityStackManager {

    private static final ActivityStackManager instance = new ActivityStackManager();
    private final List<Activity> activities = new ArrayList<Activity>();

    public static ActivityStackManager getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public void finishAllActivities() {
        // Iterates a copy, so a removeActivity call arriving during the loop cannot throw
        // ConcurrentModificationException.
        for (Activity activity : new ArrayList<Activity>(activities)) {
            activity.finish();
        }
        activities.clear();
    }
}
