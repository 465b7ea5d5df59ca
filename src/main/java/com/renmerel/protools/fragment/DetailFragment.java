/*
 * Shows the web page from the url argument in an AgentWeb view added to the root
 * CoordinatorLayout, with the optional name argument as the title. A back-press callback first
 * lets AgentWeb step back through the page history. Only when it cannot does the callback leave
 * the screen through the navigation controller. The callback is added in onActivityCreated and
 * removed in onDestroyView.
 */
package com.renmerel.protools.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.just.agentweb.AgentWeb;
import com.renmerel.protools.R;

public class DetailFragment extends Fragment {

    private Toolbar toolbar;
    private View view;
    private TextView titleText;
    private OnBackPressedCallback onBackPressedCallback;
    private WebView web_view;
    /**
     * Stays null when no url was passed; the back handler checks for that.
     */
    AgentWeb mAgentWeb;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_details, container, false);
        toolbar = view.findViewById(R.id.toolbar);
        titleText = view.findViewById(R.id.title_text);
        web_view = view.findViewById(R.id.web_view);
        return view;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both url and name are optional; with no url no page is created and back leaves the screen.
        String url = getArguments().getString("url");
        String name = getArguments().getString("name");
        // A missing or empty name leaves the layout's title text as it is.
        if (name != null && name.length() > 0) {
            titleText.setText(name);
        }
        if (url != null) {
            //支持javascript
            web_view.getSettings().setJavaScriptEnabled(true);
            // 设置出现缩放工具
            web_view.getSettings().setBuiltInZoomControls(true);
            //图片适应
            web_view.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            // The cast requires the fragment_details root to be a CoordinatorLayout; otherwise it
            // throws ClassCastException.
            CoordinatorLayout coordinatorLayout = (CoordinatorLayout) view;
            mAgentWeb = AgentWeb.with(this) //传入Activity or Fragment
                    .setAgentWebParent(coordinatorLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))//传入AgentWeb 的父控件 ，如果父控件为 RelativeLayout ， 那么第二参数需要传入 RelativeLayout.LayoutParams,第一个参数和第二个参数应该对应。
                    .useDefaultIndicator().createAgentWeb().ready().go(url);
        }
        onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // back() reports whether AgentWeb could go back in its history; the null check
                // comes first, so with no page the screen is left directly.
                boolean back = mAgentWeb != null && mAgentWeb.back();
                if(!back) {
                    Navigation.findNavController(view).navigateUp();
                }
            }
        };
        // The callback is bound to the activity, not to this view's lifecycle, so it is removed in
        // onDestroyView.
        requireActivity().getOnBackPressedDispatcher().addCallback(onBackPressedCallback);
    }


    private void imgReset() {
        mAgentWeb.getUrlLoader().loadUrl("javascript:(function(){" +
                "var objs = document.getElementsByTagName('img'); " +
                "for(var i=0;i<objs.length;i++)  " +
                "{" +
                "var img = objs[i];       " +
                "img.style.width = '100%';       " +
                "img.style.height = 'auto';   " +
                "}" +
                "})()");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without this the callback would keep catching back presses, and holding this fragment,
        // after the view is gone.
        onBackPressedCallback.remove();
    }
}
