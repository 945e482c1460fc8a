/*
 * Placeholder for the list profile fields that, through TemplatePreviewTextPlaceholder, stands in
 * with the text found under a fixed resource key; the caller's name, required flag, description
 * and block settings pass through unchanged.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.subs.model.BlockTagBase;

public class ListProfileFieldsPlaceholder extends TemplatePreviewTextPlaceholder
{
    //
    //
    // Constructor
    //
    //
    public ListProfileFieldsPlaceholder(
        String name,
        boolean required,
        String adminDescription,
        boolean draftBlockContentResolverNeeded,
        BlockTagBase blockTag)
    {
        super(
            name, 
            false, 
            "hosted/customization.dummyReplacement.profileFieldControlsReplacementText", 
            100, 
            required, 
            adminDescription,
            draftBlockContentResolverNeeded,
            blockTag);
    }
}
