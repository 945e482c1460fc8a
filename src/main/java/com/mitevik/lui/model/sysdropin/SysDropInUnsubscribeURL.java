package com.mitevik.lui.model.sysdropin;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.action.LeaveAction;
import com.mitevik.lui.model.ListservListInfo;
import com.mitevik.lui.model.SysDropInReplacer;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;
import com.mitevik.lui.report.model.SpecialUrlDetails;
import com.mitevik.lui.report.model.SpecialUrlType;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The &*UNSUBSCRIBE_URL(...) and unsubscribe/L-Soft.Hosted.List:mCacheScope:containerSeqNo:customizationId drop-in
 *
 */
public class SysDropInUnsubscribeURL extends SysDropInSubscriberAccessURL {

    /**
     * The main URL
     */
    private final String mURL;

    /**
     * Consumes the clean regex pattern for url prefixes with named capture groups.
     */
    public static final String URL_PATTERN = 
            "unsubscribe/" +
            "L-Soft\\.Hosted\\.List:" +
            "(?<owner>[^/]+):" +
            "(?<container>\\d+):" +
            "(?<list>[^/]+)";

    /**
     * Consumes the clean regex pattern for url prefixes with named capture groups and a placeholder for the protocol.
     */
    public static final Pattern PLACEHOLDER_URL_PATTERN =
            Pattern.compile("http://" + URL_PATTERN);

    /**
     * @param unsubscribeURL The parsed &*UNSUBSCRIBE_URL(...) URL.
     */
    public SysDropInUnsubscribeURL(String unsubscribeURL) {
        // Stored exactly as given, unlike the subscribe drop-in's string constructor, which wraps
        // its URL.
        this.mURL = unsubscribeURL;
    }


    public SysDropInUnsubscribeURL(HostedListBase list) {
        StringBuilder sb = new StringBuilder();
        sb.append("http://unsubscribe/L-Soft.Hosted.List:");
        sb.append(CacheScope.encodeCacheScope(list.getmOwner()));
        sb.append(":");
        sb.append(list.getListContainerSeqNo());
        sb.append(":");
        sb.append(list.getCustomizationId().getURLEncodedListId());
        sb.append("/");
        this.mURL = sb.toString();
    }

    public SysDropInUnsubscribeURL(ListContainer container, CustomizationInfoProvider info) {
        // Resolves directly to the container's leave page instead of a placeholder.
        this.mURL = LeaveAction.Executor.getLeavePageURL(container, info);
    }

    public SysDropInUnsubscribeURL(HostedListBase list, CustomizationInfoProvider info) {
        // Only the list's container is used, so every list in one container gets the same leave
        // page URL.
        this.mURL = LeaveAction.Executor.getLeavePageURL(list.getListContainer(), info);
    }

    public SysDropInUnsubscribeURL(@NotNull ListservListInfo listservListInfo) {
        // For a list named MYLIST, the mail-merge form is "&*TICKET_URL(MYLIST,SIGNOFF);" and the
        // static form is "&*WA_URL;?SUBED1=MYLIST&A=1".
        if (listservListInfo.ismMailMerge()) {
            // List with mail-merge.
            this.mURL = TICKET_URL_PREFIX + listservListInfo.getmName() + ",SIGNOFF);";
        }
        else {
            // Traditional static list.
            this.mURL = WA_URL_PREFIX + listservListInfo.getmName() + "&A=1";
        }
    }

	@Override
	public boolean isEqualTo(Object o) {
	    // Casts without a type check, so callers must pass another SysDropInUnsubscribeURL.
	    return this.mURL.equals(((SysDropInUnsubscribeURL)o).mURL);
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
	 * Name of the capture group that holds the list ID.
	 */
	public static final String LIST_ID_GROUP_NAME_IN_PATTERN = "list";
	
    /**
     * Regex pattern of an already tracked URL.
     */
    public static final Pattern TRACKED_URL_PATTERN = Pattern.compile(
            "#/leave\\.html\\?" +
                    "mContainer=(?<container>\\d+)" +
                    "&mOwner=(?<owner>[^/]+)" +
                    "&mListId=(?<" + LIST_ID_GROUP_NAME_IN_PATTERN + ">[^/]+)"
    );

    /**
     * Special URL details in JSP-friendly form resolution. <br>
     * <p>
     * A {@link SpecialUrlDetails} is returned iff all the following are true:</p>
     *<p>
     * <li>The URL contains all necessary query parameters.
     * <li>The query parameters refer to a valid persisted Container and List object.
     * </p>
     * @param url The URL
     * @return The details, or {@code null}
     */
    @Nullable
    public static SpecialUrlDetails parseSpecialUrlDetailsFromURL(@NotNull String url) {

        // matches() requires the whole string, with parameters in the order mContainer, mOwner,
        // mListId.
        Matcher m = TRACKED_URL_PATTERN.matcher(url);

        if (m.matches()) {

            // In a try-catch block as the URL may be anything.
            try {

                CacheScope scope = CacheScope.decodeCacheScope(m.group(
                        "owner"
                ));

                String containerSeqNoString = m.group(
                        "container"
                );

                // Cache get by string seq no will never throw NFE, but may not return any entry
                ListContainer container = LUIMain.getListContainerCache().getEntry(scope, containerSeqNoString);

                if (container == null) {
                    return null;
                }


                String listId = m.group(
                        LIST_ID_GROUP_NAME_IN_PATTERN
                );

                // URLDecoder also turns '+' into a space. The UTF-8 charset overload throws no
                // checked exception.
                try {
                    listId = URLDecoder.decode(listId, StandardCharsets.UTF_8);
                }
                catch (IllegalArgumentException e) {
                    return null;
                }

                CustomizationId customizationId = new CustomizationId(listId);

                HostedListBase list = container.getList(customizationId);

                if (list == null) {
                    return null;
                }

                return new SpecialUrlDetails(
                        SpecialUrlType.LIST_UNSUBSCRIBE,
                        container.getmSeqNo(),
                        list.getmName()
                );
            }
            catch (CustomizationId.InvalidFullListIdException | InternalServerException ignored) {
                return null;
            }
        }

        return null;
    }

}
