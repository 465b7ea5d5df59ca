/*
 * Handles the result of a WeChat login and hands the user's profile to the home screen. onCreate
 * passes the launching intent to the shared API object, which calls onResp. A successful auth code
 * is exchanged for an access token and open id, and those are used to fetch the profile. The open
 * id is saved in private preferences, and the raw profile JSON is forwarded to HomeActivity. Both
 * HTTP calls run asynchronously through xUtils, and the activity stays open until one of their
 * callbacks finishes it.
 */
package com.tortavo.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tortavo.MyApplication;
import com.tortavo.act.HomeActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Exchanges the one-time authorization code for an access token and open id with a GET
     * request. On success it chains into requestUserInfo, so the activity must stay alive until
     * that second request ends.
     */
    private void requestAccessToken(String code) {
        String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + MyApplication.appId + "&secret=" + MyApplication.appSecret + "&code=" + code + "&grant_type=authorization_code";
        RequestParams params = new RequestParams(url);
        x.http().get(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                // getString throws JSONException when a key is missing, for example an error body
                // without access_token, so such a reply goes to the catch and closes the activity.
                try {
                    JSONObject object = new JSONObject(result);
                    String accessToken = object.getString("access_token");
                    String openId = object.getString("openid");
                    requestUserInfo(accessToken, openId);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(MyApplication.getInstance(), "请授权微信登陆", Toast.LENGTH_SHORT).show();
                    WXEntryActivity.this.finish();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Toast.makeText(MyApplication.getInstance(), "网络错误,请检查手机网络设置", Toast.LENGTH_SHORT).show();
                WXEntryActivity.this.finish();
            }

            @Override
            public void onCancelled(CancelledException cex) {
                WXEntryActivity.this.finish();
            }

            @Override
            public void onFinished() {
                // On success requestUserInfo finishes this once the user info is in.
            }

        });

    }


    /**
     * Fetches the profile for the token and open id. This callback closes the activity on every
     * outcome, because onFinished also calls finish.
     */
    private void requestUserInfo(String accessToken, String openId) {
        String url = "https://api.weixin.qq.com/sns/userinfo?access_token=" + accessToken + "&openid=" + openId;

        RequestParams params = new RequestParams(url);
        x.http().get(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    // The open id taken from the profile reply is stored under WX_OPEN_ID in the
                    // wx_open_id preferences file. commit writes it synchronously before
                    // HomeActivity is started.
                    String openid = object.getString("openid");
                    getSharedPreferences("wx_open_id", Activity.MODE_PRIVATE).edit().putString("WX_OPEN_ID", openid).commit();
                    startHomeActivity(openid, result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(MyApplication.getInstance(), "网络错误,请检查手机网络设置", Toast.LENGTH_SHORT).show();
                    WXEntryActivity.this.finish();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Toast.makeText(MyApplication.getInstance(), "网络错误,请检查手机网络设置", Toast.LENGTH_SHORT).show();
                WXEntryActivity.this.finish();
            }

            @Override
            public void onCancelled(CancelledException cex) {
                WXEntryActivity.this.finish();
            }

            @Override
            public void onFinished() {
                // Runs after success, error or cancel, so the activity is closed even if the JSON
                // parse succeeded and startHomeActivity already ran.
                WXEntryActivity.this.finish();
            }

        });

    }

    /**
     * Builds HomeActivity's extras: the open id, the encoded profile, and two values from
     * MyApplication under uid and key. It then closes this activity.
     */
    private void startHomeActivity(String openId, String json) {
        Intent intent = new Intent(this, HomeActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("openId", openId);
        // The raw user info JSON is passed on URL-safe Base64 encoded
        bundle.putString("json", new String(Base64.encode(json.getBytes(), Base64.URL_SAFE)));
        bundle.putString("uid", MyApplication.loadChannel(this));
        bundle.putString("key", MyApplication.getChannel(this));
        intent.putExtras(bundle);
        startActivity(intent);
        WXEntryActivity.this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Parses the intent sent by WeChat and dispatches it to onReq or onResp on this handler.
        // Without this call no callback fires, and nothing here would finish the activity.
        MyApplication.wxApi.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {

    }

    /**
     * Responses that are not SendAuth.Resp are ignored, which leaves the activity open.
     */
    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            // Only ERR_OK continues the login. Every listed error code, and any other code, falls
            // through to default, which shows a toast and closes the activity.
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    requestAccessToken(((SendAuth.Resp) resp).code);
                    break;
                case BaseResp.ErrCode.ERR_COMM:
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                case BaseResp.ErrCode.ERR_BAN:
                case BaseResp.ErrCode.ERR_UNSUPPORT:
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                case BaseResp.ErrCode.ERR_SENT_FAILED:
                default:
                    Toast.makeText(this, "请授权微信登陆", Toast.LENGTH_SHORT).show();
                    WXEntryActivity.this.finish();
                    break;
            }
        }
    }
}
