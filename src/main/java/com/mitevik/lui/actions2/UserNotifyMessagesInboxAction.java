/*
 * Renders the inbox messages JSP for an AJAX request and returns the trimmed HTML under
 * messagesInnerHTML only when it has content. The ok flag is written either way, so an empty
 * render still succeeds without a messages field.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.IconTag;
import com.mitevik.lui.LUIMain;

public class UserNotifyMessagesInboxAction extends LUIStruts2ActionBase {

    public static final String MESSAGES_INNER_HTML = "messagesInnerHTML";

    public String loadNewInboxMessages() {
        return executeAjax(res -> {
            String messagesInnerHTML = NetUtil.getResultFromJSP("/JSP/reports/userNotifyMessagesInboxInner.jsp", null,
                mRequest, LUIMain.getContext(), IconTag.SVGWriter.SPRITE);
            if (messagesInnerHTML != null) {
                messagesInnerHTML = messagesInnerHTML.trim();
                if (!messagesInnerHTML.isEmpty()) {
                    res.writeString(MESSAGES_INNER_HTML, messagesInnerHTML);
                }
            }
            res.writeOk();
        });
    }

}
