/*
 * Renders a repeat block once for each list shown under the member area's currently selected tree
 * node. writeContent gathers the visible lists and stores a RepeatInfo holding an iterator over
 * them in the HTTP session. It then hands the repeat content, prepared by defineReplacement in the
 * base class, to the block tag once per list, and nextRepeatStep advances the stored iterator. The
 * session entry is the only link between the two methods, so writeContent must run before any
 * nextRepeatStep in the same session.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.form.MemberAreaCustomizationStatus;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListWarehouseTreeNodeContent;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.action.AreaAction;
import com.mitevik.lui.hosted.subs.action.DisplayPageAction;
import com.mitevik.lui.hosted.subs.action.LoginAction;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * SESSION_KEY concatenates a Class, whose string form is "class " plus the fully qualified name,
 * with "#SESSION". The two unsubscribe repeats store their state under this same key, so a session
 * holds only one list-repeat cursor at a time.
 */
public class RepeatPlaceholderLists extends RepeatPlaceholderBase
{public static final String SESSION_KEY = RepeatPlaceholderLists.class + "#SESSION";

/**
 * Per-session cursor over the lists to repeat. The current value stays null until the first
 * nextRepeatStep, and each later call moves it to the next list.
 */
public static class RepeatInfo
{
	private Iterator<HostedListBase> mListIterator;
	private HostedListBase mCurrentRepeatValue;
	
	public RepeatInfo(Iterator<HostedListBase> listIterator)
		{mListIterator = listIterator;}
	
	/**
	 * Calling this more times than the iterator has elements throws NoSuchElementException from
	 * Iterator.next.
	 */
	public void nextRepeatStep()
		{mCurrentRepeatValue = mListIterator.next();}
	
	public HostedListBase getmCurrentRepeatValue()
		{return mCurrentRepeatValue;}	
}
	
public RepeatPlaceholderLists (String name, boolean isContainerLevel, String defaultStyle, boolean isBlockLevel, BlockTagBase blockTag)
	{super(name, isContainerLevel, defaultStyle, isBlockLevel, blockTag);}

/**
 * The list set comes only from the direct children of the selected area node, not from deeper
 * descendants. An area with no visible lists writes nothing.
 */
public void writeContent(JspWriter out, PageBlockContentResolverBase pWriter, ListContainer container, CustomizationId signupAreaCid, PageContext pageContext, Hashtable<String, PlaceholderBase> foundPlaceholders)
	throws JspException, IOException, InternalServerException
{
	HttpSession session = pageContext.getSession();
	LinkedList<HostedListBase> visibleLists = new LinkedList<HostedListBase>();

	try
	{
		TreeViewTree tree = container.getmTree();
		// Falls back to the tree root when no area node has been selected in this session.
		String currentAreaNodeSeqNo = (String)session.getAttribute(AreaAction.SELECTED_NODE_SEQ_NO_SESSION_KEY);
		if (currentAreaNodeSeqNo == null)
			currentAreaNodeSeqNo = tree.getmRootSeqNo();
	
		long subscrSeqNo = LoginAction.getSubscriberSeqNoForContainer(session, container);
		// A non-null customization status switches to the second rule set below, which asks the
		// status instead of the list itself.
		MemberAreaCustomizationStatus customizationStatus = (MemberAreaCustomizationStatus)DisplayPageAction.getCustomizationStatus(pageContext.getRequest());
		
		for (Iterator<?> childIter = tree.getChildSeqNos(currentAreaNodeSeqNo); childIter.hasNext(); )
		{
			TreeViewNodeContent child = tree.getNodeContent((String)childIter.next());
			// Children that are not list nodes are skipped.
			if (child instanceof HostedListWarehouseTreeNodeContent)
			{
				HostedListBase listBase = container.getHostedList(((HostedListWarehouseTreeNodeContent)child).getListSeqNo());
				// Without a status, a list must exist and be open for subscribers. A restricted
				// list is then shown only if this subscriber is already on it, checked through the
				// internal connection.
				if (customizationStatus == null)
				{
					if ((listBase != null) && listBase.ismOpenForSubscribers())
					{
						if (!listBase.ismRestrictedToSubscribedUsers())
							visibleLists.add(listBase);	// TBD: Show only if user is already subscribed?
						else if (listBase.isSubscribed(subscrSeqNo, DummyConnection.GET_INTERNAL_CONNECTION))
							visibleLists.add(listBase);
					}
				}
				else if ((listBase != null) && (!customizationStatus.isRestrictedToSubscribedUsers(listBase) || customizationStatus.isSubscribedToList(listBase)))
					 visibleLists.add(listBase);
			}
		}
	}
		catch (TreeViewTree.NodeNotFoundException except)
			{throw new JspException("Unable to find node in container tree", except);}
		catch (InternalServerException except)
			{throw new JspException("Unable to get linked LISTSERV list from container", except);}
		catch (SQLException except)
			{throw new JspException("Unable to determine actual subscribe state", except);}
	
	// Stored before writing so that nextRepeatStep can find the iterator while the passes are
	// written. A later call replaces the previous entry.
	session.setAttribute(SESSION_KEY, new RepeatInfo(visibleLists.iterator()));
	BlockContent newContent = new BlockContent(mRepeatContent, foundPlaceholders);
	// One pass per list: with three visible lists the block tag writes the same content three
	// times, and three nextRepeatStep calls step through them.
	for(int listIdx = 0; listIdx < visibleLists.size(); listIdx++)
		mBlockTag.writeContent(pWriter, newContent, container, signupAreaCid, pageContext);
}

/**
 * Expects the entry written by writeContent. Without it the lookup yields null and the call throws
 * NullPointerException.
 */
public void nextRepeatStep(PageContext pageContext)
{
	RepeatInfo repeatInfo = (RepeatInfo)pageContext.getSession().getAttribute(SESSION_KEY);
	repeatInfo.nextRepeatStep();
}

}
