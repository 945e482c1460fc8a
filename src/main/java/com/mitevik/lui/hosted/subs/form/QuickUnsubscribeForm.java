/*
 * Backs a one-step unsubscribe form carrying an address, a system password and an indexed,
 * possibly sparse set of list names. The indexed setter grows the backing vector on demand, and
 * getListsToUnsubscribe skips gaps and empty entries, so callers see only the lists actually
 * chosen. validatePassword asks the container to check the system password and stores the
 * resulting subscriber sequence number for the inherited subscription checks. An address that is
 * not in the container becomes a no-longer-subscribed message with the HTML-encoded address and
 * list name and a back URL.
 */
package com.mitevik.lui.hosted.subs.form;

import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.action.ListContainerBaseAction;
import com.mitevik.lui.hosted.subs.action.MessageDetails;
import com.mitevik.lui.hosted.subs.action.SubscriberActionException;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class QuickUnsubscribeForm extends UnsubscribeBaseForm
{
	public static final String NAME = "quickUnsubscribeForm";


	private String mSystemPassword;
	private Vector<String> mListsToUnsubscribe = new Vector<>();


	public QuickUnsubscribeForm()
	{
		super(null);
	}

	public String getmSystemPassword()
	{
		return mSystemPassword;
	}

	public void setmSystemPassword(String iSystemPassword)
	{
		mSystemPassword = iSystemPassword;
	}

	/**
	 * An index past the end or an unset slot yields "" instead of an exception; with two entries,
	 * index 5 returns "".
	 */
	public String getmListsToUnsubscribe(int i)
	{
		if (i >= mListsToUnsubscribe.size())
			return "";

		String result = mListsToUnsubscribe.elementAt(i);
		if (result == null)
			return "";

		return result;
	}

	public void setmListsToUnsubscribe(int i,
									   String iValue)
	{
		if (i >= mListsToUnsubscribe.size())
		{
			// setSize pads with nulls, so setting index 3 on an empty vector gives [null, null,
			// null, value].
			mListsToUnsubscribe.setSize(i + 1);
		}

		mListsToUnsubscribe.set(i,
								iValue);
	}

	public Iterator<String> getListsToUnsubscribe()
	{
		Vector<String> vectList = new Vector<>();

		for (String str : mListsToUnsubscribe)
		{
			// gaps left by setSize() are null
			if (str != null && !str.isEmpty())
			{
				vectList.add(str);
			}
		}

		// The iterator runs over a new vector, so removing through it leaves the form's entries
		// untouched.
		return vectList.iterator();
	}

	public void validatePassword(
		ListContainer iContainer,
		HttpServletRequest iRequest)
		throws InternalServerException,
			   SubscriberActionException
	{
		try
		{
			mSubscriberSeqNo = iContainer.verifySystemPassword(mAddress,
															   mSystemPassword,
															   DummyConnection.GET_INTERNAL_CONNECTION);
		}
		catch (HostedUtil.ZXAddressNotInContainer ex)
		{
			throw new SubscriberActionException(
				new MessageDetails(MessageDetails.NO_LONGER_SUBSCRIBED,
								   new String[]{
									   Util.encodeHTMLString(ex.mAddress),
									   Util.encodeHTMLString(iContainer.getListOrGroupNameForDisplay())
								   },
								   ListContainerBaseAction.getBackURL(iRequest,
																	  iContainer)));
		}
		catch (SQLException ex)
		{
			throw new InternalServerException("Error verifying system password of member",
											  ex);
		}
	}
}
