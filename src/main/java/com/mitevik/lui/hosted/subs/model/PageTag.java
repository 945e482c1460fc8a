package com.mitevik.lui.hosted.subs.model;

import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.it030.LayoutCustomization;

import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

/**
 * Handler class for the page tag, which starts and ends the page.
 */
public class PageTag
		extends PlaceholderContainerTag
{
	private String mOwner;

	private String mContainer;

	private CustomizationId mList;

	protected boolean mDraftBlockContentResolverNeeded;

	/** the body block tag, if existing */
	private BlockTagBase mBlockTag;

	protected PageGlobalPlaceholdersTag mPageGlobals;

	/**
	 * A later page-globals tag replaces an earlier one. The single-block-tag assert runs only with
	 * assertions enabled; without them, a second block tag replaces the first.
	 */
	@Override
	public void addNestedTag(PlaceholderContainerTag tag)
	{
		super.addNestedTag(tag);

		if (tag instanceof PageGlobalPlaceholdersTag)
			mPageGlobals = (PageGlobalPlaceholdersTag)tag;

		if (tag instanceof BlockTagBase) {
			assert mBlockTag == null : "Illegal additional occurrence of block tag";
			mBlockTag = (BlockTagBase)tag;
		}
	}

    public BlockTagBase getBlockTag() {
        return mBlockTag;
    }

	@Override
	public PlaceholderContainerTag getPlaceholderTag(String tagName)
	{
		// Page globals take precedence over this page's own tags of the same name. Without a
		// page-globals tag, only this page's own tags are searched.
		PlaceholderContainerTag globalTag = mPageGlobals != null ? mPageGlobals.getPlaceholderTag(tagName) : null;
		return globalTag != null ? globalTag : super.getPlaceholderTag(tagName);
	}


	public PageGlobalPlaceholdersTag getmPageGlobals()
    {
        return mPageGlobals;
    }

    public Iterator<PlaceholderBaseTag> getPageGlobalNestedTags()
	{
		// Returns null, not an empty iterator, when the page has no page-globals tag.
		if (mPageGlobals == null)
			return null;
		Iterator<?> result = mPageGlobals.getNestedTags();
		Vector<PlaceholderBaseTag> output = new Vector<PlaceholderBaseTag>();
		while (result.hasNext())
			output.add((PlaceholderBaseTag)result.next());
		return output.iterator();
	}


	/**
	 * @param maxDepth
	 *            the id given to the first page global placeholder; the following ones get increasing ids.
	 * @return one info object for each page global placeholder, or null if the page has no page globals.
	 */
	public Vector<LayoutCustomization.ZPlaceholderTreeInfo> getPageGlobalNestedTagsForTreeDisplay(int maxDepth)
	{
		Iterator<PlaceholderBaseTag> tags = getPageGlobalNestedTags();
		if (tags == null)
			return null;
		Vector<LayoutCustomization.ZPlaceholderTreeInfo> result = new Vector<LayoutCustomization.ZPlaceholderTreeInfo>();

		while (tags.hasNext()) {
			PlaceholderBaseTag placeholder = tags.next();

			// Ids are consecutive from maxDepth; for example, 5 gives "5", "6", "7".
			result.add(new LayoutCustomization.ZPlaceholderTreeInfo(String.valueOf(maxDepth++),
					placeholder.getName(), false, true, 0, placeholder.getDescriptionKey(), placeholder.getDescriptionArg0(),
					placeholder.getDescriptionArg1(), false, placeholder.isPlaceholderHasClosingCounterpart()));

		}

		return result;
	}


	/*
	 * PlaceholderContainerTag implementation --------------------------------------------------------
	 */

	@Override
	public int doStartTag()
			throws JspException
	{
		mPageTag = this;
		// Evaluated once when the tag starts and reused for the rest of the page.
		mDraftBlockContentResolverNeeded = isDraftDefaultLayoutRequested((HttpServletRequest)pageContext.getRequest());
		return EVAL_BODY_INCLUDE;
	}

	/**
	 * Returns true if the current page request asks to process the draft version of the default layout only (possible for
	 * administrators).
	 * 
	 * @param request
	 * @return true if the current page request asks to process the draft version of the default layout only (possible for
	 *         administrators).
	 */
	public static boolean isDraftDefaultLayoutRequested(HttpServletRequest request)
	{
		// True only if the parameter equals "true" ignoring case; a missing parameter gives false.
		if (Boolean.parseBoolean(request.getParameter(PageBlockContentResolverBase.IGNORE_CUSTOMIZATION)))
			return true;
		return LayoutCustomization.getPageBodyCustomizationVersion(request) == CustomizationVersion.EDIT;
	}

	/**
	 * Returns true if the request allows the block content resolver to use draft data.
	 * 
	 * @return true if the request allows the block content resolver to use draft data.
	 */
	public boolean isDraftBlockContentResolverNeeded()
	{
		return mDraftBlockContentResolverNeeded;
	}

	/*
	 * Properties ---------------------------------------------------------------------------------
	 */

	public void setOwner(String owner)
	{
		mOwner = owner;
	}

	public String getOwner()
	{
		return mOwner;
	}

	public void setContainer(String container)
	{
		mContainer = container;
	}

	public String getContainer()
	{
		return mContainer;
	}

	/**
	 * Sets the full identifier of the delivery list whose data this tag uses.
	 * 
	 * @param deliveryListId
	 */
	public void setFullListId(String deliveryListId)
	{
		// An empty id clears the list. An unparsable id is escalated to Error rather than reported
		// to the caller.
		if (deliveryListId.isEmpty()) {
			mList = null;
		}
		else {
			try {
				mList = new CustomizationId(deliveryListId);
			}
			catch (CustomizationId.InvalidFullListIdException e) {
				throw new Error(e); // this shouldn't happen; if it does, it's a programming error.
			}
		}
	}

	public CustomizationId getList()
	{
		return mList;
	}
}
