/*
 * Launch tests for the two entry activities, plus helpers shared with RecipesTest and HomeTest.
 * idleUntil polls a condition while idling the main looper, for results that arrive from
 * background threads. unreachable swaps the default ProxySelector for one that points at a closed
 * local port and restores it afterwards. show draws the window's decor view into a bitmap saved as
 * a PNG under target/ and returns the visible text, gathered by a depth-first walk of the view
 * tree.
 */
package com.tortavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renmerel.protools.RecipeActivity;
import com.tortavo.act.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import cn.laibiji.hm.R;

/**
 * The two starts, launched as the launcher does; the README runs each alone to show its screen
 * (printed, and saved as target/NAME.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartsTest {

    @Test
    public void home() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.layout_main_webview);
        // Waits until the WebView reports a URL before comparing it.
        idleUntil(() -> webView.getUrl() != null);
        assertEquals(activity.getString(R.string.host_url), webView.getUrl());
        assertTrue(show(activity, "home").contains("刷新"));
    }

    @Test
    public void recipes() throws Exception {
        RecipeActivity activity = Robolectric.buildActivity(RecipeActivity.class).setup().get();
        RecyclerView list = activity.findViewById(com.renmerel.protools.R.id.recycleview);
        idleUntil(() -> list.getAdapter().getItemCount() > 0);
        // The visible text is expected to start with three tab names, then the first row's title,
        // two times and the share label, in view-tree order.
        assertTrue(show(activity, "recipes").startsWith("家常菜 川菜 甜品 番茄炒蛋 烹饪时间:11分钟 准备时间:10分钟 分享"));
    }

    /**
     * Runs the main looper until the condition holds, while the app's network threads work.
     */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // At most 300 rounds of 50 ms, about 15 seconds, before the final check decides.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The condition is checked once more so a success in the last round still passes, and
        // otherwise the test fails with "timed out".
        assertTrue("timed out", condition.call());
    }

    /**
     * Runs the call with every connection sent to a closed port, as when no server can be reached.
     */
    public static <T> T unreachable(Callable<T> call) throws Exception {
        ProxySelector selector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Port 1 on loopback normally has no listener, so connections from code that
                // consults the default ProxySelector are refused.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            return call.call();
        } finally {
            // Restored in finally so a failing call does not leave later tests without a network.
            ProxySelector.setDefault(selector);
        }
    }

    private static String show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap is sized from the laid-out decor view, and createBitmap throws for a zero
        // width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws
        // FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String text = texts(root).trim();
        System.out.println(name + " screen: " + text);
        return text;
    }

    private static String texts(View view) {
        StringBuilder text = new StringBuilder();
        // An INVISIBLE or GONE view drops its whole subtree, matching what is on screen.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            // Each text is followed by a space, which is why show trims the result.
            text.append(((TextView) view).getText()).append(' ');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
