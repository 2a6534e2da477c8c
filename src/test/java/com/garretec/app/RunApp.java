/*
 * Builds MainActivity, prints the URL its WebView loaded, and then prints the visible view tree
 * with sizes and texts. Finally it draws the whole window into a bitmap and writes it to
 * target/screenshot.png.
 */
package com.garretec.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Not a test (no Surefire pattern matches it): `mvn -q test -Dtest=RunApp` starts the app, prints what it shows, renders target/screenshot.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("WebView loaded " + shadowOf(activity.webView).getLastLoadedUrl());
        View window = activity.getWindow().getDecorView();
        print(window, "");

        // The width and height come from the layout done during setup(); a zero size would make
        // createBitmap throw IllegalArgumentException.
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        File out = new File("target/screenshot.png");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("screenshot " + shot.getWidth() + "x" + shot.getHeight() + " -> " + out.getAbsolutePath());
    }

    private static void print(View v, String indent) {
        // An invisible or gone view is skipped together with all its children, so only what is on
        // screen is listed.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + " " + v.getWidth() + "x" + v.getHeight() + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Each level of depth adds two spaces of indent.
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + "  ");
        }
    }
}
