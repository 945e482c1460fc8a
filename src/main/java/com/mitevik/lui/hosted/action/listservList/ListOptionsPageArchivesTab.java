/*
 * Defines the archives tab of the list options page, backed by the archive settings nested form.
 * processRequest lets the base class handle a request first. If the base returns no forward, it
 * handles at most one access-level command: add, delete, select, cancel or apply. These commands
 * share an edit index on the nested form, where -1 is set after each finished edit and the current
 * list size marks a new entry. prepareDisplayForExternalChanges computes whether archiving is
 * allowed and stores that flag on the nested form. isTabPageVisible reads the stored flag, so
 * visibility reflects the hub settings only after that preparation has run.
 */
package com.mitevik.lui.hosted.action.listservList;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.action.TabbedWizardPage;
import com.mitevik.lui.form.TabAwareWizardForm;
import com.mitevik.lui.form.TabStateForm;
import com.mitevik.lui.form.TabStateProvider;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.form.HostedListservListForm;
import com.mitevik.lui.hosted.form.ListservListArchiveSettingsForm;
import com.mitevik.lui.hosted.form.ListservListNestedSettingsFormBase;
import com.mitevik.lui.hosted.form.ListservListSettingsSection;
import com.mitevik.lui.hosted.model.it019.ListservListArchiveViewableByType;
import com.mitevik.lui.hosted.model.it019.ListservListHeaderWrapper;
import com.mitevik.lui.hosted.model.it019.ListservUserGroup;
import com.mitevik.lui.hosted.model.it019.ListservUserGroupList;
import com.mitevik.lui.hosted.model.it019.ListservUserRole;
import com.mitevik.lui.model.ScopeLevelListservConnector;

