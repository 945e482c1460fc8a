/*
 * Turns each tracked, aliased link into a per-recipient tracking URL and records which URL
 * references a job's content variant uses. The constructor loads the references already mapped for
 * the job and variant into mUsedUrls. processLink then registers each link with the URL table to
 * get its reference, builds the tracking URL around it, and inserts a mapping row only for
 * references not yet in that set. A query-parameter suffix that earlier processors, such as the
 * view-in-browser one, placed on the link is appended after the tracking URL. All database work
 * runs on the connection passed in, and no processor can be appended after this one.
 */
package com.mitevik.lui.model.sender;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.db.tables.JobURLMapTable;
import com.mitevik.lui.db.tables.URLTable;
import com.mitevik.lui.model.URLProcessingInfo;
import com.mitevik.lui.model.it019.MailJobPropertiesForURLProcessors;
import com.mitevik.lui.model.it019.TrackedLinkLocationType;
import com.mitevik.lui.recipients.model.it019.Headers;
import com.mitevik.lui.report.model.ZLinkInfo;
import com.mitevik.trk.TrackingReferenceIDs;
import com.mitevik.trk.store.ZXTableException;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.TreeSet;

public class URLProcessorTrackingURLForRecipients
    extends URLProcessorJobAware {

    private final URLTable mUrlsTable = URLTable.get();

    private final TrackedLinkLocationType mLinkLocation;
    private final String mTrackingBaseURL;
    private final String mTrackerInstanceID;
    private final int mTrackingJobRef;
    private final int mContentVariantRef;
    private final TrackingReferenceIDs.BodyType mBodyType;
    /**
     * Reference IDs already mapped to this job and variant, preloaded from the database and grown
     * as rows are inserted, so each pair is written at most once per processor.
     */
    private final TreeSet<Integer> mUsedUrls;
    private final String mRecipientIDMergeField;
    private final Connection mConnection;

    public URLProcessorTrackingURLForRecipients(
        TrackedLinkLocationType linkLocation,
        @NotNull MailJobPropertiesForURLProcessors job,
        int trackingJobRef,
        int contentVariantRef,
        String trackingBaseURL,
        String trackerInstanceID,
        TrackingReferenceIDs.BodyType type,
        @Nullable
        String recipientIDMergeField,
        Connection connection
    ) throws SQLException {
        super(job);
        mLinkLocation = linkLocation;
        mTrackingBaseURL = trackingBaseURL;
        mTrackerInstanceID = trackerInstanceID;
        mTrackingJobRef = trackingJobRef;
        mContentVariantRef = contentVariantRef;
        mBodyType = type;
        mRecipientIDMergeField = recipientIDMergeField;
        mConnection = connection;
        mUsedUrls = new TreeSet<Integer>();
        // Preloading means references mapped by earlier runs for the same job and variant are not
        // inserted again by processLink.
        try (PreparedStatement stmt =
            mConnection.prepareStatement("select url_ref from " + JobURLMapTable.name()
                + " where job_ref=? and content_variant_ref=?")
            ) {
            stmt.setInt(1, mTrackingJobRef);
            stmt.setInt(2, mContentVariantRef);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                mUsedUrls.add(rs.getInt(1));
            }
        }
    }

    @Override
    public void applyQueryParameters(URLProcessingInfo linkInfo) {
        //intentionally do nothing here
    }

    @Override
    protected URLProcessingInfo processLink(URLProcessingInfo linkInfo)
        throws InternalServerException {
        try {
            // Links without an alias, untracked links and the two placeholder URL forms are
            // returned unchanged, so they get no tracking reference and no mapping row.
            if ((linkInfo.getAlias() == null) || !linkInfo.isTracked() || linkInfo.getSourceURL().startsWith("&*TICKET_URL(") ||
                linkInfo.getSourceURL().startsWith("&*WA_URL;?SUBED1=")) {
                return linkInfo;
            }

            String text = linkInfo.getText();

            ZLinkInfo zLinkInfo =
                new ZLinkInfo(linkInfo.getURLToRegisterForTracking(), linkInfo.getAlias(), text, mLinkLocation, -1);
            Headers recipientsHeaders = mJob.getRecipientsHeaders();
            // The key comes from registering the URL to track together with alias, text and
            // location; it identifies the link both in the tracking URL and in the job map.
            int key = mUrlsTable.getAndRegisterURLRef(zLinkInfo, recipientsHeaders, mConnection);
            String passThroughParameters = linkInfo.getQueryParametersSuffix();
            // The last argument tells the builder whether a query-parameter suffix will be
            // appended. A suffix set through setQueryParametersSuffix wins over plain pass-through
            // parameters, and only one of the two is appended.
            String url =
                MessageBase.createTrackingURL(mTrackingBaseURL, mTrackerInstanceID, mTrackingJobRef, mContentVariantRef, key, mBodyType,
                    mJob.getActionTrackingCookieInfo(), mRecipientIDMergeField, passThroughParameters != null);
            if (passThroughParameters != null) {
                url += passThroughParameters;
            } else if (linkInfo.getPassThroughParameters() != null) {
                url += linkInfo.getPassThroughParameters();
            }

            URLProcessingInfo result = new URLProcessingInfo(linkInfo).setURLForRecipients(url);
            boolean isLink = false;
            String trimmedText;
            // Null text becomes an empty string, which the URL constructor rejects for lacking a
            // protocol, leaving isLink false.
            if (text != null) {
                trimmedText = text.trim();
            } else {
                trimmedText = "";
            }

            try {
                URL checker = new URL(trimmedText);
                String protocol = checker.getProtocol();
                String host = checker.getHost();
                // Text counts as a link only when it parses as a URL whose protocol starts with
                // http and whose host passes the host-name check; a parse failure simply leaves
                // isLink false.
                isLink = (protocol != null && protocol.startsWith("http") && host != null && NetUtil.isValidHostName(host));
            } catch (MalformedURLException ex) {
            }

            if (isLink) {
                // isLink can be true only if parsing succeeded, and that needs non-null text.
                assert (text != null);
                // link text that is itself a URL is shown without its scheme
                int cutOffIndex = text.indexOf("//");
                result.setText(text.substring(cutOffIndex + 2));
            }

            // The row is inserted before the key joins the set; if the insert throws, the key
            // stays absent and the error surfaces as an InternalServerException.
            if (!mUsedUrls.contains(key)) {
                try (PreparedStatement stmt =
                    mConnection.prepareStatement("insert into " + JobURLMapTable.name()
                        + " (job_ref, content_variant_ref, url_ref) values (?,?,?)")
                    ) {
                    stmt.setInt(1, mTrackingJobRef);
                    stmt.setInt(2, mContentVariantRef);
                    stmt.setInt(3, key);
                    stmt.executeUpdate();
                }
                mUsedUrls.add(key);
            }
            return result;
        } catch (SQLException | ZXRemoteException | ZXTableException | ZXObjectStoreException ex) {
            throw new InternalServerException(ex);
        }
    }

    @Override
    public void appendProcessor(URLProcessor next) {
        // Chaining is refused, so nothing can follow this processor.
        throw new UnsupportedOperationException();
    }
}
