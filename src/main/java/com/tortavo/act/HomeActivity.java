/*
 * Shows the web app in a MainWebView under a TitleBarView and listens to both. Title bar taps go
 * to the web view as back and refresh. The web view reports back which buttons to show and what
 * title to set, and this also feeds the URL and title the share button uses. On create and on each
 * new intent, a pending WeChat sign-in carried in the intent extras becomes the host URL with
 * query parameters; otherwise the plain host URL loads. The static loginHandled flag makes that
 * hand-off happen once per sign-in.
 */
package com.tortavo.act;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import cn.laibiji.hm.R;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tortavo.config.SysConfigs;
import com.tortavo.util.StringUtils;
import com.tortavo.view.MainWebView;
import com.tortavo.view.TitleBarView;

/**
 * The web app under a title bar, with a share button over it.
 */
public class HomeActivity extends Activity implements TitleBarView.OnTitleBarClickListener, MainWebView.OnMainWebViewListener {

    /**
     * False from a WeChat sign-in request until its result has been handed to the web app.
     */
    public static boolean loginHandled = true;

    private TitleBarView mTitleBarView;
    private MainWebView mMainWebView;
    private View mShareBtn;
    private String mShareUrl;
    private String mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        mTitleBarView = findViewById(R.id.title_bar);
        mTitleBarView.setOnTitleBarClickListener(this);
        mMainWebView = findViewById(R.id.main_webview);
        mMainWebView.setOnMainWebViewListener(this);
        // The share and back-path prefixes reach the web view before the first URL is loaded
        // below.
        mMainWebView.initData(new SysConfigs(this));
        mShareBtn = findViewById(R.id.share_btn);
        mShareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mShareUrl and mTitle hold whatever the last callbacks set, and stay null until a
                // page has reported them.
                mMainWebView.share(mShareUrl, mTitle, mTitle, null, SendMessageToWX.Req.WXSceneSession);
            }
        });
        // When the launch intent carries a pending sign-in, its URL is loaded instead of the plain
        // host, so only one of the two loads.
        if (!handleLogin(getIntent())) {
            mMainWebView.initHostUrl(getString(R.string.host_url));
        }
        mMainWebView.requestWebFocus();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A sign-in result for an activity that already exists arrives here; the return value is
        // not needed because onCreate already loaded a page.
        handleLogin(intent);
    }

    /**
     * Passes the sign-in that WXEntryActivity started this with to the web app, once.
     */
    private boolean handleLogin(Intent intent) {
        String openId = intent.getStringExtra("openId");
        // An intent with an openId is ignored once loginHandled is true, so starting again from
        // the same intent loads the plain host, as HomeTest checks.
        if (loginHandled || StringUtils.isEmpty(openId)) {
            return false;
        }
        Uri url = Uri.parse(getString(R.string.host_url)).buildUpon()
                .appendQueryParameter("openId", openId)
                .appendQueryParameter("json", intent.getStringExtra("json"))
                .appendQueryParameter("uid", intent.getStringExtra("uid"))
                .appendQueryParameter("key", intent.getStringExtra("key"))
                .build();
        mMainWebView.loadUrl(url.toString());
        // Set only after the load, so a second call with the same intent returns false.
        loginHandled = true;
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first and leaves the activity only when no earlier page is
        // left.
        if (mMainWebView.canGoBack()) {
            mMainWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMainWebView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMainWebView.onResume();
    }

    @Override
    public void OnTitleBarBack() {
        mMainWebView.goBack();
    }

    @Override
    public void OnTitleBarRefresh() {
        mMainWebView.refresh();
    }

    @Override
    public void OnIsShowBackBtn(boolean show) {
        mTitleBarView.setBackImgVisibility(show);
    }

    @Override
    public void OnIsShowShareBtn(boolean show) {
        // The share target becomes the page that is current when the web view decides, replacing
        // any URL set earlier by OnShowShareBtn.
        mShareUrl = mMainWebView.getCurrentUrl();
        mShareBtn.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void OnSetTitleText(String text) {
        mTitle = text;
        mTitleBarView.setTitleText(text);
    }

    /**
     * Called by the page through nativeApp, off the main thread.
     */
    @Override
    public void OnShowShareBtn(final String pageUrl) {
        // Views may only be changed on the UI thread, so the field write and the visibility change
        // are posted together.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mShareUrl = pageUrl;
                mShareBtn.setVisibility(View.VISIBLE);
            }
        });
    }
}
