/*
 * 替身：HTTP 工具库的回调。a(Object) 收到响应内容(String)，a() 表示请求失败。
 * Stand-in for the HTTP helper library's callback.
 */
package com.hdl.myhttputils.a;

public interface d {
    void a();

    void a(Object data);
}
