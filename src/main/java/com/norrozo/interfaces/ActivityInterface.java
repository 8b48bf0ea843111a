/*
 * Callbacks for refreshing a list and reporting progress against a maximum.
 */
package com.norrozo.interfaces;

public interface ActivityInterface {
	public void updateList();

	public void setProgressBar(int maxValue, int progressValue);
}
