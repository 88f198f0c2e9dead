/*
 * Like a plain view-list pager adapter, but it always reports one page more than pageCount and
 * adds each view with WRAP_CONTENT layout params. instantiateItem wraps positions past the list by
 * modulo and raises pageCount each time. finishUpdate compares the count with notifiedCount, the
 * value last announced, and calls notifyDataSetChanged only when they differ.
 */
package com.obbedor.app.core.adapter;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class PagerWrapContentAdapter extends PagerAdapter {

	public List<View> views;
	int pageCount = 0;
	int notifiedCount = 0;
	public PagerWrapContentAdapter(List<View> v)
	{
		views = v;
		pageCount = views.size();
		// Starts equal to the initial count, so the first finishUpdate sends no notification.
		notifiedCount = getCount();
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
        // The extra page makes the pager request position views.size(), which wraps to page 0:
        // with 3 views the count is 4, requesting 3 gives page 0 and the count becomes 5.
        return pageCount + 1;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0==arg1;
    }

 
    @Override 
    public Object instantiateItem(View container, int position) {
    	if(position >= views.size())
        {
            int currentPage = position % views.size();
            pageCount++;
            position = currentPage;
        } 
        if(position < 0)
        {
        	position = -position;
        	pageCount--;
        }
        
        try{
        	((ViewPager) container).addView(views.get(position),0,new ViewGroup.LayoutParams(
    				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) );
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
        // instantiateItem may have grown pageCount; the pager must be told before it pages again
        if (getCount() != notifiedCount) {
            // Recorded before notifying, so the same count reached again during the notified
            // update compares equal and is not announced twice.
            notifiedCount = getCount();
            notifyDataSetChanged();
        }
    }
	
}
