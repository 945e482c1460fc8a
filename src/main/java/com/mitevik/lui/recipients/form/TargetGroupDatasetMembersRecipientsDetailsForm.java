/*
 * Computes the just-in-time recipient count and up to ten sample rows for a target group built on
 * dataset members. It runs either synchronously, writing failures into the form's error key
 * fields, or asynchronously, reporting through a progress reporter. Both entry points call
 * countRecipients, which takes a parameter-substituted copy of the source from getmSource and
 * hands it to the static countDatasetMembersRecipients. That method streams recipients through an
 * iterator that combines the source rows with a DatasetMembersFilter, reports progress and
 * failures through the optional reporter, and returns the iterator's count. Failures come back as
 * typed exceptions, and each entry point turns them into a message key, optionally with a merge
 * value.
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
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterCondition;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.ZTimeZoneSettings;
import com.mitevik.lui.recipients.model.DatasetMembersFilter;
import com.mitevik.lui.recipients.model.HostedObjectSourceRecipientsIterator;
import com.mitevik.lui.recipients.model.HostedRecipientsIterator;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;
import com.mitevik.lui.recipients.model.it019.ZJustInTimeRecipientsCount;
import com.mitevik.lui.targetGroups.form.SourceJobEventPeriodBuddyForm;
import com.mitevik.lui.targetGroups.model.TargetGroupCompletionStateType;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTreeParameterList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupContainer;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupDatasetMembers;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupParameterSettings;

import java.sql.SQLException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Form for target groups whose source is a DatasetMembersSource; the casts in getmSource rely on
 * getmTargetGroup returning a TargetGroupDatasetMembers.
 */
public class TargetGroupDatasetMembersRecipientsDetailsForm extends TargetGroupHostedObjectRecipientsDetailsForm {

	public TargetGroupDatasetMembersRecipientsDetailsForm(
		@Nullable
		HttpSession pSession
	) {
		// The session may be null, as the annotation allows; it is only passed on to the buddy
		// form.
		mSourceJobEventPeriod = new SourceJobEventPeriodBuddyForm(
			this,
			"mTargetGroupDetails.mSourceJobEventPeriod",
			pSession
		);
	}



	@Override
	public DatasetMembersSource getmSource() {
		final TargetGroupDatasetMembers wTargetGroupDatasetMembers = (TargetGroupDatasetMembers) this.getmTargetGroup();
		// Works on a clone of the stored source, so the substitution below is applied to the
		// clone's condition tree, which is the one returned to the caller.
		DatasetMembersSource wSource = (DatasetMembersSource) ((DatasetMembersSource) wTargetGroupDatasetMembers.getSource()).clone();

		TargetGroupParameterSettings wParameterSettings = wTargetGroupDatasetMembers.getmParameterSettings();
		// Only parameter settings of this type substitute values into the condition tree; with any
		// other settings the tree is returned as cloned.
		if (wParameterSettings instanceof HostedRecipientConditionTreeParameterList) {
			((HostedRecipientConditionTreeParameterList) wParameterSettings).substituteParameterValuesInTree(wSource.getmConditionTree());
		}

		return wSource;
	}

