/*
 * Struts2 action methods that end the list-creation flow, each run through the base class's
 * execute and returning a result name. cancel returns to the explorer. prepareForFileImport builds
 * an upload form from the hosted list in the session and stores it for the CSV file step.
 * finishListEmpty stores that list with no columns defined by import.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.LUIStruts2ActionBase;
import com.mitevik.lui.hosted.form.UploadSubscribersForm;
import com.mitevik.lui.hosted.form.UserColumnsCreateInfo;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;

public class FinishListCreationAction
    extends LUIStruts2ActionBase
{

    public String cancel() {
        return execute(() -> "explorer");
    }

    public String prepareForFileImport() {
        return execute(() -> {
            // Relies on a hosted list placed in the session under SESSION_KEY earlier in the flow.
            HostedListBase hl = (HostedListBase) mSession.getAttribute(HostedListBase.SESSION_KEY);
            UploadSubscribersForm usf;
            try {
                usf = new UploadSubscribersForm(hl, UserColumnsCreateInfo.InitialUploadType.HRL, mBundle);
            } catch (ListContainer.RequiredListForSingleListModeNotFoundException e) {
                // The constructor declares this checked exception, but with the HRL upload type it
                // is not expected, so it surfaces as an Error rather than as a result name.
                throw new Error("Not supposed to happen", e);
            }
            usf.setConsentField(hl.getConsentField());
            // Kept in the session so the form outlives this request for the step named by the
            // returned result.
            mSession.setAttribute("uploadSubscribersForm", usf);
            return "selectCSVFile";
        });
    }

    public String finishListEmpty() {
        return execute(() -> {
            HostedListBase hostedList = (HostedListBase) mSession.getAttribute(HostedListBase.SESSION_KEY);
            // The store runs inside the entered gatekeeper, and try-with-resources closes it even
            // when store throws.
            try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter()) {
                hostedList.setmDefineColumnsByImport(false);
                ListContainer listContainer = hostedList.getListContainer();
                hostedList.store(mCurrentUser, listContainer.getSeqNo(), listContainer.getmUserColumns());
            }
            return "explorer";
        });
    }

}
