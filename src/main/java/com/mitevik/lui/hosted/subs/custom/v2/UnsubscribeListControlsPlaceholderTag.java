/*
 * A JSP tag, marked available in templates on construction, that creates the placeholder for the
 * unsubscribe list controls. Without fieldsIncluded it yields a preview-text placeholder; with it,
 * a ReplaceWithBodyPlaceholder.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBaseTag;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;

public class UnsubscribeListControlsPlaceholderTag extends PlaceholderBaseTag {

    /**
     * Defaults to false, so the preview-text placeholder is chosen unless setFieldsIncluded(true)
     * is called first.
     */
    private boolean mFieldsIncluded;
    
    public UnsubscribeListControlsPlaceholderTag() {
        setAvailableInTemplate(true);
    }

    public void setFieldsIncluded(boolean fieldsIncluded) {
        mFieldsIncluded = fieldsIncluded;
    }
    
    @Override
    public PlaceholderBase createPlaceholder(PlaceholderContainerTag container) {
        // Both branches pass the same name, required flag, description key, draft-resolver flag
        // and block tag; only the placeholder class differs.
        if (!mFieldsIncluded) {
            return new UnsubscribeListControlsPlaceholder(mName, mPlaceholderRequired, mDescriptionKey, mPageTag.isDraftBlockContentResolverNeeded(),
                    mPageTag.getBlockTag());
        } else {
            return new ReplaceWithBodyPlaceholder(mName, mPlaceholderRequired, mDescriptionKey, mPageTag.isDraftBlockContentResolverNeeded(),
                    mPageTag.getBlockTag());
        }
    }
}
