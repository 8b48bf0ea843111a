package com.norrozo.interfaces;

public interface ServiceCallBacks {
	/**
	 * Reports progress as checkValue out of totalCount, labelled with Type.
	 */
	public void progressChange(int checkValue, int totalCount, String Type);

	public void serviceTaskFinished();
}
