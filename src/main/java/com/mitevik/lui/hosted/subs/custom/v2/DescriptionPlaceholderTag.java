package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBaseTag;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;

/**
 * Tag that creates a description (non-attributed) placeholder, which is
 * replaced by the specified text.
 */
public class DescriptionPlaceholderTag extends PlaceholderBaseTag {

    private String mColumnDescription;

    @Override
    public PlaceholderBase createPlaceholder(PlaceholderContainerTag ct) {
        // The text is read from the setter's field at creation time, so setColumnDescription must
        // run before this; if it never ran, null is passed through as the text.
        return new DescriptionPlaceholder(getName(), getDescriptionKey(), mColumnDescription,  mPageTag.isDraftBlockContentResolverNeeded(), mPageTag.getBlockTag());
    }
    
    // Setter and getter methods for mColumnDescription.
    public String getColumnDescription(){
        return mColumnDescription;
    }
    
    public void setColumnDescription(String description){
        mColumnDescription = description;
    }

}
