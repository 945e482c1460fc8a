/*
 * Backs the page where LISTSERV list header keywords get custom values that override the standard
 * ones. The custom values are not held by this form: they live in a
 * ListservListCustomHeaderSettings object on the provider's shared list header, and that object is
 * set to null once its last keyword is removed, so every reader checks for null first. Users enter
 * values as text with one value per line, split on line breaks, while LISTSERV-format output joins
 * values with commas. updateAllDisplayValuesInCustomSettingsTree walks a keyword tree and decides,
 * for each keyword node, whether the custom value or the standard value from the header wrapper is
 * shown. Registering as a header change listener lets listSettingsChanged drop stale LISTSERV
 * errors and reload the SEND text.
 */
package com.mitevik.lui.hosted.form;

import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lui.hosted.model.ListservListKeywordsTree;
import com.mitevik.lui.hosted.model.ZXListKeywordsFoundInvalidByLISTSERVException;
import com.mitevik.lui.hosted.model.it019.ListservListCustomHeaderSettings;
import com.mitevik.lui.hosted.model.it019.ListservListHeaderKeyword;
import com.mitevik.lui.hosted.model.it019.ListservListHeaderWrapper;
import com.mitevik.lui.hosted.model.it019.ListservListType;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.model.ScopeLevelListservConnector;
import com.mitevik.lui.model.it019.CacheScope;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.struts.action.ActionErrors;

/**
 * Form for custom (LISTSERV advanced) header settings.
 *
 */
public class ListservListCustomHeaderSettingsForm extends ListservListNestedSettingsFormBase implements ListservListHeaderChangeListener {



    /**
     * Flag identifies whether user selected invalid value for currently selected keyword.
     */
    private boolean mErrorFoundInSelectedCustomKeyword;

    /**
     * If list settings validation by LISTSERV when creating/updating the
     * hosted list are errors found in these settings, they must be applied on
     * the corresponding keyword field. They will be saved until next time
     * settings are validated by LISTSERV and used on the JSP page so that the
     * user can correct the invalid values.
     */
    private EnumMap<ListservListHeaderKeyword, Vector<ZXListKeywordsFoundInvalidByLISTSERVException.ZKeywordValueError>> mErrorsForCustomKeywords;

    /**
     * Keyword the user is working on; getStandardValuesForSelectedKeyword passes it to the header
     * wrapper as is, while getSelectedListOptionValueInLISTSERVFormat treats null as no selection.
     */
    private ListservListHeaderKeyword mSelectedKeyword;

    /**
     * Selected items in custom value list box are displayed in this form field.
     */
    private String mValueForSelectedKeyword;

    /**
     * Value of SEND keyword for the "custom" option listbox.
     */
    private String mValueForSendKeyword;

    private boolean mCustomValueUsed;


    /**
     * Registers this form with the provider as a header change listener, which makes
     * listSettingsChanged the place where per-page state is reset.
     */
    public ListservListCustomHeaderSettingsForm(ListservListSettingsProvider aListservListSettingsProvider) {
        super(aListservListSettingsProvider);
        aListservListSettingsProvider.registerListHeaderChangeListener(this);
    }

    /**
     * Errors reported by LISTSERV belong to the earlier settings, so they are cleared here; the
     * SEND text is then rebuilt from the current custom values.
     */
    public void listSettingsChanged() {
        mErrorsForCustomKeywords = null;

        // value of send keyword

        Iterator lSendValues = null;
        // Without a custom SEND entry lSendValues stays null, and toMultiLine turns that into an
        // empty string, not null.
        if (isCustomValueSupplied(ListservListHeaderKeyword.SEND)) {
            lSendValues = getmCustomHeaderSettings().getValuesForKeyword(ListservListHeaderKeyword.SEND);
        }
        mValueForSendKeyword = toMultiLine(lSendValues);
    }

    /**
     * Returns null, meaning no errors; custom values reach the settings through applyKeywordValue
     * and removeKeyword instead.
     */
    public ActionErrors populateAndValidate() {
        return null;
    }

    public boolean onlyCustomValueApplicable(ListservListHeaderKeyword pKeyword, ListservListType pListType) {
        // Custom-only holds when the keyword's edit type is CUSTOM_ONLY, for EDITOR on
        // announcement and free discussion lists, and for MODERATOR on announcement lists only;
        // for example MODERATOR on a FREE_DISCUSSION list is false unless its edit type is
        // CUSTOM_ONLY.
        return pKeyword.mEditType == ListservListHeaderKeyword.EditType.CUSTOM_ONLY
                // announcement or free discussion list
                || (pKeyword == ListservListHeaderKeyword.EDITOR && (pListType == ListservListType.ANNOUNCEMENT || pListType == ListservListType.FREE_DISCUSSION))
                // announcement list
                || (pKeyword == ListservListHeaderKeyword.MODERATOR && pListType == ListservListType.ANNOUNCEMENT);
    }

