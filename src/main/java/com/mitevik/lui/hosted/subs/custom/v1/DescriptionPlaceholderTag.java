/*
 * Tag that holds a column description, set through its property setter, and turns it into a
 * DescriptionPlaceholder.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBaseTag;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;

public class DescriptionPlaceholderTag
extends PlaceholderBaseTag {


    private String mColumnDescription;

    public DescriptionPlaceholderTag() {

    }


    @Override
    public PlaceholderBase createPlaceholder(final PlaceholderContainerTag aBlockTag) {
        // The draft flag and block tag both come from mPageTag, which must already be set when
        // this runs.
        return(new DescriptionPlaceholder(
                getName(),
                getDescriptionKey(),
                mColumnDescription,
                mPageTag.isDraftBlockContentResolverNeeded(),
                mPageTag.getBlockTag()
            )
        );
    }


    public String getColumnDescription() {
        return mColumnDescription;
    }


    public void setColumnDescription(String mColumnDescription) {
        this.mColumnDescription = mColumnDescription;
    }
}
