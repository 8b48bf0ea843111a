package com.norrozo.interfaces;

public interface InterstellarAdInterface {
	/**
	 * Called when the ad has been closed.
	 */
	void adClosed();
}
