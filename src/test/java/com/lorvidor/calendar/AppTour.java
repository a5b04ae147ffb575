/*
 * Drives the app step by step without assertions beyond a few sanity checks. After each step it
 * lets the paused looper and the real-time background fetches settle, then dumps the screen. On a
 * first run it confirms the location explanation, grants the permissions on the shadow application
 * and feeds a RESULT_OK back into the activity, so the located city gets captured too. Every
 * capture is logged as the visible texts and rendered at a fixed size.
 */
package com.lorvidor.calendar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.lorvidor.calendar.util.Permissions;
import com.pomelo.weather.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * The start command (see README): launches CalendarApp and MainActivity under Robolectric with the
 * stub server running, shows each tab, prints each screen's visible texts and saves a PNG of each
 * under target/. Run with: mvn -B test -Dtest=AppTour
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppTour {

    @Test
    public void tour() throws Exception {
        TestServer.start();
        // The stubbed location answers with the location.city system property; tour.city overrides
        // the default city for this run.
        System.setProperty("location.city", System.getProperty("tour.city", "北京"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // With the looper paused, nothing posted during setup has run yet; settle lets it and the
        // background fetches finish before the tab host is searched and captured.
        settle();
        View root = activity.getWindow().getDecorView();
        TabHost tabHost = find(root, TabHost.class);
        assertNotNull(tabHost);
        show("tab0", root);

        // First run: the weather tab explains why it needs the location, the Permissions screen
        // grants it, and the located city is saved and shown.
        Dialog explanation = showDialogs("tab0");
        // The explanation is null when no open dialog has a confirm button, and the tour then goes
        // straight to the other tabs.
        if (explanation != null) {
            explanation.findViewById(R.id.dialog_confirm).performClick();
            // Confirming starts the Permissions screen for a result. The grant is applied to the
            // shadow application before the result is delivered, so the app's own permission check
            // passes when it resumes.
            Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity.getApplication()).grantPermissions(Permissions.PERMISSIONS);
            // Pausing before delivering the result follows the real order: the activity is covered
            // by the Permissions screen, receives its result and then resumes.
            controller.pause();
            shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
            controller.resume();
            settle();
            show("tab0-located", root);
        }
        // Only tabs 1 and 2 are visited here, because tab 0 was already captured above.
        for (int i = 1; i < 3; i++) {
            tabHost.setCurrentTab(i);
            assertEquals(i, tabHost.getCurrentTab());
            settle();
            show("tab" + i, root);
        }
        // Captures whatever dialogs remain open at the end of the tour.
        showDialogs("end");
    }

    /** Shows each dialog still open and returns the location explanation, if it is one of them. */
    private static Dialog showDialogs(String name) throws Exception {
        // Dialogs are numbered only among those still showing, so the file names stay consecutive.
        // If several dialogs have a confirm button, the last one wins.
        Dialog explanation = null;
        int n = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                show(name + "-dialog" + (++n), dialog.getWindow().getDecorView());
                if (dialog.findViewById(R.id.dialog_confirm) != null) {
                    explanation = dialog;
                }
            }
        }
        return explanation;
    }

    /** Lets the main looper and the app's background fetches (in real time) run their course. */
    private static void settle() throws InterruptedException {
        // Each of the ten rounds sleeps 100 ms of real time and then advances the paused looper by
        // 500 ms. Background threads get about one second of wall time, and posted UI delays get
        // five simulated seconds.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        }
    }

    private static void show(String name, View root) throws Exception {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        System.out.println("== " + name + ": " + String.join(" | ", texts));
        // Measuring and laying out exactly at 720×1280 before drawing gives every PNG the same
        // size, whatever the simulated display is.
        int width = 720, height = 1280;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Files go to build.dir, or target by default, as tour-<name>.png; a file with the same
        // name is overwritten.
        File out = new File(System.getProperty("build.dir", "target"), "tour-" + name + ".png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("   saved " + out);
    }

    /**
     * Skips a non-visible view together with its whole subtree. Non-empty texts are listed in
     * pre-order with newlines flattened, so each screen logs on one line.
     */
    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * A depth-first search that checks the view itself before its children and returns the first
     * instance of type, or null if there is none.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
