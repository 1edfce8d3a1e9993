/*
 * 替身：HTTP 工具库的请求。a(url) 设置地址，a(callback) 在后台线程发出 GET，
 * 在主线程把响应内容交给 callback.a(Object)，失败时调用 callback.a()。
 * Stand-in for the HTTP helper library's GET request.
 */
package com.hdl.myhttputils;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class a_2 {
    String url;

    public a_2 a(String url) {
        this.url = url;
        return this;
    }

    public void a(final com.hdl.myhttputils.a.d callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(20000);
                    conn.setReadTimeout(20000);
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = conn.getInputStream();
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }
                        in.close();
                        body = out.toString("UTF-8");
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final String result = body;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            callback.a();
                        } else {
                            callback.a(result);
                        }
                    }
                });
            }
        }).start();
    }
}
