/*
 * Shared state for unsubscribe forms: a trimmed address and the subscriber sequence number that
 * subclasses set during validation, where -1 means no subscriber. The subscription checks return
 * false on -1 without querying, otherwise ask the list or container over an internal connection,
 * and wrap SQL failures in InternalServerException. isSameSubscriber and validateSubscriberInfo
 * both require address and sequence number to match a SubscriberInfo; the latter reads it from the
 * session and rejects a mismatch with InvalidUsageException.
 */
package com.mitevik.lui.hosted.subs.form;

import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.action.SubscriberInfo;

import java.sql.SQLException;

import javax.servlet.http.HttpSession;

public class UnsubscribeBaseForm extends ListBaseForm
{
	protected String mAddress;

	protected long mSubscriberSeqNo;


	public UnsubscribeBaseForm(HostedListBase iList)
	{
		super(iList);
	}

	public String getmAddress()
	{
		return mAddress;
	}

	public void setmAddress(String iAddress)
	{
		mAddress = iAddress;
		if (mAddress != null)
		{
			mAddress = mAddress.trim();
		}
	}

	public long getmSubscriberSeqNo()
	{
		return mSubscriberSeqNo;
	}

	public boolean isSubscribedToList(HostedListBase iList)
		throws InternalServerException
	{
		try
		{
			// The && stops at -1, so no database lookup happens for an unknown subscriber.
			return mSubscriberSeqNo != -1 && iList.isSubscribed(mSubscriberSeqNo,
																DummyConnection.GET_INTERNAL_CONNECTION);
		}
		catch (SQLException ex)
		{
			throw new InternalServerException("Error getting subscription state",
											  ex);
		}
	}

	public boolean isSubscribedToAnyList(ListContainer iContainer)
		throws InternalServerException
	{
		try
		{
			return mSubscriberSeqNo != -1 &&
				   iContainer.isSubscribedToAnyList(mSubscriberSeqNo,
													DummyConnection.GET_INTERNAL_CONNECTION);
		}
		catch (SQLException ex)
		{
			throw new InternalServerException("Error getting subscription state",
											  ex);
		}
	}

	public boolean isSameSubscriber(SubscriberInfo iInfo)
	{
		return mAddress.equals(iInfo.mAddress) &&
			   mSubscriberSeqNo == iInfo.mSeqNo;
	}

	public void validateSubscriberInfo(HttpSession iSession)
		throws InvalidUsageException
	{
		SubscriberInfo info = (SubscriberInfo)LUIMain.getFromSessionSafely(iSession,
																		   SubscriberInfo.SESSION_KEY);

		// Both values must match exactly, and the address comparison is case-sensitive.
		if (mAddress.equals(info.mAddress) &&
			mSubscriberSeqNo == info.mSeqNo)
		{
			return;
		}

		throw new InvalidUsageException();
	}
}
