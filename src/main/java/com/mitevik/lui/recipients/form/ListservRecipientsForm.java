package com.mitevik.lui.recipients.form;

import com.mitevik.lui.recipients.model.it019.Headers;
import com.mitevik.lui.recipients.model.it019.ListservHeaders;

/**
 *
 * Form for RecipientsForm wizards
 */
public abstract class ListservRecipientsForm extends RecipientsForm {

	/** Property name for this class as it appears in struts-config.xml. */
	public static final String NAME = "listservRecipientsForm";

	/** Recipients headers. */
	protected ListservHeaders mListservHeaders;


	/**
	 * mListservHeaders must be non-null. The constructor sets it.
	 */
	public boolean isChanged() {
		return super.isChanged() || mListservHeaders.isChanged();
	}

	/**
	 * Propagates the flag to the headers, so that isChanged() agrees.
	 */
	public void setChanged(boolean pChanged) {
		super.setChanged(pChanged);
		mListservHeaders.setChanged(pChanged);
	}

	/**
	 * Constructor.
	 *
	 * @param pHeaders new
	 * 		Recipients headers
	 */
	protected ListservRecipientsForm(ListservHeaders pHeaders) {
		// Runs after RecipientsFormBase has chosen the recipients type, and before subclass field
		// initializers run.
		mListservHeaders = pHeaders;
	}

	/**
	 * Gets recipients' headers.
	 *
	 * @return Recipients headers.
	 */
	public ListservHeaders getmListservHeaders() {
		return (ListservHeaders) getmHeaders();
	}

	public Headers getmHeaders() {
		return mListservHeaders;
	}
}
