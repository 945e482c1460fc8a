/*
 * A template preview text placeholder for the unsubscribe list controls, built with a fixed
 * resource key for its replacement text and a fixed 100.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.subs.model.BlockTagBase;

public class UnsubscribeListControlsPlaceholder extends TemplatePreviewTextPlaceholder {
    public UnsubscribeListControlsPlaceholder(String name,
            boolean required, String descriptionKey,
            boolean draftResolverNeeded,
            BlockTagBase blockTag) {
        // The second base argument is always false; the caller's required flag is passed on later.
        super(name, false, "hosted/customization.dummyReplacement.unsubscribeListControlsReplacementText", 100, required,
                descriptionKey, draftResolverNeeded, blockTag);
    }
}
