/*
 * Abstract base for style-sheet link placeholders, created without a block tag. getContainer finds
 * the list container for a request from its "mContainer" and "mOwner" parameters through the
 * application's list container cache.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.ListContainerCache;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.CacheScope;

import javax.servlet.http.HttpServletRequest;

public abstract class StyleSheetLinkPlaceholder
    extends CustomPlaceholderBase
{
    protected StyleSheetLinkPlaceholder(String name,
                                        boolean errorOnMissingContent,
                                        boolean placeholderRequired,
                                        String descriptionKey,
                                        boolean blockContentResolverNeeded)
    {
        super(
            name,
            errorOnMissingContent,
            placeholderRequired,
            descriptionKey,
            blockContentResolverNeeded,
            null
        );
    }

    /**
     * <p>This method returns the container assigned with the request. Null is returned when the specified
     * container is not found.
     */
    public static ListContainer getContainer(HttpServletRequest request)
    {
        // A missing "mContainer" is still passed to the cache lookup as null. Only a missing owner
        // returns early.
        String containerID = request.getParameter("mContainer");

        try
        {
            String cacheScopeStr =
                request.getParameter("mOwner");

            if (cacheScopeStr == null)
            {
                return null;
            }

            // An owner string that does not decode to a cache scope yields null.
            CacheScope cacheScope =
            CacheScope.decodeCacheScope(cacheScopeStr);

            if (cacheScope == null)
            {
                return null;
            }

            ListContainerCache cache =
                LUIMain.getListContainerCache();

            if (cache == null)
            {
                return null;
            }

            return
                cache.getEntry(
                    cacheScope,
                    containerID
                );
        }// try
        catch (Exception e)
        {
            // ignore and return null
        }

        return null;
    }
}
