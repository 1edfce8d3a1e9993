/*
 * Tests the app's update prompt end to end under Robolectric, with a LocalServer serving an update
 * config whose url is expected to reach the download service as server.url("/a.apk"). Each test
 * launches MainActivity through answer(), which clicks a button on the dialog the config produces.
 * Accepting should start UpdateService, whose download is run until an installer Intent appears.
 * Declining with updatetype 1 should close the app. A config held back until the screen is
 * destroyed should show no dialog.
 */
package com.share.share;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import me.shenfan.updateapp.UpdateService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    final LocalServer server = new LocalServer().page("/config.php", "{\"url\":\"HOST/a.apk\","
            + "\"versioncode\":\"16\",\"versionname\":\"1.6\",\"updatedesc\":\"修复\",\"updatetype\":1}");
    final Application app = RuntimeEnvironment.getApplication();

    public UpdateTest() throws Exception {}

    @After
    public void tearDown() {
        // Runs after every test, so each test gets a fresh server and none is left running.
        server.stop();
    }

    MainActivity answer(int button) throws Exception {
        MainActivity activity = server.launch(null).get();
        // Lets the config request and its main-thread callback finish, so the dialog exists before
        // the click below.
        server.settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // The click handler's work is posted to the main looper, so it runs only once the looper
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void yesDownloadsAndOpensInstaller() throws Exception {
        server.page("/a.apk", "APK");
        assertTrue(answer(DialogInterface.BUTTON_POSITIVE).isFinishing());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(server.url("/a.apk"), service.getStringExtra("downloadUrl"));

        // Runs onStartCommand directly with the Intent the activity sent; the download then runs
        // on a background thread.
        Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
        // A one-slot array lets the anonymous Callable store its result, since it can capture only
        // effectively final locals.
        final Intent[] installer = new Intent[1];
        // Keeps idling until the installer Intent appears, because completion is posted to the
        // main looper from the download thread.
        LocalServer.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                installer[0] = shadowOf(app).getNextStartedActivity();
                return installer[0] != null;
            }
        });
        assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        // Confirms the file the installer points at holds exactly the bytes the server returned
        // for /a.apk.
        assertEquals("APK", new String(Files.readAllBytes(new File(installer[0].getData().getPath()).toPath())));
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("下载完成", notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void forcedUpdateNoClosesApp() throws Exception {
        assertTrue(answer(DialogInterface.BUTTON_NEGATIVE).isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void answerAfterScreenClosedIsIgnored() throws Exception {
        // The latch is counted down only after the activity is destroyed, so the config answer
        // arrives after the screen is gone.
        server.hold = new CountDownLatch(1);
        server.launch(null).pause().stop().destroy();
        server.hold.countDown();
        server.settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
