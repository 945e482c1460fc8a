package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.model.it019.PageStyleColors;
import com.mitevik.lui.model.v06.ZFontInfo;

/**
 * Library of utility functions for default stylesheet operations.
 *
 */
public class CustomizableStyleSheet
{
    /**
     * Heading sizes scale the base font size and are rounded with Math.round. For a 10pt base, h1
     * is round(12.5) = 13pt and h2 is round(11.0) = 11pt.
     */
    private static final double H1_FONT_SIZE_FACTOR = 1.25;
    private static final double H2_FONT_SIZE_FACTOR = 1.1;

    /**
     * Possible style classes that can be assigned to a page template element.
     */
    public enum StyleClass
    {
        /**
         * Small size font. <strong>DANGER</strong> - this maps to the <code>small</code> HTML CSS class, which already has some definitions for
         * paragraphs and tables.
         */
        SMALL( "small" ),

        /** Emphasized font */
        EMPHASIS( "emphasis" ),

        /** Primary background color */
        PRIMARY_BACKGROUND( "primaryBackground" ),

        /** Emphasized background color */
        EMPHASIS_BACKGROUND( "emphasisBackground" ),

        /** Secondary background color */
        SECONDARY_BACKGROUND( "secondaryBackground" ),

        /** Bordered table. <strong>DANGER</strong> - this maps to the <code>tableframe</code> HTML CSS class, which already has some definitions
         * for tables.
         */
        TABLE_FRAME( "tableframe" )

        ;

        /** Class name in the style sheet. */
        public final String mName;

        /** Description key to translate the style class. */
        public final String mKey;

        /**
         * The translation key is built from the CSS class name. For example, SMALL gets
         * "hosted/compact/editSubscriberPagesTemplate.option.styleClass.small", so renaming a
         * class also changes its key.
         */
        private StyleClass( final String name )
        {
            mName = name;
            mKey = "hosted/compact/editSubscriberPagesTemplate.option.styleClass." + name;
        }
    }

    /**
     * Static utility class; it is never instantiated.
     */
    private CustomizableStyleSheet() {}

    // /////////////////////////////////////////////////////////////////
    // //////////////////////// PUBLIC METHODS /////////////////////////
    // /////////////////////////////////////////////////////////////////

    /**
     * Generates CSS rules for a style sheet with the supplied colors.
     * 
     * @param aPageStyleColors
     *            {@link PageStyleColors} to use
     * @param aZFontInfo
     *            {@link ZFontInfo} object to use
     * @return CSS rules
     */
    public static String getCss( final @NotNull PageStyleColors aPageStyleColors, final @NotNull ZFontInfo aZFontInfo )
    {
        // Same rules as getStyles, wrapped in a style element so they can be placed directly into
        // an HTML page.
        final String styles = getStyles( aPageStyleColors, aZFontInfo );
        return "<style type='text/css'>\n" + styles + "\n</style>";
    }

