/*
 * Hosts a WebView that opens a home page, optionally followed once by an http(s) URL passed in the
 * launching intent, and adds native features around it. Each page start decides whether a share
 * bar is shown; on share pages the page title, the first image URL requested and a text snippet
 * from the page script are gathered into shared fields. The share button then fetches server data,
 * may download a thumbnail, and starts ShareActivity with those fields. A remote config response
 * can replace the home URL, set platform and required-app settings, and offer an APK update.
 * Long-pressing an image saves it to the Download folder, and page file inputs go through a system
 * chooser.
 */
package com.share.share;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import android.annotation.TargetApi;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.shenfan.updateapp.UpdateService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hosting activity must implement OnFragmentInteractionListener. Most fields are shared
 * between WebView callbacks, the share button, async tasks and the config response, so each one is
 * written in one place and read in another.
 */
public class MainActivityFragment extends Fragment {
    /**
     * Static, so a replacement stays for every instance in the process; onCreateView swaps in the
     * saved "homeurl" preference, and the config response can replace it again and reload.
     */
    static String       homeUrl   = "http://home.appserver.example/index/home"; /* 初始化打开的页面 */
    WebView             webView;
    View                rootView;
    Context             context;
    ProgressDialog      progressDialog;
    /**
     * Set by onShowFileChooser and consumed once by onActivityResult for request code 10000, then
     * cleared.
     */
    ValueCallback<Uri[]> filePathCallback;
    /**
     * Written only in onPageStarted when the URL marks a share page; the share button derives its
     * request URL from it.
     */
    String              currentUrl;
    /**
     * Image address from the last long-pressed image; ImageSaveTask downloads from it.
     */
    String              imageUrl;
    LinearLayout        shareLayout;
    Button              shareButton;
    String              shareContent;
    String              shareTitle;
    String              shareUrl;
    String              shareUrlCircle;
    String              shareImgUrl;
    /**
     * Default update package location; replaced by the config "url" key before any update prompt
     * uses it.
     */
    String              apkUrl = "http://dl.appserver.example/down/zhushou.apk";
    String              versionName = "";
    String              updateDesc = "";
    /**
     * Set from config "updatetype"; the value 1 makes both buttons of the update dialog finish the
     * activity.
     */
    int                 updateType = 0;
    /**
     * Stays null unless the config contains "needapp"; when set, the share button reads its
     * "packname", "tiptext" and "downloadurl" keys.
     */
    JSONObject          needApp;
    OnFragmentInteractionListener listener;
    private PackageManager packageManager;

    /**
     * True only while the latest page start matched a share page; it gates the source injection in
     * onPageFinished and the image sniffing in shouldInterceptRequest.
     */
    boolean shareEnabled = false;
    /**
     * Once true, both shouldInterceptRequest overloads stop overwriting shareImgUrl, so the first
     * matching image request of a share page is the one kept.
     */
    boolean imageFound = false;

    public MainActivityFragment() {}

