// Stand-in for TouchListView (com.commonsware.cwac.tlv), which no registry serves: a small working
// replacement. A ListView in which a row pressed on its grabber view (the res-auto attribute
// "grabber", an id inside the row; the whole row when it is not set) and released over another row
// is reported through DropListener.drop(from, to). No floating image is drawn while dragging.
package com.commonsware.cwac.tlv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class TouchListView extends ListView
{
	private static final String NS_RES_AUTO = "http://schemas.android.com/apk/res-auto";

	public interface DropListener
	{
		void drop(int from, int to);
	}

	private int grabberId;
	private int dragFrom = INVALID_POSITION;
	private DropListener dropListener;

	public TouchListView(Context context)
	{
		super(context);
	}

	public TouchListView(Context context, AttributeSet attrs)
	{
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public TouchListView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		if (attrs != null)
			grabberId = attrs.getAttributeResourceValue(NS_RES_AUTO, "grabber", 0);
	}

	public void setDropListener(DropListener dropListener)
	{
		this.dropListener = dropListener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && dropListener != null)
		{
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int position = pointToPosition(x, y);
			if (position != INVALID_POSITION && isOnGrabber(getChildAt(position - getFirstVisiblePosition()), x, y))
			{
				dragFrom = position;
				return true;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (dragFrom == INVALID_POSITION)
			return super.onTouchEvent(ev);
		switch (ev.getActionMasked())
		{
		case MotionEvent.ACTION_UP:
			int from = dragFrom;
			dragFrom = INVALID_POSITION;
			int y = (int) ev.getY();
			int to = pointToPosition((int) ev.getX(), y);
			// Above the first row or below the last one: the nearest end of the visible rows.
			if (to == INVALID_POSITION)
				to = y < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
			if (to != INVALID_POSITION && to != from && dropListener != null)
				dropListener.drop(from, to);
			break;
		case MotionEvent.ACTION_CANCEL:
			dragFrom = INVALID_POSITION;
			break;
		default:
			break;
		}
		return true;
	}

	/** Whether (x, y), in this list's coordinates, falls on the row's grabber view. */
	private boolean isOnGrabber(View row, int x, int y)
	{
		if (row == null)
			return false;
		View grabber = grabberId != 0 ? row.findViewById(grabberId) : row;
		if (grabber == null || grabber.getVisibility() != VISIBLE)
			return false;
		int left = 0;
		int top = 0;
		for (View v = grabber; v != null && v != this; v = (View) v.getParent())
		{
			left += v.getLeft();
			top += v.getTop();
		}
		return x >= left && x < left + grabber.getWidth() && y >= top && y < top + grabber.getHeight();
	}
}
