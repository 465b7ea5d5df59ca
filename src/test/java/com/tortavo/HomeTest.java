/*
 * Robolectric tests of HomeActivity and of the WeChat sign-in result. start builds the activity,
 * makes the shadow WebView run its page-load callbacks, and takes the WebViewClient and the
 * MainWebView exposed to JavaScript as nativeApp, so tests can act as the page. finishPage
 * simulates loading a URL into history, and toWeChat waits for the next started intent and checks
 * that it targets the WeChat package. Tests cover headers and progress, back and refresh, sharing,
 * outside links, picture fetching, and the once-only sign-in hand-off through
 * HomeActivity.loginHandled.
 */
package com.tortavo;

import static com.tortavo.StartsTest.idleUntil;
import static com.tortavo.StartsTest.unreachable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tortavo.act.HomeActivity;
import com.tortavo.view.MainWebView;
import com.tortavo.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import cn.laibiji.hm.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {

    /**
     * Expected to match the host_url string the activity loads when no sign-in is pending.
     */
    private static final String HOST = "https://www.host.example/";

    private ActivityController<HomeActivity> controller;
    private HomeActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private WebViewClient client;
    private MainWebView nativeApp;
    /**
     * The shadow application records activities started through any context, which toWeChat and
     * the link tests read back.
     */
    private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());

    private void start(Intent intent) {
        // The controller stops after create so the shadow can be told to run page-load callbacks
        // before start, resume and visible.
        controller = Robolectric.buildActivity(HomeActivity.class, intent).create();
        activity = controller.get();
        webView = activity.findViewById(R.id.layout_main_webview);
        shadowWebView = shadowOf(webView);
        shadowWebView.performSuccessfulPageLoadClientCallbacks();
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        client = shadowWebView.getWebViewClient();
        // The object registered under nativeApp is the MainWebView itself, so tests call its
        // bridge methods directly as the page would.
        nativeApp = (MainWebView) shadowWebView.getJavascriptInterface("nativeApp");
    }

    private void finishPage(String url) {
        // The history entry is pushed before the callbacks, so getUrl and canGoBack already
        // reflect the new page while the client reacts.
        shadowWebView.pushEntryToHistory(url);
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void installWeChat() {
        // A bare PackageInfo registered with the shadow package manager is enough for a
        // getPackageInfo lookup of the WeChat package to succeed.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
    }

    /** The next intent that the app hands to WeChat, from any thread. */
    private Intent toWeChat() throws Exception {
        // Share and login may start their intent from another thread, so the main looper is idled
        // until one is recorded.
        idleUntil(() -> application.peekNextStartedActivity() != null);
        Intent intent = application.getNextStartedActivity();
        assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
        return intent;
    }

    @Test
    public void loadsTheHostWithHeadersTitleAndProgress() {
        start(null);
        // start(null) builds with no intent extras, so no sign-in applies and the host loads.
        assertEquals(HOST, shadowWebView.getLastLoadedUrl());
        assertEquals("no-referrer", shadowWebView.getLastAdditionalHttpHeaders().get("Referer"));
        // The TJID header carries the manifest's TJID meta-data, which this test build sets to
        // tortavo.
        assertEquals("tortavo", shadowWebView.getLastAdditionalHttpHeaders().get("TJID"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        assertEquals(HOST, ((TextView) activity.findViewById(R.id.title_bar_text)).getText().toString());
        assertFalse(shown(R.id.webview_progressBar));
        // Any progress below completion such as 40 is expected to show the bar, which is hidden
        // before any progress.
        shadowWebView.getWebChromeClient().onProgressChanged(webView, 40);
        assertTrue(shown(R.id.webview_progressBar));
        // Pause and resume are expected to reach the WebView through HomeActivity's onPause and
        // onResume.
        controller.pause();
        assertTrue(shadowWebView.wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowWebView.wasOnResumeCalled());
    }

    @Test
    public void backShowsOnBackPathsAndGoesBackAndRefreshReloads() {
        start(null);
        // Three pages give a history of host, list, article/1, and the back button is expected
        // only on article/1.
        finishPage(HOST);
        finishPage(HOST + "list");
        assertFalse(shown(R.id.title_bar_back));
        finishPage(HOST + "article/1");
        assertTrue(shown(R.id.title_bar_back));
        // The title bar back and the system back each step one page through history, and back on
        // the first page finishes the activity.
        activity.findViewById(R.id.title_bar_back).performClick();
        assertEquals(HOST + "list", webView.getUrl());
        activity.onBackPressed();
        assertEquals(HOST, webView.getUrl());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Refresh is expected to map to exactly one WebView reload.
        activity.findViewById(R.id.title_bar_refresh).performClick();
        assertEquals(1, shadowWebView.getReloadInvocations());
    }

    @Test
    public void shareButtonFollowsSysConfigsAndThePageAndSharesToWeChat() throws Exception {
        start(null);
        // Share visibility follows each finished page, while showShare from the page bridge shows
        // the button whatever the page and sets the URL that gets shared.
        finishPage(HOST + "article/1");
        assertTrue(shown(R.id.share_btn));
        finishPage(HOST + "list");
        assertFalse(shown(R.id.share_btn));
        nativeApp.showShare(HOST + "list/2");
        assertTrue(shown(R.id.share_btn));
        activity.findViewById(R.id.share_btn).performClick();
        // The intent carries the page URL in the extra the WeChat SDK uses for a web page object.
        assertEquals(HOST + "list/2", toWeChat().getStringExtra("_wxwebpageobject_webpageUrl"));
    }

    @Test
    public void linksOpenTheirAppsOrLoadInPlace() throws Exception {
        start(null);
        // The mqqopensdkapi link is not opened as given: the started intent's data holds a rebuilt
        // url parameter, compared in full below.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mqqopensdkapi://bizAgent/qm/qr?url=x%26k%253Dabc"));
        assertEquals("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3Dabc",
                application.getNextStartedActivity().getDataString());
        // True means the WebView does not load the link itself; a partner link becomes an
        // ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.partner.example/x"));
        assertEquals(Intent.ACTION_VIEW, application.getNextStartedActivity().getAction());
        // tbopen is consumed without recording a started activity, and a HOST link returns false
        // so it loads in place.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tbopen://x"));
        assertFalse(client.shouldOverrideUrlLoading(webView, HOST + "next"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/"));
        assertEquals("https://other.example/", application.getNextStartedActivity().getDataString());
        // Null confirms that nothing else was started.
        assertNull(application.getNextStartedActivity());

        String profile = "https://mp.weixin.qq.com/mp/profile_ext?action=home";
        // checkActivities(true) makes startActivity throw when no installed activity resolves the
        // intent, so the profile link reaches the no-WeChat toast.
        application.checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, profile));
        assertEquals("检查到您手机没有安装微信，请安装后使用该功能", ShadowToast.getTextOfLatestToast());
        ComponentName launcher = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        // Registering WeChat's launcher activity with a MAIN/LAUNCHER filter lets the same profile
        // link open it.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        client.shouldOverrideUrlLoading(webView, profile);
        assertEquals("com.tencent.mm.ui.LauncherUI", toWeChat().getComponent().getClassName());
    }

    @Test
    public void fetchesQpicPicturesWithoutReferer() throws Exception {
        start(null);
        // Pictures from mmbiz.qpic.cn are fetched by the client and returned as a response; byte 1
        // of any PNG signature is 'P'.
        WebResourceResponse picture = client.shouldInterceptRequest(webView, "https://mmbiz.qpic.cn/1.png");
        assertEquals("image/png", picture.getMimeType());
        assertEquals('P', picture.getData().readAllBytes()[1]);
    }

    @Test
    public void pageSharesWebPagesAndImagesToWeChat() throws Exception {
        start(null);
        // The image URL is fetched and sent as thumbnail data alongside the page.
        nativeApp.share(HOST + "a", "标题", "描述", "https://mmbiz.qpic.cn/1.png", 1);
        Intent page = toWeChat();
        assertEquals("标题", page.getStringExtra("_wxobject_title"));
        assertEquals(HOST + "a", page.getStringExtra("_wxwebpageobject_webpageUrl"));
        assertTrue(page.getByteArrayExtra("_wxobject_thumbdata").length > 0);
        // An empty image URL, and a URL that returns no image, still send non-empty image and
        // thumbnail data.
        nativeApp.shareImg("", 0);
        assertTrue(toWeChat().getByteArrayExtra("_wximageobject_imageData").length > 0);
        String notAnImage = "https://api.weixin.qq.com/sns/userinfo";
        nativeApp.share(HOST, "标题", "描述", notAnImage, 1);
        assertTrue(toWeChat().getByteArrayExtra("_wxobject_thumbdata").length > 0);
        nativeApp.shareImg(notAnImage, 0);
        assertTrue(toWeChat().getByteArrayExtra("_wximageobject_imageData").length > 0);
    }

    @Test
    public void wxLoginAsksWeChatOnlyWhenInstalled() throws Exception {
        start(null);
        // loginHandled is static and outlives each test, so tests set it before relying on it.
        HomeActivity.loginHandled = true;
        nativeApp.wxLogin();
        // Without WeChat installed a toast is shown and the flag stays true.
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        assertTrue(HomeActivity.loginHandled);
        installWeChat();
        nativeApp.wxLogin();
        assertEquals("snsapi_userinfo", toWeChat().getStringExtra("_wxapi_sendauth_req_scope"));
        // A sent auth request clears the flag until its result is handed over.
        assertFalse(HomeActivity.loginHandled);
    }

    private WXEntryActivity respond(int errCode, String code) throws Exception {
        // Reset so that a toast from an earlier step neither ends the wait early nor passes the
        // assertions.
        ShadowToast.reset();
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        // onResp is called directly with a built SendAuth response, standing in for WeChat's
        // delivery.
        entry.onResp(resp);
        // Waits for either outcome: a started HomeActivity on success or a toast on failure.
        idleUntil(() -> shadowOf(entry).peekNextStartedActivity() != null || ShadowToast.getTextOfLatestToast() != null);
        return entry;
    }

    @Test
    public void signInReachesTheWebAppOnce() throws Exception {
        start(null);
        HomeActivity.loginHandled = false;
        WXEntryActivity entry = respond(BaseResp.ErrCode.ERR_OK, "c0de");
        // The entry is expected to store the open id it got for the code under WX_OPEN_ID in the
        // wx_open_id preferences.
        assertEquals("openid-c0de", entry.getSharedPreferences("wx_open_id", 0).getString("WX_OPEN_ID", null));
        Intent home = shadowOf(entry).getNextStartedActivity();
        // newIntent delivers the intent to the running activity, so it takes the onNewIntent path.
        controller.newIntent(home);
        shadowOf(Looper.getMainLooper()).idle();
        Uri url = Uri.parse(shadowWebView.getLastLoadedUrl());
        assertEquals("openid-c0de", url.getQueryParameter("openId"));
        // The json parameter holds URL-safe Base64 user info with a nickname field.
        assertTrue(new String(Base64.decode(url.getQueryParameter("json"), Base64.URL_SAFE)).contains("\"nickname\""));
        assertEquals("tortavo", url.getQueryParameter("uid"));
        assertEquals("official", url.getQueryParameter("key"));
        assertTrue(HomeActivity.loginHandled);
        // Starting again from the same intent loads plain HOST, because loginHandled is true
        // again.
        start(home);
        assertEquals(HOST, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void signInDeniedRefusedOrUnreachableToasts() throws Exception {
        respond(BaseResp.ErrCode.ERR_AUTH_DENIED, null);
        assertEquals("请授权微信登陆", ShadowToast.getTextOfLatestToast());
        // An OK result with an empty code is expected to finish the entry with the same denial
        // toast.
        assertTrue(respond(BaseResp.ErrCode.ERR_OK, "").isFinishing());
        assertEquals("请授权微信登陆", ShadowToast.getTextOfLatestToast());
        // With the closed-port proxy the code exchange fails and the network-error toast shows.
        unreachable(() -> respond(BaseResp.ErrCode.ERR_OK, "c0de"));
        assertEquals("网络错误,请检查手机网络设置", ShadowToast.getTextOfLatestToast());
    }
}
