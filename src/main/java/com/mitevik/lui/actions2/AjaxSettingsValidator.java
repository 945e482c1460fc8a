/*
 * Writes validation errors into an Ajax result under three fixed key names. The default method
 * takes list-body HTML built by the caller. It wraps that body in an error span with a localized
 * heading and writes it under VALIDATION_ERROR_MESSAGES. It then writes the number of field
 * markers and one numbered entry per marker.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.io.DataAjaxResult;

import java.util.TreeSet;

public interface AjaxSettingsValidator
{
	public interface TextProvider
	{
		public String getText(String pKey);
	}

	public static final String VALIDATION_ERROR_MESSAGES = "validationErrorMessages";

	public static final String FIELD_ERROR_MARKER_COUNT = "fieldErrorMarkerCount";

	public static final String FIELD_ERROR_MARKER_PREFIX = "fieldErrorMarker:";

	public default void completeErrorInfoAndWriteToAjaxResult(TextProvider textProvider,
		DataAjaxResult aAjaxResult, StringBuilder pErrorDescription, TreeSet<String> pErrorMarks,
		String errorDescriptionOverallFormat)
	{
		// The caller's StringBuilder is changed in place, with the heading and opening tags
		// inserted before the items it already holds.
		pErrorDescription.insert(0, "<span class='error'>" +
			textProvider.getText(errorDescriptionOverallFormat) + "<ul>");

		pErrorDescription.append("</ul></span>");

		aAjaxResult.writeString(VALIDATION_ERROR_MESSAGES, pErrorDescription.toString());

		aAjaxResult.writeInt(FIELD_ERROR_MARKER_COUNT, pErrorMarks.size());
		int counter = 0;

		// TreeSet gives sorted order; for example marks "b","a" become count 2,
		// fieldErrorMarker:0=a and fieldErrorMarker:1=b.
		for (String errorMark : pErrorMarks)
		{
			aAjaxResult.writeString(FIELD_ERROR_MARKER_PREFIX + counter++, errorMark);
		}
	}
}
