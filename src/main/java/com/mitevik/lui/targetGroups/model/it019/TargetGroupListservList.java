/*
 * Models a target group whose recipients come from a LISTSERV list, holding the list settings and
 * their headers beside the inherited general info and parameter settings. Reads and writes of this
 * state go through Sync read or write locks keyed on the instance. verifyExternalReferences checks
 * the stored settings against the session user's LISTSERV connection. On a failure it wipes the
 * settings, headers and parameters back to empty defaults and throws an incompatibility error.
 * Completeness and change tracking combine the list settings with the inherited state.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.hosted.model.ListOrGroupFieldsNowIncompatibleException;
import com.mitevik.lui.hosted.model.ZXListMailMergeStateIncompatibleAtLISTSERVException;
import com.mitevik.lui.hosted.model.ZXListMergeFieldsChangedAtLISTSERVException;
import com.mitevik.lui.hosted.model.ZXListNotFoundAtLISTSERVException;
import com.mitevik.lui.hosted.model.ZXListNowHostedByMaestroException;
import com.mitevik.lui.hosted.model.ZXListTopicsChangedAtLISTSERVException;
import com.mitevik.lui.hosted.model.it019.ZHostedListservListInfo;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.ExternalResourceVerificationResult;
import com.mitevik.lui.recipients.model.it019.Headers;
import com.mitevik.lui.recipients.model.it019.ListservListHeaders;
import com.mitevik.lui.recipients.model.it019.ListservListRecipients;
import com.mitevik.lui.recipients.model.it019.ListservListSettings;
import com.mitevik.lui.recipients.model.it019.RecipientsSource;
import com.mitevik.lui.recipients.model.it019.RecipientsType;
import com.mitevik.lui.targetGroups.model.TargetGroupCompletionStateType;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;

public class TargetGroupListservList extends TargetGroupWithParameters
{
	final static long serialVersionUID		= 3269335091111214559L;
	
	/**
	 * Only read by isOldStyleHLL, where a non-null value marks the group as old style.
	 */
	@Deprecated
	private volatile ZHostedListservListInfo mHostedListservListInfo;
	private volatile ListservListHeaders mHeaders		= new ListservListHeaders();
	private volatile ListservListSettings mListservList	= new ListservListSettings();
	
	public TargetGroupListservList() {
		this(new GeneralInfo());
	}
	
	/**
	 * Starts with empty headers and settings, the same default expression parameter list that
	 * resetTargetGroupValues installs, and recipients not allowed.
	 */
	public TargetGroupListservList(final GeneralInfo mGeneralInfo) {
		this(
				mGeneralInfo,
				new ListservListHeaders(),
				new ListservListSettings(),
				new ExpressionParameterList('"', "\"\""),
				false
		);
	}
	
	/**
	 * Deep-copies each part through clone(), so edits to the copy do not reach the source; absent
	 * parameter settings stay null rather than being cloned.
	 */
	public TargetGroupListservList(final TargetGroupListservList clone) {
		this(
				(GeneralInfo)clone.getmGeneralInfo().clone(),
				(ListservListHeaders)clone.getmHeaders().clone(),
				(ListservListSettings)clone.getmListservList().clone(),
				clone.getmParameterSettings() != null ? (TargetGroupParameterSettings)clone.getmParameterSettings().clone() : null,
				clone.ismAllowedForRecipients()
		);
	}
	
	private TargetGroupListservList(GeneralInfo info, ListservListHeaders headers, ListservListSettings list, TargetGroupParameterSettings parameterSettings, boolean isAllowedForRecipients) {
		super(info, parameterSettings, isAllowedForRecipients);
		
		mListservList = list;
		mHeaders = headers;
	}
	
	@Override public RecipientsType getRecipientsType() {
		return RecipientsType.LISTSERV_LIST;
	}
	
	/**
	 * Freezes the inherited state and the list settings under one write lock, so no reader sees
	 * only half of them frozen; headers are not petrified here.
	 */
	@Override public void petrify() {
		try (Sync.Lock lock = Sync.getWriteLock(this)) {
			super.petrify();
			mListservList.petrify();
		}
	}
	
	@Override public ExternalResourceVerificationResult verifyExternalReferences(final HttpSession session, final boolean ignoreViolations) throws InternalServerException, ListOrGroupFieldsNowIncompatibleException {
		// A write lock is taken rather than a read lock because each failure path replaces fields
		// through resetTargetGroupValues.
		try (Sync.Lock lock = Sync.getWriteLock(this)) {
			try {
				final User user = (User)session.getAttribute(User.SESSION_KEY);
				ListservListRecipients.verifyListCompatibility(mHeaders, mListservList, user);
			}
			catch (ListservConnection.NoListservDefinedException e) {
				// With no LISTSERV defined, the connection's own error is passed on instead of a
				// list-specific message.
				resetTargetGroupValues();
				throw new ListOrGroupFieldsNowIncompatibleException(e.getError());
			}
			catch (ZXListNotFoundAtLISTSERVException e) {
				// built before the reset so the message still carries the list name
				final ListOrGroupFieldsNowIncompatibleException incompatible = new ListOrGroupFieldsNowIncompatibleException(
					new ActionError("targetGroups/listservList.err.listNoLongerAvailable", getmListservList().getmListservListName())
				);
				resetTargetGroupValues();
				throw incompatible;
			}
			catch (ZXListNowHostedByMaestroException e) {
				final ListOrGroupFieldsNowIncompatibleException incompatible = new ListOrGroupFieldsNowIncompatibleException(
					new ActionError("targetGroups/listservList.err.listNowHosted", getmListservList().getmListservListName())
				);
				resetTargetGroupValues();
				throw incompatible;
			}
			catch (ListservConnection.MissingListservPasswordException e) {
				resetTargetGroupValues();
				throw new ListOrGroupFieldsNowIncompatibleException(
					new ActionError("targetGroups/listservList.err.missingLISTSERVPassword")
				);
			}
			catch (ListservConnection.BadListservPasswordException e) {
				resetTargetGroupValues();
				throw new ListOrGroupFieldsNowIncompatibleException(
					new ActionError("targetGroups/listservList.err.incorrectLISTSERVPassword")
				);
			}
			catch (ZXListMailMergeStateIncompatibleAtLISTSERVException | ZXListMergeFieldsChangedAtLISTSERVException | ZXListTopicsChangedAtLISTSERVException e) {
				final ListOrGroupFieldsNowIncompatibleException incompatible = new ListOrGroupFieldsNowIncompatibleException(
					new ActionError("targetGroups/listservList.err.listSettingsNowIncompatible", getmListservList().getmListservListName())
				);
				resetTargetGroupValues();
				throw incompatible;
			}
		}
		
		// Reached only when verifyListCompatibility returns without throwing.
		return ExternalResourceVerificationResult.OK_UNCHANGED;
	}
	
	private void resetTargetGroupValues() {
		// Callers must already hold the write lock, as verifyExternalReferences does.
		assert Sync.hasWriteLock(this);
		
		// The list settings field is replaced directly, while headers and parameters go through
		// their setters.
		mListservList = new ListservListSettings();
		setmHeaders(new ListservListHeaders());
		
		setmParameterSettings(
			new ExpressionParameterList('"', "\"\"")
		);
	}

	@Override public RecipientsSource getSource()
	{
		return mListservList;
	}
	
	@Override public Headers getmHeaders() {
		return mHeaders;
	}

	@Override public void resetHeaders() {
		try (Sync.Lock lock = Sync.getWriteLock(this)) {
			mHeaders = new ListservListHeaders();
		}
	}

	@Override public void setmHeaders(final Headers headers) {
		try (Sync.Lock lock = Sync.getWriteLock(this)) {
			// The cast means any Headers that is not a ListservListHeaders fails with
			// ClassCastException.
			mHeaders = (ListservListHeaders)headers;
		}
	}

	@Override public boolean isChanged() {
		try (Sync.Lock lock = Sync.getReadLock(this)) {
			// Reports a change if either the list settings or the inherited state changed.
			return (mListservList.isChanged() || super.isChanged());
		}
	}
	
	@Override public void setChanged(boolean val) {
		try (Sync.Lock lock = Sync.getWriteLock(this)){
			// Sets both flags under one lock, so isChanged cannot see them disagree; passing false
			// clears both.
			super.setChanged(val);
			mListservList.setChanged(val);
		}
	}
	
	@Override public TargetGroupCompletionStateType getCompletionState(CacheScope cacheScope) {
		try (Sync.Lock lock = Sync.getReadLock(this)) {
			// For example, a complete group with recipients disallowed yields COMPLETE, and only a
			// complete group with recipients allowed yields ENABLED.
			if (!isComplete())
				return TargetGroupCompletionStateType.INCOMPLETE;
			else {
				if (!ismAllowedForRecipients())
					return TargetGroupCompletionStateType.COMPLETE;
				else
					return TargetGroupCompletionStateType.ENABLED;
			}
		}
	}
	
	public boolean isComplete() {
		try (Sync.Lock lock = Sync.getReadLock(this)) {
			// All three parts must be complete; the list settings check is given a null argument.
			return (
				mListservList.isComplete(null)
				&& getmHeaders().isComplete()
				&& super.ismParameterSettingsComplete()
			);
		}
	}
	
	@Override public boolean isAllowedForABSplitJobs() {
		// LISTSERV list groups are excluded from A/B split jobs in every case.
		return false;
	}

	public ListservListSettings getmListservList()
	{
		return mListservList;
	}
	
	/**
	 * Whether this target group still carries the deprecated hosted LISTSERV list info.
	 */
	public boolean isOldStyleHLL() {
		return (mHostedListservListInfo != null);
	}
}
