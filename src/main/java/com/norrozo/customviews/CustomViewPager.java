/*
 * ViewPager that ignores touches, and so swiping, while its flag is off.
 */
package com.norrozo.customviews;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 
 * ViewPager whose swiping between pages can be turned off with setSwipeEnabled(false).
 *
 */
public class CustomViewPager extends ViewPager {
	private boolean isSwipeEnabled = true;

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSwipeEnabled(boolean enabled) {
		this.isSwipeEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning false here and in onTouchEvent keeps the pager from claiming or handling
		// touches, so its children still receive them.
		return isSwipeEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return isSwipeEnabled && super.onTouchEvent(ev);
	}
}
