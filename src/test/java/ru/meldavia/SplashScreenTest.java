/*
 * Robolectric tests of SplashScreen's start flow. After a two-second delay it asks for the config,
 * then opens GridChannel, offers an update or reports an error. System proxy properties route the
 * app's HTTP through a MockWebServer, so each test queues the config body and, where an update is
 * clicked, the APK body. awaitDialog and awaitStarted pump the looper with Launch.step, because
 * responses arrive on other threads. setUp and tearDown bracket each test with the proxy and
 * remove any downloaded APK.
 */
package ru.meldavia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import ru.meldavia.customcomponents.Utils;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    /**
     * The two %s placeholders fill the version list and urgentUpdate. Here 1.4 in the list opens
     * GridChannel and 1.3 shows WhatNew, and 61 seconds gives GridChannelTest a 0 h 1 min
     * countdown.
     */
    static final String CONFIG = "{\"version\":[\"%s\"],\"urgentUpdate\":%s,\"link_app\":\"http://tv-config.example/andr/update.apk\","
            + "\"whatNew\":{\"title_new\":\"Новое\",\"description_new\":\"Что изменилось\",\"items_new\":[\"a\",\"b\",\"c\"]},"
            + "\"link_streem\":\"http://tv-config.example/live.m3u8\",\"timerStartNexProgramm\":61}";
    static final File APK = new File("/mnt/sdcard/Download/update.apk");

    private final MockWebServer server = new MockWebServer();
    private SplashScreen splash;

    @Before
    public void setUp() throws Exception {
        server.start();
        // With the proxy set, the request line carries the full URL, which the asserts compare.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getPort());
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
        // Deleting the two parent folders only succeeds when they are empty, so folders that hold
        // other files stay.
        APK.delete();
        APK.getParentFile().delete();
        APK.getParentFile().getParentFile().delete();
    }

    private void start(String body) {
        server.enqueue(new MockResponse().setBody(body));
        splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    private Dialog awaitDialog(Dialog previous) throws Exception {
        // Up to 200 steps of about 50 ms each, roughly ten seconds, until a dialog other than
        // previous appears.
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == previous; i++) {
            Launch.step();
        }
        return ShadowDialog.getLatestDialog();
    }

    private Intent awaitStarted() throws Exception {
        Intent started = null;
        // getNextStartedActivity removes the intent it returns, so each started activity is seen
        // once.
        for (int i = 0; i < 200 && (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null; i++) {
            Launch.step();
        }
        return started;
    }

    private void click(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startAsksConfigAfterSplash() throws Exception {
        server.enqueue(new MockResponse().setBody(String.format(CONFIG, "1.4", false)));
        Robolectric.buildActivity(SplashScreen.class).setup();
        DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        assertEquals(metrics.widthPixels, Utils.WIDTH);
        assertEquals(metrics.heightPixels, Utils.HEIGHT);
        assertEquals(metrics.density, Utils.density, 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // There is no request after one second, because the splash delay is still running.
        assertEquals(0, server.getRequestCount());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The URL carries 1.4 before any config has arrived, so that value comes from the app
        // itself.
        assertEquals("GET http://tv-config.example/andr/chas-online-json-1.4.php HTTP/1.1",
                server.takeRequest(5, TimeUnit.SECONDS).getRequestLine());
    }

    @Test
    public void leavingSplashDropsTheRequest() throws Exception {
        // Destroyed before the delay ends, the splash never sends the request.
        Robolectric.buildActivity(SplashScreen.class).setup().destroy();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));

        // The one-second header delay keeps the request in flight while the activity is destroyed,
        // and the late response must start nothing and show no dialog.
        server.enqueue(new MockResponse().setBody(String.format(CONFIG, "1.4", false)).setHeadersDelay(1, TimeUnit.SECONDS));
        ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class).setup();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        server.takeRequest();
        controller.destroy();
        assertNull(awaitStarted());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void currentVersionOpensGridChannel() throws Exception {
        String config = String.format(CONFIG, "1.4", false);
        start(config);
        Intent started = awaitStarted();
        assertEquals(GridChannel.class.getName(), started.getComponent().getClassName());
        // The config is passed on byte for byte under the empty extra key that GridChannel reads.
        assertArrayEquals(config.getBytes(), started.getByteArrayExtra(""));
        Launch.step();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void oldVersionShowsWhatNew() throws Exception {
        start(String.format(CONFIG, "1.3", false));
        Dialog dialog = awaitDialog(null);
        assertEquals("Новое", Launch.text(dialog, android.support.v7.appcompat.R.id.alertTitle));
        // The items follow the description, each on its own line after a dash, separated by
        // semicolons, with none after the last.
        assertEquals("Что изменилось\n-a;\n-b;\n-c", Launch.text(dialog, android.R.id.message));
        assertEquals(splash.getString(R.string.update), ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).getText());
        assertEquals(splash.getString(R.string.nah), ((AlertDialog) dialog).getButton(Dialog.BUTTON_NEGATIVE).getText());
    }

    @Test
    public void nahOpensGridChannelUnlessUrgent() throws Exception {
        start(String.format(CONFIG, "1.3", false));
        click(awaitDialog(null), Dialog.BUTTON_NEGATIVE);
        assertEquals(GridChannel.class.getName(), awaitStarted().getComponent().getClassName());

        // The first run's dialog is kept so that awaitDialog waits for the second run's own
        // dialog.
        Dialog first = ShadowDialog.getLatestDialog();
        start(String.format(CONFIG, "1.3", true));
        click(awaitDialog(first), Dialog.BUTTON_NEGATIVE);
        // With urgentUpdate true, declining closes the splash and starts nothing.
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void updateInstallsOnlyThisAppSigned() throws Exception {
        start(String.format(CONFIG, "1.3", false));
        // Queued behind the config response, these 5000 zero bytes are the downloaded APK.
        server.enqueue(new MockResponse().setBody(new okio.Buffer().write(new byte[5000])));
        click(awaitDialog(null), Dialog.BUTTON_POSITIVE);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.download), Launch.text(progress, android.R.id.message));
        for (int i = 0; i < 200 && progress.isShowing(); i++) {
            Launch.step();
        }
        // The first request taken is the config; the second must be the APK link.
        server.takeRequest();
        assertEquals("GET http://tv-config.example/andr/update.apk HTTP/1.1", server.takeRequest().getRequestLine());
        assertEquals(100, progress.getProgress());
        // With no matching signature info for the archive, the download is deleted, logged under
        // UpdateAPP with "signature" in the text, and never installed.
        assertFalse(APK.exists());
        assertTrue(ShadowLog.getLogsForTag("UpdateAPP").get(0).msg.contains("signature"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // подпись APK совпадает с подписью установленного приложения: ставим
        Signature[] signatures = {new Signature("0102")};
        // Giving the installed package and the archive at the APK path the same package name and
        // signatures makes the check pass.
        shadowOf(splash.getPackageManager()).getInternalMutablePackageInfo("ru.meldavia").signatures = signatures;
        PackageInfo archive = new PackageInfo();
        archive.packageName = "ru.meldavia";
        archive.signatures = signatures;
        shadowOf(splash.getPackageManager()).setPackageArchiveInfo(APK.getPath(), archive);
        start(String.format(CONFIG, "1.3", false));
        server.enqueue(new MockResponse().setBody("apk"));
        // Passing progress makes awaitDialog wait for a dialog newer than the finished progress
        // dialog.
        click(awaitDialog(progress), Dialog.BUTTON_POSITIVE);
        Intent install = awaitStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install opens the saved file as a package archive through a file URI.
        assertEquals("file://" + APK.getPath(), install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void failuresShowDialogAndOkCloses() throws Exception {
        // A body that is not JSON gives the title_internet dialog with internet_error, and OK
        // finishes the splash.
        start("not json");
        Dialog dialog = awaitDialog(null);
        assertEquals(splash.getString(R.string.title_internet), Launch.text(dialog, android.support.v7.appcompat.R.id.alertTitle));
        assertEquals(splash.getString(R.string.internet_error), Launch.text(dialog, android.R.id.message));
        click(dialog, Dialog.BUTTON_POSITIVE);
        assertTrue(splash.isFinishing());

        // Without the proxy host the request goes straight to tv-config.example, and the test
        // expects that to fail with description_internet.
        System.clearProperty("http.proxyHost");
        start("");
        dialog = awaitDialog(dialog);
        assertEquals(splash.getString(R.string.description_internet), Launch.text(dialog, android.R.id.message));

        System.setProperty("http.proxyHost", "127.0.0.1");
        // With the proxy still set but the server down, the connection fails and the test expects
        // error_default.
        server.shutdown();
        start("");
        dialog = awaitDialog(dialog);
        assertEquals(splash.getString(R.string.error_default), Launch.text(dialog, android.R.id.message));
    }
}
