/*
 * Shows a list of ready-made views as pages: instantiateItem adds the view at a position to the
 * container and returns that same view as the page key, which is why isViewFromObject compares by
 * identity, and destroyItem removes it again. A null list gives zero pages.
 */
package com.valnoto.zhuhaigov.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Title: ViewListPagerAdapter<br>
 */
public class ViewListPagerAdapter extends PagerAdapter {

	private List<View> views;
	
	public ViewListPagerAdapter(List<View> views) {
		super();
		this.views = views;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(views.get(position));
	}

	@Override
	public int getCount() {
		return views != null ? views.size() : 0 ;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(views.get(position));
		return views.get(position);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
}
