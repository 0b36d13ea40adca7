/*
 * Launches the app's launcher activity inside Robolectric through Host and waits until the main
 * screen is ready. It also provides the two view helpers the other examples share: a recursive
 * walk that gathers visible texts, and a capture of a view drawn into a bitmap and written as PNG.
 */
package com.vellezo.videoconverter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app in Robolectric, its host, through the manifest's launcher intent; saves a
 * screenshot of the main screen to target/main-screen.png and prints its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host.prepare(true);
        Intent launcher = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        final MainActivity activity = Host.launch(launcher);
        // Ready means the input button is enabled and the ad layout holds at least one child; the
        // wait is capped at 10 s.
        Host.waitFor("the main screen", 10000, () -> activity.findViewById(R.id.btn_input).isEnabled()
                && ((ViewGroup) activity.findViewById(R.id.main_ad_layout)).getChildCount() > 0);
        View screen = activity.getWindow().getDecorView();
        screenshot(screen, new File("target/main-screen.png"));
        System.out.println("Screenshot: target/main-screen.png");
        for (String text : visibleTexts(screen)) {
            System.out.println("Screen: " + text);
        }
    }

    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<String>();
        // Only this view's own visibility is checked; an invisible or gone view skips its whole
        // subtree, even children that are set visible themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Empty texts are skipped, and texts come out in depth-first order, each parent before its
        // children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    public static void screenshot(View view, File png) throws Exception {
        // createBitmap throws for a zero width or height, so the view must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
