package com.mitevik.lui.hosted.action;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.TabPageOnTabbedWizardPage;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.TabAwareWizardForm;
import com.mitevik.lui.form.TabStateProvider;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.action.listservList.ListservListWizardAction;
import com.mitevik.lui.hosted.form.HostedListForm;
import com.mitevik.lui.hosted.form.HostedListservListForm;

import java.util.Vector;

import javax.servlet.http.HttpSession;

/**
 * Wizard page used to edit the details of a number of the current list's profile fields
 */
public class SubscriberListProfileFieldsDetailsPage extends ProfileFieldsDetailsPageBase
{
	/**
	 * Field display details tab.
	 */
	public final static int PROFILE_FIELD_DISPLAY_DETAILS_TAB_ID = 0;

	/**
	 * Selection list details tab.
	 */
	public final static int SELECTION_LIST_DETAILS_TAB_ID = 1;

	/**
	 * Recipient name fields tab.
	 */
	public final static int RECIPIENT_NAME_FIELDS_TAB_ID = 2;

	/**
	 * Input validation tab.
	 */
	public final static int CUSTOM_INPUT_VALIDATION_TAB_ID = 3;

	/**
	 * Default value details tab.
	 */
	public final static int DEFAULT_VALUES_TAB_ID = 4;

	/**
	 * Derivation rules tab.
	 */
	public final static int DERIVATION_RULES_TAB_ID = 5;

	/**
	 * Constructor
	 */
	public SubscriberListProfileFieldsDetailsPage()
	{
		super();
	}

	/**
	 * Tabs are added in the order of their ID constants, 0 to 5, so each tab's position matches
	 * its getTabID value. Keep the two in step when adding or reordering tabs.
	 */
	@Override
	protected Vector<TabPageOnTabbedWizardPage> initTabs()
	{
		Vector<TabPageOnTabbedWizardPage> tabs = new Vector<TabPageOnTabbedWizardPage>();
		tabs.addElement(new ProfileFieldDisplayDetailsTab());
		tabs.addElement(new SelectionListDetailsTab());
		tabs.addElement(new RecipientNameFieldsTab());
		tabs.addElement(new CustomInputValidationTab());
		tabs.addElement(new DefaultValuesTab());
		tabs.addElement(new DerivationRulesTab());

		return tabs;
	}

	/**
	 * Checks if this wizard page is enabled: the profile fields page must be enabled and complete,
	 * and the fields must not be defined by upload.
	 *
	 * @param session HttpSession object
	 * @param form WizardForm object
	 * @param leftPage WizardPage object from which this page is entered, or null if undefined
	 * @exception InternalServerException An internal server error takes place
	 */
	@Override
	public boolean isWizardPageEnabled(HttpSession session, WizardForm form, WizardPage leftPage) throws InternalServerException
	{
		// The profile fields page is taken from the wizard that matches the form type. Listserv
		// list forms use ListservListWizardAction's page, and all other forms use
		// HostedListWizardActionBase's page.
		ProfileFieldsPageBase profileFieldsPage = ((form instanceof HostedListservListForm) ? ListservListWizardAction.PROFILE_FIELDS_PAGE : HostedListWizardActionBase.PROFILE_FIELDS_PAGE);
		// The profile fields page must be both enabled and complete. Being enabled alone does not
		// open the details page.
		boolean enabled = profileFieldsPage.isPageEnabled(session, form, leftPage) && profileFieldsPage.checkIfPageIsComplete(session, form, leftPage);
		// When the fields are defined by upload, the details page is disabled even if the profile
		// fields page is enabled and complete.
		return (!enabled ? false : !((HostedListForm)form).isFieldsDefinedByUpload());
	}

	/**
	 * Profile field definitions for a Subscriber List.
	 */
	public class ProfileFieldDisplayDetailsTab extends ProfileFieldDisplayDetailsTabBase
	{
		/**
		 * The ID of this tab page.
		 */
		@Override
		public int getTabID() 
		{
			// Each inner tab returns the outer class's ID constant, which matches its position in
			// initTabs.
			return SubscriberListProfileFieldsDetailsPage.PROFILE_FIELD_DISPLAY_DETAILS_TAB_ID;
		}

		/**
		 * Tab label translation bundle resource key.
		 */
		@Override
		public String getTabLabelResourceKey(TabAwareWizardForm form)
		{
			return "hosted/profileFieldDisplayDetailsTab.label.profileFieldDisplayDetailsTab";
		}

		/**
		 * Construct this tab page for the given wizard page
		 *
		 */
		public ProfileFieldDisplayDetailsTab() 
		{
			// The tab classes are inner, not static, so they can only be created from an instance
			// of this page. The page passes itself to the base tab.
			super(SubscriberListProfileFieldsDetailsPage.this);
		}
	} //ProfileFieldDisplayDetailsTab