    public ListservListCustomHeaderSettings getmCustomHeaderSettings() {
        // Reads through to the provider's header each time, so changes made here are seen by every
        // form sharing that provider; the result may be null when no custom keyword is set.
        return mListservListSettingsProvider.getmListservListHeader().getmCustomSettings();
    }

    public void setmCustomHeaderSettings(ListservListCustomHeaderSettings pCustomHeaderSettings) {
        mListservListSettingsProvider.getmListservListHeader().setmCustomSettings(pCustomHeaderSettings);
    }

    public String getmValueForSelectedKeyword() {
        return mValueForSelectedKeyword;
    }

    public void setmValueForSelectedKeyword(String pValueForSelectedKeyword) {
        mValueForSelectedKeyword = pValueForSelectedKeyword;
    }

    public boolean ismCustomValueUsed() {
        return mCustomValueUsed;
    }

    public void setmCustomValueUsed(boolean pCustomValueUsed) {
        mCustomValueUsed = pCustomValueUsed;
    }

    public EnumMap<ListservListHeaderKeyword, Vector<ZXListKeywordsFoundInvalidByLISTSERVException.ZKeywordValueError>> getmLISTSERVErrorsForCustomKeywords() {
        return mErrorsForCustomKeywords;
    }

    public void setmErrorsForCustomKeywords(EnumMap<ListservListHeaderKeyword, Vector<ZXListKeywordsFoundInvalidByLISTSERVException.ZKeywordValueError>> pErrorsForCustomKeywords) {
        mErrorsForCustomKeywords = pErrorsForCustomKeywords;
    }

    public String getmValueForSendKeyword() {
        return mValueForSendKeyword;
    }

    public void setmValueForSendKeyword(String pValueForSendKeyword) {
        mValueForSendKeyword = pValueForSendKeyword;
    }

    public boolean ismErrorFoundInSelectedCustomKeyword() {
        return mErrorFoundInSelectedCustomKeyword;
    }

    public void setmErrorFoundInSelectedCustomKeyword(boolean pErrorFoundInSelectedCustomKeyword) {
        mErrorFoundInSelectedCustomKeyword = pErrorFoundInSelectedCustomKeyword;
    }


    public String getStandardValuesForSelectedKeyword(
            String hostName,
            String listName,
            CacheScope scope,
            ListservListHeaderWrapper pListservListHeaderWrapper
            ) throws ZXObjectStoreException, ZXRemoteException {
        // Resolves the LISTSERV list name and the scope connector; the archive folder is passed
        // only when the scope hub settings enable LISTSERV archives, otherwise it stays null.
        String zListservListname = HostedListservList.getLISTSERVListName(hostName, listName);
        ScopeLevelListservConnector zScopeLevelListservConnector = ScopeLevelListservConnector.getConnector(scope);
        String zFolderName = null;
        if (zScopeLevelListservConnector.getmScopeHubSettings().ismUseListservArchives()) {
            zFolderName = zScopeLevelListservConnector.getmScopeHubSettings().getmListservArchiveFolder();
        }

        Iterator it = pListservListHeaderWrapper.getKeywordValues(
                mSelectedKeyword,
                zListservListname,
                zFolderName,
                null
        );

        // A null from the wrapper is returned as null, which tells the caller there is no standard
        // value; an empty iterator gives an empty string instead.
        if (it == null) {
            return (null);
        }
        else {
            return (toLSVFormat(it));
        }
    }

    public String getStandardValueForSendKeyword(ListservListHeaderWrapper pListservListHeaderWrapper, ListservListType listType) {
        // Takes the standard SEND value for the given list type rather than for mSelectedKeyword;
        // null and empty results are told apart as in the method above.
        Iterator it = pListservListHeaderWrapper.getSendKeywordValueForType(listType);

        if (it == null) {
            return (null);
        }
        else {
            return (toLSVFormat(it));
        }
    }

    public ListservListHeaderKeyword getmSelectedKeyword() {
        return mSelectedKeyword;
    }

    public void setmSelectedKeyword(ListservListHeaderKeyword pSelectedKeyword) {
        mSelectedKeyword = pSelectedKeyword;
    }

