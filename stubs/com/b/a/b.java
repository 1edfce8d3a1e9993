/*
 * 替身：统计服务。a(page) 页面开始，b(page) 页面结束，这里只写日志。
 * Stand-in for the analytics service: it logs page start and end.
 */
package com.b.a;

import android.util.Log;

public class b {
    public static void a(String page) {
        Log.i("b", "onPageStart " + page);
    }

    public static void b(String page) {
        Log.i("b", "onPageEnd " + page);
    }
}
