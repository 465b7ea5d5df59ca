package com.tortavo;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.xutils.x;

/**
 * Holds the single application instance and the WeChat API object, both set in onCreate before any
 * activity starts.
 */
public class MyApplication extends Application {

    /**
     * Placeholders: the WeChat app id and secret are not part of this source.
     */
    public static final String appId = "YOUR_WECHAT_APP_ID";
    public static final String appSecret = "YOUR_WECHAT_APP_SECRET";

    public static IWXAPI wxApi;

    private static MyApplication instance;

    /**
     * Null until onCreate has run.
     */
    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        x.Ext.init(this);
        // Sign-in and sharing go through wxApi, so it is registered under the same app id it was
        // created with.
        wxApi = WXAPIFactory.createWXAPI(this, appId, false);
        wxApi.registerApp(appId);
    }

    /**
     * Statistics id, sent as the TJID header and as uid: the manifest's meta-data TJID.
     */
    public static String loadChannel(Context context) {
        return getMetaData(context, "TJID");
    }

    /**
     * Channel name, sent as key: the manifest's meta-data CHANNEL.
     */
    public static String getChannel(Context context) {
        return getMetaData(context, "CHANNEL");
    }

    private static String getMetaData(Context context, String name) {
        try {
            // A name missing from the manifest's meta-data gives null, not an empty string.
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            // The empty string is returned only when this package itself cannot be found.
            return "";
        }
    }
}
