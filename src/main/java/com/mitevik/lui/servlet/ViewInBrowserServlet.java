/*
 * Serves a mail job's content as an HTML page in the browser. doGet reads the job ID, content
 * variant and password from the servlet path through RequestData, then looks up the job and checks
 * the password. It builds a PlaceholderValueGetter from either parameters stored under a short URL
 * id or the request's own query string. processContent then fills merge fields, drop-ins,
 * forward-to-friend and subscribe data and resolves Listserv conditional blocks in a
 * StringBuilder. Afterwards doGet may record an open event, adds head tags and writes the page.
 * Lookup failures map to 404 and internal errors to a logged 500.
 */
package com.mitevik.lui.servlet;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.DataConverter;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.ShortURLTable;
import com.mitevik.lui.hosted.model.ForwardToFriendData;
import com.mitevik.lui.hubplugin.it019.model.SocialMediaApplicationType;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.ZRecipientID;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.sysdropin.SysDropIn;
import com.mitevik.lui.model.sysdropin.SysDropInSubscribeURL;
import com.mitevik.lui.model.transformations.ContentTransformationUtil;
import com.mitevik.lui.model.v06.FontList;
import com.mitevik.lui.model.v06.MailJobVariant;
import com.mitevik.lui.report.TrackingDataImporter;
import com.mitevik.trk.TrackingReferenceIDs;
import com.mitevik.trk.store.EventType;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Spliterator;
import java.util.Stack;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.util.RequestUtil;

public class ViewInBrowserServlet extends HttpServlet {
    /**
     * RequestData uses only this suffix's length, cutting that many characters off the end of the
     * servlet path without comparing them.
     */
    public static final String VIB_SUFFIX = ".vib";
    /**
     * Only the presence of this parameter is checked; it switches the open event to the test
     * send's tracker job.
     */
    public static final String TEST_JOB_PARAM = "test";
    /**
     * When present, placeholder values come from the short URL table instead of the query string,
     * and doGet records no open event itself.
     */
    public static final String ID_PARAM = "id";
    /**
     * Parsed as an int for the subscriber sequence number drop-in and the forward-to-friend data;
     * absent or unparsable leaves -1.
     */
    public static final String SUBSCRIBER_SEQ_NO_PARAM = "ssq";
    /**
     * Parsed as an int and used as the social media application code in the subscribe URL data;
     * when absent, the EMAIL reference is used.
     */
    public static final String MEDIA_REF_PARAM = "m";
    public static final String NO_EVENT_PARAM = "";
    /**
     * A drop-in named "aN" is replaced by the HTML-encoded value of the parameter "aN"; "a0" also
     * carries the recipient ID.
     */
    public static final char STANDARD_FIELD_PREFIX = 'a';
    /**
     * A drop-in named "bN" is replaced by the URL-encoded value of the parameter "aN", that is, it
     * reads the 'a' parameter with the same number.
     */
    public static final char URLENCODED_FIELD_PREFIX = 'b';
    /**
     * Marker after ".*" that opens a conditional block in LISTSERV_CONDITION_BLOCK_PATTERN; the
     * text after it becomes the block's condition comment.
     */
    public static final String CONDITION_COMMENT_PREFIX = "L-Soft-LMA-Condition:";

    /**
     * Source of raw placeholder values for processContent; a null result means the parameter is
     * absent.
     */
    public interface PlaceholderValueGetter {
        @Nullable
        String getValue(String pParamName) throws InternalServerException;
    }

    /**
     * Parses a query string once, at construction, into mParams; later lookups only read the map.
     */
    public static class QueryParamsPlaceholderValueGetter implements PlaceholderValueGetter {
        /**
         * Parameter name to all its values; stays empty when parsing fails, so every lookup then
         * returns null.
         */
        private final HashMap<String, String[]> mParams = new HashMap<>();

        public QueryParamsPlaceholderValueGetter(@NotNull String pQueryString, @NotNull String pEncoding) {
            // No forward-to-friend rewrite: a null key skips that step entirely.
            this(pQueryString, pEncoding, null, -1);
        }

