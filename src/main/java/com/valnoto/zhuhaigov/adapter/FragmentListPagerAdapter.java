/*
 * Pages through a fixed list of fragments held by reference: the page count is the list size and
 * each page is the fragment at that position, so the list must be non-null and later changes to it
 * are seen by these calls.
 */
package com.valnoto.zhuhaigov.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * Title: FragmentListPagerAdapter<br>
 */
public class FragmentListPagerAdapter extends FragmentStatePagerAdapter {

	private List<Fragment> fragments = null;
	
	public FragmentListPagerAdapter(FragmentManager fm,List<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}


	@Override
	public int getCount() {
		return fragments.size() ;
	}

	@Override
	public Fragment getItem(int position){
		return fragments.get(position);
	}
	
}
