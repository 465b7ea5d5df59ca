/*
 * Builds a tab strip over a ViewPager from two parallel string arrays. Each index pairs a display
 * name with a class id in a TabBean. The pager adapter hands each bean to
 * ContentFragment.getInstance for its page and reads its name back as that page's title.
 * setupWithViewPager then makes one tab per page title.
 */
package com.renmerel.protools.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.renmerel.protools.R;
import com.renmerel.protools.bean.TabBean;

import java.util.ArrayList;
import java.util.List;

/**
 * One tab per recipe class, named by the string-array tab_names, with the class ids of tab_flags.
 */
public class TabsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tabs, container, false);
        String[] names = getResources().getStringArray(R.array.tab_names);
        String[] flags = getResources().getStringArray(R.array.tab_flags);
        // Final so the anonymous adapter can capture it; the list is filled once per created view
        // and not changed afterwards, so getCount and the titles always agree.
        final List<TabBean> tabs = new ArrayList<>();
        // The loop runs over names only, so flags must have at least as many entries as names; a
        // shorter flags array throws ArrayIndexOutOfBoundsException, and extra flags are ignored.
        for (int i = 0; i < names.length; i++) {
            TabBean tabBean = new TabBean();
            tabBean.tabName = names[i];
            tabBean.tabFlag = flags[i];
            tabs.add(tabBean);
        }
        ViewPager viewPager = view.findViewById(R.id.view_pager);
        // Finds the tabs' fragments again by tag when the view is rebuilt after the detail.
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return ContentFragment.getInstance(tabs.get(position));
            }

            @Override
            public int getCount() {
                return tabs.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return tabs.get(position).tabName;
            }
        });
        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        // Must come after setAdapter, since the tabs are taken from the adapter's page titles at
        // this point.
        tabLayout.setupWithViewPager(viewPager);
        return view;
    }
}
