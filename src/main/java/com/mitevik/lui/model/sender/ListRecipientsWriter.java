/*
 * Writes the recipient part of a LISTSERV mail-merge distribution and returns the DISTRIBUTE
 * command that sends it. For a fresh delivery, writeRecipientsDD calls writeListRecipients. That
 * method picks a recipient iterator by recipient type and drops suppressed or already-delivered
 * addresses. For each remaining recipient it writes a "*XDFN" merge record followed by the
 * address, and records a delivery-statistics row through a batch handler. Recipients are cut into
 * chunks; each chunk's buffer is kept in a PLO and listed in a ResumeSendingInfo, so a later run
 * can rebuild the DD parts from stored chunks instead of re-reading recipients. For staggered
 * jobs, finishDDPart withholds chunks after the first from LISTSERV.
 */
package com.mitevik.lui.model.sender;

import com.mitevik.lib.io.PLOCreator;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.jdbc.RecipientsDeliveryBatchHandler;
import com.mitevik.lib.mail.MailUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.CalendarUtil;
import com.mitevik.lib.util.Counter;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIIni;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.StreamingConnectionWrapper;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.tables.BounceStatisticsTable;
import com.mitevik.lui.db.tables.JobDeliveryStatsTable;
import com.mitevik.lui.form.TestRecipientsForm;
import com.mitevik.lui.form.TestSendFormWrapper;
import com.mitevik.lui.hosted.model.BouncedAddressRemover;
import com.mitevik.lui.hosted.model.ForwardToFriendMailData;
import com.mitevik.lui.hosted.model.ForwardToFriendRecipientList;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.ListOrGroupFieldsNowIncompatibleException;
import com.mitevik.lui.hosted.model.SuppressionList;
import com.mitevik.lui.hosted.model.ZSysMergeInfo;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.RecipientProfileSynchronizer;
import com.mitevik.lui.model.ZRecipientID;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.ResumeSendingInfo;
import com.mitevik.lui.model.it019.SendableMailData;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.sysdropin.RecipientSpecificData;
import com.mitevik.lui.model.sysdropin.RecipientSpecificDataProviderWrapper;
import com.mitevik.lui.model.v06.DeliveryRepeatType;
import com.mitevik.lui.model.v06.RepeatedDeliveryDuplicateHandling;
import com.mitevik.lui.recipients.model.ABSplitHostedObjectAwareRecipients;
import com.mitevik.lui.recipients.model.HostedObjectRecipientsSource;
import com.mitevik.lui.recipients.model.HostedObjectSourceRecipientsIterator;
import com.mitevik.lui.recipients.model.HostedRecipientsIterator;
import com.mitevik.lui.recipients.model.OnDemandRecipients;
import com.mitevik.lui.recipients.model.RejectionReason;
import com.mitevik.lui.recipients.model.SendableHostedRecipientsIterator;
import com.mitevik.lui.recipients.model.SendableRecipientIterator;
import com.mitevik.lui.recipients.model.SendableRecipientsInfo;
import com.mitevik.lui.recipients.model.SendableRecipientsList;
import com.mitevik.lui.recipients.model.SimpleHostedRecipientsSource;
import com.mitevik.lui.recipients.model.it019.ABSplitDatasetMembersRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitHostedRecipientListRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitHostedRecipientMergeInfo;
import com.mitevik.lui.recipients.model.it019.ABSplitJobResponseRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitJobVariantRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitListRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitTargetGroupRecipients;
import com.mitevik.lui.recipients.model.it019.CSVListRecipients;
import com.mitevik.lui.recipients.model.it019.DBListRecipients;
import com.mitevik.lui.recipients.model.it019.DatasetMembersRecipients;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.HostedObjectSourceRecipients;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListRecipients;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;
import com.mitevik.lui.recipients.model.it019.ListContributionType;
import com.mitevik.lui.recipients.model.it019.ListRecipients;
import com.mitevik.lui.recipients.model.it019.Recipients;
import com.mitevik.lui.recipients.model.it019.RecipientsBase;
import com.mitevik.lui.recipients.model.it019.RecipientsSource;
import com.mitevik.lui.recipients.model.it019.RecipientsType;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;
import com.mitevik.lui.recipients.model.it019.SendableRecipient;
import com.mitevik.lui.recipients.model.it019.StaggerableRecipients;
import com.mitevik.lui.recipients.model.it019.ZStaggeredSendingSettings;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.Vector;

/**
 * Recipient writer for list recipients.
 * Takes also care of resume sending info writing.
 */
public class ListRecipientsWriter extends RecipientsWriterBase
{
	/**
	 * Recipient source for the whole writer; most methods cast it to a concrete subtype to choose
	 * iterators, zero-recipient messages and tracking behaviour.
	 */
	private final SendableRecipientsInfo 
						mRecipients;
	/**
	 * Merge field name built from "LUITO" and made unique within the message, so it cannot clash
	 * with a user field. writeToHeader puts it in the To header, and each recipient's merge record
	 * fills it with the encoded full name.
	 */
	private final String
						mRecipientToMergeField;
	/**
	 * One generator per writer, so random tracking IDs do not repeat within one delivery run.
	 */
	private final UniqueIDGenerator
						mUniqueIDGenerator = new UniqueIDGenerator();
	/**
	 * Null unless the recipients are StaggerableRecipients; when set, its block size becomes the
	 * chunk size and its waiting time is exposed through getStaggeredWaitTime.
	 */
	private final ZStaggeredSendingSettings
						mStaggeredSendingSettings;
	/**
	 * Non-null after construction only for normal delivery of an unhandled job; that switches
	 * writeRecipientsDD to rebuilding DD parts from stored chunks. Otherwise it is created during
	 * writing for mail-job sender types, and deleteResumeSendingInfo can reset it to null.
	 */
	private ResumeSendingInfo
						mResumeSendingInfo;
	/**
	 * Collects the buffer of the DD part currently being written; a fresh creator is made for each
	 * chunk and for the part that follows the recipients.
	 */
	private PLOCreator
						mResumeSendingPLOCreator;
	/**
	 * finishDDPart reads this flag. writeListRecipients sets it to false after the first chunk of
	 * a staggered job is finished, and back to true once all recipients are written.
	 */
	private boolean		mTransferDDPartsToLISTSERV = true;//staggered jobs must not transfer the resulting files to the listserv
	
	public ListRecipientsWriter(
		MailJobSender 		sender,
		SendableMailData	mailData,
		SendableRecipientsInfo 
		recipients,
		User 				uncleanUser,
		boolean				mapHarvestableDomainsToEmailAdress,
		boolean				forDeliveryCloning)
	{
		// The base class sets mMySender, mJob, mSendAuthorizer and the hub settings that every
		// later step reads, so it must run before the fields below are derived.
		super( sender, mailData, uncleanUser, mapHarvestableDomainsToEmailAdress, forDeliveryCloning );
		
		mRecipients = recipients;
		
		mRecipientToMergeField = mMySender.getmMessage().makeMergeFieldUnique( "LUITO" );
		
		// Picking up the job's stored resume info here is what later lets writeRecipientsDD skip
		// reading recipients and replay the earlier chunks.
		if( mMySender.isNormalDeliveryOfUnhandledJob() )
			mResumeSendingInfo = ((MailJob)mJob).getmResumeSendingInfo();

		// Only staggerable recipient types carry stagger settings; every other type leaves the
		// field null, which disables staggering throughout the writer.
		mStaggeredSendingSettings = recipients instanceof StaggerableRecipients ? 
						((StaggerableRecipients)recipients).getmStaggeredSendingSettings() 
						: 
						null;
	}
	
	@Override
	protected RecipientsBase getRecipientsForDKIMValidate()
	{
		// On-demand recipients wrap the real recipients, and DKIM validation needs the inner
		// object; every other type must itself be a RecipientsBase for the cast to succeed.
		if( mMySender.getType() == MailJobSender.Type.ON_DEMAND )
			return ((OnDemandRecipients)mRecipients).getWrappedRecipients();
			
		return (RecipientsBase) mRecipients;
	}

