/*
 * Supplies the moderation tab of the posting restrictions wizard page for hosted listserv lists.
 * Visibility, the "advanced" flag and completeness are all derived from the list type held in the
 * form's list header, so they change as soon as the type changes. The tab covers the distribution
 * options and moderation settings sections, and every section maps to the same distribution
 * options form. Submitting the tab validates the moderator and additional sender address lists,
 * and reports both problems together in one exception.
 */
package com.mitevik.lui.hosted.action.listservList;

import com.mitevik.lib.mail.MailUtil;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lui.action.TabbedWizardPage;
import com.mitevik.lui.form.TabAwareWizardForm;
import com.mitevik.lui.form.TabStateProvider;
import com.mitevik.lui.hosted.form.HostedListservListForm;
import com.mitevik.lui.hosted.form.ListservListNestedSettingsFormBase;
import com.mitevik.lui.hosted.form.ListservListSettingsSection;
import com.mitevik.lui.hosted.model.it019.ListservListHeaderWrapper;
import com.mitevik.lui.hosted.model.it019.ListservListType;

import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Moderation tab of the posting restrictions page.
 */
public class PostingRestrictionsPageModerationTab extends ListservListPageNestedSettingsTabBase implements
		ListservListWizardAction.TypeDependentWizardPage
{
	/**
	 * Identifier returned by getTabID to tell this tab apart from the other tabs of the parent
	 * page.
	 */
	public static final int TAB_ID = 4;
	
	/**
	 * Built once in the static block and shared by all instances; getSectionsOnPage walks it in
	 * insertion order, distribution options first and moderation settings second.
	 */
	private static Vector<ListservListSettingsSection> sSections;
	
	static
	{
		sSections = new Vector<ListservListSettingsSection>();
		sSections.add(ListservListSettingsSection.DISTRIBUTION_OPTIONS);	
		sSections.add(ListservListSettingsSection.MODERATION_SETTINGS);
	}
	
	public PostingRestrictionsPageModerationTab(TabbedWizardPage inParentPage)
	{
		super(inParentPage);
	}


	@Override
	public int getTabID()
	{
		return TAB_ID;
	}

	@Override
	public String getTabLabelResourceKey(TabAwareWizardForm inForm)
	{
		return "hosted/listservList/postingRestrictions.label.moderationTab";
	}

	@Override
	public boolean isTabPageAdvanced(TabAwareWizardForm inForm)
	{
		// Advanced for every list type except ADVANCED and MODERATED_DISCUSSION; for example, a
		// MODERATED_DISCUSSION list gets false here, so the tab is shown as a regular one.
		HostedListservListForm listservListForm = (HostedListservListForm)inForm;
		
		ListservListType listType = listservListForm.getmListservListHeader().getmListType();
		return (listType != ListservListType.ADVANCED) && 
		       (listType != ListservListType.MODERATED_DISCUSSION);
	}

    public boolean isTabPageVisible(TabStateProvider inForm)
    {
    	HostedListservListForm listservListForm =
			(HostedListservListForm)inForm;
    	
    	ListservListType listType =
    		listservListForm.getmListservListHeader().getmListType();
    	
        // Only ANNOUNCEMENT lists hide the tab; every other type shows it.
        return (listType != ListservListType.ANNOUNCEMENT);
    }


    public ListservListNestedSettingsFormBase getNestedForm(HostedListservListForm inForm, ListservListSettingsSection inSectionID)
    {
    	// Returns the distribution options form whichever section is passed in.
    	return inForm.getmDistributionOptionsForm();
    }

    public Iterator<ListservListSettingsSection> getSectionsOnPage()
    {
        return sSections.iterator();
    }

	@Override
	public boolean isTabPageComplete(TabStateProvider inForm)
	{
		HostedListservListForm listservListForm = (HostedListservListForm)inForm;

		// Uses the list type currently stored in the header, so completeness tracks the latest
		// type selection.
		return this.isPageComplete(listservListForm, listservListForm.getmListservListHeader().getmListType());
	}
	
    public boolean isPageComplete(
        HostedListservListForm inForm, 
        ListservListType inListType)
    {
    	boolean isVisible = this.isTabPageVisible(inForm);
    	
    	boolean isModeratedDiscussionList = inListType == ListservListType.MODERATED_DISCUSSION;
    	
        // Only a visible tab on a MODERATED_DISCUSSION list without a supplied moderator is
        // incomplete; a hidden tab or any other list type counts as complete.
        return !isVisible || !isModeratedDiscussionList || inForm.getmListservListHeader().isModeratorSupplied();
    }

    public boolean isPageEnabled(HostedListservListForm inForm, ListservListType inListType)
    {
        return true;
    }
    


	public void populateForm(TabStateProvider inForm, HttpServletRequest inRequest)
		throws ActionUserInputException
	{
		// Stays null until the first failed check, so the common valid case never allocates an
		// error collection.
		ActionErrors errors = null;
		
		ListservListHeaderWrapper listHeader = ((HostedListservListForm)inForm).getmListservListHeader();
		
		// The moderator list is checked with a ", " separator argument, while the sender list
		// below uses the overload without one.
		if (!MailUtil.isValidMailAddressList(
			listHeader.getmModeratorAddresses(), ", ", false))
		{
			errors = new ActionErrors();
			errors.add(
				"errors", new ActionError("hosted/listservList/postingRestrictions.err.invalidModeratorAddresses"));
		}
		
		if (!MailUtil.isValidMailAddressList(listHeader.getmAdditionalSenders(), false))
		{
			if (errors == null)
			{
				errors = new ActionErrors();
			}
			errors.add(
				"errors", new ActionError("hosted/listservList/postingRestrictions.err.invalidUnmoderatedSenders"));
		}
		
		// Both checks run before throwing, so the user sees both address errors at once instead of
		// fixing them one at a time.
		if (errors != null)
		{
			throw new ActionUserInputException(errors);
		}
	}	
}
