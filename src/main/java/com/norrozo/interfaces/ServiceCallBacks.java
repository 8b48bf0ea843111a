package com.norrozo.interfaces;

public interface ServiceCallBacks {
	/**
	 * Reports progress out of max, labelled with message.
	 */
	public void progressChange(int max, int progress, String message);

	public void serviceTaskFinished();
}
