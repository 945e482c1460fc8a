/*
 * Counts, just in time, the recipients that a hosted-recipient-list target group would reach, and
 * keeps the column values of up to ten of them as samples. The count runs either inline or on a
 * background thread, and both paths go through countRecipients into the static
 * countHostedRecipients. That method builds the iterator under read locks on the list container
 * and the list, releases the locks, then drains the iterator on a streaming connection. The source
 * it counts is a clone of the target group's source, with parameter values substituted into it.
 * Failures end up either as an error key and merge value stored on the form, or as attributes on a
 * progress reporter.
 */
package com.mitevik.lui.recipients.form;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.StreamingConnectionWrapper;
import com.mitevik.lui.hosted.model.HostedRecipientsCompletionReporter;
import com.mitevik.lui.hosted.model.IncompatibleOrMissingSourceJobException;
import com.mitevik.lui.hosted.model.ListOrGroupFieldsNowIncompatibleException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobNotPersonallyTrackedException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobNotSentToSameDatasetException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobWasDeletedException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobYetUndeliveredException;
import com.mitevik.lui.hosted.model.TrackedLinkNotFoundInSourceOfFollowUpJobException;
import com.mitevik.lui.hosted.model.UrlRefNotFoundInSourceOfFollowUpJobException;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.MultiValueSelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterCondition;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.ZTimeZoneSettings;
import com.mitevik.lui.recipients.model.HostedListservListSubscribersFilter;
import com.mitevik.lui.recipients.model.HostedObjectSourceRecipientsIterator;
import com.mitevik.lui.recipients.model.HostedRecipientListSubscribersFilter;
import com.mitevik.lui.recipients.model.HostedRecipientsIterator;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;
import com.mitevik.lui.recipients.model.it019.ZJustInTimeRecipientsCount;
import com.mitevik.lui.targetGroups.form.SourceJobEventPeriodBuddyForm;
import com.mitevik.lui.targetGroups.model.TargetGroupCompletionStateType;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTreeParameterList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupContainer;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupHostedRecipientList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupParameterSettings;

import java.sql.SQLException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;

/**
 * The just-in-time count fields, the sample setters and the time-zone settings used here are
 * inherited from the superclass.
 */
public class TargetGroupHostedRecipientListRecipientsDetailsForm extends TargetGroupHostedObjectRecipientsDetailsForm {
	public TargetGroupHostedRecipientListRecipientsDetailsForm(@Nullable HttpSession session) {
		super();
		// The buddy form gets this form as its owner and the property path of the source job event
		// period; the session may be null here.
		mSourceJobEventPeriod = new SourceJobEventPeriodBuddyForm(this, "mTargetGroupDetails.mSourceJobEventPeriod", session);
	}

