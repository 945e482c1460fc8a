/*
 * A template-preview text placeholder for unsubscribe list controls. It uses a fixed
 * replacement-text resource key and fixed flag and numeric arguments, and forwards the rest.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.subs.model.BlockTagBase;

public class UnsubscribeListControlsPlaceholder extends TemplatePreviewTextPlaceholder
{
    public UnsubscribeListControlsPlaceholder(String name, boolean placeholderRequired, String descriptionKey, boolean draftBlockContentResolverNeeded, BlockTagBase inBlockTag)
    {
        super(name, false, "hosted/customization.dummyReplacement.unsubscribeListControlsReplacementText", 100,
                placeholderRequired, descriptionKey, draftBlockContentResolverNeeded, inBlockTag);
    }
}
