/*
 * Hosts a single MainActivityFragment as the whole screen. The fragment reports its WebView and
 * whether going back is possible through onPageStateChanged, and a tap on the action bar's up
 * arrow then sends that WebView back one page.
 */
package com.share.share;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

/**
 * 主界面，承载网页Fragment
 */
public class MainActivity extends Activity implements MainActivityFragment.OnFragmentInteractionListener {
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: after recreation the fragment manager restores the fragment
        // itself, and adding another would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, new MainActivityFragment())
                    .commit();
        }
    }

    @Override
    public void onPageStateChanged(WebView webView, boolean goBack) {
        this.webView = webView;
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(goBack); // 可返回时显示返回箭头
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && webView != null) {
            webView.goBack(); //返回上个页面
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
