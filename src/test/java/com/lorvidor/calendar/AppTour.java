package com.lorvidor.calendar;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
        System.setProperty("location.city", System.getProperty("tour.city", "北京"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        View root = activity.getWindow().getDecorView();
        TabHost tabHost = find(root, TabHost.class);
        assertNotNull(tabHost);
        for (int i = 0; i < 3; i++) {
            tabHost.setCurrentTab(i);
            assertEquals(i, tabHost.getCurrentTab());
            settle();
            show("tab" + i, root);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                show("tab" + i + "-dialog", dialog.getWindow().getDecorView());
            }
        }
    }

    private static void settle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        }
    }

    private static void show(String name, View root) throws Exception {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        System.out.println("== " + name + ": " + String.join(" | ", texts));
        int width = 720, height = 1280;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("build.dir", "target"), "tour-" + name + ".png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("   saved " + out);
    }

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
