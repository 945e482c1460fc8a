/*
 * Adds an optional custom body template to the base page layout's inner body and outer template.
 * It keeps that extra field through cloning, conversion from the older format and equality. Its
 * setter refuses changes once the layout is petrified.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;

import java.util.TreeSet;

@SuppressWarnings("serial")
public class HostedListPageLayout extends PageLayout {

    static final long serialVersionUID = -4566102425989270560L;

    /**
     * Stays null when the single-argument constructor is used.
     */
    public String mCustomBodyTemplate;

    public HostedListPageLayout(String pInnerBody) {
        this(pInnerBody, null, null);
    }

    public HostedListPageLayout(String pInnerBody,
                                String pCustomBodyTemplate,
                                String pCustomOuterTemplate) {
        super(pInnerBody, pCustomOuterTemplate);
        mCustomBodyTemplate = pCustomBodyTemplate;
    }

    /**
     * Used only by cloneInternal, so a clone also keeps the incompatibility flag and the reset
     * types.
     */
    private HostedListPageLayout(String pInnerBody,
                                 String pCustomBodyTemplate,
                                 String pCustomOuterTemplate,
                                 boolean pIncompatibleToHostedObject,
                                 TreeSet<HostedObjectResetType> pResetTypes) {
        super(pInnerBody, pCustomOuterTemplate, pIncompatibleToHostedObject, pResetTypes);
        mCustomBodyTemplate = pCustomBodyTemplate;
    }

    public static Object createFromOld(
        com.mitevik.lui.hosted.model.it019.HostedListLayoutCustomization.PageLayout pOld) {

        // The null inner body is only a starting value; initFromOld fills the base fields from the
        // old layout.
        HostedListPageLayout result = new HostedListPageLayout(null);
        PageLayout.initFromOld(result, pOld);
        result.mCustomBodyTemplate = pOld.getmCustomBodyTemplate();
        return result;
    }

    @Override
    public HostedListPageLayout cloneInternal() {
        return new HostedListPageLayout(getmInnerBody(), mCustomBodyTemplate, getmCustomOuterTemplate(), ismIncompatibleToHostedObject(), getmResetTypes());
    }

    public String getmCustomBodyTemplate() {
        return mCustomBodyTemplate;
    }

    public void setmCustomBodyTemplate(String pCustomBodyTemplate) {
        // Once the layout is petrified, any change throws PetrificationException.
        if (ismPetrified()) {
            throw new PetrificationException();
        }
        mCustomBodyTemplate = pCustomBodyTemplate;
    }

    @Override
    public boolean equals(Object pObj) {
        // The instanceof test also rejects null. Two layouts are equal only when the base fields
        // match and both templates are equal or both are null.
        if (!(pObj instanceof HostedListPageLayout)) {
            return false;
        } else {
            HostedListPageLayout other = (HostedListPageLayout) pObj;
            return super.equals(pObj) && Util.areObjectsEqual(other.mCustomBodyTemplate, mCustomBodyTemplate);
        }
    }
}
