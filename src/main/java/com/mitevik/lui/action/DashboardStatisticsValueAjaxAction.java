/*
 * Answers dashboard Ajax requests with either the user's remaining mail quota or an events count,
 * formatted with the session's number format. A request that has the quotaInfo parameter gets the
 * quota; any other request gets the events count from the main database. The formatted count is
 * also buffered in the session, so getBufferedEventsCountFromSession can show the last value
 * without a query.
 */
package com.mitevik.lui.action;

import com.mitevik.lib.io.AjaxResult;
import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.io.InvalidAjaxRequestException;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.CacheScopeFilterForm;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.sender.MailJobSender;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.NumberFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;

public class DashboardStatisticsValueAjaxAction extends LUIAjaxActionBase {
    public final static String EVENTS_COUNT = "eventsCount", QUOTA_INFO = "quotaInfo";
    private final static String BUFFERED_EVENTS_COUNT_SESSION_KEY = DashboardStatisticsValueAjaxAction.class.getSimpleName() + ".eventsCountSessionKey";

    public static String getBufferedEventsCountFromSession(HttpSession session) {
		String eventsCount = (String) session.getAttribute(BUFFERED_EVENTS_COUNT_SESSION_KEY);
		// "&nbsp;" keeps the HTML cell filled when no count has been buffered yet.
		return (eventsCount == null) ? "&nbsp;" : eventsCount;
    }

    protected AjaxResult performAjaxRequest(HttpServletRequest request, ActionForm form, HttpServletResponse response) throws InvalidUsageException, InternalServerException, InvalidAjaxRequestException {
        HttpSession session = request.getSession();
        User user = (User)session.getAttribute(User.SESSION_KEY);
		// Only admins narrow the count to the owner picked in the cache scope filter; for other
		// users the scope stays null.
		CacheScope scope = null;
		if (user.isAdmin()) {
			CacheScopeFilterForm scopeForm = CacheScopeFilterForm.get(session);
			scope = scopeForm.getSelectedOwner(scopeForm.getmCoarseGrainedOwnerKey());
		}
		NumberFormat numberFormat = LUIMain.getNumberFormatter(session);

        DataAjaxResult result = new DataAjaxResult();

        if (request.getParameter(QUOTA_INFO) != null) {
			long lowestLimit = MailJobSender.getMailDeliveryLimit(user);
			long quotaLimit;
			// With unlimited quota the delivery limit alone is used; otherwise the smaller value
			// wins, so a quota of 5000 and a limit of 2000 give 2000.
			if (User.getStandardServerStatus(session).mUnlimitedQuota) quotaLimit = lowestLimit; else {
                try {
                    quotaLimit = Math.min(DashboardAction.getQuota(user), lowestLimit);
                } catch (ZXObjectStoreException zxo) {
                    throw new InternalServerException(zxo);
                }
            }
			// Long.MAX_VALUE means no limit at all, so no quota entry is written; -1 is shown as
			// "?".
			if (quotaLimit < Long.MAX_VALUE) {
				String quotaInfo = (quotaLimit == -1) ? "?" : numberFormat.format(quotaLimit);
				result.writeString(QUOTA_INFO, quotaInfo);
			}
		} else {
            // Try-with-resources closes the connection whether the count succeeds or throws.
            try (Connection c = LUIMain.getMainDBConnection()) {
                long eventsCount = DashboardAction.getEventsCount(user, scope, c);
                String eventsCountFormatted = (eventsCount == -1) ? "?" : numberFormat.format(eventsCount);
                try {
                    // If the session is invalidated, setAttribute throws before writeString runs,
                    // so the result is returned without an events count.
                    session.setAttribute(BUFFERED_EVENTS_COUNT_SESSION_KEY, eventsCountFormatted);
                    result.writeString(EVENTS_COUNT, eventsCountFormatted);
                } catch (IllegalStateException ise) {
                    //session invalidated, seemingly not a problem
                }
            } catch (SQLException sql) {
                throw new InternalServerException("Unable to determine events count", sql);
            }
		}
        // The result may hold no entry at all, when the quota is unlimited or the session was
        // invalidated.
        return result;
    }

}
