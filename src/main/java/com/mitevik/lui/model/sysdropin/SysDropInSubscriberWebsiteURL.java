package com.mitevik.lui.model.sysdropin;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.SysDropInReplacer;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.report.model.SpecialUrlDetails;
import com.mitevik.lui.report.model.SpecialUrlType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The &*SUBSCRIBER_WEBSITE_URL(...) and subscriberWebsite/mCacheScope:containerSeqNo subscriber website link
 * drop-in.
 *
 */
public class SysDropInSubscriberWebsiteURL extends SysDropInSubscriberAccessURL {

    private final String mURL;

    /**
     * @param list The list.
     */
    public SysDropInSubscriberWebsiteURL(HostedListBase list) {
        // Only the owner and the list's container seq no go into the URL, so all lists of one
        // container yield the same link, apart from this trailing '/'.
        StringBuilder sb = new StringBuilder();
        sb.append("http://subscriberWebsite/");
        sb.append(CacheScope.encodeCacheScope(list.getmOwner()));
        sb.append(":");
        sb.append(list.getListContainerSeqNo());
        sb.append("/");
        this.mURL = sb.toString();
    }

    public SysDropInSubscriberWebsiteURL(ListContainer container) {
        StringBuilder sb = new StringBuilder();
        sb.append("http://subscriberWebsite/");
        sb.append(CacheScope.encodeCacheScope(container.getmOwner()));
        sb.append(":");
        sb.append(container.getSeqNo());
        this.mURL = sb.toString();
    }

    /**
     * Builds the page URL from the owner's subscriber pages context, e.g.
     * <context>/area.html?mContainer=12&mOwner=<owner>. mContainer comes before mOwner, in the
     * same order as TRACKED_URL_PATTERN.
     */
    public static String getURL(ListContainer container) {
        return HostedUtil.getSubscriberPagesServerContext(container.getmOwner()) +
                "/area.html?mContainer=" + container.getmSeqNo() + "&mOwner=" + CacheScope.encodeCacheScope(container.getmOwner());
    }

	@Override
	public boolean isEqualTo(Object o) {
	    // Casts without a type check, so callers must pass another SysDropInSubscriberWebsiteURL.
	    return this.mURL.equals(((SysDropInSubscriberWebsiteURL)o).mURL);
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
	 * Group names shared by both patterns below and by parseSpecialUrlDetailsFromURL.
	 */
	public static final String OWNER_GROUP_NAME_IN_PATTERN = "owner";
	public static final String CONTAINER_GROUP_NAME_IN_PATTERN = "container";

	/**
	 * U: Placeholder after parsing from drop-in.
	 */
	public static final Pattern PLACEHOLDER_URL_PATTERN = Pattern.compile(
			"http://subscriberWebsite/" + 
					"(?<" + OWNER_GROUP_NAME_IN_PATTERN + ">[^/]+)" + 
					":" +
					"(?<" + CONTAINER_GROUP_NAME_IN_PATTERN + ">\\d+)"
	);
	
    /**
     * Regex pattern of an already tracked URL.
     */
    public static final Pattern TRACKED_URL_PATTERN = Pattern.compile(
                            "#/area\\.html\\?" +
                    "mContainer=(?<" + CONTAINER_GROUP_NAME_IN_PATTERN + ">\\d+)" +
                    "&mOwner=(?<" + OWNER_GROUP_NAME_IN_PATTERN + ">[^/]+)"
    );

    /**
     * Special URL details in JSP-friendly form resolution. <br>
     * <p>
     * A {@link SpecialUrlDetails} is returned iff all the following are true:</p>
     *<p>
     * <li>The URL contains all necessary query parameters.
     * <li>The query parameters refer to a valid persisted Container object.
     * </p>
     * @param url The URL
     * @return The details, or {@code null}
     */
    @Nullable
    public static SpecialUrlDetails parseSpecialUrlDetailsFromURL(@NotNull String url) {

        // The whole string must fit, starting with "#/area.html?". Anything else gives null.
        Matcher m = TRACKED_URL_PATTERN.matcher(url);

        if (m.matches()) {

            // In a try-catch block as the URL may be anything.
            try {

                CacheScope scope = CacheScope.decodeCacheScope(m.group(
                        OWNER_GROUP_NAME_IN_PATTERN
                ));

                String containerSeqNoString = m.group(
                        CONTAINER_GROUP_NAME_IN_PATTERN
                );

                // Cache get by string seq no will never throw NFE, but may not return any entry
                ListContainer container = LUIMain.getListContainerCache().getEntry(scope, containerSeqNoString);

                if (container == null) {
                    return null;
                }

                return new SpecialUrlDetails(
                        SpecialUrlType.SUBSCRIBER_WEBSITE,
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
}
