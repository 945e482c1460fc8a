package com.mitevik.lui.model.sysdropin;

import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.TaskPerformerThread;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.SocialSharingCountsTable;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hubplugin.it019.model.SocialMediaApplicationType;
import com.mitevik.lui.model.SysDropInReplacer;
import com.mitevik.lui.model.ZRecipientID;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.report.model.SpecialUrlDetails;
import com.mitevik.lui.report.model.SpecialUrlType;
import com.mitevik.trk.TrackingReferenceIDs;

import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The &*SUBSCRIBE_URL(...) and subscribe/L-Soft.Hosted.List:mCacheScope:containerSeqNo:customizationId subscribe link drop-in.
 *
 */
public class SysDropInSubscribeURL extends SysDropInSubscriberAccessURL {
    /**
     * The URL part for the subscribe page for a list.
     */
    public static final String LIST_URL_PREFIX = "subscribe/L-Soft.Hosted.List:";

    /**
     * The URL part for the join page for a container.
     */
    public static final String CONTAINER_URL_PREFIX = "subscribe/L-Soft.Hosted.ListGroup:";

    /**
     * The main URL
     */
    private final String mURL;

    /**
     * Consumes the clean regex pattern for LIST_URL_PREFIX with named capture groups.
     */
    public static final String LIST_URL_PATTERN =
            Pattern.quote(LIST_URL_PREFIX) +
            "(?<owner>[^/]+):" +
            "(?<container>\\d+):" +
            "(?<" + LIST_ID_GROUP_NAME_IN_PATTERN + ">[^/]+)";

    /**
     * Consumes the clean regex pattern for LIST_URL_PREFIX with named capture groups and with a placeholder for the protocol.
     */
    public static final Pattern PLACEHOLDER_LIST_URL_PATTERN =
            Pattern.compile("http://" + LIST_URL_PATTERN);

    /**
     * Consumes the clean regex pattern for CONTAINER_URL_PREFIX with named capture groups.
     */
    public static final String CONTAINER_URL_PATTERN =
            Pattern.quote(CONTAINER_URL_PREFIX) +
                    "(?<owner>[^/]+):" +
                    "(?<container>\\d+)";

    /**
     * Consumes the clean regex pattern for CONTAINER_URL_PREFIX with named capture groups and with a placeholder for the protocol.
     */
    public static final Pattern PLACEHOLDER_CONTAINER_URL_PATTERN =
            Pattern.compile("http://" + CONTAINER_URL_PATTERN);

    /**
     * Regex pattern of an already tracked list URL.
     */
    public static final Pattern TRACKED_LIST_URL_PATTERN = Pattern.compile(
            "#/subscribe\\.html\\?" +
                    "mContainer=(?<container>\\d+)" +
                    "&mOwner=(?<owner>[^/]+)" +
                    "&mListId=(?<" + LIST_ID_GROUP_NAME_IN_PATTERN + ">[^/]+)"
    );

    /**
     * Regex pattern of an already tracked container URL.
     */
    public static final Pattern TRACKED_CONTAINER_URL_PATTERN = Pattern.compile(
                            "#/subscribe\\.html\\?" +
                    "mContainer=(?<container>\\d+)" +
                    "&mOwner=(?<owner>[^/]+)"
    );

    /**
     * Separator between the fields of forward-to-friend data. The parsing constructor splits on
     * this raw form.
     */
    private static final String FORWARD_TO_FRIEND_DATA_VALUES_SEPARATOR = ",";
    /**
     * toString joins the fields with the URL-encoded separator, so its output holds no raw comma
     * between fields until it is URL-decoded again.
     */
    private static final String ENCODED_FORWARD_TO_FRIEND_DATA_VALUES_SEPARATOR = Util.encodeURLString(FORWARD_TO_FRIEND_DATA_VALUES_SEPARATOR);

    /**
     * @param subscribeURL The parsed &*SUBSCRIBE_URL(...) URL.
     */
    public SysDropInSubscribeURL(String subscribeURL) {
        // The given URL is wrapped for URL encoding at merge time and placed after the WA_URL
        // prefix. For example, "abc" becomes "&*WA_URL;?SUBED1=&*URLENCODE(abc)&A=1".
        this.mURL = WA_URL_PREFIX + "&*URLENCODE(" + subscribeURL + ")&A=1";
    }

