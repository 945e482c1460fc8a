/*
 * Tag for a condition placeholder that has a closing counterpart. createPlaceholder builds a
 * ConditionPlaceholder nested under the parent container's placeholder and passes on the page
 * tag's draft flag and block tag.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBaseTag;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;

public class ConditionPlaceholderTag extends PlaceholderBaseTag {

    private String mAttrName;

    public ConditionPlaceholderTag() {
        // This must match the true that ConditionPlaceholder passes to its base, so the tag and
        // the placeholder agree that a closing part exists.
        mPlaceholderHasClosingCounterpart = true;
    }

    public PlaceholderBase createPlaceholder(PlaceholderContainerTag parent) {
        // Without attrName the placeholder's own name is the key, so a placeholder named promo
        // tests the page-context attribute promo.
        return new ConditionPlaceholder(mName, mAttrName != null ? mAttrName : mName,
                mPlaceholderRequired, mDescriptionKey, parent.getPlaceholder(), mPageTag.isDraftBlockContentResolverNeeded(),
                mPageTag.getBlockTag());
    }

    public void setAttrName(String attrName) {
        mAttrName = attrName;
    }

}