	/**
	 * Counts the recipients of the given source and adds the column values of up to
	 * ten of them to columnValues.
	 *
	 * If reading the recipients fails while the list still exists, and a target group
	 * seq no and timestamp were supplied, a changed or no longer enabled target group
	 * is reported as a list fields changed exception.
	 */
	public static long countHostedRecipients(
		HostedRecipientListSource hostedRecipientListSource,
		Vector<Vector<String>> columnValues,
		String targetGroupSeqNo,
		long modTimestampAtCopyTime,
		User user,
		@Nullable HostedRecipientsCompletionReporter progressReporter,
		ZTimeZoneSettings subscribersFilterTimeZoneSettings
	)
		throws
		SQLException,
		InternalServerException,
		ExceptionAwareIterator.IteratorException,
		ListOrGroupFieldsNowIncompatibleException,
		HostedListBase.ListNotFoundException,
		ListContainer.DatasetNotFoundException,
		JobResponseRecipients.OriginalJobDeletedException,
		SourceOfFollowUpJobYetUndeliveredException,
		SourceOfFollowUpJobWasDeletedException,
		UrlRefNotFoundInSourceOfFollowUpJobException,
		TrackedLinkNotFoundInSourceOfFollowUpJobException,
		SourceOfFollowUpJobNotPersonallyTrackedException,
		SourceOfFollowUpJobNotSentToSameDatasetException,
		SubscriberListSegment.SegmentNoLongerAvailableException {

		// Stays null when the container or list is missing, or when the source table has not been
		// created; either way the method returns 0.
		HostedRecipientsIterator recipients = null;
		// Runs before any connection is opened; its exceptions propagate unchanged to the caller.
		hostedRecipientListSource.verifyAndPrepareSubscribersFilterForDelivery(false, user);

		// Either value may be null, and then no iterator is built.
		ListContainer container = hostedRecipientListSource.getmListContainer(user);
		HostedListBase list = hostedRecipientListSource.getmHostedList(user);

		try {
			// The filter, the progress reporter and the MVSL lookups use this wrapper's
			// non-streaming view, so they all share one connection, which is closed after the
			// iteration finishes.
			try (StreamingConnectionWrapper connWrapper = new StreamingConnectionWrapper()) {
				if (container != null && list != null) {
					// The read locks, container first and then list, cover only building the
					// iterator and preparing the reporter; they are released before any recipient
					// is read.
					try (
							Sync.Lock containerLock = Sync.getReadLock(container);
							Sync.Lock ignored = Sync.getReadLock(list)
					) {
						// The same vector goes to both the iterator and the filter, so the cleanup callbacks
						// the filter registers reach the iterator.
						Vector<SubscribersFilterCondition.CleanupAfterProcessingCallback> fieldsToAdd = new Vector<>();

						// May throw HostedObjectSourceTableNotCreatedException, which the
						// outermost catch turns into a count of 0.
						HostedObjectSourceRecipientsIterator recipientsHostedObj = new HostedObjectSourceRecipientsIterator(
								connWrapper,
								hostedRecipientListSource,
								null,
								user,
								null,
								null,
								-1,
								false,
								fieldsToAdd,
								null
						);
						// The filter class depends on the runtime type of the list: listserv lists
						// get HostedListservListSubscribersFilter, all others
						// HostedRecipientListSubscribersFilter, with identical arguments.
						recipients = new HostedRecipientsIterator(
								recipientsHostedObj,
								(list instanceof HostedListservList
									? HostedListservListSubscribersFilter.create(
											user,
											hostedRecipientListSource,
											null,
											connWrapper.asNonStreaming(),
											subscribersFilterTimeZoneSettings,
											fieldsToAdd,
											null,
											false
									)
									: HostedRecipientListSubscribersFilter.create(
											user,
											hostedRecipientListSource,
											null,
											connWrapper.asNonStreaming(),
											subscribersFilterTimeZoneSettings,
											fieldsToAdd,
											null,
											false)
								)
						);

						// The reporter is given the list and iterator before iteration starts, so
						// it can track progress as recipients are read.
						if (progressReporter != null) {
							progressReporter.prepare(list, recipients, connWrapper.asNonStreaming());
						}
					}
				}

				if (recipients != null) {
					// Column order here is the order merge values are indexed in, apart from MVSL
					// columns.
					UserColumns columns = hostedRecipientListSource.getmColumnsOfSelectedList();
					try {
						// The whole iterator is drained so that getCount covers every recipient;
						// only rows read while columnValues has fewer than ten entries are stored.
						// With 250 recipients and an empty vector, 10 rows are stored and the
						// count is 250.
						while (recipients.hasNext()) {
							SendableHostedRecipient next = recipients.next();
							if (columnValues.size() < 10) {
								Vector<String> newRow = new Vector<>();

								// Counts the MVSL columns seen so far, because merge values have
								// no slot for them. For columns [A, MVSL, B], A reads index 0, the
								// MVSL raises the offset to 1, and B (i = 2) reads index 1.
								int offsetForMVSLs = 0;
								for (int i = 0; i < columns.sizeOfAll(); i++) {
									UserColumnDefinition column = columns.getFromAll(i);
									if (column.getmType() != UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
										// We get one merge value for each column...
										Object mergeValue = next.getMergeValue(i - offsetForMVSLs);
										// Null becomes an empty string so that every row has
										// exactly one entry per column.
										if (mergeValue == null) {
											mergeValue = "";
										}
										newRow.add(mergeValue.toString());
									} else {
										offsetForMVSLs++;

										// ...except for MVSL columns, whose selected values are read from the mapping table
										Number recipientSeqNo = (Number) next.getSystemMergeValue(SendableHostedRecipient.SystemMergeField.SEQ_NO.ordinal());
										MultiValueSelectionListSource mvslDef = (MultiValueSelectionListSource) column.getmSelectionListSource();

										String mvslSeqNo = mvslDef.getmSelectionListSeqNo();
										// The selection list definition is looked up in the shared
										// cache by the seq no stored in the column's source.
										DBSelectionList mvsl = LUIMain.getSelectionListCache().getEntry(user, mvslSeqNo);

										// One mapping-table lookup per MVSL column for each stored
										// sample row, keyed by the recipient's SEQ_NO system merge
										// value; recipients past the tenth row skip it.
										MultiValueSelectionListSource.ZSelectedValuesInfo svi = mvslDef.getmMappingTable().getSelectionsValuesOfSubscriber(
											recipientSeqNo.longValue(),
											mvsl,
											connWrapper.asNonStreaming()
										);

										// Selected values are joined with commas and no spaces; a
										// recipient with no selections gets an empty string.
										StringBuilder sb = new StringBuilder();
										for (String value : svi.mSelectedValues) {
											if (!sb.isEmpty()) {
												sb.append(',');
											}
											sb.append(value);
										}
										newRow.add(
											sb.toString()
										);
									}
								}

								columnValues.add(
									newRow
								);
							}
						}
						// Reached only after the iterator is fully drained without error.
						if (progressReporter != null) {
							progressReporter.setInternalComplete();
						}
					}
					catch (SQLException e) {
						// On a read failure, the list is reloaded to tell a deleted list apart
						// from other causes.
						try {
							hostedRecipientListSource.getmHostedList(user); // We load the object ONLY to check that it still exists
							// The list still exists, so check whether the target group definition changed
							if (targetGroupSeqNo != null && modTimestampAtCopyTime > -1L) {
								TargetGroupContainer targetGroupContainer = LUIMain.getTargetGroupCache().getEntry(user, targetGroupSeqNo);
								// The group is treated as changed when it is missing from the
								// cache, no longer enabled, or modified after the copy time; with
								// a copy time of 1000 and a modification timestamp of 1200 the
								// exception is thrown.
								if (
									targetGroupContainer == null ||
									targetGroupContainer.getmTargetGroup().getCompletionState(user) != TargetGroupCompletionStateType.ENABLED ||
									targetGroupContainer.getmModificationTimestamp() > modTimestampAtCopyTime)
								{
									// Not caught by the ListNotFoundException handler below, so it
									// replaces the SQL error for the caller.
									throw new ListOrGroupFieldsNowIncompatibleException(new ActionError("targetGroups/hostedRecipientList.err.listDefinitionChanged"));
								}
							}
							// The list exists and the group looks unchanged, so the original SQL
							// error is passed on.
							throw e;
						}
						catch (HostedListBase.ListNotFoundException e2) {
							// The list no longer exists; this is reported instead of the SQL error
							e2.addSuppressed(e);
							// The SQL error stays attached as a suppressed exception for
							// diagnosis.
							throw e2;
						}
					}
				}
			}
		}
		catch (HostedObjectSourceRecipientsIterator.HostedObjectSourceTableNotCreatedException e) {
			// No source table: treated as no recipients
		}
		finally {
			// Closes the iterator on every path; an error from close is swallowed so it cannot
			// hide the exception already in flight.
			if (recipients != null) {
				try {
					recipients.close();
				}
				catch (Exception e) {
				}
			}
		}

		// Still available after close; 0 when no iterator was built.
		return recipients != null ? recipients.getCount() : 0L;
	}