    /**
     * The subscribe link for list.
     * @param list The list.
     */
    public SysDropInSubscribeURL(HostedListBase list) {
        StringBuilder sb = new StringBuilder();
        sb.append("http://");
        sb.append(LIST_URL_PREFIX);
        sb.append(CacheScope.encodeCacheScope(list.getmOwner()));
        sb.append(":");
        sb.append(list.getListContainerSeqNo());
        sb.append(":");
        sb.append(list.getCustomizationId().getURLEncodedListId());
        sb.append("/");
        this.mURL = sb.toString();
    }

    /**
     * The join for container link.
     * @param container The container.
     */
    public SysDropInSubscribeURL(ListContainer container) {
        StringBuilder sb = new StringBuilder();
        sb.append("http://");
        sb.append(CONTAINER_URL_PREFIX);
        sb.append(CacheScope.encodeCacheScope(container.getmOwner()));
        sb.append(":");
        sb.append(container.getSeqNo());
        sb.append("/");
        this.mURL = sb.toString();
    }

    /**
     * Creates and returns the base URL for building Hosted subscribe.html links, with the appropriate server context:
     * <ul>
     *     <li>
     *         If {@code tracked} is {@code false}: "#/subscribe.html"
     *     </li>
     *     <li>
     *         If {@code tracked} is {@code true}: "https://....../subscribe.html"
     *     </li>
     * </ul>
     *
     * The return value depends on the application server side URL prefix configuration.
     *
     * @param scope The scope.
     * @param tracked Whether the URL will be converted to tracked URL or not.
     * @return The base.
     */
    @NotNull
    public static String getSubscribeBaseURL(@Nullable CacheScope scope, boolean tracked) {

        String prefix;

        // The untracked base "#/subscribe.html" is the prefix that TRACKED_LIST_URL_PATTERN and
        // TRACKED_CONTAINER_URL_PATTERN expect.
        if (!tracked) {
            prefix = "" + '#';
        }
        else {
            // Only the tracked form depends on the scope. A null scope is passed on to the server
            // context lookup as is.
            prefix = HostedUtil.getSubscriberPagesServerContext(scope);
        }

        return prefix + "/subscribe.html";
    }

    /**
     * Special URL details in JSP-friendly form resolution. <br>
     * <p>
     * A {@link SpecialUrlDetails} is returned iff all the following are true:</p>
     *<p>
     * <li>The URL contains all necessary query parameters.
     * <li>The query parameters refer to a valid persisted object.
     * </p>
     * @param url The URL
     * @return The details, or {@code null}
     */
    @Nullable
    public static SpecialUrlDetails parseSpecialUrlDetailsFromURL(@NotNull String url) {

        // matches() requires the whole URL to fit. The list pattern must be tried first: the
        // container pattern's owner group excludes only '/', so a list URL would also match it,
        // with "&mListId=..." swallowed into the owner.
        Matcher m1 = TRACKED_LIST_URL_PATTERN.matcher(url);

        if (m1.matches()) {

            // In a try-catch block as the URL may be anything.
            try {

                // Failures from decoding or lookup below end in null and never reach the caller.
                CacheScope scope = CacheScope.decodeCacheScope(m1.group(
                        "owner"
                ));

                String containerSeqNoString = m1.group(
                        "container"
                );

                // Cache get by string seq no will never throw NFE, but may not return any entry
                ListContainer container = LUIMain.getListContainerCache().getEntry(scope, containerSeqNoString);

                if (container == null) {
                    return null;
                }


                // The list ID group is still URL-encoded, as written by the list constructor, and
                // must be decoded before the CustomizationId is built.
                String listId = Util.decodeURLString(m1.group(
                        LIST_ID_GROUP_NAME_IN_PATTERN
                ));

                CustomizationId customizationId = new CustomizationId(listId);

                // The list is looked up only inside the matched container. An ID from another
                // container gives null.
                HostedListBase list = container.getList(customizationId);

                if (list == null) {
                    return null;
                }

                return new SpecialUrlDetails(
                        SpecialUrlType.LIST_SUBSCRIBE,
                        list.getmSeqNo(),
                        list.getDisplayName()
                );
            }
            catch (CustomizationId.InvalidFullListIdException | InternalServerException | IllegalArgumentException ignored) {
                return null;
            }
        }

        // Reached only when the list pattern did not match.
        Matcher m2 = TRACKED_CONTAINER_URL_PATTERN.matcher(url);

        if (m2.matches()) {

            // In a try-catch block as the URL may be anything.
            try {

                CacheScope scope = CacheScope.decodeCacheScope(m2.group(
                        "owner"
                ));

                String containerSeqNoString = m2.group(
                        "container"
                );

                // Cache get by string seq no will never throw NFE, but may not return any entry
                ListContainer container = LUIMain.getListContainerCache().getEntry(scope, containerSeqNoString);

                if (container == null) {
                    return null;
                }

                return new SpecialUrlDetails(
                        SpecialUrlType.CONTAINER_JOIN,
                        container.getmSeqNo(),
                        container.getmName()
                );
            }
            catch (InternalServerException ignored) {
                return null;
            }
        }

        return null;
    }