    /**
     * Generates CSS rules which define the default stylesheet for a template.
     * 
     * @param aPageStyleColors
     *            {@link PageStyleColors} to use
     * @param aZFontInfo
     *            {@link ZFontInfo} object to use
     * @return CSS rules
     */
    public static String getStyles( final @NotNull PageStyleColors aPageStyleColors, final @NotNull ZFontInfo aZFontInfo )
    {
        // Font and color values are inserted verbatim, with no checks, so the CSS is only as valid
        // as the values supplied. The StyleClass rules take their selectors from mName, so they
        // always match the enum. .disabledEditField is the same class name as the disabledclass
        // attribute's default in CustomizableControlStyleAttribute. Disabled inputs and selects,
        // and the disabledEditField background, use fixed grey colors whatever the page colors
        // are.
        String styles =
               "body,p,td,th,input,select {\n" +
               "font-family: " + aZFontInfo.mFamily + ";\n" +
               "font-size: " + aZFontInfo.mSize + "pt\n" +
               "}\n\n" +
               "body {\n" +
               "font-weight: normal;\n" +
               "font-style: normal;\n" +
               "font-variant: normal;\n" +
               "text-transform: none;\n" +
               "text-decoration: none;\n" +
               "background-color: " + aPageStyleColors.getPrimaryBackgroundColor() + ";\n" +
               "color: " + aPageStyleColors.getTextColor() + "\n" +
               "}\n\n" +
               "p {\n" +
               "color: " + aPageStyleColors.getTextColor() + "\n" +
               "}\n\n" +
               "h1 {\n" +
               "color: " + aPageStyleColors.getHeadingColor() + ";\n" +
               "font-size: " + (int)Math.round( aZFontInfo.mSize * H1_FONT_SIZE_FACTOR ) + "pt;\n" +
               "margin: 0 0 5pt 0\n" +
               "}\n\n" +
               "h2 {\n" +
               "color: " + aPageStyleColors.getHeadingColor() + ";\n" +
               "font-size: " + (int)Math.round( aZFontInfo.mSize * H2_FONT_SIZE_FACTOR ) + "pt;\n" +
               "margin: 0 0 5pt 0\n" +
               "}\n\n" +
               "a {\n" +
               "color: " + aPageStyleColors.getLinkColor() + "\n" +
               "}\n\n" +
               "td {\n" +
               "color: " + aPageStyleColors.getTextColor() + "\n" +
               "}\n\n" +
               "th {\n" +
               "font-weight: bold;\n" +
               "color: " + aPageStyleColors.getTextColor() + ";\n" +
               "background-color: " + aPageStyleColors.getSecondaryBackgroundColor() + "\n" +
               "}\n\n" +
               "input {\n" +
               "color: " + aPageStyleColors.getTextColor() + "\n" +
               "}\n" +
               "input[disabled]{\n" +
               "color:#777777\n" +
               "}\n\n" +
               "select {\n" +
               "color: " + aPageStyleColors.getTextColor() + "\n" +
               "}\n" +
               "select[disabled]{\n" +
               "color:#777777\n" +
               "}\n\n" +

               "." + StyleClass.SMALL.mName + " {\n" +
               "font-size: 8pt;\n" +
               "}\n\n" +

               "." + StyleClass.EMPHASIS.mName + " {\n" +
               "font-weight: bold;\n" +
               "}\n\n" +

               ".mandatoryFieldMarker {\n" +
               "font-weight: bold;\n" +
               "margin-left: 1px;\n" +
               "}\n\n" +

               ".error {\n" +
               "color: " + aPageStyleColors.getHeadingColor() + "\n" +
               "}\n\n" +

               "." + StyleClass.PRIMARY_BACKGROUND.mName + " {\n" +
               "background-color: " + aPageStyleColors.getPrimaryBackgroundColor() + "\n" +
               "}\n\n" +

               "." + StyleClass.EMPHASIS_BACKGROUND.mName + " {\n" +
               "background-color: " + aPageStyleColors.getEmphasizedBackgroundColor() + "\n" +
               "}\n\n" +

               "." + StyleClass.SECONDARY_BACKGROUND.mName + " {\n" +
               "background-color: " + aPageStyleColors.getSecondaryBackgroundColor() + "\n" +
               "}\n\n" +

               ".maestroFakeLink {\n" +
               "text-decoration:underline;\n" +
               "color: " + aPageStyleColors.getLinkColor() + ";\n" +
               "background-color: transparent;\n" +
               "padding:0;\n" +
               "border:0;\n" +
               "overflow:visible;\n" +
               "cursor:pointer;\n" +
               "}\n\n" +

               ".disabledEditField {\n" +
               "background-color: #EEEEEE;\n" +
               "}\n\n" +

               "." + StyleClass.TABLE_FRAME.mName + " {\n" +
               "border-color: " + aPageStyleColors.getSecondaryBackgroundColor() + ";\n" +
               "border-style: solid;\n" +
               "border-width: 1px 1px 1px 1px;\n" +
               "}\n\n" +

               ".subscribeStepActiveTitle {\n" +
               "font-weight: bold;\n" +
               "background-color: " + aPageStyleColors.getSecondaryBackgroundColor() + ";\n" +
               "color: " + aPageStyleColors.getTextColor() + "\n" +
               "}\n\n" +

               ".subscribeStepInactiveTitle {\n" +
               "background-color: " + aPageStyleColors.getSecondaryBackgroundColor() + ";\n" +
               "color: " + aPageStyleColors.getTextColor() + "\n" +
               "}\n\n" +

               ".description {\n" +
               "}"

               ;

        return styles;
    }

}