        public QueryParamsPlaceholderValueGetter(@NotNull String pQueryString, @NotNull String pEncoding, @Nullable String pKeyForwardToFriendData, int pContentRef) {
            try {
                // Decodes the query string with pEncoding; both Error and RuntimeException are
                // caught, and the early return keeps the empty map.
                RequestUtil.parseParameters(mParams, pQueryString, pEncoding);
            } catch (Error | RuntimeException e) {
                // Unparsable query strings are logged and ignored
                LUIMain.sLogger.log("Invalid view-in-browser query string, ignoring request. <" + pQueryString + ">");
                return;
            }

            // When the forward-to-friend parameter is present and its data refers to another
            // content variant, it is replaced by a copy built for pContentRef. Example: data
            // carrying variant 0 read for variant 2 is rewritten to carry 2, while data already
            // carrying 2 is left unchanged.
            if (pKeyForwardToFriendData != null) {
                String forwardToFriendData = getValue(pKeyForwardToFriendData);
                if (forwardToFriendData != null) {
                    try {
                        ForwardToFriendData fwdToFriendData = new ForwardToFriendData(forwardToFriendData);
                        if (fwdToFriendData.getContentVariantRef() != pContentRef) {
                            ForwardToFriendData newFwdToFriendData = new ForwardToFriendData(fwdToFriendData, pContentRef);
                            mParams.put(pKeyForwardToFriendData, new String[]{newFwdToFriendData.getmEncryptedData()});
                        }
                    } catch (ForwardToFriendData.IllegalDataException | InternalServerException pE) {
                        // Failure to parse or rebuild keeps the original parameter value, so the
                        // request still proceeds.
                        LUIMain.sLogger.log("Error parsing and modifying forward-to-friend data. Continue with original data. <" + pQueryString + ">");
                    }
                }
            }
        }

        @Override
        @Nullable
        public String getValue(String pParamName) {
            String[] values = mParams.get(pParamName);
            // Only the first value of a repeated parameter is used; an unknown name gives null.
            return values != null ? values[0] : null;
        }
    }

    /**
     * Evaluates to "ViewInBrowserServlet#conditions", built from the class's simple name.
     */
    public static final String SESSION_KEY_CONDITIONS = ViewInBrowserServlet.class.getSimpleName() + "#conditions";

    /**
     * Inserted for absent "aN" or "bN" fields with N greater than 0; it is neither HTML- nor
     * URL-encoded beyond what encodeHTMLString does for "aN".
     */
    public static final String UNKNOWN_MERGE_VALUE = "...";


