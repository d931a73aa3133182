/*
 * Supplies a two-page pager. getItem returns a new SpeedTestMaterialFragment for both positions.
 * getPageTitle maps position 0 to the test tab title and any other position to the results tab
 * title, using the context passed to the constructor.
 */
package com.calrelio.speedtest;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class TabFragmentPagerAdapter extends FragmentPagerAdapter {

    final int PAGE_COUNT = 2;
    private Context context;

    public TabFragmentPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return new SpeedTestMaterialFragment();
        } else {
            return new SpeedTestMaterialFragment();
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position == 0) {
            return context.getString(R.string.tab_test);
        } else {
            return context.getString(R.string.tab_results);
        }
    }
}
