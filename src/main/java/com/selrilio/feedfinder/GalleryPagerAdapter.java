/*
 * Pages through fragments built in advance: getItem returns the stored fragment for each position,
 * and getCount is the list's size. The caller's list is kept by reference, not copied.
 */
package com.selrilio.feedfinder;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class GalleryPagerAdapter extends FragmentStatePagerAdapter {
	/**
	 * The initial empty list is always replaced by the constructor argument.
	 */
	private List<GalleryItemFragment> gallery_items = new ArrayList<GalleryItemFragment>();
	
	public GalleryPagerAdapter(FragmentManager fm, List<GalleryItemFragment> gallery_items) {
        super(fm);
        this.gallery_items = gallery_items;
    }
	
    @Override
    public Fragment getItem(int position) {
        return gallery_items.get(position);
    }

    @Override
    public int getCount() {
        return gallery_items.size();
    }
}