	@Override
	public void countJustInTimeRecipients(
		@NotNull User pUser,
		String pSavedTargetGroupSeqNo,
		long pSavedTargetGroupModificationTimestamp,
		HttpSession pSession
	) throws InternalServerException {
		HostedRecipientsCompletionReporter wCompletionReporter = new HostedRecipientsCompletionReporter(
			"progress.msg.countingRecipients"
		);

		// The gatekeeper is held for the whole synchronous count and released by
		// try-with-resources, also when an exception leaves the block.
		try (Gatekeeper ignored = LUIMain.GATEKEEPER.enter()) {
			// Clearing the key first means a successful count leaves no error from an earlier
			// attempt; the merge value is written only in the catches.
			this.mJustInTimeRecipientsCountErrorKey = null;

			this.countRecipients(
				pSavedTargetGroupSeqNo,
				pSavedTargetGroupModificationTimestamp,
				pUser,
				wCompletionReporter,
				pSession
			);
		} catch (ListOrGroupFieldsNowIncompatibleException e) {
			// Поля списка или адресной группы стали несовместимы
			wCompletionReporter.setAttribute(
				ProgressReporter.FAILURE_EXCEPTION_KEY,
				new ActionException(e.mActionError)
			);
			// In the synchronous path, this failure is also stored in the error key.
			wCompletionReporter.fail();
			this.mJustInTimeRecipientsCountErrorKey = e.mActionError.getKey();
			this.mJustInTimeRecipientsCountErrorMergeValue = null;
		} catch (ExceptionAwareIterator.IteratorException | InternalServerException | SQLException e) {
			// Неожиданная ошибка
			throw new InternalServerException(
				"Unable to count just-in-time recipients",
				e
			);
		} catch (CustomMessageForUserException e) {
			// Ошибка с готовым сообщением для пользователя
			this.mJustInTimeRecipientsCountErrorKey = "recipients/targetGroup/summary.err.justInTimeCountingFailed";
			// mErrorInfo holds the text that countRecipients already built from the resource
			// bundle, so it is merged as it is into the generic failure message.
			this.mJustInTimeRecipientsCountErrorMergeValue = e.mErrorInfo;
		} catch (ListContainer.DatasetNotFoundException e) {
			// Похоже, что "источник получателей", на котором построена aдресная группа, более недоступен
			this.mJustInTimeRecipientsCountErrorKey = "app.err.justInTimeCountingExceptionDatasetNotFound";
			this.mJustInTimeRecipientsCountErrorMergeValue = null;
		} catch (SubscriberListSegment.SegmentNoLongerAvailableException e) {
			// Похоже, что сегмент получателей, по которому строится адресная группа, более недоступен
			this.mJustInTimeRecipientsCountErrorKey = "app.err.justInTimeCountingExceptionSegmentNotFound";
			this.mJustInTimeRecipientsCountErrorMergeValue = null;
		} catch (IncompatibleOrMissingSourceJobException e) {
			// Похоже, что задание-источник, по реакции на которое строится адресная группа, несовместимо или недоступно
			this.mJustInTimeRecipientsCountErrorKey = "app.err.justInTimeCountingSourceJobIncompatibleOrMissing";
			// Example: a job titled Newsletter with ID 42 gives the merge value "Newsletter (ID:
			// 42)".
			this.mJustInTimeRecipientsCountErrorMergeValue = e.mJobTitle + " (ID: " + e.mJobID + ")";
		} catch (JobResponseRecipients.OriginalJobDeletedException e) {
			// Похоже, что задание-источник, по реакции на которое строится адресная группа, более недоступно
			this.mJustInTimeRecipientsCountErrorKey = "app.err.justInTimeCountingExceptionSourceJobNotFound";
			this.mJustInTimeRecipientsCountErrorMergeValue = null;
		}
	}

