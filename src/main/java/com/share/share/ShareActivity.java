/*
 * Builds a share screen from Intent extras: the title text, an optional bitmap, and one button for
 * each platform named in the platform extra. On a tap, each button sends a plain-text ACTION_SEND
 * to a fixed package and closes the screen. If no activity in that package accepts the send, it
 * shows a tip and stays open.
 */
package com.share.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;

/**
 * 分享界面：按platform显示各平台按钮，点击后发给对应APP
 */
public class ShareActivity extends Activity {
    String shareTitle;
    String shareContent;
    String shareUrl;
    /**
     * Used only by the Circle button; when empty, that button shares shareUrl instead.
     */
    String shareUrlCircle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        Intent intent = getIntent();
        shareTitle = intent.getStringExtra("ShareTitle");
        shareContent = intent.getStringExtra("ShareContent");
        shareUrl = intent.getStringExtra("ShareUrl");
        shareUrlCircle = intent.getStringExtra("ShareUrlCircle");

        ((TextView) findViewById(R.id.tv_share_title)).setText(shareTitle);
        Bitmap bitmap = intent.getParcelableExtra("bitmap");
        if (bitmap != null) {
            ((ImageView) findViewById(R.id.iv_share_img)).setImageBitmap(bitmap);
        }

        String platform = intent.getStringExtra("platform");
        // split takes a regex, so the bar is escaped: "WX|Circle" gives [WX, Circle]; a missing
        // extra gives an empty list and hides all three buttons.
        List<String> platforms = Arrays.asList(platform == null ? new String[0] : platform.split("\\|"));
        setupButton(R.id.btn_share_wx, platforms.contains("WX"), "com.tencent.mm", shareUrl, "未安装微信");
        setupButton(R.id.btn_share_circle, platforms.contains("Circle"), "com.tencent.mm",
                TextUtils.isEmpty(shareUrlCircle) ? shareUrl : shareUrlCircle, "未安装微信");
        setupButton(R.id.btn_share_qq, platforms.contains("QQ"), "com.tencent.mobileqq", shareUrl, "未安装QQ");
    }

    private void setupButton(int id, boolean shown, final String packageName, final String url, final String tip) {
        Button button = findViewById(id);
        button.setVisibility(shown ? View.VISIBLE : View.GONE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.setPackage(packageName);
                send.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
                send.putExtra(Intent.EXTRA_TEXT, shareTitle + "\n" + shareContent + "\n" + url);
                // setPackage limits resolution to that one package, so a null result means nothing
                // there handles text/plain sends.
                if (send.resolveActivity(getPackageManager()) == null) { /* 未安装对应APP */
                    Toast.makeText(ShareActivity.this, tip, Toast.LENGTH_LONG).show();
                    return;
                }
                startActivity(send);
                // Finishing only after a successful start keeps the screen up whenever the tip is
                // shown instead.
                finish();
            }
        });
    }
}
