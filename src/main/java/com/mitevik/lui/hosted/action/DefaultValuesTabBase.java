package com.mitevik.lui.hosted.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.TabPageOnTabbedWizardPage;
import com.mitevik.lui.action.TabbedWizardPage;
import com.mitevik.lui.form.TabStateProvider;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.form.HostedObjectBaseForm;
import com.mitevik.lui.hosted.form.ListContainerForm;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.MappedUserColumnInfo;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.model.it019.User;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Common base for user column default values tabs.
 */
public abstract class DefaultValuesTabBase extends TabPageOnTabbedWizardPage {
    /**
     * Creates tabbed wizard page wrapper
     * @param aTabbedWizardPage the owning <code>TabbedWizardPage</code>
     */
    protected DefaultValuesTabBase(final TabbedWizardPage aTabbedWizardPage) {
        super(aTabbedWizardPage);
    }

    /**
     * Overridden settings for reset button. If the form is edit restricted, resets the user column defaults
     * @param aRequest a <code>HttpServletRequest</code>
     * @param aForm a <code>WizardForm</code>
     * @param aMapping a <code>ActionMapping</code>
     * @throws ActionUserInputException when there is a severe validation error
     */
    public void handleResetForm(HttpServletRequest aRequest, WizardForm aForm, ActionMapping aMapping) throws ActionUserInputException {
        HostedObjectBaseForm form = (HostedObjectBaseForm)aForm;

        if (form.isEditRestricted()) {
            // A list container's first column is left out, so its default is never reset here.
            boolean skipFirstColumn = form instanceof ListContainerForm;
            // The loop starts at 1 for a ListContainerForm. Example: with a column count of 3,
            // only columns 1 and 2 are reset; any other form resets 0, 1 and 2.
            for (int i = skipFirstColumn ? 1 : 0; i < form.getColumnCount(); i++) {
                form.resetUserColumnDefault(i, aRequest);
            }
        }

        // The column defaults are reset before the base reset runs.
        super.handleResetForm(aRequest, aForm, aMapping);
    }

    /**
     * Whether this tab is visible
     * @param aTabStateProvider a <code>TabStateProvider</code>
     * @return true if there are columns; false if not
     */
    public boolean isTabPageVisible(TabStateProvider aTabStateProvider) {
        HostedObjectBaseForm form = (HostedObjectBaseForm)aTabStateProvider;

        // Example: a list container with a single column hides this tab, while any other form with
        // one column shows it.
        boolean skipFirstColumn = aTabStateProvider instanceof ListContainerForm;

        //A list container's first column is not counted
        return form.getColumnCount() > (skipFirstColumn ? 1 : 0);
    }

    /**
     * Checks whether this tab is complete.
     * @param aForm a <code>TabStateProvider</code>
     * @return a <code>boolean</code>
     */
    public boolean isTabPageComplete(TabStateProvider aForm) {
        HostedObjectBaseForm form = (HostedObjectBaseForm)aForm;

        // The tab is complete when defaults are not required at all, or when every required user
        // column has one.
        return !form.areDefaultsRequired() || form.areAllRequiredUserColumnDefaultsDefined();
    }

    /**
     * Processes the request by delegating to the base class
     * @param aRequest a <code>HttpServletRequest</code>
     * @param aResponse a <code>HttpServletResponse</code>
     * @param aForm a <code>WizardForm</code>
     * @param aMapping a <code>ActionMapping</code>
     * @return  a <code>ActionForward</code>
     */
    public ActionForward processRequest(
            HttpServletRequest aRequest, HttpServletResponse aResponse, WizardForm aForm, ActionMapping aMapping
    )
    throws ActionUserInputException, InternalServerException, ActionException, InvalidUsageException
    {
        ActionForward result = super.processRequest(aRequest, aResponse, aForm, aMapping);

        return result;
    }

