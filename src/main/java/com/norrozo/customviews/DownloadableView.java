/*
 * Frame layout that builds its own image view and an initially hidden progress spinner centred
 * over it. Callers fetch both through the getters to show loading and then the result.
 */
package com.norrozo.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * 
 * Image view with a progress bar over it, shown while its image downloads. Both children are
 * built here; the progress bar starts hidden.
 *
 */
public class DownloadableView extends FrameLayout {
	private ImageView imgView = null;
	private ProgressBar progress = null;

	public DownloadableView(Context context) {
		super(context);
		// Every constructor calls init, so the children exist however the view is created.
		init(context);
	}

	public DownloadableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DownloadableView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		imgView = new ImageView(context);
		imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Added first, so the progress bar added after it draws on top of the image.
		addView(imgView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		progress = new ProgressBar(context);
		progress.setVisibility(GONE);
		addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	public ImageView getImgView() {
		return imgView;
	}

	public ProgressBar getProgress() {
		return progress;
	}
}