    /**
     * The lines of a conditional block as MessageBase and MessageHTML write them: the condition comment line
     * (".* L-Soft-LMA-Condition:...") with its ".BB condition" line, ".ELSE", ".EB" and other ".*" comment lines;
     * in the view of a plain text each line ends with a line break tag.
     */
    private static final Pattern LISTSERV_CONDITION_BLOCK_PATTERN = Pattern.compile("^(?:(?<bb>\\.\\*\\s*" + Pattern.quote(CONDITION_COMMENT_PREFIX)
            + "(?<conditionComment>.*)\\R\\.BB\\s+(?<condition>.*?)\\s*(?:<br/?>)?)|(?<else>\\.ELSE)\\s*(?:<br/?>)?|(?<eb>\\.EB)\\s*(?:<br/?>)?|(?<comment>\\.\\*.*))$\\R?",
            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

    /**
     * A ".BB" condition whose merge field was given the value true (the block's condition is "&field;=true").
     */
    private static final Pattern LISTSERV_TRUE_CONDITION_PATTERN = Pattern.compile("\\s*true\\s*=\\s*true\\s*", Pattern.CASE_INSENSITIVE);

    /**
     * Answers 503 while LUIMain is not running. Otherwise every failure ends as a 404
     * (InvalidVIBRequestDataException, ScNotFoundException) or as a logged 500
     * (ScInternalServerErrorException). An InternalServerException thrown while building
     * RequestData is only logged.
     */
    public void doGet(HttpServletRequest pRequest, HttpServletResponse pResponse) throws IOException {
        // Checked before any parsing, so no job lookup happens while the application is stopped.
        if (!LUIMain.isRunning()) {
            pResponse.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            return;
        }

        try {
            // Parses the path; a malformed path throws InvalidVIBRequestDataException, which
            // becomes a 404 below.
            RequestData requestData = new RequestData(pRequest);
            try {
                MailJob job = com.mitevik.lui.LUIMain.getJobCache().getJob(requestData.mJobID);
                if (job == null) {
                    throw new ScNotFoundException();
                }

                // A mismatched password gives the same 404 as an unknown job; a job whose password
                // is null never matches, because the request password is never null.
                if (!requestData.mViewInBrowserPassword.equals(job.getmViewInBrowserPassword())) {
                    // Wrong password
                    throw new ScNotFoundException();
                }

                // This charset decodes the query string, URL-encodes "bN" values, guides the
                // entity conversion and is the response encoding; ISO1 is the fallback.
                String charSet = job.getViewInBrowserCharset();
                if (charSet == null) {
                    charSet = LUIMain.Encoding.ISO1.mCharsetName;
                }

                // A missing variant or a variant without main content is a 404.
                MailJobVariant.ContentData contentData = job.getContentVariants().getContentForViB(requestData.mContentVariantRef);
                if (contentData == null || contentData.mainContent() == null) {
                    throw new ScNotFoundException();
                }
                // Every later step edits this copy in place, so the cached job content stays
                // untouched.
                StringBuilder content = new StringBuilder(contentData.mainContent());

                // Replace all CID URLs with the corresponding with delivery URL.
                replaceAllCidURLsWithDeliveryUrls(job, content);

                String shortURLId = pRequest.getParameter(ID_PARAM);
                PlaceholderValueGetter paramValGetter;
                if (shortURLId != null) {
                    String userAgent = pRequest.getHeader("User-Agent");
                    // Requests whose User-Agent contains "facebookexternalhit" pass false for the
                    // save-and-count flag of the short URL lookup.
                    boolean savePIAndCountEvent = !(userAgent != null && userAgent.contains("facebookexternalhit"));

                    // try-with-resources closes the Gatekeeper after the lookup, also when it
                    // throws.
                    try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter()) {
                        // A null result is a 404; SQLException and InternalServerException become
                        // a 500, and JobNotFoundException becomes a 404.
                        ShortURLTable.ZVIBParamsInfo vibParamsInfo = ShortURLTable.get().getViewInBrowserParamsForID(
                                shortURLId, savePIAndCountEvent, pRequest.getRemoteAddr(), pRequest.getHeader("User-Agent"), requestData.mContentVariantRef);
                        if (vibParamsInfo == null) {
                            throw new ScNotFoundException();
                        }
                        // Stored parameters are decoded as UTF-8 rather than with the job charset,
                        // and forward-to-friend data is adjusted to the viewed variant.
                        paramValGetter = new QueryParamsPlaceholderValueGetter(vibParamsInfo.mParameters, "UTF-8", job.getmForwardToFriendVIBPlaceholder(), requestData.mContentVariantRef);
                    } catch (SQLException | InternalServerException pE) {
                        throw new ScInternalServerErrorException(pE);
                    } catch (JobCache.JobNotFoundException pE) {
                        throw new ScNotFoundException();
                    }
                } else {
                    // Without a short URL id, the request's own query string is decoded with the
                    // job charset and no forward-to-friend rewrite takes place.
                    paramValGetter = new QueryParamsPlaceholderValueGetter(pRequest.getQueryString(), charSet);
                }
                ZRecipientID recipientID = processContent(paramValGetter, charSet, content, job, requestData.mContentVariantRef);

                // Only HTML content goes through convertInvalidCharsToNumericEntities with the
                // response charset.
                if (job.isContentHTML()) {
                    ContentTransformationUtil.convertInvalidCharsToNumericEntities(content, charSet);
                }

                // An open event is considered only for requests without the id parameter and
                // without the parameter looked up here.
                if (shortURLId == null && pRequest.getParameter("") == null) {
                    // Insert a message view event for the job, or for the test job when this is a test send
                    if (job.getmTrackerJobRef() > -1 && pRequest.getParameter(TEST_JOB_PARAM) == null
                            && DataConverter.isTimestampAfterUpgradeToNewSocialMediaTrackingEvents(job.getmSendDate().getTime())) {
                        TrackingDataImporter.insertEvent(EventType.OPEN_UP, 1, job.getmTrackerJobRef(), requestData.mContentVariantRef, recipientID, System.currentTimeMillis(), pRequest.getRemoteAddr(), SocialMediaApplicationType.EMAIL.mRef, null, pRequest.getHeader("User-Agent"));
                    } else if (job.getmTestSendInfo().getmTrackerJobRef() > -1 && pRequest.getParameter(TEST_JOB_PARAM) != null) {
                        // A test send records against the test send's tracker job with variant -1.
                        TrackingDataImporter.insertEvent(EventType.OPEN_UP, 1, job.getmTestSendInfo().getmTrackerJobRef(), -1, recipientID, System.currentTimeMillis(), pRequest.getRemoteAddr(), SocialMediaApplicationType.EMAIL.mRef, null, pRequest.getHeader("User-Agent"));
                    }
                }

                // Head insertions run after all substitutions, so they work on the final markup.
                ContentTransformationUtil.insertCharsetMetaTag(content, charSet);

                // The subject is HTML-encoded because it is placed inside an attribute value.
                ContentTransformationUtil.insertIntoHead(content, "<meta property=\"og:title\" content=\"" + Util.encodeHTMLString(job.getmContent().getmSubject()) + "\">");

                FontList.insertWebFontTagsIntoHead(content, job.getContentWebFonts(), false);

                // The encoding is set before getWriter is called, since under the servlet API a
                // later setCharacterEncoding no longer affects the writer.
                pResponse.setHeader("content-type", "text/html");
                pResponse.setCharacterEncoding(charSet);
                try {
                    PrintWriter writer = pResponse.getWriter();
                    writer.write(content.toString());
                    writer.flush();
                } catch (IOException pE) {
                    // Wrapped so that the handler below logs it without notification before
                    // answering 500.
                    throw new ScInternalServerErrorException(pE);
                }
            } catch (InternalServerException pE) {
                throw new ScInternalServerErrorException(pE);
            }
        } catch (InvalidVIBRequestDataException | ScNotFoundException pE) {
            pResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
        } catch (ScInternalServerErrorException pE) {
            // The log method depends on the cause: InternalServerException logs itself,
            // IOException is logged plainly, and anything else is logged with a notification. All
            // three paths then answer 500.
            if (pE.getCause() instanceof InternalServerException) {
                InternalServerException e = (InternalServerException) pE.getCause();
                e.logException(LUIMain.sLogger, "Error preparing VIB data");
            } else if (pE.getCause() instanceof IOException) {
                // IOExceptions are only logged, without notification
                LUIMain.sLogger.log("Error preparing VIB data: " + Util.getStackTrace(pE.getCause()));
            } else {
                LUIMain.sLogger.logAndNotify("Error preparing VIB data: " + Util.getStackTrace(pE.getCause()));
            }

            pResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } catch (InternalServerException pE) {
            pE.logException(LUIMain.sLogger, "Error preparing VIB data");
        }
    }