	/**
	 * Writes the DATA's first record, the To header of each mail.
	 */
	protected void writeToHeader() throws ListservConnection.ListservIOException, ListservConnection.NoListservDefinedException, IOException
	{
		// An explicit override wins over every other rule. Otherwise the checks run in order: test
		// sends to standard LISTSERV lists or standard HLL posts, forward-to-friend, recipients
		// with names, and finally the bare address token.
		String overrideTo = mJob.getSenderToHeaderOverride();
		
		if( overrideTo != null )
		{
			writeToDDAsISO1( "To: " + overrideTo, true );
		}
		else if( mMySender.getType() == MailJobSender.Type.TEST_SEND &&
			(	(mJob.getRecipientsType() == RecipientsType.LISTSERV_LIST && 
				mJob.getRecipientsListContributionType() == ListContributionType.STANDARD) 
				||
				((TestSendFormWrapper)mJob).isStandardPostToHLL()
			) 
		) 
		{//test sends to LISTSERV lists or standard posts to HLLs
			// Test sends to a list address the list itself: the list name, '@', and the external
			// host of the send connection, all upper-cased.
			writeToDDAsISO1(
				"To: " + 
					(	mJob.getRecipientsListservListName() 
						+ 
						'@'
						+ 
						getHostNameForEMailAddress(mUserHubSettings.getSendConnection().mExternalHost)
					).toUpperCase(), 
				true	);
		}
		else if( mRecipients instanceof ForwardToFriendRecipientList )
			writeToDDAsISO1( "To: &*TO;", true );
		else if( mRecipients != null && mRecipients.hasRecipientNames( mSendAuthorizer ) )
			writeToDDAsISO1( "To: &" + mRecipientToMergeField + "; <&*TO;>", true );
		else
			writeToDDAsISO1( "To: &*TO;", true );
	}

	@Override
	public String writeRecipientsDD(
	 	Integer	abSplitUndeliverableRestoreVariantIndex)
		throws ListservConnection.ListservIOException, MessageForUserException, ExceptionAwareIterator.IteratorException, 
				IOException, InternalServerException, ListservConnection.NoListservDefinedException, 
				ZXObjectStoreException, ListRecipients.ValidZeroRecipientsDuringExtendedDeliveryException
	{
		// Fresh delivery: recipients are written into one or more DD parts first, then a new part
		// is opened for the To header. Resumed delivery instead rebuilds the recipient parts from
		// the stored chunks.
		if( mResumeSendingInfo == null )
		{
			// Recipient chunks go into this first part; writeListRecipients finishes it and opens
			// the next ones as chunks fill.
			startNewDDPart( null );
			if( mMySender.getType().mForMailJob )
			{
				// Resume info exists only for mail-job sender types. For others, such as test
				// sends, writeListRecipients skips chunk bookkeeping because mResumeSendingInfo
				// stays null.
				mResumeSendingPLOCreator = new PLOCreator(false);
				mResumeSendingInfo = new ResumeSendingInfo();
			}
			
			try
			{
				// The written count plus the rejected count (set inside writeListRecipients)
				// decides whether anything was found. For example, 0 written and 4 suppressed
				// gives 4, so no zero-recipient error is raised; only a true 0 reaches the checks
				// below.
				if( writeListRecipients( true, 
					abSplitUndeliverableRestoreVariantIndex == null ? -1 : abSplitUndeliverableRestoreVariantIndex ) + mValidRecipientsRejectedCount == 0 ) 
				{
					// An abort makes writeListRecipients return 0. An extended delivery then just
					// returns null, while other sender types fall through to the same checks as an
					// empty source.
					if( mMySender.wasAborted() )
					{
						if( mMySender.getType() == MailJobSender.Type.EXTENDED )
							return null;
					}

					// An extended delivery with no recipients ends with this checked exception
					// rather than a user message. For types not matched below, a zero result falls
					// through and the command is still built.
					if( mMySender.getType() == MailJobSender.Type.EXTENDED )
						throw new ListRecipients.ValidZeroRecipientsDuringExtendedDeliveryException();

					if( mRecipients instanceof JobResponseRecipients )
					{
						throw new ListRecipients.InvalidZeroRecipientsException(
							"recipients.err.noJobResponseRecipientsFound",
							((JobResponseRecipients)mRecipients).getmConditions().getmJobID() );
					}

					else if( mRecipients instanceof DatasetMembersRecipients )
					{
						DatasetMembersSource 	datasetMembersSource = ((DatasetMembersRecipients)mRecipients).getmSource();
						throw new ListRecipients.InvalidZeroRecipientsException( 
							"recipients.err.noDatasetRecipientsFound",
							datasetMembersSource.getEncodedContainerName( mSendAuthorizer ) );
					}

					else if( mRecipients instanceof HostedRecipientListRecipients )
					{
						HostedRecipientListSource	hostedListSource = ((HostedRecipientListRecipients)mRecipients).getmSource();

						throw new ListRecipients.InvalidZeroRecipientsException( 
							"recipients.err.noHostedListRecipientsFound",
							hostedListSource.getEncodedListName( mSendAuthorizer ) );
					}

					else if( mRecipients instanceof OnDemandRecipients )
					{
						// For on-demand recipients, the message names the hosted list when the
						// source is one, otherwise the list container.
						SimpleHostedRecipientsSource 	source = 
														((OnDemandRecipients)mRecipients).getSource();

						if( source instanceof HostedRecipientListSource )
						{
							HostedRecipientListSource	hostedListSource = (HostedRecipientListSource)source;

							throw new ListRecipients.InvalidZeroRecipientsException(
								"recipients.err.noOnDemandSubscribersFound",
								hostedListSource.getHostedList( mSendAuthorizer ).getDisplayName() );
						}
						else
						{
							throw new ListRecipients.InvalidZeroRecipientsException(
								"recipients.err.noOnDemandMembersFound", 
								source.getListContainer( mSendAuthorizer ).getmName() );
						}
					}
				}
				
			}
			catch( Recipients.ValidateBeforeSendingException 	e )
			{
				throw e.mMessageForUserException;
			}
			catch( HostedListBase.ListNotFoundException e )
			{
				throw new MessageForUserException( "app.err.sendExceptionHostedRecipientListNotFound" );
			}
			catch( ListContainer.DatasetNotFoundException	e )
			{
				throw new MessageForUserException( "app.err.sendExceptionDatasetNotFound" );
			}
			
			// Opens the part that holds the To header after all recipient parts. Its fresh PLO
			// creator is what completeResumeSendingInfoAndSetIntoJob later stores as the mail
			// content.
			startNewDDPart( null );
			if( mMySender.getType().mForMailJob )
				mResumeSendingPLOCreator = new PLOCreator(false);

			writeToHeader();
		}
		else
		{
			// A staggered job rebuilds only the first remaining chunk per run; a plain resume
			// rebuilds all stored chunks. Both add their identifiers to mDDIdentifiersTO.
			if( mStaggeredSendingSettings != null )
			{
				mResumeSendingInfo.makeDDFromFirstRecipientChunk( mDDIdentifiersTO, mSendConnection );
				LUIMain.sLogger.log(
					mJob,
					mSendAuthorizer,
					"Staggered job delivery. " + 
						mResumeSendingInfo.getmAlreadyProcessedChunksCount() +
						" chunks already processed." );
			}
			else
			{
				mResumeSendingInfo.makeDDsFromRecipientChunks( mDDIdentifiersTO, mSendConnection ); 
				LUIMain.sLogger.log(
					mJob,
					mSendAuthorizer,
					"Resuming delivery of previously attempted job. " + 
						mResumeSendingInfo.getmAlreadyProcessedChunksCount() +
						" chunks already processed." );
			}
		}
		String	poolLetterCommand;
		// Test-recipient forms use the hub's test-send pool letter. Every other recipient type
		// uses the normal one, and a null setting leaves the POOL keyword out.
		if( mRecipients instanceof TestRecipientsForm )
			poolLetterCommand = 
				mUserHubSettings.getmPoolLetterTestSend() != null ?
					" POOL="+mUserHubSettings.getmPoolLetterTestSend() 
					:
					"";
		else
			poolLetterCommand = 
				mUserHubSettings.getmPoolLetter() != null ?
				" POOL="+mUserHubSettings.getmPoolLetter() 
				:
				"";

		// For example, with background off, no pool letter, virus checking on and no DKIM, the
		// result is "DISTRIBUTE MAIL-MERGE MAESTRO=YES BACKGROUND=NO FROM=" followed by the bounce
		// address and " AV=YES".
		return 	
			"DISTRIBUTE MAIL-MERGE MAESTRO=YES BACKGROUND=" + 
				(mDoBackgroundDistribute?"YES":"NO") +
				" FROM=" + 
				getDefaultBounceAddress() +
				poolLetterCommand + 
				(mDoAntiVirusCheck ? " AV=YES" : "") +
				(isSignForDKIM() ? " DKIM=YES" : "");
	}
	
