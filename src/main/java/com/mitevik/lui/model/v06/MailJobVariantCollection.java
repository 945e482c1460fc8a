/*
 * Keeps the content variants of one mail job, keyed by an integer ref, along with the ref of the
 * variant most recently chosen for delivery. Delivery takes two calls in this order. First,
 * getContentVariantInfo finds a stored variant with equal content and subject, or proposes the
 * next free ref. Then applyContentVariantInfo makes that ref the most recent one, creates and
 * stores the variant when needed, and writes it through JobVariantsTable. Most other methods look
 * up a ref in the map and delegate to that variant, returning null, false or nothing when the ref
 * is absent. Several methods take a null ref, or -1 for tracked links, to mean all variants.
 */
package com.mitevik.lui.model.v06;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.function.ConsumerXA;
import com.mitevik.lui.db.tables.JobVariantsTable;
import com.mitevik.lui.model.DropInReplacer;
import com.mitevik.lui.model.it019.BufferedMailJobEventCounts;
import com.mitevik.lui.model.it019.DistributionReportResultBuffer;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.TrackedLink;
import com.mitevik.lui.model.it019.MailJobTrackingEventDistributionReport;
import com.mitevik.lui.model.it019.SumReportResultBuffer;
import com.mitevik.lui.model.it019.TrackingInfo;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.sender.ContentTransformerResultInfoForDelivery;
import com.mitevik.lui.report.model.ZLinkInfo;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class MailJobVariantCollection
implements
    Serializable
{
    /**
     * Maximum number of content variants to scan if comparing existing content variants with new content version. 
     */
    public static final int CONTENT_VARIANT_MAX_SCAN_SIZE = 100;
    
    private static final long serialVersionUID = -2643300864471577541L;

    //
    // The variants of a job representing the content of the job.
    //
    @NotNull
    private HashMap<Integer /*content variant ref*/, MailJobVariant> mContentVariants = new HashMap<>();
    
    //
    // The most recent content variant generated for delivery
    //
    private volatile Integer mMostRecentContentVariantRef = 0;
    
    /**
     * The value is 0 until applyContentVariantInfo first runs on this instance, because only that
     * method assigns the field.
     */
    public Integer getMostRecentContentVariantRef()
    {
        return mMostRecentContentVariantRef;
    }

    /**
     * Looks for a stored variant whose content and subject both equal the given ones. It then
     * returns that variant's ref, or the highest ref there is + 1 with existingVariant false; for
     * example, refs up to 7 give 8, also where the most recent one was an older variant used again.
     * The map is not changed here. subject must not be null.
     */
    @NotNull
    public ContentVariantInfo getContentVariantInfo(@NotNull MailJobVariant.ContentData contentWithUserDropInsReplaced, String subject)
    {
        // The scan follows HashMap order, so which entries fall within the first
        // CONTENT_VARIANT_MAX_SCAN_SIZE is not fixed by ref.
        int checked = 0;    // limit total checks made in case of very large set for runtime performance
        for(Map.Entry<Integer, MailJobVariant> contentVariantEntry : mContentVariants.entrySet())
        {
            MailJobVariant contentVariant = contentVariantEntry.getValue();
            if(contentWithUserDropInsReplaced.equals(contentVariant.getContentWithUserDropInsReplaced()) && subject.equals(contentVariant.getSubjectWithUserDropInsReplaced()))
            {
                return new ContentVariantInfo(contentVariantEntry.getKey(), true);
            }
            else if(++checked == CONTENT_VARIANT_MAX_SCAN_SIZE)
            {
                break;
            }
        }
        // The current most recent ref is the starting value of the max, so it counts even when
        // absent from the map; with an empty map and the field at 0, the new ref is 0 + 1 = 1.
        int highestRef = mContentVariants.keySet().stream().reduce(mMostRecentContentVariantRef, Math::max);
        return new ContentVariantInfo(highestRef+1, false);
    }

    public void applyContentVariantInfo(@NotNull String jobId, @Nullable String customTitle, @NotNull ContentVariantInfo contentVariantInfo, @NotNull ContentTransformerResultInfoForDelivery tResultInfo, @NotNull String subject, @NotNull MailJobVariant.ContentData contentWithUserDropInsReplaced, @NotNull MailJobVariant.ContentData contentForPreview, @Nullable MailJobVariant.ContentData contentForViB, @Nullable HashMap<String, Boolean> attributesWithUserDropInsReplaced, final long creationTime)
    throws
        InternalServerException
    {
        // The previous ref is kept for the lookup of the last added variant below.
        Integer previousContentVariantRef = mMostRecentContentVariantRef;
        // Set first, because the other lookups, the put and the database write below key on this field.
        mMostRecentContentVariantRef = contentVariantInfo.contentVariantRef;

        MailJobVariant pvariant = null;
        // When the ref named as existing is not in the map, pvariant stays null and the block
        // below builds a new variant under that ref.
        if(contentVariantInfo.existingVariant)
        {
            // simple case: we have an existing variant to use
            pvariant = mContentVariants.get(mMostRecentContentVariantRef);
            if(pvariant != null)
            {
                pvariant.setLatestDeliveryTime(creationTime);
            }
        }
        else
        {
            // We have to create a new content variant.
            MailJobVariant lastAddedVariant = mContentVariants.get(previousContentVariantRef);
            // The variant used just before this call gets the creation time as its latest delivery
            // time. It is found through the ref saved before the field was overwritten.
            if(lastAddedVariant != null)
            {
                lastAddedVariant.setLatestDeliveryTime(creationTime);
            }
        }
        // This is reached for every new variant and also for an existing ref missing from the map.
        if(pvariant == null)
        {
            // The tracked links from the transformer result are collected into a fresh Vector
            // owned by the new variant.
            Vector<TrackedLink> links = new Vector<>();
            TrackingInfo.addTrackedLinks(links, tResultInfo.getTrackedLinks());
            pvariant = new MailJobVariant(
                customTitle,
                subject,
                contentWithUserDropInsReplaced,
                contentForPreview,
                contentForViB,
                links,
                tResultInfo.isForwardToFriendURLFound(),
                tResultInfo.isSocialSharingURLFound(),
                tResultInfo.isUnsubscribeURLFound(),
                tResultInfo.isSubscribeURLFound(),
                attributesWithUserDropInsReplaced,
                creationTime
            );
            // The put happens under the ref that was just made most recent, so the database write
            // below reads this same variant back.
            mContentVariants.put(mMostRecentContentVariantRef, pvariant);
        }
        
        // make modifications to database
        JobVariantsTable.get().insertOrUpdateVariant(jobId, mMostRecentContentVariantRef, mContentVariants.get(mMostRecentContentVariantRef));
    }

    /**
     * This drops the cached sum and distribution report buffers of every variant; the variants
     * themselves stay in the map.
     */
    public void clearReportResultBuffers()
    {
        for(MailJobVariant variant : mContentVariants.values())
        {
            variant.setDistributionReportResultBuffer(null);
            variant.setSumReportResultBuffer(null);
        }
    }

    /**
     * An unknown ref is ignored, and in that case nothing is written to the database.
     */
    public void increaseUnsubscribeCount(String jobId, Integer contentVariantRef)
	throws
	    InternalServerException
    {
        // Only this variant's counter changes; getUnsubscribeCount with a null ref adds these
        // per-variant counts.
        MailJobVariant variant = mContentVariants.get(contentVariantRef);
        if(variant != null)
        {
            variant.increaseUnsubscribeCount();
            
            // make modifications to database
            JobVariantsTable.get().insertOrUpdateVariant(jobId, contentVariantRef, variant);
        }
    }
    
    /**
     * This returns null when no variant is stored under contentVariantRef; otherwise the report
     * comes from that variant.
     */
    public MailJobTrackingEventDistributionReport getTrackingEventsOverviewReport(User user, MailJob job, Integer contentVariantRef)
    throws
        InternalServerException
    {
        MailJobVariant variant = mContentVariants.get(contentVariantRef);
        if(variant != null)
        {
            return variant.getTrackingEventDistributionReport(user, job, contentVariantRef);
        }
        return null;
    }
    
    public DistributionReportResultBuffer getTrackingEventsOverviewReportResultBuffer(Integer contentVariantRef)
    {
        MailJobVariant variant = mContentVariants.get(contentVariantRef);
        if(variant != null)
        {
            return variant.getTrackingEventsOverviewReportResultBuffer();
        }
        return null;
    }
    
    public BufferedMailJobEventCounts getBufferedEventCounts(Integer contentVariantRef)
    {
        MailJobVariant variant = mContentVariants.get(contentVariantRef);
        if(variant != null)
        {
            return variant.getBufferedEventCounts();
        }
        return null;
    }
    
    public SumReportResultBuffer getSumReportResultBuffer(Integer contentVariantRef)
    {
        MailJobVariant variant = mContentVariants.get(contentVariantRef);
        if(variant != null)
        {
            return variant.getSumReportResultBuffer();
        }
        return null;
    }
    
    public DistributionReportResultBuffer getDistributionReportResultBuffer(Integer contentVariantRef)
    {
        MailJobVariant variant = mContentVariants.get(contentVariantRef);
        if(variant != null)
        {
            return variant.getDistributionReportResultBuffer();
        }
        return null;
    }

    /**
     * contentVariantRef must not be null, because intValue is called on it before any other check.
     */
    @NotNull
    public Vector<ZLinkInfo> getTrackedLinks(Integer contentVariantRef)
    {
        Vector<ZLinkInfo> links = null;
        // -1 means all variants: their link lists are concatenated in map order, and a link
        // present in two variants appears twice.
        if(contentVariantRef.intValue() == -1)
        {
            // collect links from all content versions of the job
            for(MailJobVariant variant : mContentVariants.values())
            {
                Vector<ZLinkInfo> tlinks = variant.getTrackedLinks();
                if(links == null)
                {
                    links = new Vector<>();
                }
                if(tlinks != null)
                {
                    links.addAll(tlinks);
                }
            }
        }
        else
        {
            // get links for the specified content version
            MailJobVariant variant = mContentVariants.get(contentVariantRef);
            // An unknown ref gives null here, which the step below turns into an empty Vector.
            links = (variant == null) ? null : variant.getTrackedLinks();
        }
        
        // return an empty Vector rather than null
        if(links == null)
        {
            links = new Vector<ZLinkInfo>();
        }
        return links;
    }
    
    @Nullable
    public DropInReplacer.DropInNotEmptyChecker getDropInNotEmptyChecker(final int contentVariantRef)
    {
        // The int argument is boxed to an Integer key, so it matches refs stored through the
        // Integer-keyed methods.
        MailJobVariant variant = mContentVariants.get(contentVariantRef);
        return (variant != null) ? variant.getDropInNotEmptyChecker() : null;
    }

    @Nullable
    public String getMainContentWithUserDropInsReplaced(int contentVariantRef)
    {
        MailJobVariant variant = mContentVariants.get(contentVariantRef);
        return (variant != null) ? variant.getContentWithUserDropInsReplaced().mainContent() : null;
    }

    @Nullable
    public String getAltTextWithUserDropInsReplaced(int contentVariantRef)
    {
        MailJobVariant variant = mContentVariants.get(contentVariantRef);
        return (variant != null) ? variant.getContentWithUserDropInsReplaced().altText() : null;
    }

    @Nullable
    public String getSubjectWithUserDropInsReplaced(int contentVariantRef)
    {
        MailJobVariant variant = mContentVariants.get(contentVariantRef);
        return (variant != null) ? variant.getSubjectWithUserDropInsReplaced() : null;
    }
    
    @Nullable
    public String getMainContentForPreview(Integer contentVariantRef)
    {
        MailJobVariant variant = mContentVariants.get(contentVariantRef);
        return (variant != null) ? variant.getContentForPreview().mainContent() : null;
    }
    
    @Nullable
    public String getAltTextForPreview(Integer contentVariantRef)
    {
        MailJobVariant variant = mContentVariants.get(contentVariantRef);
        return (variant != null) ? variant.getContentForPreview().altText() : null;
    }
    
    @Nullable
    public MailJobVariant.ContentData getContentForViB(Integer contentVariantRef)
    {
        MailJobVariant variant = mContentVariants.get(contentVariantRef);
        return (variant != null) ? variant.getContentForViB() : null;
    }

    /**
     * Adds the given links to all variants, without checking whether they are new links.
     * 
     * @param tlinks
     *            the links to add
     */
    public void addTrackedLinksToAllVariants(Vector<ZLinkInfo> tlinks)
    {
        // Every variant receives the same Vector of links; deduplication, if any, is left to each
        // variant.
        mContentVariants.forEach((contentVariantRef, variant) -> {
            variant.addTrackedLinks(tlinks);
        });
    }
    
    @NotNull
    public int[] getAllContentVariantRefs()
    {
        // sorted in descending order
        int[] result = mContentVariants.keySet().stream().sorted((i1, i2) -> {
            return -1 * i1.compareTo(i2);
        }).mapToInt((i) -> {
            return i.intValue();
        }).toArray();
        return result;
    }

    public boolean hasTrackedLinks(Integer contentVariantRef)
    {
        // Both null and -1 mean any variant here, while the contains...URL methods below treat
        // only null that way.
        if(contentVariantRef == null || contentVariantRef.intValue() == -1)
        {
            // check if any content version has tracked links
            for(MailJobVariant variant : mContentVariants.values())
            {
                if(variant.hasTrackedLinks())
                {
                    return true;
                }
            }
        }
        else
        {
            // check for the specified content version
            MailJobVariant variant = mContentVariants.get(contentVariantRef);
            if(variant != null)
            {
                return variant.hasTrackedLinks();
            }
        }
        return false;
    }
    
    public boolean containsForwardToFriendURL(Integer contentVariantRef)
    {
        // A null ref asks whether any variant has the flag; -1 is not special here and is looked
        // up as an ordinary ref.
        if(contentVariantRef == null)
        {
            // not set - check any
            for(MailJobVariant variant : mContentVariants.values())
            {
                if(variant.mForwardToFriendURLFound)
                {
                    return true;
                }
            }
        }
        else
        {
            MailJobVariant variant = mContentVariants.get(contentVariantRef);
            if(variant != null)
            {
                return variant.mForwardToFriendURLFound;
            }
        }
        return false;
    }
    
    public boolean containsSubscribeURL(Integer contentVariantRef)
    {
        if(contentVariantRef == null)
        {
            // not set - check any
            for(MailJobVariant variant : mContentVariants.values())
            {
                if(variant.mSubscribeURLFound)
                {
                    return true;
                }
            }
        }
        else
        {
            MailJobVariant variant = mContentVariants.get(contentVariantRef);
            if(variant != null)
            {
                return variant.mSubscribeURLFound;
            }
        }
        return false;
    }

    public boolean containsUnsubscribeURL(Integer contentVariantRef)
    {
        if(contentVariantRef == null)
        {
            // not set - check any
            for(MailJobVariant variant : mContentVariants.values())
            {
                if(variant.mUnsubscribeURLFound)
                {
                    return true;
                }
            }
        }
        else
        {
            MailJobVariant variant = mContentVariants.get(contentVariantRef);
            if(variant != null)
            {
                return variant.mUnsubscribeURLFound;
            }
        }
        return false;
    }

    public Integer getUnsubscribeCount(Integer contentVariantRef)
    {
        // With a null ref the counts of all variants are summed, skipping null ones; for example
        // 2, null and 5 give 7, and an empty map gives 0.
        if(contentVariantRef == null)
        {
            int unsubscribeCount = 0;
            
            // not set - sum over all
            for(MailJobVariant variant : mContentVariants.values())
            {
                if(variant.getUnsubscribeCount() != null)
                {
                    unsubscribeCount = unsubscribeCount + variant.getUnsubscribeCount().intValue();
                }
            }
            return unsubscribeCount;
        }
        else
        {
            // For a given ref, null means either that no variant has that ref or that the variant
            // itself has a null count.
            MailJobVariant variant = mContentVariants.get(contentVariantRef);
            if(variant != null)
            {
                return variant.getUnsubscribeCount();
            }
        }
        return null;
    }

    public boolean containsSocialSharingURL(Integer contentVariantRef)
    {
        if(contentVariantRef == null)
        {
            // not set - check any
            for(MailJobVariant variant : mContentVariants.values())
            {
                if(variant.mSocialSharingURLFound)
                {
                    return true;
                }
            }
        }
        else
        {
            MailJobVariant variant = mContentVariants.get(contentVariantRef);
            if(variant != null)
            {
                return variant.mSocialSharingURLFound;
            }
        }
        return false;
    }
    
    /**
     * mainContent and subject are passed on to the variant's own check; a null ref returns true as
     * soon as any variant reports unsupported blocks.
     */
    public boolean isMainContentWithUnsupportedConditionalBlocks(Integer contentVariantRef, String mainContent, String subject)
    {
        if(contentVariantRef == null)
        {
            // not set - check any
            for(MailJobVariant variant : mContentVariants.values())
            {
                if(variant.isMainContentWithUnsupportedConditionalBlocks(mainContent, subject))
                {
                    return true;
                }
            }
        }
        else
        {
            MailJobVariant variant = mContentVariants.get(contentVariantRef);
            if(variant != null)
            {
                return variant.isMainContentWithUnsupportedConditionalBlocks(mainContent, subject);
            }
        }
        return false;
    }

    /**
     * Checks if any of the candidate links is missing from the tracked links of a variant.
     */
    public boolean isAnyCandidateTrackedLinkNew(Collection<ZLinkInfo> links)
    {
        // A null or empty candidate collection, or an empty map, gives false.
        if(links != null && !links.isEmpty())
        {
            // Each variant is checked on its own. A candidate found in one variant but missing
            // from another still counts as new.
            for(MailJobVariant variant : mContentVariants.values())
            {
                Vector<ZLinkInfo> local = variant.getTrackedLinks();
                // for each candidate, check if link from any variant exists
                for(ZLinkInfo remote : links)
                {
                    boolean remoteExists =  local.stream().anyMatch((realLink) -> {
                        return realLink.isSameLink(remote);
                    });
                    if(!remoteExists)
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    public String getDisplayTextForLinkWithURL(String linkURL)
    {
        // The first non-null display text wins, in HashMap order, so two variants with different
        // text for one URL may give either text.
        for(MailJobVariant variant : mContentVariants.values())
        {
            String displayText = TrackingInfo.getDisplayTextForLinkWithURL(variant.getTrackedLinks(), linkURL);
            if(displayText != null)
            {
                return displayText;
            }
        }
        return null;
    }

    public MailJobVariant getVariant(Integer contentVariantRef)
    {
        return mContentVariants.get(contentVariantRef);
    }
    
    @NotNull
    public Iterator<Map.Entry<Integer, MailJobVariant>> getVariants()
    {
        // The iterator runs over the live map, so removing through it removes the variant from
        // this collection.
        return mContentVariants.entrySet().iterator();
    }

    public void doForVariantXA(int contentVariantRef, @NotNull ConsumerXA<MailJobVariant> action)
    throws
        InternalServerException
    {
        // For an unknown ref the action is not run and no exception is raised.
        MailJobVariant variant = mContentVariants.get(contentVariantRef);
        if(variant != null)
        {
            action.accept(variant);
        }
    }

    /**
     * Check whether other contentVariant with same name exists.
     * 
     * @param customTitle
     *            candidate customTitle for a contentVariant - can't be null
     * 
     * @return whether the job contains another variant with the same custom title
     */
    public boolean existsVariantWithCustomTitle(String customTitle, int contentVariantRef)
    {
        for(Map.Entry<Integer, MailJobVariant> entry : mContentVariants.entrySet())
        {
            // The comparison ignores case and skips the variant's own ref, so renaming "Promo" to
            // "PROMO" on the same ref gives false, while another ref titled "promo" gives true.
            if(contentVariantRef != entry.getKey().intValue() 
            && customTitle.equalsIgnoreCase(entry.getValue().getCustomTitle()))
            {
                return true;
            }
        }
        return false;
    }

    public void setContentVariantTitle(String jobId, int contentVariantRef, String title)
    throws
        InternalServerException
    {
        // The ref must exist: a missing entry leaves contentVariant null, and the next line then
        // throws NullPointerException.
        MailJobVariant contentVariant = mContentVariants.get(contentVariantRef);
        contentVariant.setCustomTitle(title);

        // make modifications to database
        JobVariantsTable.get().insertOrUpdateVariant(jobId, contentVariantRef, contentVariant);
    }

    public int size()
    {
        return mContentVariants.size();
    }

    /**
     * A ref together with whether it names a stored variant; getContentVariantInfo produces it and
     * applyContentVariantInfo consumes it.
     */
    public static record ContentVariantInfo(int contentVariantRef, boolean existingVariant) { }
}
