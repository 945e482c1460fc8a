package com.mitevik.lui.model.sysdropin;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.hosted.actions2.ListContainerNotificationMailCustomizationAction;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.InvalidRecursiveReplacementException;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.SysDropInReplacer;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;
import com.mitevik.lui.model.transformations.ContentTransformationUtil;

import java.util.EnumSet;

/**
 * <p>System dropin providing recipient independent custom values of a list or a group.</p>
 * <p>If a list has no own value for the key, the value of its group is used.</p>
 *
 */
public class SysDropInCustomValue
    extends SysDropInBaseSimple
{
    /**
     * Also the identity used by isEqualTo.
     */
    private final String mValueKey;
    /**
     * Resolved at construction. It may be null when no value exists for the key.
     */
    private String mValue;

    public boolean isReplacementAllowed(EnumSet<JobModelPropertyAccess> pJobModelProperties)
    {
        // needs at last info about selected recipient list for the replacement
        return pJobModelProperties != null
            && pJobModelProperties.contains(JobModelPropertyAccess.SELECTED_RECIPIENT_LIST);
    }

    public SysDropInCustomValue(CustomizationInfoProvider pProvider, String pValueKey)
    {
        mValueKey = pValueKey;
        mValue = pProvider.getCustomPlaceholderValue(mValueKey);
    }

    public SysDropInCustomValue(HostedListBase pContext, String pValueKey)
    {
        mValueKey = pValueKey;
        // The list's own value takes precedence. A null value falls back to the group.
        mValue = pContext.getCustomPlaceholderValue(mValueKey);
        if (mValue == null)
        {
            // try global value
            mValue = pContext.getListContainer().getCustomPlaceholderValue(mValueKey);
        }
    }

    public SysDropInCustomValue(ListContainer pContext, String pValueKey)
    {
        mValueKey = pValueKey;
        mValue = pContext.getCustomPlaceholderValue(mValueKey);
    }

    @Override
    public boolean isEqualTo(final Object pOther)
    {
        // Equal by key only, so the recursion check trips on any drop-in with the same key.
        return mValueKey.equals(((SysDropInCustomValue)pOther).mValueKey);
    }

    /**
     * Custom values may contain drop-ins themselves. These are expanded with layout-customization
     * access only.
     */
    public String getReplacementContent(final SysDropInBaseSimple pStartedFor, @NotNull final CacheScope pCacheScope, @Nullable final SysDropInReplacer.ContentPart pContentPart, boolean pForPreviewOrTestSend)
        throws InvalidRecursiveReplacementException, DropInElementCache.DropInReplacementException, InternalServerException
    {
        String lValue;

        if (mValue == null)
        {
            // A missing value renders as empty text.
            return "";
        }

        // Placeholders are converted to drop-in syntax first, so the scan below also finds them.
        lValue = ListContainerNotificationMailCustomizationAction.welcomeMailJobPlaceholdersToDropIns(mValue);
        StringBuilder lBuilder = new StringBuilder(lValue);

        // When called from the top level, this is the recursion anchor. The nested scan gets no
        // job properties and is always flagged as preview.
        replaceSimpleSystemDropIns(lBuilder, "{{", "}}", pStartedFor != null ? pStartedFor : this, pCacheScope, null, LAYOUT_CUSTOMIZATION, "dropIns/dropInReplacement.err.replacement.edit", pContentPart, true);
        // TODO - logic of this "hack" and its adjustments in ContentTransformationUtil needs to be revised in future 
        if (pContentPart == SysDropInReplacer.ContentPart.ALT_TEXT)
        {
            // Alt text must be plain, so HTML from the value and from its replacements is
            // converted after expansion.
            ContentTransformationUtil.convertHTMLToText(lBuilder, /* TODO - what hidden global knowledge we use here? pJobNeedsExternalization */false, /* TODO - where is this needed?*/false);
        }

        return lBuilder.toString();
    }
}
