/*
 * Drives MainActivity's start-up update check under Robolectric. Each test copies the update JSON,
 * the holiday file and the APK from the shipped stubs into a temporary folder, points the shared
 * stub server there, and then rewrites or deletes those copies to steer what the app fetches.
 * start() builds a fresh activity and idles the main looper so the background task's result is
 * delivered. The assertions then read AdConfig, the app's holiday data file, the shown dialogs,
 * toasts and started intents. AdConfig's static preferences are cleared before each test, so one
 * test's answers never leak into the next.
 */
package com.lorvidor.calendar;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.lorvidor.calendar.ad.AdConfig;
import com.lorvidor.calendar.util.CommonUtils;
import com.pomelo.weather.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The update check at start (MainActivity.UpdateTask) against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Paths relative to a data directory, host first, so one string names both the shipped stub
     * file under TestServer.DATA and its per-test copy under data.
     */
    private static final String UPDATE = "static.updates.example/static/wifi/com.pomelo.weather.json";
    private static final String HOLIDAY = "static.calendar.example/static/wifi/holiday.json";
    private static final String APK = "static.updates.example/static/wifi/calendar.apk";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File data;
    private Application app;
    private File holiday;

    @Before
    public void setUp() throws Exception {
        data = tmp.newFolder("data");
        // Only these three files are copied, so tests can rewrite or delete what is served without
        // touching the shipped stubs.
        for (String path : new String[]{UPDATE, HOLIDAY, APK}) {
            write(new File(data, path), read(new File(TestServer.DATA, path)));
        }
        // Must follow start(), which resets the data directory to TestServer.DATA on every call.
        TestServer.start().setDataDir(data);
        // background tasks run at once; their results arrive when the main looper idles
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // AdConfig keeps the preferences of the first application it saw: bind it to this one
        Field prefs = AdConfig.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        // A static field, so the target object passed to set is null as well as the new value;
        // init below runs with the field empty.
        prefs.set(null, null);
        app = RuntimeEnvironment.getApplication();
        AdConfig.init(app);
        // The holiday file as the app stores it in its own data area, compared against the served
        // copy after a download.
        holiday = CommonUtils.getDataFile(app, "data/holiday.json");
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Always reads the untouched shipped JSON, so each serve(shipped().put(...)) changes only the
     * keys it names, whatever an earlier step served.
     */
    private JSONObject shipped() throws Exception {
        return new JSONObject(read(new File(TestServer.DATA, UPDATE)));
    }

    private void serve(JSONObject json) throws Exception {
        write(new File(data, UPDATE), json.toString());
    }

    /**
     * Each call builds a new activity without destroying the previous one; idling lets the posted
     * update result run before the caller asserts.
     */
    private MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return a;
    }

    /**
     * Finds the update offer by its title prefix among all dialogs ever shown, skipping dismissed
     * ones; null when none is showing.
     */
    private static AlertDialog updateDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()
                    && String.valueOf(shadowOf((AlertDialog) d).getTitle()).startsWith("发现新版本")) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    private static Intent nextInstallIntent(MainActivity a) {
        Intent i;
        // Drains the queue of started activities, discarding any non-VIEW intents before the
        // install intent; a second call only sees intents started after the first.
        while ((i = shadowOf(a).getNextStartedActivity()) != null) {
            if (Intent.ACTION_VIEW.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void updateJsonSetsAdConfigAndDownloadsHolidayFile() throws Exception {
        start();
        // Expected values come from the shipped update JSON, which start() fetches and stores
        // through AdConfig.
        assertEquals("stub-gdt-app", AdConfig.getAppId());
        assertEquals("stub-gdt-native", AdConfig.getNativeExpressPosId());
        assertEquals("stub-tt-300x75", AdConfig.getTtBanner300x75Id());
        assertEquals("http://m.redpacket.example/stub", AdConfig.getRedUrl());
        assertEquals(2026, AdConfig.getHolidayYear());
        assertEquals(1, AdConfig.getHolidayVersion());
        assertTrue(AdConfig.isHasHolidayNew());
        assertEquals(read(new File(data, HOLIDAY)), read(holiday));
        assertTrue(AdConfig.isHolidayNewDownloaded());
    }

    @Test
    public void holidayFileIsKeptRefetchedOrDeletedByTheRules() throws Exception {
        String served = read(new File(data, HOLIDAY));
        start();
        // next start: the downloaded file stays as it is
        write(holiday, "{\"kept\":1}");
        start();
        assertEquals("{\"kept\":1}", read(holiday));
        // a file that no longer parses is fetched again
        write(holiday, "broken");
        start();
        assertEquals(served, read(holiday));
        // a newer holidayYear drops the file and fetches it again
        write(holiday, "{\"old\":1}");
        // 2027 is above the shipped holidayYear of 2026 (asserted in the test above), which
        // triggers the drop and refetch.
        serve(shipped().put("holidayYear", 2027));
        start();
        assertEquals(served, read(holiday));
        // hasHolidayNew 0: deleted, with the cache
        File cached = new File(app.getCacheDir(), "c.tmp");
        write(cached, "x");
        serve(shipped().put("holidayYear", 2027).put("hasHolidayNew", 0));
        start();
        assertFalse(holiday.exists());
        assertFalse(cached.exists());
        assertFalse(AdConfig.isHolidayNewDownloaded());
        // holidayVersion below the app's versionCode (1): deleted even with hasHolidayNew
        write(holiday, served);
        // Set by hand so the assertion below proves the flag is cleared by the delete, not merely
        // left unset.
        AdConfig.setHolidayNewDownloaded(true);
        serve(shipped().put("holidayYear", 2027).put("holidayVersion", 0));
        start();
        assertFalse(holiday.exists());
        assertFalse(AdConfig.isHolidayNewDownloaded());
    }

    @Test
    public void newerVersionDialogUpdateDownloadsApkAndStartsInstall() throws Exception {
        MainActivity a = start();
        AlertDialog d = updateDialog();
        assertNotNull(d);
        // The title is the prefix updateDialog matches plus the version name from the served JSON.
        assertEquals("发现新版本1.1", shadowOf(d).getTitle().toString());
        assertEquals(shipped().getString("content"), shadowOf(d).getMessage().toString());
        assertEquals(View.VISIBLE, d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // The positive button starts the download; the looper idle delivers its result before the
        // asserts.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(d.isShowing());
        // The downloaded APK must match the served copy byte for byte, as text.
        assertEquals(read(new File(data, APK)), read(CommonUtils.getDataFile(app, "update/calendar.apk")));
        Intent i = nextInstallIntent(a);
        assertNotNull(i);
        assertEquals("application/vnd.android.package-archive", i.getType());
        // The install intent carries a FileProvider content URI for the stored APK rather than a
        // file path, with read permission granted below.
        assertEquals(Uri.parse("content://com.pomelo.weather.fileprovider/update/calendar.apk"), i.getData());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void apkNotFoundShowsFailureAndInstallsNothing() throws Exception {
        // Removing the served APK makes the download fail while the update JSON still offers a
        // newer version.
        new File(data, APK).delete();
        MainActivity a = start();
        updateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(app.getString(R.string.update_download_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(CommonUtils.getDataFile(app, "update/calendar.apk").exists());
        assertNull(nextInstallIntent(a));
    }

    @Test
    public void forcedUpdateHasNoCancelAndCurrentVersionNoDialog() throws Exception {
        serve(shipped().put("isforce", 1));
        start();
        // isforce 1 hides the cancel button; the dialog is dismissed next so the later
        // updateDialog() call cannot find this one.
        assertEquals(View.GONE, updateDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        updateDialog().dismiss();
        // Version 1 equals the app's versionCode (1), so no offer is shown.
        serve(shipped().put("version", 1));
        start();
        assertNull(updateDialog());
    }

    @Test
    public void noUpdateJsonChangesNothing() throws Exception {
        // With no update JSON the app keeps its defaults: the app id from resources, holiday year
        // 2022, no new holiday file, and an untouched local holiday file.
        new File(data, UPDATE).delete();
        write(holiday, "{\"kept\":1}");
        start();
        assertEquals(app.getString(R.string.gdtadappId_calendar), AdConfig.getAppId());
        assertEquals(2022, AdConfig.getHolidayYear());
        assertFalse(AdConfig.isHasHolidayNew());
        assertEquals("{\"kept\":1}", read(holiday));
        assertNull(updateDialog());
    }
}
