/*
 * Tag that creates an ErrorsPlaceholder from its name, required flag and description key, plus its
 * page tag's draft flag and block tag; mPageTag must be set before createPlaceholder runs.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBaseTag;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;

public class ErrorsPlaceholderTag
	extends PlaceholderBaseTag
{
	
	/** ctor. */
	public ErrorsPlaceholderTag()
	{
		super();
	}

	@Override
    public PlaceholderBase createPlaceholder(
        final PlaceholderContainerTag aBlockTag
    ) 
    {
        return(
            new ErrorsPlaceholder(
                mName,
                mPlaceholderRequired,
                mDescriptionKey,
                mPageTag.isDraftBlockContentResolverNeeded(),
                mPageTag.getBlockTag()
            )
        );
    }
}
