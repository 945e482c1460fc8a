/*
 * Backs the recipient details of a database-list target group, whose recipients come from an SQL
 * or LDAP database source. The source's query gets its placeholders filled from the group's
 * parameter settings. The form always keeps its own recipients container, an execute timestamp
 * used for just-in-time sources and the connection values of the last final load. Just-in-time
 * counts run through a JustInTimeRecipientsCounter, either synchronously or on a new thread,
 * against a substituted copy of the source. For other sources, createFinalRecipients stamps the
 * source and loads recipients through DBListRecipientsForm. eliminateDuplicates splits the
 * container's final recipients into unique and duplicate sets on a background thread. Several
 * methods cast the target group to TargetGroupDBList without a null check.
 */
package com.mitevik.lui.recipients.form;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.CompletionReporter;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.DatabaseConnectionSettings;
import com.mitevik.lui.model.it019.DatabaseSource;
import com.mitevik.lui.model.it019.DatabaseSourceLDAP;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.DuplicateRecipientsSplitter;
import com.mitevik.lui.recipients.model.JustInTimeRecipientsCounter;
import com.mitevik.lui.recipients.model.it019.DuplicateEliminationDetails;
import com.mitevik.lui.recipients.model.it019.DuplicateHandlingType;
import com.mitevik.lui.recipients.model.it019.HeaderUsageType;
import com.mitevik.lui.recipients.model.it019.ListHeaders;
import com.mitevik.lui.recipients.model.it019.ListRecipientsPLOContainer;
import com.mitevik.lui.recipients.model.it019.ZJustInTimeRecipientsCount;
import com.mitevik.lui.targetGroups.model.it019.LDAPSourceParameterList;
import com.mitevik.lui.targetGroups.model.it019.SQLSourceDBListParameterList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupDBList;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;

import javax.servlet.http.HttpSession;