	@Override
	public ProgressReporter countJustInTimeRecipientsAsynchronously(
		@NotNull final User pUser,
		String pSavedTargetGroupSeqNo,
		long pSavedTargetGroupModificationTimestamp,
		final HttpSession pSession
	) {
		// Returned at once so the caller can poll it while a new thread, started for each call,
		// runs the count.
		final HostedRecipientsCompletionReporter wCompletionReporter = new HostedRecipientsCompletionReporter(
			"progress.msg.countingRecipients"
		);

		new Thread("TargetGroupDatasetMembers.countJustInTime") {
			@Override
			public void run() {
				try {
					// Runs outside the gatekeeper and writes nothing to the error key fields;
					// failures are reported only through wCompletionReporter.
					TargetGroupDatasetMembersRecipientsDetailsForm.this.countRecipients(
						pSavedTargetGroupSeqNo,
						pSavedTargetGroupModificationTimestamp,
						pUser,
						wCompletionReporter,
						pSession
					);
					// countDatasetMembersRecipients already marks the reporter complete after a
					// full pass; this call also covers the cases where no iterator was built, such
					// as a missing dataset or an uncreated table.
					wCompletionReporter.setInternalComplete();
				} catch (ListOrGroupFieldsNowIncompatibleException e) {
					// Поля списка или адресной группы стали несовместимы
					wCompletionReporter.setAttribute(
						ProgressReporter.FAILURE_EXCEPTION_KEY,
						new ActionException(e.mActionError)
					);
					wCompletionReporter.fail();
				} catch (CustomMessageForUserException e) {
					// Ошибка с готовым сообщением для пользователя
					wCompletionReporter.setAttribute(
						ProgressReporter.FAILURE_EXCEPTION_KEY,
						new ActionUserInputException(
							"recipients/targetGroup/summary.errJustInTimeCounting",
							new ActionError("recipients/targetGroup/summary.err.justInTimeCountingFailed", e.mErrorInfo)
						)
					);
					wCompletionReporter.fail();
				} catch (ListContainer.DatasetNotFoundException e) {
					// Похоже, что "источник получателей", на котором построена aдресная группа, более недоступен
					wCompletionReporter.setAttribute(
						ProgressReporter.FAILURE_EXCEPTION_KEY,
						new ActionException(new ActionError("app.err.justInTimeCountingExceptionDatasetNotFound"))
					);
					wCompletionReporter.fail();
				} catch (SubscriberListSegment.SegmentNoLongerAvailableException e) {
					// Похоже, что сегмент получателей, по которому строится адресная группа, более недоступен
					wCompletionReporter.setAttribute(
						ProgressReporter.FAILURE_EXCEPTION_KEY,
						new ActionException(new ActionError("app.err.justInTimeCountingExceptionSegmentNotFound"))
					);
					wCompletionReporter.fail();
				} catch (JobResponseRecipients.OriginalJobDeletedException e) {
					// Похоже, что задание-источник, по реакции на которое строится адресная группа, более недоступно
					wCompletionReporter.setAttribute(
						ProgressReporter.FAILURE_EXCEPTION_KEY,
						new ActionException(new ActionError("app.err.justInTimeCountingExceptionSourceJobNotFound"))
					);
					wCompletionReporter.fail();
				} catch (IncompatibleOrMissingSourceJobException e) {
					// Похоже, что задание-источник, по реакции на которое строится адресная группа, несовместимо или недоступно
					wCompletionReporter.setAttribute(
						ProgressReporter.FAILURE_EXCEPTION_KEY,
						new ActionUserInputException(
							new ActionError(
								"app.err.justInTimeCountingSourceJobIncompatibleOrMissing",
								e.mJobTitle + " (ID: " + e.mJobID + ")"
							)
						)
					);
					wCompletionReporter.fail();
				} catch (ExceptionAwareIterator.IteratorException e) {
					// Неожиданная ошибка при обходе получателей
					wCompletionReporter.setAttribute(
						ProgressReporter.FAILURE_LOG_MESSAGE,
						"Error counting just-in-time recipients"
					);
					// The wrapper's cause is stored rather than the IteratorException itself;
					// causes of type MessageForUserException never get here, because
					// countRecipients converts them into CustomMessageForUserException.
					wCompletionReporter.setAttribute(
						ProgressReporter.FAILURE_EXCEPTION_KEY,
						e.getCause()
					);
					wCompletionReporter.fail();
				} catch (SQLException | InternalServerException | RuntimeException | Error e) {
					// Неожиданная ошибка
					wCompletionReporter.setAttribute(
						ProgressReporter.FAILURE_LOG_MESSAGE,
						"Error counting just-in-time recipients"
					);
					// RuntimeException and Error are caught as well, so a crash inside the thread
					// still ends in fail() instead of only terminating the thread.
					wCompletionReporter.setAttribute(
						ProgressReporter.FAILURE_EXCEPTION_KEY,
						e
					);
					wCompletionReporter.fail();
				}
			}
		}.start();

		return wCompletionReporter;
	}

