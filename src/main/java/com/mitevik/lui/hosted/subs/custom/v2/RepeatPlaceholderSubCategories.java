/*
 * Renders a repeated block once for each child of the selected tree node whose content is a
 * hosted-object category. writeContent collects those children's sequence numbers, stores an
 * iterator over them in the session inside a RepeatInfo, and writes the block once per child.
 * nextRepeatStep advances that iterator so each block can read the current sequence number.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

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

public class RepeatPlaceholderSubCategories extends RepeatPlaceholderBase {

	/**
	 * Holds the iterator over child sequence numbers. The current value stays null until the first
	 * nextRepeatStep, and stepping past the last value makes Iterator.next throw
	 * NoSuchElementException.
	 */
	public static class RepeatInfo {
		private Iterator<String> mCategoryIterator;
		private String mCurrentRepeatValue;

		public RepeatInfo(Iterator<String> pCategoryIterator) {
			this.mCategoryIterator = pCategoryIterator;
		}

		public void nextRepeatStep() {
			this.mCurrentRepeatValue = this.mCategoryIterator.next();
		}

		public String getmCurrentRepeatValue() {
			return mCurrentRepeatValue;
		}
	}

	/**
	 * Built from SubCategoryPlaceholder's class rather than this one, so the writer and every
	 * reader must use this constant rather than rebuild the key.
	 */
	public final static String SESSION_KEY = SubCategoryPlaceholder.class + "#SESSION";

	public RepeatPlaceholderSubCategories(String pName, boolean pRequired, String pDescriptionKey,
			boolean pDraftBlockContentResolverRequired, BlockTagBase pBlockTag) {
		super(pName, pRequired, pDescriptionKey, pDraftBlockContentResolverRequired, pBlockTag);
	}

	@Override
	public void writeContent(JspWriter pWriter, PageBlockContentResolverBase pTemplateRootResolver,
			ListContainer pListContainer, CustomizationId pCustomizationId, PageContext pPageContext,
			Hashtable<String, PlaceholderBase> pPlaceholders) throws JspException, IOException, InternalServerException {
		HttpSession session = pPageContext.getSession();
		TreeViewTree tree = pListContainer.getmTree();
		String selectedNodeSeqNo = (String) session.getAttribute(AreaAction.SELECTED_NODE_SEQ_NO_SESSION_KEY);
		// With no node selected in the session, the children of the tree root are listed.
		if (selectedNodeSeqNo == null) {
			selectedNodeSeqNo = tree.getmRootSeqNo();
		}

		LinkedList<String> seqNos = new LinkedList();

		try {
			Iterator e = tree.getChildSeqNos(selectedNodeSeqNo);

			while (e.hasNext()) {
				String seqNo = (String) e.next();
				// Only category children are kept: children A (category), B (other) and C
				// (category) give [A, C] and two block renders.
				if (tree.getNodeContent(seqNo) instanceof HostedObjectCategoryNodeContent) {
					seqNos.add(seqNo);
				}
			}
		} catch (TreeViewTree.NodeNotFoundException ex) {
			throw new JspException("Unable to find node in container tree: " + Util.getStackTrace(ex), ex);
		}

		// Holding the session object's lock while storing and rendering stops another writeContent
		// that synchronizes on the same object from replacing the RepeatInfo mid-render.
		synchronized (session) {
			session.setAttribute(SESSION_KEY, new RepeatInfo(seqNos.iterator()));
			BlockContent blockContent = new BlockContent(this.mRepeatContent, pPlaceholders);

			// The write count equals the iterator's length, so if each block steps once, the
			// stored iterator is used up exactly.
			for (int i = 0; i < seqNos.size(); ++i) {
				this.mBlockTag.writeContent(pTemplateRootResolver, blockContent, pListContainer, pCustomizationId,
						pPageContext);
			}
		}

	}

	@Override
	public void nextRepeatStep(PageContext pPageContext) {
		((RepeatInfo) pPageContext.getSession().getAttribute(SESSION_KEY)).nextRepeatStep();
	}
}
