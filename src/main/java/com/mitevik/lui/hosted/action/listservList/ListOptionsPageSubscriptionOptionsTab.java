/*
 * Defines the list-options tab with ID 7, which shows the digest section followed by the
 * subscription-options section. getNestedForm sends DIGEST to the form's digest settings form and
 * any other section to the subscription-options form. The tab always reports itself as advanced
 * and complete. Its reset handler clears five checkbox flags on the list header and its nested
 * objects, one flag per request parameter that is absent. This makes unchecking a box on this tab
 * actually store false.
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
import com.mitevik.lui.hosted.model.it019.ListservListDigestSettings;
import com.mitevik.lui.hosted.model.it019.ListservListHeaderWrapper;

import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * TAB: Subscription Options > Subscription Options - GROUP: List options
 */
public class ListOptionsPageSubscriptionOptionsTab extends ListservListPageNestedSettingsTabBase
{
    public static final int TAB_ID = 7;
    /**
     * The static block adds DIGEST before SUBSCRIPTION_OPTIONS, so the page iterates the sections
     * in that order.
     */
    private static Vector<ListservListSettingsSection> sSections = new Vector<>();

    static
    {
        sSections.add(ListservListSettingsSection.DIGEST);
        sSections.add(ListservListSettingsSection.SUBSCRIPTION_OPTIONS);
    }

    public ListOptionsPageSubscriptionOptionsTab(TabbedWizardPage pPage)
    {
        super(pPage);
    }

    public int getTabID()
    {
        return TAB_ID;
    }

    public String getTabLabelResourceKey(TabAwareWizardForm pForm)
    {
        return "hosted/listservList/listOptions.label.subscriptionOptionsTab";
    }

    public boolean isTabPageAdvanced(TabAwareWizardForm pForm)
    {
        return true;
    }

    public ListservListNestedSettingsFormBase getNestedForm(HostedListservListForm pForm, ListservListSettingsSection pSection)
    {
        // Any other value, null included, falls through to the subscription-options form.
        if (pSection == ListservListSettingsSection.DIGEST)
        {
            return pForm.getmDigestSettingsForm();
        }
        else
        {
            return pForm.getmSubscriptionOptionsForm();
        }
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
        if (pRequest.getParameter("mListservListHeader.mDigest") == null)
        {
            wrapper.setmDigest(false);
        }
        if (pRequest.getParameter("mListservListHeader.mDigestSettings.mBottomBannerAdded") == null)
        {
            // Digest settings may be null, so the banner flag is cleared only when a settings
            // object exists. A missing object is left as null instead of being created.
            ListservListDigestSettings settings = wrapper.getmDigestSettings();
            if (settings != null)
            {
                settings.setmBottomBannerAdded(false);
            }
        }
        if (pRequest.getParameter("mListservListHeader.mSequenceNumberAddedToSubjectTag") == null)
        {
            wrapper.setmSequenceNumberAddedToSubjectTag(false);
        }
        // Default options are used here without a null check, so the header must already hold
        // them. Unlike the defaults tab, this tab leaves mConceal untouched.
        if (pRequest.getParameter("mListservListHeader.mDefaultOptions.mNoMail") == null)
        {
            wrapper.getmDefaultOptions().setmNoMail(false);
        }
        if (pRequest.getParameter("mListservListHeader.mDefaultOptions.mExemptFromRenewalAndProbing") == null)
        {
            wrapper.getmDefaultOptions().setmExemptFromRenewalAndProbing(false);
        }
    }
}
