/*
 * Tab view inflated from a layout. Once inflation finishes it looks up its title text and "new"
 * icon and hands them out through its getters.
 */
package com.norrozo.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lps.norrozo.R;

/**
 * 
 * Custom view of a tab, the root of layout tabview: the tab title and the "new" icon.
 *
 */
public class CustomTabView extends LinearLayout {
	private TextView txtTab = null;
	private ImageView iconNew = null;

	public CustomTabView(Context context) {
		super(context);
	}

	public CustomTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomTabView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The children exist only after inflation, so both getters return null before
		// onFinishInflate runs.
		txtTab = (TextView) findViewById(R.id.txtTab);
		iconNew = (ImageView) findViewById(R.id.iconNew);
	}

	public TextView getTxtTab() {
		return txtTab;
	}

	public ImageView getIconNew() {
		return iconNew;
	}
}