    /**
     * Checks whether any of the selection list used by the user columns has been deleted in the meantime because
     * it is not used
     * @param aRequest a <code>HttpServletRequest</code>
     * @param aTabStateProvider a <code>ListContainerForm</code>
     * @param aMapping a <code>ActionMapping</code>
     * @throws InternalServerException on internal errors
     * @throws ActionUserInputException if selection list disappeared (ready to display error message and reload this page)
     */
    public void refreshDisplay(
        HttpServletRequest aRequest, TabStateProvider aTabStateProvider, ActionMapping aMapping
    )
    throws InternalServerException, ActionUserInputException
    {
        HostedObjectBaseForm form = (HostedObjectBaseForm)aTabStateProvider;

        UserColumns userColumns = form.getmUserColumns();
        ActionErrors errors = new ActionErrors();
        User user = (User)aRequest.getSession().getAttribute(User.SESSION_KEY);
        // Columns and mapping entries share the index i, so the mapping must hold one entry for
        // each column in the full list.
        for (int i = 0; i < userColumns.sizeOfAll(); i++) {
            UserColumnDefinition column = userColumns.getFromAll(i);
            MappedUserColumnInfo mappedInfo = form.getmUserColumnsMapping().elementAt(i);

            //If our column was not mapped, its selection list might have been deleted in the meantime.
            //In that case the default is cleared and the fault is reported
            if (mappedInfo.getmOriginalIndex() == -1) {
                SelectionListSource slSource = column.getmSelectionListSource();
                if (slSource != null) {
                    //Checking if the table has been deleted
                    if (form.isSelectionListSourceComplete(slSource)) {
                        // A null from the cache for this user and sequence number is treated as
                        // the list having been deleted.
                        DBSelectionList sl = LUIMain.getSelectionListCache().getEntry(
                            user, slSource.getmSelectionListSeqNo());
                        if (sl == null) {
                            //Selection list disappeared
                            slSource.setmSelectionListSeqNo("-1");
                            column.setDefaultValue(null);

                            // One error is added per affected column, naming that column.
                            errors.add(
                                "errors",
                                new ActionError("hosted.err.selectionListForFieldDeletedExternally", column.getmName()));
                        }
                    }
                }
            }
        }

        // Every column is checked before throwing, so all vanished lists are reported together in
        // one message.
        if (!errors.empty()) {
            //Rebuilding SL list, because if we were deleting and then trying to add it back, the value doesn't
            //make sense.
            form.refreshAvailableSelectionLists(user);

            //The calling action handles the exception and chooses the error display
            throw new ActionUserInputException("hosted.err", errors);
        }
    }

    /**
     * Clears the default values of columns that have no default value for imported data
     * @param aForm a <code>TabStateProvider</code>
     * @param aRequest a <code>HttpServletRequest</code>
     */
    public void populateForm(TabStateProvider aForm, HttpServletRequest aRequest)
    throws
        ActionUserInputException
        , InternalServerException {
        // The base populate runs first, so the clearing below is applied after it.
        super.populateForm(aForm, aRequest);

        HostedObjectBaseForm form = (HostedObjectBaseForm)aForm;
        UserColumns columns = form.getmUserColumns();

        for (int i = 0; i < columns.sizeOfAll(); i++) {
            UserColumnDefinition column = columns.getFromAll(i);

            //This code checks whether a default value has an import signature. If so, it continues; if not, it
            //sets the default value on column to null.
            Boolean defaultValueForImportedData = form.getDefaultValueForImportedDataOnly(i);
            // The same index i addresses the column list and the imported-data default, so both
            // must follow the same order over all columns.
            if (defaultValueForImportedData == null) {
                column.setDefaultValue(null);
            }
        }
    }

    /**
     * Validates column default values before navigation. Throws exception if there are errors in the values
     * @param aForm a <code>WizardForm</code>
     * @param aMapping a <code>ActionMapping</code>
     * @param aSession a <code>HttpSession</code>
     * @throws ActionUserInputException when there are validation errors.
     */
    public void leaveToRight(
        final WizardForm aForm, final ActionMapping aMapping, final HttpSession aSession
    )
    throws ActionUserInputException, InternalServerException, InvalidUsageException {
        // A null result means no errors. Any error stops navigation before the base leaveToRight
        // runs.
        final ActionErrors errors =
            ((HostedObjectBaseForm) aForm).validateColumnDefaultValues((User) aSession.getAttribute(User.SESSION_KEY));
        if (errors != null) {
            throw new ActionUserInputException("hosted.err", errors);
        }

        super.leaveToRight(aForm, aMapping, aSession);
    }
}
