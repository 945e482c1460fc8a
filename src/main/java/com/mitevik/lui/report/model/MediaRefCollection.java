/*
 * Builds, for a report, three name-keyed maps of media references: sharing, open-up and subscribe.
 * The constructors read sharing refs from the job-to-application map table and publish refs from
 * the cached mail job, then hand both to init. init filters the publish refs against the user
 * scope's social media settings. It pairs each configured sharing application with a matching
 * published legacy ref and files any unpaired leftovers under their localized type name. Getters
 * expose read-only name sets and look up refs by name, and toJSON serializes all three maps into
 * one object. Because every map is a TreeMap, names iterate sorted, and a later put under an
 * existing name replaces the earlier value.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import org.json.JSONObject;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.JobSocialMediaApplicationsMapTable;
import com.mitevik.lui.hubplugin.it019.model.SocialMediaApplicationType;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.social.it034.SocialMediaSharingApplicationSettings;
import com.mitevik.lui.model.social.it034.SocialMediaSharingSettings;
import com.mitevik.lui.report.model.it012.ZSocialMediaRefs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

public class MediaRefCollection {

    /**
     * Display name to sharing application ref; the email ref is stored under the localized mail
     * name.
     */
    private final TreeMap<String, Integer> mSharingRefs = new TreeMap<>();

    /**
     * Display name to a (sharing ref, publish ref) pair, either side possibly null; email is
     * present only when open-up tracking is on.
     */
    private final TreeMap<String, ZSocialMediaRefs> mOpenUpRefs = new TreeMap<>();

    /**
     * Same pairing as the open-up map, but the email entry is always added.
     */
    private final TreeMap<String, ZSocialMediaRefs> mSubscribeRefs = new TreeMap<>();



    /**
     * Merges several jobs into one collection; the TreeSets drop refs that several jobs share, so
     * each ref is handled once.
     */
    public MediaRefCollection(
            Collection<String> jobIDs,
            ResourceBundle bundle,
            Connection sqlConn,
            CacheScope currentUserScope
    ) throws SQLException, InternalServerException, ZXObjectStoreException {
        TreeSet<Integer> allSharingRefs = new TreeSet<Integer>();
        TreeSet<Integer> allPublishRefs = new TreeSet<Integer>();
        boolean trackingOpenUp = false;
        for (String jid : jobIDs) {
            // Null here means the job has no mapped rows, not an empty list.
            Vector<Integer> jobSharingRefs = getSharingMediaRefs(jid, sqlConn);
            if (jobSharingRefs != null) {
                allSharingRefs.addAll(jobSharingRefs);
            }
            MailJob job = LUIMain.getJobCache().getJob(jid);
            // The job's iterator may be null, which the loop condition treats as no refs.
            Iterator<Integer> jobPublishRefs = job.getPublishMediaRefsForPublicViewInBrowser();
            while ((jobPublishRefs != null) && jobPublishRefs.hasNext()) {
                Integer ref = jobPublishRefs.next();
                allPublishRefs.add(ref);
            }
            // Accumulated with OR, so a single tracking job turns on the email open-up entry for
            // the whole set.
            trackingOpenUp |= job.isTrackingOpenUp();
        }
        init(allSharingRefs, allPublishRefs.iterator(), trackingOpenUp, currentUserScope, bundle);
    }

    /**
     * Single-job form; a null sharing result is passed on unchanged, and init checks for it.
     */
    public MediaRefCollection(
        MailJob job,
        ResourceBundle bundle,
        Connection sqlConn,
        CacheScope currentUserScope) throws SQLException, ZXObjectStoreException {
        init(
            getSharingMediaRefs(job.getmID(), sqlConn),
            job.getPublishMediaRefsForPublicViewInBrowser(),
            job.isTrackingOpenUp(),
            currentUserScope, bundle
        );
    }



    /**
     * Order matters. The publish refs are filtered into legacyPublishRefs first, the sharing loop
     * then removes each one it pairs, and only the remainder is listed on its own. For example, a
     * sharing ref 7 whose settings type has mRef 3, with filtered publish refs {3, 5}, yields the
     * pair (7, 3). Ref 5 is then listed alone as (null, 5).
     */
    private void init(
            Collection<Integer> shareMediaRefs,
            Iterator<Integer> publishMediaRefs,
            boolean trackingOpenUp,
            CacheScope currentUserScope,
            ResourceBundle bundle
    ) throws ZXObjectStoreException {
        // The same scope settings decide which publish refs survive and which sharing refs have an
        // entry.
        SocialMediaSharingSettings appSettings = LUIMain.getSocialMediaSettingsCache().getEntry(currentUserScope);
        TreeSet<Integer> legacyPublishRefs = new TreeSet<Integer>();

        if (publishMediaRefs != null) {
            while (publishMediaRefs.hasNext()) {
                Integer ref = publishMediaRefs.next();
                // keep public view, configured applications and legacy auto-publish types
                if ((ref.intValue() != SocialMediaApplicationType.PUBLIC_VIEW.mRef) &&
                    (appSettings.getSettingsBySharingApplicationRef(ref) == null))
                {
                    // Refs with no known type are dropped together with non-legacy ones.
                    SocialMediaApplicationType mediaType = SocialMediaApplicationType.getByRef(ref);
                    if (mediaType == null ||
                        !mediaType.isLegacyAutoPublishType())
                    {
                        continue;
                    }
                }
                // Despite the name, this set also keeps the public-view ref and refs that have a
                // configured application.
                legacyPublishRefs.add(ref);
            }
        }
        // The key is built from the enum constant's string form; ResourceBundle.getString throws
        // if the key is missing.
        String mailMediaName = bundle.getString("explorer/jobDetails.option.type." + SocialMediaApplicationType.EMAIL);
        if (trackingOpenUp) {
            mOpenUpRefs.put(
                mailMediaName,
                new ZSocialMediaRefs(Integer.valueOf(SocialMediaApplicationType.EMAIL.mRef), null)
            );
        }
        // Unlike open-up, the email subscribe entry does not depend on tracking.
        mSubscribeRefs.put(
            mailMediaName,
            new ZSocialMediaRefs(Integer.valueOf(SocialMediaApplicationType.EMAIL.mRef), null)
        );
        if (shareMediaRefs != null) {
            for (Integer ref : shareMediaRefs) {
                // Email goes only into the sharing map here, because its open-up and subscribe
                // entries were already set above with a null publish ref.
                if (ref == SocialMediaApplicationType.EMAIL.mRef) {
                    mSharingRefs.put(mailMediaName, ref);
                    continue;
                }
                SocialMediaSharingApplicationSettings entry = appSettings.getSettingsBySharingApplicationRef(ref);
                // Unconfigured refs and forward-to-friend entries are left out of all three maps.
                if ((entry == null) || entry.isForwardToFriend()) {
                    continue;
                }
                SocialMediaApplicationType legacyType = entry.getType();
                Integer legacyRef = null;
                if (legacyType != null) {
                    // Only the first matching published ref is taken and removed, so it is neither
                    // paired twice nor listed again as a leftover.
                    for (Iterator<Integer> iter = legacyPublishRefs.iterator(); iter.hasNext();) {
                        Integer alreadyPublished = iter.next();
                        if (legacyType.mRef == alreadyPublished.intValue()) {
                            legacyRef = alreadyPublished;
                            iter.remove();
                            break;
                        }
                    }
                }
                // Keyed by display name, so two entries with the same display name leave only the
                // last one.
                mSharingRefs.put(entry.getDisplayName(), ref);
                mOpenUpRefs.put(entry.getDisplayName(), new ZSocialMediaRefs(ref, legacyRef));
                mSubscribeRefs.put(entry.getDisplayName(), new ZSocialMediaRefs(ref, legacyRef));
            }
        }
        // Whatever the sharing loop did not pair gets a null sharing ref.
        for (Integer legacyRef : legacyPublishRefs) {
            SocialMediaApplicationType type = SocialMediaApplicationType.getByRef(legacyRef);
            if (type == null) {
                continue;
            }
            // Leftovers are named by the localized type, using the same key pattern as the mail
            // name.
            String typeName = bundle.getString("explorer/jobDetails.option.type." + type);
            mOpenUpRefs.put(
                typeName,
                new ZSocialMediaRefs(null, legacyRef)
            );
            mSubscribeRefs.put(
                typeName,
                new ZSocialMediaRefs(null, legacyRef)
            );
        }
    }



    /**
     * Views over the live key sets; callers cannot modify the maps through them.
     */
    public Set<String> getSharingMediaNames() {
        return Collections.unmodifiableSet(mSharingRefs.keySet());
    }

    public Set<String> getOpenUpMediaNames() {
        return Collections.unmodifiableSet(mOpenUpRefs.keySet());
    }

    public Set<String> getSubscribeMediaNames() {
        return Collections.unmodifiableSet(mSubscribeRefs.keySet());
    }

    /**
     * Returns null when the name is not a key.
     */
    public Integer getSharingMediaRef(String key) {
        return mSharingRefs.get(key);
    }

    public ZSocialMediaRefs getOpenUpMediaRef(String key) {
        return mOpenUpRefs.get(key);
    }

    public ZSocialMediaRefs getSubscribeMediaRef(String key) {
        return mSubscribeRefs.get(key);
    }

    /**
     * Returns null rather than an empty object when all three maps are empty.
     */
    public String toJSON() {
        if (mSharingRefs.isEmpty() && mOpenUpRefs.isEmpty() && mSubscribeRefs.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        // Each array is written only when its map has entries, and the comma checks before the
        // later arrays join only the arrays actually written.
        if (!mSharingRefs.isEmpty()) {
            sb.append("\"shareMediaRefs\":[");
            boolean first = true;
            for (String key : mSharingRefs.keySet()) {
                if (first) {
                    first = false;
                } else {
                    sb.append(',');
                }
                sb.append('{');
                // The name is HTML-encoded first and then JSON-quoted, so markup characters arrive
                // as entities inside a valid JSON string.
                sb.append("\"name\":").append(JSONObject.quote(Util.encodeHTMLString(key)));
                sb.append(",\"shareRef\":").append(mSharingRefs.get(key));
                sb.append('}');
            }
            sb.append(']');
        }
        if (!mOpenUpRefs.isEmpty()) {
            if (!mSharingRefs.isEmpty()) {
                sb.append(',');
            }
            sb.append("\"openUpMediaRefs\":[");
            boolean first = true;
            for (String key : mOpenUpRefs.keySet()) {
                if (first) {
                    first = false;
                } else {
                    sb.append(',');
                }
                sb.append('{');
                sb.append("\"name\":").append(JSONObject.quote(Util.encodeHTMLString(key)));
                ZSocialMediaRefs refs = mOpenUpRefs.get(key);
                // A null ref is appended as the literal null. itemRef joins both refs as a string,
                // for example "[7:3]" or "[null:5]".
                sb.append(",\"shareRef\":").append(refs.getSharingMediaRef());
                sb.append(",\"publishRef\":").append(refs.getPublishingMediaRef());
                sb.append(",\"itemRef\":\"[").append(refs.getSharingMediaRef()).append(':').append(refs.getPublishingMediaRef()).append("]\"");
                sb.append('}');
            }
            sb.append(']');
        }
        if (!mSubscribeRefs.isEmpty()) {
            // A comma is needed if either earlier array was written.
            if (!mSharingRefs.isEmpty() || !mOpenUpRefs.isEmpty()) {
                sb.append(',');
            }
            sb.append("\"subscribeMediaRefs\":[");
            boolean first = true;
            for (String key : mSubscribeRefs.keySet()) {
                if (first) {
                    first = false;
                } else {
                    sb.append(',');
                }
                sb.append('{');
                sb.append("\"name\":").append(JSONObject.quote(Util.encodeHTMLString(key)));
                ZSocialMediaRefs refs = mSubscribeRefs.get(key);
                sb.append(",\"shareRef\":").append(refs.getSharingMediaRef());
                sb.append(",\"publishRef\":").append(refs.getPublishingMediaRef());
                sb.append(",\"itemRef\":\"[").append(refs.getSharingMediaRef()).append(':').append(refs.getPublishingMediaRef()).append("]\"");
                sb.append('}');
            }
            sb.append(']');
        }
        sb.append('}');
        return sb.toString();
    }

    public static Vector<Integer> getSharingMediaRefs(
            String jID,
            Connection sqlConn) throws SQLException
    {
        // Try-with-resources closes the statement, and closing a JDBC statement also closes its
        // result set.
        try (PreparedStatement ps = sqlConn.prepareStatement(
                "select media_application_ref from " + JobSocialMediaApplicationsMapTable.name() +
                " where job_id=?"))
        {
            ps.setString(1, jID);
            ResultSet rs = ps.executeQuery();
            Vector<Integer> sharingRefs = new Vector<Integer>();
            while (rs.next()) {
                sharingRefs.add(Integer.valueOf(rs.getInt(1)));
            }
            // Returns null instead of an empty vector, so every caller must check for null.
            return !sharingRefs.isEmpty() ? sharingRefs : null;
        }
    }

}
