/*
 * Holds one contact field: a value, a label and a numeric type, all defaulting to empty or custom.
 * The value and label setters ignore null, so neither is ever null.
 */
package com.norrozo.data;

public class Field {
	private long id;
	private int type = AppConstant.Field_TYPE_CUSTOM;
	private String value = AppConstant.NULL_STRING;
	private String fieldLabel = AppConstant.NULL_STRING;

	public long getId() {
		return id;
	}

	public void setId(final long id) {
		this.id = id;
	}

	public String getFieldValue() {
		return value;
	}

	public void setFieldValue(final String value) {
		if (value != null) {
			this.value = value;
		}
	}

	public String getFieldLabel() {
		return fieldLabel;
	}

	public void setFieldLabel(final String label) {
		if (label != null) {
			fieldLabel = label;
		}
	}

	public int getFieldType() {
		return type;
	}

	public void setFieldType(int type) {
		// A type of 0 or less becomes Field_TYPE_CUSTOM, which is 0, so -5 is stored as 0.
		if (type <= 0) {
			type = AppConstant.Field_TYPE_CUSTOM;
		}
		this.type = type;
	}
}
