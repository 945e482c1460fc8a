/*
 * Joins three section forms, for tracking, open-rate metrics and action tracking, into one
 * settings page. Each lifecycle call is passed to all three in a fixed order. Every constructor
 * initializes the three sections for the same scope: domain, group or user. validate gathers all
 * section errors into one ActionErrors and frames a non-empty result with a header and a footer
 * message.
 */
package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.adminui.ExceptionAwareAction;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

public class TrackingRestrictionsSettingsForm
    extends SettingsBaseForm
{
    public static final String NAME = "lui19TrackingRestrictionsSettingsForm";

    /**
     * The fields are final and assigned once per constructor, so the three sections always share
     * the scope given there.
     */
    private final SectionTrackingRestrictionsForm mTrackingRestrictions;
    private final SectionOpenRateMetricRestrictionsForm mOpenRateMetricRestrictions;
    private final SectionActionTrackingRestrictionsForm mActionTrackingRestrictions;

    /**
     * Domain-level scope for all three sections.
     */
    public TrackingRestrictionsSettingsForm(String regDomain)
    {
        mTrackingRestrictions = new SectionTrackingRestrictionsForm();
        mTrackingRestrictions.initialize(regDomain);

        mOpenRateMetricRestrictions = new SectionOpenRateMetricRestrictionsForm();
        mOpenRateMetricRestrictions.initialize(regDomain);

        mActionTrackingRestrictions = new SectionActionTrackingRestrictionsForm();
        mActionTrackingRestrictions.initialize(regDomain);
    }

    /**
     * Group scope, with the same group passed to every section.
     */
    public TrackingRestrictionsSettingsForm(String regDomain, String group)
    {
        mTrackingRestrictions = new SectionTrackingRestrictionsForm();
        mTrackingRestrictions.initialize(regDomain, group);

        mOpenRateMetricRestrictions = new SectionOpenRateMetricRestrictionsForm();
        mOpenRateMetricRestrictions.initialize(regDomain, group);

        mActionTrackingRestrictions = new SectionActionTrackingRestrictionsForm();
        mActionTrackingRestrictions.initialize(regDomain, group);
    }

    /**
     * User scope, with the same user sequence number passed to every section.
     */
    public TrackingRestrictionsSettingsForm(String regDomain, int userSeqNo)
    {
        mTrackingRestrictions = new SectionTrackingRestrictionsForm();
        mTrackingRestrictions.initialize(regDomain, userSeqNo);

        mOpenRateMetricRestrictions = new SectionOpenRateMetricRestrictionsForm();
        mOpenRateMetricRestrictions.initialize(regDomain, userSeqNo);

        mActionTrackingRestrictions = new SectionActionTrackingRestrictionsForm();
        mActionTrackingRestrictions.initialize(regDomain, userSeqNo);
    }

    @Override
    public void readFromRegistry()
        throws ZXObjectStoreException, ZXRemoteException
    {
        // Exceptions propagate, so a failure in an earlier section leaves the later ones unread.
        mTrackingRestrictions.readFromRegistry();
        mOpenRateMetricRestrictions.readFromRegistry();
        mActionTrackingRestrictions.readFromRegistry();
    }

    @Override
    public void storeInRegistry()
        throws ZXObjectStoreException, ZXRemoteException
    {
        // If one store throws, the sections before it are already written and the ones after it
        // are not.
        mTrackingRestrictions.storeInRegistry();
        mOpenRateMetricRestrictions.storeInRegistry();
        mActionTrackingRestrictions.storeInRegistry();
    }

    @Override
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request)
    {
        ActionErrors errors = new ActionErrors();

        // One shared ActionErrors instance, to which each section adds its own entries.
        try
        {
            mTrackingRestrictions.validate(errors, mapping, request);
            mOpenRateMetricRestrictions.validate(errors, mapping, request);
            mActionTrackingRestrictions.validate(errors, mapping, request);
        }
        catch (InternalServerException ise)
        {
            ExceptionAwareAction.handleInternalServerException(request, ise);
        }
        catch (ActionException  e)
        {
            ExceptionAwareAction.handleActionException(mapping, request, e);
        }

        // Header and footer are added only when some section reported an error, so a valid form
        // returns an empty ActionErrors.
        if (!errors.empty())
        {
            errors.add("header",
                new ActionError("plugin/LUI19/trackingRestrictions.err.header"));
            errors.add("footer",
                new ActionError("plugin/LUI19/trackingRestrictions.err.footer"));
        }

        return errors;
    }

    /**
     * The getters return the live section objects, so changes made through them are what
     * storeInRegistry writes.
     */
    public SectionTrackingRestrictionsForm getmTrackingRestrictions()
    {
        return mTrackingRestrictions;
    }

    public SectionOpenRateMetricRestrictionsForm getmOpenRateMetricRestrictions()
    {
        return mOpenRateMetricRestrictions;
    }

    public SectionActionTrackingRestrictionsForm getmActionTrackingRestrictions()
    {
        return mActionTrackingRestrictions;
    }
}
