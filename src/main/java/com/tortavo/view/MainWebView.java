/*
 * Hosts a WebView inside a progress bar layout, exposes it to page scripts as "nativeApp", and
 * reports page state to an OnMainWebViewListener. Construction inflates the layout, then
 * configures settings, then installs the WebViewClient and WebChromeClient. The clients hide the
 * share button when a page starts, then update the back and share buttons from SysConfigs when it
 * finishes, and they forward titles and progress. Navigation stays in the WebView only for URLs
 * under R.string.host_url; other schemes and hosts go to native apps or the browser. The
 * JavaScript methods build WeChat SDK requests for sharing and login.
 */
package com.tortavo.view;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.laibiji.hm.R;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tortavo.MyApplication;
import com.tortavo.act.HomeActivity;
import com.tortavo.config.SysConfigs;
import com.tortavo.util.AppLogger;
import com.tortavo.util.StringUtils;
import com.tortavo.webview.WebViewHelper;

import share.AppShareHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class MainWebView extends FrameLayout {
    private static final String TAG = "MainWebView";

    /**
     * Child WebView and progress bar from the inflated layout, looked up once in initView() and
     * used by every other method.
     */
    private WebView mWebView;
    private ProgressBar mProgressBar;
    private OnMainWebViewListener mOnMainWebViewListener;

    /**
     * Null until initData() is called; while null, the share button is reported hidden and the
     * back button simply mirrors WebView history.
     */
    private SysConfigs mSysConfigs;

    public MainWebView(Context context) {
        super(context);
        initView(context);
    }

    public MainWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MainWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Makes a request id from the prefix and the current milliseconds, so "webpage" becomes
     * "webpage" followed by the millis value, and null gives the millis alone.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    private void initListener() {
        // Returning true from shouldOverrideUrlLoading means the app handled the URL and the
        // WebView does not load it.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after the page commits, so getUrl() and canGoBack() already reflect the new
                // page when the buttons are updated.
                isCanGoBack();
                isShowShareBtn(url);

                if (mProgressBar.getVisibility() == View.VISIBLE) {
                    mProgressBar.setVisibility(View.GONE);
                }

                AppLogger.debug(TAG, "onPageFinished:" + url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                if (mOnMainWebViewListener != null) {
                    // Hides the share button on every new load; onPageFinished decides again once
                    // the final URL is known.
                    mOnMainWebViewListener.OnIsShowShareBtn(false);
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Only GET requests whose URL contains "mmbiz.qpic.cn" are fetched by the app;
                    // everything else returns null and the WebView loads it normally.
                    if (request != null && request.getUrl() != null && request.getMethod().equalsIgnoreCase("get") && request.getUrl().toString().indexOf("mmbiz.qpic.cn") > -1) {
                        try {
                            URL url = new URL(request.getUrl().toString());

                            AppLogger.debug(TAG, "started url：" + url);

                            URLConnection connection = url.openConnection();
                            // The app opens the connection itself and sets an empty Referer
                            // header; the WebView then reads the response body from the returned
                            // stream.
                            connection.setRequestProperty("Referer", "");
                            // The MIME type comes from the Content-Type header and the charset
                            // from an "encoding" header; a missing header gives null for that
                            // field.
                            return new WebResourceResponse(connection.getContentType(), connection.getHeaderField("encoding"), connection.getInputStream());
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Also reached when the fetch fails, so a failed image falls back to the WebView's
                // own request.
                return null;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (url.indexOf("mmbiz.qpic.cn") > -1) {
                    try {
                        URL u = new URL(url);

                        AppLogger.debug(TAG, "started url：" + url);
                        URLConnection connection = u.openConnection();
                        connection.setRequestProperty("Referer", "");
                        return new WebResourceResponse(connection.getContentType(), connection.getHeaderField("encoding"), connection.getInputStream());
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean result = true;

                if (url.startsWith("mqqopensdkapi://")) {
                    Intent intent = new Intent();
                    AppLogger.debug("openQQ", url);
                    // When the link carries "k%253D", everything after those 6 characters is
                    // appended to a fixed QQ URL prefix; without it the original URL is launched
                    // unchanged.
                    int openApiIndex = url.indexOf("k%253D");
                    if (openApiIndex != -1) {
                        url = "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + url.substring(openApiIndex + 6);
                    }
                    intent.setData(Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Activities are started from the application context, which is why each
                    // intent needs FLAG_ACTIVITY_NEW_TASK.
                    MyApplication.getInstance().startActivity(intent);
                } else if (url.startsWith("https://www.partner.example")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MyApplication.getInstance().startActivity(intent);
                } else if (url.startsWith("https://mp.weixin.qq.com/mp/profile_ext")) {
                    try {
                        // Profile pages open the WeChat launcher activity directly instead of the
                        // page; a missing app throws ActivityNotFoundException and shows a long
                        // toast.
                        Intent weixIntent = new Intent(Intent.ACTION_MAIN);
                        ComponentName weixinComponentName = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
                        weixIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        weixIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        weixIntent.setComponent(weixinComponentName);
                        MyApplication.getInstance().startActivity(weixIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(MyApplication.getInstance(), "检查到您手机没有安装微信，请安装后使用该功能", Toast.LENGTH_LONG).show();
                    }
                } else if (url.startsWith("tbopen://")) {
                    // swallowed: the page does not load these links
                } else if (url.startsWith(getContext().getString(R.string.host_url))) {
                    // Only pages under the configured host URL load inside the WebView; every
                    // other branch returns true.
                    result = false;
                } else {
                    // Other sites open in the browser, away from the native bridge.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MyApplication.getInstance().startActivity(intent);
                }
                return result;
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                // The bar is made visible again on the first progress callback after
                // onPageFinished hid it.
                if (mProgressBar.getVisibility() == View.GONE) {
                    mProgressBar.setVisibility(View.VISIBLE);
                }

                mProgressBar.setProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

                if (mOnMainWebViewListener != null) {
                    mOnMainWebViewListener.OnSetTitleText(title);
                }
            }
        });
    }

    /**
     * Needs the layout already inflated, because both views are found by id on this FrameLayout.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void initView() {
        mWebView = findViewById(R.id.layout_main_webview);
        mProgressBar = findViewById(R.id.webview_progressBar);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Registers this object as "nativeApp", so page scripts can call the methods marked with
        // @JavascriptInterface below.
        mWebView.addJavascriptInterface(this, "nativeApp");
        // 关闭缩放
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        settings.setDisplayZoomControls(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Blocks HTTP subresources on HTTPS pages on API 21 and up.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // 设置适应屏幕
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        // Runs after the local settings, so any value WebViewHelper sets wins over the ones above.
        WebViewHelper.configure(mWebView);
    }

    private void initView(Context context) {
        // Inflation must come first, since initView() and initListener() both use the child views.
        LayoutInflater.from(context).inflate(R.layout.layout_main_webview, this);
        initView();
        initListener();
    }

    /**
     * Asks SysConfigs whether this URL may be shared; without configs or a listener, nothing is
     * enabled.
     */
    private void isShowShareBtn(String httpUrl) {
        if (mSysConfigs == null) {
            if (mOnMainWebViewListener != null) {
                mOnMainWebViewListener.OnIsShowShareBtn(false);
            }
        } else {
            if (mOnMainWebViewListener != null) {
                mOnMainWebViewListener.OnIsShowShareBtn(mSysConfigs.isShareUrl(httpUrl));
            }
        }
    }

    /**
     * Encodes the bitmap as PNG (the quality value is ignored for PNG) and returns the bytes; if
     * encoding throws, the bundled default icon is encoded instead. With needRecycle set,
     * whichever bitmap was encoded is recycled, so the caller must not use it afterwards.
     */
    public byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Bitmap iconBitmap;
        byte[] result;

        try {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
            if (needRecycle) {
                bmp.recycle();
            }
            result = output.toByteArray();
        } catch (Exception e) {
            // fall back to the default icon
            iconBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.umeng_socialize_fav);
            iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            if (needRecycle) {
                iconBitmap.recycle();
            }
            result = output.toByteArray();
        } finally {
            try {
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public boolean canGoBack() {
        return mWebView.canGoBack();
    }

    public String getCurrentUrl() {
        return mWebView.getUrl();
    }

    /**
     * Hides the share button before navigating back; onPageFinished sets it again for the previous
     * page.
     */
    public void goBack() {
        if (mOnMainWebViewListener != null) {
            mOnMainWebViewListener.OnIsShowShareBtn(false);
        }

        mWebView.goBack();
    }

    public void initData(SysConfigs sysConfigs) {
        mSysConfigs = sysConfigs;
    }

    public void initHostUrl(String url) {
        loadUrl(url);
    }

    /**
     * With configs, the back button shows only when there is history and the current path is
     * listed as a back path; a URL that cannot be parsed hides it. For example, history plus a
     * path that isBackPath accepts shows it, while no history hides it whatever the path.
     */
    public void isCanGoBack() {
        if (mOnMainWebViewListener != null) {
            if (mSysConfigs != null) {
                try {
                    URL currentUrl = new URL(mWebView.getUrl());
                    if (canGoBack() && mSysConfigs.isBackPath(currentUrl.getPath())) {
                        mOnMainWebViewListener.OnIsShowBackBtn(true);
                    } else {
                        mOnMainWebViewListener.OnIsShowBackBtn(false);
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    mOnMainWebViewListener.OnIsShowBackBtn(false);
                }
            } else {
                mOnMainWebViewListener.OnIsShowBackBtn(canGoBack());
            }
        }
    }

    /**
     * Posted to the WebView's queue, so the load runs on the UI thread even when the caller is on
     * another thread.
     */
    public void loadUrl(final String url) {
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                AppLogger.debug(TAG, "http url:" + url);
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Referer", "no-referrer");
                // Each load carries a fixed Referer value and a TJID header holding the channel
                // from MyApplication.loadChannel.
                headers.put("TJID", MyApplication.loadChannel(MyApplication.getInstance()));
                mWebView.loadUrl(url, headers);
            }
        });
    }

    public void onPause() {
        // Pauses and resumes the WebView only on API 11 and up; callers forward these from the
        // host's lifecycle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.onPause();
        }
    }

    public void onResume() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.onResume();
        }
    }

    public void refresh() {
        // Does nothing before the first page has a URL; otherwise reloads the current page.
        if (!StringUtils.isEmpty(mWebView.getUrl())) {
            AppLogger.debug(TAG, "refresh url：" + mWebView.getUrl());
            mWebView.reload();
        }
    }

    public void requestWebFocus() {
        mWebView.requestFocus();
    }

    public void setOnMainWebViewListener(OnMainWebViewListener listener) {
        mOnMainWebViewListener = listener;
    }

    @JavascriptInterface
    public void share(final String url, final String title, final String description, final String imgpath, final int type) {
        new Thread() {
            @Override
            public void run() {
                Bitmap bitmap;

                try {
                    URL iconUrl = new URL(imgpath);
                    try (InputStream in = iconUrl.openStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                } catch (Exception e) {
                    bitmap = null;
                }
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(MainWebView.this.getResources(), R.drawable.umeng_socialize_fav);
                }
                WXWebpageObject webpageObject = new WXWebpageObject();
                webpageObject.webpageUrl = url;
                WXMediaMessage msg = new WXMediaMessage(webpageObject);
                msg.title = title;
                msg.description = description;
                Bitmap thumbBitmap = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
                bitmap.recycle();
                // Passing true recycles the thumbnail once its PNG bytes are stored in the
                // message.
                msg.thumbData = bmpToByteArray(thumbBitmap, true);

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // The shared message object is built into a Bundle and handed to
                // AppShareHelper.sendToWx together with an appid URL.
                req.transaction = buildTransaction("webpage");
                req.message = msg;
                req.scene = type;
                Bundle bundle = new Bundle();
                req.toBundle(bundle);
                AppShareHelper.sendToWx(MyApplication.getInstance(), "weixin://sendreq?appid=YOUR_WECHAT_APP_ID", bundle);
            }
        }.start();
    }

    @JavascriptInterface
    public void shareImg(final String imgpath, final int type) {
        new Thread() {
            @Override
            public void run() {
                Bitmap bitmap;

                try {
                    URL iconUrl = new URL(imgpath);
                    try (InputStream in = iconUrl.openStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                } catch (Exception e) {
                    bitmap = null;
                }
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(MainWebView.this.getResources(), R.drawable.umeng_socialize_fav);
                }
                WXMediaMessage msg = new WXMediaMessage(new WXImageObject(bitmap));
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = "img" + System.currentTimeMillis();
                req.message = msg;
                req.scene = type;
                Bundle bundle = new Bundle();
                req.toBundle(bundle);
                AppShareHelper.sendToWx(MyApplication.getInstance(), "weixin://sendreq?appid=YOUR_WECHAT_APP_ID", bundle);
            }
        }.start();
    }

    @JavascriptInterface
    public void showShare(String pageUrl) {
        mOnMainWebViewListener.OnShowShareBtn(pageUrl);
    }

    @JavascriptInterface
    public void wxLogin() {
        if (AppShareHelper.isAppInstalled("com.tencent.mm", MyApplication.getInstance())) {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = MyApplication.getInstance().getPackageName();
            MyApplication.wxApi.sendReq(req);
            HomeActivity.loginHandled = false;
        } else {
            Toast.makeText(MyApplication.getInstance(), "请先安装微信", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Callbacks fired from WebView client threads and from JavaScript calls; the host updates its
     * title bar and share UI through them.
     */
    public interface OnMainWebViewListener {
        void OnIsShowBackBtn(boolean show);

        void OnIsShowShareBtn(boolean show);

        void OnSetTitleText(String text);

        void OnShowShareBtn(String pageUrl);
    }
}
