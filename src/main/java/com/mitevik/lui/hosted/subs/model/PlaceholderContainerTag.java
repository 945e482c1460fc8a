package com.mitevik.lui.hosted.subs.model;

import com.mitevik.lib.util.NotNull;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

/**
 * Base class for a page tag or a placeholder tag. Allows the container to define variables(properties) to be passed to the
 * nested tags of type {@link PlaceholderBaseTag}.  
 */
public class PlaceholderContainerTag extends BodyTagSupport {
	
	protected PageTag mPageTag;
	protected String mName;
	protected PlaceholderContainerTag mParent;
	protected Hashtable<String, PlaceholderContainerTag> mNestedTags;
	protected Vector<PlaceholderContainerTag> mNestedTagsInOrder;
	protected boolean mPlaceholderRequired;
	protected boolean mHiddenInTree;
	protected boolean mAvailableInTemplate;
	protected String mDescriptionKey;
	protected String mDescriptionArg0;
	protected String mDescriptionArg1;
	
	
	
	
	
	/**
	 * Registers this container with its parent container and finds the enclosing page tag.
	 */
	@Override
	public int doStartTag() throws JspException {
		defineParent();
		// Requires an enclosing PlaceholderContainerTag: defineParent leaves mParent null when
		// none exists, and this call would then fail.
		mParent.addNestedTag(this);
		// find the enclosing page tag
		Tag tagSearch = getParent();
		// Walks all ancestors, not just containers; mPageTag stays null when no PageTag encloses
		// this tag.
		while(tagSearch != null && !(tagSearch instanceof PageTag)) {
			tagSearch = tagSearch.getParent();
		}
		mPageTag = (PageTag)tagSearch;
		
		// The body is written straight to the output, so setBodyContent and doInitBody are not
		// called.
		return EVAL_BODY_INCLUDE;
	}



	/**
	 * Finds the nearest enclosing placeholder container tag.
	 */
	protected void defineParent() {
		Tag tagSearch = getParent();
		while(tagSearch != null && !(tagSearch instanceof PlaceholderContainerTag)) {
			tagSearch = tagSearch.getParent();
		}
		mParent = (PlaceholderContainerTag)tagSearch;
	}
	
	public PageTag getPageTag() {
		return mPageTag;
	}

	/**
	 * Get the placeholder defined by this container.
	 */
	public PlaceholderBase getPlaceholder() {
		// base class has no corresponding placeholder
		return null;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	/**
	 * Add a nested tag to this container.
	 * 
	 * @param nestedTag Tag to be added to this container.
	 */
	public void addNestedTag(PlaceholderContainerTag nestedTag) {
		if(mNestedTags == null) {
			mNestedTags = new Hashtable<String, PlaceholderContainerTag>();
		}
		if(mNestedTagsInOrder == null) {
			mNestedTagsInOrder = new Vector<PlaceholderContainerTag>();
		}
		// The nested tag shares this container's page context.
		nestedTag.setPageContext(this.pageContext);
		// Hashtable rejects a null key, so every nested tag needs a name. A duplicate name
		// replaces the earlier entry in this map, but both tags stay in mNestedTagsInOrder.
		mNestedTags.put(nestedTag.getName(), nestedTag);
		mNestedTagsInOrder.add(nestedTag);
	}
	
	/**
	 * Looks for a property (or globalvariable) placeholder (tag) of a given name.
	 * First looks within the nested tags. If not found, queries the global variables.
	 * 
	 * @param propertyPlaceholderName Name of the property (globalvariable) to find.
	 */
	public PlaceholderContainerTag getPlaceholderTag(String propertyPlaceholderName) {
		PlaceholderContainerTag result = null;
		if(mNestedTags != null) {
			result = mNestedTags.get(propertyPlaceholderName);
		}
		// Page globals are consulted only when no direct nested tag has the name; deeper nesting
		// levels are not searched.
		if(result == null && mPageTag != null && mPageTag.mPageGlobals != null) {
			result = mPageTag.mPageGlobals.getGlobalTag(propertyPlaceholderName);
		}
		return result;
	}

	/**
	 * Get an iterator, or null if no sub-tree.
	 */
	public Iterator<PlaceholderContainerTag> getNestedTags() {
		// Returns null rather than an empty iterator when nothing was ever added.
		return mNestedTagsInOrder == null ? null : mNestedTagsInOrder.iterator();
	}
	
	/**
	 * Collects the names of the required nested tags that are not among the given
	 * known placeholders.
	 * 
	 * @param knownPlaceholders The placeholders already present, keyed by name.
	 * 
	 * @return A newly created Vector&lt;String&gt; of missing names, or null if there are none.
	 */
	public Vector<String> getMissingRequiredNestedTags(Hashtable<String, PlaceholderBase> knownPlaceholders) {
		if(mNestedTags == null) {
			return null;
		}
		Vector<String> missingDescriptions = null;
		// Enumerates the name map, so the result order is unspecified and each duplicated name is
		// reported at most once. knownPlaceholders must not be null.
		Enumeration<PlaceholderContainerTag> e = mNestedTags.elements();
		while(e.hasMoreElements()) {
			PlaceholderContainerTag tag = e.nextElement();
			if(tag.isPlaceholderRequired() && !knownPlaceholders.containsKey(tag.getName())) {
				if(missingDescriptions == null) {
					missingDescriptions = new Vector<String>();
				}
				missingDescriptions.add(tag.getName());
			}
		}
		return missingDescriptions;
	}
	
	/**
	 * Gets the distance of this to the root node. 0 if root, 1 if direct child of
	 * root, etc.
	 */
	public int getDistanceToRoot() {
		// For example, a tag whose parent's parent is the root returns 1 + (1 + 0) = 2.
		return mParent == null ? 0 : 1 + mParent.getDistanceToRoot();
	}

	/**
	 * Gets whether the placeholder tag representing this tag is required to be present
	 * at validation time.
	 * 
	 * @return TRUE if the placeholder tag representing this tag is required to be present
	 * 		at validation time.
	 */
	public boolean isPlaceholderRequired() {
		return mPlaceholderRequired;
	}

	/**
	 * Sets whether the placeholder tag representing this tag is required to be present
	 * at validation time.
	 * 
	 * @param placeholderRequired TRUE if the placeholder tag representing this tag is required to be present
	 * 		at validation time.
	 */
	public void setPlaceholderRequired(boolean placeholderRequired) {
		mPlaceholderRequired = placeholderRequired;
	}

	public boolean isHiddenInTree() {
		return mHiddenInTree;
	}
	
	public void setHiddenInTree(boolean hiddenInTree) {
		this.mHiddenInTree = hiddenInTree;
	}

	public boolean isAvailableInTemplate() {
		return mAvailableInTemplate;
	}

	public void setAvailableInTemplate(boolean availableInTemplate) {
		this.mAvailableInTemplate = availableInTemplate;
	}

	@NotNull
	public String getDescriptionKey() {
		return mDescriptionKey;
	}

	public void setDescriptionKey(String descriptionKey) {
		this.mDescriptionKey = descriptionKey;
	}

	public String getDescriptionArg0() {
		return mDescriptionArg0;
	}

	public void setDescriptionArg0(String descriptionArg0) {
		this.mDescriptionArg0 = descriptionArg0;
	}

	public String getDescriptionArg1() {
		return mDescriptionArg1;
	}

	public void setDescriptionArg1(String descriptionArg1) {
		this.mDescriptionArg1 = descriptionArg1;
	}
}
