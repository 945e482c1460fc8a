/*
 * Abstract form state for target group details whose recipients come from a hosted list. It holds
 * a reference-counted recipients container, sample rows, a just-in-time recipients count,
 * subscriber-filter time-zone settings and a source job event period buddy form. Change tracking
 * combines this form's flag with the buddy form's, so a subclass must assign mSourceJobEventPeriod
 * before isChanged or setChanged runs. Capability checks read the recipients source and narrow
 * tracking, staggered sending and just-in-time counting for Standard Post sources.
 */
package com.mitevik.lui.recipients.form;

import com.mitevik.lib.struts.BuddyFormContainer;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.form.ListRecipientsProvider;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.v06.ZTimeZoneSettings;
import com.mitevik.lui.recipients.model.HostedObjectRecipientsSource;
import com.mitevik.lui.recipients.model.SimpleHostedRecipientsSource;
import com.mitevik.lui.recipients.model.it019.DuplicateEliminationDetails;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.ListHeaders;
import com.mitevik.lui.recipients.model.it019.ListRecipientsPLOContainer;
import com.mitevik.lui.recipients.model.it019.RecipientsSource;
import com.mitevik.lui.recipients.model.it019.ZJustInTimeRecipientsCount;
import com.mitevik.lui.targetGroups.form.ParameterSettingsProvider;
import com.mitevik.lui.targetGroups.form.SourceJobEventPeriodBuddyForm;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupParameterSettings;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupWithParameters;

import java.util.Vector;

/*
 * Base class for Target Group details which use a list of recipients
 */