    /**
     * Casts without a type check, so callers must pass another SysDropInSubscribeURL. Equality is
     * decided by the built URL string.
     */
    @Override
    public boolean isEqualTo(Object o) {
        return this.mURL.equals(((SysDropInSubscribeURL) o).mURL);
    }

    @Override
    public String getReplacementContent(
            SysDropInBaseSimple dropIn,
            CacheScope cacheScope,
            @Nullable SysDropInReplacer.ContentPart contentPart,
            boolean plainTextReplacement) {
        // The stored URL is returned unchanged, whatever the scope, content part or plain-text
        // flag.
        return this.mURL;
    }

    /**
     * Registers an asynchronous task to count a new subscriber for a forward-to-friend conversion.
     * This is only done if a social sharing data string is present and the media and content variant information are consistent.
     * @param socialSharingData The social sharing data string.
     * @param eventNote Event note, like the email address.
     * @param webPitchSource Webpitch source details.
     * @throws InternalServerException Thrown when the job lookup fails.
     */
    public static void registerSubscribeEventAsync(
            @Nullable String socialSharingData,
            @NotNull String eventNote,
            @NotNull String webPitchSource
    ) throws InternalServerException {

        // Without social sharing data nothing is registered and nothing is thrown.
        if (socialSharingData != null) {

            try {

                // Parsing runs on the calling thread. Malformed data throws NoSuchElementException
                // or NumberFormatException, which are caught below and ignored.
                ZSocialSharingConversionDataValues data = new ZSocialSharingConversionDataValues(socialSharingData);

                // The job lookup is also synchronous, so its InternalServerException reaches the
                // caller. An unknown job ID registers nothing.
                MailJob job = LUIMain.getJobCache().getJob(data.mJobID);

                if (job != null) {

                    TaskPerformerThread.addTaskForImmediateExecution(
                            () -> {

                                // The task runs later on another thread. It enters the gatekeeper
                                // and then takes the job's read lock before reading job state;
                                // try-with-resources releases them in reverse order.
                                try (Gatekeeper ignored = LUIMain.GATEKEEPER.enter()) {

                                    try (Sync.Lock ignored2 = Sync.getReadLock(job)) {

                                        try {

                                            // A missing content variant is resolved here, under
                                            // the lock, so it reflects the job when the task runs,
                                            // not when it was queued.
                                            Integer contentVariantRef = data.mContentVariantRef;

                                            // contentVariantRef is sometimes null, replace it with most recent one.
                                            if (contentVariantRef == null) {
                                                contentVariantRef = job.getMostRecentContentVariantRef();
                                            }

                                            // Deleted jobs are skipped without logging.
                                            if (job.getmState() != StateType.DELETED) {

                                                // Non-email media always count. Email sharing counts
                                                // only when forward-to-friend is possible for the
                                                // resolved content variant.
                                                if (data.mMediaRef != SocialMediaApplicationType.EMAIL.mRef || job.isForwardToFriendPossible(contentVariantRef)) {
                                                    SocialSharingCountsTable.registerSubscribe(
                                                            job,
                                                            contentVariantRef,
                                                            new ZRecipientID(data.mRecipientID, data.mForwardLevel),
                                                            data.mMediaRef,
                                                            data.mBodyType,
                                                            eventNote,
                                                            DummyConnection.GET_INTERNAL_CONNECTION,
                                                            webPitchSource
                                                    );
                                                }
                                            }
                                        }
                                        catch (InternalServerException ise) {
                                            // Failures inside the task are only logged, since the
                                            // caller has already returned.
                                            ise.logException(
                                                    LUIMain.sLogger,
                                                    "Error registering subscriber after forward-to-friend"
                                            );
                                        }
                                    }
                                }

                                return -1L;
                            }
                    );
                }
            }
            catch (NoSuchElementException | NumberFormatException ignored) {
                // Possible exception on parsing social sharing data. No need to take further action.
            }
        }
    }