    /**
     * Replaces SysDropIns, ListServ merge values and ListServ conditional content lines in the given content.
     *
     * @return the recipient ID taken from the ID parameter
     */
    public static ZRecipientID processContent(PlaceholderValueGetter pPlaceholderValueGetter, String pEncoding, StringBuilder pContent, MailJob pJob, int pContentRef)
            throws ScNotFoundException, ScInternalServerErrorException {

        // Handle ID param
        ZRecipientID recipientID;
        // Kept outside the try so the log line can show the raw value; its null check later also
        // gates the forward-to-friend and subscribe URL data.
        String idParamValue = null;
        try {
            // "a0" is decoded as UTF-8 whatever pEncoding is. A malformed escape or a value
            // rejected by fromRawID throws IllegalArgumentException, which ends as a 404; an
            // absent "a0" gives fromRawID("").
            idParamValue = pPlaceholderValueGetter.getValue(STANDARD_FIELD_PREFIX + "0");
            if (idParamValue != null) {
                recipientID = ZRecipientID.fromRawID(URLDecoder.decode(idParamValue, StandardCharsets.UTF_8));
            } else {
                recipientID = ZRecipientID.fromRawID("");
            }
        } catch (IllegalArgumentException pE) {
            LUIMain.sLogger.log("Error preparing VIB data while decoding A0 parameter '" + idParamValue + "': " + pE);
            throw new ScNotFoundException();
        } catch (InternalServerException pE) {
            throw new ScInternalServerErrorException(pE);
        }

        // Handle subscriber seq no param
        int subscriberID = -1;
        // subscriberID stays -1 when "ssq" is absent or not an integer.
        try {
            String subscriberIDStr = pPlaceholderValueGetter.getValue(SUBSCRIBER_SEQ_NO_PARAM);
            if (subscriberIDStr != null) {
                subscriberID = Integer.parseInt(subscriberIDStr);
            }
        } catch (NumberFormatException pE) {
            // Do nothing
        } catch (InternalServerException pE) {
            throw new ScInternalServerErrorException(pE);
        }

        // Replace SysDropIn merge fields
        String openingTag = pJob.getContentDropInOpeningTag();
        // Tag texts come from the job; their lengths drive all the index arithmetic below.
        String closingTag = pJob.getContentDropInClosingTag();
        int openingTagLength = openingTag.length();
        int closingTagLength = closingTag.length();
        String fieldName;
        int mergeFieldNum;
        // startPos is the last index already handled, and each search resumes at startPos + 1, so
        // inserted values are never scanned again. Example: a tag at 10 replaced by a 5-character
        // value sets startPos to 14, and the next search starts at 15, right after the value.
        int startPos = -1;
        int tagStart, tagEnd;

        while ((tagStart = pContent.indexOf(openingTag, startPos + 1)) != -1) {
            tagEnd = pContent.indexOf(closingTag, tagStart + openingTagLength);
            // An opening tag without a closing tag ends the whole scan, so later tags stay
            // unreplaced.
            if (tagEnd == -1) {
                // opening tag without a closing tag
                break;
            }

            // Empty names and names that are not aN, bN or the subscriber sequence number are
            // skipped and left as they are in the content.
            fieldName = pContent.substring(tagStart + openingTagLength, tagEnd);
            if (!fieldName.isEmpty()) {
                if (fieldName.charAt(0) == STANDARD_FIELD_PREFIX) {
                    // aN = merge field N
                    try {
                        // The rest after the prefix must parse as an int: "a" alone or "aX" throws
                        // and is skipped. A number of 0 or below falls back to the recipient ID
                        // instead of the placeholder.
                        mergeFieldNum = Integer.parseInt(fieldName.substring(1));
                        try {
                            // Looked up by the name as written, so "a05" reads the parameter
                            // "a05".
                            String value = pPlaceholderValueGetter.getValue(fieldName);
                            if (value == null) {
                                // missing fields get a placeholder, a0 falls back to the recipient ID
                                if (mergeFieldNum > 0) {
                                    value = UNKNOWN_MERGE_VALUE;
                                } else {
                                    value = recipientID.mID;
                                }
                            }
                            // Every inserted value, including the placeholder and the recipient
                            // ID, is HTML-encoded.
                            value = Util.encodeHTMLString(value);
                            pContent.replace(tagStart, tagEnd + closingTagLength, value);
                            startPos = tagStart + value.length() - 1;
                        } catch (InternalServerException pE) {
                            throw new ScInternalServerErrorException(pE);
                        }
                    } catch (NumberFormatException pE) {
                        // Field is not a number => should be a user defined field -> ignore the dropin
                        startPos = tagEnd + closingTagLength - 1;
                        continue;
                    }
                    continue;
                } else if (fieldName.charAt(0) == URLENCODED_FIELD_PREFIX) {
                    // bN = merge field N, URL-encoded
                    try {
                        mergeFieldNum = Integer.parseInt(fieldName.substring(1));
                        try {
                            String value = pPlaceholderValueGetter.getValue(STANDARD_FIELD_PREFIX + fieldName.substring(1));
                            if (value != null) {
                                // Only real values and the recipient ID are URL-encoded with
                                // pEncoding; an unsupported encoding name is a 404.
                                value = URLEncoder.encode(value, pEncoding);
                            } else {
                                if (mergeFieldNum > 0) {
                                    value = UNKNOWN_MERGE_VALUE;
                                } else {
                                    value = URLEncoder.encode(recipientID.mID, pEncoding);
                                }
                            }
                            pContent.replace(tagStart, tagEnd + closingTagLength, value);
                            startPos = tagStart + value.length() - 1;
                        } catch (UnsupportedEncodingException pE) {
                            throw new ScNotFoundException();
                        } catch (InternalServerException pE) {
                            throw new ScInternalServerErrorException(pE);
                        }
                    } catch (NumberFormatException pE) {
                        // Field is not a number => should be a user defined field -> ignore the dropin
                        startPos = tagEnd + closingTagLength - 1;
                        continue;
                    }
                    continue;
                } else if (SysDropIn.SUBSCRIBER_SEQ_NO.mName.equals(fieldName)) {
                    // Always replaced, with -1 when no valid "ssq" was given.
                    String value = String.valueOf(subscriberID);
                    pContent.replace(tagStart, tagEnd + closingTagLength, value);
                    startPos = tagStart + value.length() - 1;
                    continue;
                }
            }
            // Unhandled tags stay, and the search moves past their closing tag.
            startPos = tagEnd + closingTagLength - 1;
        }

        // FTF Forward to friend data
        String ftfDropInTag = openingTag + SysDropIn.FORWARD_TO_FRIEND_DATA.mName + closingTag;
        // Filled only when the tag exists, "a0" was given and the recipient's forward level is not
        // negative. The new data is built for this job, variant, recipient and subscriber with the
        // forward level raised by one; otherwise the tag stays in the content.
        if (pContent.indexOf(ftfDropInTag) > -1 && idParamValue != null && recipientID.mForwardLevel >= 0) {
            try {
                Util.replaceStringBuilder(pContent, ftfDropInTag, new ForwardToFriendData(pJob.getmID(), pContentRef, recipientID.mID, subscriberID, recipientID.mForwardLevel + 1, null).getmEncryptedData());
            } catch (NumberFormatException pE) {
                // ignore
            } catch (InternalServerException pE) {
                throw new ScInternalServerErrorException(pE);
            }
        }

        // Replace SysDropInSubscribeURL merge field
        String dropInSubscribeURL = openingTag + SysDropIn.SUBSCRIBE_URL.mName + closingTag;
        // The subscribe URL tag is always replaced: with conversion data when "a0" was given and
        // the forward level is not negative, otherwise with an empty string.
        if (pContent.indexOf(dropInSubscribeURL) > -1) {
            String data = "";
            if (idParamValue != null && recipientID.mForwardLevel >= 0) {
                try {
                    String socialMediaApplicationCodeStr = pPlaceholderValueGetter.getValue(MEDIA_REF_PARAM);
                    String dataPrefix = "";
                    if (socialMediaApplicationCodeStr != null) {
                        // The "m" parameter selects the social media application; without it the
                        // EMAIL reference is used.
                        data = dataPrefix + new SysDropInSubscribeURL.ZSocialSharingConversionDataValues(pJob.getmID(), pContentRef, recipientID.mID, recipientID.mForwardLevel, Integer.parseInt(socialMediaApplicationCodeStr), TrackingReferenceIDs.BodyType.HTML);
                    } else {
                        data = dataPrefix + new SysDropInSubscribeURL.ZSocialSharingConversionDataValues(pJob.getmID(), pContentRef, recipientID.mID, recipientID.mForwardLevel, SocialMediaApplicationType.EMAIL.mRef, TrackingReferenceIDs.BodyType.HTML);
                    }
                } catch (InternalServerException pE) {
                    throw new ScInternalServerErrorException(pE);
                }
            }
            Util.replaceStringBuilder(pContent, dropInSubscribeURL, data);
        }

        // Process Listserv conditional content lines:
        processListservConditionalBlocks(pContent, false, null);

        // Applied last, so it sees the fully substituted content.
        ContentTransformationUtil.disableJavascript(pContent);

        return recipientID;
    }

