/*
 * Holds the import options of a list imported from elsewhere: whether subscriber names are loaded
 * and, if so, into which column. listSettingsChanged reads the provider's name column indexes into
 * the form, and populateAndValidate writes them back, but only when mImportedList is set. A
 * selected index at or above the count of container columns refers to a user column, whose input
 * validator may be removed so that full names can be stored in it.
 */
package com.mitevik.lui.hosted.form;

import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputValidator;
import com.mitevik.lui.hosted.model.it019.UserColumnInputValidatorFullName;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class ListservListImportSettingsForm extends ListservListNestedSettingsFormBase implements ListservListHeaderChangeListener {


    public static enum ImportType {
        CLONE,
        CONVERT
    }

    /**
     * True when the form is used for an imported list.
     */
    private boolean mImportedList;

    /**
     * Original name of the imported list
     */
    private String mOriginalNameOfImportedList;

    /**
     * True not to load subscriber names.
     */
    private boolean mSubscriberNamesIgnored;


    /**
     * Index of the user column to which names should be imported.
     */
    private int mNameColumnForImport = -1;


    /**
     * Indicates that the list contains subscribers with an invalid full name.
     */
    private boolean mSubscribersWithInvalidNameFound;

    protected ListservListImportSettingsForm(ListservListSettingsProvider pListservListSettingsProvider) {
        super(pListservListSettingsProvider);
        pListservListSettingsProvider.registerListHeaderChangeListener(this);
    }

    public void listSettingsChanged() {
        // A null index array means names are not imported; otherwise only the first index is used
        // as the selected column.
        int[] lNameFields = mListservListSettingsProvider.getmNameColumnIndexes();
        if (lNameFields == null) {
            mSubscriberNamesIgnored = true;
            mNameColumnForImport = -1;
        }
        else {
            mSubscriberNamesIgnored = false;
            mNameColumnForImport = lNameFields[0];
        }
    }

    public boolean isSubscribersWithInvalidNameFound() {
        return mSubscribersWithInvalidNameFound;
    }

    public void setSubscribersWithInvalidNameFound(boolean pSubscribersWithInvalidNameFound) {
        mSubscribersWithInvalidNameFound = pSubscribersWithInvalidNameFound;
    }

    public ActionErrors populateAndValidate() {
        // For a list that is not imported, nothing is written back and no error is returned.
        if (mImportedList) {
            if (mSubscriberNamesIgnored) {
                // Storing null indexes is how "ignore subscriber names" is recorded on the
                // provider.
                mListservListSettingsProvider.setmNameColumnIndexes(null);
            }
            else {
                // option to import names was selected

                if (mNameColumnForImport <= -1) {
                    // Any index of -1 or below means no column was chosen; the error is returned
                    // before anything is stored.
                    ActionErrors lActionErrors = new ActionErrors();
                    lActionErrors.add("errors", new ActionError("hosted/listservList/migrate.err.pleaseSelectNameColumn"));
                    return lActionErrors;
                }
                else {
                    mListservListSettingsProvider.setmNameColumnIndexes(new int[] {mNameColumnForImport});
                    // Indexes below the container column count address container columns; higher
                    // ones are offset into user columns, e.g. with 5 container columns, index 7
                    // selects user column 2.
                    int lStandColumnCount = mListservListSettingsProvider.getmContainerUserColumns().sizeOfAll();
                    // check that validator of the selected user column is compatible with name input
                    if (mNameColumnForImport >= lStandColumnCount) {
                        UserColumnDefinition lUserColumnDefinition = mListservListSettingsProvider.getUserColumn(mNameColumnForImport - lStandColumnCount);
                        UserColumnInputValidator lValidator = lUserColumnDefinition.getmInputValidator();
                        // Only a null or full-name validator is kept; any other validator on the
                        // chosen user column is removed.
                        if (lValidator != null && !(lValidator instanceof UserColumnInputValidatorFullName)) {
                            // the validator is not compatible, reset it
                            lUserColumnDefinition.setmInputValidator(null);
                        }
                    }
                }
            }
        }
        return null;
    }


    public boolean ismImportedList() {
        return mImportedList;
    }

    public void setmImportedList(boolean mImportedList) {
        this.mImportedList = mImportedList;
    }


    public boolean ismSubscriberNamesIgnored() {
        return mSubscriberNamesIgnored;
    }

    public void setmSubscriberNamesIgnored(boolean pSubscriberNamesIgnored) {
        mSubscriberNamesIgnored = pSubscriberNamesIgnored;
    }

    public int getmNameColumnForImport() {
        return mNameColumnForImport;
    }

    public void setmNameColumnForImport(int mNameColumnForImport) {
        this.mNameColumnForImport = mNameColumnForImport;
    }

    public String getmOriginalNameOfImportedList() {
        return mOriginalNameOfImportedList;
    }

    public void setmOriginalNameOfImportedList(String mOriginalNameOfImportedList) {
        this.mOriginalNameOfImportedList = mOriginalNameOfImportedList;
    }
}
