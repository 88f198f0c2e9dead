/*
 * Serves a fixed list of views to a ViewPager, adding the view for a position to the container and
 * returning that view as the page key, so isViewFromObject compares identity. Positions at or past
 * the list size wrap by modulo and each such call raises pageCount, so the reported count grows as
 * paging continues; negative positions are mirrored and lower it.
 */
package com.obbedor.app.core.adapter;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

public class PagerExtAdapter extends PagerAdapter {

	public List<View> views;
	int pageCount = 0;
	public PagerExtAdapter(List<View> v)
	{
		views = v;
		pageCount = views.size();
	}
	@Override	
	public void destroyItem(View container, int position, Object object) {
		if(position >= views.size())
		{
			int currentPage = position % views.size();
		}
	}

	
    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0==arg1;
    }

 
    @Override 
    public Object instantiateItem(View container, int position) {
    	// E.g. with 3 views, position 4 maps to page 1 and pageCount goes from 3 to 4.
    	if(position >= views.size())
        {
            int currentPage = position % views.size();
            pageCount++;
            position = currentPage;
        } 
        // E.g. position -2 becomes page 2 and pageCount drops by one.
        if(position < 0)
        {
        	position = -position;
        	pageCount--;
        }
        
        try{
        	((ViewPager) container).addView(views.get(position),0);
        }catch(Exception ex){
        	ex.printStackTrace();
        }
         
    	return views.get(position);
    }

    @Override
    public void restoreState(Parcelable arg0, ClassLoader arg1) {
         
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void startUpdate(View arg0) {
         
    }

    @Override
    public void finishUpdate(View arg0) {
        
    }
	
}
