/*
 * A ScrollView that reports its vertical offset to a listener while it is touched and after the
 * finger lifts. Each touch event reports the current scrollY. ACTION_UP starts a handler loop that
 * polls every 10 ms and keeps going while the offset still changes, so a fling is followed until
 * it stops.
 */
package com.obbedor.app.core.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {


	private OnScrollListener scrollListener;
 

	public CustomScrollView(Context context, AttributeSet attrs, int defStyle) { 
		super(context, attrs, defStyle); 
	} 
 
	public CustomScrollView(Context context) { 
		this(context, null); 
	} 
 
	public CustomScrollView(Context context, AttributeSet attrs) { 
		this(context, attrs, 0); 
	} 
 
	 
	private int lastScrollY; 
	 
	/**
	 * Each poll reports scrollY; the loop posts again only if the value changed. Example: polls
	 * reading 400, 430 and 430 report all three values, then the loop stops.
	 */
	private Handler scrollHandler = new Handler() { 
		public void handleMessage(Message msg) { 
			int scrollY = CustomScrollView.this.getScrollY(); 
			 
			if(lastScrollY != scrollY){ 
				lastScrollY = scrollY;  
				scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(), 10); 
			}  
			if(scrollListener != null){ 
				scrollListener.onScroll(scrollY); 
			}  
		}; 
	};  
 
	public void setOnScrollListener(OnScrollListener s) {
		scrollListener = s; 
	}  
 
	@Override 
	public boolean onTouchEvent(MotionEvent ev) { 
		if(scrollListener != null){ 
			// The offset is stored as lastScrollY, so the first poll after lift compares against
			// the last touch position.
			scrollListener.onScroll(lastScrollY = this.getScrollY()); 
		} 
		switch(ev.getAction()){ 
		case MotionEvent.ACTION_UP: 
			scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(), 10); 
			 
			break; 
		} 
		return super.onTouchEvent(ev); 
	}  
 
	public interface OnScrollListener{ 
		void onScroll(int scollY); 
	} 
 
}
