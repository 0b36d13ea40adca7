package com.vellezo.videoconverter;

import android.content.Intent;
import android.view.View;

import java.io.File;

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
        Host.waitFor("the main screen", 10000, () -> activity.findViewById(R.id.btn_input).isEnabled()
                && ((android.view.ViewGroup) activity.findViewById(R.id.main_ad_layout)).getChildCount() > 0);
        View screen = activity.getWindow().getDecorView();
        Host.screenshot(screen, new File("target/main-screen.png"));
        System.out.println("Screenshot: target/main-screen.png");
        for (String text : Host.visibleTexts(screen)) {
            System.out.println("Screen: " + text);
        }
    }
}