	/**
	 * Selection list definitions for a Subscriber List.
	 */
	public class SelectionListDetailsTab extends SelectionListDetailsTabBase
	{
		/**
		 * The ID of this tab page.
		 */
		@Override
		public int getTabID() 
		{
			return SubscriberListProfileFieldsDetailsPage.SELECTION_LIST_DETAILS_TAB_ID;
		}

		/**
		 * Tab label translation bundle resource key.
		 */
		@Override
		public String getTabLabelResourceKey(TabAwareWizardForm form)
		{
			return "hosted/selectionListFieldsDetailsTab.label.selectionListFieldsTab";
		}

		/**
		 * Construct this tab page for the given wizard page
		 *
		 */
		public SelectionListDetailsTab() 
		{
			super(SubscriberListProfileFieldsDetailsPage.this);
		}
	} //SelectionListDetailsTab

	/**
	 * Recipient name field definitions for a Subscriber List.
	 */
	public class RecipientNameFieldsTab extends TabPageOnTabbedWizardPage
	{
		/**
		 * The ID of this tab page.
		 */
		@Override
		public int getTabID() 
		{
			return SubscriberListProfileFieldsDetailsPage.RECIPIENT_NAME_FIELDS_TAB_ID;
		}

		/**
		 * Tab label translation bundle resource key.
		 */
		@Override
		public String getTabLabelResourceKey(TabAwareWizardForm form)
		{
			return "hosted/subscriberListProfileFieldsDetails.label.recipientNameFieldsTab";
		}

		/**
		 * Construct this tab page for the given wizard page
		 *
		 */
		public RecipientNameFieldsTab() 
		{
			// This tab extends TabPageOnTabbedWizardPage directly, not a shared tab base, so its
			// visibility and completeness rules are defined here.
			super(SubscriberListProfileFieldsDetailsPage.this);
		}

		/**
		 * Recipient name fields tab is visible only if there are name field candidates.
		 *
		 * @param form WizardForm object
		 */
		@Override
		public boolean isTabPageVisible(TabStateProvider form)
		{
			// The tab is hidden when the form reports zero name field candidates.
			return ((HostedListForm)form).getNameFieldCandidateCount() > 0;
		} //isTabPageVisible

		/**
		 * Check if the form is complete with reference to this tab page.
		 *
		 * @param form WizardForm object
		 */
		@Override
		public boolean isTabPageComplete(TabStateProvider form)
		{
			// Completeness depends only on the subscriber name definition and not on whether the
			// tab is visible.
			return ((HostedListForm)form).isSubscriberNameDefinitionComplete();
		} //isTabPageComplete
	} //RecipientNameFieldsTab

	/**
	 * Custom user defined input validation definitions for a Subscriber List.
	 */
	public class CustomInputValidationTab extends CustomInputValidationTabBase
	{
		/**
		 * The ID of this tab page.
		 */
		@Override
		public int getTabID() 
		{
			return SubscriberListProfileFieldsDetailsPage.CUSTOM_INPUT_VALIDATION_TAB_ID;
		}

		/**
		 * Tab label translation bundle resource key.
		 */
		@Override
		public String getTabLabelResourceKey(TabAwareWizardForm form)
		{
			return "hosted/customInputValidationDetailsTab.label.customInputValidationTab";
		}

		/**
		 * Construct this tab page for the given wizard page
		 *
		 */
		public CustomInputValidationTab() 
		{
			super(SubscriberListProfileFieldsDetailsPage.this);
		}
	} //CustomInputValidationTab

	/**
	 * Default value definitions for a Subscriber List.
	 */
	public class DefaultValuesTab extends DefaultValuesTabBase
	{
		/**
		 * The ID of this tab page.
		 */
		@Override
		public int getTabID() 
		{
			return SubscriberListProfileFieldsDetailsPage.DEFAULT_VALUES_TAB_ID;
		}

		/**
		 * Tab label translation bundle resource key.
		 */
		@Override
		public String getTabLabelResourceKey(TabAwareWizardForm form)
		{
			return "hosted/defaultValuesDetailsTab.label.defaultValuesTab";
		}

		/**
		 * Construct this tab page for the given wizard page
		 *
		 */
		public DefaultValuesTab() 
		{
			super(SubscriberListProfileFieldsDetailsPage.this);
		}
	} //DefaultValuesTab

	/**
	 * Derivation rule definitions for a Subscriber List.
	 */
	public class DerivationRulesTab extends DerivationRulesTabBase
	{
		/**
		 * The ID of this tab page.
		 */
		@Override
		public int getTabID() 
		{
			return SubscriberListProfileFieldsDetailsPage.DERIVATION_RULES_TAB_ID;
		}

		/**
		 * Tab label translation bundle resource key.
		 */
		@Override
		public String getTabLabelResourceKey(TabAwareWizardForm form)
		{
			return "hosted/derivationRulesTab.label.derivationRulesTab";
		}

		/**
		 * Construct this tab page for the given wizard page
		 *
		 */
		public DerivationRulesTab()
		{
			super(SubscriberListProfileFieldsDetailsPage.this);
		}
	} //DerivationRulesTab 
}
