package com.share.share;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    final LocalServer server = new LocalServer();
    final Context app = RuntimeEnvironment.getApplication();

    /**
     * Declared only because creating the LocalServer field can throw IOException.
     */
    public MainActivityTest() throws Exception {}

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startLoadsHomeAndReportsPage() throws Exception {
        ActivityController<MainActivity> controller = server.launch(null);
        assertEquals(server.url("/index/home"), LocalServer.loaded(controller.get()));
        // Expects the fragment to log the start and the end of the page under tag "b", with the
        // end logged only once the activity pauses.
        assertTrue(ShadowLog.getLogsForTag("b").get(0).msg.startsWith("onPageStart com.share.share.MainActivityFragment"));
        controller.pause();
        assertTrue(ShadowLog.getLogsForTag("b").get(1).msg.startsWith("onPageEnd com.share.share.MainActivityFragment"));

        // The next launch is expected to load a stored homeurl instead of /index/home.
        PreferenceHelper.putString(app, "homeurl", server.url("/saved"));
        assertEquals(server.url("/saved"), LocalServer.loaded(server.launch(null).get()));
    }

    @Test
    public void linkOpensUrlAfterHome() throws Exception {
        server.page("/config.php", "{\"homeurl\":\"HOST/new\"}");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("share://open?openUrl=https://site/page"));
        MainActivity activity = server.launch(link).get();
        server.settle();
        assertEquals(server.url("/new"), LocalServer.loaded(activity));
        // The linked page is expected 400 ms after the home page, so the clock is advanced past
        // that delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("https://site/page", LocalServer.loaded(activity));

        // A javascript: link is expected to be ignored, leaving the homeurl saved by the first
        // launch loaded.
        link = new Intent(Intent.ACTION_VIEW, Uri.parse("share://open?openUrl=javascript:alert(1)"));
        activity = server.launch(link).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(server.url("/new"), LocalServer.loaded(activity)); // 保存的主页
    }

    @Test
    public void configSavesHomeAndAsksForUpdate() throws Exception {
        server.page("/config.php", "{\"homeurl\":\"HOST/new\",\"app\":\"WX|QQ\",\"url\":\"HOST/a.apk\","
                + "\"versioncode\":\"16\",\"versionname\":\"1.6\",\"updatedesc\":\"修复\",\"updatetype\":0}");
        MainActivity activity = server.launch(null).get();
        server.settle();
        assertEquals(server.url("/new"), LocalServer.loaded(activity));
        assertEquals(server.url("/new"), PreferenceHelper.getString(app, "homeurl", ""));
        // The config's app value is expected to be stored under fakePlatformInfo for later share
        // screens.
        assertEquals("WX|QQ", PreferenceHelper.getString(app, "fakePlatformInfo", ""));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("版本更新", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("1.6"));
    }

    @Test
    public void configWithoutNewerVersionOrJsonShowsNoDialog() throws Exception {
        server.page("/config.php", "{\"homeurl\":\"HOST/new\",\"url\":\"HOST/a.apk\","
                + "\"versioncode\":\"15\",\"versionname\":\"1.5\",\"updatedesc\":\"\",\"updatetype\":0}");
        server.launch(null);
        server.settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Cleared so that settle waits for the second launch's own config request rather than the
        // first one's.
        server.requests.clear();
        server.page("/config.php", "<html>不是JSON</html>");
        // With an empty saved home and a config that cannot be parsed, the default /index/home is
        // expected and nothing is saved.
        PreferenceHelper.putString(app, "homeurl", "");
        MainActivity activity = server.launch(null).get();
        server.settle();
        assertEquals(server.url("/index/home"), LocalServer.loaded(activity));
        assertEquals("", PreferenceHelper.getString(app, "homeurl", ""));
    }

    @Test
    public void upArrowAndBackKeyGoBack() {
        MainActivity activity = server.launch(null).get();
        WebView webView = LocalServer.fragment(activity).webView;
        // Two history entries make going back possible, which should show the up arrow once a page
        // start is reported.
        shadowOf(webView).pushEntryToHistory(server.url("/index/home"));
        shadowOf(webView).pushEntryToHistory(server.url("/page"));
        shadowOf(webView).getWebViewClient().onPageStarted(webView, server.url("/page"), null);
        assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).pushEntryToHistory(server.url("/page"));
        // View keeps its OnKeyListener in the private mListenerInfo object, so the test reads it
        // by reflection and calls it with a back-key press.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");
        assertTrue(keys.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(2, shadowOf(webView).getGoBackInvocations());
        // A start on the home page is expected to clear the up arrow.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, server.url("/index/home"), null);
        assertEquals(0, activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void stateRestoredWithinThirtyMinutes() {
        ActivityController<MainActivity> controller = server.launch(null);
        shadowOf(LocalServer.fragment(controller.get()).webView).pushEntryToHistory(server.url("/page"));
        Bundle state = new Bundle();
        // The saved Bundle carries the WebView history, which a rebuild within the time limit is
        // expected to reload at /page.
        controller.pause().saveInstanceState(state).stop().destroy();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        assertEquals(server.url("/page"), LocalServer.loaded(activity));

        // Backdating savetime by 31 minutes puts it past the 30-minute limit, so the same state
        // should be ignored and home loaded.
        PreferenceHelper.putLong(app, "savetime", System.currentTimeMillis() - 31 * 60 * 1000);
        activity = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        assertEquals(server.url("/index/home"), LocalServer.loaded(activity));
    }
}
