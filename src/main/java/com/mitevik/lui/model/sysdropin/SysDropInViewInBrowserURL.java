package com.mitevik.lui.model.sysdropin;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.SysDropInReplacer;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.MailJobPropertiesForDropInValidation;
import com.mitevik.lui.report.model.SpecialUrlDetails;
import com.mitevik.lui.report.model.SpecialUrlType;
import com.mitevik.lui.servlet.ViewInBrowserServlet;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The &*VIEW_IN_BROWSER_URL(...) and <code>viewInBrowser/[owner]/[mailJobID]</code> view-in-browser-for-job drop-in
 *
 */
public class SysDropInViewInBrowserURL extends SysDropInSubscriberAccessURL {

    /**
     * Named group that holds the URL-encoded job ID in URL_PATTERN.
     */
    public static final String JOB_ID_GROUP_NAME_IN_PATTERN = "job";

    /**
     * The main URL
     */
    private final String mURL;

    /**
     * Consumes the clean regex pattern for url prefixes with named capture groups.
     */
    public static final String URL_PATTERN = 
            "viewInBrowser/" +
            "(?<owner>[^/]+)/" +
            "(?<" + JOB_ID_GROUP_NAME_IN_PATTERN + ">[^/]+)";

    /**
     * Consumes the clean regex pattern for url prefixes with named capture groups and a placeholder for the protocol.
     */
    public static final Pattern PLACEHOLDER_URL_PATTERN =
            Pattern.compile("http://" + URL_PATTERN);

    public SysDropInViewInBrowserURL(MailJobPropertiesForDropInValidation job) {
        StringBuilder sb = new StringBuilder();
        sb.append("http://viewInBrowser/");
        sb.append(CacheScope.encodeCacheScope(job.getmOwner()));
        sb.append("/");
        sb.append(Util.encodeURLString(job.getmID()));
        sb.append("/");
        this.mURL = sb.toString();
    }


	@Override
	public boolean isEqualTo(Object o) {
	    return true;
	}

	@Override
	public String getReplacementContent(
	        SysDropInBaseSimple dropIn, 
	        CacheScope cacheScope,
	        @Nullable SysDropInReplacer.ContentPart contentPart,
	        boolean plainTextReplacement) {
		return this.mURL;
	}

    /**
     * Regex pattern of an already tracked URL.
     */
    public static final Pattern TRACKED_URL_PATTERN = Pattern.compile(
            // No structure exposed in URL. The decoded value is split later.
            "#/(?<jobid>[^/]+)/(?<vibid>[^/]+).vib"
    );

    /**
     * Special URL details in JSP-friendly form resolution. <br>
     * <p>
     * A {@link SpecialUrlDetails} is returned iff all the following are true:</p>
     *<p>
     * <li>The URL contains all necessary query parameters.
     * <li>The query parameters refer to a valid persisted job object.
     * </p>
     * @param url The URL
     * @return The details, or {@code null}
     */
    @Nullable
    public static SpecialUrlDetails parseSpecialUrlDetailsFromURL(@NotNull String url) {

        Matcher m = TRACKED_URL_PATTERN.matcher(url);

        if (m.matches()) {

            // Only the first segment is read here; the vibid group is not used.
            String jobIDAndVIBIDEncoded = m.group("jobid");

            // Once decoded, this single value holds both the job ID and a content variant ref. A
            // malformed value yields null.
            String jobIDAndVIBIDDecoded = Util.decodeURLString(jobIDAndVIBIDEncoded);

            Pair<String, Integer> values;

            try {
                values = ViewInBrowserServlet.RequestData.decodeJobIDAndContentVariantRef(jobIDAndVIBIDDecoded);
            }
            catch (ViewInBrowserServlet.InvalidVIBRequestDataException e) {
                return null;
            }

            MailJob job;

            // In a try-catch block as the URL may be anything.
            try {
                // Only the job ID is looked up; the content variant ref is not checked against the
                // job.
                job = LUIMain.getJobCache().getJob(values.mFirst);
            }
            catch (InternalServerException ignored) {
                return null;
            }

            if (job == null) {
                return null;
            }

            // The details carry the job ID and title, not a sequence number.
            return new SpecialUrlDetails(
                    SpecialUrlType.VIEW_IN_BROWSER,
                    job.getmID(),
                    job.getmTitle()
            );
        }

        return null;
    }

}
