package com.mitevik.lui.hosted.subs.custom.v2;

/**
 * One shared instance per draft mode stands for the colors and fonts style sheet link placeholder in pages.
 */
public class PageColorsFontsLinkPlaceholder
    extends ColorsFontsStyleSheetLinkPlaceholder
{
    public final static String CSS_LINK_PLACEHOLDER_NAME = "colorsFontsCssLink" ;

    /**
     * Template token for this placeholder; it wraps CSS_LINK_PLACEHOLDER_NAME in the maestro
     * placeholder syntax.
     */
    public final static String CSS_LINK_PLACEHOLDER =
        "{{maestro:colorsFontsCssLink}}" ;

    private static PageColorsFontsLinkPlaceholder sInstance = null ;

    private static PageColorsFontsLinkPlaceholder sDraftInstance = null ;

    private PageColorsFontsLinkPlaceholder(boolean pDraft)
    {
        super(CSS_LINK_PLACEHOLDER_NAME,
            false,
            false,
            null,
            pDraft) ;
    }

    /**
     * Creates the shared instance for the given draft mode on the first call with that mode and
     * returns that same object on every later call with that mode.
     */
    public static PageColorsFontsLinkPlaceholder getInstance(boolean pDraft)
    {
        if (pDraft)
        {
            if (sDraftInstance == null)
            {
                sDraftInstance = new PageColorsFontsLinkPlaceholder(true) ;
            }

            return sDraftInstance ;
        }

        if (sInstance == null)
        {
            sInstance = new PageColorsFontsLinkPlaceholder(false) ;
        }

        return sInstance ;
    }
}
