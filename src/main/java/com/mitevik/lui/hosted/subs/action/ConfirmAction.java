/*
 * Completes a double-opt-in confirmation. It loads the pending entry by its ID, then locks the
 * entry's container and confirms the subscriber in it. If the entry carries list sequence numbers,
 * the address is also removed from the unsubscribed and bounced records in ListGuardTable, and a
 * welcome mail is sent for each list that can be resolved. Each outcome becomes a ZConfirmMessage,
 * which ConfirmActionBase stores and forwards. Expected failures become message details; database
 * errors are rethrown as InternalServerException.
 */
package com.mitevik.lui.hosted.subs.action;

import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.ListGuardTable;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.PendingDoubleOptinConfirmationsTableTask;
import com.mitevik.lui.hosted.model.ZFullPendingConfirmationInfo;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.res.LUIResources;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class ConfirmAction extends ConfirmActionBase
{    
	/**
	 * Reads the entry from the pending double-opt-in table through its singleton task, using the
	 * connection ConfirmActionBase opened.
	 */
	@Override
	protected ZFullPendingConfirmationInfo getConfirmInfo(String pID, Connection pConnection) 
	throws SQLException, InternalServerException
	{
		return PendingDoubleOptinConfirmationsTableTask.getInstance().getConfirmationEntryForID(pID,pConnection);
	}    

	/**
	 * Cases are checked in a fixed order: no container, deleted container, conversion block,
	 * suppression list, unknown subscriber, already confirmed, then success by number of list
	 * sequence numbers (none, one, several). A message carries a list only where the reply should
	 * point at that list.
	 */
	@Override
	protected ZConfirmMessage handleConfirmForContainer(
			String pID,
			ZFullPendingConfirmationInfo pInfo, 
			String pRemoteAddress,
			HttpServletRequest pRequest,
			ActionMapping pMapping
			) 
	throws InternalServerException
	{

		// With no container, the message also has no container, so the message page is reached
		// without container context.
		if (pInfo.mContainer == null)
		{
			return new ZConfirmMessage(null,null,MessageDetails.CONFIRMATION_DATA_NOT_FOUND_DETAILS);
		}

		
		// The owner scope is used again for the deleted-entry check and for clearing bounced
		// addresses.
		CacheScope lScope = pInfo.mContainer.getmOwner();
		User.determineRunModeIfNecessary(lScope);        
		// Both locks are released at the end of this block in reverse order, so the database write
		// lock goes before the container read lock; every return below passes through here.
		try (Sync.Lock containerLock = Sync.getReadLock(pInfo.mContainer);
				Sync.Lock containerDBLock = pInfo.mContainer.getDatabaseWriteLock())
		{
			// Read before the checks so that the conversion and error messages can name the list;
			// it may be null.
			HostedListBase lList = pInfo.getSingleConfirmedList();      
			LUIResources lBundle = LUIMain.getBundle(pRequest.getSession());

			// A container already removed from the cache is reported as not found, and no
			// confirmation runs against it.
			if (LUIMain.getListContainerCache().isEntryDeleted(lScope,pInfo.mContainer))
			{
				return new ZConfirmMessage(null, null,MessageDetails.CONFIRMATION_DATA_NOT_FOUND_DETAILS);			
			}
			else if (pInfo.mContainer.noAccessBecauseOfConversionOfContainerOrList())
			{
				return new ZConfirmMessage(pInfo.mContainer,lList,MessageDetails.CONFIRMATION_NOT_POSSIBLE_BECAUSE_OF_CONVERSION_DETAILS);
			}

			ListContainer.ZConfirmationResult lRes;
			// The stored address is sent to the container unchanged, but is always HTML-encoded
			// when it is placed in a message.
			String lEMailAddressForDisplay = pInfo.mGeneralInfo.mEMailAddress;
			try
			{
				// Passes the request's remote address and user-agent header, plus
				// DummyConnection.GET_INTERNAL_CONNECTION instead of an opened connection.
				lRes = pInfo.mContainer.confirmCandidateOrAddressChange(
						pInfo.mGeneralInfo.mSubscriberSeqNo,
						lEMailAddressForDisplay,
						pInfo.mGeneralInfo.mForwardToFriendConversionData,
						pID,
						pRequest.getRemoteAddr(),
						pRequest.getHeader("user-agent"),
						DummyConnection.GET_INTERNAL_CONNECTION
						);
			}
			catch (HostedUtil.ZXAddressOnSuppressionListException e)
			{
				return new ZConfirmMessage(pInfo.mContainer,lList,new MessageDetails(MessageDetails.CONFIRMATION_ADDRESS_ON_SUPPRESSION_LIST,new String[] {Util.encodeHTMLString(lEMailAddressForDisplay)}));
			}
			catch (HostedUtil.ZXSeqNoNotInContainer e)
			{
				return new ZConfirmMessage(pInfo.mContainer,lList,new MessageDetails(MessageDetails.CONFIRMATION_SUBSCRIBER_NOT_FOUND,new String[] {Util.encodeHTMLString(pInfo.mContainer.getListOrGroupNameForDisplay())}));
			}

			if (lRes.mWasAlreadyConfirmed)
			{
				return new ZConfirmMessage(pInfo.mContainer,lList,new MessageDetails(MessageDetails.CONFIRMATION_ADDRESS_CHANGE_OK,new String[] {Util.encodeHTMLString(pInfo.mContainer.getListOrGroupNameForDisplay()),Util.encodeHTMLString(lEMailAddressForDisplay)}));
			}

			// With no list sequence numbers (null or empty), confirming the container is the whole
			// job: no list records are changed and no welcome mail is sent.
			if (pInfo.mListSeqNos == null || pInfo.mListSeqNos.isEmpty())
			{
				// Simple double-optin confirmation.

				return new ZConfirmMessage(pInfo.mContainer,null,new MessageDetails(MessageDetails.CONFIRMATION_JOIN_OK,new String[] {Util.encodeHTMLString(pInfo.mContainer.getmName()),Util.encodeHTMLString(lEMailAddressForDisplay)}));
			}
			else if (pInfo.mListSeqNos.size() == 1)
			{
				// Single list confirmation.
				try (Connection connection = LUIMain.getMainDBConnection())
				{
					// Each delete is committed on its own, so cleanup already done stays in place
					// even if a later step throws.
					ListGuardTable.deleteBouncedEmailAddress(lScope,lEMailAddressForDisplay,connection);
					connection.commit();

					// For a single sequence number the list comes from getSingleConfirmedList; if
					// it is null, no welcome mail is sent and the lists-failed message is
					// returned.
					if (lList != null)
					{
						ListGuardTable.deleteUnsubscribedEmailAddress(lList,lEMailAddressForDisplay,connection);
						connection.commit();

						pInfo.mContainer.sendWelcomeMailNowInBackground(lEMailAddressForDisplay,lScope,lBundle,lList);

						ListGuardTable.deleteBouncedEmailAddress(lScope,lEMailAddressForDisplay,connection);
						connection.commit();

						// In MULTIPLE membership area mode the text also names the container.
						if (pInfo.mContainer.getMembershipAreaMode() != MembershipAreaMode.MULTIPLE)
						{
							return new ZConfirmMessage(pInfo.mContainer,lList,new MessageDetails(MessageDetails.CONFIRMATION_SINGLE_LIST_SUBSCRIBE_OK,new String[] {Util.encodeHTMLString(lList.getDisplayName()),Util.encodeHTMLString(lEMailAddressForDisplay)}));
						}
						else
						{
							return new ZConfirmMessage(pInfo.mContainer,lList,new MessageDetails(MessageDetails.CONFIRMATION_SINGLE_SUBSCRIBE_OK,new String[] {Util.encodeHTMLString(lList.getDisplayName()),Util.encodeHTMLString(lEMailAddressForDisplay),Util.encodeHTMLString(pInfo.mContainer.getmName())}));
						}
					}
					else
					{
						return new ZConfirmMessage(pInfo.mContainer, null,new MessageDetails(MessageDetails.CONFIRMATION_SUBSCRIBE_LISTS_FAILED,new String[] {Util.encodeHTMLString(pInfo.mContainer.getmName()),Util.encodeHTMLString(lEMailAddressForDisplay)}));
					}
				}
				catch (SQLException e) {
					// The caller logs this and shows the internal-error message.
					throw new InternalServerException("Unable confirm candidate",e);
				}                
			}
			else
			{
				// Multi subscribe confirmation.

				StringBuilder lOKListDisplayName = new StringBuilder();
				// Each sequence number is looked up in the container, and numbers that are not
				// found are skipped silently. Names are HTML-encoded before being joined with
				// "<br/>", so the joined text is passed on without a second encoding; for lists
				// "A" and "B&C" it becomes "A<br/>B&amp;C".
				try (Connection connection = LUIMain.getMainDBConnection())
				{
					for (int i=0;i<pInfo.mListSeqNos.size();i++)
					{
						String lOneListSeqNo = pInfo.mListSeqNos.elementAt(i);
						HostedListBase lOneList = pInfo.mContainer.getHostedList(lOneListSeqNo);
						if (lOneList != null)
						{
							if (lOKListDisplayName.length() > 0)
							{
								lOKListDisplayName.append("<br/>");
							}
							lOKListDisplayName.append(Util.encodeHTMLString(lOneList.getDisplayName()));

							ListGuardTable.deleteUnsubscribedEmailAddress(lOneList,lEMailAddressForDisplay,connection);
							connection.commit();

							pInfo.mContainer.sendWelcomeMailNowInBackground(lEMailAddressForDisplay,lScope,lBundle,lOneList);
						}
					}

					// Runs once after the loop for the whole scope, even if no list was found.
					ListGuardTable.deleteBouncedEmailAddress(lScope,lEMailAddressForDisplay,connection);
					connection.commit();
				}
				catch (SQLException e) {
					throw new InternalServerException("Unable to confirm candidate",e);
				}

				// Nothing resolved, so failure is reported even though the container confirmation
				// itself went through.
				if (lOKListDisplayName.length() == 0)
				{
					return new ZConfirmMessage(pInfo.mContainer, null,new MessageDetails(MessageDetails.CONFIRMATION_SUBSCRIBE_LISTS_FAILED,new String[] {Util.encodeHTMLString(pInfo.mContainer.getmName()),Util.encodeHTMLString(lEMailAddressForDisplay)}));
				}
				else
				{
					return new ZConfirmMessage(pInfo.mContainer, null,new MessageDetails(MessageDetails.CONFIRMATION_MULTI_SUBSCRIBE_OK,new String[] {lOKListDisplayName.toString(),Util.encodeHTMLString(lEMailAddressForDisplay),Util.encodeHTMLString(pInfo.mContainer.getmName())}));
				}
			}
		}

	}

}