    /**
     * Gets a thumbnail small enough for an intent extra: scales to 100x100, encodes as PNG, then
     * re-encodes as JPEG at falling quality until the bytes are below 32 KB, and decodes the
     * result back into a Bitmap. For example, a 40 KB PNG is retried as JPEG at 90, and if still
     * 32768 bytes or more, at 80, and so on.
     */
    private static Bitmap compressBitmap(final Bitmap bitmap) {
        Bitmap bmp;

        // 缩放图片至指定大小
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, true);
        // createScaledBitmap can hand back the same object when no scaling is needed, so the
        // source is recycled only when a distinct copy exists.
        if (scaledBitmap != bitmap) {
            bitmap.recycle();
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 100;
        scaledBitmap.compress(Bitmap.CompressFormat.PNG, quality, baos);    // PNG不支持quality压缩（无论是0～100），不会对图像质量产生影响
        while (baos.toByteArray().length >= 32 * 1024) {               // 循环判断如果压缩后图片是否大于32kb,大于继续压缩
            baos.reset();                                              // 重置baos即清空baos
            quality -= 10;                                             // 每次都减少10
            // Starting from 100 in steps of 10, quality reaches exactly 0 after ten JPEG attempts;
            // the clamp only keeps it from going negative.
            if (quality < 0) quality = 0;
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);// 这里按JPEG压缩到quality%, 把压缩后的数据存放到baos中
            // Ends the loop after the quality-0 attempt even if the data is still 32 KB or more,
            // so at most ten JPEG encodes run.
            if (quality == 0) break;
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
        // Can return null if the bytes do not decode; callers must allow a null thumbnail.
        bmp = BitmapFactory.decodeStream(isBm);                        // 把ByteArrayInputStream数据生成图片
        try {
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            isBm.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bmp;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast is checked here so that onPageStarted can call the listener; a host without the
        // interface fails at attach time with the host's toString in the message.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stores the activity as context; the dialogs, toasts, preferences and service start below
        // all use it.
        context = getActivity();

        if (getActivity().getIntent() != null) {
            Intent intent = getActivity().getIntent();
            if (intent.getData() != null) {
                Uri data = intent.getData();
                if (data != null) {
                    // Reads the "openUrl" query parameter of the launch data URI;
                    // loadHomeAndOpenUrl opens it after the home page.
                    String url = data.getQueryParameter("openUrl");
                    // Only http or https values are kept; a missing parameter, an empty string or
                    // any other scheme leaves openUrl unset.
                    if (isWebUrl(url)) {
                        this.openUrl = url;
                    }
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled", "WebViewApiAvailability"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main, container, false);
        webView = rootView.findViewById(R.id.wv_main_webView);

        shareLayout = rootView.findViewById(R.id.ll_main_share_ll);
        shareButton = rootView.findViewById(R.id.btn_main_share_open);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the config named a required app, sharing is blocked until that package is
                // installed; an exception such as a missing JSON key is only printed, and the
                // normal share flow then continues.
                if (needApp != null) {
                    try {
                        String packname = needApp.getString("packname");
                        boolean checkOk = false;
                        if (packageManager == null)
                            packageManager = getActivity().getPackageManager();
                        // Scans all installed packages for an exact package name match; no match
                        // means the download prompt is shown instead of sharing.
                        List<PackageInfo> packInfos = packageManager.getInstalledPackages(0);
                        for (PackageInfo packInfo : packInfos) {
                            if (packInfo.packageName.equals(packname)) {
                                checkOk = true;
                                break;
                            }
                        }
                        if (!checkOk) { /* 系统未安装APP */
                            final String tipText = needApp.getString("tiptext");
                            final String downloadUrl = needApp.getString("downloadurl");
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("提示").setMessage(tipText);
                            // Showing a dialog on a finishing activity fails, so the prompt is
                            // skipped then, but the return below still cancels the share.
                            if (!getActivity().isFinishing()) {
                                builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Toast.makeText(context, "已经开始下载，通知栏查看进度", Toast.LENGTH_LONG).show();
                                        startDownload(downloadUrl);
                                    }
                                }).setNegativeButton("否", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                }).setCancelable(false).show();
                            }
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The progress dialog is cancelled on every outcome: in both failure handlers, on
                // the invite success path, after a JSON error, or in ImageLoadTask.onPostExecute.
                progressDialog = ProgressDialog.show(context, "", "正在获取分享信息...", false);
                // Invite pages get a separate flow: for example ".../Invite/index" becomes
                // ".../AppInvite/index", and the whole response text is used as the share title
                // while the other share fields are emptied.
                if (currentUrl.contains("Invite/index")) {
                    shareUrl = currentUrl.replace("Invite/index", "AppInvite/index");
                    new com.hdl.myhttputils.a_2().a(shareUrl).a(new com.hdl.myhttputils.a.d() {
                        @Override
                        public void a() {
                            if (progressDialog != null) progressDialog.cancel();
                            Toast.makeText(context, "获取信息失败", Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void a(Object data) {
                            shareTitle = (String) data;
                            shareUrl = "";
                            shareContent = "";
                            shareImgUrl = "";
                            shareUrlCircle = "";
                            if (progressDialog != null) progressDialog.cancel();
                            try {
                                Intent intent = new Intent(context, ShareActivity.class); // ShareActivity
                                intent.putExtra("ShareUrl", shareUrl);
                                intent.putExtra("ShareTitle", shareTitle);
                                intent.putExtra("ShareImgUrl", shareImgUrl);
                                intent.putExtra("ShareContent", shareContent);
                                intent.putExtra("ShareUrlCircle", shareUrlCircle);
                                intent.putExtra("token", "");
                                intent.putExtra("platform", "WX|QQ");
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(context, "分享失败", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    // Returns so the detail-page request below is not also made for an invite
                    // page.
                    return;
                } else {
                    // Detail pages swap "mod=index" for "mod=app" in the current URL; a URL
                    // without that text is requested unchanged.
                    shareUrl = currentUrl.replace("mod=index", "mod=app");
                }
                new com.hdl.myhttputils.a_2().a(shareUrl).a(new com.hdl.myhttputils.a.d() {
                    @Override
                    public void a() {
                        if (progressDialog != null) progressDialog.cancel();
                        Toast.makeText(context, "获取信息失败", Toast.LENGTH_LONG).show();
                    }

                    // Expects JSON with "furl", "title", "desc", "img" and "qurl"; any missing key
                    // lands in the catch, so sharing stops with an error toast.
                    @Override
                    public void a(Object data) {
                        String text = (String) data;
                        try {
                            JSONObject jObj = new JSONObject(text);
                            shareUrl = jObj.getString("furl");
                            shareTitle = jObj.getString("title");
                            shareContent = jObj.getString("desc");
                            shareImgUrl = jObj.getString("img");
                            shareUrlCircle = jObj.getString("qurl");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if(progressDialog!=null) progressDialog.cancel();
                            Toast.makeText(context, "获取信息出错", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The thumbnail is downloaded off the main thread; ImageLoadTask then
                        // launches ShareActivity, so that launch happens only after the image step
                        // finishes or fails.
                        new ImageLoadTask().execute(new String[]{shareImgUrl});
                    }
                });
            }
        });

        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.setOnKeyListener(new View.OnKeyListener() { //Web视图
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is consumed only on key-down while WebView history exists; otherwise false
                // lets the activity handle it, which usually closes the screen.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN) && webView.canGoBack()) {
                    webView.goBack(); //返回上个页面
                    return true;
                }
                return false;
            }
        }); //Web视图

        webView.setHttpAuthUsernamePassword("10.0.0.172", "", "", "");
        /* 设置Web支持登录 */
        WebSettings webSettings = webView.getSettings();
        // Appends an app marker to the existing user agent so pages can tell they run inside this
        // app.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " kuaizhuanapp_android 1.5");
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT); //使用缓存
        webSettings.setLoadWithOverviewMode(true); //自适应屏幕
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf8");
        webSettings.setAllowFileAccess(true);

        webView.setTag("webView");
        // The name "local_obj" must match the window.local_obj call injected in onPageFinished.
        webView.addJavascriptInterface(new JsSourceBridge(), "local_obj");
        webView.getSettings().setPluginState(WebSettings.PluginState.ON); /* 启用Web插件 */
        /* 启用HTTP与HTTPS混合模式 - Android5.0以上默认不支持Mixed Content */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Every received page title overwrites shareTitle; on detail pages the server
                // response later replaces it again.
                shareTitle = title;
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                super.onShowFileChooser(webView, filePathCallback, fileChooserParams);

                // Kept so onActivityResult can hand the chosen files back; returning true below
                // tells WebView this method has taken over the chooser.
                MainActivityFragment.this.filePathCallback = filePathCallback;
                Intent intent = fileChooserParams.createIntent();
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // 设置指定文件类型
                if(fileChooserParams != null
                        && fileChooserParams.getAcceptTypes() != null
                        && fileChooserParams.getAcceptTypes().length > 0) {
                    // Only the first accepted MIME type is applied; a page accepting several types
                    // shows a chooser filtered to the first one.
                    intent.setType(fileChooserParams.getAcceptTypes()[0]);
                }
                else {
                    intent.setType("*/*"); // 不指定文件类型
                }
                CharSequence title = fileChooserParams.getTitle();
                if (TextUtils.isEmpty(title)) {
                    title = "选择文件";
                }
                // Request code 10000 must match the check in onActivityResult.
                startActivityForResult(Intent.createChooser(intent, title), 10000);

                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // On share pages, sends the inner HTML of the first element with class "content",
                // wrapped in head tags, to JsSourceBridge.showSource, which turns it into
                // shareContent.
                if(shareEnabled) {
                    view.loadUrl("javascript:window.local_obj.showSource('<head>'+" +
                            "document.getElementsByClassName('content')[0].innerHTML+'</head>');");
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Reports each page start with whether back navigation is possible at that moment,
                // so the host can update its own controls.
                if (listener != null) {
                    listener.onPageStateChanged(view, view.canGoBack());
                }

                // A share page is any URL containing "detail" or "Invite/index"; for example
                // ".../Invite/index" shows the bar labelled as an invite, while any other URL
                // hides it and disables sniffing.
                if(url.contains("detail") || url.contains("Invite/index")) {
                    shareLayout.setVisibility(View.VISIBLE);
                    shareEnabled = true;
                    currentUrl = url;
                    if(url.contains("Invite/index")) {  /* 邀请页面 */
                        shareButton.setText("马上邀请");
                    }
                    else {  /* 详情页面 */
                        shareButton.setText("点击分享");
                    }
                } else {
                    shareLayout.setVisibility(View.GONE);
                    shareEnabled = false;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps every link inside this WebView instead of passing it to
                // another app.
                return false;
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return false;
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(
                    WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Runs off the main thread for every resource request. The first request whose
                // path ends in a common image extension while on a share page becomes shareImgUrl.
                if(shareEnabled && !imageFound) {
                    String req = request.getUrl().toString();
                    String lReq = req.toLowerCase();
                    // Drops a trailing "?id=0" (5 characters) before the extension test:
                    // "a.PNG?id=0" becomes "a.png" and matches, while the unmodified URL is what
                    // gets stored.
                    if (lReq.endsWith("?id=0")) {
                        lReq = lReq.substring(0, lReq.length() - 5);
                    }
                    if (lReq.endsWith(".jpg") || lReq.endsWith(".jpeg") || lReq.endsWith(".png") ||
                            lReq.endsWith(".gif") || lReq.endsWith(".bmp")) {
                        shareImgUrl = req;
                        imageFound = true;
                    }
                }
                // Always defers to the default, so no request is altered or blocked here.
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // On API 21 and up the WebResourceRequest overload already handled the URL, and
                // the default implementation of that overload calls this one, so this guard stops
                // a second pass.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    if(shareEnabled && !imageFound) {
                        String lReq = url.toLowerCase();
                        if (lReq.endsWith("?id=0")) {
                            lReq = lReq.substring(0, lReq.length() - 5);
                        }
                        if (lReq.endsWith(".jpg") || lReq.endsWith(".jpeg") || lReq.endsWith(".png") ||
                                lReq.endsWith(".gif") || lReq.endsWith(".bmp")) {
                            shareImgUrl = url;
                            imageFound = true;
                        }
                    }
                }
                return super.shouldInterceptRequest(view, url);
            }
        }); //Web视图

        webView.setLongClickable(true);
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Only plain images and linked images offer saving; the URL is kept in imageUrl
                // for ImageSaveTask.
                if(v instanceof WebView) {
                    WebView myWebView = (WebView) v;
                    WebView.HitTestResult result = myWebView.getHitTestResult();

                    if (result != null) {
                        int rType = result.getType();
                        if(rType == WebView.HitTestResult.IMAGE_TYPE ||
                                rType == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                            imageUrl = result.getExtra();
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setMessage("是否保存图片？")
                                    .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Toast.makeText(context, "图片开始下载", Toast.LENGTH_SHORT).show();
                                            new ImageSaveTask().execute();
                                        }
                                    })
                                    .setNegativeButton("否", null).show();
                        }
                    }
                }
                // Returning false leaves the long press to the WebView's default handling.
                return false;
            }
        });

        // A home URL from an earlier config response takes priority over the compiled default.
        String savedHomeUrl = PreferenceHelper.getString(context, "homeurl","");
        if (!TextUtils.isEmpty(savedHomeUrl)) {
            homeUrl = savedHomeUrl;
        }
        if (savedInstanceState != null) {
            long saveTime = PreferenceHelper.getLong(context, "savetime");
            // State saved by onSaveInstanceState is restored only if it is under 30 minutes old
            // (1,800,000 ms); older state reloads the home page instead.
            if(saveTime + 30 * 60 * 1000 > System.currentTimeMillis()) {
                webView.restoreState(savedInstanceState);
            } else {
                this.loadHomeAndOpenUrl();
            }
        } else {
            this.loadHomeAndOpenUrl();
        }

        /* 请求获取主页地址及版本信息 */
        new com.hdl.myhttputils.a_2().a(PreferenceHelper.getString(context, "configurl", "http://203.0.113.51/config.php"))
                .a(new com.hdl.myhttputils.a.d() {
                    @Override
                    public void a() {

                    }

                    @Override
                    public void a(Object data) {
                        String result = (String) data;
                        try {
                            JSONObject jObj = new JSONObject(result);
                            try {
                                String urlValue = jObj.getString("homeurl");
                                if (!TextUtils.isEmpty(urlValue)) {
                                    // Reloads only when the URL really changed; reloading also
                                    // reopens openUrl if it has not been consumed yet.
                                    if (!urlValue.equals(homeUrl)) {
                                        homeUrl = urlValue;
                                        loadHomeAndOpenUrl();
                                    }
                                }
                                PreferenceHelper.putString(context, "homeurl", urlValue);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            try {
                                String fakeApp = jObj.getString("app");
                                // This text becomes the ShareActivity "platform" extra in
                                // ImageLoadTask.onPostExecute.
                                PreferenceHelper.putString(context, "fakePlatformInfo", fakeApp);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            try {
                                if(jObj.has("needapp")) {
                                    // Once set, needApp is kept even if a later response omits the
                                    // key.
                                    needApp = jObj.getJSONObject("needapp");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            int versionCode = 0;
                            try {
                                // All five update keys are needed; the first missing one returns
                                // and skips the update check, although fields assigned before it
                                // keep their new values.
                                apkUrl = jObj.getString("url");
                                String versionCodeText = jObj.getString("versioncode");
                                versionName = jObj.getString("versionname");
                                updateDesc = jObj.getString("updatedesc");
                                updateType = jObj.getInt("updatetype");

                                try {
                                    // A non-numeric "versioncode" leaves 0, which can never exceed
                                    // an installed code, so no prompt appears.
                                    versionCode = Integer.parseInt(versionCodeText);
                                } catch (NumberFormatException e) {
                                    // 版本号无效时按0处理
                                }
                            } catch (JSONException e) {
                                return;
                            }
                            if (getActivity() == null) return; /* 界面已关闭，不再提示更新 */
                            int currentVersionCode = getVersionCode(context.getPackageName());
                            // For example, installed code 12 and server text "13" give a prompt;
                            // equal or lower server codes do nothing.
                            if (currentVersionCode < versionCode) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle("版本更新").setMessage("最新版本：" + versionName + "\r\n更新内容：\r\n" + updateDesc);
                                if (!getActivity().isFinishing()) {
                                    builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Toast.makeText(context, "已经开始下载，通知栏查看进度", Toast.LENGTH_LONG).show();
                                            startDownload(apkUrl);
                                            if(updateType == 1) getActivity().finish(); /* 强制更新，用户点击更新后退出APP */
                                        }
                                    }).setNegativeButton("否", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                            if(updateType == 1) getActivity().finish(); /* 强制更新，用户点击取消关闭APP */
                                        }
                                    }).setCancelable(false).show();
                                }
                            }
                        } catch (JSONException e) {
                            // 返回内容不是JSON时忽略
                        }
                    }
                });
        return rootView;
    }

    /**
     * 供页面JS回传内容，截取后作为分享描述
     **/
    final class JsSourceBridge {
        @JavascriptInterface
        public final void showSource(String html){
            stripHtml(html);
            shareContent = stripHtml(html);
            shareContent = shareContent.trim();
            // Keeps at most 30 characters; a 45-character text is cut to its first 30 and trimmed
            // again, so it can end up shorter.
            if(shareContent.length()>30) {
                shareContent = shareContent.substring(0, 30).trim();
            }
        }
    }

    /**
     * 删除html标签
     */
    public static String stripHtml(String content) {
        // The lazy [\s\S]*? ends each match at the nearest closing tag, so two script blocks with
        // text between them are removed separately and the text stays.
        String regex = "<script[^>]*?>[\\s\\S]*?<\\/script>";
        Pattern p_script = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher m_script = p_script.matcher(content);
        content = m_script.replaceAll(""); // 过滤script标签

        regex = "<style[^>]*?>[\\s\\S]*?<\\/style>";
        p_script = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        m_script = p_script.matcher(content);
        content = m_script.replaceAll(""); // 过滤style标签

        regex = "<[^>]+>";
        p_script = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        m_script = p_script.matcher(content);
        content = m_script.replaceAll(""); // 过滤html标签

        return content.trim(); // 返回文本字符串
    }

    /**
     * Set once in onCreate from the launch intent and cleared after it has been loaded.
     */
    String openUrl;

    private static boolean isWebUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Loads the home page first so it sits below openUrl in history, then opens openUrl 400 ms
     * later; called both on first creation and after a home URL change.
     */
    final void loadHomeAndOpenUrl() {
        webView.loadUrl(homeUrl);

        if(!TextUtils.isEmpty(openUrl)) {
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Several posted runnables may be pending if home is reloaded quickly; the
                    // null check and reset let only the first one load openUrl.
                    if (openUrl != null) webView.loadUrl(openUrl); // 主页重新加载时只打开一次
                    openUrl = null;
                }
            }, 400);
        }
    }

    /**
     * Throws for a null URL or a null context, then packs the values held in an UpdateService.a_2
     * into extras for UpdateService; b is filled from UpdateService.a_2.a(context) when it is -1,
     * and c copies b when it is -1.
     */
    public final void startDownload(String downloadUrl) {
        if (downloadUrl == null) {
            throw new NullPointerException("downloadUrl == null");
        }

        UpdateService.a_2 info = new UpdateService.a_2(downloadUrl);
        info.g = -1;
        info.h = -1;
        if (context == null) {
            throw new NullPointerException("context == null");
        }
        Intent intent = new Intent();
        intent.setClass(context, UpdateService.class);
        intent.putExtra("downloadUrl", info.a);
        if (info.b == -1) {
            info.b = UpdateService.a_2.a(context);
        }
        if (info.c == -1) {
            info.c = info.b;
        }
        intent.putExtra("icoResId", info.b);
        intent.putExtra("storeDir", info.e);
        intent.putExtra("icoSmallResId", info.c);
        intent.putExtra("updateProgress", info.d);
        intent.putExtra("downloadNotificationFlag", info.f);
        intent.putExtra("downloadSuccessNotificationFlag", info.g);
        intent.putExtra("downloadErrorNotificationFlag", info.h);
        intent.putExtra("isSendBroadcast", info.i);
        context.startService(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the chooser started by onShowFileChooser is handled; other request codes go to the
        // superclass alone.
        if(requestCode == 10000) {
            if (null == filePathCallback) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // parseResult turns the result code and data into the Uri array for the page; a
                // cancelled chooser gives no files.
                Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                filePathCallback.onReceiveValue(results);
            }
            // Cleared after the answer is delivered, so a later chooser starts fresh.
            filePathCallback = null;
        }
    }

    /**
     * Returns 0 when the package is not found, which makes any positive server version code look
     * newer; the package manager is cached in the shared field.
     */
    final int getVersionCode(String packageName) {
        if(packageManager==null) packageManager = getActivity().getPackageManager();
        try {
            PackageInfo pinfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    final class ImageLoadTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return downloadBitmap((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            Bitmap bitmap = (Bitmap) result;
            if(progressDialog!=null) progressDialog.cancel();
            String info = PreferenceHelper.getString(context, "fakePlatformInfo", "");
            try {
                // A blank stored "app" config value falls back to "WX|Circle".
                if (info.trim().length() == 0) info = "WX|Circle";
                Intent intent = new Intent(context, ShareActivity.class); // ShareActivity
                intent.putExtra("ShareUrl", shareUrl);
                intent.putExtra("ShareTitle", shareTitle);
                intent.putExtra("ShareImgUrl", shareImgUrl);
                intent.putExtra("ShareContent", shareContent);
                intent.putExtra("ShareUrlCircle", shareUrlCircle);
                if (bitmap != null) intent.putExtra("bitmap", bitmap);
                intent.putExtra("token", "");
                intent.putExtra("platform", info);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, "分享失败", Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Waits up to 20 s to connect and 5 minutes (300,000 ms) to read; a non-200 status or any
         * exception, including a failed decode, yields null.
         */
        private Bitmap downloadBitmap(String... urls) {
            try {
                URL url = new URL(urls[0]);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(5 * 60 * 1000);
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    Bitmap bitmap = BitmapFactory.decodeStream(conn.getInputStream());
                    conn.disconnect();
                    bitmap = compressBitmap(bitmap);
                    return bitmap;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    final class ImageSaveTask extends AsyncTask {
        @Override
        protected String doInBackground(Object[] params) {
            return saveImage();
        }

        @Override
        protected void onPostExecute(Object result) {
            String tip = (String) result;
            try {
                if (!isCancelled()) {
                    // The application context lets the toast show even after the fragment's
                    // activity has gone.
                    Toast.makeText(context.getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private String saveImage() {
            try {
                String sdPath = Environment.getExternalStorageDirectory().toString();
                File dirFile = new File(sdPath.concat("/Download"));
                if (!dirFile.exists()) {
                    dirFile.mkdirs();
                }
                // The extension is the text from the last dot of imageUrl: "a.jpg?id=0" gives
                // ".jpg?id=0", which becomes ".jpg". A URL with no dot makes substring throw, and
                // the outer catch returns the failure message.
                int idx = imageUrl.lastIndexOf(".");
                String ext = imageUrl.substring(idx);
                if(ext.endsWith("?id=0")) {
                    ext = ext.replace("?id=0", "");
                }
                // The file name is the current time in milliseconds, so repeated saves of the same
                // image create separate files.
                File file = new File(sdPath + "/Download/" + new Date().getTime() + ext);

                InputStream inputStream = null;
                URL url = new URL(imageUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(20000);
                if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
                    inputStream = conn.getInputStream();
                } else {
                    return "保存失败！" + conn.getResponseCode();
                }
                byte[] buffer = new byte[4096];
                int len = 0;
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    // Copies in 4 KB chunks until the stream ends; the finally block closes both
                    // streams even if a write fails.
                    while((len = inputStream.read(buffer)) != -1){
                        fos.write(buffer, 0, len);
                    }
                } finally {
                    fos.close();
                    inputStream.close();
                }
                return "图片已保存至：" + file.getAbsolutePath();
            } catch (Exception e) {
                return "保存失败！" + e.getLocalizedMessage();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        com.b.a.b.b(this.getClass().getName());
    }

    @Override
    public void onResume() {
        super.onResume();
        com.b.a.b.a(this.getClass().getName());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
        // The timestamp pairs with the saved WebView state; onCreateView compares it against 30
        // minutes before restoring.
        PreferenceHelper.putLong(context, "savetime", System.currentTimeMillis());
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Implemented by the hosting activity; onAttach throws if it is missing, and onPageStarted
     * calls it at each page start.
     */
    public interface OnFragmentInteractionListener {
        void onPageStateChanged(WebView webView, boolean goBack); //页面状态发生改变.
    }
}