	/**
	 * Besides the superclass checks, the source must name both a container and a list; getmSource
	 * builds a fresh clone on each call.
	 */
	@Override
	public boolean ismComplete() {
		HostedRecipientListSource src = getmSource();
		return super.ismComplete() && (src.getmContainerSeqNo() != null && src.getmListSeqNo() != null);
	}

	/**
	 * Returns a clone of the source with the parameter values substituted into its condition tree, if applicable
	 */
	@Override
	public HostedRecipientListSource getmSource() {
		// The cast assumes the target group is a TargetGroupHostedRecipientList. Substitution
		// works on the clone, so the stored source keeps its parameter placeholders.
		TargetGroupHostedRecipientList target = (TargetGroupHostedRecipientList) getmTargetGroup();
		HostedRecipientListSource source = (HostedRecipientListSource) ((HostedRecipientListSource) target.getSource()).clone();

		TargetGroupParameterSettings tgParams = target.getmParameterSettings();
		// Only condition-tree parameter lists are substituted; with any other settings the clone
		// is returned as it is.
		if (tgParams instanceof HostedRecipientConditionTreeParameterList) {
			((HostedRecipientConditionTreeParameterList) tgParams).substituteParameterValuesInTree(source.getmConditionTree());
		}
		return source;
	}

	/**
	 * Runs the count on the calling thread. User-facing failures are recorded as an error key and
	 * merge value on the form rather than thrown; technical failures are wrapped in
	 * InternalServerException.
	 */
	@Override
	public void countJustInTimeRecipients(
		@NotNull User user,
		String targetGroupSeqNo,
		long targetGroupCloneTimestamp,
		HttpSession session
	)
		throws
		InternalServerException {

		HostedRecipientsCompletionReporter progressReporter = new HostedRecipientsCompletionReporter("progress.msg.countingRecipients");

		// The gatekeeper is held for the whole count and released by try-with-resources, even on
		// failure.
		try (Gatekeeper ignored = LUIMain.GATEKEEPER.enter()) {
			countRecipients(
				targetGroupSeqNo,
				targetGroupCloneTimestamp,
				user,
				progressReporter,
				session
			);

			// The reporter is marked complete here regardless of whether countHostedRecipients
			// built an iterator and marked it already.
			progressReporter.setInternalComplete();
		}
		catch (ExceptionAwareIterator.IteratorException | InternalServerException | SQLException e) {
			throw new InternalServerException(
				"Unable to count just-in-time recipients",
				e
			);
		}
		catch (CustomMessageForUserException e) {
			// Message has already been resolved and substituted...
			mJustInTimeRecipientsCountErrorKey = "recipients/targetGroup/summary.err.justInTimeCountingFailed";
			// mErrorInfo holds the text countRecipients already resolved from the resource bundle.
			mJustInTimeRecipientsCountErrorMergeValue = e.mErrorInfo;
		}
		catch (ListContainer.DatasetNotFoundException e) {
			mJustInTimeRecipientsCountErrorKey = "app.err.justInTimeCountingExceptionDatasetNotFound";
			mJustInTimeRecipientsCountErrorMergeValue = null;
		}
		catch (HostedListBase.ListNotFoundException e) {
			mJustInTimeRecipientsCountErrorKey = "app.err.justInTimeCountingExceptionHostedRecipientListNotFound";
			mJustInTimeRecipientsCountErrorMergeValue = null;
		}
		catch (SubscriberListSegment.SegmentNoLongerAvailableException e) {
			mJustInTimeRecipientsCountErrorKey = "app.err.justInTimeCountingExceptionSegmentNotFound";
			mJustInTimeRecipientsCountErrorMergeValue = null;
		}
		catch (JobResponseRecipients.OriginalJobDeletedException | SourceOfFollowUpJobWasDeletedException e) {
			mJustInTimeRecipientsCountErrorKey = "app.err.justInTimeCountingExceptionSourceJobNotFound";
			mJustInTimeRecipientsCountErrorMergeValue = null;
		}
		catch (IncompatibleOrMissingSourceJobException e) {
			mJustInTimeRecipientsCountErrorKey = "app.err.justInTimeCountingSourceJobIncompatibleOrMissing";
			// The merge value names the job as "title (ID: id)".
			mJustInTimeRecipientsCountErrorMergeValue = e.mJobTitle + " (ID: " + e.mJobID + ")";
		}
		catch (ListOrGroupFieldsNowIncompatibleException e) {
			// Key and first merge value come from the ActionError; when it has no values, the
			// merge value field keeps whatever it held before.
			mJustInTimeRecipientsCountErrorKey = e.mActionError.getKey();
			Object[] values = e.mActionError.getValues();
			if (values != null && values.length > 0) {
				mJustInTimeRecipientsCountErrorMergeValue = (String) values[0];
			}
		}
	}

