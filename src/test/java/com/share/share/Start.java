/*
 * Runs the app for viewing, with no assertions. Every file under stubs/appserver is served at its
 * path relative to that folder, and configurl points at the served config.php. MainActivity then
 * starts either normally or from the link given as a system property. Finally it prints the loaded
 * page, the share bar state and any dialog that is showing.
 */
package com.share.share;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * 启动APP：用本机服务提供 stubs/appserver/，在Robolectric里打开MainActivity，打印屏幕内容。
 * mvn -q test -Dtest=Start [-Dlink=share://open?openUrl=...]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        final LocalServer server = new LocalServer();
        File root = new File("stubs/appserver");
        for (File file : Files.walk(root.toPath()).map(p -> p.toFile()).filter(File::isFile).toArray(File[]::new)) {
            // relativize gives a path without a leading slash, such as index/home for
            // stubs/appserver/index/home, so one is added.
            String path = root.toURI().relativize(file.toURI()).getPath();
            server.page("/" + path, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        // Unlike LocalServer.launch, this leaves MainActivityFragment.homeUrl unchanged.
        PreferenceHelper.putString(RuntimeEnvironment.getApplication(), "configurl", server.url("/config.php"));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        String link = System.getProperty("link");
        // An empty -Dlink is treated the same as no link.
        if (link != null && !link.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.wv_main_webView);
        System.out.println("打开网页: " + shadowOf(webView).getLastLoadedUrl());
        // Waits for the config answer so that the page printed next reflects it.
        server.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // 链接页面在主页之后400毫秒打开

        System.out.println("当前网页: " + shadowOf(webView).getLastLoadedUrl());
        View bar = activity.findViewById(R.id.ll_main_share_ll);
        Button button = (Button) activity.findViewById(R.id.btn_main_share_open);
        System.out.println("分享栏: " + (bar.getVisibility() == View.VISIBLE ? "显示 " + button.getText() : "隐藏"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // getLatestAlertDialog may return a dialog that was already dismissed, hence the isShowing
        // check.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("对话框: " + shadowOf(dialog).getTitle());
            System.out.println(shadowOf(dialog).getMessage());
        }
        server.stop();
    }
}