    /**
     * Makes multiline string from vector.
     */
    public String toMultiLine(Vector<String> pStringSet) {
        // A null vector is passed on as a null iterator, which produces an empty string.
        return (toMultiLine(pStringSet != null ? pStringSet.iterator() : null));
    }

    /**
     * Makes multiline string from iterator.
     */
    public String toMultiLine(Iterator<String> iter) {
        // Joins items with CR LF and no trailing break, so ["a","b"] gives "a\r\nb", ["a"] gives
        // "a", and a null or empty iterator gives "".
        StringBuilder lValue = new StringBuilder();
        boolean lAlreadyAdded = false;
        if (iter != null) {
            while (iter.hasNext()) {
                if (lAlreadyAdded) {
                    lValue.append("\r\n");
                }
                lValue.append(iter.next());
                lAlreadyAdded = true;
            }
        }
        return (lValue.toString());
    }



    /**
     * Returns value of currently selected "custom value" option list box item
     * formatted as LISTSERV option.
     */
    public String getSelectedListOptionValueInLISTSERVFormat() {
        Iterator it = null;
        // Without custom settings or a selected keyword the iterator stays null and the result is
        // "", not null.
        if (getmCustomHeaderSettings() != null && mSelectedKeyword != null) {
            it = getmCustomHeaderSettings().getValuesForKeyword(mSelectedKeyword);
        }
        return (toLSVFormat(it));
    }


    /**
     * Returns value of SEND keyword where the "custom value" option is currently
     * selected formatted as LISTSERV option.
     */
    public String getSendKeywordValueInLISTSERVFormat() {
        Iterator lSendValues = null;
        if (isCustomValueSupplied(ListservListHeaderKeyword.SEND)) {
            lSendValues = getmCustomHeaderSettings().getValuesForKeyword(ListservListHeaderKeyword.SEND);
        }
        // Unlike getSelectedListOptionValueInLISTSERVFormat, this returns null when SEND has no
        // custom value, so callers can tell "not set" apart from an empty value.
        if (lSendValues != null) {
            return (toLSVFormat(lSendValues));
        }
        else {
            return (null);
        }
    }

    /**
     * Joins values with a bare comma and no spaces, e.g. ["a","b","c"] gives "a,b,c"; a null
     * iterator gives "".
     */
    private String toLSVFormat(Iterator<String> it) {
        StringBuilder separatedValue = new StringBuilder();
        boolean lAlreadyAdded = false;

        if (it != null) {
            while (it.hasNext()) {
                if (lAlreadyAdded) {
                    separatedValue.append(",");
                }
                separatedValue.append(it.next());
                lAlreadyAdded = true;
            }
        }

        return (separatedValue.toString());
    }

    /**
     * Removes given keyword from custom keywords.
     */
    public void removeKeyword(ListservListHeaderKeyword pKeyword) {
        // Does nothing without custom settings; removing the last keyword replaces the whole
        // settings object with null, which isCustomValueSupplied and the other readers depend on.
        if (getmCustomHeaderSettings() != null) {
            getmCustomHeaderSettings().removeKeyword(pKeyword);
            if (getmCustomHeaderSettings().size() == 0) {
                setmCustomHeaderSettings(null);
            }
        }
    }

    /**
     * Overrides LISTSERV value of given keyword by specified value.
     */
    public void applyKeywordValue(ListservListHeaderKeyword pKeyword, String pValue) {
        // pValue must not be null, because length() is called on it without a check.
        if (pValue.length() > 0) {
            if (getmCustomHeaderSettings() == null) {
                setmCustomHeaderSettings(new ListservListCustomHeaderSettings());
            }
            // StringTokenizer treats CR and LF each as a delimiter and skips empty tokens, so
            // "a\r\n\r\nb" yields only "a" and "b".
            StringTokenizer lTokens = new StringTokenizer(pValue, "\r\n");
            // The keyword's entry is set up empty before any token is added, so the keyword is
            // still set up when the input holds only line breaks and yields no tokens.
            getmCustomHeaderSettings().initEmptyValuesForKeyword(pKeyword);
            while (lTokens.hasMoreTokens()) {
                getmCustomHeaderSettings().addValueForKeyword(pKeyword, lTokens.nextToken());
            }
        }
        else {

            // For empty input, a CUSTOM_ONLY keyword is removed, collapsing the settings to null
            // when none remain, while any other keyword keeps an entry set up empty rather than
            // being removed.
            if (pKeyword.mEditType == ListservListHeaderKeyword.EditType.CUSTOM_ONLY) {
                if (getmCustomHeaderSettings() != null) {
                    getmCustomHeaderSettings().removeKeyword(pKeyword);
                    if (getmCustomHeaderSettings().size() == 0) {
                        setmCustomHeaderSettings(null);
                    }
                }
            }
            else {
                if (getmCustomHeaderSettings() == null) {
                    setmCustomHeaderSettings(new ListservListCustomHeaderSettings());
                }
                getmCustomHeaderSettings().initEmptyValuesForKeyword(pKeyword);
            }
        }
    }

