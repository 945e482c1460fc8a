package com.mitevik.lui.action;

import com.mitevik.lib.io.AjaxResult;
import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.net.InternalJSPRequest;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.IconTag;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.ShortURLTable;
import com.mitevik.lui.hubplugin.it019.model.SocialMediaApplicationType;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.social.it034.SocialMediaSharingApplicationSettings;
import com.mitevik.lui.model.v06.JobListType;
import com.mitevik.lui.model.v06.MailJobVariant;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.servlet.ViewInBrowserServlet;

import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;

/**
 * AJAX Action for enabling or disabling the public view-in-browser URL of a handled job.
 */
public class PublicViewInBrowserURLAjaxAction
        extends LUIAjaxActionBase
{
    public static final String PARAM_PUBLISH_MEDIA_REF = "mediaRef";
    public static final String PARAM_ENABLE = "enable";
    public static final String PARAM_VIB_URL_PARAMS_FOR_CONDITIONS = "conditionParams";
    public static final String PARAM_APP_NAME = "appName";

    /** Name of the result value that is used as an HTML block data returned as a response. */
    public static final String RESULT_VALUE_INNER_HTML = "innerHTML";
    /** Name of the result value that is used to force redirect to the provided location. */
    public static final String RESULT_VALUE_REDIRECT = "redirect";

    /** Session key that signals the popup showing a sharing code URL that it should be displayed now. */
    public static final String SESSION_KEY_SHOW_SHARE_URL_FOR_MEDIA_REF
            = PublicViewInBrowserURLAjaxAction.class.getSimpleName() + "#shareShareURL";

    @Override
    protected AjaxResult performAjaxRequest(HttpServletRequest aRequest, ActionForm aForm, HttpServletResponse aResponse)
            throws InvalidUsageException, InternalServerException
    {
        HttpSession session = aRequest.getSession();
        MailJob job = (MailJob)LUIMain.getFromSessionSafely(session, MailJob.SESSION_KEY);
        // Only jobs in the HANDLED list may have their public URL changed.
        if (job.getJobState().mMatchingJobList != JobListType.HANDLED)
            throw new InvalidUsageException();
        String mediaRefStr = aRequest.getParameter(PARAM_PUBLISH_MEDIA_REF);
        int mediaRef;
        try {
            // A missing parameter also ends here, because parseInt(null) throws
            // NumberFormatException.
            mediaRef = Integer.parseInt(mediaRefStr);
        } catch (NumberFormatException e) {
            throw new InvalidUsageException();
        }

        DataAjaxResult result = new DataAjaxResult();
        // All job changes and URL rendering happen while the gatekeeper is held.
        try (Gatekeeper g = LUIMain.GATEKEEPER.enter())
        {
            String conditionMergeFieldValuesString = aRequest.getParameter(PARAM_VIB_URL_PARAMS_FOR_CONDITIONS);
            Integer contentVariantRef = job.getMostRecentContentVariantRef();
            // With conditionParams present, the value is used as given without checks. Only the
            // share popup flag is set, and no HTML is returned.
            if (conditionMergeFieldValuesString != null) {
                // enabling
                job.enablePublicViewInBrowser(mediaRef, conditionMergeFieldValuesString, contentVariantRef);
                session.setAttribute(SESSION_KEY_SHOW_SHARE_URL_FOR_MEDIA_REF, mediaRef);
            } else {
                // disabling or enabling with conditional blocks
                try {
                    String enable = aRequest.getParameter(PARAM_ENABLE);
                    // With no enable parameter, nothing changes, but the popup body is still
                    // rendered.
                    if (enable != null) {
                        if (Boolean.parseBoolean(enable)) {
                            ViewInBrowserServlet.ConditionCollector conditions
                                    = new ViewInBrowserServlet.ConditionCollector(job);
                            MailJobVariant.ContentData content = job.getContentVariants().getContentForViB(contentVariantRef);
                            if (content == null) {
                                // it will be wrong URL as the ViB content is missing, as simple as that
                                throw new InvalidUsageException();
                            }
                            // Processing works on a copy of the content, and only to collect
                            // conditions.
                            StringBuilder sb = new StringBuilder(content.mainContent());
                            ViewInBrowserServlet.processListservConditionalBlocks(sb, true, conditions);
                            // each condition dependent on a merge field must be either constant "true" or "false";
                            // any other condition interrupts this ajax call and redirects to the page
                            // resolving the unknowns with user involvement
                            StringBuilder sharingURLParams = null;
                            for (ViewInBrowserServlet.ConditionCollector.Condition condition : conditions) {
                                if (condition.mergeField() == null)
                                    // conditions not dependent on a merge field are skipped
                                    continue;
                                else if (condition.comment().startsWith("true:")) {
                                    // Builds the query string of constantly true merge fields, for
                                    // example "A=true&B=true".
                                    if (sharingURLParams == null)
                                        sharingURLParams = new StringBuilder();
                                    else
                                        sharingURLParams.append('&');
                                    sharingURLParams.append(condition.mergeField()).append("=true");
                                } else if (condition.comment().startsWith("false:")) {
                                    // ok; those that are false we just drop off - they must not be set
                                } else {
                                    // Stops at the first unresolved condition. The whole collector
                                    // is handed on so that the follow-up page can resolve it.
                                    throw new NonConstantConditionsFoundException(conditions);
                                }
                            }

                            // all is checked, all is prepared
                            job.enablePublicViewInBrowser(mediaRef, sharingURLParams == null
                                    ? null : sharingURLParams.toString(), contentVariantRef);
                        } else {
                            job.disablePublicViewInBrowserURL(mediaRef);
                        }
                    }

                    // if we're still here then all is all right and we return the refreshed popup body
                    result.writeString(RESULT_VALUE_INNER_HTML,
                            NetUtil.getResultFromJSP(
                                    "/JSP/explorer/jobs/jobDetailsTabPublicViewURLPopupBody.jsp",
                                    new InternalJSPRequest.Parameters(
                                            "publishingMediaRef", String.valueOf(mediaRef)
                                    ),
                                    aRequest,
                                    LUIMain.getContext(),
                                    IconTag.SVGWriter.SPRITE
                            ));
                } catch (NonConstantConditionsFoundException e) {
                    // The conditions are stored in the session for the page that resolves them
                    // with the user.
                    session.setAttribute(ViewInBrowserServlet.SESSION_KEY_CONDITIONS, e.mConditions);
                    // The redirected page finds the stored conditions through the current session.
                    result.writeString(RESULT_VALUE_REDIRECT, aResponse.encodeURL(aRequest.getContextPath()
                            + "/JSP/handledJobs/createConditionalShareUrl.jsp"
                            + "?mediaRef=" + mediaRef
                            + "&appName=" + Util.encodeURLString(getSharingAppName(mediaRef, session))));
                }
            }
        } catch (ZXObjectStoreException | ShortURLTable.ParamsTooLongException | SQLException e) {
            // Object store, URL length and SQL failures all surface as an internal error.
            throw new InternalServerException("Unable to prepare share URL for post-delivery sharing by job owner", e);
        }
        // OK is written on every path that does not throw, including the redirect one.
        result.writeOk();
        return result;
    }

    /**
     * Display name lookup order: the user's custom sharing application, then the standard
     * application type label, then the generic public view label.
     */
    private static String getSharingAppName(int aMediaRef, @NotNull HttpSession session) throws InvalidUsageException, ZXObjectStoreException
    {
        User user = (User)LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
        SocialMediaSharingApplicationSettings settings = LUIMain.getSocialMediaSettingsCache().getEntry(user).
                getSettingsBySharingApplicationRef(aMediaRef);
        if (settings == null) {
            // try to get standard app type
            SocialMediaApplicationType appType = SocialMediaApplicationType.getByRef(aMediaRef);
            LUIResources bundle = LUIMain.getBundle(session);
            if (appType != null) {
                return bundle.getString("explorer/jobDetails.option.type." + appType);
            } else {
                return bundle.getString("explorer/jobDetails.option.type.PUBLIC_VIEW");
            }
        } else {
            return settings.getHTMLSafeDisplayName();
        }
    }

    /**
     * Used to leave the condition loop and switch to the redirect response, carrying the collected
     * conditions.
     */
    public static class NonConstantConditionsFoundException
            extends Exception
    {
        public final ViewInBrowserServlet.ConditionCollector mConditions;

        public NonConstantConditionsFoundException(ViewInBrowserServlet.ConditionCollector aConditions) {
            mConditions = aConditions;
        }
    }
}
