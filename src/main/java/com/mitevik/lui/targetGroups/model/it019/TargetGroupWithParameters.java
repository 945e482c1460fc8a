/*
 * Abstract target group that carries a TargetGroupParameterSettings object alongside its general
 * info. Petrification, the changed flag and parameter completeness are forwarded to the settings
 * under the target group's own read or write lock, so the group and its settings are frozen and
 * marked together. A static helper prepares subscribers-filter parameter values for the recipients
 * wizard. It stores view data in the session and tells the form which page needs the leave call.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.actions2.SubscribersFilterConditionGroupViewData;
import com.mitevik.lui.hosted.actions2.SubscribersFilterParameterValuesAction;
import com.mitevik.lui.hosted.actions2.SubscribersFilterParameterValuesViewData;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.action.targetGroup.TargetGroupRecipientsWizardAction;
import com.mitevik.lui.recipients.form.TargetGroupRecipientsForm;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;

import javax.servlet.http.HttpSession;

public abstract class TargetGroupWithParameters
    extends TargetGroup
{
    static final long serialVersionUID = -4025474517797762192L;

    //= Instance variables ===========================================================

    private volatile TargetGroupParameterSettings   mParameterSettings;

    //= Lifecycle ====================================================================

    /**
     * Creates a new instance of <CODE>TargetGroupWithParameters</CODE>.
     *
     * @param parameterSettings - The UserParameter object now describing
     *  the UserParameters used to create the filter
     */
    protected TargetGroupWithParameters(TargetGroupParameterSettings parameterSettings)
    {
        // Every constructor ends in the three-argument one, and the shorter ones set
        // allowedForRecipients to false.
        this(null, parameterSettings, false);
    }

    /**
     * Creates a new instance of <CODE>TargetGroupWithParameters</CODE>.
     *
     * @param genInfo - The general information
     * @param parameterSettings - The UserParameter object now describing
     *  the UserParameters used to create the filter
     */
    protected TargetGroupWithParameters(GeneralInfo genInfo, TargetGroupParameterSettings parameterSettings)
    {
        this(genInfo, parameterSettings, false);
    }

    protected TargetGroupWithParameters(String name, TargetGroupParameterSettings parameterSettings)
    {
        // The name-only variant builds GeneralInfo from the name and an empty string.
        this(new GeneralInfo(name, ""), parameterSettings, false);
    }

    /**
     * Creates a new instance of <CODE>TargetGroupWithParameters</CODE>.
     *
     * @param genInfo - The general information
     * @param parameterSettings - The UserParameter object now describing
     *  the UserParameters used to create the filter
     */
    protected TargetGroupWithParameters(
        GeneralInfo genInfo,
        TargetGroupParameterSettings parameterSettings,
        boolean allowedForRecipients)
    {
        super(genInfo, allowedForRecipients);
        // Settings may be null; petrify, isChanged and setChanged check for that before
        // forwarding.
        mParameterSettings = parameterSettings;
    }

    //= Convenience methods =================================================================

    public void petrify()
    {
        // Petrifies the group first and then its settings, while holding the write lock.
        try(Sync.Lock lk = Sync.getWriteLock(this))
        {
            super.petrify();
            if (mParameterSettings != null)
            {
                mParameterSettings.petrify();
            }
        }
    }

    public boolean isChanged()
    {
        try(Sync.Lock lk = Sync.getReadLock(this))
        {
            if (mParameterSettings != null)
            {
                // The group counts as changed if either the settings or the group itself changed;
                // with no settings, only the group's flag counts.
                return mParameterSettings.isChanged() || super.isChanged();
            }
            else
            {
                return super.isChanged();
            }
        }
    }

    public void setChanged(boolean changed)
    {
        try(Sync.Lock lk = Sync.getWriteLock(this))
        {
            // Sets the same flag on the group and on its settings, so setChanged(false) clears
            // both.
            super.setChanged(changed);

            if (mParameterSettings != null)
            {
                mParameterSettings.setChanged(changed);
            }
        }
    }

    public TargetGroupParameterSettings getmParameterSettings()
    {
        return mParameterSettings;
    }

    public void setmParameterSettings(TargetGroupParameterSettings parameterSettings)
    {
        try(Sync.Lock lk = Sync.getWriteLock(this))
        {
            // Replacing the settings is refused with PetrificationException once the group is
            // petrified; a successful replacement marks the group changed.
            if (ismPetrified() == true)
            {
                throw new PetrificationException();
            }
            this.mParameterSettings = parameterSettings;
            setChanged(true);
        }
    }

    public static void prepareSubscribersFilterParameterValues(
        TargetGroupRecipientsForm tgrForm,
        HttpSession session,
        TargetGroupWithParameters tgwp)
      throws InternalServerException,
             InvalidUsageException
    {
        // Only SubscribersFilterParameterSettings are handled; for any other settings type,
        // including null, the method does nothing.
        TargetGroupParameterSettings tgParameterSettings = tgwp.getmParameterSettings();
        if (tgParameterSettings instanceof SubscribersFilterParameterSettings == true)
        {
            try
            {
                // Builds view data for editing target group recipients from the session's bundle
                // and user, and lets the settings fill in values for that user. The view data is
                // then stored in the session. If one of the three caught exceptions is thrown, the
                // remaining steps are skipped and no page flag is set.
                SubscribersFilterParameterValuesViewData viewData = SubscribersFilterParameterValuesAction.
                    createSubscribersFilterParameterValuesViewData(
                        SubscribersFilterCreateType.EDIT_TARGET_GROUP_RECIPIENTS,
                        session,
                        LUIMain.getBundle(session),
                        (User) session.getAttribute(User.SESSION_KEY));

                ((SubscribersFilterParameterSettings) tgParameterSettings).prepareForUser(viewData);

                session.setAttribute(
                    SubscribersFilterConditionGroupViewData.SESSION_KEY,
                    viewData);

                // Example: settings with zero user parameters flag the source page for the leave
                // call, while one or more flag the source details page instead.
                if (tgParameterSettings.getParameterCount() < 1)
                {
                    tgrForm.setLeaveToRightCallNeededByPage(TargetGroupRecipientsWizardAction.SOURCE_PAGE, true);
                }
                else
                {
                    tgrForm.setLeaveToRightCallNeededByPage(TargetGroupRecipientsWizardAction.SOURCE_DETAILS_PAGE, true);
                }
            }
            catch (HostedListBase.ListNotFoundException ex)
            {
                /* Ignored */
            }
            catch (ListContainer.DatasetNotFoundException ex)
            {
                /* Ignored */
            }
            catch (JobResponseRecipients.OriginalJobDeletedException ex)
            {
                /* Ignored */
            }
        }
    }

    public boolean ismParameterSettingsComplete()
    {
        // Delegates to the settings' isComplete, which is the parameter definition completeness,
        // under the read lock.
        try (Sync.Lock tgLck = Sync.getReadLock(this))
        {
            return mParameterSettings.isComplete();
        }
    }
}
