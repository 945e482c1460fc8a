/*
 * Struts 2 action that drives a paged list of email addresses kept in the HTTP session, used for
 * both the suppression list and the mailout tracking event report. The two load methods decide
 * which session-stored leaf-through list the shared view data points at, clear the session-wide
 * address selection whenever that list changes, and redirect to the showAll result.
 * changeSelection replaces the selection from an Ajax request, and toggleDescending flips the sort
 * order of whichever list the view data currently names, so it relies on a key stored by a load
 * method. The filter methods hand validation to the view data and attach any errors to this
 * action.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.SuppressionList;
import com.mitevik.lui.hosted.model.SuppressionListLeafThroughList;
import com.mitevik.lui.model.EmailAddressEventReportLeafThroughList;
import com.mitevik.lui.model.EmailAddressListLeafThroughList;
import com.mitevik.lui.model.EmailAddressListSelectionState;

import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.struts2.interceptor.validation.SkipValidation;

public class EmailAddressListAction extends LUIStruts2ModelDrivenAction<EmailAddressListViewData> {

    /**
     * Result name returned by showAll and named by neither load method, which both redirect
     * through "redirectToShowAll" instead.
     */
    public static final String SHOW_ALL = "showAll";
    /**
     * Raw ';'-separated address string bound by setMultipleSelectedAddresses and read only by
     * changeSelection.
     */
    private String mMultipleSelectedAddresses;
    private boolean mIsTouchMultiSelectActive;

    /**
     * Uses the constant declared on the view data class, so the action and the view data share one
     * key definition.
     */
    protected String getModelSessionKey() {
        return EmailAddressListViewData.SESSION_KEY;
    }

    @Override
    protected EmailAddressListViewData createNewViewData() throws InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException, InvalidUsageException {
        return new EmailAddressListViewData(mBundle);
    }


    @SkipValidation
    public final String showAll() {
        return SHOW_ALL;
    }


    /**
     * Checks whether the scope's currently selected suppression list is the suppression list with the specified sequence number
     */
    private boolean isSeqNoOfSelectedSuppressionList(int anAssumedSuppressionListSeqNo) throws InternalServerException {
        SuppressionList theSelectedList;
        // Admins keep their chosen list in their own session, while other users get the list the
        // cache holds for their scope.
        if (mCurrentUser.isAdmin()) {
            theSelectedList = (SuppressionList) mSession.getAttribute(SuppressionList.ADMIN_SESSION_KEY);
        } else {
            theSelectedList = LUIMain.getSuppressionListCache().getListForScope(mCurrentUser);
        }
        // A missing selection counts as a mismatch, so loadSuppressionList builds a fresh
        // leaf-through list.
        return (theSelectedList != null) && (theSelectedList.getmSeqNo() == anAssumedSuppressionListSeqNo);
    }

    public final String loadSuppressionList() {
        return execute(() -> {
            SuppressionListLeafThroughList theLeafThroughList = (SuppressionListLeafThroughList) mSession.getAttribute("emailAddressesOnSuppressionList");
            // The || chain short-circuits, so the sequence number is only read once the stored
            // list is known to be non-null.
            if ((theLeafThroughList == null) || !Util.areObjectsEqual(mViewData.getLeafThroughListSessionKey(), "emailAddressesOnSuppressionList")
                    || !isSeqNoOfSelectedSuppressionList(theLeafThroughList.getmSuppressionListSeqNo())) {
                // We either have not created a leaf-through list yet,
                // or the view data currently refers to a different leaf-through list,
                // or the leaf-through list is not for the currently selected suppression list.
                //
                // Create a new leaf-through list that is initialized with the scope's currently selected suppression list.
                EmailAddressListSelectionState.get(mSession).clear();
                theLeafThroughList = new SuppressionListLeafThroughList(mSession);
                // Stored under the same literal key tested above, so the next call finds it and
                // keeps the current paging, filter and selection.
                mSession.setAttribute("emailAddressesOnSuppressionList", theLeafThroughList);
                mViewData.setLeafThroughListSessionKey("emailAddressesOnSuppressionList");
                mViewData.initLeafThroughList(theLeafThroughList);
            }
            return "redirectToShowAll";
        });
    }

    public final String loadEmailEventReport() {
        return execute(() -> {
            EmailAddressEventReportLeafThroughList theLeafThroughList = (EmailAddressEventReportLeafThroughList) mSession.getAttribute("emailAddressesInTrackingEvents");
            // Only the key is compared here; the report list itself is whatever the session
            // already holds under "emailAddressesInTrackingEvents".
            if (!Util.areObjectsEqual(mViewData.getLeafThroughListSessionKey(), "emailAddressesInTrackingEvents")) {
                // Suppression-list management has been used before using the mailout tracking event report.
                // Clear the global email-address selection state.
                EmailAddressListSelectionState.get(mSession).clear();
                // Initialize the view data with the leaf-through list of the mailout tracking event report.
                mViewData.setLeafThroughListSessionKey("emailAddressesInTrackingEvents");
                // When the key already matches, this is skipped, so the existing filter and
                // selection survive repeated loads.
                mViewData.initLeafThroughList(theLeafThroughList);
            }
            return "redirectToShowAll";
        });
    }


    public String changeSelection() {
        return executeAjax(theAjaxResult -> {
            EmailAddressListSelectionState theSelection = EmailAddressListSelectionState.get(mSession);
            // We start with a clean state and interpret all email addresses in the specified ';'-concatenated string list as selected.
            //
            theSelection.clear();
            // StringTokenizer returns no empty tokens, so "a@x;;b@y;" yields exactly two
            // addresses.
            Vector<String> theEmailAddresses = (Vector<String>) (Vector) Util.tokensToVector(new StringTokenizer(mMultipleSelectedAddresses, ";"));
            for (String theEmailAddress : theEmailAddresses) {
                theSelection.setEmailAddressSelected(theEmailAddress);
            }
            // Stored with the selection, so the flag lives alongside the addresses just set rather
            // than on this request-scoped action.
            theSelection.setmIsTouchMultiSelectActive(mIsTouchMultiSelectActive);
        });
    }

    public final String toggleDescending() {
        return execute(() -> {
            // The list is looked up under the key the view data holds, so sorting acts on
            // whichever list was loaded last.
            EmailAddressListLeafThroughList theLeafThroughList = (EmailAddressListLeafThroughList) mSession.getAttribute(mViewData.getLeafThroughListSessionKey());
            theLeafThroughList.setOrderByDescending(!theLeafThroughList.isOrderByDescending());
            return "redirectToShowAll";
        });
    }



    //----- filtering ------------------------------------------------------------------------------------------------------------------

    public String showFilterInput() {
        return execute(() -> "showFilterInput");
    }

    public String validateAndApplyFilter() {
        return execute(() -> {
            // An empty vector means the filter was built and installed on the list; otherwise
            // nothing was applied.
            Vector<ZErrorInfo> theErrors = mViewData.validateAndApplyFilter();
            if (!theErrors.isEmpty()) {
                for (ZErrorInfo theError : theErrors) {
                    // Each error marks its message and its input field on this action, so the
                    // re-rendered form shows them.
                    theError.addErrorAndInputFieldMarkers(this);
                }
            }
            // The same result is used on success and failure; the page can tell them apart through
            // the view data's applied flag.
            return "showFilterInput";
        });
    }


    /**
     * Struts binds the request parameter through this setter before the action method runs.
     */
    public void setMultipleSelectedAddresses(String aString) {
        mMultipleSelectedAddresses = aString;
    }

    public void setTouchMultiSelectActive(boolean isTouchMultiSelectActive) {
        mIsTouchMultiSelectActive = isTouchMultiSelectActive;
    }

}
