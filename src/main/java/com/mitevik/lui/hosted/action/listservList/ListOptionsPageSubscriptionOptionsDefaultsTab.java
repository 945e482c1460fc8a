/*
 * Defines the list-options tab with ID 8, which shows only the subscription-options section of a
 * listserv list's settings and edits it through the form's subscription-options nested form. The
 * tab always reports itself as advanced and complete, so it never blocks wizard navigation. Its
 * reset handler reads the posted request and clears three default-option checkbox flags on the
 * form's list header. A flag is cleared only when its parameter is missing from the request,
 * because browsers send nothing for an unchecked box.
 */
package com.mitevik.lui.hosted.action.listservList;

import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lui.action.TabbedWizardPage;
import com.mitevik.lui.form.TabAwareWizardForm;
import com.mitevik.lui.form.TabStateProvider;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.form.HostedListservListForm;
import com.mitevik.lui.hosted.form.ListservListNestedSettingsFormBase;
import com.mitevik.lui.hosted.form.ListservListSettingsSection;
import com.mitevik.lui.hosted.model.it019.ListservListHeaderWrapper;

import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * TAB: Subscription Options > Defaults - GROUP: List options
 */
public class ListOptionsPageSubscriptionOptionsDefaultsTab extends ListservListPageNestedSettingsTabBase
{
    public static final int TAB_ID = 8;
    /**
     * Shared by every instance and filled once by the static block below; getSectionsOnPage hands
     * out an iterator over it.
     */
    private static Vector<ListservListSettingsSection> sSections = new Vector<>();

    static
    {
        sSections.add(ListservListSettingsSection.SUBSCRIPTION_OPTIONS);
    }

    public ListOptionsPageSubscriptionOptionsDefaultsTab(TabbedWizardPage pPage)
    {
        super(pPage);
    }

    public int getTabID()
    {
        return TAB_ID;
    }

    public String getTabLabelResourceKey(TabAwareWizardForm pForm)
    {
        return "hosted/listservList/listOptions.label.subscriptionOptionsDefaultsTab";
    }

    public boolean isTabPageAdvanced(TabAwareWizardForm pForm)
    {
        return true;
    }

    public ListservListNestedSettingsFormBase getNestedForm(HostedListservListForm pForm, ListservListSettingsSection pSection)
    {
        // pSection is ignored, which is correct only while SUBSCRIPTION_OPTIONS is the sole
        // section listed in sSections.
        return pForm.getmSubscriptionOptionsForm();
    }

    public Iterator<ListservListSettingsSection> getSectionsOnPage()
    {
        return sSections.iterator();
    }

    public boolean isTabPageComplete(TabStateProvider pForm)
    {
        return true;
    }

    public void handleResetForm(HttpServletRequest pRequest, WizardForm pForm, ActionMapping pMapping)
            throws ActionUserInputException
    {
        // HTML does not pass params for unchecked checkboxes so detect the absence of parameters
        ListservListHeaderWrapper wrapper = ((HostedListservListForm)pForm).getmListservListHeader();
        // Example: if a post carries mConceal but omits mNoMail, only NoMail is set to false;
        // flags whose parameter is present keep the value the request supplied.
        if (pRequest.getParameter("mListservListHeader.mDefaultOptions.mNoMail") == null)
        {
            wrapper.getmDefaultOptions().setmNoMail(false);
        }
        if (pRequest.getParameter("mListservListHeader.mDefaultOptions.mExemptFromRenewalAndProbing") == null)
        {
            wrapper.getmDefaultOptions().setmExemptFromRenewalAndProbing(false);
        }
        if (pRequest.getParameter("mListservListHeader.mDefaultOptions.mConceal") == null)
        {
            wrapper.getmDefaultOptions().setmConceal(false);
        }
    }
}
