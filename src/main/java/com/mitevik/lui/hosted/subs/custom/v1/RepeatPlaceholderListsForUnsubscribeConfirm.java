/*
 * Renders a repeat block once for each list shown on the unsubscribe confirmation page. Without a
 * member-area customization status, the lists are those whose ids the quickUnsubscribeForm session
 * attribute names, kept in the form's order. With a status, they are the lists, sorted by name,
 * that the status reports as subscribed. The lists go into a plain
 * RepeatPlaceholderLists.RepeatInfo under that class's SESSION_KEY, and the block is written once
 * per list. nextRepeatStep then advances the stored state one list at a time.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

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

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

public class RepeatPlaceholderListsForUnsubscribeConfirm extends RepeatPlaceholderBase
{
	public RepeatPlaceholderListsForUnsubscribeConfirm(String name, boolean required, String descriptionKey, boolean draftBlockContentResolverNeeded, BlockTagBase blockTag)
	{
		super(name, required, descriptionKey, draftBlockContentResolverNeeded, blockTag);
	}

	public void writeContent(JspWriter out, PageBlockContentResolverBase blockContentResolver, ListContainer listContainer,
							 CustomizationId customizationId, PageContext pageContext, Hashtable<String, PlaceholderBase> placeholders)
			throws JspException, IOException
	{
		try
		{
			final HttpSession session = pageContext.getSession();
			final LinkedList<HostedListBase> collectedLists = new LinkedList<>();

		    final ServletRequest request = pageContext.getRequest();
		    MemberAreaCustomizationStatus customizationStatus = (MemberAreaCustomizationStatus) DisplayPageAction.getCustomizationStatus(request);
			if (customizationStatus == null)
			{
				// The form is read from the session, so an earlier request of the unsubscribe flow
				// must have stored it under this name.
				final QuickUnsubscribeForm unsubscribeForm = (QuickUnsubscribeForm) session.getAttribute("quickUnsubscribeForm");
				final Iterator<String> listSeqNoIterator = unsubscribeForm.getListsToUnsubscribe();
				while (listSeqNoIterator.hasNext())
					collectedLists.add(listContainer.getList(new CustomizationId(listSeqNoIterator.next())));
			} else {
				final Iterator<HostedListBase> listIterator = listContainer.getListsSortedByName();
				while (listIterator.hasNext())
				{
					final HostedListBase list = listIterator.next();
					if (customizationStatus.isSubscribedToList(list))
						collectedLists.add(list);
				}
			}

			// This overwrites whatever an earlier repeat stored under the key shared with
			// RepeatPlaceholderLists.
			session.setAttribute(RepeatPlaceholderLists.SESSION_KEY,
					new RepeatPlaceholderLists.RepeatInfo(collectedLists.iterator()));
			final BlockContent blockContent = new BlockContent(mRepeatContent, placeholders);
			// The copy count equals the number of collected lists, which is also how many elements
			// the stored iterator yields.
			for (int i = 0; i < collectedLists.size(); i++)
				mBlockTag.writeContent(blockContentResolver, blockContent, listContainer, customizationId, pageContext);
		}
		catch (InternalServerException | CustomizationId.InvalidFullListIdException e)
		{
			// Lookup failures and invalid list ids are reported as one JspException with the
			// original cause attached.
			throw new JspException("Unable to create list for unsubscribe confirmation", e);
		}
	}

	public void nextRepeatStep(PageContext pageContext)
	{
		// Casting to the base RepeatInfo also accepts an UnsubsRepeatInfo, since that class
		// extends it.
		RepeatPlaceholderLists.RepeatInfo repeatInfo = (RepeatPlaceholderLists.RepeatInfo)
				pageContext.getSession().getAttribute(RepeatPlaceholderLists.SESSION_KEY);
		repeatInfo.nextRepeatStep();
	}
}