    /**
     * Helper class to decode forward to friend social sharing data.
     */
    public static class ZSocialSharingConversionDataValues {

        public final String mJobID;
        public final Integer mContentVariantRef;
        public final String mRecipientID;
        public final int mForwardLevel;
        public final int mMediaRef;
        public final TrackingReferenceIDs.BodyType mBodyType;

        public ZSocialSharingConversionDataValues(
                String jobID,
                Integer contentVariantRef,
                String recipientID,
                int forwardLevel,
                int mediaRef,
                TrackingReferenceIDs.BodyType bodyType) {

            this.mJobID = jobID;
            this.mContentVariantRef = contentVariantRef;
            this.mRecipientID = recipientID;
            this.mForwardLevel = forwardLevel;
            this.mMediaRef = mediaRef;
            this.mBodyType = bodyType;
        }


        /**
         * Parses comma-separated data: job ID, raw recipient ID and forward level, then optionally
         * media ref, body type code and content variant ref. Fewer than three tokens throws
         * NoSuchElementException, and a non-numeric number field throws NumberFormatException.
         */
        private ZSocialSharingConversionDataValues(String socialSharingData) {

            // StringTokenizer skips empty tokens, so "a,,b" yields two tokens. An empty field
            // therefore shifts every later value one place left.
            StringTokenizer t = new StringTokenizer(socialSharingData, FORWARD_TO_FRIEND_DATA_VALUES_SEPARATOR);

            // Counted before any token is consumed, because the count decides which optional
            // fields are present.
            int tokenCount = t.countTokens();

            this.mJobID = t.nextToken();

            this.mRecipientID = ZRecipientID.fromRawID(t.nextToken()).mID;
            this.mForwardLevel = Integer.parseInt(t.nextToken());

            // Six tokens, e.g. "J,R,2,3,1,5", give media ref 3, body type code 1 and content
            // variant ref 5.
            if (tokenCount == 6) {
                this.mMediaRef = Integer.parseInt(t.nextToken());
                this.mBodyType = TrackingReferenceIDs.BodyType.byTypeCode(Integer.parseInt(t.nextToken()));
                this.mContentVariantRef = Integer.parseInt(t.nextToken());
            }
            else if (tokenCount == 5) {
                // Five tokens carry no content variant ref. The subscribe task later falls back to
                // the job's most recent one.
                this.mMediaRef = Integer.parseInt(t.nextToken());
                this.mBodyType = TrackingReferenceIDs.BodyType.byTypeCode(Integer.parseInt(t.nextToken()));
                this.mContentVariantRef = null;
            }
            else if (tokenCount == 4) {
                // Four tokens carry the media ref only, and the body type defaults to HTML.
                this.mMediaRef = Integer.parseInt(t.nextToken());
                this.mBodyType = TrackingReferenceIDs.BodyType.HTML;
                this.mContentVariantRef = null;
            }
            else {
                // Legacy social sharing data without media reference.
                this.mMediaRef = SocialMediaApplicationType.EMAIL.mRef;
                // Three tokens, or more than six, end up here. Media defaults to email and any
                // tokens after the third are ignored.
                this.mBodyType = TrackingReferenceIDs.BodyType.HTML;
                this.mContentVariantRef = null;
            }
        }

        @Override
        public String toString() {
            // Writes the fields in parse order. A null body type is written as the HTML code,
            // and a null content variant ref is left out, giving five fields.
            return Util.encodeURLString(this.mJobID) +
                    ENCODED_FORWARD_TO_FRIEND_DATA_VALUES_SEPARATOR +
                    this.mRecipientID +
                    ENCODED_FORWARD_TO_FRIEND_DATA_VALUES_SEPARATOR +
                    this.mForwardLevel +
                    ENCODED_FORWARD_TO_FRIEND_DATA_VALUES_SEPARATOR +
                    this.mMediaRef +
                    ENCODED_FORWARD_TO_FRIEND_DATA_VALUES_SEPARATOR +
                    Objects.requireNonNullElse(this.mBodyType, TrackingReferenceIDs.BodyType.HTML).mTypeCode +
                    (this.mContentVariantRef == null ? "" :
                            ENCODED_FORWARD_TO_FRIEND_DATA_VALUES_SEPARATOR + this.mContentVariantRef);
        }
    }
}
