/*
 * Renders a repeat block once for each list a subscriber may unsubscribe from, in the container's
 * name order. writeContent identifies the subscriber from the request's address and val
 * parameters, or defers to the customization status when one is present. It collects the matching
 * lists over one database connection and stores an UnsubsRepeatInfo under the session key used by
 * RepeatPlaceholderLists, which nextRepeatStep advances. Besides the current list, the stored info
 * carries the subscriber seq no and a zero-based index of the current pass.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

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
/**
 * Adds the subscriber seq no and a pass counter to the list cursor. The counter starts at -1 so
 * that the first step makes it 0; after three steps over three lists it is 2.
 */
public static class UnsubsRepeatInfo extends RepeatPlaceholderLists.RepeatInfo
{
	private long mSubscriberSeqNo;
	private int mCurrentRepeatIndex;
	
	public UnsubsRepeatInfo(Iterator<HostedListBase> listIterator, long seqNo)
	{
		super(listIterator);
		mSubscriberSeqNo = seqNo;
		mCurrentRepeatIndex = -1;
	}
	
	public void nextRepeatStep()
	{
		super.nextRepeatStep();
		mCurrentRepeatIndex++;
	}
	
	public long getmSubscriberSeqNo()
		{return mSubscriberSeqNo;}
	
	public int getmCurrentRepeatIndex()
		{return mCurrentRepeatIndex;}
}
	
public RepeatPlaceholderListsForUnsubscribe (String name, boolean isContainerLevel, String defaultStyle, boolean isBlockLevel, BlockTagBase blockTag)
	{super(name, isContainerLevel, defaultStyle, isBlockLevel, blockTag);}

public void writeContent(JspWriter out, PageBlockContentResolverBase pWriter, ListContainer container, CustomizationId signupAreaCid, PageContext pageContext, Hashtable<String, PlaceholderBase> foundPlaceholders)
	throws JspException, IOException, InternalServerException
{
	HttpSession session = pageContext.getSession();
	// -1 means the seq no is not yet determined. -2 is set when val equals the literal below, and
	// it later lets every list through.
	long subscrSeqNo = -1;
	LinkedList<HostedListBase> visibleLists = new LinkedList<HostedListBase>();
	
	ServletRequest request = pageContext.getRequest();
	MemberAreaCustomizationStatus customizationStatus = (MemberAreaCustomizationStatus)DisplayPageAction.getCustomizationStatus(request);

	// Try-with-resources closes the connection once the lists are collected, before any content is
	// written.
	try (Connection db = LUIMain.getMainDBConnection())
	{
		// Without a customization status both parameters are required. If either is missing, the
		// seq no stays -1 and rendering stops with a JspException, which the handler below does
		// not catch.
		if (customizationStatus == null)
		{
			String address = request.getParameter("address");
			String sysPwd = request.getParameter("val");
			if ((address != null) && (sysPwd != null))
				subscrSeqNo = sysPwd.equals("SYS_PASSWD") ? -2 : container.getMemberInfo(address, db, true).getSeqNo();
			if (subscrSeqNo == -1)
				throw new JspException("Could not determine subscriber seq no for given address and sys-pw");
		}
		
		for (Iterator<HostedListBase> listIter = container.getListsSortedByName(); listIter.hasNext(); )
		{
			HostedListBase listBase = listIter.next();
			if (customizationStatus == null)
			{
				// Any negative seq no here is -2, since -1 was rejected above, so all lists are
				// shown. Otherwise only lists the subscriber is on are shown, checked over the
				// shared connection.
				if (subscrSeqNo < 0)
					visibleLists.add(listBase);
				else if ((listBase != null) && listBase.isSubscribed(subscrSeqNo, db))
					visibleLists.add(listBase);
			}
			else
			{
				// With a customization status the subscriber seq no stays -1 and the status alone
				// decides.
				if (customizationStatus.isSubscribedToList(listBase))
					visibleLists.add(listBase);
			}
		}
	}
		catch (SQLException | InternalServerException except)
			{throw new JspException("Unable to determine subscribed lists: " + Util.getStackTrace(except), except);}
	
	// Replaces any RepeatInfo left under this key by the other list repeats.
	session.setAttribute(RepeatPlaceholderLists.SESSION_KEY, new UnsubsRepeatInfo(visibleLists.iterator(), subscrSeqNo));
	BlockContent newContent = new BlockContent(mRepeatContent, foundPlaceholders);
	for(int listIdx = 0; listIdx < visibleLists.size(); listIdx++)
		mBlockTag.writeContent(pWriter, newContent, container, signupAreaCid, pageContext);
}

/**
 * The cast requires the entry to be an UnsubsRepeatInfo, so this only works after this class's
 * writeContent has run in the session.
 */
public void nextRepeatStep(PageContext pageContext)
{
	UnsubsRepeatInfo repeatInfo = (UnsubsRepeatInfo)pageContext.getSession().getAttribute(RepeatPlaceholderLists.SESSION_KEY);
	repeatInfo.nextRepeatStep();
}

}