import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ListOptionsPageArchivesTab extends ListservListPageNestedSettingsTabBase
{
	public static final int TAB_ID = 3;
	/**
	 * Request parameter names for the access-level commands. processRequest tests them in the
	 * fixed order add, delete, select, cancel, apply, and only the first one present is acted on.
	 */
	public static final String ADD_ACCESS_LEVEL = "addAccessLevel";
	public static final String DELETE_ACCESS_LEVEL = "deleteAccessLevel";
	public static final String SELECT_ACCESS_LEVEL_FOR_EDIT = "selectAccessLevelForEdit";
	public static final String APPLY_ACCESS_LEVEL_CHANGE = "applyAccessLevelChange";
	public static final String CANCEL_ACCESS_LEVEL_CHANGE = "cancelAccessLevelChange";

	private static Vector<ListservListSettingsSection> sSections = new Vector<ListservListSettingsSection>();
	static
	{
		sSections.add(ListservListSettingsSection.LIST_ARCHIVAL);
	}

	public ListOptionsPageArchivesTab(
		TabbedWizardPage inParentPage)
	{
		super(inParentPage);
	}

	public int getTabID()
	{
		return TAB_ID;
	}

	public String getTabLabelResourceKey(
		TabAwareWizardForm inMainForm)
	{
		return "hosted/listservList/listOptions.label.archivesTab";
	}

	public ListservListNestedSettingsFormBase getNestedForm(
		HostedListservListForm inMainForm,
		ListservListSettingsSection inSection)
	{
		return inMainForm.getmArchiveSettingsForm();
	}

	public Iterator<ListservListSettingsSection> getSectionsOnPage()
	{
		return sSections.iterator();
	}

	public ActionForward processRequest(
		HttpServletRequest inRequest,
		HttpServletResponse inResponse,
		WizardForm inWizardForm,
		ActionMapping inMapping) throws ActionUserInputException,
		InternalServerException,
		ActionException,
		InvalidUsageException
	{
		final HostedListservListForm formBean = (HostedListservListForm) inWizardForm;
		final ListservListArchiveSettingsForm form = formBean.getmArchiveSettingsForm();

		// A non-null forward from the base processing is returned at once, and no access-level
		// command is handled in that request.
		ActionForward result = super.processRequest(inRequest, inResponse, inWizardForm, inMapping);
		if (result != null)
		{
			return result;
		}

		String requestParam;
		if (inRequest.getParameter(ADD_ACCESS_LEVEL) != null)
		{
			ListservUserGroupList accessLevels = form.getmAccessLevels();
			// Setting the edit index to the current size marks a new entry: with 2 existing levels
			// the index becomes 2. The apply branch later compares against the size to recognise
			// this case.
			form.setmAccessLevelEditIndex(accessLevels.size());
			// The chain below gives the new level the first role not yet listed, checked in the
			// order subscribers, owners, service, postmasters. If all four are present it falls
			// back to THIS_ADDRESS without checking whether that role is listed.
			ListservUserGroup newAccessGroup = form.prepareNewAccessLevel();

			// Select a role that is not already included
			if (!accessLevels.isRoleListed(ListservUserRole.SUBSCRIBERS))
			{
				newAccessGroup.setmUserRole(ListservUserRole.SUBSCRIBERS);
			}
			else if (!accessLevels.isRoleListed(ListservUserRole.OWNERS))
			{
				newAccessGroup.setmUserRole(ListservUserRole.OWNERS);
			}
			else if (!accessLevels.isRoleListed(ListservUserRole.SERVICE))
			{
				newAccessGroup.setmUserRole(ListservUserRole.SERVICE);
			}
			else if (!accessLevels.isRoleListed(ListservUserRole.POSTMASTERS))
			{
				newAccessGroup.setmUserRole(ListservUserRole.POSTMASTERS);
			}
			else
			{
				newAccessGroup.setmUserRole(ListservUserRole.THIS_ADDRESS);
			}
			// The access level form is refreshed for display after the new level has been prepared
			// and given its role.
			form.getmAccessLevelForm().prepareForDisplay();
		}
		else if (inRequest.getParameter(DELETE_ACCESS_LEVEL) != null)
		{
			// Removes the entry at the current edit index, then sets the index to -1.
			form.getmAccessLevels().remove(form.getmAccessLevelEditIndex());
			form.setmAccessLevelEditIndex(-1);
		}
		else if ((requestParam = inRequest.getParameter(SELECT_ACCESS_LEVEL_FOR_EDIT)) != null)
		{
			try
			{
				// A non-numeric value such as "abc" makes parseInt throw, and that becomes an
				// InternalServerException. No range check is made on the parsed index here.
				form.setmAccessLevelEditIndex(Integer.parseInt(requestParam));
				form.getmAccessLevelForm().prepareForDisplay();
			}
			catch (NumberFormatException ex)
			{
				throw new InternalServerException("Invalid parameter");
			}
		}
		else if (inRequest.getParameter(CANCEL_ACCESS_LEVEL_CHANGE) != null)
		{
			form.setmAccessLevelEditIndex(-1);
			// Clears the edit index and discards any new level prepared by the add command.
			form.cancelNewAccessLevel();
		}
		else if (inRequest.getParameter(APPLY_ACCESS_LEVEL_CHANGE) != null)
		{
			// A non-null error set marks the popup as having validation errors and aborts with a
			// user input exception. In that case the edit index and the list are left as they
			// were.
			ActionErrors errors = form.getmAccessLevelForm().validateAndPopulate(null);
			if (errors != null)
			{
				form.setmValidationErrorsFoundInPopup(true);
				throw new ActionUserInputException("hosted/listservList/listOptions.errArchives", errors);
			}
			ListservUserGroupList accessLevels = form.getmAccessLevels();
			// Only an index equal to the list size, as set by the add command, appends the new
			// level. Any other index appends nothing here.
			if (form.getmAccessLevelEditIndex() == accessLevels.size())
			{
				form.applyNewAccessLevel();
			}
			form.setmAccessLevelEditIndex(-1);
			// If "everyone" access was added, remove all the other access levels.
			if (accessLevels.isRoleListed(ListservUserRole.ANYONE))
			{
				// Replaces the whole list with a single ANYONE group: for example, [SUBSCRIBERS,
				// ANYONE] becomes [ANYONE].
				accessLevels.clear();
				accessLevels.add(new ListservUserGroup(ListservUserRole.ANYONE));
			}
		}

		// Reaching this point means the base returned null, so null is returned after whatever
		// command was handled.
		return result;
	}

	public boolean isTabPageComplete(
		TabStateProvider inMainForm)
	{
		final HostedListservListForm formBean = (HostedListservListForm) inMainForm;

		final ListservListHeaderWrapper header = formBean.getmListservListHeader();

		// The tab is incomplete in one case only: the viewable-by type is not ANYONE and the
		// advanced access level list exists but is empty. A null list counts as complete.
		return
			header.getmArchiveViewableByType() == ListservListArchiveViewableByType.ANYONE ||
				header.getmAdvancedArchiveAccessLevels() == null ||
				!header.getmAdvancedArchiveAccessLevels().isEmpty();
	}

	public void prepareDisplayForExternalChanges(
		TabStateProvider inMainForm)
	{
		final HostedListservListForm formBean = (HostedListservListForm) inMainForm;
		ListservListArchiveSettingsForm archiveSettingsForm = formBean.getmArchiveSettingsForm();

		// The tab should be disabled if there is no archive facility
		final boolean archivalAllowedInHub =
			archiveSettingsForm.isArchivalEnabled_Model() ||
				ScopeLevelListservConnector.getConnector(formBean.getmCacheScope()).
					getmScopeHubSettings().ismUseListservArchives();

		final TabStateForm tabState = formBean.getTabState();
		// When archiving is not allowed and this tab is the selected one, selection moves to the
		// tab with ID 0, so a hidden tab is never left selected.
		if (!archivalAllowedInHub &&
			tabState.getIDOfSelectedTab(ListservListWizardAction.LIST_OPTIONS_PAGE) == TAB_ID)
		{
			tabState.setSelectedTabID(ListservListWizardAction.LIST_OPTIONS_PAGE, 0);
		}
		// Stores the result for isTabPageVisible, which reads this flag rather than recomputing
		// the hub settings.
		formBean.getmArchiveSettingsForm().setmArchivalAllowedInHub(archivalAllowedInHub);
	}

	public boolean isTabPageVisible(TabStateProvider inMainForm)
	{
		final HostedListservListForm formBean = (HostedListservListForm) inMainForm;
		ListservListArchiveSettingsForm archiveSettingsForm = formBean.getmArchiveSettingsForm();

		// Visible when the stored hub flag is set or when archiving is enabled in the model, so a
		// list that already archives keeps its tab even if the stored hub flag is false.
		return
			archiveSettingsForm.ismArchivalAllowedInHub() ||
				archiveSettingsForm.isArchivalEnabled_Model();
	}
}
