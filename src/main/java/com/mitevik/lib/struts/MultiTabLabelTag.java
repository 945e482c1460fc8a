/*
 * Describes one option for the enclosing MultiTabSelectorTag. On start it checks that a label
 * source is set, casts its direct parent to MultiTabSelectorTag, hands itself to that parent and
 * skips its body, so the parent must be the immediate enclosing tag.
 */
package com.mitevik.lib.struts;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class MultiTabLabelTag extends TagSupport 
{
	private int mTabIndex;
	private String mTabLabelKey;
	private String mTabText;
	private boolean mAdvanced;

	/**
	 * Find our enclosing MultiTabSelectorTag and add ourselves to it.
	 */
	@Override
	public int doStartTag() throws JspException 
	{
		// The selector prints the label key's bundle text when the key is set and falls back to
		// the tab text only for standard tabs.
		if (mTabLabelKey==null && mTabText==null) 
			throw new JspException("Either supply the tab label key or the tab text");
		MultiTabSelectorTag parent = (MultiTabSelectorTag) getParent();
		parent.addTabLabel(this);
		return SKIP_BODY;
	}
	
	public int getTabIndex() {
		return mTabIndex;
	}

	public void setTabIndex(int tabIndex) {
		mTabIndex = tabIndex;
	}

	public String getTabLabelKey() {
		return mTabLabelKey;
	}

	public void setTabLabelKey(String tabLabelKey) {
		mTabLabelKey = tabLabelKey;
	}

	public String getTabText() {
		return mTabText;
	}

	public void setTabText(String tabText) {
		mTabText = tabText;
	}
	
	public boolean isAdvanced() {
		return mAdvanced;
	}
	
	public void setAdvanced(boolean advanced) {
		this.mAdvanced = advanced;
	}
}
