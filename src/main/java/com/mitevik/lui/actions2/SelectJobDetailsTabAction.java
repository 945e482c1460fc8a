/*
 * Records which job-details tab to show. selectTab reads the tab request parameter, maps it to a
 * ViewJobPageType and stores it in the session under that type's key. selectTabForJob is static so
 * that other code can set the same session value without a request.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.SelectedObjectNotFoundException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.v06.ViewJobPageType;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

public class SelectJobDetailsTabAction extends LUIStruts2ActionBase {
    public static final String PARAM_TAB = "tab";

    public SelectJobDetailsTabAction() {
    }

    public String selectTab() throws InternalServerException, IOException,
            ServletException, ActionUserInputException, ActionException, InvalidUsageException, SelectedObjectNotFoundException {
        String tabName = LUIMain.getFromRequestSafely(mRequest, PARAM_TAB);
        ViewJobPageType tab = ViewJobPageType.getTypeByName(tabName);
        selectTabForJob(tab, mSession);
        return "success";
    }

    /**
     * A null tab leaves any tab already stored in the session unchanged.
     */
    public static void selectTabForJob(ViewJobPageType tab, HttpSession session) {
        if (tab != null) {
            session.setAttribute(ViewJobPageType.SESSION_KEY, tab);
        }
    }
}
