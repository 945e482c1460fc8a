/*
 * Supplies, as a placeholder replacement, the mandatory-field marker held by a
 * ProfileFieldsBodyPlaceholder two levels up the placeholder tree. The constructor records the
 * parent placeholder. defineReplacement ignores every argument it receives: it walks from the
 * parent to the grandparent, reads the marker there and wraps it in a BlockContent.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.BlockContentBase;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.ZXUnableToReplacePlaceholderException;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;

import javax.servlet.http.HttpServletRequest;

public class MandatoryFieldMarkerPlaceholder
    extends CustomPlaceholderBase
{
    public MandatoryFieldMarkerPlaceholder(String aName, String aDescriptionKey, PlaceholderBase aParent, boolean aDraftBlockContentResolverNeeded, BlockTagBase aBlockTag)
    {
        super(aName, false, false, aDescriptionKey, aDraftBlockContentResolverNeeded, aBlockTag);
        // Stored after the super call. defineReplacement needs this parent to have a parent of its
        // own.
        mParent = aParent;
    }

    @Override
    protected BlockContentBase defineReplacement(
        ParsedAttributesBase aAttributes,
        PageBlockContentResolverBase aPageBlockContentResolver,
        PlaceholderBase aTargetPlaceholder,
        String aFullPropertyName,
        boolean aFinalVersionResolver,
        PlaceholderContainerTag aContainerTag,
        ListContainer aListContainer,
        CustomizationInfoProvider aProvider,
        HttpServletRequest aRequest,
        boolean aIgnoreSubscriberOverridesServerSide,
        CustomizationId aCustomizationId)
        throws
        ZXUnableToReplacePlaceholderException,
        PageBlockContentResolverBase.PlaceholderReplacementException,
        PageBlockContentResolverBase.InvalidPlaceholderException,
        InternalServerException
        
    {
        // The grandparent must be a ProfileFieldsBodyPlaceholder, or the cast throws
        // ClassCastException. If mParent is null, a NullPointerException is thrown before the cast
        // is reached.
        return new BlockContent(((ProfileFieldsBodyPlaceholder)mParent.getmParent()).getmMandatoryFieldMarker());
    }
}
