package com.tortavo.config;

import android.content.Context;

import cn.laibiji.hm.R;

/**
 * Which pages may be shared and which paths show the title bar's back button, from the
 * string-arrays share_urls and back_paths.
 */
public class SysConfigs {

    private final String[] shareUrls;
    private final String[] backPaths;

    public SysConfigs(Context context) {
        shareUrls = context.getResources().getStringArray(R.array.share_urls);
        backPaths = context.getResources().getStringArray(R.array.back_paths);
    }

    public boolean isShareUrl(String url) {
        return startsWithAny(url, shareUrls);
    }

    public boolean isBackPath(String path) {
        return startsWithAny(path, backPaths);
    }

    private static boolean startsWithAny(String text, String[] prefixes) {
        if (text != null) {
            for (String prefix : prefixes) {
                if (text.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }
}
