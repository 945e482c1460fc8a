/*
 * Renders a repeat block once for the top-level node, once for each ancestor of the selected area
 * node and once for the selected node, with an optional separator between passes.
 * defineReplacement reads the separator attribute and lets the base class prepare the repeat
 * content. writeContent builds a chained iterator over those nodes, stores it with the selected
 * node in the session under its own key, and writes one pass per element, which nextRepeatStep
 * steps through. Containers without categories produce no output.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.IteratorChain;
import com.mitevik.lib.util.OneElementIterator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.action.AreaAction;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.AttributeValidatorBase;
import com.mitevik.lui.hosted.subs.model.BlockContentBase;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.InvalidRecursiveReplacementException;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.ZXUnableToReplacePlaceholderException;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

public class RepeatPlaceholderParentCategories extends RepeatPlaceholderBase
{
	/**
	 * Derived from ParentCategoryPlaceholder's class, so it differs from the key the list repeats
	 * use and both kinds of state can coexist in one session.
	 */
	public static final String SESSION_KEY = ParentCategoryPlaceholder.class + "#SESSION";

	/**
	 * Cursor over mixed values: the top-level seq no as a String, entries of the node path, and
	 * finally the selected node's content object. Readers must therefore check the type of the
	 * current value.
	 */
	public static class RepeatInfo
	{
		private final Iterator<Object> mCategoryIterator;
		private final String mSelectedCategory;
		private Object mCurrentRepeatValue;
		
		public RepeatInfo(Iterator<Object> categoryIterator, String selectedCategory)
		{
			mCategoryIterator = categoryIterator;
			mSelectedCategory = selectedCategory;
		}
		
		public void nextRepeatStep()
			{mCurrentRepeatValue = mCategoryIterator.next();}
		
		public String getmSelectedCategory()
			{return mSelectedCategory;}
		
		public Object getmCurrentRepeatValue()
			{return mCurrentRepeatValue;}
	}
	
	/**
	 * Set from the separator attribute each time defineReplacement runs. It is null when the
	 * attribute is absent, and then no separator is written.
	 */
	private String mSeparator;
		
	public RepeatPlaceholderParentCategories(String name, boolean isContainerLevel, String defaultStyle, boolean isBlockLevel, BlockTagBase blockTag)
		{super(name, isContainerLevel, defaultStyle, isBlockLevel, blockTag);}

	/**
	 * Only the separator attribute is accepted for this tag.
	 */
	protected AttributeValidatorBase createAttributeValidator()
		{return new SimpleAttributeListValidator(mName, EnumSet.of(CustomizableControlStyleAttribute.separator), null);}

	protected BlockContentBase defineReplacement(ParsedAttributesBase attrMap, PageBlockContentResolverBase pWriter, PlaceholderBase placeholder, String repeatContent, boolean omitComment, PlaceholderContainerTag pTag, ListContainer container, CustomizationInfoProvider provider, HttpServletRequest request, boolean forPreview, CustomizationId signupAreaCid)
		throws ZXUnableToReplacePlaceholderException, PageBlockContentResolverBase.PlaceholderReplacementException, PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException, InvalidRecursiveReplacementException, AttributeValidationException
	{
		// Stored before the base call builds mRepeatContent. Both are instance fields that
		// writeContent reads later.
		mSeparator = attrMap.get(CustomizableControlStyleAttribute.separator);
		return super.defineReplacement(attrMap, pWriter, placeholder, repeatContent, omitComment, pTag, container, provider, request, forPreview, signupAreaCid);
	}
	
	public void writeContent(JspWriter out, PageBlockContentResolverBase pWriter, ListContainer container, CustomizationId signupAreaCid, PageContext pageContext, Hashtable<String, PlaceholderBase> foundPlaceholders)
		throws JspException, IOException, InternalServerException
	{
		if (container.hasCategories())
		{
			HttpSession session = pageContext.getSession();
			
			TreeViewTree tree = container.getmTree();
			String topLevelSeqNo = tree.getmRootSeqNo();
			String selectedNodeSeqNo = (String)session.getAttribute(AreaAction.SELECTED_NODE_SEQ_NO_SESSION_KEY);
			// The path runs from the root (first) to the selected node (last). It may be null,
			// which reduces the output to the top-level node only.
			LinkedList<?> nodePath = tree.getPathForNode(selectedNodeSeqNo);
			
			// TBD: Could iterate through just the selected node's categories if there are no lists (then tree.getChildSeqNos() might be more suitable)
			Iterator<Object> nodeIterator = new OneElementIterator(topLevelSeqNo);
			if (nodePath != null)
			{
				// Starting the list iterator at size-1 makes the first previous() return the
				// element at size-2, so the selected node itself is skipped and the parents are
				// walked back toward the root. With a path p0, p1, p2 the chain yields the
				// top-level seq no, p1, p0 and then the content of the selected node: four values.
				final ListIterator<?> nodePathIterator = nodePath.listIterator(nodePath.size() - 1);	// the path is ordered from root node (first) to the target node (last)
				nodeIterator = new IteratorChain(nodeIterator);
				((IteratorChain)nodeIterator).addToChain(new Iterator<Object>() {
					public boolean hasNext()
						{return nodePathIterator.hasPrevious();}
					public Object next()
						{return nodePathIterator.previous();}
					// Removal is ignored; the chain is only read.
					public void remove() {}
				});
				
				// The selected node is added as its content object, not its seq no. A seq no
				// missing from the tree aborts with a JspException.
				try
				{
					((IteratorChain)nodeIterator).addToChain(new OneElementIterator(tree.getNodeContent(selectedNodeSeqNo)));
				}
					catch (TreeViewTree.NodeNotFoundException except)
						{throw new JspException("Unable to find node in container tree: " + Util.getStackTrace(except), except);}
			}
			
			// Null is replaced after the path lookup, so the stored selected category is the
			// top-level seq no when nothing is selected.
			if (selectedNodeSeqNo == null)
				selectedNodeSeqNo = topLevelSeqNo;
			
			session.setAttribute(SESSION_KEY, new RepeatInfo(nodeIterator, selectedNodeSeqNo));
	
			// Must equal the number of values the chain yields. One top-level value plus size-1
			// parents plus the selected node gives size+1, so a three-entry path gives 4.
			int repeatCount = (nodePath == null) ? 1 : nodePath.size()+1;	// default to only top-level node if no categories were selected
			BlockContent newContent = new BlockContent(mRepeatContent, foundPlaceholders);
			for(int counter = 0; counter < repeatCount; counter++)
			{
				// Written straight to out between passes only: three passes get two separators and
				// none comes before the first.
				if (mSeparator != null && counter > 0)
					out.write(mSeparator);
				mBlockTag.writeContent(pWriter, newContent, container, signupAreaCid, pageContext);
			}
		}
	}
	
	/**
	 * Reads the entry under this class's own key, so it requires writeContent to have run for a
	 * container with categories in this session.
	 */
	public void nextRepeatStep(PageContext pageContext)
	{
		RepeatInfo repeatInfo = (RepeatInfo)pageContext.getSession().getAttribute(SESSION_KEY);
		repeatInfo.nextRepeatStep();
	}
}