    /**
     * Processes the Listserv conditional content blocks in the given content.
     *
     * @param pConditionCollector when non-null, collects the conditions and treats every condition as true
     */
    public static void processListservConditionalBlocks(StringBuilder pContent, boolean useAllIf, @Nullable ConditionCollector pConditionCollector) {
        // find(pos) resets the matcher, which then reads the edited builder's current length, so
        // matching continues correctly after deletions.
        Matcher matcher = LISTSERV_CONDITION_BLOCK_PATTERN.matcher(pContent);
        // After each deletion pos is reduced by the number of characters removed (csl minus the
        // new length), so it points just past the handled text in the edited content.
        int pos = 0;
        // Open blocks, innermost on top; deletions always fall at or after the top block's opening
        // lines, so the stored indices of the blocks below stay valid.
        Stack<ZWidgetConditionInfo> stack = new Stack<>();
        while (matcher.find(pos)) {
            pos = matcher.end();
            if (matcher.group("bb") != null) {
                // conditional
                String condition = matcher.group("condition");
                String comment = matcher.group("conditionComment").trim();
                // In plain text views the comment line ends with a line break tag, which the
                // captured comment still includes.
                if (comment.endsWith("<br>")) {
                    comment = comment.substring(0, comment.length() - 4);
                } else if (comment.endsWith("<br/>")) {
                    comment = comment.substring(0, comment.length() - 5);
                }
                // isTrue stays null when an enclosing block is false or undecided; such a block
                // keeps its lines, which its enclosing false block then deletes as a whole.
                Boolean isTrue = null;
                if (pConditionCollector != null) {
                    // With a collector every block counts as true, so all branches are kept; the
                    // merge field is the condition text before '='.
                    pConditionCollector.add(comment, condition.substring(0, condition.indexOf('=')));
                    isTrue = Boolean.TRUE;
                } else {
                    if (useAllIf) {
                        isTrue = Boolean.TRUE;
                    } else {
                        // Evaluated only at top level or inside a true block; any condition other
                        // than "true=true" counts as false.
                        if (stack.isEmpty() || Boolean.TRUE.equals(stack.peek().mIsTrue)) {
                            isTrue = LISTSERV_TRUE_CONDITION_PATTERN.matcher(condition).matches();
                        }
                    }
                }
                // The recorded span covers the condition comment and ".BB" lines; the constant
                // flag is set when the comment starts with "true:" or "false:".
                ZWidgetConditionInfo item = new ZWidgetConditionInfo(isTrue, matcher.start(), matcher.end(), comment.startsWith("true:") || comment.startsWith("false:"));
                stack.push(item);
            } else if (matcher.group("else") != null) {
                // else
                if (!stack.isEmpty()) {
                    ZWidgetConditionInfo info = stack.peek();
                    if (info.mIsTrue != null) {
                        int csl = pContent.length();
                        closeListservConditionalBlock(stack.pop(), pContent, matcher.start(), matcher.end());
                        pos -= csl - pContent.length();
                        stack.push(new ZWidgetConditionInfo(!info.mIsTrue, pos, pos, info.mIsConstant));
                        if (pConditionCollector != null) {
                            pConditionCollector.add(".ELSE", null);
                        }
                    }
                } else {
                    int csl = pContent.length();
                    pContent.delete(matcher.start(), matcher.end());
                    pos -= csl - pContent.length();
                }
            } else if (matcher.group("eb") != null) {
                // conditional end
                int csl = pContent.length();
                int start = matcher.start();
                int end = matcher.end();
                if (!stack.isEmpty()) {
                    closeListservConditionalBlock(stack.pop(), pContent, start, end);
                    if (pConditionCollector != null) {
                        pConditionCollector.add(".EB", null);
                    }
                } else {
                    pContent.delete(start, end);
                }
                // An ".EB" without an open block is simply deleted.
                pos -= csl - pContent.length();
            } else if (matcher.group("comment") != null) {
                // comment
                int csl = pContent.length();
                // Plain ".*" comment lines, including a condition comment not followed by ".BB",
                // are removed.
                pContent.delete(matcher.start(), matcher.end());
                pos -= csl - pContent.length();
            }
        }

        // close any conditions still open at the end of the content
        while (!stack.isEmpty()) {
            // A block without ".EB" is closed at the end of the content: when true only its
            // opening lines go, when false everything from them to the end goes.
            closeListservConditionalBlock(stack.pop(), pContent, pContent.length(), pContent.length());
        }
    }

