/*
 * Captures a change to a listserv list's subscriber options: new and previous topics, a reset
 * type, and new digest and archive states. apply rebuilds the list header on the in-memory object.
 * convertOptionsValueForSubscriber rewrites one subscriber's options value, either through the
 * caller's prepared statement or in the pending double opt-in confirmations. Both use the same
 * captured values, so one instance can serve the object conversion and every subscriber row.
 */
package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lui.hosted.model.PendingDoubleOptinConfirmationsTableTask;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class HostedListservListSubscriberOptionsUpdater implements Serializable
{
	private static final long serialVersionUID = 4548237902366637524L;

	private ListservListTopics mNewTopics;
	private ListservListTopics mPreviousTopics;
	private boolean mNewTopicsSubscribedByDefault;
	private ListservListSubscriberOptions.ResetType mOptionsResetType;
	private boolean mNewDigestState;
	private ListservListArchiveIntervalType mNewArchiveState;
	
	private String mContainerSeqNo;
	private String mListSeqNo;

	
	public HostedListservListSubscriberOptionsUpdater(ListservListTopics pNewTopics,
													  ListservListTopics pPreviousTopics,
													  boolean pNewTopicsSubscribedByDefault,
													  ListservListSubscriberOptions.ResetType pOptionsResetType,
													  boolean pNewDigestState,
													  ListservListArchiveIntervalType pNewArchiveState,
													  String pContainerSeqNo,
													  String pListSeqNo)
	{
		// Topics are kept as clones; null stays null, and both apply and
		// convertOptionsValueForSubscriber read it as "topics unchanged".
		this.mNewTopics = pNewTopics == null ? null : (ListservListTopics) pNewTopics.clone();
		this.mPreviousTopics = pPreviousTopics == null ? null : (ListservListTopics) pPreviousTopics.clone();
		this.mNewTopicsSubscribedByDefault = pNewTopicsSubscribedByDefault;
		this.mOptionsResetType = pOptionsResetType;
		this.mNewDigestState = pNewDigestState;
		this.mNewArchiveState = pNewArchiveState;
		
		this.mContainerSeqNo = pContainerSeqNo;
		this.mListSeqNo = pListSeqNo;
	}

	/**
	 * Applies the change to the given object in memory
	 * (but does not save anything to disk of couse).
	 */
	public void apply(com.mitevik.lui.hosted.model.it030.HostedObjectBase pObjectInMemory)
	{
		// The header is cloned at most once. If the reset type and the new topics are both null,
		// the list is left untouched.
		ListservListHeaderWrapper lNewHeader = null;
		
		// Update header if other changes made.
		if (mOptionsResetType != null)
		{
			// Digest and archive states are written only when a reset type is set; with a null
			// reset type they are ignored.
			lNewHeader = (ListservListHeaderWrapper) 
					((com.mitevik.lui.hosted.model.it030.HostedListservList)pObjectInMemory).getmListservListHeader().clone();
			
			lNewHeader.setmDigest(mNewDigestState);
			lNewHeader.setmArchiveIntervalType(mNewArchiveState);
		}
		
		// Update topics.
		if (mNewTopics != null)
		{
			if (lNewHeader == null)
			{
				lNewHeader = (ListservListHeaderWrapper) 
						((com.mitevik.lui.hosted.model.it030.HostedListservList)pObjectInMemory).getmListservListHeader().clone();
			}
			
			// Bit positions are refreshed on a fresh clone, so the stored mNewTopics stays as
			// captured for later calls.
			ListservListTopics lTopics = (ListservListTopics) mNewTopics.clone();
			lTopics.refreshTopicBitPositions();
			
			lNewHeader.setmListTopics(lTopics);
		}
		
		// Save new header
		if (lNewHeader != null)
		{
			((com.mitevik.lui.hosted.model.it030.HostedListservList)pObjectInMemory).convertObjectNewListservListHeader(lNewHeader);
		}
	}

	/**
	 * Expects pStatement to take the options value as parameter 1 and the user ID as parameter 2.
	 * A null current value means the options are looked up in the pending confirmations for this
	 * container and list; if none is pending either, nothing is written.
	 */
	protected void convertOptionsValueForSubscriber(long pUserID,
													String pCurrentOptionsValue,
													PreparedStatement pStatement,
													Connection pCon) throws SQLException
	{
		
		boolean lOptionsWereInDatabase = (pCurrentOptionsValue != null);
		
		if (! lOptionsWereInDatabase)
		{
			pCurrentOptionsValue = PendingDoubleOptinConfirmationsTableTask.getPendingOptionsValueForLISTSERVListSubscriber(
				pUserID,
				mContainerSeqNo,
				mListSeqNo,
				pCon);
			
			if (pCurrentOptionsValue == null)
			{
				// skip entirely - no options available in database and none pending
				return;
			}
		}
		
		ListservListSubscriberOptions lSubOptions = new ListservListSubscriberOptions(pCurrentOptionsValue);

		// Reset if so desired in the form.
		lSubOptions.reset(mOptionsResetType);

		// Copy topics.
		if (mNewTopics != null)
		{
			// The subscriber's current topics, the previous and new list topics, and the default
			// flag go to refreshTopics, and its result replaces the subscriber's topics.
			lSubOptions.setmTopics(ListservListTopics.refreshTopics(
							lSubOptions.getmTopics(),
							mNewTopics,
							mPreviousTopics,
							mNewTopicsSubscribedByDefault));
		}
		
		// The value is written back to where it came from: the user's row through the statement,
		// or the pending confirmation entry.
		if (lOptionsWereInDatabase)
		{
			pStatement.setString(1,
					lSubOptions.getOptionsValue());
			pStatement.setLong(2, pUserID);
			pStatement.executeUpdate();
		}
		else
		{
			PendingDoubleOptinConfirmationsTableTask.refreshLISTSERVOptionsForSubscriber(
				pUserID,
				mContainerSeqNo,
				mListSeqNo,
				lSubOptions.getOptionsValue(),
				pCon);
		}
	}
	
	/**
	 * Returns the stored clone itself, not a copy.
	 */
	public ListservListTopics getPreviousTopics()
	{
		return mPreviousTopics;
	}
	
	public ListservListTopics getNewTopics()
	{
		return mNewTopics;
	}
	
	public boolean isNewTopicsSubscribedByDefault()
	{
		return mNewTopicsSubscribedByDefault;
	}
}
