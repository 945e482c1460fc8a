/*
 * Wizard form for the LISTSERV select recipients source. It pairs an SQLSourceListservSelect with
 * ListservSelectHeaders and adds the source to change tracking. The form is complete once both the
 * source and the header details are complete. No external references are checked, and every
 * tracking type except ANONYMOUS is accepted.
 */
package com.mitevik.lui.recipients.form;

import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.recipients.model.it019.Headers;
import com.mitevik.lui.recipients.model.it019.ListservSelectHeaders;
import com.mitevik.lui.recipients.model.it019.RecipientsSource;
import com.mitevik.lui.recipients.model.it019.SQLSourceListservSelect;

import javax.servlet.http.HttpSession;

/**
 * Page's form for JSP page to be shown for providing details on new Broadcast.
 */

public class ListservSelectRecipientsForm extends ListservRecipientsForm {

	/** Property name for this class as it appears in struts-config.xml. */
	public static final String NAME = "listservSelectRecipientsForm";

	//LISTSERV Select recipients source
	private SQLSourceListservSelect mSQLSourceListservSelect =
		new SQLSourceListservSelect();

	/** Constructor. */

	public ListservSelectRecipientsForm() {
		// Empty ListservSelectHeaders keep the cast in getmListservSelectHeaders valid.
		super(new ListservSelectHeaders());
	}

	public String getFormName() {
		return NAME;
	}

	public void setChanged(boolean pChanged) {
		super.setChanged(pChanged);
		mSQLSourceListservSelect.setChanged(pChanged);
	}

	public boolean isChanged() {
		return super.isChanged()
				|| mSQLSourceListservSelect.isChanged();
	}

	/**
	 * Unlike the LISTSERV list form, this also requires the headers to be complete.
	 */
	public boolean ismComplete() {
		return isSourceComplete() && isRecipientsDetailsComplete();
	}

	public void setmHeaders(Headers pHeaders) {
		// Requires ListservSelectHeaders; setChanged(true) also flags the headers and the source.
		this.mListservHeaders = new ListservSelectHeaders((ListservSelectHeaders) pHeaders);
		setChanged(true);
	}

	public RecipientsSource getSource() {
		return mSQLSourceListservSelect;
	}

	public boolean isSourceComplete() {
		// Checks the source with a null cache scope.
		return mSQLSourceListservSelect.isComplete(null);
	}

	public void verifyExternalReferences(HttpSession pSession) {}

	public SQLSourceListservSelect getmSQLSourceListservSelect() {
		return mSQLSourceListservSelect;
	}

	public void setmSQLSourceListservSelect(SQLSourceListservSelect pSQLSourceListservSelect) {
		// Keeps a new object built from the argument rather than the argument.
		this.mSQLSourceListservSelect =
			new SQLSourceListservSelect(pSQLSourceListservSelect);
	}

	public ListservSelectHeaders getmListservSelectHeaders() {
		return (ListservSelectHeaders) getmListservHeaders();
	}

	public boolean isTrackingTypeSupported(TrackingType pType) {
		return pType != TrackingType.ANONYMOUS;
	}
}
