/*
 * Profile-fields placeholder that differs from TemplatePreviewTextPlaceholder only in the fixed
 * arguments it passes: false, a preview-text resource key and 100.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.subs.model.BlockTagBase;

public class ListProfileFieldsPlaceholder
    extends TemplatePreviewTextPlaceholder
{
    public ListProfileFieldsPlaceholder(String name, boolean placeholderRequired, String descriptionKey, boolean draftBlockContentResolverNeeded, BlockTagBase blockTag)
    {
        super(name,false, "hosted/customization.dummyReplacement.profileFieldControlsReplacementText", 100, placeholderRequired, descriptionKey, draftBlockContentResolverNeeded, blockTag);
    }
}