    /**
     * Removes a finished branch. When true, the closing line is deleted first and then the opening
     * lines; deleting the later range first keeps the earlier indices valid. When false,
     * everything from the opening start to the closing end goes. When undecided, nothing changes.
     */
    private static void closeListservConditionalBlock(ZWidgetConditionInfo pInfo, StringBuilder pContent, int pClosingTagStart, int pClosingTagEnd) {
        if (pInfo.mIsTrue != null) {
            if (pInfo.mIsTrue) {
                pContent.delete(pClosingTagStart, pClosingTagEnd);
                pContent.delete(pInfo.mStartIndex, pInfo.mEndIndex);
            } else {
                pContent.delete(pInfo.mStartIndex, pClosingTagEnd);
            }
        }
    }

    /**
     * @return The index after the last valid character of the merge field.
     */
    public static int findEndOfMergeField(int pFrom, int pTo, CharSequence pContent) {
        // Letters are compared after toUpperCase, so lowercase letters are accepted too.
        final String VALID_MERGE_FIELD_CHARS = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        char currentChar;
        int i;
        final char wildcard = '*';
        // The scan starts after pFrom, skipping the character at pFrom. If every character is
        // valid it returns pTo, and if pFrom + 1 is already at or past pTo it returns pFrom + 1.
        for (i = pFrom + 1; i < pTo; i++) {
            currentChar = Character.toUpperCase(pContent.charAt(i));
            // '*' is accepted only as the first scanned character. Example: for "&AB_1*x" with
            // pFrom 0 and pTo 7, positions 1 to 4 pass, the '*' at 5 stops the scan, and 5 is
            // returned.
            if (currentChar == wildcard && i > pFrom + 1 || currentChar != wildcard && VALID_MERGE_FIELD_CHARS.indexOf(currentChar) == -1) {
                break;
            }
        }
        return i;
    }

