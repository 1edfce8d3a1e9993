/*
 * Tests the share bar of MainActivityFragment against LocalServer. The tests cover the bar's
 * visibility and label for each page URL, and fetching share details from the server when the
 * button is tapped. They also cover the error toasts, the prompt to download a required app, and
 * how page text and the first image URL are captured. Page loads are simulated by calling the
 * WebViewClient directly.
 */
package com.share.share;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    final LocalServer server = new LocalServer();
    /**
     * Field initializers run top to bottom, each using the one above, so their order matters;
     * missingNeedAppAsksToDownload reassigns all four after relaunching.
     */
    MainActivity activity = server.launch(null).get();
    MainActivityFragment fragment = LocalServer.fragment(activity);
    WebView webView = fragment.webView;
    WebViewClient client = shadowOf(webView).getWebViewClient();

    public ShareTest() throws Exception {}

    @After
    public void tearDown() {
        server.stop();
    }

    /** 打开页面并点击分享栏按钮，等待打开的界面或提示 */
    Intent share(String path) throws Exception {
        client.onPageStarted(webView, server.url(path), null);
        fragment.shareButton.performClick();
        final Intent[] started = new Intent[1];
        LocalServer.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // getNextStartedActivity removes the Intent it returns, so it is kept here; the
                // result stays null when only a toast appeared.
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null || ShadowToast.getLatestToast() != null;
            }
        });
        return started[0];
    }

    @Test
    public void shareBarFollowsPage() {
        client.onPageStarted(webView, server.url("/index/detail?mod=index"), null);
        // A mod=index detail page is expected to show the bar labeled for sharing, an Invite page
        // to relabel it for inviting, and the home page to hide it.
        assertEquals(View.VISIBLE, fragment.shareLayout.getVisibility());
        assertEquals("点击分享", fragment.shareButton.getText().toString());
        client.onPageStarted(webView, server.url("/Invite/index"), null);
        assertEquals("马上邀请", fragment.shareButton.getText().toString());
        client.onPageStarted(webView, server.url("/index/home"), null);
        assertEquals(View.GONE, fragment.shareLayout.getVisibility());
    }

    @Test
    public void detailShareOpensShareActivity() throws Exception {
        // Tapping share on the mod=index page is expected to request the same path with mod=app
        // and read furl, title, desc, img and qurl from its JSON.
        server.page("/index/detail?mod=app", "{\"furl\":\"HOST/f\",\"title\":\"标题\",\"desc\":\"描述\","
                + "\"img\":\"HOST/img.png\",\"qurl\":\"HOST/q\"}");
        // A real PNG is served so the image can decode into the bitmap extra.
        server.pages.put("/img.png", Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher.png")));
        Intent intent = share("/index/detail?mod=index");
        assertEquals(ShareActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(server.url("/f"), intent.getStringExtra("ShareUrl"));
        assertEquals("标题", intent.getStringExtra("ShareTitle"));
        assertEquals("描述", intent.getStringExtra("ShareContent"));
        assertEquals(server.url("/img.png"), intent.getStringExtra("ShareImgUrl"));
        assertEquals(server.url("/q"), intent.getStringExtra("ShareUrlCircle"));
        assertNotNull(intent.getParcelableExtra("bitmap"));
        // With no fakePlatformInfo stored, WX|Circle is expected; once a value is stored, it
        // replaces that list.
        assertEquals("WX|Circle", intent.getStringExtra("platform"));

        PreferenceHelper.putString(activity, "fakePlatformInfo", "QQ");
        assertEquals("QQ", share("/index/detail?mod=index").getStringExtra("platform"));
    }

    @Test
    public void detailShareErrorsToast() throws Exception {
        server.page("/index/detail?mod=app", "出错了");
        share("/index/detail?mod=index");
        assertEquals("获取信息出错", ShadowToast.getTextOfLatestToast());
        // Stopping the server makes the second request fail to connect, which has its own toast;
        // the reset keeps the first toast from ending the wait.
        server.stop();
        ShadowToast.reset();
        share("/index/detail?mod=index");
        assertEquals("获取信息失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inviteOpensShareActivity() throws Exception {
        // The invite page is expected to fetch /AppInvite/index and use its plain text as the
        // share title.
        server.page("/AppInvite/index", "一起来赚钱");
        Intent intent = share("/Invite/index");
        assertEquals("一起来赚钱", intent.getStringExtra("ShareTitle"));
        assertEquals("WX|QQ", intent.getStringExtra("platform"));
    }

    @Test
    public void missingNeedAppAsksToDownload() throws Exception {
        server.page("/config.php", "{\"needapp\":{\"packname\":\"com.need.app\",\"tiptext\":\"请先安装\","
                + "\"downloadurl\":\"HOST/need.apk\"}}");
        // Relaunched so the config with needapp is read; the fields still point at the first
        // activity until they are reassigned below.
        activity = server.launch(null).get();
        server.settle();
        fragment = LocalServer.fragment(activity);
        webView = fragment.webView;
        client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, server.url("/index/detail?mod=index"), null);
        fragment.shareButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提示", shadowOf(dialog).getTitle().toString());
        assertEquals("请先安装", shadowOf(dialog).getMessage().toString());
        // Confirming is expected to start a service carrying the download URL.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(server.url("/need.apk"), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getStringExtra("downloadUrl"));

        PackageInfo need = new PackageInfo();
        need.packageName = "com.need.app";
        shadowOf(activity.getPackageManager()).installPackage(need);
        share("/index/detail?mod=index");
        // Once the package is installed, the prompt is skipped and the details request is the last
        // one answered.
        assertEquals("/index/detail?mod=app", server.requests.get(server.requests.size() - 1));
    }

    @Test
    public void pageTextAndFirstImageKept() {
        client.onPageStarted(webView, server.url("/index/detail?mod=index"), null);
        ((MainActivityFragment.JsSourceBridge) shadowOf(webView).getJavascriptInterface("local_obj"))
                .showSource("<head><style>p{}</style><p>一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十多余</p></head>");
        // The bridge registered as local_obj receives the page HTML; style content is dropped and
        // the text is expected to be cut to its first 30 characters.
        assertEquals("一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十", fragment.shareContent);
        client.shouldInterceptRequest(webView, request(server.url("/a.css")));
        // An image URL matches despite upper case and a query string; the later .png does not
        // replace it, and the .css is skipped.
        client.shouldInterceptRequest(webView, request(server.url("/a.JPG?id=0")));
        client.shouldInterceptRequest(webView, request(server.url("/b.png")));
        assertEquals(server.url("/a.JPG?id=0"), fragment.shareImgUrl);
    }

    /**
     * Only getUrl matters to these calls; the other answers describe a plain subresource GET.
     */
    static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }
}