    public boolean isCustomValueSupplied(ListservListHeaderKeyword pKeyword) {
        // Null-safe check used throughout to decide whether a keyword's value comes from the
        // custom settings or from the header wrapper.
        return (getmCustomHeaderSettings() != null && getmCustomHeaderSettings().containsKeyword(pKeyword));
    }

    /**
     * Sets supplied values of custom keywords for display on JSP page.
     */
    public void updateAllDisplayValuesInCustomSettingsTree(
            TreeViewTree pTree,
            ListservListHeaderWrapper pListservListHeaderWrapper,
            String hostName,
            String listName,
            CacheScope scope
            ) throws ZXObjectStoreException, ZXRemoteException {
        // Every node of the tree is visited, but only KeywordNode contents get display values,
        // custom-use, invalid and missing flags.
        Iterator lNodeSeqNos = pTree.getNodeSeqNos();
        ListservListKeywordsTree.KeywordNode lNode;
        Iterator lStandardValues;
        String lFolderName;

        try {
            String zListservListname = HostedListservList.getLISTSERVListName(hostName, listName);
            ScopeLevelListservConnector zScopeLevelListservConnector = ScopeLevelListservConnector.getConnector(scope);

            lFolderName = null;
            if (zScopeLevelListservConnector.getmScopeHubSettings().ismUseListservArchives()) {
                lFolderName = zScopeLevelListservConnector.getmScopeHubSettings().getmListservArchiveFolder();
            }
            while (lNodeSeqNos.hasNext()) {
                // The node numbers come from this same tree, so a NodeNotFoundException is not
                // expected here.
                Object lContent = pTree.getNodeContent((String)lNodeSeqNos.next());
                // only keyword nodes carry values
                if (!(lContent instanceof ListservListKeywordsTree.KeywordNode)) {
                    continue;
                }
                lNode = (ListservListKeywordsTree.KeywordNode)lContent;
                ListservListHeaderKeyword lKeyword = lNode.getmKeyword();
                String lValue;
                boolean lCustomValueUsed = isCustomValueSupplied(lKeyword);
                // A custom value always wins over the standard one; when the wrapper has no
                // standard value either, the node shows null.
                if (lCustomValueUsed) {
                    lValue = toLSVFormat(getmCustomHeaderSettings().getValuesForKeyword(lKeyword));
                }
                else {
                    lStandardValues = pListservListHeaderWrapper.getKeywordValues(
                            lKeyword,
                            zListservListname,
                            lFolderName,
                            null
                    );
                    if (lStandardValues != null) {
                        lValue = toLSVFormat(lStandardValues);
                    }
                    else {
                        lValue = null;
                    }
                }
                // SEND is never flagged as using a custom value, even when a custom SEND entry
                // exists.
                lNode.setmCustomValueUsed(lCustomValueUsed && lKeyword != ListservListHeaderKeyword.SEND);
                lNode.setmValueForDisplay(lValue);
                // After listSettingsChanged has cleared the error map, no node is marked invalid
                // until errors are set again.
                lNode.setmValueInvalid(mErrorsForCustomKeywords != null && mErrorsForCustomKeywords.containsKey(lNode.getmKeyword()));
                // Only SEND can be flagged missing: on announcement lists when no owner is
                // supplied, on advanced lists when no custom SEND value exists, and never on other
                // list types.
                if (lKeyword == ListservListHeaderKeyword.SEND) {
                    if (pListservListHeaderWrapper.getmListType() == ListservListType.ANNOUNCEMENT) {
                        lNode.setmValueMissing(!pListservListHeaderWrapper.isOwnerSupplied());
                    }
                    else if (pListservListHeaderWrapper.getmListType() == ListservListType.ADVANCED) {
                        lNode.setmValueMissing(!lCustomValueUsed);
                    }
                    else {
                        lNode.setmValueMissing(false);
                    }
                }
                else {
                    lNode.setmValueMissing(false);
                }
            }
        }
        catch (TreeViewTree.NodeNotFoundException e) {
            // Only an assertion; with assertions disabled the exception is swallowed, and nodes
            // not yet visited keep their earlier display values.
            assert false: "won't happen";
        }
    }

}