	/*
	 * Returns number of recipients written.
	 */
	protected int writeListRecipients(
		boolean	doStoreForResumeSending,
		int		abSplitVariantQRefIfRestoreUndeliverable)
		throws MessageForUserException, InternalServerException, ExceptionAwareIterator.IteratorException, 
				ListservConnection.ListservIOException, ListservConnection.NoListservDefinedException,
				IOException, ZXObjectStoreException, Recipients.ValidateBeforeSendingException,
				HostedListBase.ListNotFoundException, ListContainer.DatasetNotFoundException,
				ListRecipients.ValidZeroRecipientsDuringExtendedDeliveryException
	{
		// The returned count excludes suppressed and already-delivered recipients. The method
		// returns 0 on abort or when the recipient source is not available; in those cases the
		// final chunk and the leftover statistics batch are not written.
		int		recipientCount = 0;
		SendableRecipientIterator	recipientIterator = null;
		RecipientsDeliveryBatchHandler	recipientsDeliveryBatchHandler = null;
		
		// Profile tracking applies only to these recipient types and only to anonymous or personal
		// tracking; it decides whether a profile inserter is opened below.
		final boolean 	doTracking = 
			mJob.isTrackingOn() &&
			(	mRecipients instanceof CSVListRecipients ||
				mRecipients instanceof DBListRecipients ||
				mRecipients instanceof DatasetMembersRecipients ||
				mRecipients instanceof HostedRecipientListRecipients ||
				mRecipients instanceof JobResponseRecipients ||
				mRecipients instanceof ABSplitJobVariantRecipients ||
				mRecipients instanceof OnDemandRecipients
			)
			&&
			(	mJob.getTrackingType() == TrackingType.ANONYMOUS ||
				mJob.getTrackingType() == TrackingType.PERSONAL
			);
				
		final SystemDatabasePlugin mainDBplugin = LUIMain.getMainDBPlugin();
		
		// This main-database connection is passed to the recipient-specific drop-in providers for
		// every recipient and is closed when the method ends.
		try(final Connection mainDBConnection = LUIMain.getMainDBConnection())
		{
			// The remove-bounces setting is reused as the flag for also writing bounce-statistics
			// rows.
			final BouncedAddressRemover.ZBounceProcessingSettings	bounceProcessingSettings = 
				BouncedAddressRemover.readBounceSettingsFromRegistry( mSendAuthorizer );
			
			try
			{
				try(final StreamingConnectionWrapper connectionWrapper = new StreamingConnectionWrapper())
				{
					// The suppression list is scoped to the sending authorizer. Its emptiness is
					// captured once per branch, so an empty list costs no lookup per recipient.
					SuppressionList		suppressionList = LUIMain.getSuppressionListCache().getListForScope( mSendAuthorizer );
					
					final boolean	suppressionListEmpty;
							
					HostedObjectBase	container = null;
					
					ABSplitHostedObjectAwareRecipients 	
										abSplitHostedRecipients = null;
					
					// Three branches choose the iterator: forward-to-friend lists; A/B variants
					// and sendable lists whose source is not a hosted object; and hosted-object
					// sources.
					if( mRecipients instanceof ForwardToFriendRecipientList )
					{//forward to friend recipients case
						recipientIterator = ((ForwardToFriendRecipientList)mRecipients).getRecipientsForDelivery( null, connectionWrapper );
						suppressionListEmpty = !suppressionList.ismContainsEntries();
					}
					else if( mRecipients instanceof ABSplitJobVariantRecipients ||
						mRecipients instanceof SendableRecipientsList && !mRecipients.getSource().isHostedObjectSource() )
					{//standard
						SendableRecipientsList	recipients = (SendableRecipientsList)mRecipients;
		
						// Test sends only resolve the hosted list or dataset to supply system
						// merge fields and names. They get no batch handler, so no delivery
						// statistics are written for them.
						if( mMySender.getType() == MailJobSender.Type.TEST_SEND )
						{
							try
							{
								container = mJob.getRecipientsHostedList();
								if( container == null )
									container = mJob.getRecipientsDataset();
							}
							catch (ListContainer.DatasetNotFoundException e)
							{
								throw new MessageForUserException( "app.err.sendExceptionDatasetNotFound" );
							}
							catch (HostedListBase.ListNotFoundException e)
							{
								throw new MessageForUserException( "app.err.sendExceptionHostedRecipientListNotFound" );
							}
							catch (ZXObjectStoreException e)
							{
								throw new InternalServerException( 
									"Unable to get recipients of hosted target group", e );
							}
						}
						else
						{
							// Outside test sends, only list and job-response recipients get a
							// delivery-statistics handler in this branch; A/B variants get theirs
							// below.
							if( 
								recipients instanceof ListRecipients ||
								recipients instanceof JobResponseRecipients
							)
							{
								try
								{
									recipientsDeliveryBatchHandler = 
										getRecipientsDeliveryBatchHandler(
											recipients.getSource(), 
											bounceProcessingSettings.mRemoveBounces );
								}
								catch (HostedListBase.ListNotFoundException	| 
									   ListContainer.DatasetNotFoundException e)
								{
									throw new InternalServerException("Unable to prepare list recipients", e);
								}
							}
						}
						suppressionListEmpty = !suppressionList.ismContainsEntries();

						if( mMySender.getType().mForMailJob )
						{
							// For A/B variants, the parent recipients decide the statistics
							// source. A hosted-list or dataset inner target group also sets
							// abSplitHostedRecipients, which later supplies full names and system
							// merge columns.
							if( recipients instanceof ABSplitJobVariantRecipients )
							{
								ABSplitRecipients	parentRecipients = 
									((ABSplitJobVariantRecipients)recipients).getmParentRecipients();
								
								if( parentRecipients instanceof ABSplitTargetGroupRecipients )
								{
									ABSplitRecipients	targetGroupRecipients = 
										((ABSplitTargetGroupRecipients)parentRecipients).getmInnerRecipients();
									
									try
									{
										if( targetGroupRecipients instanceof ABSplitHostedRecipientListRecipients )
										{
											try
											{
												abSplitHostedRecipients =
													(ABSplitHostedRecipientListRecipients)
														((ABSplitTargetGroupRecipients)
															((ABSplitJobVariantRecipients)recipients).getmParentRecipients()
														).getmInnerRecipients();

												recipientsDeliveryBatchHandler = 
													getRecipientsDeliveryBatchHandler(
														abSplitHostedRecipients.getSource(), 
														bounceProcessingSettings.mRemoveBounces );
											}
											catch (SQLException e)
											{
												throw new InternalServerException( "Unable to prepare hosted list recipients", e );
											}
										}
										else if( targetGroupRecipients instanceof ABSplitDatasetMembersRecipients )
										{
											try
											{
												abSplitHostedRecipients =
													(ABSplitDatasetMembersRecipients)
														((ABSplitTargetGroupRecipients)
															((ABSplitJobVariantRecipients)recipients).getmParentRecipients()
														).getmInnerRecipients();

												recipientsDeliveryBatchHandler = 
													getRecipientsDeliveryBatchHandler(
														abSplitHostedRecipients.getSource(), 
														bounceProcessingSettings.mRemoveBounces );
											}
											catch (SQLException e)
											{
												throw new InternalServerException( "Unable to prepare hosted list recipients", e );
											}
										}
										else if( targetGroupRecipients instanceof ABSplitListRecipients )
										{
											try
											{
												recipientsDeliveryBatchHandler = 
													getRecipientsDeliveryBatchHandler(
														recipients.getSource(), 
														bounceProcessingSettings.mRemoveBounces );
											}
											catch ( 
												HostedListBase.ListNotFoundException				| 
												ListContainer.DatasetNotFoundException e )
											{
												throw new InternalServerException("Unable to prepare list recipients", e);
											}
										}
									}
									catch ( HostedListBase.ListNotFoundException e)
									{
										throw new MessageForUserException( "app.err.sendExceptionHostedRecipientListNotFound" );
									}
									catch ( ListContainer.DatasetNotFoundException e)
									{
										throw new MessageForUserException( "app.err.sendExceptionDatasetNotFound" );
									}
								}
								else if(	
									parentRecipients instanceof ABSplitListRecipients ||
									parentRecipients instanceof ABSplitJobResponseRecipients
								)
								{
									try
									{
										recipientsDeliveryBatchHandler = 
											getRecipientsDeliveryBatchHandler(
												recipients.getSource(), 
												bounceProcessingSettings.mRemoveBounces );
									}
									catch ( 
										HostedListBase.ListNotFoundException				| 
										ListContainer.DatasetNotFoundException e )
									{
										throw new InternalServerException("Unable to prepare list recipients", e);
									}
								}
							}
						}
						// A missing source table or a vanished segment ends the write with 0
						// recipients. The caller then treats this like an empty source.
						try
						{
							recipientIterator = recipients.getRecipientsForDelivery( mSendAuthorizer, connectionWrapper );
						}
						catch( HostedObjectSourceRecipientsIterator.HostedObjectSourceTableNotCreatedException
							   |
							   SubscriberListSegment.SegmentNoLongerAvailableException	e )
						{//recipient source not available, nothing written
							return 0;
						}
						catch (ListOrGroupFieldsNowIncompatibleException e)
						{
							throw new MessageForUserException( 
								"hosted.err.sendExceptionListOrGroupDefinitionChanged" );
						}
					}
					else
					{//hosted object source
						// Hosted-object sources do their own filtering in the iterator, so the
						// shared suppression list is treated as empty.
						HostedObjectSourceRecipients	recipients = (HostedObjectSourceRecipients)mRecipients;
						HostedObjectRecipientsSource	source = recipients.getSource();
						
						//suppression list is not checked here for hosted object sources
						suppressionListEmpty = true;
		
						try
						{
							// A hosted list is preferred; when the source has none, its list
							// container becomes the container for system merge fields and names.
							container = source.getHostedList( mSendAuthorizer );
							if( container == null )
								container = source.getListContainer( mSendAuthorizer );
							
							// The A/B variant reference is passed so the iterator can restore
							// undeliverable recipients for that variant; -1 comes from the caller
							// when there is none.
							recipientIterator = recipients.getHostedRecipients( connectionWrapper, abSplitVariantQRefIfRestoreUndeliverable );
							recipientsDeliveryBatchHandler = 
								getRecipientsDeliveryBatchHandler(
									source, 
									bounceProcessingSettings.mRemoveBounces );
						}
						catch( ListContainer.DatasetNotFoundException	e )
						{
							throw new MessageForUserException( "app.err.sendExceptionDatasetNotFound" );
						}
						catch( HostedListBase.ListNotFoundException	e )
						{
							throw new MessageForUserException( "app.err.sendExceptionHostedRecipientListNotFound" );
						}
						catch (	SubscriberListSegment.SegmentNoLongerAvailableException	e )
						{
							throw new MessageForUserException( "app.err.sendExceptionSegmentNotFound" );
						}
						catch (	HostedObjectSourceRecipientsIterator.HostedObjectSourceTableNotCreatedException |
								DatasetMembersSource.SelectedDatasetIncompleteException |
								HostedRecipientListSource.SelectedHostedListIncompleteException	e )
						{//recipient source not available, nothing written
							return 0;
						}
						catch (SQLException e)
						{
							throw new InternalServerException( "Unable to prepare hosted list recipients", e );
						}
					}
					
					// The iterator doubles as the job's send counter, so every iterator used for
					// mail jobs must implement Counter.
					if( mMySender.getType().mForMailJob )
					{
						((MailJob)mJob).setmSendCounter( (Counter)recipientIterator );
						// Records whether personal tracking was permission-based at send time;
						// only the two hosted iterator types can report true.
						if( mJob.getTrackingType() == TrackingType.PERSONAL )
						{
							boolean		permissionBasedAtSendTime = false;
							
							if( recipientIterator instanceof HostedRecipientsIterator )
								permissionBasedAtSendTime = ((HostedRecipientsIterator)recipientIterator).isPermissionBasedTracking();
							else if( recipientIterator instanceof SendableHostedRecipientsIterator )
								permissionBasedAtSendTime = ((SendableHostedRecipientsIterator)recipientIterator).isPermissionBasedTracking();
							
							((MailJob)mJob).getmTrackingInfo().setmPermissionBasedAtSendtime(permissionBasedAtSendTime);
						}
					}
					
					String	recipientNameField = null;
					
					if( mRecipients.hasRecipientNames( mSendAuthorizer ) )
						recipientNameField = mRecipients.getRecipientNameField();
					
					// On-demand and extended deliveries continue numbering after the job's
					// existing subscribers; others start at 0. The index advances only when a
					// statistics row is prepared.
					int		subscriberIndex = 
						mMySender.getType() == MailJobSender.Type.ON_DEMAND || mMySender.getType() == MailJobSender.Type.EXTENDED ? 
							HostedUtil.getNextSubscriberIndex( mJob.getmID() ) : 
							0;
							
					int		duaIndexInChunk = 0;
			
					int		chunkSequence = 0;
					
					// Staggered jobs use their block size. Otherwise the ini value (default
					// 100000) is used, with positive values raised to at least 10000: 5000 becomes
					// 10000, and 0 or a negative value disables chunking at the size test below.
					int		maximumChunkSize = 
						mStaggeredSendingSettings != null ?
							mStaggeredSendingSettings.mBlockSize :
							(
								(	maximumChunkSize = 
										LUIMain.sIniValues.getIniInteger( 
											LUIIni.Entry.DISTRIBUTE_CHUNK_SIZE, 100000 
										)
								) > 0 ?
								Math.max( maximumChunkSize, 10000 )
								:
								maximumChunkSize
							);
			
					int		suppressedRecipientsCount = 0;
					
					RepeatedDeliveryDuplicateHandling
										duplicateHandling = 
											RepeatedDeliveryDuplicateHandling.ALLOW_ALL;

					long		sendTime;
					// Only standard and extended jobs can filter duplicates, and only when the
					// iterator is not hosted and the repeat type is EXTENDED. That is why the
					// MailJob casts guarded by duplicateHandling further down are safe.
					if( mMySender.getType() == MailJobSender.Type.STANDARD_JOB || mMySender.getType() == MailJobSender.Type.EXTENDED )
					{
						MailJob	mailJob = (MailJob)mJob;
											
						if( !( recipientIterator instanceof HostedRecipientsIterator ) &&
							mailJob.getmScheduleInfo().getmRepeatType() == DeliveryRepeatType.EXTENDED
						)
							duplicateHandling = mailJob.getmScheduleInfo().getmRepeatedDeliveryDuplicateHandling();
						else
							duplicateHandling = RepeatedDeliveryDuplicateHandling.ALLOW_ALL;

						// A standard job records its scheduled send date as the send time; an
						// extended delivery records the current time.
						sendTime = mMySender.getType() == MailJobSender.Type.STANDARD_JOB ? 
							mailJob.getmSendDate().getTime() :
							System.currentTimeMillis(); //extended delivery
					}
					else
						sendTime = System.currentTimeMillis(); //needed since used to fill JobDeliveryStatsTable.Col.SEND_TIME

					// Maps a lower-cased field name to the merge field used in the subject;
					// matching values are added a second time, encoded for the header.
					HashMap<String,String>	mergeFieldsInSubject = mMySender.getmMessage().getmMergeFieldsInSubject();
		
					long	start = System.currentTimeMillis();
					int		processedCount = 0;
		
					// The default duplicate check asks whether this job already has a statistics
					// row for the upper-cased address, with the job ID as parameter 1 and the
					// address as parameter 2.
					String	jobDeliveryStatsFieldsQueryReplaceSQL = "select '" + 'x' + "' from " + 
						JobDeliveryStatsTable.get().getName() + " where " +
						JobDeliveryStatsTable.Col.JOB_ID + "=? and " +
						JobDeliveryStatsTable.Col.UEMAIL + "=?";
					// Variant suppression embeds the variant reference as a literal; for example,
					// reference 2 adds "CONTENT_VARIANT_REF=2" to the condition.
					if( duplicateHandling == RepeatedDeliveryDuplicateHandling.SUPPRESS_FOR_VARIANTS )
					{
						jobDeliveryStatsFieldsQueryReplaceSQL = "select '" + 'x' + "' from " + 
							JobDeliveryStatsTable.get().getName() + " where " +
							JobDeliveryStatsTable.Col.JOB_ID + "=? and " +
							JobDeliveryStatsTable.Col.CONTENT_VARIANT_REF + "=" +
							abSplitVariantQRefIfRestoreUndeliverable + " and " +
							JobDeliveryStatsTable.Col.UEMAIL + "=?";
					}
					final RecipientProfileSynchronizer.Inserter	recipientProfileInserter;
					String	sendingJobIdToCheckAgainst = mJob.getmID();
					// For A/B split variant jobs the check widens to sibling jobs. Setting
					// sendingJobIdToCheckAgainst to null leaves the address as the only parameter.
					if( duplicateHandling != RepeatedDeliveryDuplicateHandling.ALLOW_ALL 
						&&
						((MailJob)mJob).isABSplitVariantJob() )
					{
						if( duplicateHandling == RepeatedDeliveryDuplicateHandling.SUPPRESS_FOR_JOB )
						{
							// Per-job suppression builds an IN list of this job and every variant
							// of its parent, quoting each ID with single quotes and separating
							// them with commas.
							Vector<String>	involvedJobIds = new Vector<String>();
							involvedJobIds.add(mJob.getmID());
							String			parentABSplitJobID = ((MailJob)mJob).getParentABSplitJobID();
							ABSplitJob		parentJob = LUIMain.getJobCache().getABSplitJob(parentABSplitJobID);
							if( parentJob != null )
							{
								Iterator	variantJobs = parentJob.getVariantJobs();
								while(variantJobs.hasNext())
									involvedJobIds.add(((MailJob)variantJobs.next()).getmID());
							}
							jobDeliveryStatsFieldsQueryReplaceSQL = "select '" + 'x' + "' from " + 
								JobDeliveryStatsTable.get().getName() + " where " +
								JobDeliveryStatsTable.Col.JOB_ID + 
								" in (" +
								Util.collectionToSeparatedList( involvedJobIds, ',', '\'' ) + ") and " +
								JobDeliveryStatsTable.Col.UEMAIL + "=?";
							sendingJobIdToCheckAgainst = null; //since within scope of all sib/involved jobs
						}
						else
						{
							// Variant suppression: the main job matches only its own content
							// variant, while any other job matches itself and every variant job.
							// The clauses are OR-ed, for example "JOB_ID='a' OR JOB_ID='b'".
							String			parentABSplitJobID = ((MailJob)mJob).getParentABSplitJobID();
							ABSplitJob		parentJob = LUIMain.getJobCache().getABSplitJob(parentABSplitJobID);
							if( parentJob != null )
							{
								Vector<String>	queryClauses = new Vector<String>();
								//main job: restrict to its content variant, else check this and all variant jobs
								String	mainJobID = parentJob.getMainJobID();
								
								if( Util.areObjectsEqual( mainJobID, mJob.getmID() ) )
									queryClauses.add( JobDeliveryStatsTable.Col.JOB_ID + "='" + mainJobID + "' and " + 
													JobDeliveryStatsTable.Col.CONTENT_VARIANT_REF + "=" + 
													abSplitVariantQRefIfRestoreUndeliverable );
								else
								{
									queryClauses.add( JobDeliveryStatsTable.Col.JOB_ID + "='" + mJob.getmID() + "'" );
									Iterator	variantJobs = parentJob.getVariantJobs();
									while(variantJobs.hasNext())
										queryClauses.add( JobDeliveryStatsTable.Col.JOB_ID + "='" + ((MailJob)variantJobs.next()).getmID() + "'");
								}
								StringBuilder	whereClause = new StringBuilder();
								for( String queryStatement : queryClauses )
								{
									if( !whereClause.isEmpty() )
										whereClause.append(" OR ");
									whereClause.append(queryStatement);
								}

								jobDeliveryStatsFieldsQueryReplaceSQL = "select '" + 'x' + "' from " + 
									JobDeliveryStatsTable.get().getName() + " where (" + 
									whereClause 
									+ ") and " +
									JobDeliveryStatsTable.Col.UEMAIL + "=?";
							}
							sendingJobIdToCheckAgainst = null; //since within scope of all sib/involved jobs
						}
					}
		
					// The profile inserter exists only when doTracking holds, and the
					// duplicate-check statement only when duplicates are filtered; both close when
					// recipient writing ends.
					try( RecipientProfileSynchronizer.Inserter	iRecipientProfileInserter = 
							doTracking ? 
								RecipientProfileSynchronizer.getInserter(mJob, mRecipients) 
								: 
								null; 
							PreparedStatement	checkForSuppressionPS = 
								duplicateHandling == RepeatedDeliveryDuplicateHandling.ALLOW_ALL ? 
									null
									:
									connectionWrapper.prepareNonStreamingStatement( 
										jobDeliveryStatsFieldsQueryReplaceSQL ))
					{
						recipientProfileInserter = iRecipientProfileInserter;
						if( recipientProfileInserter != null &&
							mMySender.getType().mForMailJob )
							LUIMain.sLogger.log( 
								((MailJob)mJob).getmTrackingInfo(),
								mSendAuthorizer,
								"Recipient profiles will be inserted into local profile table LUI_" + 
									recipientProfileInserter.getTableIndex() );

						while( recipientIterator.hasNext() )
						{
							// An abort returns 0 at once, so the final chunk, the leftover
							// statistics batch and the rejection counts are not written.
							if( mMySender.wasAborted() )
								return 0;
							
							SendableRecipient	recipient = recipientIterator.next();

							// Suppressed addresses are counted for the rejection statistics and
							// are neither written nor counted as recipients.
							if( !suppressionListEmpty &&
								suppressionList.isAddressSuppressed( 
									recipient.getAddress(), 
									connectionWrapper.asNonStreaming() )
							)
							{
								suppressedRecipientsCount++;
								continue;
							}
							
							// Parameter positions depend on the query shape: job ID and address
							// for the single-job query, address alone for the sibling-job queries.
							if( checkForSuppressionPS != null )
							{//check fields if address exists in current range

								if( sendingJobIdToCheckAgainst != null )
								{
									checkForSuppressionPS.setString( 
										1, 
										sendingJobIdToCheckAgainst );
									checkForSuppressionPS.setString(
										2,
										recipient.getAddress().toUpperCase() );
								}
								else
								{
									checkForSuppressionPS.setString(
											1,
											recipient.getAddress().toUpperCase() );
								}
									
								try (ResultSet 
											existingJobDeliveryStatsFieldsRS = 
										checkForSuppressionPS.executeQuery())
								{
									// Any matching statistics row means the address was already
									// delivered in this scope, so it is skipped without being
									// counted.
									if( existingJobDeliveryStatsFieldsRS.next() )
									{//already delivered, skip this recipient
										continue;
									}
								}
							}

							// Each recipient's merge record starts with "*XDFN " (6 characters);
							// appendMergeValue flushes it to the DD whenever it grows past 800
							// characters.
							StringBuilder	mergeData = new StringBuilder( "*XDFN " );

							String	fullNameString = null;
							// Values are read in header-field order, advancing the value iterator
							// once per name, so the recipient's merge values must line up with
							// these names one to one.
							Vector<String>	mergeFieldNames = mRecipients.getHeaderFields().getMergeFieldNames();
							Iterator<?>	recipientDataValues = recipient.getMergeValues();
							String	mergeField, mergeFieldValue;
							
							for( int k = 0; k < mergeFieldNames.size(); k++ )
							{
								mergeField = mergeFieldNames.elementAt( k );
								Object object = recipientDataValues.next();
								mergeFieldValue = object != null ? object.toString() : "";
								appendMergeValue(mergeData, mergeField, mergeFieldValue);

								// The first field whose name matches the name field, ignoring
								// case, becomes the full name used in the To header.
								if( recipientNameField != null )
								{
									if( fullNameString == null &&
										recipientNameField.equalsIgnoreCase( mergeField ) )
										fullNameString = mergeFieldValue;
								}
								
								//test if field name in Subject line
								if( mergeFieldsInSubject != null )
								{
									String	normalizedMergeField = mergeField.toLowerCase();
									if( mergeFieldsInSubject.containsKey( normalizedMergeField ) )
										appendMergeValue(
											mergeData, 
											mergeFieldsInSubject.get( normalizedMergeField ),
											MailUtil.encodeWithShortestEncoding( 
												mergeFieldValue, mMySender.getmMessage().getmCharset() 
											)
										);
								}
							}
							
							String 			recipientID = null, printableID = null , profileID = null;
							
							// The recipient ID written into the merge record depends on tracking
							// type and sender type; it stays null when tracking is off.
							if( mJob.isTrackingOn() )
							{
								// Forwarded mail reuses the original recipient's ID, and the
								// printable form adds the forwarding level.
								if( recipient instanceof ForwardToFriendRecipientList.ForwardToFriendRecipient  )
								{
									recipientID = ((ForwardToFriendRecipientList.ForwardToFriendRecipient)recipient).getmOriginalRecipientID();
									printableID = ZRecipientID.toIDString( recipientID, ((ForwardToFriendMailData)mJob).getmForwardingLevel() );
								}
								else if( mJob.getTrackingType() == TrackingType.PERSONAL )
								{
									if( mMySender.getType() == MailJobSender.Type.TEST_SEND )
									{
										recipientID = recipient.getAddress();
									}
									else
									{
										// When personal tracking is not allowed, the recipient
										// gets a "*" prefixed ID instead of a profile: for example
										// "*17" from the subscriber index for on-demand sends,
										// otherwise a random unique ID.
										if( recipient instanceof SendableHostedRecipient && 
											!((SendableHostedRecipient)recipient).isPersonalTrackingAllowed() )
										{
											if( mMySender.getType() == MailJobSender.Type.ON_DEMAND )
												recipientID = "*" + subscriberIndex;
											else
												recipientID = "*" + mUniqueIDGenerator.getNextID();
										}	
										else
										{
											// With personal tracking the stored profile's key
											// serves both as the recipient ID and as the profile
											// ID written to the statistics row.
											recipientID = recipientProfileInserter.insert( 
												recipient, 
												mRecipients.getHeaderFields(), 
												mergeFieldNames, 
												null );
											profileID = recipientID;
										}
									}
								}
								else if( mJob.getTrackingType() == TrackingType.ANONYMOUS )
								{
									if( mMySender.getType() == MailJobSender.Type.TEST_SEND )
										recipientID = Integer.toString( mUniqueIDGenerator.getNextID() );
									else
									{
										// Anonymous tracking stores only the anonymous columns;
										// the ID joins a random unique number and the profile ID
										// with the profile-ID separator.
										profileID = recipientProfileInserter.insert( 
											recipient, 
											mRecipients.getHeaderFields(), 
											mJob.getTrackingAnonymousColumnList(), 
											null );
										recipientID = 
											Integer.toString( mUniqueIDGenerator.getNextID() ) +
											ZRecipientID.PROFILE_ID_SEPARATOR + 
											profileID;
									}
								}
								else if( mJob.getTrackingType() == TrackingType.UNIQUE )
								{
									if( mMySender.getType() == MailJobSender.Type.ON_DEMAND )
										recipientID = Integer.toString( subscriberIndex );
									else
										recipientID = Integer.toString( mUniqueIDGenerator.getNextID() );
								}

								// The printable ID is URL-encoded and quote-escaped before it
								// becomes the value of the message's recipient-ID merge field.
								if( recipientID != null )
								{
									printableID = 
										printableID == null ?
											recipientID :
											printableID;
									
									mergeData.append( mMySender.getmMessage().getmRecipientIDMergeField() );
									mergeData.append( "=\"" );
									mergeData.append( quoteEscape( Util.encodeURLString(printableID) ) ); 
									mergeData.append( "\" " );
								}
							}
							
							//merge values of the recipient-specific drop-in data providers
							Hashtable<String, RecipientSpecificDataProviderWrapper> providerBlankKeyHash = mMySender.getmMessage().getmCachedRecipientSpecificDropInDataProviders();
							
							// Each cached recipient-specific provider fetches data for this
							// recipient, using the recipient ID computed above and the
							// main-database connection. Each provider field is then appended like
							// a normal merge field, including its subject copy.
							if( providerBlankKeyHash != null )
							{
								Iterator<RecipientSpecificDataProviderWrapper>	cachedRecipientSpecificDropInDataProviderWrappers = providerBlankKeyHash.values().iterator();
		
								RecipientSpecificDataProviderWrapper	dataProviderWrapper;
								RecipientSpecificData	data;
								
								for( ; cachedRecipientSpecificDropInDataProviderWrappers.hasNext() ; )
								{
									dataProviderWrapper = cachedRecipientSpecificDropInDataProviderWrappers.next(); 
									data = 
										dataProviderWrapper.getForRecipient(
											mJob,
											abSplitVariantQRefIfRestoreUndeliverable, 
											recipient,
	                                        recipientID,
											mainDBConnection );
			
									for( Iterator<String> mdfIterator =
										dataProviderWrapper.getFieldNames();
										 mdfIterator.hasNext() ; )
									{
										mergeField = mdfIterator.next(); 
										mergeFieldValue =
											dataProviderWrapper.getMergeValueForField(
												mergeField,
												data );
										appendMergeValue(mergeData, mergeField, mergeFieldValue);
									
										if( mergeFieldsInSubject != null )
										{
											String	normalizedMergeField1 = mergeField.toLowerCase();
											if( mergeFieldsInSubject.containsKey(normalizedMergeField1) )
												appendMergeValue(
													mergeData, 
													mergeFieldsInSubject.get(normalizedMergeField1),
													MailUtil.encodeWithShortestEncoding(
														mergeFieldValue, mMySender.getmMessage().getmCharset()
													)
												);
										}
									}
								}
							}
							
							// System merge fields come from one source only, in this order: the
							// A/B hosted recipients, the forward-to-friend recipient, then the
							// container. The first two can replace the full name taken from the
							// merge fields.
							if( abSplitHostedRecipients != null )
							{
								if( abSplitHostedRecipients.hasRecipientNames( mSendAuthorizer ) )
									fullNameString = abSplitHostedRecipients.getFullName( recipient );
								
								ABSplitHostedRecipientMergeInfo		mergeInfo = 
									 abSplitHostedRecipients.getMergeInfo(); 
								int		sysColumnCount = mergeInfo.getSysColumnCount();
								
								for( int cnt = 0; cnt < sysColumnCount; cnt++ )
									appendMergeValue(
										mergeData, 
										mergeInfo.getSysColumnName( cnt ), 
										((SendableHostedRecipient)recipient).getSystemMergeValue( cnt ).toString() );
							}
							else if( recipient instanceof ForwardToFriendRecipientList.ForwardToFriendRecipient )
							{
								ForwardToFriendRecipientList.ForwardToFriendRecipient	ftfRecipient =
									(ForwardToFriendRecipientList.ForwardToFriendRecipient)recipient;
								Iterator	systemMergeFields = ftfRecipient.getSystemMergeFields();
								// Values are fetched by position while field names come from the
								// iterator, so the counter keeps both in step.
								int		cnt = 0;
								while( systemMergeFields.hasNext() )
								{
									Object	systemMergeValue = ftfRecipient.getSystemMergeValue( cnt++ );
									appendMergeValue(
										mergeData,
										(String)systemMergeFields.next(),
										systemMergeValue != null ? systemMergeValue.toString() : "" );
								}
							}
							else if( container != null )
							{
								// A dataset container supplies system fields per recipient; the
								// full name is built from the job's name-field indexes over the
								// container's user columns.
								if( container instanceof ListContainer &&
									!( recipient instanceof ForwardToFriendRecipientList.ForwardToFriendRecipient ) )
								{
									Iterator	systemMergeFields = 
										((ListContainer)container).getSystemMergeFields( (SendableHostedRecipient)recipient );
									while( systemMergeFields.hasNext() )
									{
										ZSysMergeInfo	info = (ZSysMergeInfo)systemMergeFields.next();
										appendMergeValue(
											mergeData,
											info.mName,
											info.mValue != null ? info.mValue.toString() : "" );
									}
									try
									{
										fullNameString = ((SendableHostedRecipient)recipient).assembleFullName(
											mJob.getRecipientsNameFieldIndexes(),
											container.getmUserColumns() );
									}
									catch( HostedListBase.ListNotFoundException e )
									{
										throw new Error( "can not happen", e );
									}
								}
								else if( container instanceof HostedListBase &&
									!( recipient instanceof ForwardToFriendRecipientList.ForwardToFriendRecipient ) )
								{
									Iterator	systemMergeFields = 
										container.getListContainer().getSystemMergeFields( (SendableHostedRecipient)recipient );
									while( systemMergeFields.hasNext() )
									{
										ZSysMergeInfo	info = (ZSysMergeInfo)systemMergeFields.next();
										appendMergeValue(
											mergeData,
											info.mName,
											info.mValue != null ? info.mValue.toString() : "" );
									}
									fullNameString = ((SendableHostedRecipient)recipient).assembleFullName(
										((HostedListBase)container).getmNameColumnIndexes(),
										HostedUtil.joinUserColumns( container ) );
								}
							}
							
							// The full name is encoded and quoted in a charset chosen for that
							// name and stored in the unique To merge field that writeToHeader
							// references.
							if( fullNameString != null )
							{
								try
								{
									appendMergeValue(
										mergeData, 
										mRecipientToMergeField, 
										MailUtil.encodeAndQuoteName( 
											fullNameString, 
											LUIMain.findCharset(fullNameString, false) ) );
								}
								catch( UnsupportedEncodingException e )
								{
									throw new Error(e);
								}
							}
										
							// For test posts to a hosted LISTSERV list, the list's name column is
							// filled with the full name, or "" if none, when the list has no name
							// columns or more than one.
							if( mMySender.getType() == MailJobSender.Type.TEST_SEND &&
								((TestRecipientsForm)mRecipients).isStandardPostToHLL() )
							{
								int[]	nameColumnIndexes = ((HostedListservList)container).getmNameColumnIndexes();
								if( nameColumnIndexes == null || nameColumnIndexes.length > 1 )
									appendMergeValue(
										mergeData,
										((HostedListservList)container).getNameColumnName(), 
										fullNameString == null ? "" : fullNameString);
							}
		
							// Anything beyond the 6-character prefix means values remain that
							// appendMergeValue has not already flushed.
							if( mergeData.length() > 6 )
								writeToDD( mergeData.toString(), mMySender.getmMessage().getmCharset(), true );
		
							// The address and " PROBE" are written after the merge record, so each
							// recipient's merge data comes before its address.
							writeToDDAsISO1( recipient.getAddress(), false );
							writeToDDAsISO1( " PROBE", true );
		
							// With a chunk size of 10000, the 10000th recipient closes the current
							// part, records a chunk of 10000, opens a new part and resets the
							// counter to 0.
							if( doStoreForResumeSending )
							{
								duaIndexInChunk++;
								if( maximumChunkSize > 0 && duaIndexInChunk >= maximumChunkSize )
								{
									// When finishDDPart returns null, as it does while transfer is
									// disabled, a synthetic identifier is used instead: the job ID
									// followed by the sequence, so the third synthetic chunk of
									// job "J5" is "J53".
									String		identifier = finishDDPart();
									
									if( identifier != null )
									{
										mDDIdentifiersTO.add( identifier );
											
										// In a staggered job the first chunk is still transferred;
										// clearing the flag keeps every later chunk in the resume
										// info only.
										if( mStaggeredSendingSettings != null )//doing staggered job
										{
											mTransferDDPartsToLISTSERV = false;
										}
									}
									else
									{
										identifier = mJob.getmID() + (++chunkSequence);
									}
										
									// The finished chunk's PLO is stored with its recipient count,
									// and a new creator starts collecting the next chunk.
									startNewDDPart( null );
									if( mResumeSendingInfo != null )
									{
										mResumeSendingInfo.addRecipientChunk(
											identifier,
											mResumeSendingPLOCreator.getPLO(),
											duaIndexInChunk );
										mResumeSendingPLOCreator = new PLOCreator(false);
									}
									duaIndexInChunk = 0;
								}
							}
							
							if( recipientsDeliveryBatchHandler != null )
							{
								// The lambda fills the prepared insert statements for this
								// recipient's statistics row. The profile ID and the current
								// subscriber index are passed in, and the index is then advanced
								// for the next row.
								recipientsDeliveryBatchHandler.prepareRows(
									(	preparedStatements,
										containerSeqNo,
										listSeqNo,
										subscriberSeqNo,
										rowSubscriberIndex) ->
									{
										preparedStatements[0].setString( 
											JobDeliveryStatsTable.Col.JOB_ID.getJDBCIndex(), 
											mJob.getmID() );
										preparedStatements[0].setInt( 
											JobDeliveryStatsTable.Col.CONTENT_VARIANT_REF.getJDBCIndex(), 
											abSplitVariantQRefIfRestoreUndeliverable );
											
										preparedStatements[0].setInt( 
											JobDeliveryStatsTable.Col.CONTAINER_SEQ_NO.getJDBCIndex(), 
											containerSeqNo );
										preparedStatements[0].setInt( 
											JobDeliveryStatsTable.Col.LIST_SEQ_NO.getJDBCIndex(), 
											listSeqNo );
										preparedStatements[0].setLong( 
											JobDeliveryStatsTable.Col.SUBSCRIBER_SEQ_NO.getJDBCIndex(), 
											recipient instanceof SendableHostedRecipient ?
												((SendableHostedRecipient)recipient).getSubscriberSeqNo() :
												-1L );
														
										preparedStatements[0].setString( 
											JobDeliveryStatsTable.Col.LUI_PR_ID.getJDBCIndex(), 
											subscriberSeqNo != null ? subscriberSeqNo : "-1");
										preparedStatements[0].setInt( 
											JobDeliveryStatsTable.Col.SUBSCRIBER_INDEX.getJDBCIndex(), 
											rowSubscriberIndex );
															
										preparedStatements[0].setLong( 
											JobDeliveryStatsTable.Col.SEND_TIME.getJDBCIndex(), 
											sendTime );
										// The address is upper-cased here just as in the
										// duplicate-check query, so later checks can match this
										// row.
										preparedStatements[0].setString( 
											JobDeliveryStatsTable.Col.UEMAIL.getJDBCIndex(), 
											recipient.getAddress().toUpperCase() );
										preparedStatements[0].setBoolean( 
											JobDeliveryStatsTable.Col.BOUNCED.getJDBCIndex(), 
											false );
										// Without a profile inserter the profile-table index is
										// stored as SQL NULL.
										if( recipientProfileInserter == null )
											preparedStatements[0].setNull( 
												JobDeliveryStatsTable.Col.PROF_TAB_INDEX.getJDBCIndex(), 
												mainDBplugin.getTypeForSetNull(JDBCPluginDataType.INT) );
										else
											preparedStatements[0].setInt( 
												JobDeliveryStatsTable.Col.PROF_TAB_INDEX.getJDBCIndex(), 
												recipientProfileInserter.getTableIndex() );
										// A second statement exists only when bounce statistics
										// were requested and the source gave a container sequence
										// number.
										if( preparedStatements.length == 2 )
										{
											DBUtil.setLuiIDFromScope(
												mSendAuthorizer, 
												preparedStatements[1], 
												1, 
												2 );
											preparedStatements[1].setString( 3, mJob.getmID() );
											preparedStatements[1].setString( 4, recipient.getAddress().toUpperCase() );
											preparedStatements[1].setLong( 5, sendTime );
											preparedStatements[1].setBoolean( 6, false );
										}
									},
									profileID,
									subscriberIndex++ );
								recipientsDeliveryBatchHandler.processRow();
							}
							
							recipientCount++;

							// The first recipient logs a start message, then every 20000th logs
							// progress: for example after 20000 and 40000 recipients.
							if( processedCount++ == 0 )
								LUIMain.sLogger.log( mJob, "Starting to process recipients" );
							else if( processedCount % 20000 == 0 )
								LUIMain.sLogger.log( mJob, processedCount + " recipients processed, please wait..." );
						}
					}
						
					LUIMain.sLogger.log( mJob, processedCount + " recipients processed, done." + 
						" Duration: " + 
						CalendarUtil.getMillisAsHoursMinutesSecondsDotMillis( System.currentTimeMillis() - start ) );
					// A partly filled last chunk is finished and recorded. If the loop ended
					// exactly on a chunk boundary, the counter is 0 and the unused PLO creator is
					// closed instead.
					if( doStoreForResumeSending )
					{
						if( duaIndexInChunk > 0 )
						{
							String		identifier = finishDDPart();
							if( identifier == null )
								identifier = mJob.getmID() + (++chunkSequence);
							else
								mDDIdentifiersTO.add( identifier );
	
							if( mResumeSendingInfo != null )
								mResumeSendingInfo.addRecipientChunk(
									identifier, mResumeSendingPLOCreator.getPLO(), duaIndexInChunk	);
						}
						else
						{
							if( mResumeSendingInfo != null )
								mResumeSendingPLOCreator.close();
						}
					}
					// Restores transfer so that finishing the following part, which holds the To
					// header, reaches LISTSERV again.
					mTransferDDPartsToLISTSERV = true;

					// Rows still buffered in the last incomplete batch are written here.
					if( recipientsDeliveryBatchHandler != null )
						recipientsDeliveryBatchHandler.completeLeftoverBatch();
					
					// Hosted iterators report rejections per reason. A handled job adds the new
					// counts to its stored ones; for example, 3 stored plus 2 new gives 5.
					// Otherwise the new count replaces the stored one.
					if( recipientIterator instanceof HostedRecipientsIterator )
					{
						if( mMySender.getType().mForMailJob )
						{
							MailJob		mailJob = (MailJob)mJob;
							
							mValidRecipientsRejectedCount = 0;

							int		count;
							for( RejectionReason rejectionReason : RejectionReason.values() )
							{
								if( (count = 
										( (HostedRecipientsIterator)recipientIterator ).getRejectedRecipientsCount( rejectionReason )
									) > 0
								)
								{
									mValidRecipientsRejectedCount += count;

									int oldCount =
										mMySender.getType().mForHandledJob ?
											mailJob.getRejectedRecipientsCount(rejectionReason)
											:
											0;

									mailJob.setRejectedRecipientsCount(rejectionReason, oldCount + count );
									LUIMain.sLogger.log( mJob, mSendAuthorizer, rejectionReason.getLogMessage( count ) );
								}
							}
						}
					}
					else
					{
						// For other iterators only suppression-list rejections are counted; with
						// no suppressions mValidRecipientsRejectedCount keeps its previous value.
						if( suppressedRecipientsCount > 0 && mMySender.getType().mForMailJob )
						{
							mValidRecipientsRejectedCount = suppressedRecipientsCount;

							if( suppressedRecipientsCount > 0 )
							{
								MailJob mailJob = (MailJob)mJob;

								int oldCount =
									mMySender.getType().mForHandledJob ?
										mailJob.getRejectedRecipientsCount( RejectionReason.ADDRESS_SUPPRESSED )
										:
										0;

								mailJob.setRejectedRecipientsCount(
										RejectionReason.ADDRESS_SUPPRESSED,
										oldCount + suppressedRecipientsCount );
								LUIMain.sLogger.log( 
									mJob, mSendAuthorizer, RejectionReason.ADDRESS_SUPPRESSED.getLogMessage( suppressedRecipientsCount ) );
							}
						}
					}
					
					return recipientCount;
				}
			}
			finally
			{
				// Both closes run even after a failure or early return; their own exceptions are
				// discarded so they cannot hide the original outcome.
				try
				{
					recipientIterator.close();
				}
				catch (Exception e) {}//silently ignore

				try
				{
					if( recipientsDeliveryBatchHandler != null )
						recipientsDeliveryBatchHandler.close();
				}
				catch (Exception e) {}//silently ignore
			}
		}
		catch( UnsupportedEncodingException
			   |
			   SQLException	e )
		{
			// Encoding and SQL failures from anywhere in the write are reported as one internal
			// server error.
			throw new InternalServerException("Unable to write list recipients", e);
		}
	}
	
