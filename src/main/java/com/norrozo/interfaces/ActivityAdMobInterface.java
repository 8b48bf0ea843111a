/*
 * Declares one callback, displayAd, taking a boolean show flag.
 */
package com.norrozo.interfaces;

public interface ActivityAdMobInterface {
	void displayAd(boolean show);
}
