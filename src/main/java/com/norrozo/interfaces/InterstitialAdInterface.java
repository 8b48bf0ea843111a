/*
 * Single no-argument callback, adClosed, which returns no result.
 */
package com.norrozo.interfaces;

public interface InterstitialAdInterface {
	void adClosed();
}