    /**
     * One open conditional branch: mIsTrue is null when undecided, and the indices mark its
     * opening lines in the current content.
     */
    private static class ZWidgetConditionInfo {
        @Nullable
        public final Boolean mIsTrue;
        public final int mStartIndex;
        public final int mEndIndex;
        /**
         * Copied unchanged to the ELSE branch's entry.
         */
        public final boolean mIsConstant;

        private ZWidgetConditionInfo(@Nullable Boolean pIsTrue, int pStartIndex, int pEndIndex, boolean pIsConstant) {
            mIsTrue = pIsTrue;
            mStartIndex = pStartIndex;
            mEndIndex = pEndIndex;
            mIsConstant = pIsConstant;
        }
    }

    /**
     * Thrown for a malformed servlet path or content variant reference; doGet answers 404.
     */
    public static class InvalidVIBRequestDataException extends Exception {
        // No data
    }

    /**
     * doGet answers 404 for it, also when it comes from processContent.
     */
    public static class ScNotFoundException extends Exception {
        // No data
    }

    public static class ScInternalServerErrorException extends Exception {
        /**
         * Private, so only code in this class creates it; doGet picks its log method from the
         * wrapped cause.
         */
        private ScInternalServerErrorException(Throwable pCause) {
            super(pCause);
        }
    }

    /**
     * Splits the servlet path. Example: "/JOB-1_2/secret.vib" gives job "JOB#1", variant 2 and
     * password "secret"; "/x/JOB-1_2/secret.vib" gives the same, because one leading segment is
     * dropped.
     */
    public static class RequestData {
        public static final char ID_CONTENT_REF_SEPARATOR = '_';
        public final String mJobID;
        public final int mContentVariantRef;
        public final String mViewInBrowserPassword;

        public RequestData(HttpServletRequest pRequest) throws InvalidVIBRequestDataException, InternalServerException {
            String servletPath = pRequest.getServletPath();
            // At least one character must remain after the leading '/' and the four-character
            // suffix.
            if (servletPath.length() <= 5) {
                throw new InvalidVIBRequestDataException();
            }

            servletPath = servletPath.substring(1, servletPath.length() - VIB_SUFFIX.length());
            int indexOfSlash1 = servletPath.indexOf('/');
            if (indexOfSlash1 < 0) {
                throw new InvalidVIBRequestDataException();
            }

            // True whenever a second slash exists, since indexOf returns -1 otherwise; the first
            // segment is then discarded.
            if (servletPath.indexOf('/', indexOfSlash1 + 1) > indexOfSlash1) {
                servletPath = servletPath.substring(indexOfSlash1 + 1);
            }

            // Searching from index 1 keeps the job segment at least one character long.
            int indexOfSlash2 = servletPath.indexOf('/', 1);
            if (indexOfSlash2 < 0) {
                throw new InvalidVIBRequestDataException();
            }

            Pair<String, Integer> jobIDAndContentRef = decodeJobIDAndContentVariantRef(servletPath.substring(0, indexOfSlash2));
            String jobID = jobIDAndContentRef.mFirst;
            int contentRef = jobIDAndContentRef.mSecond;

            // The password is everything after the job segment, including any further slashes.
            String viewInBrowserPassword = servletPath.substring(indexOfSlash2 + 1);

            mJobID = jobID;
            mContentVariantRef = contentRef;
            mViewInBrowserPassword = viewInBrowserPassword;
        }