	/**
	 * Instance wrapper around countDatasetMembersRecipients that stores the results on the form
	 * and turns a user-message cause into CustomMessageForUserException, carrying text already
	 * looked up in the session's bundle.
	 */
	private void countRecipients(
		String pSavedTargetGroupSeqNo,
		long pSavedTargetGroupModificationTimestamp,
		User pUser,
		HostedRecipientsCompletionReporter pCompletionReporter,
		final HttpSession pSession
	) throws SQLException, InternalServerException, ListOrGroupFieldsNowIncompatibleException, CustomMessageForUserException, ExceptionAwareIterator.IteratorException, ListContainer.DatasetNotFoundException, JobResponseRecipients.OriginalJobDeletedException, SourceOfFollowUpJobYetUndeliveredException, SourceOfFollowUpJobWasDeletedException, UrlRefNotFoundInSourceOfFollowUpJobException, TrackedLinkNotFoundInSourceOfFollowUpJobException, SourceOfFollowUpJobNotPersonallyTrackedException, SourceOfFollowUpJobNotSentToSameDatasetException, SubscriberListSegment.SegmentNoLongerAvailableException {
		try {
			// Uses the parameter-substituted copy from getmSource, so the count sees the parameter
			// values set at call time.
			final DatasetMembersSource wDatasetMembersSource = this.getmSource();
			final Vector<Vector<String>> wSampleRecipients = new Vector<Vector<String>>();
			// The form's subscribers-filter time zone settings are passed on to the filter that
			// the static method builds.
			final long wCount = TargetGroupDatasetMembersRecipientsDetailsForm.countDatasetMembersRecipients(
				wDatasetMembersSource,
				wSampleRecipients,
				pSavedTargetGroupSeqNo,
				pSavedTargetGroupModificationTimestamp,
				pUser,
				pCompletionReporter,
				mSubscribersFilterTimeZoneSettings
			);
			// An empty sample list is stored as null, e.g. for a group with zero recipients.
			this.setmSampleRecipients(wSampleRecipients.isEmpty() ? null : wSampleRecipients);
			// Only the total is known here, so the other two counts are set to 0.
			this.setmJustInTimeRecipientsCount(
				new ZJustInTimeRecipientsCount(wCount, 0, 0)
			);
		} catch (ExceptionAwareIterator.IteratorException e) {
			// Бросано для нашего перехвата -- надо посмотреть, не дошло ли дело до
			// необходимости выбросить перехватываемый exception...
			Throwable wCause = e.getCause();
			// Any other cause is rethrown unchanged and is treated as an unexpected error by both
			// entry points.
			if (wCause instanceof MessageForUserException) {
				MessageForUserException wMFUE = (MessageForUserException) wCause;

				// Формируем текст сообщения для пользователя
				ResourceBundle wBundle = LUIMain.getBundle(pSession);
				String[] wMergeValues = wMFUE.getMergeValues();
				String wErrorKey = wMFUE.getMessageKey();
				String wErrorText = wErrorKey;
				if (wMergeValues != null) {
					// Only one to three merge values are formatted; an array of any other length,
					// including an empty one, leaves the raw message key as the text. Example:
					// values {"Berlin"} call Util.format with that single argument.
					if (wMergeValues.length == 1) {
						wErrorText = Util.format(
							wBundle,
							wErrorKey,
							new Object[]{wMergeValues[0]}
						);
					} else if (wMergeValues.length == 2) {
						wErrorText = Util.format(
							wBundle,
							wErrorKey,
							new Object[]{wMergeValues[0], wMergeValues[1]}
						);
					} else if (wMergeValues.length == 3) {
						wErrorText = Util.format(
							wBundle,
							wErrorKey,
							new Object[]{wMergeValues[0], wMergeValues[1], wMergeValues[2]}
						);
					}
				} else {
					// Without merge values the key is looked up directly; ResourceBundle.getString
					// throws MissingResourceException if the key is absent.
					wErrorText = wBundle.getString(wErrorKey);
				}
				throw new CustomMessageForUserException(wErrorText);
			} else {
				// Тяжелый случай
				throw e;
			}
		}
	}

