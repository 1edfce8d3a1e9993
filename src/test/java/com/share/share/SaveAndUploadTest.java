/*
 * Tests two WebView interactions of MainActivity. Long-pressing an image and confirming the dialog
 * downloads it from LocalServer, then toasts either where it was saved or that saving failed. A
 * page's file chooser must return its pick to the page's callback. The activity is launched once
 * per test in field initializers, with /pic.jpg served as the text JPG.
 */
package com.share.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SaveAndUploadTest {
    final LocalServer server = new LocalServer().page("/pic.jpg", "JPG");
    final MainActivity activity = server.launch(null).get();
    final WebView webView = LocalServer.fragment(activity).webView;

    public SaveAndUploadTest() throws Exception {}

    @After
    public void tearDown() {
        server.stop();
    }

    String saveImage(String path) throws Exception {
        // Resetting first keeps a toast from an earlier call from ending the wait early.
        ShadowToast.reset();
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, server.url(path)));
        shadowOf(webView).getOnLongClickListener().onLongClick(webView);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否保存图片？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The first toast announces that the download has started; waiting until another toast
        // replaces it yields the outcome.
        LocalServer.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !ShadowToast.getTextOfLatestToast().equals("图片开始下载");
            }
        });
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void longPressSavesImage() throws Exception {
        String tip = saveImage("/pic.jpg");
        assertTrue(tip, tip.startsWith("图片已保存至："));
        // The toast ends with the saved file's path, which is read back to check the folder and
        // the bytes.
        File file = new File(tip.substring("图片已保存至：".length()));
        assertEquals("Download", file.getParentFile().getName());
        assertEquals("JPG", new String(Files.readAllBytes(file.toPath())));
        // /missing.jpg is not registered, so the server answers 404 and a failure toast is
        // expected.
        assertTrue(saveImage("/missing.jpg").startsWith("保存失败！"));
    }

    @Test
    public void fileChooserResultReachesPage() {
        // 设备上的WebView实现：把选择结果解析为文件地址
        final Object statics = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebViewFactoryProvider.Statics.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // FileChooserParams.parseResult hands the result code and Intent to the
                        // provider's statics; args[1] is that Intent, so the picked Uri becomes
                        // the whole result.
                        return new Uri[]{((Intent) args[1]).getData()};
                    }
                });
        // Every call on this fake provider, getStatics included, returns the statics proxy; it is
        // written into WebViewFactory's cached field so provider lookups find it.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{WebViewFactoryProvider.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return statics;
                    }
                }));
        final Uri[][] picked = new Uri[1][];
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, new ValueCallback<Uri[]>() {
            public void onReceiveValue(Uri[] value) {
                picked[0] = value;
            }
        }, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        });
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // 10000 is the request code the fragment is expected to use for the chooser, and the
        // page's own Intent travels inside the chooser as EXTRA_INTENT.
        assertEquals(10000, started.requestCode);
        Intent chooser = started.intent;
        Intent request = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", request.getType());
        // The result is delivered for the chooser Intent's request; idling then lets it reach the
        // page's callback.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/1")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse("content://files/1"), picked[0][0]);
    }
}
