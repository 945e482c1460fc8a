/*
 * Common base for the placeholders in this package. It always passes true as the third
 * base-constructor flag and keeps the caller's other settings. By default every subclass gets the
 * shared DUMMY validator, and subclasses that need attribute checks override
 * createAttributeValidator.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.subs.model.AttributeValidatorBase;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;

public abstract class CustomPlaceholderBase extends PlaceholderBase {

    protected CustomPlaceholderBase(String placeholderName, boolean placeholderHasClosingCounterpart,
                                    boolean placeholderRequired, String descriptionKey,
                                    final boolean draftBlockContentResolverNeeded,
                                    BlockTagBase blockTag) {
        super(placeholderName, placeholderHasClosingCounterpart, true, placeholderRequired,
                descriptionKey, draftBlockContentResolverNeeded, blockTag);
    }

    /**
     * A single shared instance is returned instead of a new validator per placeholder.
     */
    protected AttributeValidatorBase createAttributeValidator() {
        return SimpleAttributeListValidator.DUMMY;
    }

}
