/*
 * Converts AndroidCustomField to and from the text of an X-ANDROID-CUSTOM property. Writing joins
 * the full content type and each value with ';'. Reading splits the text back apart and hands the
 * first part to setContentType.
 */
package com.norrozo.custom;

import ezvcard.VCardDataType;
import ezvcard.VCardVersion;
import ezvcard.io.scribe.VCardPropertyScribe;
import ezvcard.parameter.VCardParameters;

import java.util.List;

/**
 * Reads and writes AndroidCustomField as the property X-ANDROID-CUSTOM: the content type followed
 * by the values, all separated by ';'.
 */
public class AndroidCustomFieldScribe extends VCardPropertyScribe<AndroidCustomField> {

	public AndroidCustomFieldScribe() {
		super(AndroidCustomField.class, "X-ANDROID-CUSTOM");
	}

	@Override
	protected VCardDataType _defaultDataType(VCardVersion version) {
		return VCardDataType.TEXT;
	}

	@Override
	protected String _writeText(AndroidCustomField property, VCardVersion version) {
		// getContentType always adds a prefix, so a field read with a bare type such as "photo" is
		// written back as "vnd.android.cursor.item/photo".
		StringBuilder builder = new StringBuilder(escape(property.getContentType()));
		for (String value : property.getValues()) {
			// Null values are written as empty, so every value keeps its position between the
			// separators.
			builder.append(';').append(escape(value == null ? "" : value));
		}
		return builder.toString();
	}

	@Override
	protected AndroidCustomField _parseText(String value, VCardDataType dataType, VCardVersion version,
			VCardParameters parameters, List<String> warnings) {
		AndroidCustomField property = new AndroidCustomField();
		SemiStructuredIterator it = semistructured(value);
		String contentType = it.next();
		property.setContentType(contentType);
		while (it.hasNext()) {
			String item = it.next();
			property.getValues().add(item == null ? "" : item);
		}
		return property;
	}
}
