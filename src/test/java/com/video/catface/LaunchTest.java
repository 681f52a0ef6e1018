/*
 * Starts the splash screen on Robolectric's paused main looper and advances the clock by hand.
 * Nothing may be launched at 900 ms, but by 1100 ms the menu has been started and the splash is
 * finishing. The menu is then built from that same intent, and its whole view tree is dumped to
 * standard output.
 */
package com.video.catface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app starts from its launcher, and the splash hands over to the menu after 1 s.
 * Also the README's "start the app" command: prints the views of the menu it ends up on.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void splashOpensMenuAfterOneSecondAndFinishes() throws Exception {
        ActivityController<PlashActivity> splash = Robolectric.buildActivity(PlashActivity.class).setup();
        // The main looper is paused in Robolectric tests, so a delayed post runs only when idleFor
        // moves the clock past it; at 900 ms the 1 s hand-over must still be waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertTrue(shadowOf(splash.get()).peekNextStartedActivity() == null);

        // 200 ms more puts the clock at 1100 ms, past the 1 s mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = menu.getWindow().getDecorView();
        print(root, "");
    }

    /**
     * Prints depth-first, parent before children, indenting two spaces per level; any visibility
     * other than VISIBLE, including INVISIBLE, is marked hidden.
     */
    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight()
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
