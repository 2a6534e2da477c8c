/*
 * Builds MainActivity from a launcher intent and checks that the first load is the default origin,
 * with a visible SplashView as the topmost child over the WebView.
 */
package com.garretec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import app.shell.SplashView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartLoadsTheCurrentOriginUnderTheSplash() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        String loaded = shadowOf(activity.webView).getLastLoadedUrl();
        // The trailing slash is stripped, so either form of the loaded URL passes.
        assertEquals("https://play.example", loaded.replaceAll("/$", ""));
        ViewGroup root = (ViewGroup) activity.webView.getParent();
        // The last child draws on top, so a SplashView here covers the page.
        View top = root.getChildAt(root.getChildCount() - 1);
        assertTrue(top instanceof SplashView);
        assertEquals(View.VISIBLE, top.getVisibility());
    }
}
