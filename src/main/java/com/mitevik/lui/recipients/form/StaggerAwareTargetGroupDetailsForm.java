/*
 * Abstract target-group details form that adds staggered-sending settings and a just-in-time
 * recipients count. Subclasses decide whether each feature is supported and run the count either
 * inline or asynchronously. The asynchronous count returns a ProgressReporter for following its
 * progress.
 */
package com.mitevik.lui.recipients.form;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.it019.ZJustInTimeRecipientsCount;
import com.mitevik.lui.recipients.model.it019.ZStaggeredSendingSettings;

import javax.servlet.http.HttpSession;

public abstract class StaggerAwareTargetGroupDetailsForm extends
		TargetGroupDetailsForm {

	private ZStaggeredSendingSettings mStaggeredSendingSettings;

	public ZStaggeredSendingSettings getmStaggeredSendingSettings() {
		return mStaggeredSendingSettings;
	}

	public void setmStaggeredSendingSettings(
			ZStaggeredSendingSettings pStaggeredSendingSettings) {
		// The form is flagged only when Util.areObjectsEqual reports a difference, so setting an
		// equal value leaves the changed flag as it was.
		if (!Util.areObjectsEqual(mStaggeredSendingSettings, pStaggeredSendingSettings)) {
			mStaggeredSendingSettings = pStaggeredSendingSettings;
			setChanged(true);
		}
	}

	public abstract boolean isStaggeredSendingSupported();

	public abstract boolean isJustInTimeRecipientsCountSupported()
	      throws InternalServerException;

	public abstract ZJustInTimeRecipientsCount getJustInTimeRecipientsCount();

	public abstract void countJustInTimeRecipients(
			@NotNull User pUser,
			String pSqlName,
			long pClientId,
			HttpSession pSession)
		throws
			InternalServerException,
			InvalidUsageException;

	public abstract ProgressReporter countJustInTimeRecipientsAsynchronously(
			@NotNull	User pUser,
			String pSqlName,
			long pClientId,
			HttpSession pSession
			)		throws InvalidUsageException;

}
