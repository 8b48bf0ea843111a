/*
 * Loads images for ImageViews by looking first in an in-memory map, then in a file in the image
 * directory named by the URL's hash code, and only then by downloading the URL into that file.
 * DisplayImage shows the stub, then either sets a cached bitmap or pushes a request onto a stack
 * shared with one background thread, which the first queued request starts. A new request for a
 * view replaces that view's earlier pending requests. The thread pops the newest request, decodes
 * it sampled to the view's size and caches it. If the view's tag still equals the URL, it posts a
 * BitmapDisplayer that sets the image and notifies the ImageLoaderInterface.
 */
package com.norrozo.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.norrozo.custom.AppDebugLog;
import com.norrozo.data.ApplicationData;
import com.lps.norrozo.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class ImageLoaderLatest {

	/**
	 * Resource shown while a load is pending or when a load yields no bitmap.
	 */
	private int stubResourceId = R.color.transparent;
	/**
	 * Keyed by url and emptied entirely once it holds more than 50 entries. Synchronized, as the
	 * loader thread fills it while the UI thread reads it.
	 */
	private Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	public Bitmap bImage;
	public ArrayList<Bitmap> bigImage = new ArrayList<Bitmap>();
	/**
	 * Pending requests; all access synchronizes on the inner stack, which queuePhoto, clearQueue
	 * and the loader thread share.
	 */
	PhotosQueue photosQueue = new PhotosQueue();
	/**
	 * Single loader thread, created here but started only by the first queuePhoto call.
	 */
	PhotosLoader photoLoaderThread = new PhotosLoader();
	private ImageLoaderInterface imageLoaderInterface;
	private ApplicationData appData;

	/**
	 * Directory of downloaded files, each named by the decimal hashCode of its URL, so a name may
	 * begin with a minus sign.
	 */
	private File cacheDir;
	public Bitmap img;

	public int getStubResourceId() {
		return stubResourceId;
	}

	public void setStubResourceId(int stubResourceId) {
		// the stub always stays transparent, whatever is passed
		this.stubResourceId = R.color.transparent;
	}

	public ImageLoaderLatest(Context context,
			ImageLoaderInterface imageLoaderInterface) {
		this.imageLoaderInterface = imageLoaderInterface;
		appData = ApplicationData.getSharedInstance();
		// Make background thread low priority, to avoid affecting UI
		// performance
		photoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);

		// Find the dir to save cached images
		cacheDir = appData.getImageDirectory();

		// If the directory still cannot be made, writing in getBitmap throws and that load ends
		// with a null bitmap.
		if (cacheDir != null && !cacheDir.exists())
			cacheDir.mkdirs();

		if (cacheDir != null)
			AppDebugLog.println("cacheDir in ImageLoader : "
					+ cacheDir.getAbsolutePath());
	}

	/**
	 * Callers need to set the view's tag to url, because the loader posts a result only to a view
	 * whose tag equals the url.
	 */
	public void DisplayImage(String url, boolean fromZip, ImageView imageView,
			ProgressBar progress) {
		imageView.setImageResource(getStubResourceId());

		// A url cached with a null bitmap after a failed load passes containsKey, so the view gets
		// null and nothing is queued until the map is cleared.
		if (cache.containsKey(url))
			imageView.setImageBitmap(cache.get(url));
		else {
			// A null or empty url clears the image and queues nothing.
			if (url != null && url.length() > 0)
				queuePhoto(url, imageView, progress);
			else
				imageView.setImageBitmap(null);
		}
	}

	/**
	 * Synchronous lookup that checks the memory map, then the file decoded at the view's size, and
	 * never downloads; returns null for a null url or when neither source has the image.
	 */
	public Bitmap getCachedImage(ImageView iv, String imgUrl) {

		Bitmap bitmapObj = null;
		if (imgUrl != null) {
			bitmapObj = cache.get(imgUrl);
			if (bitmapObj == null) {
				// Same naming as getBitmap, so files written by the loader thread are found here.
				String filename = String.valueOf(imgUrl.hashCode());
				File f = new File(cacheDir, filename);
				if (f.exists()) {
					bitmapObj = decodeFile(iv, f);
					addToLocalCache(imgUrl, bitmapObj);
				}
			}
		}
		return bitmapObj;
	}

	/**
	 * Runs on the loader thread. A missing file makes FileInputStream throw inside decodeFile,
	 * which returns null and so leads to the download.
	 */
	private Bitmap getBitmap(ImageView iv, String url) {

		String filename = String.valueOf(url.hashCode());
		File f = new File(cacheDir, filename);

		// from SD cache
		Bitmap b = decodeFile(iv, f);
		if (b != null) {
			return b;
		}
		// from web
		try {
			// The response is written straight into the cache file and then decoded from disk.
			InputStream inputStreamObj = new URL(url).openStream();
			OutputStream outputStreamObj = new FileOutputStream(f);
			try {
				CopyStream(inputStreamObj, outputStreamObj);
			} finally {
				// Both streams are closed even when the copy throws; the catch below then handles
				// the file.
				inputStreamObj.close();
				outputStreamObj.close();
			}
			// This can still return null after a complete copy if BitmapFactory cannot decode the
			// data; the next request then downloads again and overwrites the file.
			return decodeFile(iv, f);

		} catch (Exception ex) {
			ex.printStackTrace();
			// A download cut short leaves no truncated file to be decoded later.
			f.delete();
			return null;
		}
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1. An exception ends the copy and goes to the
	 * caller, and neither stream is closed here.
	 */
	public static void CopyStream(InputStream inputStreamObj,
			OutputStream outputStreamObj) throws IOException {
		byte[] buffer = new byte[1024];
		while (true) {
			int n = inputStreamObj.read(buffer, 0, 1024);
			if (n == -1)
				return;
			outputStreamObj.write(buffer, 0, n);
		}
	}

	/**
	 * Reads the file in two passes: the first takes only the dimensions, the second decodes with a
	 * sample size chosen from them and the view's size. Any exception, including a missing file,
	 * gives null.
	 */
	private Bitmap decodeFile(ImageView iv, File f) {
		try {
			// decode image size
			BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
			boundsOptions.inJustDecodeBounds = true;
			FileInputStream inObj = new FileInputStream(f);
			BitmapFactory.decodeStream(inObj, null, boundsOptions);
			inObj.close();

			int bitmapWidth = boundsOptions.outWidth;
			int bitmapHeight = boundsOptions.outHeight;

			// A view not yet laid out reports 0, which keeps sampleSize at 1 and decodes at full
			// size.
			int imageWidth = iv.getWidth();
			int imageHeight = iv.getHeight();

			AppDebugLog.println("Bitmap In decodeFile : " + bitmapWidth + " : "
					+ bitmapHeight);
			AppDebugLog.println("Image In decodeFile : " + imageWidth + " : "
					+ imageHeight);

			int sampleSize = 1;
			if (imageWidth > 0 && imageHeight > 0)
				sampleSize = appData.calculateInSampleSize(bitmapWidth,
						bitmapHeight, imageWidth, imageHeight);
			AppDebugLog.println("sampleSize In decodeFile : " + sampleSize);

			// decode with inSampleSize
			BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
			// BitmapFactory divides each side by this, e.g. 2 turns a 1600x1200 image into
			// 800x600.
			sampleOptions.inSampleSize = sampleSize;
			FileInputStream fis = new FileInputStream(f);
			Bitmap b = BitmapFactory.decodeStream(fis, null, sampleOptions);
			fis.close();
			return b;
		} catch (Exception e) {
			e.printStackTrace();
			AppDebugLog.println("Exception In decodeFile : "
					+ e.getLocalizedMessage());
			return null;
		}
	}

	/**
	 * Earlier requests for the same view are removed under the lock before the push, so a recycled
	 * view gets only its latest url. notifyAll wakes a waiting loader.
	 */
	private void queuePhoto(String url, ImageView imageView,
			ProgressBar progress) {
		PhotoToLoad p = new PhotoToLoad(url, imageView, progress);
		synchronized (photosQueue.photosToLoad) {
			photosQueue.Clean(imageView);
			photosQueue.photosToLoad.push(p);
			photosQueue.photosToLoad.notifyAll();
		}

		// start thread if it's not started yet
		if (photoLoaderThread.getState() == Thread.State.NEW)
			photoLoaderThread.start();
	}

	/**
	 * A pending wait throws and ends run; otherwise run exits at its next interrupted check.
	 * queuePhoto starts only a NEW thread, so loading does not resume afterwards.
	 */
	public void stopThread() {
		photoLoaderThread.interrupt();
	}

	/**
	 * Drops only pending requests; a request already popped still completes and is posted.
	 */
	public void clearQueue() {

		synchronized (photosQueue.photosToLoad) {
			photosQueue.photosToLoad.clear();
		}
	}

	/**
	 * Clears the whole map once it holds more than 50 entries: the 52nd distinct put finds 51,
	 * clears them, then stores itself. Null bitmaps are stored too.
	 */
	private void addToLocalCache(String url, Bitmap bitmap) {
		if (cache.size() > 50)
			cache.clear();
		cache.put(url, bitmap);
	}

	/**
	 * Deletes the memory entries and every entry listed in the cache directory.
	 */
	public void clearCache() {
		cache.clear();
		if (cacheDir == null)
			return;
		File[] files = cacheDir.listFiles();
		if (files == null)
			return;
		for (File f : files)
			f.delete();
	}

	/**
	 * Posted to the view, so run executes on the UI thread.
	 */
	class BitmapDisplayer implements Runnable {
		Bitmap bitmap;
		ImageView imageView;
		String imgUrl;
		ProgressBar progress;

		public BitmapDisplayer(Bitmap b, ImageView i, String imgUrl,
				ProgressBar progress) {
			bitmap = b;
			imageView = i;
			this.imgUrl = imgUrl;
			this.progress = progress;
		}

		public void run() {
			// A failed load falls back to the stub, and the callback still runs with bitmap null.
			if (bitmap != null)
				imageView.setImageBitmap(bitmap);
			else
				imageView.setImageResource(getStubResourceId());

			imageLoaderInterface.imageDownloaded(imageView, imgUrl, bitmap,
					progress);
		}
	}

	/**
	 * Serves one request at a time, popping from the stack so the newest request comes first.
	 */
	class PhotosLoader extends Thread {
		public void run() {
			try {
				while (true) {
					// thread waits until there are images in the queue to be
					// retrieved
					if (photosQueue.photosToLoad.size() == 0)
						synchronized (photosQueue.photosToLoad) {
							// Woken by notifyAll in queuePhoto. An interrupt here throws
							// InterruptedException, which is caught below and ends the thread.
							photosQueue.photosToLoad.wait();
						}

					// Checked again because wait can return with nothing pushed.
					if (photosQueue.photosToLoad.size() != 0) {
						PhotoToLoad photoToLoad;
						synchronized (photosQueue.photosToLoad) {
							// The UI thread may have emptied the queue since the check above.
							if (photosQueue.photosToLoad.size() == 0)
								continue;
							photoToLoad = photosQueue.photosToLoad.pop();
						}
						Bitmap bmp = getBitmap(photoToLoad.imageView,
								photoToLoad.url);

						// Stored even when bmp is null, which DisplayImage then treats as known
						// and shows nothing for.
						addToLocalCache(photoToLoad.url, bmp);
						// Skips views rebound to another url during the load, and also views with
						// a null tag; the bitmap stays cached for later.
						if (photoToLoad.url
								.equals(photoToLoad.imageView.getTag())) {
							try {
								BitmapDisplayer bd = new BitmapDisplayer(bmp,
										photoToLoad.imageView, photoToLoad.url,
										photoToLoad.progress);

								// Hands the image to the UI thread through the view itself, whatever
								// context the view was created with.
								photoToLoad.imageView.post(bd);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					// Thread.interrupted clears the flag while reading it; checked once per pass.
					if (Thread.interrupted())
						break;
				}

			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Callers of Clean must hold the stack's monitor, as queuePhoto does.
	 */
	class PhotosQueue {
		private Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();

		public void Clean(ImageView image) {
			// The index advances only when nothing is removed, since remove shifts later items
			// down. Views are compared by identity.
			for (int j = 0; j < photosToLoad.size();) {
				if (photosToLoad.get(j).imageView == image)
					photosToLoad.remove(j);
				else
					++j;
			}
		}

	}

	/**
	 * One pending request; progress is only passed through to the callback.
	 */
	private class PhotoToLoad {
		public String url;
		public ImageView imageView;
		public ProgressBar progress;

		public PhotoToLoad(String argUrl, ImageView argImageView,
				ProgressBar progress) {
			url = argUrl;
			imageView = argImageView;
			this.progress = progress;
		}

	}

}
