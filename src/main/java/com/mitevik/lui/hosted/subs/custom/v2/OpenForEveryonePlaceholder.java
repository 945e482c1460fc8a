/*
 * Shows the content inside an openToEveryone placeholder only for lists that are open for
 * subscribers and not restricted to subscribed users. Any other list gets empty content.
 * OpenToEveryonePlaceholderTag creates the placeholder, and the page's resolver does the
 * replacement of the enclosed content.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.BlockContentBase;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.InvalidRecursiveReplacementException;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.ZXUnableToReplacePlaceholderException;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;

import javax.servlet.http.HttpServletRequest;

public class OpenForEveryonePlaceholder
        extends CustomPlaceholderBase {
    public OpenForEveryonePlaceholder(
            final String placeholderName,
                    final boolean placeHolderRequired,
            final String descriptionKey,
            final PlaceholderBase parent,
                    final boolean draftResolverNeeded,
                    final BlockTagBase blockTag) {
        super(placeholderName, true, true, placeHolderRequired, descriptionKey, draftResolverNeeded, blockTag);
        // Keeps the enclosing placeholder handed over by the creating tag, since the superclass
        // constructor does not receive it.
        this.mParent = parent;
    }

    @Override
    protected BlockContentBase defineReplacement(
            final ParsedAttributesBase pa,
            final PageBlockContentResolverBase resolver,
            final PlaceholderBase parentPH,
            final String placeholderContent,
            final boolean placeHolderRequired,
            final PlaceholderContainerTag options,
            final ListContainer listContainer,
            final CustomizationInfoProvider customizationInfoProvider,
            final HttpServletRequest request,
                    final boolean draftResolverNeeded,
                    final CustomizationId id)
            throws ZXUnableToReplacePlaceholderException, PageBlockContentResolverBase.PlaceholderReplacementException,
            PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException,
            InvalidRecursiveReplacementException, AttributeValidationException,
            DropInElementCache.DropInReplacementException {

        // Both flags must match for the content to show. Open with no restriction (true, false)
        // renders it, while open but restricted (true, true) or not open at all falls to the empty
        // branch.
        if (listContainer.ismOpenForSubscribers() && !listContainer.ismRestrictedToSubscribedUsers()) {
            // The enclosed text goes back through the resolver, so placeholders nested inside it
            // get replaced too. When no parent placeholder was passed, this placeholder acts as
            // their parent.
            return resolver.doReplacements(placeholderContent,
                    listContainer,
                    placeHolderRequired,
                    parentPH == null ? this : parentPH,
                    null,
                    id,
                    options,
                    request,
                    false,
                    draftResolverNeeded
                    );
        } else {
            // Returning empty content rather than throwing quietly hides the enclosed section for
            // closed or restricted lists.
            return new BlockContent("");
        }
    }
}