        public static String encodeJobIDForURL(String pJobID, int pContentVariantRef) {
            String encodedJobID;
            // The suffix "_N" is added only for a reference of 0 or more. Example: "JOB#1" with 2
            // gives "JOB-1_2"; with -1 it gives "JOB-1", which decodes to variant 0.
            String contentRefSuffix = pContentVariantRef < 0 ? "" : ID_CONTENT_REF_SEPARATOR + String.valueOf(pContentVariantRef);
            if (pJobID.indexOf('#') > -1) {
                encodedJobID = pJobID.replace('#', '-') + contentRefSuffix;
            } else {
                encodedJobID = pJobID + contentRefSuffix;
            }
            return encodedJobID;
        }

        /**
         * @return the job ID and the content variant reference (0 if none is given)
         * @throws InvalidVIBRequestDataException if the content variant reference is invalid
         */
        public static Pair<String, Integer> decodeJobIDAndContentVariantRef(String pEncodedJobID) throws InvalidVIBRequestDataException {
            final int contentRef;
            // Everything after the first underscore must be a non-negative int: "JOB_" and "JOB_x"
            // are invalid. The negative-value exception is checked and passes the catch, reaching
            // the caller directly.
            final int indexOfUnderscore = pEncodedJobID.indexOf(ID_CONTENT_REF_SEPARATOR);
            if (indexOfUnderscore > -1) {
                try {
                    contentRef = Integer.parseInt(pEncodedJobID.substring(indexOfUnderscore + 1));
                    if (contentRef < 0) {
                        throw new InvalidVIBRequestDataException();
                    }
                } catch (Error | RuntimeException pE) {
                    // any failure while parsing makes the request invalid
                    throw new InvalidVIBRequestDataException();
                }
                pEncodedJobID = pEncodedJobID.substring(0, indexOfUnderscore);
            } else {
                contentRef = 0;
            }

            final String jobID;
            if (pEncodedJobID.indexOf('-') > -1) {
                // Case is folded to upper, so a lowercase path finds the same job.
                jobID = pEncodedJobID.replace('-', '#').toUpperCase();
            } else {
                jobID = pEncodedJobID.toUpperCase();
            }
            return new Pair<>(jobID, contentRef);
        }
    }

    /**
     * Filled by processListservConditionalBlocks in document order: one entry per block with its
     * merge field, and ".ELSE" and ".EB" markers with a null field.
     */
    public static class ConditionCollector implements Iterable<ConditionCollector.Condition> {
        public record Condition(String comment, String mergeField) {
        }

        private final Vector<Condition> mConditions = new Vector<>();
        private final int mOpeningTagLength;
        /**
         * With a one-character opening and closing tag, a recorded "&NAME;" becomes "NAME".
         */
        private final int mClosingTagLength;

        public ConditionCollector(@NotNull MailJob pJob) {
            mOpeningTagLength = pJob.getContentDropInOpeningTag().length();
            mClosingTagLength = pJob.getContentDropInClosingTag().length();
        }

        public void add(@NotNull String pComment, @Nullable String pMergeField) {
            if (pMergeField != null) {
                // Strips the job's opening and closing tag lengths from the field text.
                pMergeField = pMergeField.substring(mOpeningTagLength, pMergeField.length() - mClosingTagLength);
            }
            mConditions.add(new Condition(pComment, pMergeField));
        }

        public boolean hasConditions() {
            return !mConditions.isEmpty();
        }

        @Override
        public Iterator<Condition> iterator() {
            return mConditions.iterator();
        }

        @Override
        public void forEach(Consumer<? super Condition> action) {
            // Iteration, forEach and spliterator all run over the same Vector, in insertion order.
            mConditions.forEach(action);
        }

        @Override
        public Spliterator<Condition> spliterator() {
            return mConditions.spliterator();
        }
    }

    /**
     * Replaces all cid URLs with the corresponding delivery URLs.
     *
     * @param pJob     - The job containing the content.
     * @param pContent - The content to replace the URLs in.
     */
    public static void replaceAllCidURLsWithDeliveryUrls(@NotNull MailJob pJob, @NotNull StringBuilder pContent) {
        // cids is set only for HTML jobs with drop-ins enabled and a binaries table; it is then an
        // unmodifiable view of that table's keys, and otherwise stays null.
        Collection cids = null;
        if (pJob.isContentDropInsEnabled() && pJob.isContentHTML()) {
            Hashtable binaries = pJob.getContentHTMLBinariesForReplacedDropIns();
            if (binaries != null) {
                cids = Collections.unmodifiableCollection(binaries.keySet());
            }
        }

        // The CIDs found in the job, narrowed by cids, are replaced in pContent with URLs built
        // from the job's ID and owner.
        HostedImageServlet.replaceCidURLsWithDeliveryUrls(HostedImageServlet.getAllCIDsInJob(pJob, cids), pJob.getmID(), pJob.getmOwner(), pContent);
    }

}
