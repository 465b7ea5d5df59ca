/*
 * Helpers for sharing to WeChat. One checks through PackageManager whether a package is installed.
 * The other sends a prepared bundle straight to WeChat's message entry activity through the SDK's
 * MMessageActV2.
 */
package share;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;

public class AppShareHelper {

    public static boolean isAppInstalled(String packageName, Context context) {
        // getPackageInfo throws NameNotFoundException for a package that is not installed, and
        // that exception is mapped to false.
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Hands a request, written into the bundle by its toBundle, to WeChat's message entry.
     */
    public static boolean sendToWx(Context context, String content, Bundle bundle) {
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = MMessageActV2.MM_ENTRY_PACKAGE_NAME;
        args.targetClassName = MMessageActV2.MM_MSG_ENTRY_CLASS_NAME;
        args.content = content;
        args.bundle = bundle;
        return MMessageActV2.send(context, args);
    }
}
