/*
 * Recipients whose source is an SQLSourceListservSelect and whose headers are a
 * ListservSelectHeaders. Both sit in volatile fields, so the getters read them without a lock,
 * while replacement happens under this object's write lock. Each replacement is petrified before
 * it is stored. Sending validation always reports OK_UNCHANGED with no error, and source-job
 * handling does nothing.
 */
package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZErrorInfo;
import com.mitevik.lui.recipients.model.ExternalResourceVerificationResult;

import java.sql.SQLException;
import java.util.Collection;

@SuppressWarnings("serial")
public class ListservSelectRecipients extends Recipients
{
	static final long serialVersionUID = 1505336225537638436L;

	private volatile SQLSourceListservSelect mSQLSourceListservSelect = new SQLSourceListservSelect();
	private volatile ListservSelectHeaders mListservSelectHeaders = new ListservSelectHeaders();

	public ListservSelectRecipients(MailJob pMyJob)
	{
		super(pMyJob);
	}

	@Override
	public Headers getmHeaders()
	{
		return mListservSelectHeaders;
	}

	@Override
	public void setmHeaders(Headers pHeaders)
	{
		// The argument must be a ListservSelectHeaders; it is petrified before the cast, so a
		// wrong type is frozen first and then rejected with ClassCastException.
		try (final Sync.Lock l = Sync.getWriteLock(this);)
		{
			pHeaders.petrify();
			mListservSelectHeaders = (ListservSelectHeaders) pHeaders;
		}
	}

	@Override
	public boolean isTrackingTypeSupported(TrackingType pTrackingType)
	{
		// Every tracking type except ANONYMOUS is accepted.
		return pTrackingType != TrackingType.ANONYMOUS;
	}

	@Override
	public void replaceSourceJob(String pReplaceJobToken, MailJob pNewJob, final CacheScope pCacheScope) throws InternalServerException
	{
	   // DO NOTHING
	}

	@Override
	public Collection<String> getSourceJobIDs(@Nullable CacheScope pCacheScope) throws SQLException, InternalServerException
	{
		return null;
	}

	@Override
	public RecipientsSource getmSource()
	{
		return mSQLSourceListservSelect;
	}

	@Override
   public Pair<ExternalResourceVerificationResult, ZErrorInfo> validateAndPrepareForSending(User pUser, boolean pIsJustInTime)
   {
      return new Pair<ExternalResourceVerificationResult, ZErrorInfo>(ExternalResourceVerificationResult.OK_UNCHANGED, null);
   }

	public SQLSourceListservSelect getmSQLSourceListservSelect()
	{
		return mSQLSourceListservSelect;
	}

	private void setmSQLSourceListservSelect(SQLSourceListservSelect pSQLSourceListservSelect)
	{
		// The caller must already hold this object's write lock; the check runs only with
		// assertions enabled.
		assert Sync.hasWriteLock(this);

		pSQLSourceListservSelect.petrify();
		mSQLSourceListservSelect = pSQLSourceListservSelect;
	}

	@Override
	public boolean hasRecipientNames(CacheScope pCacheScope)
	{
		final Headers h = getmHeaders();
		// Unlike the base version, which checks the name header index, this requires the name
		// header text to be non-null and non-empty.
		return h != null && h.getmNameHeader() != null && !h.getmNameHeader().isEmpty();
	}
}
