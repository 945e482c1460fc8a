package com.mitevik.lui.actions2;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.ExternallyTriggeredAction;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.TriggerableAction;
import com.mitevik.lui.model.v06.ExternalOnDemandDeliveryAction;
import com.mitevik.lui.model.v06.JobListType;
import com.mitevik.lui.model.v06.ZOnDemandDeliverySettings;
import com.mitevik.lui.recipients.model.it019.Recipients;
import com.mitevik.lui.recipients.model.it019.TargetGroupRecipients;

import org.apache.struts.action.ActionError;

/**
 * Action that handles settings for {@link ExternalOnDemandDeliveryAction}.
 */
public class OnDemandDeliverySettingsAction extends LUIStruts2ActionBase {

	/**
	 * Request parameter holding the name of the result to return.
	 */
	public static final String RESULT_NAME = "result";

	/**
	 * Replaces the external trigger of the current job's on-demand delivery
	 * with one that has a new security token.
	 */
	public String createNewToken() {
		return execute(() -> {
			try (Gatekeeper ignored = LUIMain.GATEKEEPER.enter()) {
				// get the job.
				MailJob job = (MailJob)LUIMain.getFromSessionSafely(mSession, MailJob.SESSION_KEY);
				// The deleted check runs before the lock is taken. A deleted job reports a user
				// message rather than an invalid-usage error.
				if (job.isDeleted()) {
					throw new ActionException(new ActionError("explorer/jobDetails.msg.selectedJobHasBeenDeleted"));
				}

				// The write lock is held from reading the settings until they are stored and the
				// cache is updated. Without it, a concurrent token change or suspend/resume on the
				// same job could read the old settings and overwrite this change.
				try (Sync.Lock l = Sync.getWriteLock(job)) {
					TargetGroupRecipients targetGroup = (TargetGroupRecipients)job.getmOuterRecipients();
					Recipients innerRecipients = targetGroup.getmInnerRecipients();
					ZOnDemandDeliverySettings currentSettings = innerRecipients.getmOnDemandDeliverySettings();
					// on-demand delivery settings should be present, or the job
					// shouldn't be in the first place.
					if (job.getJobState().mMatchingJobList != JobListType.HANDLED
						|| currentSettings == null) {
						// This is reached either when the job is not in the HANDLED list or when
						// it has no on-demand settings to replace.
						throw new InvalidUsageException();
					}

					try {
						// The registered action is reused when the current token still resolves to
						// one. A null token or a token that no longer resolves gets a fresh action
						// bound to this job.
						TriggerableAction action =
							(currentSettings.mExternalTriggerToken == null
								? null
								: ExternallyTriggeredAction.getAction(currentSettings.mExternalTriggerToken));
						if (action == null) {
							action = new ExternalOnDemandDeliveryAction(job);

						} else {
							// The old token is unregistered before the same action is registered
							// again. From then on only the new token triggers it.
							ExternallyTriggeredAction.unRegisterAction(currentSettings.mExternalTriggerToken);
						}

						// The new settings are built only from the new token and false. Nothing
						// else from currentSettings is carried over, unlike setDeliverySuspended,
						// which copies the old settings.
						ZOnDemandDeliverySettings newSettings = new ZOnDemandDeliverySettings(
							ExternallyTriggeredAction.registerAction(
								action, null),
							false);
						innerRecipients.setmOnDemandDeliverySettings(newSettings);
						targetGroup.store();

						// The cached job summary is refreshed only after the store succeeds. A
						// store failure therefore leaves the cache unchanged.
						LUIMain.getJobCache()
							.updateJobSummary(job, DummyConnection.GET_INTERNAL_CONNECTION);

					} catch(ZXObjectStoreException e) {
						throw new InternalServerException("Error creating new security token for external on-demand delivery", e);
					}
				}
			}

			return getResult();
		});
	}

	/**
	 * Suspends the on-demand delivery action, or does nothing if it is already
	 * suspended.
	 */
	public String suspend() {
		return execute(() -> {
			setDeliverySuspended(true);
			return getResult();
		});
	}

	/**
	 * Undoes a previous {@link #suspend()} call, or does nothing if there was
	 * no previous suspend operation.
	 */
	public String resume() {
		return execute(() -> {
			setDeliverySuspended(false);
			return getResult();
		});
	}

	/**
	 * Updates the suspended flag.
	 *
	 * @param setSuspended
	 * 	true if the action is being suspended, false if it is being resumed.
	 */
	private void setDeliverySuspended(boolean setSuspended) throws InvalidUsageException,
		ActionException, InternalServerException {

		try (Gatekeeper ignored = LUIMain.GATEKEEPER.enter()) {
			// get the job.
			MailJob job = (MailJob)LUIMain.getFromSessionSafely(mSession, MailJob.SESSION_KEY);
			if (job.isDeleted()) {
				throw new ActionException(new ActionError("explorer/jobDetails.msg.selectedJobHasBeenDeleted"));
			}

			// The same lock rule as createNewToken applies. Reading, replacing and storing the
			// settings must not interleave with another change to this job.
			try (Sync.Lock l = Sync.getWriteLock(job)) {
				TargetGroupRecipients targetGroup = (TargetGroupRecipients)job.getmOuterRecipients();
				Recipients innerRecipients = targetGroup.getmInnerRecipients();
				ZOnDemandDeliverySettings oldSettings = innerRecipients.getmOnDemandDeliverySettings();
				// on-demand delivery settings should be present, or the job
				// shouldn't be in the first place.
				if (job.getJobState().mMatchingJobList != JobListType.HANDLED
					|| oldSettings == null) {
					throw new InvalidUsageException();
				}

				try {
					// A copy of the old settings is taken with only the suspended flag set.
					// Calling suspend twice, or resume without a prior suspend, rewrites an
					// identical value.
					innerRecipients.setmOnDemandDeliverySettings(
						new ZOnDemandDeliverySettings(oldSettings, setSuspended));
					// The target group is marked modified before store() is called.
					targetGroup.setModified();
					targetGroup.store();

					// update the job cache.
					LUIMain.getJobCache().updateJobSummary(job, DummyConnection.GET_INTERNAL_CONNECTION);

				} catch(ZXObjectStoreException e) {
					throw new InternalServerException("Error closing on-demand delivery for job", e);
				}
			}
		}
	}

	/**
	 * Returns the result page name.
	 */
	@NotNull
	public String getResult() {
		final String result = mRequest.getParameter(RESULT_NAME);
		// When the request has no result parameter, the result is "explorer".
		return (result == null ? "explorer" : result);
	}
}
