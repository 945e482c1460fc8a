/*
 * Textarea placeholder bound to a bean property with no default text, so its content comes from
 * the defined replacement or else from the bean alone.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;

public class TextareaPlaceholder extends TextareaPlaceholderBase{

    public TextareaPlaceholder(String hit, String scopeName, String property, boolean mandatory, String emptyValuePlaceholderText, String defaultAttributes, String descriptionKey, boolean draftBlockContentResolverNeeded, BlockTagBase blockTag) {
        // Always built with variableEditabilityState false, so its editability state is fixed.
        super(hit, false, mandatory, descriptionKey, draftBlockContentResolverNeeded, blockTag, scopeName, property, defaultAttributes, emptyValuePlaceholderText);
    }

    @Override
    protected String getDefaultValue(ListContainer record, CustomizationId customizationId) {
        // no default value for simple placeholder
        return null;
    }
}