public abstract class TargetGroupHostedObjectRecipientsDetailsForm 
    extends StaggerAwareTargetGroupDetailsForm
    implements ListRecipientsProvider, BuddyFormContainer, ParameterSettingsProvider
{
    /**
     * Starts as an empty container; setmRecipients releases this one's transient reference when it
     * is replaced.
     */
    protected ListRecipientsPLOContainer        mRecipients = new ListRecipientsPLOContainer();
    
    protected SourceJobEventPeriodBuddyForm     mSourceJobEventPeriod;

    private ZJustInTimeRecipientsCount          mJustInTimeRecipientsCount;

    /**
     * List of vectors, each vector contain of string values
     */
    private Vector<Vector<String>>              mSampleRecipients;

    protected ZTimeZoneSettings                 mSubscribersFilterTimeZoneSettings;

    public abstract SimpleHostedRecipientsSource getmSource();

    @Override
    public ListRecipientsPLOContainer getmRecipients() 
    {
        return mRecipients;
    }
    
    @Override
    public ListHeaders getmListHeaders()
    {
        // Returns null when no target group is loaded; otherwise the headers must be ListHeaders,
        // or the cast throws ClassCastException.
        if(getmTargetGroup() == null)
        {
            return null;
        }
        return (ListHeaders)getmTargetGroup().getmHeaders();
    }
    
    @Override
    public DuplicateEliminationDetails getmDuplicateEliminationDetails()
    {
        // A new default object is built on each call, so changes made to the returned instance are
        // not kept by the form.
        return new DuplicateEliminationDetails();
    }
    
    public void setSubscribersFilterTimeZoneSettings(
        ZTimeZoneSettings subscribersFilterTimeZoneSettings)
    {
        this.mSubscribersFilterTimeZoneSettings = subscribersFilterTimeZoneSettings;
    }
    
    public ZTimeZoneSettings getSubscribersFilterTimeZoneSettings()
    {
        return mSubscribersFilterTimeZoneSettings;
    }

    public void applyTimeZoneSettingsToSubscribersFilter()
    {
        // Does nothing when no settings are stored; otherwise the target group's source must be a
        // HostedObjectRecipientsSource, and the settings are written into its custom search
        // condition.
        if (mSubscribersFilterTimeZoneSettings != null)
        {
            ((HostedObjectRecipientsSource)getmTargetGroup().getSource())
                .getCustomSearchCondition()
                .setTimeZoneSettings(mSubscribersFilterTimeZoneSettings);
        }
    }

    public ZJustInTimeRecipientsCount getmJustInTimeRecipientsCount()
    {
        return mJustInTimeRecipientsCount;
    }

    public void setmJustInTimeRecipientsCount(
        ZJustInTimeRecipientsCount pJustInTimeRecipientsCount)
    {
        // The form is marked changed only when the value really differs, so storing the same count
        // again leaves the changed flag as it was.
        if (Util.areObjectsEqual(mJustInTimeRecipientsCount, pJustInTimeRecipientsCount) == false)
        {
            mJustInTimeRecipientsCount = pJustInTimeRecipientsCount;
            setChanged(true);
        }
    }

    public Vector<Vector<String>> getmSampleRecipients()
    {
        return mSampleRecipients;
    }

    public void setmSampleRecipients(
        Vector<Vector<String>> pSampleRecipients)
    {
        // Unlike the recipients and count setters, this does not mark the form changed.
        mSampleRecipients = pSampleRecipients;
    }

    public void setmRecipients(ListRecipientsPLOContainer r) 
        throws InternalServerException
    {
        if(r != null)
        {
            // The new container is locked before the old one is released, so passing the current
            // container again never drops its last reference in between.
            r.lockTransientRef();
        }
        if(mRecipients != null)
        {
            mRecipients.releaseTransientRef();
        }
        mRecipients = r;
        // Marks the form changed on every call, even when the same container is passed.
        this.setChanged(true);
    }

    @Override
    public TargetGroupParameterSettings getmParameterSettings()
    {
        // Requires a loaded target group that is a TargetGroupWithParameters; a null group throws
        // NullPointerException, and any other type fails the cast.
        return ((TargetGroupWithParameters)getmTargetGroup()).getmParameterSettings();
    }
    
    /**
     * @return the source job event period buddy form
     */
    public SourceJobEventPeriodBuddyForm getmSourceJobEventPeriod() 
    {
        return mSourceJobEventPeriod;
    }
    
    @Override
    public boolean isChanged()
    {
        // The form counts as dirty if either it or the buddy form is dirty.
        return super.isChanged() || mSourceJobEventPeriod.isChanged();
    }

    @Override
    public void setChanged(boolean val)
    {
        super.setChanged(val);
        // Only clearing is passed on to the buddy form; setting true needs no propagation because
        // isChanged already ORs both flags.
        if(val == false)
        {
            mSourceJobEventPeriod.setChanged(false);
        }
    }

    @Override
    public boolean isTrackingTypeSupported(TrackingType trackingType)
    {
        RecipientsSource source = getSource();
        // Sources that are not a HostedRecipientListSource are never treated as Standard Post, so
        // they accept every tracking type.
        boolean isstdPost = ((source instanceof HostedRecipientListSource)
            && ((HostedRecipientListSource)source).isStandardPost());
        if (isstdPost == false)
        {
            // not Standard Post - no other limitations.
            return true;
        }

        // Standard Post: with Mail Merge any tracking except anonymous,
        // otherwise only blind tracking

        boolean ret;
        // Example: a Standard Post source with mail merge accepts BLIND but rejects ANONYMOUS;
        // without mail merge it accepts BLIND and rejects every other type.
        if (((HostedRecipientListSource)source).isMailMergeSupported())
        {
            ret = (trackingType != TrackingType.ANONYMOUS);
        }
        else
        {
            ret = (trackingType == TrackingType.BLIND);
        }
        return ret;
    }
    
    @Override
    public boolean isStaggeredSendingSupported()
    {
        // This reads getSource, while the just-in-time check below reads the abstract getmSource.
        RecipientsSource source = getSource();
        // Staggered sending is NOT supported for Standard Post
        return (!(source instanceof HostedRecipientListSource)
                || !((HostedRecipientListSource)source).isStandardPost());
    }

    @Override
    public boolean isJustInTimeRecipientsCountSupported()
        throws InternalServerException
    {
        // Both conditions must hold, so an on-demand source returns false whether or not it is
        // Standard Post.
        SimpleHostedRecipientsSource simpleRecipientSourceObject = getmSource();
        // Not supported for on-demand delivery or Standard Post
        return (simpleRecipientSourceObject.isOnDemandDelivery() == false)
            && (simpleRecipientSourceObject.isStandardPost() == false);
    }

    @Override
    public ZJustInTimeRecipientsCount getJustInTimeRecipientsCount()
    {
        // Returns the same field as getmJustInTimeRecipientsCount.
        return getmJustInTimeRecipientsCount();
    }

    // Exception carrying a message intended for the user.
    protected static class CustomMessageForUserException extends Exception
    {
        /**
         * The user-facing text is held in this field; the inherited exception message stays null
         * because the constructor calls no super constructor with a message.
         */
        public final String mErrorInfo;
        protected CustomMessageForUserException(String aErrorInfo)
        {
            mErrorInfo = aErrorInfo;
        }
    }
}
