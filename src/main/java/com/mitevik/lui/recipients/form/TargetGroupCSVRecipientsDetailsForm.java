/*
 * Backs the recipient details of a CSV-file target group. The CSV file, headers and duplicate
 * elimination settings are read from the form's target group, which must be a TargetGroupCSV. The
 * form keeps its own recipients container only when there is no CSV file or the file is
 * just-in-time; otherwise getmRecipients returns the target group's container and setmRecipients
 * does nothing. Just-in-time counts come from a JustInTimeRecipientsCounter, run in the calling
 * thread or in a new thread that reports through the counter's ProgressReporter, and the results
 * go into the form's own container, so that container must be set before counting.
 */
package com.mitevik.lui.recipients.form;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.CSVFile;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.JustInTimeRecipientsCounter;
import com.mitevik.lui.recipients.model.it019.DuplicateEliminationDetails;
import com.mitevik.lui.recipients.model.it019.DuplicateHandlingType;
import com.mitevik.lui.recipients.model.it019.HeaderUsageType;
import com.mitevik.lui.recipients.model.it019.ListHeaders;
import com.mitevik.lui.recipients.model.it019.ListRecipientsPLOContainer;
import com.mitevik.lui.recipients.model.it019.ZJustInTimeRecipientsCount;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupCSV;

import javax.servlet.http.HttpSession;

public class TargetGroupCSVRecipientsDetailsForm extends TargetGroupListRecipientsDetailsForm {

	public TargetGroupCSVRecipientsDetailsForm() {
	}

	/**
	 * Returns null without a target group; a target group of another type fails the cast with a
	 * ClassCastException.
	 */
	public CSVFile getmCSVFile() {
		TargetGroupCSV tg = (TargetGroupCSV)getmTargetGroup();
		if(tg == null) {
			return null;
		}
		return tg.getmCSVFile();
	}

	/**
	 * See comments in the parent class.
	 */
	@Override
	public ListRecipientsPLOContainer getmRecipients() {
		CSVFile csvFile = getmCSVFile();
		// A missing file is treated like a just-in-time one, so the form's own container is
		// returned.
		if(csvFile == null || csvFile.isJustInTime()) {
			return mRecipients;
		}
		TargetGroupCSV tg = (TargetGroupCSV)getmTargetGroup();
		if(tg == null) {
			return null;
		}
		return tg.getmRecipients();
	}

	/**
	 * Only just-in-time CSV files, or no CSV file, keep their own recipients container.
	 */
	public void setmRecipients(ListRecipientsPLOContainer recipients) throws InternalServerException {
		CSVFile csvFile = getmCSVFile();
		if(csvFile == null || csvFile.isJustInTime()) {
			// The form stores a clone rather than the caller's container, and null simply clears
			// the field. The old container's transient reference is released before the field is
			// overwritten, because after the assignment it is no longer reachable from here.
			ListRecipientsPLOContainer clone = null;
			if(recipients != null) {
				clone = (ListRecipientsPLOContainer)recipients.clone();
			}
			if(mRecipients != null) {
				mRecipients.releaseTransientRef();
			}
			mRecipients = clone;
			setChanged(true);
		}
	}

	@Override
	public DuplicateEliminationDetails getmDuplicateEliminationDetails() {
		TargetGroupCSV tg = (TargetGroupCSV)getmTargetGroup();
		if(tg == null) {
			return null;
		}
		return tg.getmDuplicateEliminationDetails();
	}

