/*
 * Boots the launcher activity under Robolectric and walks the chain of screens it opens. For each
 * screen it runs the main looper through four seconds of simulated time, then prints the class
 * name and every visible, non-empty text. It then builds the next activity the screen started,
 * stopping when a screen starts none. It does not extend BackendTest, so no stub server is started
 * here and the back end must already be listening.
 */
package com.fenbemex.goodmoney;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenbemex.goodmoney.Activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Starts the app in its host: the launcher (WelcomeActivity) under Robolectric, against the back end
 * already running on this machine, and prints each screen it goes through (README: "Start the app").
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        Activity screen = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        while (screen != null) {
            // Advancing the clock lets delayed posts, such as timers before moving on, run before
            // the screen is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            System.out.println("== " + screen.getClass().getSimpleName());
            print(screen.getWindow().getDecorView());
            // Only the first recorded start is followed; its intent must name a component, and
            // screens that keep starting each other never end the loop.
            Intent next = shadowOf(screen).getNextStartedActivity();
            screen = next == null ? null : Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }

    /**
     * Prints depth-first, so texts come out in view-tree order.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        // The instanceof check is part of the loop condition, so a leaf view runs no iterations.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