public class TargetGroupDBListRecipientsDetailsForm
		extends
			TargetGroupListRecipientsDetailsForm {

	/**
	 * Execute timestamp kept by the form while just-in-time is enabled.
	 */
	private Date mExecuteTimestamp;

	/**
	 * Connection values of the database most recently used for final
	 * recipient detection.
	 */
	private DatabaseConnectionSettings.Values mMostRecentlyUsedConnectionValues;

	public TargetGroupDBListRecipientsDetailsForm() {
	}

	@Override
	public ListRecipientsPLOContainer getmRecipients() {
		// Always the form's own container; unlike the CSV form there is no lookup on the target
		// group.
		return mRecipients;
	}

	@Override
	public ListHeaders getmListHeaders() {
		// Null without a target group, as in getmDuplicateEliminationDetails below.
		if(getmTargetGroup() == null) {
			return null;
		}
		return (ListHeaders)getmTargetGroup().getmHeaders();	//	not new
	}

	@Override
	public DuplicateEliminationDetails getmDuplicateEliminationDetails() {
		if(getmTargetGroup() == null) {
			return null;
		}
		return ((TargetGroupDBList)getmTargetGroup()).getmDuplicateEliminationDetails();
	}

	public void setmRecipients(ListRecipientsPLOContainer recipients) throws InternalServerException {
		// The container is always replaced here. A clone of the argument is stored, and null
		// clears the field. The old container's transient reference is released first, and the
		// form is marked changed.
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

	/**
	 * Returns a copy of the database source with the placeholders of its
	 * query replaced by the parameter values.
	 */
	public DatabaseSource getmDatabaseSource() {
		// There is no null check on the target group; only a missing source yields null.
		TargetGroupDBList tg = (TargetGroupDBList)getmTargetGroup();
		DatabaseSource dbSource = tg.getmDatabaseSource();
		if(dbSource == null) {
			return null;
		}
		// Substitution works on a clone, so the target group's own source keeps its placeholder
		// query and every call substitutes afresh from it. LDAP sources take their values from an
		// LDAPSourceParameterList and all others from an SQLSourceDBListParameterList, so the
		// parameter settings must be of the matching type or the cast fails.
		DatabaseSource clone = (DatabaseSource)dbSource.clone();
		if(clone instanceof DatabaseSourceLDAP) {
			clone.setQuery( ((LDAPSourceParameterList)tg.getmParameterSettings()).substitutePlaceholdersWithAttributeValues(dbSource.getQuery()) );
		} else {
			clone.setQuery( ((SQLSourceDBListParameterList)tg.getmParameterSettings()).substitutePlaceholdersWithAttributeValues(dbSource.getQuery()) );
		}
		return clone;
	}

	/**
	 * The execute timestamp may be changed several times before creating
	 * final recipients, therefore a special treatment must be applied if
	 * just-in-time is enabled.
	 */
	public Date getmExecuteTimestamp() {
		// For a just-in-time source this returns the form's field, which is null until
		// setmExecuteTimestamp stores a value. Otherwise it returns the timestamp kept on the
		// source, such as the one createFinalRecipients sets.
		DatabaseSource dbSource = ((TargetGroupDBList)getmTargetGroup()).getmDatabaseSource();
		if(dbSource.isJustInTime()) {
			return mExecuteTimestamp;
		}
		return dbSource.getExecuteTimestamp();
	}

	public void setmExecuteTimestamp(Date executeTimestamp) {
		// Calls are ignored unless the source is just-in-time, since the getter then reads the
		// source's own timestamp instead.
		if(getmTargetGroup().getSource().isJustInTime()) {
			this.mExecuteTimestamp = executeTimestamp;
		}
	}

	public DatabaseConnectionSettings.Values getmMostRecentlyUsedConnectionValues() {
		return mMostRecentlyUsedConnectionValues;
	}

	public void setmMostRecentlyUsedConnectionValues(
		DatabaseConnectionSettings.Values mostRecentlyUsedConnectionValues) {
		mMostRecentlyUsedConnectionValues = mostRecentlyUsedConnectionValues;
	}

	/**
	 * Use synchronous counter when background load is not available on server.
	 * @param currentUser must not be NULL because it is used synchronously
	 */
	@Override
	public void countJustInTimeRecipients(final @NotNull User currentUser, String localeString, long targetGroupRightId, HttpSession session)
			throws InvalidUsageException {
		// The duplicate handling is chosen as in the CSV form: the group's handling type when
		// background distribution is supported, EMAIL otherwise.
		DuplicateEliminationDetails dupDetails = this.getmDuplicateEliminationDetails();
		final JustInTimeRecipientsCounter counter =
			new JustInTimeRecipientsCounter(
					(User.getStandardServerStatus(session).mBackgroundDistributeSupported)
						? dupDetails.getmDuplicateHandling()
						: DuplicateHandlingType.EMAIL,
					dupDetails.getmUniqueColumns(),
					this.getmListHeaders()
				);
		// The counter gets the placeholder-substituted copy from getmDatabaseSource. A cancelled
		// count is swallowed inside the held gatekeeper.
		try(final Gatekeeper g = LUIMain.GATEKEEPER.enter()) {
			DatabaseSource source = getmDatabaseSource();
			if(source != null) {
				counter.refreshCount(currentUser, this.getmListHeaders(), source);
			} else {
				counter.refreshCount(currentUser, this.getmListHeaders(), this.getmDatabaseSource());
			}
		}
		catch(JustInTimeRecipientsCounter.CountingCancelledException e) {
			/* possible, do nothing */
		}
		// Counts are stored even after a cancellation, taken from whatever the counter holds, and
		// mRecipients must be set or this throws.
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
			final @NotNull User currentUser, String localeString, long targetGroupRightId,HttpSession session)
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
		// The source copy and the headers are obtained inside the thread when it runs, not at call
		// time.
		final ProgressReporter reporter = counter.getProgressReporter();
		//	launch a new thread
		new Thread("DBListRecipientsForm.countJustInTime") {
			public void run() {
				// On success the counts and samples are stored in the form's container. An Error,
				// a RuntimeException or a cancellation fails the reporter instead, and the stored
				// counts are left untouched.
				try(final Gatekeeper g = LUIMain.GATEKEEPER.enter()) {
					DatabaseSource source = getmDatabaseSource();
					if(source != null) {
						counter.refreshCount(currentUser, TargetGroupDBListRecipientsDetailsForm.this.getmListHeaders(), source);
					} else {
						counter.refreshCount(currentUser, TargetGroupDBListRecipientsDetailsForm.this.getmListHeaders(), TargetGroupDBListRecipientsDetailsForm.this.getmDatabaseSource());
					}
					TargetGroupDBListRecipientsDetailsForm.this.mRecipients.setmJustInTimeRecipientsCount(
						new ZJustInTimeRecipientsCount(
								counter.getmUniqueRecipientsCount(),
								counter.getmDuplicateRecipientsCount(),
								counter.getmBadRecipientsCount()
							)
					);
					TargetGroupDBListRecipientsDetailsForm.this.mRecipients.setmSampleRecipients(counter.getmSampleRecipients());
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

	/*
	 * This function populates also mMostRecentlyUsedConnectionValues which
	 * specify the database that was most recently used for final recipient
	 * detection.
	 */
	public ProgressReporter createFinalRecipients(@NotNull CacheScope cacheScope)  throws InternalServerException {

		((TargetGroupDBList)getmTargetGroup()).getmDatabaseSource().setExecuteTimestamp( new java.util.Date( System.currentTimeMillis()) );

		// A petrified container is cloned before it gets modified
	    if (mRecipients.ismPetrified()) {
			mRecipients = (ListRecipientsPLOContainer)mRecipients.clone();
	    }
		// The current time was just set as execute timestamp on the target group's own source,
		// before the substituted copy is taken here.
		DatabaseSource dbSource = getmDatabaseSource();
		// Checked only when the JVM runs with assertions enabled.
		assert !dbSource.isJustInTime() : "Just in time recipients are not allowed to create final recipients here";
		// Connection values are resolved from the settings cache by scope and the source's
		// connection sequence number. They are stored before loading starts, so the getter
		// reflects this call as soon as it returns.
		mMostRecentlyUsedConnectionValues = LUIMain.getDatabaseConnectionSettingsCache().getConnectionValues(
			cacheScope,
			dbSource.getDatabaseConnectionSeqNo()
		);
		// The form's container is passed to the load, possibly as the fresh clone, along with the
		// substituted source; the returned reporter goes to the caller.
		return DBListRecipientsForm.createFinalRecipientsFromDatabase(
			mRecipients,
			this.getmListHeaders(),
			dbSource,
			cacheScope
		);
	}

	public ProgressReporter eliminateDuplicates() throws InternalServerException {
		final TargetGroupDBList tg = (TargetGroupDBList)getmTargetGroup();
		 // A helper DuplicateHandlingForm carries the current final recipients, no duplicates, the
		 // group's elimination details and headers, and fixed CSV formatting into the splitter.
		 // The formatting is a double quote, a comma and quoting on.
		 final DuplicateHandlingForm duplicatesForm = new DuplicateHandlingForm();
		 duplicatesForm.getmRecipients().setmFinalRecipients(mRecipients.getmFinalRecipients());
		 duplicatesForm.getmRecipients().setmDuplicateRecipients(null);
		 duplicatesForm.setmDuplicateEliminationDetails(tg.getmDuplicateEliminationDetails());
		 duplicatesForm.setmListHeaders((ListHeaders)tg.getmHeaders());
		 duplicatesForm.setmQuote('"');
		 duplicatesForm.setmSeparator(',');
		 duplicatesForm.setmQuoted( true );

		final DuplicateRecipientsSplitter duplicatesSplitter = new DuplicateRecipientsSplitter(duplicatesForm);
		// The splitter's reporter is returned at once and is completed or failed by the thread
		// below.
		final CompletionReporter reporter = duplicatesSplitter.getProgressReporter();
		new Thread("TargetGroupDBEliminateDuplicates") {
		public void run() {
			// mRecipients is read through the outer instance when the thread runs, so the results
			// go into whatever container the form holds then. The final and duplicate sets are
			// replaced by the split results. The transient reference of the old final set, held
			// through the helper form, is released, and samples are rebuilt from the new final
			// set.
			try(final Gatekeeper g = LUIMain.GATEKEEPER.enter()) {
				duplicatesSplitter.split();
				mRecipients.setmFinalRecipients(duplicatesSplitter.getmUniqueRecipients());
				mRecipients.setmDuplicateRecipients(duplicatesSplitter.getmDuplicateRecipients());
				duplicatesForm.getmRecipients().getmFinalRecipients().releaseTransientRef( LUIMain.sLogger );
				mRecipients.createSampleRecipients(mRecipients.getmFinalRecipients());

				// Completion is signalled only after all containers are updated. Any exception
				// or error fails the reporter.
				reporter.setExternalComplete();
			}
			catch (ExceptionAwareIterator.IteratorException | IOException | SQLException | InternalServerException | ZXObjectStoreException e) {
				// Checked failures from splitting, I/O, SQL or the object store fail the reporter
				// with the same message as the unchecked ones below.
				reporter.setAttribute(ProgressReporter.FAILURE_LOG_MESSAGE, "Unable to eliminate duplicates");
				reporter.setAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY, e);
				reporter.fail();
			}
			catch (Error | RuntimeException e) {
				reporter.setAttribute(ProgressReporter.FAILURE_LOG_MESSAGE, "Unable to eliminate duplicates");
				reporter.setAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY, e);
				reporter.fail();
			}
		}
		}.start();
		return reporter;
	}

	/**
	 * BLIND is always supported; other types need mail-merge headers from getmHeaders.
	 */
	@Override
	public boolean isTrackingTypeSupported(TrackingType trackingType) {
		return
			(trackingType == TrackingType.BLIND)
			||
			getmHeaders().getmHeaderUsageType() == HeaderUsageType.MAILMERGE;
	}
}