	/**
	 * Returns the reporter at once while a new thread does the count; callers poll the reporter
	 * for completion or for the failure stored under FAILURE_EXCEPTION_KEY.
	 */
	@Override
	public ProgressReporter countJustInTimeRecipientsAsynchronously(
		@NotNull final User currentUser,
		final String targetGroupSeqNo,
		final long targetGroupCloneTimestamp,
		final HttpSession session
	) {

		// Declared final so the anonymous thread can use it; this reporter is the only link
		// between the caller and the background count.
		final HostedRecipientsCompletionReporter progressReporter = new HostedRecipientsCompletionReporter("progress.msg.countingRecipients");

		Thread t = new Thread("TargetGroupHRL.countJustInTime") {
			@Override
			public void run() {
				try {
					countRecipients(
						targetGroupSeqNo,
						targetGroupCloneTimestamp,
						currentUser,
						progressReporter,
						session
					);

					progressReporter.setInternalComplete();
				}
				catch (ListOrGroupFieldsNowIncompatibleException e) {
					progressReporter.setAttribute(
						ProgressReporter.FAILURE_EXCEPTION_KEY,
						new ActionException(e.mActionError)
					);
					progressReporter.fail();
				}
				catch (ListContainer.DatasetNotFoundException | HostedListBase.ListNotFoundException e) {
					progressReporter.setAttribute(
						ProgressReporter.FAILURE_EXCEPTION_KEY,
						new ActionUserInputException(new ActionError("app.err.justInTimeCountingExceptionHostedRecipientListNotFound"))
					);
					progressReporter.fail();
				}
				catch (SubscriberListSegment.SegmentNoLongerAvailableException e) {
					progressReporter.setAttribute(
						ProgressReporter.FAILURE_EXCEPTION_KEY,
						new ActionUserInputException(new ActionError("app.err.justInTimeCountingExceptionSegmentNotFound"))
					);
					progressReporter.fail();
				}
				catch (CustomMessageForUserException e) {
					// The text in mErrorInfo was resolved on this thread using the session's
					// bundle.
					progressReporter.setAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY, new ActionUserInputException(
							new ActionError("recipients/targetGroup/summary.err.justInTimeCountingFailed", e.mErrorInfo)));
					progressReporter.fail();
				}
				catch (JobResponseRecipients.OriginalJobDeletedException | SourceOfFollowUpJobWasDeletedException e) {
					progressReporter.setAttribute(
						ProgressReporter.FAILURE_EXCEPTION_KEY,
						new ActionUserInputException(new ActionError("app.err.justInTimeCountingExceptionSourceJobNotFound"))
					);
					progressReporter.fail();
				}
				catch (IncompatibleOrMissingSourceJobException e) {
					progressReporter.setAttribute(
						ProgressReporter.FAILURE_EXCEPTION_KEY,
						new ActionUserInputException(new ActionError("app.err.justInTimeCountingSourceJobIncompatibleOrMissing", e.mJobTitle + " (ID: " + e.mJobID + ")"))
					);
					progressReporter.fail();
				}
				catch (ExceptionAwareIterator.IteratorException e) {
					progressReporter.setAttribute(
						ProgressReporter.FAILURE_LOG_MESSAGE,
						"Error counting just-in-time recipients"
					);
					progressReporter.setAttribute(
						ProgressReporter.FAILURE_EXCEPTION_KEY,
						e.getCause()
					);
					progressReporter.fail();
				}
				catch (SQLException | InternalServerException | RuntimeException | Error e) {
					progressReporter.setAttribute(
						ProgressReporter.FAILURE_LOG_MESSAGE,
						"Error counting just-in-time recipients"
					);
					progressReporter.setAttribute(
						ProgressReporter.FAILURE_EXCEPTION_KEY,
						e
					);
					progressReporter.fail();
				}
			}
		};
		t.start();

