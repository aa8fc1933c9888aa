/*
 * Walks the app's start-up chain one screen at a time: each started activity is built from its
 * intent, given time to settle, printed and drawn to a PNG, and each started service is created.
 * The next activity is sought on the current screen and then on the application, because services
 * start screens from the application context. A three-second deadline resets whenever a new screen
 * appears, and the walk ends once it passes with nothing new. The backend is stopped on the way
 * out whether or not the walk fails.
 */
package com.selrilio.feedfinder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host does: the backend stand-in, then the manifest's launcher under
 * Robolectric, and every screen or service the app asks for, until a screen waits for the user.
 * Each screen's class and visible texts are printed and its picture saved under target/screens/.
 * Run with: mvn -B -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        TestSupport.startBackend();
        try {
            Activity screen = show(Robolectric.buildActivity(SplashScreenActivity.class).setup().get());
            long end = System.currentTimeMillis() + 3000;
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                if (service != null) {
                    System.out.println("service " + service.getComponent().getClassName());
                    // Only create() is called, so the service's onCreate runs but not
                    // onStartCommand.
                    Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service).create();
                }
                Intent next = shadowOf(screen).getNextStartedActivity();
                if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next != null) {
                    Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    screen = show(Robolectric.buildActivity(type, next).setup().get());
                    end = System.currentTimeMillis() + 3000;
                } else if (System.currentTimeMillis() > end) {
                    System.out.println("waiting for the user on " + screen.getClass().getSimpleName());
                    return;
                }
                // The short sleep gives background threads time to reach the backend and post
                // their results before the next idle.
                Thread.sleep(50);
            }
        } finally {
            TestSupport.stopBackend();
        }
    }

    private static Activity show(Activity activity) throws Exception {
        // Twenty rounds of idling with 25 ms sleeps, about half a second, let work from background
        // threads land before the screen is captured.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("screen " + activity.getClass().getName());
        printTexts(root);
        File dir = new File("target/screens");
        dir.mkdirs();
        // createBitmap needs a laid-out root with nonzero width and height, otherwise it throws.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream(new File(dir, activity.getClass().getSimpleName() + ".png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return activity;
    }

    private static void printTexts(View view) {
        // A view that is not shown hides its whole subtree, so returning here skips every child
        // too.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
