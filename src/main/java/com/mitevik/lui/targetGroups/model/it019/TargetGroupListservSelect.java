/*
 * Models a target group whose recipients come from an SQL statement for a LISTSERV select, holding
 * an SQLSourceListservSelect, select headers and an expression parameter list. No external
 * references are checked, so verification always reports OK_UNCHANGED. Completion needs a
 * non-empty SQL statement, complete parameter settings and a non-empty e-mail header. Change and
 * petrification state is combined with the SQL source.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.recipients.model.ExternalResourceVerificationResult;
import com.mitevik.lui.recipients.model.it019.Headers;
import com.mitevik.lui.recipients.model.it019.ListservSelectHeaders;
import com.mitevik.lui.recipients.model.it019.RecipientsSource;
import com.mitevik.lui.recipients.model.it019.RecipientsType;
import com.mitevik.lui.recipients.model.it019.SQLSourceListservSelect;
import com.mitevik.lui.targetGroups.model.TargetGroupCompletionStateType;

import javax.servlet.http.HttpSession;

public class TargetGroupListservSelect extends TargetGroupWithParameters
{
	final static long serialVersionUID		= -1371838112125811731L;
	
	private volatile ListservSelectHeaders mHeaders	=  new ListservSelectHeaders();
	private volatile SQLSourceListservSelect mSQLSource			= new SQLSourceListservSelect();
	
	public TargetGroupListservSelect() {
		// Both public constructors build fresh headers, parameters and SQL source; this one also
		// starts with an empty GeneralInfo.
		this(
			new GeneralInfo(),
			new ListservSelectHeaders(),
			new ExpressionParameterList(),
			new SQLSourceListservSelect(),
			false
		);
	}
	
	public TargetGroupListservSelect(final GeneralInfo mGeneralInfo) {
		this(
			mGeneralInfo,
			new ListservSelectHeaders(),
			new ExpressionParameterList(),
			new SQLSourceListservSelect(),
			false
		);
	}
	
	/**
	 * The copy clones every part; the parameter cast requires the source group's settings to be an
	 * ExpressionParameterList.
	 */
	public TargetGroupListservSelect(final TargetGroupListservSelect clone) {
		this(
			(GeneralInfo)clone.getmGeneralInfo().clone(), 
			(ListservSelectHeaders)clone.getmHeaders().clone(),
			(ExpressionParameterList)clone.getmParameterSettings().clone(),
			(SQLSourceListservSelect)clone.getmSQLSource().clone(),
			clone.ismAllowedForRecipients()
		);
	}
	
	private TargetGroupListservSelect(GeneralInfo info, ListservSelectHeaders headers, ExpressionParameterList parameters, SQLSourceListservSelect source, boolean isAllowedForRecipients) {
		super(info, parameters, isAllowedForRecipients);
		
		// Goes through the setters, which take the write lock; setmSQLSource also refuses a
		// petrified object.
		setmSQLSource(source);
		setmHeaders(headers);
	}
	
	@Override public RecipientsType getRecipientsType() {
		return RecipientsType.LISTSERV_SELECT;
	}
	
	@Override public RecipientsSource getSource()
	{
		return mSQLSource;
	}
	
	@Override public boolean isAllowedForABSplitJobs() {
		return false;
	}
	
	@Override public ExternalResourceVerificationResult verifyExternalReferences(final HttpSession session, final boolean ignoreViolations) {
		// Nothing external is checked, so the session and ignoreViolations are not used.
		return ExternalResourceVerificationResult.OK_UNCHANGED;
	}
	
	@Override public Headers getmHeaders() {
		return mHeaders;
	}

	@Override public void setmHeaders(final Headers headers) {
		try (Sync.Lock lock = Sync.getWriteLock(this)) {
			// The cast requires ListservSelectHeaders; any other Headers type throws
			// ClassCastException.
			mHeaders = (ListservSelectHeaders)headers;
		}
	}
	
	@Override public void resetHeaders() {
		try (Sync.Lock lock = Sync.getWriteLock(this)) {
			mHeaders = new ListservSelectHeaders();
		}
	}
	
	@Override public TargetGroupCompletionStateType getCompletionState(CacheScope cacheScope) {
		try (Sync.Lock lock = Sync.getReadLock(this)) {
			// Any one failing check is enough. An empty SQL statement gives INCOMPLETE even when
			// the parameters and the e-mail header are set.
			if (mSQLSource.getmSQLStatement().isEmpty() || !getmParameterSettings().isComplete() || getmHeaders().getmEMailHeader().isEmpty())
				return TargetGroupCompletionStateType.INCOMPLETE;
			else {
				if (!ismAllowedForRecipients())
					return TargetGroupCompletionStateType.COMPLETE;
				else
					return TargetGroupCompletionStateType.ENABLED;
			}
		}
	}

	@Override public boolean isChanged() {
		try (Sync.Lock lock = Sync.getReadLock(this)) {
			return (mSQLSource.isChanged() || super.isChanged());
		}
	}
	
	@Override public void setChanged(boolean val) {
		try (Sync.Lock lock = Sync.getWriteLock(this)){
			super.setChanged(val);
			mSQLSource.setChanged(val);
		}
	}
	
	@Override public void petrify() {
		try (Sync.Lock lock = Sync.getWriteLock(this)) {
			super.petrify();
			// The headers are not petrified here, only the inherited state and the SQL source.
			mSQLSource.petrify();
		}
	}

	public SQLSourceListservSelect getmSQLSource() {
		return mSQLSource;
	}

	public void setmSQLSource(SQLSourceListservSelect source) {
		try (Sync.Lock lock = Sync.getWriteLock(this)) {
			// Once petrified, replacing the SQL source throws PetrificationException.
			if (ismPetrified())
				throw new PetrificationException();
			
			this.mSQLSource = source;
		}
	}
}