		return progressReporter;
	}

	/**
	 * Shared by both count variants: counts the parameter-substituted source with the form's
	 * time-zone settings, then stores the samples and a count whose two other figures are zero.
	 */
	private void countRecipients(
		String targetGroupSeqNo,
		long targetGroupCloneTimestamp,
		User user,
		HostedRecipientsCompletionReporter progressReporter,
		HttpSession session
	)
		throws
		SQLException,
		ListContainer.DatasetNotFoundException,
		HostedListBase.ListNotFoundException,
		InternalServerException,
		ListOrGroupFieldsNowIncompatibleException,
		CustomMessageForUserException,
		ExceptionAwareIterator.IteratorException,
		JobResponseRecipients.OriginalJobDeletedException,
		SourceOfFollowUpJobYetUndeliveredException,
		SourceOfFollowUpJobWasDeletedException,
		UrlRefNotFoundInSourceOfFollowUpJobException,
		TrackedLinkNotFoundInSourceOfFollowUpJobException,
		SourceOfFollowUpJobNotPersonallyTrackedException,
		SourceOfFollowUpJobNotSentToSameDatasetException,
		SubscriberListSegment.SegmentNoLongerAvailableException {

		try {
			Vector<Vector<String>> sampleRecipients = new Vector<>();

			long currentTargetMailedCount = countHostedRecipients(
				getmSource(),
				sampleRecipients,
				targetGroupSeqNo,
				targetGroupCloneTimestamp,
				user,
				progressReporter,
				mSubscribersFilterTimeZoneSettings
			);

			// With no samples, null is stored rather than an empty vector.
			setmSampleRecipients(sampleRecipients.isEmpty() ? null : sampleRecipients);
			setmJustInTimeRecipientsCount(
				new ZJustInTimeRecipientsCount(currentTargetMailedCount, 0L, 0L)
			);
		}
		catch (ExceptionAwareIterator.IteratorException e) {
			// A user-facing cause is resolved into final text with the session's bundle, so the
			// message no longer depends on the caller's locale handling.
			if (e.getCause() instanceof MessageForUserException) {
				MessageForUserException m = (MessageForUserException) e.getCause();
				String[] mv = m.getMergeValues();
				String key = m.getMessageKey();

				ResourceBundle bundle = LUIMain.getBundle(session);

				// Between one and three merge values are substituted; with an empty array or more
				// than three, the message key itself is passed on unformatted.
				if (mv != null) {
					if (mv.length == 1) {
						key = Util.format(bundle, key, new Object[]{mv[0]});
					} else if (mv.length == 2) {
						key = Util.format(bundle, key, new Object[]{mv[0], mv[1]});
					} else if (mv.length == 3) {
						key = Util.format(bundle, key, new Object[]{mv[0], mv[1], mv[2]});
					}
				} else {
					// With no merge values, the message is read directly from the bundle.
					key = bundle.getString(key);
				}
				// The thrown exception carries the resolved text rather than the key.
				throw new CustomMessageForUserException(key);
			} else {
				// Causes that are not user messages are rethrown unchanged.
				throw e;
			}
		}
	}
}
