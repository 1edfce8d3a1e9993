/*
 * 替身：APP更新下载服务。读取 startDownload 放入的参数，在后台线程把 downloadUrl 下载到
 * 外部存储的 storeDir 目录，在通知栏显示进度，下载完成后打开安装界面，失败时在通知栏提示。
 * Stand-in for the app-update download service library.
 */
package me.shenfan.updateapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.StrictMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateService extends Service {
    static final int NOTIFY_ID = 1;
    static final String CHANNEL_ID = "update";

    /**
     * 下载参数
     */
    public static class a_2 {
        public String a;            // 下载地址
        public int b = -1;          // 通知大图标
        public int c = -1;          // 通知小图标
        public int d = 1;           // 进度每变化多少(%)更新一次通知
        public String e = "Download"; // 保存目录
        public int f = -1;
        public int g = -1;
        public int h = -1;
        public boolean i = false;

        public a_2(String url) {
            a = url;
        }

        /**
         * APP图标
         */
        public static int a(Context context) {
            return context.getApplicationInfo().icon;
        }
    }

    Handler handler;
    NotificationManager manager;
    Notification.Builder builder;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) return START_NOT_STICKY;
        final String downloadUrl = intent.getStringExtra("downloadUrl");
        final int step = Math.max(1, intent.getIntExtra("updateProgress", 1));
        final File dir = new File(Environment.getExternalStorageDirectory(), intent.getStringExtra("storeDir"));
        handler = new Handler(Looper.getMainLooper());
        manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "更新", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(intent.getIntExtra("icoSmallResId", a_2.a(this)))
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), intent.getIntExtra("icoResId", a_2.a(this))))
                .setContentTitle("正在下载");
        show("0%", 0);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
                    conn.setConnectTimeout(20000);
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new Exception("HTTP " + conn.getResponseCode());
                    }
                    int total = conn.getContentLength();
                    String name = Uri.parse(downloadUrl).getLastPathSegment();
                    dir.mkdirs();
                    final File file = new File(dir, name == null ? "update.apk" : name);
                    InputStream in = conn.getInputStream();
                    FileOutputStream out = new FileOutputStream(file);
                    byte[] buffer = new byte[4096];
                    int len;
                    long done = 0;
                    int shown = 0;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                        done += len;
                        int percent = total > 0 ? (int) (done * 100 / total) : 0;
                        if (percent - shown >= step) {
                            shown = percent;
                            show(percent + "%", percent);
                        }
                    }
                    out.close();
                    in.close();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            builder.setContentTitle("下载完成").setContentText(file.getName()).setProgress(0, 0, false);
                            manager.notify(NOTIFY_ID, builder.build());
                            install(file);
                            stopSelf();
                        }
                    });
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            builder.setContentTitle("下载失败").setContentText(e.toString()).setProgress(0, 0, false);
                            manager.notify(NOTIFY_ID, builder.build());
                            stopSelf();
                        }
                    });
                }
            }
        }).start();
        return START_NOT_STICKY;
    }

    final void show(final String text, final int percent) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                builder.setContentText(text).setProgress(100, percent, false);
                manager.notify(NOTIFY_ID, builder.build());
            }
        });
    }

    final void install(File file) {
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build()); // 允许file://地址交给安装程序
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
