/*
 * Builds the tabbed details page for profile fields in the list container wizard from six inner
 * tab classes. Each tab is an inner class so that its constructor can pass the enclosing page
 * instance to its base class. Most tabs supply only a fixed ID and a label resource key and leave
 * the rest to their base class. The recipient-name tab is the exception: it decides its own
 * visibility and completeness from the ListContainerForm. initTabs adds the tabs in the same order
 * as their IDs 0 to 5, and the page is enabled only once the wizard's profile fields page reports
 * itself complete.
 */
package com.mitevik.lui.hosted.action.listContainer;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.TabPageOnTabbedWizardPage;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.TabAwareWizardForm;
import com.mitevik.lui.form.TabStateProvider;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.action.CustomInputValidationTabBase;
import com.mitevik.lui.hosted.action.DefaultValuesTabBase;
import com.mitevik.lui.hosted.action.DerivationRulesTabBase;
import com.mitevik.lui.hosted.action.ProfileFieldDisplayDetailsTabBase;
import com.mitevik.lui.hosted.action.ProfileFieldsDetailsPageBase;
import com.mitevik.lui.hosted.action.SelectionListDetailsTabBase;
import com.mitevik.lui.hosted.form.ListContainerForm;

import java.util.Vector;

import javax.servlet.http.HttpSession;

public class ProfileFieldsDetailsPage extends ProfileFieldsDetailsPageBase
{
	/**
	 * Derivation rules tab with ID 5; its label comes from the derivation rules resource key and
	 * its other behaviour from DerivationRulesTabBase.
	 */
	public class DerivationRulesTab extends DerivationRulesTabBase
	{
		public DerivationRulesTab()
		{
			// The qualified this names the enclosing page, so a tab can only be created through a
			// page instance, as initTabs does.
			super(ProfileFieldsDetailsPage.this);
		}

		@Override
		public int getTabID()
		{
			return ProfileFieldsDetailsPage.DERIVATION_RULES_TAB_ID;
		}

		@Override
		public String getTabLabelResourceKey(
			TabAwareWizardForm inWizardForm)
		{
			return "hosted/derivationRulesTab.label.derivationRulesTab";
		}

	}

	/**
	 * Display details tab with ID 0, which initTabs adds first.
	 */
	public class ProfileFieldDisplayDetailsTab extends ProfileFieldDisplayDetailsTabBase
	{
		public ProfileFieldDisplayDetailsTab()
		{
			super(ProfileFieldsDetailsPage.this);
		}

		@Override
		public int getTabID()
		{
			return PROFILE_FIELD_DISPLAY_DETAILS_TAB_ID;
		}

		@Override
		public String getTabLabelResourceKey(TabAwareWizardForm inWizardForm)
		{
			return "hosted/profileFieldDisplayDetailsTab.label.profileFieldDisplayDetailsTab";
		}

	}

	/**
	 * Default values tab with ID 4.
	 */
	public class DefaultValuesTab extends DefaultValuesTabBase
	{
		public DefaultValuesTab()
		{
			super(ProfileFieldsDetailsPage.this);
		}

		@Override
		public int getTabID()
		{
			return ProfileFieldsDetailsPage.DEFAULT_VALUES_TAB_ID;
		}

		@Override
		public String getTabLabelResourceKey(
			TabAwareWizardForm inWizardForm)
		{
			return "hosted/defaultValuesDetailsTab.label.defaultValuesTab";
		}

	}

	/**
	 * Custom input validation tab with ID 3.
	 */
	public class CustomInputValidationTab extends CustomInputValidationTabBase
	{

		public CustomInputValidationTab()
		{
			super(ProfileFieldsDetailsPage.this);
		}

		@Override
		public int getTabID()
		{
			return CUSTOM_INPUT_VALIDATION_TAB_ID;
		}

		@Override
		public String getTabLabelResourceKey(
			TabAwareWizardForm inWizardForm)
		{
			return "hosted/customInputValidationDetailsTab.label.customInputValidationTab";
		}

	}

	/**
	 * Recipient name tab with ID 2; unlike the others it extends the generic tab type directly and
	 * overrides visibility and completeness itself.
	 */
	public class RecipientNameFieldsTab extends TabPageOnTabbedWizardPage
	{

		public RecipientNameFieldsTab()
		{
			super(ProfileFieldsDetailsPage.this);
		}

		@Override
		public int getTabID()
		{
			return RECIPIENT_NAME_FIELDS_TAB_ID;
		}

