/*
 * Renders a repeat block once for each category on the path from the tree root to the category
 * selected in the session, with an optional separator between copies. defineReplacement records
 * the separator attribute and then runs the usual replacement. writeContent builds a chained
 * iterator in three parts: the root seq no, then earlier path entries read backwards, then the
 * selected node's content. It stores that iterator with the selected seq no in a RepeatInfo under
 * SESSION_KEY and writes the block as many times as the chain has elements. nextRepeatStep moves
 * the stored iterator one element, making the value available through getmCurrentRepeatValue.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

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
	 * Set in defineReplacement and read in writeContent. When it is null, nothing is written
	 * between copies.
	 */
	private String mSeparator;
	/**
	 * Appending a String to a Class object uses its toString, so the key text is the
	 * ParentCategoryPlaceholder class name prefixed by "class " and followed by "#SESSION".
	 */
	public static final String SESSION_KEY = ParentCategoryPlaceholder.class + "#SESSION";

	public RepeatPlaceholderParentCategories(String mName, boolean mPlaceholderRequired, String descriptionKey,
											 boolean draftBlockContentResolverNeeded, BlockTagBase blockTag)
	{
		super(mName, mPlaceholderRequired, descriptionKey, draftBlockContentResolverNeeded, blockTag);
	}

	protected AttributeValidatorBase createAttributeValidator()
	{
		// The validator is given a set holding just the separator attribute, with null as its
		// third argument.
		return new SimpleAttributeListValidator(
				mName, EnumSet.of(CustomizableControlStyleAttribute.separator),
				null);
	}

	protected BlockContentBase defineReplacement(
			ParsedAttributesBase attributes,
			PageBlockContentResolverBase blockContentResolver,
			PlaceholderBase placeholder,
            String tagContentAfterMacroReplacement,
            boolean exceedsMaxAllowedNestedMacroReplacements,
			PlaceholderContainerTag tag,
			ListContainer listContainer,
			CustomizationInfoProvider customizationInfoProvider,
			HttpServletRequest httpServletRequest,
            boolean isDraft, CustomizationId id)
			throws ZXUnableToReplacePlaceholderException, PageBlockContentResolverBase.PlaceholderReplacementException,
			PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException,
			InvalidRecursiveReplacementException, AttributeValidationException
	{
		// Kept on the instance because writeContent, which writes the separator, receives no
		// attributes of its own.
		mSeparator = attributes.get(CustomizableControlStyleAttribute.separator);

		return super.defineReplacement(
		        attributes,
				blockContentResolver,
				placeholder,
				tagContentAfterMacroReplacement,
				exceedsMaxAllowedNestedMacroReplacements,
				tag, listContainer,
				customizationInfoProvider,
				httpServletRequest,
                isDraft,
				id);
	}

	public void writeContent(JspWriter out, PageBlockContentResolverBase blockContentResolver,
							 ListContainer listContainer, CustomizationId customizationId,
							 PageContext pageContext, Hashtable<String, PlaceholderBase> placeholders)
			throws JspException, IOException, InternalServerException
	{
		final HttpSession session = pageContext.getSession();
		final TreeViewTree manageTree = listContainer.getmTree();
		final String rootSeqNo = manageTree.getmRootSeqNo();

		final String selectedSeqNo = (String) session.getAttribute(AreaAction.SELECTED_NODE_SEQ_NO_SESSION_KEY);
		// When this path is null, the chain is never built and the root alone is repeated.
		final LinkedList<?> pathForNode = manageTree.getPathForNode(selectedSeqNo);

		@SuppressWarnings({"unchecked"})
		Iterator<Object> iterator = new OneElementIterator(rootSeqNo);
		if (pathForNode != null)
		{
			// The cursor starts at size()-1, so the first previous() returns the entry before the
			// last one, and the last entry itself is never yielded. For a path [a, b, c], this
			// walk gives b and then a.
			final ListIterator<?> nodePathIterator = pathForNode.listIterator(pathForNode.size() - 1);
			final IteratorChain<Object> iteratorChain = new IteratorChain<>(iterator);

			@SuppressWarnings({"unchecked"})
			final Iterator<Object> pathIterator = new Iterator<Object>()
			{
				public boolean hasNext()
				{
					return nodePathIterator.hasPrevious();
				}

				public Object next()
				{
					return nodePathIterator.previous();
				}

				public void remove()
				{

				}
			};
			iteratorChain.addToChain(pathIterator);

			try {
				// The last element is the node's content object rather than a seq no, so the chain
				// mixes value kinds.
				final Object lastElement = manageTree.getNodeContent(selectedSeqNo);
				@SuppressWarnings({"unchecked"})
				Iterator<Object> oneElementIterator = new OneElementIterator(lastElement);
				iteratorChain.addToChain(oneElementIterator);
			}
			catch (TreeViewTree.NodeNotFoundException e)
			{
				throw new JspException("Unable to find node in container tree: " + Util.getStackTrace(e), e);
			}
			iterator = iteratorChain;
		}
		// With no selection in the session, the root seq no is recorded as the selected category.
		session.setAttribute(SESSION_KEY, new RepeatInfo(iterator, selectedSeqNo == null ? rootSeqNo : selectedSeqNo));
		// This must equal what the chain yields. For a path [a, b, c], the chain gives root, b, a
		// and the selected content, which is four elements, or size()+1.
		final int elementCount = pathForNode == null ? 1 : pathForNode.size() + 1;
		final BlockContent blockContent = new BlockContent(mRepeatContent, placeholders);
		for (int i = 0; i < elementCount; i++)
		{
			// The separator goes before every copy except the first, so n copies get n-1
			// separators.
			if (mSeparator != null && i > 0)
				out.write(mSeparator);
			mBlockTag.writeContent(blockContentResolver, blockContent, listContainer, customizationId, pageContext);
		}
	}

	public void nextRepeatStep(PageContext pageContext)
	{
		// This relies on writeContent having stored a RepeatInfo under SESSION_KEY in this
		// session.
		final RepeatPlaceholderParentCategories.RepeatInfo repeatInfo =
				(RepeatPlaceholderParentCategories.RepeatInfo)
						pageContext.getSession().getAttribute(RepeatPlaceholderParentCategories.SESSION_KEY);
		repeatInfo.nextRepeatStep();
	}


	/**
	 * Repeat state kept in the HTTP session: the series of categories leading from the root to the
	 * selected one, the selected category and the category of the current repeat step.
	 */
	@SuppressWarnings({"FieldCanBeLocal"})
	public static class RepeatInfo
	{
		private Iterator<Object> mCategoryIterator;
		private String mSelectedCategory;
		// Null until the first nextRepeatStep call.
		private Object mCurrentRepeatValue;

		public RepeatInfo(Iterator<Object> categoryIterator, String selectedCategory)
		{
			mCategoryIterator = categoryIterator;
			mSelectedCategory = selectedCategory;
		}

		public void nextRepeatStep()
		{
			// Each call consumes one element, so callers must not step more times than
			// writeContent wrote copies.
			mCurrentRepeatValue = mCategoryIterator.next();
		}

		public String getmSelectedCategory()
		{
			return mSelectedCategory;
		}

		public Object getmCurrentRepeatValue()
		{
			return mCurrentRepeatValue;
		}
	}
}
