/*
 * Builds ShareActivity from a fixed set of extras and checks what it shows and sends. The tests
 * cover which platform buttons appear for a given platform list, and that tapping a button for a
 * package with no matching activity only shows a toast. They also check that a resolvable package
 * receives the title, content and Circle URL, and that the screen then closes.
 */
package com.share.share;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    /**
     * Every extra ShareActivity reads is filled, with a 10 by 10 bitmap; only the platform list
     * varies.
     */
    ShareActivity open(String platform) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class);
        intent.putExtra("ShareTitle", "标题");
        intent.putExtra("ShareContent", "描述");
        intent.putExtra("ShareUrl", "http://site/f");
        intent.putExtra("ShareUrlCircle", "http://site/q");
        intent.putExtra("bitmap", Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        intent.putExtra("platform", platform);
        return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
    }

    @Test
    public void showsTitleImageAndNamedPlatforms() {
        ShareActivity activity = open("WX|QQ");
        assertEquals("标题", ((TextView) activity.findViewById(R.id.tv_share_title)).getText().toString());
        assertTrue(((ImageView) activity.findViewById(R.id.iv_share_img)).getDrawable() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_share_wx).getVisibility());
        // Circle is not in "WX|QQ", so its button is gone.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_share_circle).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_share_qq).getVisibility());
    }

    @Test
    public void buttonSendsToInstalledAppOnly() throws Exception {
        ShareActivity activity = open("Circle|QQ");
        ComponentName weChat = new ComponentName("com.tencent.mm", "com.tencent.mm.Share");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.addActivityIfNotPresent(weChat);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        // Implicit intents resolve only to filters with CATEGORY_DEFAULT, so without it
        // resolveActivity would still return null.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(weChat, filter);

        // Nothing is registered for com.tencent.mobileqq, so the tip toast is expected and no
        // activity starts.
        activity.findViewById(R.id.btn_share_qq).performClick();
        assertEquals("未安装QQ", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btn_share_circle).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getPackage());
        // ShareUrlCircle is non-empty, so it is used instead of ShareUrl.
        assertEquals("标题\n描述\nhttp://site/q", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(activity.isFinishing());
    }
}
