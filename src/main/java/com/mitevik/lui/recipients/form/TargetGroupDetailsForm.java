/*
 * Base form for the target-group details page. It keeps its own clone of a target group, header
 * field beans derived from that group's headers, and the error key and merge value left by a
 * just-in-time count. The header and source getters delegate to the stored group and return null
 * while no group is set.
 */
package com.mitevik.lui.recipients.form;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.ListOrGroupFieldsNowIncompatibleException;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.recipients.model.it019.Headers;
import com.mitevik.lui.recipients.model.it019.RecipientsSource;
import com.mitevik.lui.targetGroups.model.it019.TargetGroup;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupCSV;

import javax.servlet.http.HttpSession;

public class TargetGroupDetailsForm extends com.mitevik.lui.recipients.form.RecipientsForm {

	private TargetGroup mTargetGroup;
	protected HeaderFieldBean[] mHeaderFields;

	protected String mJustInTimeRecipientsCountErrorKey;
	protected String mJustInTimeRecipientsCountErrorMergeValue;

	@Override
	public String getFormName() {
		return null;
	}

	public TargetGroup getmTargetGroup() {
		return mTargetGroup;
	}

	/**
	 * Stores a clone rather than the caller's instance. A previously stored CSV group has its
	 * transient reference released before it is replaced. The header beans are recomputed and are
	 * null when either the group or its headers are null.
	 */
	public void setmTargetGroup(TargetGroup pTargetGroup) throws InternalServerException {
		if (pTargetGroup != null) {
			pTargetGroup = (TargetGroup) pTargetGroup.clone();
		}
		if (this.mTargetGroup instanceof TargetGroupCSV) {
			((TargetGroupCSV) this.mTargetGroup).releaseTransientRef();
		}

		this.mTargetGroup = pTargetGroup;

		final Headers wHeaders = this.mTargetGroup == null ? null : this.mTargetGroup.getmHeaders();
		this.mHeaderFields = wHeaders == null ? null : wHeaders.getHeaderFieldBeans();
	}

	public HeaderFieldBean[] getHeaderFields() {
		return mHeaderFields;
	}

	/**
	 * A ListOrGroupFieldsNowIncompatibleException from the check is swallowed, so only an
	 * InternalServerException reaches the caller.
	 */
	@Override
	public void verifyExternalReferences(HttpSession pSession) throws InternalServerException {
		try {
			this.mTargetGroup.verifyExternalReferences(
				pSession,
				false
			);
		} catch (ListOrGroupFieldsNowIncompatibleException e) {
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Headers getmHeaders() {

		return this.mTargetGroup == null ? null : this.mTargetGroup.getmHeaders();

	}

	/**
	 * It's a stub method
	 */
	@Override
	public void setmHeaders(Headers pHeaders) {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RecipientsSource getSource() {
		return this.mTargetGroup == null ? null : this.mTargetGroup.getSource();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @throws UnsupportedOperationException always
	 */
	@Override
	public boolean isTrackingTypeSupported(TrackingType pT) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Determined by presence of TargetGroup.
	 *
	 * @return True, if target group is set.
	 */
	public boolean ismComplete() {

		return this.mTargetGroup != null;
	}

	public String getJustInTimeRecipientsCountErrorKey() {
		return this.mJustInTimeRecipientsCountErrorKey;
	}

	/**
	 * Clears the key and the merge value together, so the page shows no leftover merge text.
	 */
	public void resetJustInTimeRecipientsCountErrorKey() {
		this.mJustInTimeRecipientsCountErrorKey = null;
		this.mJustInTimeRecipientsCountErrorMergeValue = null;
	}

	public String getJustInTimeRecipientsCountErrorMergeValue() {
		return this.mJustInTimeRecipientsCountErrorMergeValue;
	}
}
