/*
 * Handles choosing listserv lists for conversion, with the view data kept in the session. back
 * re-enables proceeding with the import on the first-login settings view data and returns to the
 * dashboard. startImport removes the conversion overview's session view data so it is built anew,
 * then shows that overview.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;

public class SelectListservListsForConversionAction extends LUIStruts2ModelDrivenAction<SelectListservListsForConversionViewData> {

    @Override
    protected SelectListservListsForConversionViewData createNewViewData() throws InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException, InvalidUsageException {
        return new SelectListservListsForConversionViewData(mBundle, mSession);
    }

    public String back() {
        return execute(() -> {
            // The first-login settings view data must already be in the session under its key for
            // this step to work.
            FirstLoginSettingsViewData viewData =
                    (FirstLoginSettingsViewData) mSession.getAttribute(FirstLoginSettingsViewData.SESSION_KEY);
            viewData.setProceedWithImportAllowed(true);
            return "dashboard";
        });
    }

    public String startImport() {
        return execute(() -> {
            // the overview's view data (kept from an earlier restore) is made anew, so it takes these lists
            mSession.removeAttribute(ListservListConversionViewData.SESSION_KEY);
            return "listConversionsOverview";
        });
    }

    @Override
    protected String getModelSessionKey() {
        return SelectListservListsForConversionViewData.SESSION_KEY;
    }

}