	/**
	 * Static, so it can run without a form instance. pSampleRecipients is filled in place with up
	 * to ten rows, and pCompletionReporter may be null. A null sequence number or a timestamp of
	 * -1 disables the saved-group check after an SQL failure.
	 */
	public static long countDatasetMembersRecipients(
		DatasetMembersSource pSource,
		Vector<Vector<String>> pSampleRecipients,
		String pSavedTargetGroupSeqNo,
		long pSavedTargetGroupModificationTimestamp,
		User pUser,
		HostedRecipientsCompletionReporter pCompletionReporter,
		ZTimeZoneSettings pTimeZoneSettings
	) throws SQLException, InternalServerException, ExceptionAwareIterator.IteratorException, ListOrGroupFieldsNowIncompatibleException, ListContainer.DatasetNotFoundException, JobResponseRecipients.OriginalJobDeletedException, SourceOfFollowUpJobYetUndeliveredException, SourceOfFollowUpJobWasDeletedException, UrlRefNotFoundInSourceOfFollowUpJobException, TrackedLinkNotFoundInSourceOfFollowUpJobException, SourceOfFollowUpJobNotPersonallyTrackedException, SourceOfFollowUpJobNotSentToSameDatasetException, SubscriberListSegment.SegmentNoLongerAvailableException {
		HostedRecipientsIterator wRecipientIterator = null;
		// The streaming wrapper feeds the recipient iterator, while its non-streaming view serves
		// the filter, the reporter and the per-recipient selection lookups.
		try (StreamingConnectionWrapper wStreamingConnWrapper = new StreamingConnectionWrapper()) {
			// Prepares the source's subscribers filter before the dataset is resolved and before
			// any rows are read.
			pSource.verifyAndPrepareSubscribersFilterForDelivery(false, pUser);

			ListContainer wDataset = pSource.getmListContainer(pUser);

			// A null dataset leaves wRecipientIterator null, so nothing is iterated and 0 is
			// returned.
			if (wDataset != null) {

				// The read lock covers only the table check and the construction of the iterator;
				// the iteration further down runs after the lock has been released.
				try (Sync.Lock ignored = Sync.getReadLock(wDataset)) {

					// If the table was never created, the iterator stays null and the method
					// returns 0.
					if (wDataset.ismTableCreated()) {
						// The same vector instance is passed to both the source iterator and the
						// filter, so the cleanup callbacks the filter registers reach the iterator.
						Vector<SubscribersFilterCondition.CleanupAfterProcessingCallback> wTimeZoneResolvedVector = new Vector<>();
						// Wraps the source row iterator together with the filter; its getCount
						// supplies the method's result.
						wRecipientIterator = new HostedRecipientsIterator(
							new HostedObjectSourceRecipientsIterator(
								wStreamingConnWrapper,
								pSource,
								null,
								pUser,
								null,
								null,
								-1,
								false,
								wTimeZoneResolvedVector,
								null
							),
							DatasetMembersFilter.create(
								pUser,
								pSource,
								null,
								wStreamingConnWrapper.asNonStreaming(),
								false,
								wTimeZoneResolvedVector,
								null,
								pTimeZoneSettings
							)
						);
						// The reporter is optional; when given, it is prepared with the dataset
						// and iterator before iteration starts.
						if (pCompletionReporter != null) {
							pCompletionReporter.prepare(
								wDataset,
								wRecipientIterator,
								wStreamingConnWrapper.asNonStreaming()
							);
						}
					}
				}
			}
			if (wRecipientIterator != null) {
				// The column definitions of the selected dataset set the order and number of
				// values in each sample row.
				final UserColumns wColumns = pSource.getmColumnsOfSelectedDataset();
				try {
					// Every recipient is pulled so the iterator can count them all; only the first
					// ten become sample rows.
					while (wRecipientIterator.hasNext()) {
						SendableHostedRecipient wCurrentRecipient = wRecipientIterator.next();

						if (pSampleRecipients.size() < 10) {
							Vector<String> wSampleRecipient = new Vector();
							// wNativeColumnIdx counts the multi-value columns seen so far in this
							// row, so merge values are indexed without them. Example: for columns
							// A, M (multi-value), B, column A reads merge value 0, M raises the
							// counter to 1, and B reads merge value 2 - 1 = 1.
							int wNativeColumnIdx = 0;
							for (int wColIdx = 0; wColIdx < wColumns.sizeOfAll(); wColIdx++) {
								UserColumnDefinition wColDef = wColumns.getFromAll(wColIdx);
								final Object wDisplayVal;
								if (wColDef.getmType() != UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
									wDisplayVal = wCurrentRecipient.getMergeValue(
										wColIdx - wNativeColumnIdx
									);
								} else {
									wNativeColumnIdx++;
									// Multi-value selections are not read from the merge values;
									// they are fetched per recipient from the mapping table, keyed
									// by the recipient's SEQ_NO system value.
									Number wRecipientSeqNo = (Number) wCurrentRecipient.getSystemMergeValue(
										SendableHostedRecipient.SystemMergeField.SEQ_NO.ordinal()
									);
									MultiValueSelectionListSource wSelListSource = (MultiValueSelectionListSource) wColDef.getmSelectionListSource();
									String wSelListSeqNo = wSelListSource.getmSelectionListSeqNo();
									// The selection list comes from the shared cache for this user
									// and is passed to the mapping table lookup.
									DBSelectionList wSelList = LUIMain.getSelectionListCache().getEntry(
										pUser,
										wSelListSeqNo
									);
									MultiValueSelectionListSource.ZSelectedValuesInfo wSelectedValues = wSelListSource.getmMappingTable()
										.getSelectionsValuesOfSubscriber(
											wRecipientSeqNo.longValue(),
											wSelList,
											wStreamingConnWrapper.asNonStreaming()
										);
									// Joins the selected values with commas, e.g. red and blue
									// become "red,blue"; no selection gives an empty string.
									StringBuilder wAggregateValue = new StringBuilder();
									for (String wMultiValuesAsASingleString : wSelectedValues.mSelectedValues) {
										if (!wAggregateValue.isEmpty())
											wAggregateValue.append(',');

										wAggregateValue.append(wMultiValuesAsASingleString);
									}

									wDisplayVal = wAggregateValue.toString();
								}
								// A null value is shown as an empty string, so each column adds
								// exactly one entry to the row.
								wSampleRecipient.add(
									(wDisplayVal != null) ? (wDisplayVal.toString()) : ("")
								);
							}

							pSampleRecipients.add(wSampleRecipient);
						}
					}
					// Reached only after a full pass; the reporter is marked complete here, before
					// the iterator is closed in finally.
					if (pCompletionReporter != null) {
						pCompletionReporter.setInternalComplete();
					}
				} catch (SQLException e) {
					// Возможно, таблица источника данных пропала во время обхода.
					// Проверяем источник данных повторно: если сохранённая адресная группа изменилась
					// после сохранения -- бросаем ListOrGroupFieldsNowIncompatibleException, иначе
					// пробрасываем исходное исключение.

					try {
						// Looks the dataset up again. If it is now gone, the
						// DatasetNotFoundException is caught below and passed on to the caller.
						pSource.getmListContainer(pUser);

						// Проверяем, не изменилась ли сохранённая адресная группа
						if (pSavedTargetGroupSeqNo != null && pSavedTargetGroupModificationTimestamp > -1) {
							// Runs only when both a sequence number and a timestamp above -1 were
							// given. Example: a group saved at 1000 whose cached entry has
							// timestamp 1200 counts as changed.
							final TargetGroupContainer wSavedTargetGroup = LUIMain.getTargetGroupCache().getEntry(
								pUser,
								pSavedTargetGroupSeqNo
							);
							// A missing group, one that is not ENABLED, or one modified later
							// raises this exception; the DatasetNotFoundException handler below
							// does not catch it, so it reaches the caller.
							if (wSavedTargetGroup == null ||
								wSavedTargetGroup.getmTargetGroup().getCompletionState(pUser) != TargetGroupCompletionStateType.ENABLED ||
								wSavedTargetGroup.getmModificationTimestamp() > pSavedTargetGroupModificationTimestamp) {
								// Адресная группа удалена, отключена или изменена после сохранения
								throw new ListOrGroupFieldsNowIncompatibleException(
									new ActionError(
										"targetGroups/dataset.err.datasetDefinitionChangedAfterTargetGroupStored"
									)
								);
							}
						}

						// Если мы дошли сюди, то чего-то не учли, поэтому надо бросить оригинальнное
						// исключение
						throw e;
					} catch (ListContainer.DatasetNotFoundException e2) {
						// Источник данных больше не найден -- сообщаем об этом вызывающему
						e2.addSuppressed(e);
						// The original SQLException is attached as suppressed, so its stack trace
						// stays with the dataset error.
						throw e2;
					}
				} catch (ExceptionAwareIterator.IteratorException e) {
					// Если это -- исключение требуемого вида, то мы положим его сообщение/хидер в
					// исходный completionReporter, чтобы вызов пришёл обратно в себя
					Throwable wCause = e.getCause();
					// A MessageForUserException cause is recorded in the reporter's errors when a
					// reporter is given, and is then rethrown to the caller.
					if (wCause instanceof MessageForUserException) {
						String wErrorKey = ((MessageForUserException) wCause).getMessageKey();
						String[] wMergeValues = ((MessageForUserException) wCause).getMergeValues();

						// Формируем сообщение об ошибке для пользователя
						ActionErrors wErrors = new ActionErrors();
						// The errors are grouped under the header, errors and footer properties,
						// the layout that the reporter's FAILURE_ERRORS_KEY attribute receives.
						wErrors.add("header", new ActionError("app.err.header"));
						if (wMergeValues != null) {
							// Only the first merge value is passed, even when the exception
							// carries more.
							wErrors.add("errors", new ActionError(wErrorKey, wMergeValues[0]));
						} else {
							wErrors.add("errors", new ActionError(wErrorKey));
						}
						wErrors.add("footer", new ActionError("app.err.footer"));
						if (pCompletionReporter != null) {
							pCompletionReporter.setAttribute(
								ProgressReporter.FAILURE_ERRORS_KEY,
								wErrors
							);
							pCompletionReporter.fail();
						}
						// Rethrown even after the reporter has failed, so that countRecipients can
						// turn it into CustomMessageForUserException.
						throw e;
					} else {
						// Неизвестная ошибка -- пусть её обрабатывают уровнем выше
						throw e;
					}
				}
			}
		} catch (HostedListBase.ListNotFoundException e) {
			// Список здесь всегда должен существовать
			throw new Error("Not supposed to happen");
		} catch (HostedObjectSourceRecipientsIterator.HostedObjectSourceTableNotCreatedException e) {
			// Таблица источника не создана -- получателей нет
		} finally {
			// Because this is a try-with-resources statement, the streaming connection is already
			// closed when this block runs. Close failures here are ignored so they cannot replace
			// an exception that is already propagating.
			if (wRecipientIterator != null) {
				try {
					wRecipientIterator.close();
				} catch (Exception e) {
					// Можно проигнорировать, тем более, если мы уже бросаем другой exception
				}
			}
		}

		// If HostedObjectSourceTableNotCreatedException was swallowed above, this returns 0 when
		// the iterator was never built and the count reached so far otherwise. The count is read
		// after the iterator has been closed.
		return wRecipientIterator == null ? 0 : wRecipientIterator.getCount();
	}
}
