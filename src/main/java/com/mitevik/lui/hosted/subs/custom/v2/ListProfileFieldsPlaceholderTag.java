package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBaseTag;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;

public class ListProfileFieldsPlaceholderTag extends PlaceholderBaseTag
{
    //
    //
    // Members
    //
    //
    private boolean mFieldsIncluded;
    
    
    
    //
    //
    // Constructor
    //
    //
    public ListProfileFieldsPlaceholderTag()
    {
        super();
        // Every instance of this tag is marked as usable in templates.
        setAvailableInTemplate(true);
    }
    
    
    
    //
    //
    // Getters / Setters
    //
    //
    public void setFieldsIncluded(boolean fieldsIncluded)
    {
        // Stays false when never called, which selects the conventional placeholder.
        mFieldsIncluded = fieldsIncluded;
    }
    
    
    
    //
    //
    // Overriden methods
    //
    //
    @Override
    public PlaceholderBase createPlaceholder(PlaceholderContainerTag parentTag)
    {
        // Both branches pass the same name, required flag, description key and draft and block-tag
        // settings from the page tag; only the placeholder class differs.
        if (!mFieldsIncluded)
        {
            // 
            // Conventional behavior
            // 
            return new ListProfileFieldsPlaceholder(
                mName, 
                mPlaceholderRequired, 
                mDescriptionKey, 
                mPageTag.isDraftBlockContentResolverNeeded(),
                mPageTag.getBlockTag());
        }
        
        //
        // Fields included: replace the placeholder with its body
        //
        return new ReplaceWithBodyPlaceholder(
            mName, mPlaceholderRequired, 
            mDescriptionKey, 
            mPageTag.isDraftBlockContentResolverNeeded(),
            mPageTag.getBlockTag());
    }
}
