/*
 * Renders a repeat block once for each direct child of the selected tree category whose node
 * content is a category. If the session has no selection, the root is used instead. writeContent
 * collects the qualifying child seq nos in the order getChildSeqNos returns them, stores an
 * iterator over them in a RepeatInfo under SESSION_KEY, and writes the block once per child.
 * nextRepeatStep advances that iterator so the current seq no can be read through
 * getmCurrentRepeatValue.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.action.AreaAction;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.model.it019.HostedObjectCategoryNodeContent;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

public class RepeatPlaceholderSubCategories extends RepeatPlaceholderBase
{
	public static final String SESSION_KEY = SubCategoryPlaceholder.class + "#SESSION";

	public RepeatPlaceholderSubCategories(String mName, boolean mPlaceholderRequired, String descriptionKey, boolean draftBlockContentResolverNeeded, BlockTagBase blockTag)
	{
		super(mName, mPlaceholderRequired, descriptionKey, draftBlockContentResolverNeeded, blockTag);
	}

	public void writeContent(JspWriter out, PageBlockContentResolverBase blockContentResolver,
							 ListContainer listContainer, CustomizationId customizationId,
							 PageContext pageContext, Hashtable<String, PlaceholderBase> placeholders)
			throws JspException, IOException, InternalServerException
	{
		final HttpSession session = pageContext.getSession();
		final TreeViewTree manageTree = listContainer.getmTree();

		String selectedSeqNo = (String) session.getAttribute(AreaAction.SELECTED_NODE_SEQ_NO_SESSION_KEY);
		// With no selection in the session, the sub-categories are listed under the tree root.
		if (selectedSeqNo == null)
			selectedSeqNo = manageTree.getmRootSeqNo();

		final LinkedList<String> collectedSubCategories = new LinkedList<>();
		try
		{
			final Iterator childIterator = manageTree.getChildSeqNos(selectedSeqNo);
			while (childIterator.hasNext())
			{
				final String subSeqNo = (String) childIterator.next();
				// Children with any other kind of node content are skipped. A category with no
				// category children therefore yields zero copies.
				if (manageTree.getNodeContent(subSeqNo) instanceof HostedObjectCategoryNodeContent)
					collectedSubCategories.add(subSeqNo);
			}
		} catch (TreeViewTree.NodeNotFoundException e)
		{
			// If the selected node or a child is missing from the tree, rendering stops with a
			// JspException carrying the stack trace text.
			throw new JspException("Unable to find node in container tree: " + Util.getStackTrace(e), e);
		}
		// The iterator is taken from the finished list and stored before any copy is written.
		session.setAttribute(SESSION_KEY,
				new RepeatInfo(collectedSubCategories.iterator()));
		final BlockContent blockContent = new BlockContent(mRepeatContent, placeholders);
		for (int i = 0; i < collectedSubCategories.size(); i++)
			mBlockTag.writeContent(blockContentResolver, blockContent, listContainer, customizationId, pageContext);
	}

	public void nextRepeatStep(PageContext pageContext)
	{
		// This relies on writeContent having stored a RepeatInfo under SESSION_KEY in this
		// session.
		RepeatInfo repeatInfo = (RepeatInfo) pageContext.getSession().getAttribute(SESSION_KEY);
		repeatInfo.nextRepeatStep();
	}

	/**
	 * Repeat state kept in the HTTP session: the sub-categories of the selected category and the
	 * seq no of the sub-category of the current repeat step.
	 */
	@SuppressWarnings({"FieldCanBeLocal"})
	public static class RepeatInfo
	{
		private Iterator<String> mCategoryIterator;
		// Null until the first nextRepeatStep call.
		private String mCurrentRepeatValue;

		public RepeatInfo(Iterator<String> categoryIterator)
		{
			mCategoryIterator = categoryIterator;
		}

		public void nextRepeatStep()
		{
			// Each call consumes one seq no, and the iterator holds exactly as many as
			// writeContent wrote copies.
			mCurrentRepeatValue = mCategoryIterator.next();
		}

		public String getmCurrentRepeatValue()
		{
			return mCurrentRepeatValue;
		}
	}
}
