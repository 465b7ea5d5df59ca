package com.tortavo.webview;

import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebViewHelper {

    /**
     * Lets the web app keep its data in DOM storage and pages be cached as usual.
     */
    public static void configure(WebView webView) {
        WebSettings settings = webView.getSettings();
        // Without DOM storage, localStorage is unavailable to the page and the web app cannot keep
        // its data.
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
    }
}
