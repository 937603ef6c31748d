/*
 * Drives UpdateHelper end to end under Robolectric against a local HTTP server that reads
 * releases.tsv from a temp folder. check writes one release line, runs checkUpdate and returns
 * whatever dialog appeared. updateNow builds on check: it wires DownloadAPKService's binder in,
 * clicks the update button and calls onStartCommand itself, because Robolectric only records
 * started services. The download runs off the main thread, so waitFor polls while idling the main
 * looper until the installer intent or a toast shows up. The server and its folder are shared by
 * all tests, and each test overwrites releases.tsv first.
 */
package com.cyvilio.version_update_lib.util;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.widget.TextView;

import com.cyvilio.version_update_lib.bean.ApkInfoBean;
import com.sun.net.httpserver.HttpServer;

import io.reactivex.plugins.RxJavaPlugins;

import java.io.File;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import stubs.UpdateServer;
import updatebean.UpdateRequestDataBean;
import updatedialog.DownloadProgressDialog;
import updatelib.*;

/** Checking for, declining and downloading an update through UpdateHelper and DownloadAPKService, against the update server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateHelperTest {
    /**
     * Temp folder the server serves from; releases.tsv here is rewritten by every check, and the
     * APK files sit under apk/.
     */
    private static Path folder;
    /**
     * Started once for the whole class on port 7110 and stopped after the last test.
     */
    private static HttpServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        folder = Files.createTempDirectory("releases");
        server = UpdateServer.start(folder);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @After
    public void resetRx() {
        // Drops the schedule handler that check installed, so its latch-counting wrapper does not
        // leak into later tests.
        RxJavaPlugins.reset();
    }

    /** Serves this release, asks for an update of city 0101, product app, version 1.0, and gives the dialog shown. */
    private Dialog check(String release) throws Exception {
        // One line replaces the whole file, so only this release can be found, e.g. city 0101,
        // product app, version 1.2.
        Files.write(folder.resolve("releases.tsv"), Collections.singleton(release));
        CountDownLatch answered = new CountDownLatch(1);
        // Every Rx task scheduled from now on counts the latch down after it runs, so the await
        // below returns once the first scheduled task has finished.
        RxJavaPlugins.setScheduleHandler(task -> () -> {
            task.run();
            answered.countDown();
        });
        new UpdateHelper().checkUpdate(Robolectric.setupActivity(Activity.class),
                new UpdateRequestDataBean("0101", "app", "1.0"));
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        // Any result posted to the main looper is handled here, before the dialog is looked up.
        shadowOf(getMainLooper()).idle();
        // Null only if no dialog was shown in this test, since Robolectric clears it between
        // tests.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        // Buttons are read here as well, which works because Button extends TextView.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 seconds, idling the main looper each round so
        // that callbacks posted from the download thread run.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        // Fails the test if the condition still does not hold after the last try.
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void newerReleaseIsOffered() throws Exception {
        Dialog offer = check("0101\tapp\t1.2\t修复问题\tapk/a.apk\t/a");
        assertTrue(offer.isShowing());
        assertFalse(shadowOf(offer).isCancelableOnTouchOutside());
        assertEquals("发现新版本", text(offer, Ids.title));
        assertEquals("1.2", text(offer, Ids.versionName));
        assertEquals("修复问题", text(offer, Ids.versionDesc));
        assertEquals("立即更新", text(offer, Ids.updateButton));
        assertEquals("稍后再说", text(offer, Ids.cancelButton));
    }

    @Test
    public void laterClosesTheOffer() throws Exception {
        Dialog offer = check("0101\tapp\t1.2\tnew\tapk/a.apk\t/a");
        offer.findViewById(Ids.cancelButton).performClick();
        assertFalse(offer.isShowing());
    }

    @Test
    public void emptyApkPathOffersTheDefaultDescription() throws Exception {
        // The served description is new, yet with apkPath empty the test expects this fixed text
        // in its place.
        assertEquals("有新版本可更新", text(check("0101\tapp\t1.2\tnew\t\t/a"), Ids.versionDesc));
    }

    @Test
    public void noOfferWithoutAHigherReleaseOrARoute() throws Exception {
        // Version 1.0 is not above the asked 1.0, so the server answers with s none and no dialog
        // appears.
        assertNull(check("0101\tapp\t1.0\tsame\tapk/a.apk\t/a"));
        // Here the server does answer ok, but with an empty apkRoute, and no dialog may appear;
        // because nothing was shown in this test, null also proves the first check showed none.
        assertNull(check("0101\tapp\t1.2\tno route\tapk/a.apk\t"));
    }

    /** Accepts the offer of this release and plays the system's part: the service is created, then bound and started. */
    private DownloadProgressDialog updateNow(String release) throws Exception {
        // Created before the check so its binder is ready when the update button binds to the
        // service.
        DownloadAPKService service = Robolectric.buildService(DownloadAPKService.class).create().get();
        // Makes bindService hand back this service's binder, since Robolectric does not bind to
        // services on its own.
        shadowOf(app).setComponentNameAndServiceForBindService(null, service.onBind(null));
        Dialog offer = check(release);
        offer.findViewById(Ids.updateButton).performClick();
        assertFalse(offer.isShowing());
        // After the click, the latest dialog is the progress dialog.
        DownloadProgressDialog progress = (DownloadProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertFalse(shadowOf(progress).isCancelable());
        // Robolectric only records startService, so the intent is taken from here and its
        // ApkInfoBean extra checked.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals("1.2", ((ApkInfoBean) intent.getSerializableExtra("ApkInfoBean")).getVersionName());
        // Runs the pending service-connection callback on the main looper before the download
        // starts.
        shadowOf(getMainLooper()).idle();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Called by hand with startId 1 so the service acts on the recorded intent.
        service.onStartCommand(intent, 0, 1);
        return progress;
    }

    @Test
    public void updateNowDownloadsTheApkAndOpensTheInstaller() throws Exception {
        byte[] apk = new byte[50000];
        // A fixed seed gives the same 50000 bytes every run, so the saved file can be compared
        // byte for byte.
        new Random(1).nextBytes(apk);
        Files.createDirectories(folder.resolve("apk"));
        Files.write(folder.resolve("apk/app.apk"), apk);
        // The apkPath here is apk\app.apk with a backslash, yet the test expects it fetched from
        // apk/app.apk and saved as app.apk.
        DownloadProgressDialog progress = updateNow("0101\tapp\t1.2\tnew\tapk\\app.apk\t/a");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Notification id 0 must show the same title as the progress dialog while the download
        // runs.
        assertEquals("正在下载...", shadowOf(shadowOf(notifications).getNotification(0)).getContentTitle());

        // The installer intent is started last, so once it exists the progress, dialog,
        // notification and file can all be checked.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertTrue(progress.getProgress() > 0);
        assertFalse(progress.isShowing());
        assertEquals(0, shadowOf(notifications).size());
        assertArrayEquals(apk, Files.readAllBytes(new File(StorageUtils.getDownloadDir(app), "app.apk").toPath()));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // A content URI under the provider authority and the download path, unlike the API 23
        // test, which expects a file URI.
        assertEquals("content://com.cyvilio.version_update_lib.flutter_inappwebview.fileprovider/download/app.apk",
                install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void belowApi24TheInstallerOpensInANewTask() throws Exception {
        Files.createDirectories(folder.resolve("apk"));
        Files.write(folder.resolve("apk/old.apk"), new byte[100]);
        updateNow("0101\tapp\t1.2\tnew\tapk/old.apk\t/a");
        // Lowered to API 23 only after onStartCommand, so only code that reads SDK_INT later, such
        // as building the install intent, sees the old level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("file", install.getData().getScheme());
        assertNotEquals(0, install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void failedDownloadSaysSoAndClosesTheProgress() throws Exception {
        // The server answers 404 for a file that does not exist, so the download fails.
        DownloadProgressDialog progress = updateNow("0101\tapp\t1.2\tnew\tapk/missing.apk\t/a");
        // Waits for the toast text expected on failure instead of an installer intent.
        waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(progress.isShowing());
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }
}
