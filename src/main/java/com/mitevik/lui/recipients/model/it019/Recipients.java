package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZErrorInfo;
import com.mitevik.lui.recipients.form.RecipientsForm;
import com.mitevik.lui.recipients.model.ExternalResourceVerificationResult;
import com.mitevik.lui.recipients.model.HeaderFieldsCollection;

import org.apache.struts.action.ActionForm;

@SuppressWarnings("serial")
public abstract class Recipients extends RecipientsBase
{
	private static final long serialVersionUID = 5096812559894746273L;

	protected Recipients(MailJob pMyJob)
	{
		super(pMyJob);
	}

	/**
	 * Hook for recipients connected to hosted objects (such as hosted lists)
	 * that need updating for a job response. Does nothing by default.
 	 * @throws InternalServerException
	 */
	public void updateHostedObjectsForJobResponse() throws InternalServerException
	{
	   // DO NOTHING
	}

	/**
	 * Validates the recipients and prepares them for sending.
	 *
	 * @param pUser user that wants to <i>send</i>
	 * @param pStrictValidation whether validation and preparation failures
	 * are to be treated strictly
	 *
	 * @return Pair of the verification result and the error info;
	 * the second value is not null in case of problems.
	 *
	 * @exception InternalServerException if Java error occurs during validation or preparation
	 * @exception ValidateBeforeSendingException A general error has occured that
	 * should prevent initializing the sending of the mailing.
	 * @exception HostedListBase.ListNotFoundException if a hosted list was not found
	 * @exception ListContainer.DatasetNotFoundException if a dataset was not found
	 * @exception SubscriberListSegment.SegmentNoLongerAvailableException if a segment is no longer available
	 */
	public abstract Pair<ExternalResourceVerificationResult, ZErrorInfo> validateAndPrepareForSending(User pUser, boolean pStrictValidation)
		throws InternalServerException, ValidateBeforeSendingException, HostedListBase.ListNotFoundException,
				   ListContainer.DatasetNotFoundException, SubscriberListSegment.SegmentNoLongerAvailableException;

	/**
	 * Copies model elements to the given form. For a RecipientsForm the
	 * "changed" flag is reset afterwards.
	 */
	@Override
	public void modelToBean(ActionForm pForm) throws InternalServerException
	{
		// The read lock keeps the model consistent while it is copied. The changed flag is then
		// cleared so a freshly filled form is not reported as edited.
		try (final Sync.Lock l = Sync.getReadLock(this);)
		{
			super.modelToBean(pForm);

			// Reset the changed flag after the copy to the form
			if (pForm instanceof RecipientsForm)
				((RecipientsForm)pForm).setChanged(false);
		}
	}

	public abstract Headers getmHeaders();

	public abstract void setmHeaders(Headers pNewObject);

	public abstract RecipientsSource getmSource();

	@Override
	public StringBuilder appendLogMessagePart(StringBuilder pLogMessage)
	{
		super.appendLogMessagePart(pLogMessage);

		final RecipientsSource s = getmSource();
		if (s != null)
		{
			// E.g. " retrieve just-in-time, from: lsvList(news, DISTRIBUTE)". The source part is
			// written only when the job has an owner, which serves as the cache scope.
			pLogMessage.append(" retrieve ").append(s.isJustInTime()?"just-in-time":"during recips def");
			final User u = getmMyJob().getmOwner();
			if (u != null)
			{
				pLogMessage.append(", from: ");
				s.appendLogMessagePart(pLogMessage, u);
			}
		}
		return pLogMessage;
	}

	public boolean hasRecipientNames(CacheScope pCacheScope)
	{
		final Headers h = getmHeaders();
		// An index of -1 means no name column.
		return h != null && h.getmNameHeaderIndex() > -1;
	}

	public String getRecipientNameField()
	{
		final Headers h = getmHeaders();
		// Gives "" when there are no headers, while getHeaderFields gives null in that case.
		return h != null ? h.getmNameHeader() : "";
	}

	public HeaderFieldsCollection getHeaderFields()
	{
		final Headers h = getmHeaders();
		return h != null ? h.getHeaderFields() : null;
	}

   public abstract boolean isTrackingTypeSupported(TrackingType pTrackingType);

	/** Exception thrown during validateAndPrepareForSending */
   public static class ValidateBeforeSendingException
		extends Exception
   {
		/** Error that informs the user. Not null. */ 
		@NotNull
      public final MessageForUserException mMessageForUserException;

   	/**
   	 * Indicates whether addressing has to be reset.
   	 */
		public final boolean mResetNeeded;

		public ValidateBeforeSendingException(@NotNull MessageForUserException pMessage, boolean pResetNeeded)
      {
      	mMessageForUserException = pMessage;
			mResetNeeded = pResetNeeded;
      }

		public ValidateBeforeSendingException(@NotNull MessageForUserException pMessage)
      {
      	this(pMessage, false);
      }
   }
}
