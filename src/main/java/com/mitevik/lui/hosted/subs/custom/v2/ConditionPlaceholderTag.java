/*
 * Page tag for a condition placeholder: it always has a closing tag, and it collects the attribute
 * name and fake-true settings through setters. From these it creates a ConditionPlaceholder whose
 * parent is the enclosing top-level placeholder and whose draft flag and block tag come from the
 * page tag.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBaseTag;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;

public class ConditionPlaceholderTag extends PlaceholderBaseTag {

    private String mAttrName;
    private boolean mFakeTrue;
    private String mFakeTrueDummyReplacementTextKey;

    public ConditionPlaceholderTag() {
        super();
        mPlaceholderHasClosingCounterpart = true;
    }

    @Override
    public PlaceholderBase createPlaceholder(PlaceholderContainerTag pTopLevelTag) {
        // Without attrName, the placeholder name doubles as the page attribute key; for example, a
        // tag named "member" reads the attribute "member".
        return new ConditionPlaceholder(mName, mAttrName!=null? mAttrName: mName, mPlaceholderRequired,
                                        mDescriptionKey, pTopLevelTag.getPlaceholder(),
                                        mPageTag.isDraftBlockContentResolverNeeded(), mPageTag.getBlockTag(),
                                        mFakeTrue, mFakeTrueDummyReplacementTextKey);
    }

    public void setAttrName(String pName) {
        mAttrName = pName;
    }

    public void setFakeTrue(boolean pFakeTrue) {
        mFakeTrue = pFakeTrue;
    }

    public void setFakeTrueDummyReplacementTextKey(String pFakeTrueDummyReplacementTextKey) {
        mFakeTrueDummyReplacementTextKey = pFakeTrueDummyReplacementTextKey;
    }

}