	private void appendMergeValue(
		StringBuilder						mergeData,
		String								mergeField,
		String								mergeFieldValue
	)
		throws 	ListservConnection.ListservIOException, 
				IOException, 
				ListservConnection.NoListservDefinedException
	{
		// Values are quote-escaped, so a value can contain quotes and backslashes without ending
		// the field.
		mergeData
			.append( mergeField )
			.append( "=\"" )
			.append( quoteEscape( mergeFieldValue ) )
			.append( "\" " );
		
		// The record is flushed only after a whole name="value" pair is added, so pairs are never
		// split; for example, 790 characters plus a 30-character pair gives 820, which is written
		// out and reset to "*XDFN ".
		if( mergeData.length() > 800 )
		{
			writeToDD( mergeData.toString(), mMySender.getmMessage().getmCharset(), true );
			mergeData.replace( 0, mergeData.length(), "*XDFN " );
		}
	}
	
	/**
	 * Creates a batch handler inserting rows into the JobDeliveryStatsTable and,
	 * if bounce statistics are to be processed and the source is a hosted
	 * object, also into the BounceStatisticsTable.
	 */
	private RecipientsDeliveryBatchHandler getRecipientsDeliveryBatchHandler(
		RecipientsSource						source,
		boolean									processBounceStatistics)
	throws
		SQLException, 
		HostedListBase.ListNotFoundException, 
		InternalServerException,
		ListContainer.DatasetNotFoundException,
		JobResponseRecipients.OriginalJobDeletedException
	{
		// Both sequence numbers stay -1 for sources that are not hosted objects, which also
		// switches off the bounce-statistics statement below.
		int		containerSeqNo = -1;
		int		listSeqNo      = -1;
		
		if( source instanceof HostedObjectRecipientsSource &&
			source.isHostedObjectSource() )
		{
			HostedObjectRecipientsSource	source2 =
				(HostedObjectRecipientsSource)source;
		
			HostedListBase	list =
				source2.getHostedList(mSendAuthorizer);
			
			// A hosted list supplies both container and list sequence numbers; a bare container
			// supplies only its own, leaving the list number at -1. Non-numeric values would fail
			// in parseInt.
			if( list != null )
			{
				String		listContainerSeqNo =
					list.getListContainerSeqNo(); 
				
				assert listContainerSeqNo != null;
				
				containerSeqNo = Integer.parseInt( listContainerSeqNo );
				listSeqNo      = Integer.parseInt(list.getmSeqNo());
			}
			else
			{
				ListContainer		container =
					source2.getListContainer(mSendAuthorizer);
			
				String		listContainerSeqNo =
					container.getSeqNo(); 
				
				assert listContainerSeqNo != null;
				
				containerSeqNo = Integer.parseInt( listContainerSeqNo );
			}
		}

		// The delivery-statistics insert is always prepared; the bounce-statistics insert only
		// when requested and a container sequence number was found.
		return
			new RecipientsDeliveryBatchHandler()
				.prepare(
					containerSeqNo, 
					listSeqNo, 
					( connection ) ->
					{
						return
							connection.prepareStatement( 
								JobDeliveryStatsTable.get().getTableDefinition().getInsertSQL() ); 
					},
					processBounceStatistics && containerSeqNo != -1 ?
						( connection ) ->
						{
							return
								connection.prepareStatement( 
									BounceStatisticsTable.get().getTableDefinition().getInsertSQL() ); 
						}
						:
						null, 
					100, 
					100 );
	}

