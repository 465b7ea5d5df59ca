/*
 * Robolectric tests of the recipe browser, driven through RecipeActivity. They wait for the list
 * to fill from network threads, read rows by scrolling the RecyclerView, check the page saved in
 * SharedPreferences, and walk the navigation graph into the detail and back. back() and
 * callbacks() let tests check that leaving the detail restores the OnBackPressedDispatcher to as
 * many callbacks as before. Waiting uses StartsTest.idleUntil, and failure cases use
 * StartsTest.unreachable.
 */
package com.renmerel.protools;

import static com.tortavo.StartsTest.idleUntil;
import static com.tortavo.StartsTest.unreachable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.OnBackPressedDispatcher;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.FragmentNavigator;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.renmerel.protools.bean.TabBean;
import com.renmerel.protools.bean.jdwanxiang.caipu.BaseCaiPuResBean;
import com.renmerel.protools.fragment.ContentFragment;
import com.renmerel.protools.fragment.DetailFragment;

import java.lang.reflect.Field;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class RecipesTest {

    private RecipeActivity activity;
    private RecyclerView list;

    private void start() throws Exception {
        // setup() runs create through resume and visible, so the tabs and the first
        // ContentFragment exist before the list is looked up.
        activity = Robolectric.buildActivity(RecipeActivity.class).setup().get();
        list = activity.findViewById(R.id.recycleview);
        // The first page holds 20 recipes, so waiting on that count means the reply has arrived
        // and been bound.
        idleUntil(() -> list.getAdapter().getItemCount() == 20);
    }

    private View row(int position) {
        // Only laid-out rows have view holders, so the row is scrolled into place and the looper
        // idled first; otherwise findViewHolderForAdapterPosition returns null.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private BaseCaiPuResBean savedPage() {
        // Reads the page saved under key "1" in the "content" preferences and parses it with Gson
        // into the reply bean; a missing entry makes fromJson return null.
        return new Gson().fromJson(activity.getSharedPreferences("content", 0).getString("1", null), BaseCaiPuResBean.class);
    }

    private void back() {
        // Goes through the dispatcher rather than activity.onBackPressed, so any enabled
        // OnBackPressedCallback handles the press first; idling lets the resulting navigation
        // finish.
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many back callbacks the activity holds, enabled or not. */
    private int callbacks() throws Exception {
        // The dispatcher's private callback list is read by reflection; getDeclaredField throws
        // NoSuchFieldException if the androidx field is not there.
        Field callbacks = OnBackPressedDispatcher.class.getDeclaredField("mOnBackPressedCallbacks");
        callbacks.setAccessible(true);
        return ((Collection<?>) callbacks.get(activity.getOnBackPressedDispatcher())).size();
    }

    @Test
    public void browsesAClassAndSavesThePage() throws Exception {
        start();
        View row = row(0);
        assertEquals("番茄炒蛋", text(row, R.id.article_title));
        assertEquals("烹饪时间:11分钟", text(row, R.id.article_date));
        assertEquals("准备时间:10分钟", text(row, R.id.article_author));
        // A total of 21 against 20 rows means the first page is not the last.
        assertEquals(21, savedPage().result.result.total);
        assertEquals("番茄炒蛋", savedPage().result.result.list.get(0).name);
    }

    @Test
    public void loadsMoreAtTheLastRowUntilTotal() throws Exception {
        start();
        // Showing row 19, the last of 20, asks for the next page, which adds the one remaining
        // recipe for a count of 21.
        row(19);
        idleUntil(() -> list.getAdapter().getItemCount() == 21);
        assertEquals("韭菜炒鸡蛋", text(row(20), R.id.article_title));
        // Offset 21 has reached total 21: no further page is asked (it would be saved).
        Thread.sleep(500);
        // The sleep and idle give any request started anyway time to land, so an unchanged count
        // and saved page show that none was sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(21, list.getAdapter().getItemCount());
        // The saved page is now the second one, whose first recipe is row 20, so each loaded page
        // overwrites key "1".
        assertEquals("韭菜炒鸡蛋", savedPage().result.result.list.get(0).name);
    }

    @Test
    public void errorReplyShowsItsMessage() throws Exception {
        activity = Robolectric.buildActivity(RecipeActivity.class).setup().get();
        // A class with no recipes gets an inner error whose result is not an object.
        for (String[] reply : new String[][] {{"none", "classid不正确"}, {"99", "获取信息失败了"}}) {
            TabBean tabBean = new TabBean();
            tabBean.tabFlag = reply[0];
            // commitNow adds the fragment synchronously, so its request has started before the
            // wait below.
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, ContentFragment.getInstance(tabBean)).commitNow();
            idleUntil(() -> reply[1].equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test
    public void failedRequestShowsToast() throws Exception {
        // The activity is built inside unreachable so that its first request already meets the
        // closed-port proxy.
        unreachable(() -> {
            activity = Robolectric.buildActivity(RecipeActivity.class).setup().get();
            idleUntil(() -> "获取信息失败了".equals(ShadowToast.getTextOfLatestToast()));
            return null;
        });
        // A failed first page leaves the adapter empty rather than filled from anything earlier.
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recycleview)).getAdapter().getItemCount());
    }

    @Test
    public void sharesTheRecipeTag() throws Exception {
        start();
        // The row's share button is expected to start a chooser wrapping a plain-text send whose
        // text is the recipe's tag.
        row(0).findViewById(R.id.article_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("分享", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("下饭", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void opensTheRecipeAndReturnsToReloadedTabs() throws Exception {
        start();
        // Baseline taken before the detail is opened, to compare after every return.
        int callbacks = callbacks();
        row(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getRootView gives the window root, so the detail's fields are found wherever they sit in
        // it.
        View detail = activity.findViewById(R.id.vegetables_name).getRootView();
        assertEquals("番茄炒蛋", text(detail, R.id.title_text));
        assertEquals("食用人数:2人", text(detail, R.id.vegetables_people));
        assertEquals("准备时间:10分钟", text(detail, R.id.vegetables_preparetime));
        assertEquals("番茄炒蛋做法", text(detail, R.id.vegetables_desc).trim());
        assertEquals("适用人群:下饭", text(detail, R.id.vegetables_tag));
        assertEquals("烹饪时间:11分钟", text(detail, R.id.vegetables_cookingtime));
        // getChildAt(1) is the second laid-out child, so the material and step checked are the
        // second of each list.
        View material = ((RecyclerView) detail.findViewById(R.id.vegetables_material)).getChildAt(1);
        assertEquals("番茄 2个", text(material, R.id.material_name) + " " + text(material, R.id.material_amount));
        View step = ((RecyclerView) detail.findViewById(R.id.vegetables_progress)).getChildAt(1);
        assertEquals("步骤2 烹制\n装盘", text(step, R.id.progress_count) + " " + text(step, R.id.progress_content));

        back();
        // The tabs view is rebuilt after back, so the list reference is looked up again and waited
        // on until the reloaded page is bound.
        list = activity.findViewById(R.id.recycleview);
        idleUntil(() -> list.getAdapter().getItemCount() == 20);
        assertEquals("番茄炒蛋", text(row(0), R.id.article_title));

        row(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup toolbar = activity.findViewById(R.id.toolbar);
        // Clicks every ImageButton in the toolbar, where a Toolbar puts its navigation button, and
        // expects that to return to the tabs.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        NavController navController = Navigation.findNavController(activity, R.id.nav_host);
        assertEquals(R.id.tabs_fragment, navController.getCurrentDestination().getId());
        // An empty Bundle opens the detail without arguments, and one back press is still expected
        // to leave it.
        navController.navigate(R.id.detail_fragment, new Bundle());
        shadowOf(Looper.getMainLooper()).idle();
        back();
        assertEquals(R.id.tabs_fragment, navController.getCurrentDestination().getId());
        // Equal counts show that each detail opened here removed the back callback it added.
        assertEquals(callbacks, callbacks());
    }

    @Test
    public void webPageGoesBackOnePageAPressThenUp() throws Exception {
        start();
        int callbacks = callbacks();
        NavController navController = Navigation.findNavController(activity, R.id.nav_host);
        // A FragmentNavigator destination for DetailFragment is added to the graph at run time
        // with a fresh id, so a web page can be opened with url and name arguments.
        FragmentNavigator.Destination page = navController.getNavigatorProvider().getNavigator(FragmentNavigator.class).createDestination();
        page.setId(View.generateViewId());
        page.setClassName(DetailFragment.class.getName());
        navController.getGraph().addDestination(page);
        Bundle arguments = new Bundle();
        arguments.putString("url", "https://www.host.example/a");
        arguments.putString("name", "网页");
        navController.navigate(page.getId(), arguments);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.web_view).getParent();
        assertEquals("网页", text(root, R.id.title_text));
        // The WebView is taken as the first child of the last child of the page's root.
        WebView webView = (WebView) ((ViewGroup) root.getChildAt(root.getChildCount() - 1)).getChildAt(0);
        ShadowWebView shadowWebView = shadowOf(webView);
        assertEquals("https://www.host.example/a", shadowWebView.getLastLoadedUrl());
        // Three entries make a, b, c the history, and ShadowWebView's goBack moves getUrl back one
        // entry.
        shadowWebView.pushEntryToHistory("https://www.host.example/a");
        shadowWebView.pushEntryToHistory("https://www.host.example/b");
        shadowWebView.pushEntryToHistory("https://www.host.example/c");
        // Each press goes one page back while history remains; only the third press leaves for the
        // tabs.
        back();
        assertEquals("https://www.host.example/b", webView.getUrl());
        back();
        assertEquals("https://www.host.example/a", webView.getUrl());
        back();
        assertEquals(R.id.tabs_fragment, navController.getCurrentDestination().getId());
        // With no url argument, a single back press is still expected to leave the page.
        navController.navigate(page.getId(), new Bundle());
        shadowOf(Looper.getMainLooper()).idle();
        back();
        assertEquals(R.id.tabs_fragment, navController.getCurrentDestination().getId());
        assertEquals(callbacks, callbacks());
    }
}
