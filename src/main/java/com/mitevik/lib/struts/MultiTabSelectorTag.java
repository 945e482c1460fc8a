/*
 * Renders a tab chooser as an HTML select inside a tab row, with one option per child label tag.
 * doStartTag checks the label keys and starts an empty list, then the body runs so each child tag
 * registers through addTabLabel. doEndTag writes the markup from that list, with standard tabs
 * first and advanced tabs in a later optgroup.
 */
package com.mitevik.lib.struts;

import java.io.IOException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class MultiTabSelectorTag extends TagSupport 
{
	/**
	 * Bundle key for the standard optgroup label; when null, standard options are written without
	 * a group.
	 */
	private String mStandardTabsLabelKey;
	/**
	 * Bundle key for the advanced optgroup label; advanced tabs are written only when this is set.
	 */
	private String mAdvancedTabsLabelKey;
	private String mOnChangeJavaScript;
	private int mSelectedTabIndex;
	/**
	 * Filled by child tags between doStartTag and doEndTag, in the order they register.
	 */
	private Vector<MultiTabLabelTag> mTabLabels;
	
	/**
	 * Do sanity checking and prepare for collecting child tab label tags.
	 */
	@Override
	public int doStartTag() throws JspException
	{
		// Only standard-without-advanced is rejected; setting just the advanced key is allowed and
		// leaves standard options ungrouped.
		if (mStandardTabsLabelKey!=null && mAdvancedTabsLabelKey==null)
			throw new JspException("If standard tabs label key is supplied, then the advanced tabs label key must " +
					"also be supplied");
		mTabLabels = new Vector<MultiTabLabelTag>();
		// Including the body lets child label tags run and add themselves before doEndTag reads
		// the list.
		return EVAL_BODY_INCLUDE;
	}
	
	/**
	 * Generate a select element with one option per tab; advanced tabs go into their own optgroup.
	 */
	@Override
	public int doEndTag() throws JspException
	{
		ResourceBundle bundle = StrutsUtil.getBundle(pageContext);
		try
		{
			JspWriter out = pageContext.getOut();
			out.println("<div class='tabRow'>");
			out.println("<div class='tabActive'>");
			// The handler text is placed as given inside the single-quoted attribute.
			out.print("<span><select onchange='");
			out.print(mOnChangeJavaScript);
			out.print("' name='");
			out.print("tab"); //TODO: add selectionId parameter?
			out.print("'");
			if (getId()!=null)
			{
				out.print(" id='");
				out.print(getId());
				out.print("'");
			}
			out.println(">");

			//standard tabs
			if (mStandardTabsLabelKey!=null){
				out.print("<optgroup label='");
				out.print(bundle.getString(mStandardTabsLabelKey));
				out.print("'"); 
				out.println(">");
			}
			for (MultiTabLabelTag ltag:mTabLabels)
			{
				if (ltag.isAdvanced()) continue;
				out.print("<option value='");
				out.print(String.valueOf(ltag.getTabIndex())); 
				out.print("'");

				// With a selected index of 2, each option whose tab index is 2 gets the selected
				// attribute. The index is 0 if it was never set.
				if (mSelectedTabIndex == ltag.getTabIndex())
					out.print(" selected");
				out.print(">");

				if (ltag.getTabLabelKey()!=null)
					out.print(bundle.getString(ltag.getTabLabelKey()));
				else
					out.print(ltag.getTabText());
				out.println("</option>");
			}
			if (mStandardTabsLabelKey!=null) out.println("</optgroup>");
			
			//advanced tabs
			if (mAdvancedTabsLabelKey!=null){ 
				out.print("<optgroup label='");
				out.print(bundle.getString(mAdvancedTabsLabelKey));
				out.print("'"); 
				out.println(">"); 

				for (MultiTabLabelTag ltag:mTabLabels)
				{
					// Walks the same list in registration order, skipping the standard tabs
					// written above.
					if (!ltag.isAdvanced()) continue;
					out.print("<option value='");
					out.print(String.valueOf(ltag.getTabIndex()));
					out.print("'");

					if (mSelectedTabIndex == ltag.getTabIndex())
						out.print(" selected");
					out.print(">");

					// Advanced options use the label key, else the tab text.
					if (ltag.getTabLabelKey()!=null)
						out.print(bundle.getString(ltag.getTabLabelKey()));
					else
						out.print(ltag.getTabText());
					out.println("</option>");
				}
				out.println("</optgroup>");
			}
			
			out.println("</select></span>");

			out.println("</div>");
			out.println("</div>");

			return EVAL_PAGE;
		}
		catch (IOException e)
		{
			throw new JspException(e);
		}
	}

	/**
	 * Called by our child label tag as it starts up. 
	 */
	public void addTabLabel(MultiTabLabelTag tab)
	{
		// The list is created in doStartTag; create it here only if it is still missing.
		if (mTabLabels==null) mTabLabels = new Vector<MultiTabLabelTag>();
		// Registration order is the order the options appear in the select.
		mTabLabels.add(tab);
	}
	
	public void setStandardTabsLabelKey(String key)
	{
		mStandardTabsLabelKey = key;
	}
	
	public void setAdvancedTabsLabelKey(String key)
	{
		mAdvancedTabsLabelKey = key;
	}
	
	public void setOnChangeJavaScript(String javaScript)
	{
		this.mOnChangeJavaScript = javaScript;
	}

	public int getSelectedTabIndex() {
		return mSelectedTabIndex;
	}

	public void setSelectedTabIndex(int selectedTabIndex) {
		mSelectedTabIndex = selectedTabIndex;
	}	
}
