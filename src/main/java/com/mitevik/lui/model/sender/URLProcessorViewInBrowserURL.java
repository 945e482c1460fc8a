/*
 * Rewrites the view-in-browser placeholder link into a URL on the subscriber pages server and
 * builds its query suffix. processLink forms the page path in one of two ways: from the job with
 * the content variant, or by inserting "_" plus the variant before the last segment of the
 * supplied path. It then registers "#" plus that path for tracking. The query suffix comes from
 * one of three sources: the view-in-browser content URL, the supplied URLs' parameters wrapped in
 * begin and end markers, or the job's static view-in-browser URL. For hosted-list or dataset
 * recipients, a subscriber sequence number placeholder is added. The static helper hands the same
 * markers, with false, to its overload for patching text and HTML builders.
 */
package com.mitevik.lui.model.sender;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.URLProcessingInfo;
import com.mitevik.lui.model.it019.MailJobPropertiesForURLProcessors;
import com.mitevik.lui.model.sysdropin.SysDropIn;
import com.mitevik.lui.model.sysdropin.SysDropInViewInBrowserURL;

import java.util.regex.Matcher;

public class URLProcessorViewInBrowserURL
    extends URLProcessorJobAware {

    private final MessageBase.ViewInBrowserURLs mViewInBrowserURLs;
    private final String mServerContextPath;
    private final boolean mForViewInBrowserContent;
    private final Integer mContentVariantRef;

    /**
     * These delimit the parameter block in the suffix when a URLs object is supplied and the
     * suffix is not for content; the static helper passes both markers on when patching built
     * messages.
     */
    private static final String URL_PARAMS_BEGIN_MARKER = ":::VIBPB:::";
    private static final String URL_PARAMS_END_MARKER = ":::VIBPE:::";

    public URLProcessorViewInBrowserURL(
        @NotNull MailJobPropertiesForURLProcessors mMailJob,
        Integer contentVariantRef,
        MessageBase.ViewInBrowserURLs mViewInBrowserURLs,
        boolean mForViewInBrowserContent
    ) {
        super(mMailJob);
        this.mViewInBrowserURLs = mViewInBrowserURLs;
        this.mServerContextPath = HostedUtil.getSubscriberPagesServerContext(mMailJob.getmOwner());
        this.mForViewInBrowserContent = mForViewInBrowserContent;
        this.mContentVariantRef = contentVariantRef;
    }

    @Override
    public void applyQueryParameters(URLProcessingInfo info)
        throws InternalServerException {
        // The suffix is stored on the link info for later processors; the tracking processor
        // appends it after its tracking URL.
        info.setQueryParametersSuffix(getViBQueryParametersSuffix());
    }

    @NotNull
    private String getViBQueryParametersSuffix() {
        String parametersPart;
        if (mForViewInBrowserContent) {
            // Strips the context path, the ID path and the following separator from the content
            // URL. With context "/s", ID path "/v.vib" and URL "/s/v.vib?a=1", the cut starts at 9
            // and leaves "a=1", sent as "&a=1".
            parametersPart = "&"+mViewInBrowserURLs.getUrlForViewInBrowserContent().substring((mServerContextPath+mViewInBrowserURLs.mVibIDPath).length()+1);
        } else {
            if (mViewInBrowserURLs != null) {
                parametersPart = URL_PARAMS_BEGIN_MARKER + mViewInBrowserURLs.getUrlParameters(false, false) + URL_PARAMS_END_MARKER;
                // A recipient URL containing "?test&" gets a leading "&test" before the marked
                // block.
                if (mViewInBrowserURLs.getUrlForEmailRecipients().contains("?test&")) {
                    parametersPart = "&test" + parametersPart;
                }
            } else {
                String vibStaticURL = mJob.getViewInBrowserURL();
                // The path for variant -1 is cut from the static URL the same way as the content
                // URL above.
                String staticVibIDPath = "/" + mJob.getViewInBrowserPath(-1) + ".vib";
                parametersPart = "&"+vibStaticURL.substring((mServerContextPath+staticVibIDPath).length()+1);
            }
            try {
                // The sequence number placeholder is the subscriber sequence drop-in name between
                // the job's drop-in tags; any of the listed lookup failures leaves the suffix
                // without it.
                if (mJob.getRecipientsHostedList()!=null || mJob.getRecipientsDataset() != null) {
                    parametersPart += "&ssq="+mJob.getContentDropInOpeningTag()+SysDropIn.SUBSCRIBER_SEQ_NO.mName+mJob.getContentDropInClosingTag();
                }
            } catch (ZXObjectStoreException | ListContainer.DatasetNotFoundException| InternalServerException ex) {
                //on error the suffix is returned without the subscriber sequence number
            } catch (HostedListBase.ListNotFoundException ex) {
                //don't throw exception here
            }
        }

        return parametersPart;
    }

    /**
     * Replaces the view-in-browser placeholder link with the recipient URL.
     * @throws com.mitevik.lib.struts.MessageForUserException
     */
    @Override
    public URLProcessingInfo processLink(URLProcessingInfo linkInfo)
        throws MessageForUserException {
        Matcher matcher = SysDropInViewInBrowserURL.PLACEHOLDER_URL_PATTERN.matcher(linkInfo.mSourceURL);
        URLProcessingInfo result = linkInfo;
        if (matcher.find()) {
            result = new URLProcessingInfo(linkInfo);
            String vibIDPhysPath;
            if (mViewInBrowserURLs == null) {
                vibIDPhysPath = "/" + mJob.getViewInBrowserPath(mContentVariantRef) + ".vib";
            } else {
                int pos = mViewInBrowserURLs.mVibIDPath.lastIndexOf('/');
                // With ID path "/a/b.vib" and variant 5, the last slash is at 2, giving
                // "/a_5/b.vib".
                vibIDPhysPath = mViewInBrowserURLs.mVibIDPath.substring(0, pos) + "_" + mContentVariantRef + mViewInBrowserURLs.mVibIDPath.substring(pos);
            }
            // A path already holding "?" gets the suffix directly; otherwise "?" is inserted, so
            // the suffix's leading "&" or marker follows it.
            if (vibIDPhysPath.contains("?")) {
                result.setURLForRecipients(mServerContextPath + vibIDPhysPath + getViBQueryParametersSuffix());
            } else {
                result.setURLForRecipients(mServerContextPath + vibIDPhysPath + "?" + getViBQueryParametersSuffix());
            }
            // Tracking registers only the path behind "#", without the server context or any
            // parameters.
            result.setURLToRegisterForTracking("#" + vibIDPhysPath);
        }
        return result;
    }

    public static void applyRecipientSpecificViewInBrowserURLs(@Nullable StringBuilder textBuilderToPatch, @Nullable StringBuilder htmlBuilderToPatch,
        @NotNull MessageBase.ViewInBrowserURLs textVIBURLs, @NotNull MessageBase.ViewInBrowserURLs htmlVIBURLs) {
            applyRecipientSpecificViewInBrowserURLs(textBuilderToPatch, htmlBuilderToPatch, textVIBURLs, htmlVIBURLs,
                URL_PARAMS_BEGIN_MARKER, URL_PARAMS_END_MARKER, false);
    }
}
