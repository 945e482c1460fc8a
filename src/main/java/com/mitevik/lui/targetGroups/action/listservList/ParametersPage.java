/*
 * Handles the parameters page of the listserv-list target group wizard. processRequest checks
 * which submit button the request carries: attribute-type selection, saving a selection-list
 * entry, or moving an entry up or down. Each of these returns to the "parameters" forward; a
 * request with none of them goes to the base class only for list forms. For topic parameters, the
 * code swaps the TopicsParameter between single- and multiple-select wrappers when the chosen type
 * differs, both on attribute selection and in populateForm. checkIfPageIsEnabled decides whether
 * the page is shown at all.
 */
package com.mitevik.lui.targetGroups.action.listservList;

import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.SelectionListForm;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.model.it019.SelectionList;
import com.mitevik.lui.model.it019.SelectionListEntry;
import com.mitevik.lui.recipients.model.it019.ListContributionType;
import com.mitevik.lui.recipients.model.it019.ListservListSettings;
import com.mitevik.lui.recipients.model.it019.ListservListTopicsType;
import com.mitevik.lui.targetGroups.action.ParametersPageBase;
import com.mitevik.lui.targetGroups.form.ParameterListForm;
import com.mitevik.lui.targetGroups.form.ParameterSettingsForm;
import com.mitevik.lui.targetGroups.form.TargetGroupListservListForm;
import com.mitevik.lui.targetGroups.form.TopicsParameterSettingsForm;
import com.mitevik.lui.targetGroups.model.UserParameterType;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupParameterSettings;
import com.mitevik.lui.targetGroups.model.it019.TopicsParameter;
import com.mitevik.lui.targetGroups.model.it019.TopicsParameterMultipleSelect;
import com.mitevik.lui.targetGroups.model.it019.TopicsParameterSettings;
import com.mitevik.lui.targetGroups.model.it019.TopicsParameterSingleSelect;
import com.mitevik.lui.targetGroups.model.it019.UserParameter;
import com.mitevik.lui.targetGroups.model.it019.UserParameterValueType;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ParametersPage extends ParametersPageBase
{
    public ActionForward processRequest(HttpServletRequest request, HttpServletResponse response, WizardForm wizardForm, ActionMapping mapping) throws ActionUserInputException
    {
        // The wizard form supplies whichever parameter settings form is current, which may be a
        // topics form or a plain parameter list form; every handler below works on this one
        // object.
        ParameterSettingsForm form = ((TargetGroupListservListForm) wizardForm).getmParameterSettingsForm();
        
        // The button checks run in order, so if a request carries several of these parameters,
        // only the first match is handled.
        if (request.getParameter("selectAttributeType") != null)
        {
            handleSelectAttributeType(form);
            return mapping.findForward("parameters");
        }
        else if (request.getParameter("saveListEntry") != null)
        {
            handleSaveListEntry(mapping, form);
            return mapping.findForward("parameters");
        }
        else if (request.getParameter("moveListEntryUp") != null)
        {
            handleMoveListEntry(form, true);
            return mapping.findForward("parameters");
        }
        else if (request.getParameter("moveListEntryDown") != null)
        {
            handleMoveListEntry(form, false);
            return mapping.findForward("parameters");
        }
        
        // Base processing expects a ParameterListForm, so a topics form with no recognised button
        // falls through and the method returns null.
        if (form instanceof ParameterListForm)
        {
            return super.processRequest(request, response, wizardForm, mapping);
        }
        
        return null;
    }

    /**
     * Validates and stores the selection list's current entry, reporting each failure as an
     * ActionUserInputException that returns to the parameters page.
     */
    private void handleSaveListEntry(ActionMapping mapping, ParameterSettingsForm form) throws ActionUserInputException
    {
        SelectionListForm selectionListForm = form.getmSelectionListForm();
        UserParameter selectedParameter = form.getmSelectedParameter();
        
        SelectionListEntry entry = selectionListForm.getmCurrentEntry();
        
        // An entry whose display text is empty is neither validated nor saved; the method simply
        // returns.
        if (!entry.getmDisplayText().isEmpty())
        {
            // the internal value must be a number for numeric parameters
            if ((selectedParameter.getmValueType() == UserParameterValueType.MULTIPLE_NUMBERS) || 
                (selectedParameter.getmValueType() == UserParameterValueType.SINGLE_NUMBER))
            {
                try
                {
                    // The parsed value is discarded because only the parse failure matters. For
                    // example, "12" passes, while "12a", an empty string or a value outside the
                    // long range throws, and the raw value is echoed HTML-encoded in the message.
                    Long.parseLong(entry.getmInternalValue());
                }
                catch (NumberFormatException e)
                {
                    throw new ActionUserInputException("targetGroups/parameters.err", 
                                                       new ActionError("targetGroups/parameters.err.invalidNumberInSelectionEntry",
                                                                       Util.encodeHTMLString(entry.getmInternalValue())),
                                                       mapping.findForward("parameters"));
                }
            }
            
            // save the entry
            try
            {
                selectionListForm.saveCurrentEntryInList();
            }
            catch (SelectionList.TooManySelectionListEntriesException e)
            {
                // The message carries the parameter's label and the list's maximum size, so the
                // user sees which list is full and what its limit is.
                throw new ActionUserInputException("targetGroups/parameters.err",
                    new ActionError("targetGroups/parameters.err.tooManySelectionListEntries",
                                    Util.encodeHTMLString(selectedParameter.getmLabel()),
                                    String.valueOf(selectionListForm.getmSelectionList().getMaxSelectionListSize())),
                                    mapping.findForward("parameters"));
            }
            catch (SelectionList.AmbiguousSelectionListEntryException e)
            {
                // Topic forms get a message key specific to topic labels, while other parameters
                // use the generic ambiguous-entry key; both receive the conflicting display text
                // and internal value.
                String errorMessage = form instanceof TopicsParameterSettingsForm ?
                    "targetGroups/listservList.parameters.err.ambiguousTopicLabel" :
                    "targetGroups/parameters.err.ambiguousSelectionListEntry";
                
                ActionErrors errors = new ActionErrors();
                errors.add("errors", new ActionError(errorMessage,
                                                     Util.encodeHTMLString(e.mDisplayText), 
                                                     Util.encodeHTMLString(e.mInternalValue)));
                // A second error under "ambiguousEntry" places the field marker next to the
                // offending input, alongside the message under "errors".
                errors.add("ambiguousEntry", new ActionError("app.err.fieldMarker"));
                
                throw new ActionUserInputException("targetGroups/parameters.err", errors,
                                                   mapping.findForward("parameters"));
            }
        }
    }
    
    // handles the selection of an attribute type
    public void handleSelectAttributeType(ParameterSettingsForm form)
    {
        if (form instanceof TopicsParameterSettingsForm)
        {
            TopicsParameterSettingsForm topicsForm = (TopicsParameterSettingsForm) form;
            UserParameterType selectedParameterType = topicsForm.getmParameterType();
            TopicsParameter topicsParameter = topicsForm.getmTopicsParameter();        
            if (selectedParameterType != topicsParameter.getType())
            {
                TopicsParameterSettings topicsParameterSettings = topicsForm.getmTopicsParameterSettings();
                if (selectedParameterType == UserParameterType.SINGLE_CHOICE)
                {
                    // The selection list form is reset before the existing parameter is wrapped in
                    // the new variant, so the list editor starts empty after a type switch.
                    topicsForm.getmSelectionListForm().reset();
                    topicsParameterSettings.setTopicsParameter(
                        new TopicsParameterSingleSelect(topicsParameter));
                }
                else if (selectedParameterType == UserParameterType.MULTI_CHOICE)
                {
                    topicsForm.getmSelectionListForm().reset();
                    topicsParameterSettings.setTopicsParameter(
                        new TopicsParameterMultipleSelect(topicsParameter));
                }
            }
        }
        else
        {
            super.handleSelectAttributeType((ParameterListForm) form);
        }
    }
    
    /**
     * The page is enabled only when parameter settings exist with at least one parameter and the
     * source details page is complete.
     */
    protected boolean checkIfPageIsEnabled(HttpSession session, WizardForm form, WizardPage page) throws InternalServerException
    {
        TargetGroupListservListForm targetGroupForm = (TargetGroupListservListForm) form;
        
        TargetGroupParameterSettings parameterSettings = targetGroupForm.getmParameterSettings();
        boolean hasParameterSettings = (parameterSettings != null) && (parameterSettings.getParameterCount() > 0);
        // Topic settings additionally need at least one selected topic and the SPECIFIED_TOPICS
        // type; for example, with two parameters but no selected topics, the page stays disabled.
        if (parameterSettings instanceof TopicsParameterSettings)
        {
            ListservListSettings listservListSettings = targetGroupForm.getmListservList();
            String[] selectedTopics = listservListSettings.getmSelectedTopics();
            hasParameterSettings &= (selectedTopics != null) && (selectedTopics.length > 0) &&
                                    (listservListSettings.getmListservListTopicsType() == ListservListTopicsType.SPECIFIED_TOPICS);
        }
        
        // The && short-circuits, so the source details page is checked only when the parameter
        // conditions already hold.
        return hasParameterSettings && TargetGroupListservListWizardAction.SOURCE_DETAILS_PAGE.isPageComplete(session, form, page);
    }
    
    /**
     * Runs only for the STANDARD contribution type and only when the topics form has changed. It
     * makes the parameter's class match the chosen type.
     */
    public void populateForm(HttpServletRequest request, WizardForm wizardForm, ActionMapping mapping) throws ActionUserInputException
    {
        TargetGroupListservListForm form = (TargetGroupListservListForm) wizardForm;
        if (form.getmListservList().getmListContributionType() == ListContributionType.STANDARD)
        {
            TopicsParameterSettingsForm topicsForm = form.getmTopicsParameterSettingsForm();
            if (topicsForm.isChanged())
            {
                UserParameterType type = topicsForm.getmParameterType();
                TopicsParameter param = topicsForm.getmTopicsParameter();
                // Unlike handleSelectAttributeType, this compares against the class of the current
                // parameter rather than getType, and it does not reset the selection list, so
                // existing entries are carried into the new wrapper.
                if (type == UserParameterType.MULTI_CHOICE && param instanceof TopicsParameterSingleSelect)
                {
                    topicsForm.getmTopicsParameterSettings().setTopicsParameter(
                        new TopicsParameterMultipleSelect(param));
                }
                else if (type == UserParameterType.SINGLE_CHOICE && param instanceof TopicsParameterMultipleSelect)
                {
                    topicsForm.getmTopicsParameterSettings().setTopicsParameter(
                        new TopicsParameterSingleSelect(param));
                }
            }
        }
    }
}