		@Override
		public String getTabLabelResourceKey(
			TabAwareWizardForm inWizardForm)
		{
			return "hosted/subscriberListProfileFieldsDetails.label.recipientNameFieldsTab";
		}

		@Override
		public boolean isTabPageVisible(
			TabStateProvider inMainForm)
		{
			// The cast assumes the state provider is a ListContainerForm; any other form type
			// throws ClassCastException.
			ListContainerForm mainForm = (ListContainerForm)inMainForm;

			// The tab is hidden when no field can serve as a name field: a count of 0 hides it,
			// and a count of 1 or more shows it.
			return mainForm.getNameFieldCandidateCount() > 0;
		}

		@Override
		public boolean isTabPageComplete(
			TabStateProvider inMainForm)
		{
			ListContainerForm mainForm = (ListContainerForm)inMainForm;
			// Completeness is delegated entirely to the form's own check of the subscriber name
			// definition.
			return mainForm.isSubscriberNameDefinitionComplete();
		}

	}

	/**
	 * Selection list tab with ID 1.
	 */
	public class SelectionListDetailsTab extends SelectionListDetailsTabBase
	{

		public SelectionListDetailsTab()
		{
			super(ProfileFieldsDetailsPage.this);
		}

		@Override
		public int getTabID()
		{
			return SELECTION_LIST_DETAILS_TAB_ID;
		}

		@Override
		public String getTabLabelResourceKey(
			TabAwareWizardForm inWizardForm)
		{
			return "hosted/selectionListFieldsDetailsTab.label.selectionListFieldsTab";
		}

	}

	/**
	 * The tab IDs run from 0 to 5 in the same order in which initTabs adds the tabs, and each
	 * inner tab returns one of them from getTabID.
	 */
	public static final int PROFILE_FIELD_DISPLAY_DETAILS_TAB_ID = 0;
	public static final int SELECTION_LIST_DETAILS_TAB_ID = 1;
	public static final int RECIPIENT_NAME_FIELDS_TAB_ID = 2;
	public static final int CUSTOM_INPUT_VALIDATION_TAB_ID = 3;
	public static final int DEFAULT_VALUES_TAB_ID = 4;
	public static final int DERIVATION_RULES_TAB_ID = 5;

	@Override
	protected Vector<TabPageOnTabbedWizardPage> initTabs()
	{
		// Each call builds a fresh Vector holding six new tab objects, so tabs are not shared
		// between calls.
		Vector<TabPageOnTabbedWizardPage> vResult = new Vector<TabPageOnTabbedWizardPage>();

		final ProfileFieldsDetailsPage.ProfileFieldDisplayDetailsTab profileFieldDisplayDetailsTab =
			new ProfileFieldsDetailsPage.ProfileFieldDisplayDetailsTab();
		vResult.addElement(profileFieldDisplayDetailsTab);

		final ProfileFieldsDetailsPage.SelectionListDetailsTab selectionListDetailsTab =
			new ProfileFieldsDetailsPage.SelectionListDetailsTab();
		vResult.addElement(selectionListDetailsTab);

		final ProfileFieldsDetailsPage.RecipientNameFieldsTab recipientNameFieldsTab =
			new ProfileFieldsDetailsPage.RecipientNameFieldsTab();
		vResult.addElement(recipientNameFieldsTab);

		final ProfileFieldsDetailsPage.CustomInputValidationTab customInputValidationTab =
			new ProfileFieldsDetailsPage.CustomInputValidationTab();
		vResult.addElement(customInputValidationTab);

		final ProfileFieldsDetailsPage.DefaultValuesTab defaultValuesTab = new ProfileFieldsDetailsPage.DefaultValuesTab();
		vResult.addElement(defaultValuesTab);

		final ProfileFieldsDetailsPage.DerivationRulesTab derivationRulesTab =
			new ProfileFieldsDetailsPage.DerivationRulesTab();
		vResult.addElement(derivationRulesTab);

		return vResult;
	}

	/**
	 * The details page is enabled exactly when the profile fields page passes its completeness
	 * check for the same session, form and previous page.
	 */
	protected boolean isWizardPageEnabled(
		HttpSession inSession,
		WizardForm inWizardForm,
		WizardPage inPreviousPage) throws InternalServerException
	{
		return ListContainerWizardAction.PROFILE_FIELDS_PAGE.checkIfPageIsComplete(
			inSession,
			inWizardForm,
			inPreviousPage);
	}
}
