package com.TorvoVio.DroiDownloader.uictrls;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.util.ArrayList;

/**
 * Keeps a TabHost and a ViewPager in step: each tab is one page showing a fragment of the given
 * class, made on demand. Picking a tab turns the page and turning the page picks the tab.
 */
public class TabsAdapter extends FragmentPagerAdapter
		implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
	private final Context mContext;
	private final TabHost mTabHost;
	private final ViewPager mViewPager;
	private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
	private OnTabChanged mOnTabChanged = null;

	public interface OnTabChanged {
		void onTabChanged(String tag);
	}

	public static final class TabInfo {
		private final String tag;
		private final Class<?> clss;
		private final Bundle args;
		private Fragment fragment;

		TabInfo(String tag, Class<?> clss, Bundle args, Fragment fragment) {
			this.tag = tag;
			this.clss = clss;
			this.args = args;
			this.fragment = fragment;
		}

		public void setFragment(Fragment fragment) {
			this.fragment = fragment;
		}
	}

	/**
	 * The tabs' content is the pager, so each tab gets an empty view.
	 */
	static class DummyTabFactory implements TabHost.TabContentFactory {
		private final Context mContext;

		DummyTabFactory(Context context) {
			mContext = context;
		}

		@Override
		public View createTabContent(String tag) {
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}

	public TabsAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager) {
		super(activity.getSupportFragmentManager());
		mContext = activity;
		mTabHost = tabHost;
		mViewPager = pager;
		mTabHost.setOnTabChangedListener(this);
		mViewPager.setAdapter(this);
		mViewPager.setOnPageChangeListener(this);
	}

	public void setOnTabChanged(OnTabChanged listener) {
		mOnTabChanged = listener;
	}

	public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
		addTab(tabSpec, clss, args, null);
	}

	/**
	 * fragment is the tab's fragment restored by the fragment manager, or null.
	 */
	public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args, Fragment fragment) {
		tabSpec.setContent(new DummyTabFactory(mContext));
		mTabs.add(new TabInfo(tabSpec.getTag(), clss, args, fragment));
		mTabHost.addTab(tabSpec);
		notifyDataSetChanged();
	}

	public TabInfo getTabInfoByTag(String tag) {
		for (TabInfo info : mTabs) {
			if (info.tag.equals(tag)) {
				return info;
			}
		}
		return null;
	}

	/**
	 * The tab's live fragment, or null when its page was not made yet.
	 */
	public Fragment getItemByTag(String tag) {
		TabInfo info = getTabInfoByTag(tag);
		return info == null ? null : info.fragment;
	}

	@Override
	public int getCount() {
		return mTabs.size();
	}

	@Override
	public Fragment getItem(int position) {
		TabInfo info = mTabs.get(position);
		return Fragment.instantiate(mContext, info.clss.getName(), info.args);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		mTabs.get(position).fragment = fragment;
		return fragment;
	}

	@Override
	public void onTabChanged(String tabId) {
		mViewPager.setCurrentItem(mTabHost.getCurrentTab());
		if (mOnTabChanged != null) {
			mOnTabChanged.onTabChanged(tabId);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Selecting the tab moves focus to it; the focus is put back where it was. The widget is
		// looked up in the TabHost itself (what getTabWidget returns), since under Robolectric
		// getTabWidget searches the activity's window, which a fragment's new view is not in yet.
		TabWidget widget = (TabWidget) mTabHost.findViewById(android.R.id.tabs);
		int oldFocusability = widget.getDescendantFocusability();
		widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		mTabHost.setCurrentTab(position);
		widget.setDescendantFocusability(oldFocusability);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
