/*
 * Base for tab pages built from several settings sections, each of which may have its own nested
 * form. Subclasses name the sections and map each one to its form. processRequest populates and
 * validates those forms in section order, then handles the show and hide commands for a section's
 * advanced options, and then hands on to the superclass. refreshDisplay expands the sections
 * flagged as advanced before the superclass prepares the display.
 */
package com.mitevik.lui.hosted.action.listservList;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.action.TabPageOnTabbedWizardPage;
import com.mitevik.lui.action.TabbedWizardPage;
import com.mitevik.lui.form.TabStateProvider;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.form.HostedListservListForm;
import com.mitevik.lui.hosted.form.ListservListNestedSettingsFormBase;
import com.mitevik.lui.hosted.form.ListservListSettingsSection;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Base class for tab pages that potentially contain subsections
 */
public abstract class ListservListPageNestedSettingsTabBase extends TabPageOnTabbedWizardPage
{
    /**
     * The parameter value must be the name of a ListservListSettingsSection constant, because it
     * is parsed with valueOf; any other name makes valueOf throw IllegalArgumentException.
     */
    public static final String SHOW_ADVANCED_OPTIONS = "showAdvancedOptions";
    public static final String HIDE_ADVANCED_OPTIONS = "hideAdvancedOptions";

    protected ListservListPageNestedSettingsTabBase(TabbedWizardPage parentTabbedWizardPage)
    {
        super(parentTabbedWizardPage);
    }

    /**
     * Returns an Iterator returning the sections on this page.
     */
    public abstract Iterator<ListservListSettingsSection> getSectionsOnPage();

    /**
     * Returns the nested form associated to the given section
     */
    public abstract ListservListNestedSettingsFormBase getNestedForm(HostedListservListForm hostedListservListForm,
        ListservListSettingsSection section);

    public ActionForward processRequest(HttpServletRequest request, HttpServletResponse response, WizardForm wizardForm, ActionMapping mapping) throws ActionUserInputException, InternalServerException, ActionException, InvalidUsageException
    {
        HostedListservListForm hostedListservListForm =
            (HostedListservListForm) wizardForm;

        // Update and validate all sub-forms

        Iterator<ListservListSettingsSection> sections =
            getSectionsOnPage();

        // Sections are processed in iterator order. The first form that reports errors ends the
        // request, so later sections are neither populated nor validated.
        while (sections.hasNext())
        {
            ListservListSettingsSection lLSettingsSection =
                sections.next();

            ListservListNestedSettingsFormBase nestedForm =
                getNestedForm(hostedListservListForm, lLSettingsSection);

            // A section with no nested form is skipped.
            if (nestedForm != null)
            {
                // A null result means the form is valid; any non-null errors object aborts the
                // request, even if it holds no entries.
                ActionErrors errors = nestedForm.populateAndValidate();
                if (errors != null)
                {
                    throw new ActionUserInputException(
                        "hosted/listservList.err", errors);
                }
            }
        }

        // Handle commands

        String settingsSection;

        // Show is checked before hide, so at most one of the two commands runs per request. Both
        // run only after every form has passed validation.
        if ((settingsSection = request.getParameter(SHOW_ADVANCED_OPTIONS)) != null)
        {
            hostedListservListForm.showSettingsSection(ListservListSettingsSection.valueOf(settingsSection));
        }
        else if ((settingsSection = request.getParameter(HIDE_ADVANCED_OPTIONS)) != null)
        {
            hostedListservListForm.hideSettingsSection(ListservListSettingsSection.valueOf(settingsSection));
        }

        // Runs only when all nested forms validated, so the superclass never sees a page with
        // invalid input.
        return super.processRequest(request, response, wizardForm, mapping);
    }

    public void refreshDisplay(HttpServletRequest request, TabStateProvider tabAwareWizardForm, ActionMapping mapping) throws InternalServerException, ActionUserInputException
    {
        HostedListservListForm hostedListservListForm =
            (HostedListservListForm) tabAwareWizardForm;

        // Show the advanced options of the settings sections on this page that are flagged as advanced

        Iterator<ListservListSettingsSection> sections =
            getSectionsOnPage();

        while (sections.hasNext())
        {
            ListservListSettingsSection lLSettingsSection =
                sections.next();

            // Every section flagged as advanced is shown again on each refresh, which overrides an
            // earlier hide command for that section.
            if (hostedListservListForm.isSettingsSectionAdvanced(lLSettingsSection))
            {
                hostedListservListForm.showSettingsSection(lLSettingsSection);
            }
        }

        // Called last, so the superclass sees the sections already expanded.
        super.refreshDisplay(request, tabAwareWizardForm, mapping);
    }
}