	/**
	 * In case of staggered job delivery, no parts are
	 * written to listserv.
	 */
	@Override
	public String finishDDPart() 
		throws ListservConnection.ListservIOException, ListservConnection.NoListservDefinedException, IOException
	{
		// The buffer is always copied into the resume PLO first, so a chunk's content is kept even
		// when the part is not transferred.
		writeTCPGUIBufferToPLO();
		if( mTransferDDPartsToLISTSERV )
			return super.finishDDPart();
		else
			return null;
	}

	private void writeTCPGUIBufferToPLO()
		throws IOException
	{
		writeBufferToPLO( mResumeSendingPLOCreator );
	}
	
	@Override
	public boolean hasResumeSendingInfo()
	{
		return mResumeSendingInfo != null;
	}
	@Override
	public ResumeSendingInfo getmResumeSendingInfo()
	{
		return mResumeSendingInfo;
	}
	
	/**
	 * Order matters: the current PLO becomes the mail content, then the info is attached to the
	 * job and marked complete before the job is stored.
	 */
	@Override
	public void completeResumeSendingInfoAndSetIntoJob()
		throws ZXObjectStoreException
	{
		mResumeSendingInfo.setMailContent( mResumeSendingPLOCreator.getPLO() );
		((MailJob)mJob).setmResumeSendingInfo( mResumeSendingInfo );
		mResumeSendingInfo.setComplete();
		((MailJob)mJob).store();
	}
	
