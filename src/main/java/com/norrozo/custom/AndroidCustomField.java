package com.norrozo.custom;

import ezvcard.property.VCardProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The vCard property X-ANDROID-CUSTOM, e.g.
 * "X-ANDROID-CUSTOM:vnd.android.cursor.dir/Contact_Account;com.google;user@example.com".
 * The part before the first ';' is the content type, the rest are the values; for the account
 * property values[0] is the account type and values[1] the account name.
 */
public class AndroidCustomField extends VCardProperty {
	private static final String ITEM_PREFIX = "vnd.android.cursor.item/";
	private static final String DIR_PREFIX = "vnd.android.cursor.dir/";

	private String type;
	private boolean dir;
	private List<String> values = new ArrayList<String>();

	public AndroidCustomField() {
		type = "";
		dir = false;
	}

	public AndroidCustomField(String type, boolean dir, List<String> values) {
		this.type = type == null ? "" : type;
		this.dir = dir;
		if (values != null) {
			this.values.addAll(values);
		}
	}

	/**
	 * Sets the type and dir flag from a content type such as "vnd.android.cursor.dir/Contact_Account".
	 */
	public void setContentType(String contentType) {
		if (contentType == null) {
			contentType = "";
		}
		if (contentType.startsWith(DIR_PREFIX)) {
			dir = true;
			type = contentType.substring(DIR_PREFIX.length());
		} else if (contentType.startsWith(ITEM_PREFIX)) {
			dir = false;
			type = contentType.substring(ITEM_PREFIX.length());
		} else {
			dir = false;
			type = contentType;
		}
	}

	public String getContentType() {
		return (dir ? DIR_PREFIX : ITEM_PREFIX) + type;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type == null ? "" : type;
	}

	public boolean isDir() {
		return dir;
	}

	public void setDir(boolean dir) {
		this.dir = dir;
	}

	public List<String> getValues() {
		return values;
	}
}
