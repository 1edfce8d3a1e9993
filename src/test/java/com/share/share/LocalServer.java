/*
 * Runs a loopback HTTP server for Robolectric tests. Tests register response bodies per request
 * path with page, then launch MainActivity pointed at this server. The handler answers from pages,
 * records each answered path in requests, and can be held back by replacing hold with a latch that
 * has a count. settle and idleUntil pump the main looper so that work started by those answers
 * completes before assertions run.
 */
package com.share.share;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * 测试用本机HTTP服务：按路径返回设定的内容，未设定的路径返回404。
 */
class LocalServer {
    final HttpServer server;
    final Map<String, byte[]> pages = new ConcurrentHashMap<String, byte[]>();
    final List<String> requests = new CopyOnWriteArrayList<String>();
    /**
     * Starts open (count 0), so responses go out at once unless a test swaps in a latch with a
     * count.
     */
    volatile CountDownLatch hold = new CountDownLatch(0);

    LocalServer() throws IOException {
        // Port 0 lets the system pick a free port; url reads the real one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    hold.await(); // 测试可让回答等到界面关闭后
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                // The key includes any query string, so "/index/detail?mod=app" is matched whole.
                String path = exchange.getRequestURI().toString();
                byte[] body = pages.get(path);
                // Length -1 sends the 404 with no body.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                OutputStream out = exchange.getResponseBody();
                if (body != null) out.write(body);
                out.close();
                requests.add(path); // 回答已发出
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    LocalServer page(String path, String text) {
        pages.put(path, text.replace("HOST", url("")).getBytes(StandardCharsets.UTF_8));
        return this;
    }

    /** 配置地址指向本机服务，主页为 /index/home，启动MainActivity */
    ActivityController<MainActivity> launch(Intent intent) {
        PreferenceHelper.putString(RuntimeEnvironment.getApplication(), "configurl", url("/config.php"));
        MainActivityFragment.homeUrl = url("/index/home");
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static MainActivityFragment fragment(MainActivity activity) {
        return (MainActivityFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    static String loaded(MainActivity activity) {
        return shadowOf(fragment(activity).webView).getLastLoadedUrl();
    }

    /** 等待配置请求的回答处理完 */
    void settle() throws Exception {
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return requests.contains("/config.php");
            }
        });
        // After the config answer is sent, thirty 10 ms rounds of idling give work posted back to
        // the main thread about 300 ms to run.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void stop() {
        hold.countDown(); // 放开仍在等待的回答，否则stop会一直等服务线程
        server.stop(0);
    }

    /** 处理主线程消息，直到条件成立（最多5秒） */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            // Checked after the condition, so a condition that already holds never times out.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }
}
