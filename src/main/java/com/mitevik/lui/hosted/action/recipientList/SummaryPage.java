/*
 * Recipient list summary page; it only supplies its own message key for the conversion
 * confirmation error.
 */
package com.mitevik.lui.hosted.action.recipientList;

import com.mitevik.lui.hosted.action.SummaryPageHostedList;

public class SummaryPage extends SummaryPageHostedList {

	@Override
	protected String getKeyForConversionConfirmationErrorMessage() {
		return "hosted/recipientList/summary.err.unableToSaveWithoutConverting";
	}
}
