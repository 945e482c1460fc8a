/*
 * Provides a single shared placeholder named colorsFontsCssLink, marked in page text by
 * {{maestro:colorsFontsCssLink}}, built on the colors-and-fonts style sheet link placeholder.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

public class PageColorsFontsLinkPlaceholder
    extends ColorsFontsStyleSheetLinkPlaceholder
{
    public final static String CSS_LINK_PLACEHOLDER_NAME = "colorsFontsCssLink" ;

    public final static String CSS_LINK_PLACEHOLDER =
        "{{maestro:colorsFontsCssLink}}" ;

    private static PageColorsFontsLinkPlaceholder sInstance = null ;

    private PageColorsFontsLinkPlaceholder(boolean pDraft)
    {
        super(CSS_LINK_PLACEHOLDER_NAME,
            false,
            false,
            null,
            pDraft) ;
    }

    /**
     * The instance is created on the first call only, and later calls return that same object, so
     * the first pDraft value is the one kept.
     */
    public static PageColorsFontsLinkPlaceholder getInstance(boolean pDraft)
    {
        if (sInstance == null)
        {
            sInstance = new PageColorsFontsLinkPlaceholder(pDraft) ;
        }

        return sInstance ;
    }
}
