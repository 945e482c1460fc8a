/*
 * Renders a repeat block once for each hosted list an unsubscribe page shows, and passes the state
 * of each step to nested content through the HTTP session. writeContent picks the lists in one of
 * two ways. If there is a member-area customization status, it asks that status which lists are
 * subscribed. If there is none, it uses the request's address and val parameters and checks each
 * list against the database. It then stores an UnsubsRepeatInfo under
 * RepeatPlaceholderLists.SESSION_KEY and writes the block once per collected list. nextRepeatStep
 * reads that same session attribute, so writeContent must have stored it first.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.form.MemberAreaCustomizationStatus;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.action.DisplayPageAction;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

public class RepeatPlaceholderListsForUnsubscribe extends RepeatPlaceholderBase
{
	public RepeatPlaceholderListsForUnsubscribe(
			String name,
			boolean required,
			String descriptionKey,
			boolean draftBlockContentResolverNeeded,
			BlockTagBase blockTag)
	{
		super(name, required, descriptionKey, draftBlockContentResolverNeeded, blockTag);
	}

	public void writeContent(
			JspWriter out,
			PageBlockContentResolverBase blockContentResolver,
			ListContainer listContainer,
			CustomizationId customizationId,
			PageContext pageContext,
			Hashtable<String, PlaceholderBase> placeholders) throws JspException, IOException, InternalServerException
	{
		final HttpSession lSession = pageContext.getSession();

		// -1 means not yet determined, and -2 marks a request whose val is the literal SYS_PASSWD.
		// Otherwise the field holds the seq no returned by the member lookup for the address.
		long lSubscriberSeqNo = -1;
		final LinkedList<HostedListBase> lSubscribedLists = new LinkedList<>();

		final ServletRequest lReq = pageContext.getRequest();
		// A null status selects the request-parameter path below. A non-null status decides
		// membership alone and ignores both parameters.
		MemberAreaCustomizationStatus lCustomizationStatus = (MemberAreaCustomizationStatus) DisplayPageAction.getCustomizationStatus(lReq);

		// Try-with-resources closes the connection on every exit, including the JspException
		// thrown below when no seq no is found, since that exception is not caught here.
		try(Connection lCon = LUIMain.getMainDBConnection())
		{
			if (lCustomizationStatus == null)
			{
				final String lAddress = lReq.getParameter("address");
				final String lVal = lReq.getParameter("val");
				// Both parameters must be present. If either is null the seq no stays -1 and the
				// check below aborts rendering.
				if (lAddress != null && lVal != null)
					if (lVal.equals("SYS_PASSWD"))
						lSubscriberSeqNo = -2;
					else
						lSubscriberSeqNo = listContainer.getMemberInfo(lAddress, lCon, true).getSeqNo();
				if (lSubscriberSeqNo == -1)
					throw new JspException("Could not determine subscriber seq no for given address and sys-pw");
			}

			// The lists arrive sorted by name, so the repeat steps follow that order.
			final Iterator<HostedListBase> lListIterator = listContainer.getListsSortedByName();
			while (lListIterator.hasNext())
			{
				HostedListBase lList = lListIterator.next();
				if (lCustomizationStatus == null)
				{
					// Any negative value reaching this point is -2, because -1 already threw. So
					// with SYS_PASSWD every list is collected without a database check; for
					// example, three lists give three repeat steps.
					if (lSubscriberSeqNo < 0)
						lSubscribedLists.add(lList);
					else if (lList != null && lList.isSubscribed(lSubscriberSeqNo, lCon))
						lSubscribedLists.add(lList);
				} else {
					if (lCustomizationStatus.isSubscribedToList(lList))
						lSubscribedLists.add(lList);
				}
			}
		}
		catch (SQLException | InternalServerException e)
		{
			// Both database and lookup failures become a JspException whose message carries the
			// stack trace text and whose cause is kept.
			throw new JspException("Unable to determine subscribed lists: " + Util.getStackTrace(e), e);
		}

		// The iterator is taken only after the list is complete. Writing the block size() times
		// matches the number of elements that iterator can yield; two subscribed lists give two
		// copies.
		lSession.setAttribute(RepeatPlaceholderLists.SESSION_KEY, new UnsubsRepeatInfo(lSubscribedLists.iterator(), lSubscriberSeqNo));
		final BlockContent lBlockContent = new BlockContent(mRepeatContent, placeholders);
		for (int i = 0; i < lSubscribedLists.size(); i++)
			mBlockTag.writeContent(blockContentResolver, lBlockContent, listContainer, customizationId, pageContext);
	}

	/**
	 * The cast to UnsubsRepeatInfo requires that this class's writeContent, not another user of
	 * the same key, stored the current session value.
	 */
	public void nextRepeatStep(PageContext pageContext)
	{
		UnsubsRepeatInfo repeatInfo = (UnsubsRepeatInfo) pageContext.getSession().getAttribute(RepeatPlaceholderLists.SESSION_KEY);
		repeatInfo.nextRepeatStep();
	}

	public static class UnsubsRepeatInfo extends RepeatPlaceholderLists.RepeatInfo
	{
		private long mSubscriberSeqNo;
		private int mCurrentRepeatIndex;

		public UnsubsRepeatInfo(Iterator<HostedListBase> listIterator, long subscriberSeqNo)
		{
			super(listIterator);
			mSubscriberSeqNo = subscriberSeqNo;
			// Starting at -1 means the first nextRepeatStep sets the index to 0, the position of
			// the first list.
			mCurrentRepeatIndex = -1;
		}

		public void nextRepeatStep()
		{
			super.nextRepeatStep();
			mCurrentRepeatIndex++;
		}

		public long getmSubscriberSeqNo()
		{
			return mSubscriberSeqNo;
		}

		public int getmCurrentRepeatIndex()
		{
			return mCurrentRepeatIndex;
		}
	}
}
