/*
 * Renders a repeat block once for each list being confirmed for unsubscribing. The lists come from
 * the quick unsubscribe form held in the session, or, when a customization status is present, from
 * the container's name-ordered lists that the status reports as subscribed. A plain
 * RepeatPlaceholderLists.RepeatInfo over them is stored under the shared session key for
 * nextRepeatStep to advance.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.form.MemberAreaCustomizationStatus;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.action.DisplayPageAction;
import com.mitevik.lui.hosted.subs.form.QuickUnsubscribeForm;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

public class RepeatPlaceholderListsForUnsubscribeConfirm extends RepeatPlaceholderBase
{
public RepeatPlaceholderListsForUnsubscribeConfirm (String name, boolean isContainerLevel, String defaultStyle, boolean isBlockLevel, BlockTagBase blockTag)
	{super(name, isContainerLevel, defaultStyle, isBlockLevel, blockTag);}
	
/**
 * Everything, including the block tag writes, runs inside one try. An InternalServerException from
 * any step therefore surfaces as a JspException, which is why this override does not declare it.
 */
public void writeContent(JspWriter out, PageBlockContentResolverBase pWriter, ListContainer container, CustomizationId signupAreaCid, PageContext pageContext, Hashtable<String, PlaceholderBase> foundPlaceholders)
	throws JspException, IOException
{
	try
	{
		HttpSession session = pageContext.getSession();
		LinkedList<HostedListBase> visibleLists = new LinkedList<HostedListBase>();
		
		MemberAreaCustomizationStatus customizationStatus = (MemberAreaCustomizationStatus)DisplayPageAction.getCustomizationStatus(pageContext.getRequest());
		if (customizationStatus == null)
		{	// Without a customization status, the list ids come from the quick unsubscribe form
			// Requires the form under this session attribute. The lists follow the form's order
			// and are not filtered again here.
			QuickUnsubscribeForm form = (QuickUnsubscribeForm)session.getAttribute("quickUnsubscribeForm");
			for (Iterator<?> listIdIter = form.getListsToUnsubscribe(); listIdIter.hasNext(); )
			{
				String listCid = (String)listIdIter.next();
				// Each entry is parsed as a full list id. A malformed one raises
				// InvalidFullListIdException and aborts the whole rendering.
				visibleLists.add(container.getList(new CustomizationId(listCid)));
			}
		}
		else
		{	// Otherwise, output the lists the customization status reports as subscribed
			for (Iterator<HostedListBase> listIter = container.getListsSortedByName(); listIter.hasNext(); )
			{
				HostedListBase listBase = listIter.next();
				if (customizationStatus.isSubscribedToList(listBase))
					visibleLists.add(listBase);
			}
		}
		
		session.setAttribute(RepeatPlaceholderLists.SESSION_KEY, new RepeatPlaceholderLists.RepeatInfo(visibleLists.iterator()));
		BlockContent newContent = new BlockContent(mRepeatContent, foundPlaceholders);
		// Writes one pass per collected list; an empty selection writes nothing.
		for(int listIdx = 0; listIdx < visibleLists.size(); listIdx++)
			mBlockTag.writeContent(pWriter, newContent, container, signupAreaCid, pageContext);
	}
		catch (InternalServerException | CustomizationId.InvalidFullListIdException except)
			{throw new JspException("Unable to create list for unsubscribe confirmation", except);}
}

/**
 * Works with any RepeatInfo under the shared key, including the unsubscribe subclass.
 */
public void nextRepeatStep(PageContext pageContext)
{
	RepeatPlaceholderLists.RepeatInfo repeatInfo = (RepeatPlaceholderLists.RepeatInfo)pageContext.getSession().getAttribute(RepeatPlaceholderLists.SESSION_KEY);
	repeatInfo.nextRepeatStep();
}

}
