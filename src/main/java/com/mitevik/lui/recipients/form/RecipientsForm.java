package com.mitevik.lui.recipients.form;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.form.HeaderFieldsEditForm;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.recipients.model.it019.Headers;
import com.mitevik.lui.recipients.model.it019.RecipientsSource;

import javax.servlet.http.HttpSession;

/**
 * Form for RecipientsForm wizards
 */
public abstract class RecipientsForm extends RecipientsFormBase {

	/**
	 * Wraps the cause. It signals that external references are stale and must be refreshed.
	 */
	public static class ExternalReferenceVerificationException extends Exception {
		public ExternalReferenceVerificationException(Exception pExc) {
			super(pExc);
		}
	}

	public abstract Headers getmHeaders();
	public abstract void setmHeaders(Headers pHeaders);

	public abstract RecipientsSource getSource();

	/**
	 * A null source counts as incomplete. The scope is passed through to the source.
	 */
	public boolean isSourceComplete(CacheScope pScope) throws InternalServerException {
		RecipientsSource source = getSource();
		return source != null && source.isComplete(pScope);
	}

	public boolean isRecipientsDetailsComplete() {
		// Forms that implement HeaderFieldsEditForm decide for themselves. The headers' own
		// isComplete() is then never consulted.
		if (this instanceof HeaderFieldsEditForm) {
			return ((HeaderFieldsEditForm)this).isHeadersComplete();
		}
		Headers headers = getmHeaders();
		// Null headers count as incomplete.
		return headers != null && headers.isComplete();
	}

	public abstract boolean isTrackingTypeSupported(TrackingType pType);

	/**
	 * Tries to verify external references inside Job, such as verifying if
	 * LISTSERV list still exists.
	 *
	 *
	 * @param pSession
	 *            HTTP session.
	 * @throws InternalServerException
	 *             for unexpected errors.
	 * @throws ExternalReferenceVerificationException
	 *             if external references are wrong and must be refreshed.
	 * @throws ActionException
	 */
	public abstract void verifyExternalReferences(HttpSession pSession) throws
				InternalServerException,
				ExternalReferenceVerificationException,
				ActionException;

}