	/**
	 * Use synchronous counter when background load is not available on server.
	 * @param currentUser must not be NULL because it is used synchronously
	 */
	@Override
	public void countJustInTimeRecipients(final @NotNull User currentUser, String localeString, long targetGroupRightId, HttpSession session)
			throws InvalidUsageException {
		// The target group's duplicate handling is used only when the session's server status
		// supports background distribution; otherwise EMAIL is forced. Missing elimination details
		// make this throw.
		DuplicateEliminationDetails dupDetails = this.getmDuplicateEliminationDetails();
		final JustInTimeRecipientsCounter counter =
			new JustInTimeRecipientsCounter(
					(User.getStandardServerStatus(session).mBackgroundDistributeSupported)
						? dupDetails.getmDuplicateHandling()
						: DuplicateHandlingType.EMAIL,
					dupDetails.getmUniqueColumns(),
					this.getmListHeaders()
				);
		// The gatekeeper is held for the whole count and closed even if counting throws. A
		// cancelled count is swallowed, so the counts stored below are whatever the counter holds
		// at that point.
		try(final Gatekeeper g = LUIMain.GATEKEEPER.enter()) {
			counter.refreshCount(this.getmListHeaders(), this.getmCSVFile(), currentUser);
		}
		catch(JustInTimeRecipientsCounter.CountingCancelledException e) {
			/* possible, do nothing */
		}
		this.mRecipients.setmJustInTimeRecipientsCount(
			new ZJustInTimeRecipientsCount(
					counter.getmUniqueRecipientsCount(),
					counter.getmDuplicateRecipientsCount(),
					counter.getmBadRecipientsCount()
				)
		);
		this.mRecipients.setmSampleRecipients(counter.getmSampleRecipients());

	}

	@Override
	public ProgressReporter countJustInTimeRecipientsAsynchronously(
			@NotNull final User currentUser, String localeString, long targetGroupRightId, HttpSession session)
			throws InvalidUsageException {

		DuplicateEliminationDetails dupDetails = this.getmDuplicateEliminationDetails();
		final JustInTimeRecipientsCounter counter =
			new JustInTimeRecipientsCounter(
					(User.getStandardServerStatus(session).mBackgroundDistributeSupported)
						? dupDetails.getmDuplicateHandling()
						: DuplicateHandlingType.EMAIL,
					dupDetails.getmUniqueColumns(),
					this.getmListHeaders()
				);
		// The reporter is taken before the thread starts so the caller can poll it at once, while
		// headers and file are read only when the thread runs.
		final ProgressReporter reporter = counter.getProgressReporter();
		//	launch a new thread
		new Thread("CSVListRecipientsForm.countJustInTime") {
			public void run() {
				// On success the counts and samples are stored in the form's container. An Error,
				// a RuntimeException or a cancellation fails the reporter instead and leaves the
				// previous counts in place.
				try(final Gatekeeper g = LUIMain.GATEKEEPER.enter()) {
					counter.refreshCount(TargetGroupCSVRecipientsDetailsForm.this.getmListHeaders(), TargetGroupCSVRecipientsDetailsForm.this.getmCSVFile(), currentUser);
					TargetGroupCSVRecipientsDetailsForm.this.mRecipients.setmJustInTimeRecipientsCount(
						new ZJustInTimeRecipientsCount(
								counter.getmUniqueRecipientsCount(),
								counter.getmDuplicateRecipientsCount(),
								counter.getmBadRecipientsCount()
							)
						);
					TargetGroupCSVRecipientsDetailsForm.this.mRecipients.setmSampleRecipients(counter.getmSampleRecipients());
				}
				catch(Error | RuntimeException | JustInTimeRecipientsCounter.CountingCancelledException e) {
					reporter.setAttribute(ProgressReporter.FAILURE_LOG_MESSAGE, "Error counting just-in-time recipients");
					reporter.setAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY, e);
					reporter.fail();
				}
			}
		}.start();
		return reporter;
	}

	@Override
	public ListHeaders getmListHeaders() {
		TargetGroupCSV tg = (TargetGroupCSV)getmTargetGroup();
		if(tg == null) {
			return null;
		}
		return (ListHeaders)tg.getmHeaders();
	}

	/**
	 * BLIND is always accepted; any other type needs headers from getmHeaders that are used for
	 * mail merge.
	 */
	@Override
	public boolean isTrackingTypeSupported(TrackingType trackingType) {
		return
			(trackingType == TrackingType.BLIND)
			||
			getmHeaders().getmHeaderUsageType() == HeaderUsageType.MAILMERGE;
	}
}
