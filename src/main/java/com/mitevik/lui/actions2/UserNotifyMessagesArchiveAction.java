/*
 * Answers an AJAX request for the next block of archived notification messages. It advances the
 * session's archive view data by one block, renders the entries JSP for the same request, and
 * returns the HTML as CDATA under the entries key.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.IconTag;
import com.mitevik.lui.LUIMain;

public class UserNotifyMessagesArchiveAction extends LUIStruts2ActionBase {

    public static final String CDATA_ENTRIES = "entries";

    public String loadNextEntries() {
        return executeAjax(res -> {
            final UserNotifyMessagesArchiveViewData viewData = (UserNotifyMessagesArchiveViewData) LUIMain.getFromSessionSafely(
                mSession, UserNotifyMessagesArchiveViewData.SESSION_KEY);
            viewData.loadNextEntries();
            final String entriesHTML = NetUtil.getResultFromJSP(
                "/JSP/userSettings/pushService/userNotifyMessagesArchiveEntries.jsp", null,
                mRequest, LUIMain.getContext(), IconTag.SVGWriter.SPRITE);
            res.writeCData(CDATA_ENTRIES, entriesHTML);
        });
    }

}