	@Override
	public void deleteResumeSendingInfo()
	{
		// Dropping the reference makes hasResumeSendingInfo report false from then on.
		mResumeSendingInfo = null;
	}
	
	@Override
	public boolean hasStaggeredSendingSettings()
	{
		return mStaggeredSendingSettings != null;
	}
	/**
	 * Valid only when hasStaggeredSendingSettings is true; otherwise the settings are null.
	 */
	@Override
	public int getStaggeredWaitTime()
	{
		return mStaggeredSendingSettings.mWaitingTime;
	}
			
	/**
	 * A backslash is put before every quote and backslash, so a"b\c becomes a\"b\\c; values with
	 * neither character are returned unchanged.
	 */
	private static String quoteEscape(String value)
	{
		if( value.indexOf('\"') == -1 && value.indexOf('\\') == -1 )
			return value;

		final StringBuilder	builder = new StringBuilder();
		final int size = value.length();
		char	ch;
		for( int i = 0; i < size; i++ )
		{
			ch = value.charAt( i );
			if( ch == '\"' || ch == '\\' )
				builder.append( '\\' );
			builder.append( ch );
		}
		
		return builder.toString();
	}
	
	/**
	 * Hands out each integer once, in random order within blocks of 1000: the values 0 to 999 come
	 * in shuffled order, then 1000 to 1999, and so on.
	 */
	private static class UniqueIDGenerator
	{
		private final LinkedList<Integer>
			mIdList = new LinkedList<Integer>();
		private int 	mCurrentBlockId;

		private final Random
			mRandom = new Random();
		
		private UniqueIDGenerator()
		{
			init();
		}
		
		private void init()
		{
			// The block number times 1000 gives the first value, so block 2 refills the list with
			// 2000 to 2999.
			final int	start = mCurrentBlockId * 1000;
			for( int i = 0; i < 1000; i++ )
				mIdList.add( Integer.valueOf( start + i ) );
		}
		
		public int getNextID()
		{
			// Removing a random index both picks the ID and guarantees it cannot be handed out
			// again.
			final Integer id =
					mIdList.remove(mRandom.nextInt(mIdList.size()));
			// Refilling as soon as the list empties keeps it non-empty, which the next call's
			// random index needs.
			if( mIdList.isEmpty() )
			{
				mCurrentBlockId++;
				init();
			}
			
			return id;
		}
		
	}
}
