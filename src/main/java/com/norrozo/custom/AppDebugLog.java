/*
 * Sends debug messages to logcat and appends them to a log file, each output switched on by its
 * own AppConstant flag.
 */
package com.norrozo.custom;

import android.util.Log;

import com.norrozo.data.AppConstant;
import com.norrozo.data.ApplicationData;

import java.io.File;
import java.io.FileWriter;

/**
 * Debug logging of the app: logcat under AppConstant.APP_TAG when PRODUCTION_DEBUG, and a log file
 * in the app directory when FILE_DEBUG.
 */
public class AppDebugLog {

	/**
	 * Serializes the file appends so lines written from several threads do not interleave.
	 */
	private static final Object LOCK = new Object();

	public static void println(String msg) {
		if (msg == null) {
			msg = "null";
		}
		if (AppConstant.PRODUCTION_DEBUG) {
			Log.d(AppConstant.APP_TAG, msg);
		}
		if (AppConstant.FILE_DEBUG) {
			writeToFile(msg);
		}
	}

	private static void writeToFile(String msg) {
		synchronized (LOCK) {
			FileWriter writer = null;
			try {
				ApplicationData appData = ApplicationData.getSharedInstance();
				// Falls back to internal storage when getExternalFilesDir returns null.
				File dir = appData.getContext().getExternalFilesDir(null);
				if (dir == null) {
					dir = appData.getContext().getFilesDir();
				}
				File logFile = new File(dir, AppConstant.LOGS_FILE_NAME);
				// Opens in append mode, so the file grows across calls and runs; each call opens
				// and closes it.
				writer = new FileWriter(logFile, true);
				writer.write(msg + "\n");
			} catch (Exception e) {
				Log.d(AppConstant.APP_TAG, "Exception in writeToFile of AppDebugLog : " + e.getLocalizedMessage());
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (Exception e) {
						// nothing more to do
					}
				}
			}
		}
	}
}
