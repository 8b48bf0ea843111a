/*
 * Holds one exported VCF file as a mutable bean. Its string setters turn null into
 * AppConstant.NULL_STRING, so getFilePath and getFileName never return null.
 */
package com.norrozo.data;

/**
 * An exported VCF file: its path, display name and number of contacts.
 */
public class VCFFile {
	private int id;
	private String filePath;
	private String fileName;
	private int contactCount;

	public VCFFile() {
		id = 0;
		filePath = AppConstant.NULL_STRING;
		fileName = AppConstant.NULL_STRING;
		// The count starts at 0, and setContactCount stores any int, negatives included, without
		// checks.
		contactCount = 0;
	}

	public int getId() {
		return id;
	}

	public void setId(final int id) {
		this.id = id;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(final String filePath) {
		this.filePath = filePath == null ? AppConstant.NULL_STRING : filePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(final String fileName) {
		this.fileName = fileName == null ? AppConstant.NULL_STRING : fileName;
	}

	public int getContactCount() {
		return contactCount;
	}

	public void setContactCount(final int contactCount) {
		this.contactCount = contactCount;
	}
}
