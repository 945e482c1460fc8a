/*
 * JSP tag for profile fields that is marked available in templates. When the page builds its
 * placeholders, the tag returns a preview-text placeholder unless fieldsIncluded is set, in which
 * case it returns one that replaces itself with the tag body.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBaseTag;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;

public class ListProfileFieldsPlaceholderTag
    extends PlaceholderBaseTag
{
    private boolean mFieldsIncluded;

    public ListProfileFieldsPlaceholderTag()
    {
        // Set in the constructor, so every instance is marked before any attribute setters run.
        setAvailableInTemplate(true);
    }

    public void setFieldsIncluded(boolean fieldsIncluded)
    {
        mFieldsIncluded = fieldsIncluded;
    }


    public PlaceholderBase createPlaceholder(PlaceholderContainerTag parent)
    {
        // fieldsIncluded defaults to false, giving the preview-text placeholder. Setting it true
        // yields ReplaceWithBodyPlaceholder with the same name, required flag, description key and
        // page-tag settings.
        if (!mFieldsIncluded)
        {
            return new ListProfileFieldsPlaceholder(
                mName,
                mPlaceholderRequired, mDescriptionKey,
                mPageTag.isDraftBlockContentResolverNeeded(),
                mPageTag.getBlockTag());
        }
        else
        {
            return new ReplaceWithBodyPlaceholder(
                mName,
                mPlaceholderRequired, mDescriptionKey,
                mPageTag.isDraftBlockContentResolverNeeded(),
                mPageTag.getBlockTag());
        }
    }
}
