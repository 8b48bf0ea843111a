/*
 * Notified by ImageLoaderLatest on the UI thread after each load, with the bitmap possibly null.
 */
package com.norrozo.network;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.ProgressBar;

public interface ImageLoaderInterface {
	public void imageDownloaded(ImageView imageview, String imageUniq,
			Bitmap img, ProgressBar progress);

}
