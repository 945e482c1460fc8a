package com.mitevik.lui.model;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.v06.FontList;

import java.util.TreeSet;

public class BasicTemplateStyles extends CustomTemplateStyles {

    /**
     * Each constant names a marker pair, and its ordinal is its slot in mColors, so reordering or
     * inserting constants shifts which colour lands on which marker.
     */
    public enum ColorMarker {
        PRIMARY_BACKGROUND ("primary-background", true),
        SECONDARY_BACKGROUND ("secondary-background", true),
        TEXT_COLOR ("text-color", false),
        HEADING_COLOR ("heading-color", false),
        LINK_COLOR ("link-color", false);

        public final String mText;
        /**
         * Selects "background-color:" rather than "color:" as the declaration written between the
         * markers.
         */
        public final boolean mIsBackgroundColor;

        ColorMarker(String text, boolean isBackgroundColor) {
            mText = text;
            mIsBackgroundColor = isBackgroundColor;
        }
    }

    /**
     * Semicolon-terminated colours, one per marker in declaration order, e.g.
     * "#fff;#eee;#000;#333;#00f;". A marker without a colour has an empty one, e.g. "#fff;;#000;#333;#00f;".
     */
    private String mColors;
    /**
     * The table's cellspacing value as text; it is also used, with "px", as the CSS
     * border-spacing.
     */
    private String mBlockPadding;

    /**
     * Default padding, returned when none can be parsed from the template.
     */
    public static final int MAX_BLOCK_PADDING = 50;

    public BasicTemplateStyles(CharSequence html, FontList fontList) {
        super(html, fontList);

        mColors = parseColorsFromHtml(html);
        mBlockPadding = parsePaddingFromHtml(html);
    }

    public String getColors() {
        return mColors;
    }

    public void setColors(String colors) {
        mColors = colors;
    }

    public String getBlockPadding() {
        return mBlockPadding;
    }

    public void setBlockPadding(String padding) {
        mBlockPadding = padding;
    }

    public boolean hasAnyCustomizableColors() {
        return true;
    }

    /**
     * Repeated colours appear once, and the set is in string order, not marker order.
     */
    public TreeSet<String> getCurrentlyUsedColors() {
        return Util.separatedListToTreeSet(mColors, ";");
    }

    @Override
    public void applyStylesToHtml(@NotNull StringBuilder html) {
        String color, markerStart, markerEnd, textColor = null;
        int at, end, next;

        if (!mColors.isEmpty()) {
            // A limit of -1 keeps trailing empty strings, so "#fff;;#000;#333;#00f;" splits into
            // six entries and index 1 stays empty.
            String[] colors = mColors.split(";", -1);

            for(ColorMarker cmr : ColorMarker.values()) {
                // One colour per marker; an empty colour leaves its marker as it is.
                color = colors[cmr.ordinal()];
                if(color.isEmpty()) continue;
                markerStart = "/*" + cmr.mText + "-start*/";
                markerEnd = "/*" + cmr.mText + "-end*/";

                // Starting one marker length before zero makes the first search begin at index 0.
                at = -markerStart.length();
                while((at = html.indexOf(markerStart, at + markerStart.length())) > -1) {
                    // A start marker with no end marker after it is left unchanged.
                    end = html.indexOf(markerEnd, at);
                    if(end > at) {
                        if(cmr.mIsBackgroundColor) {
                            html.replace(at + markerStart.length(), end, "background-color:" + color + ";");
                        }
                        else {
                            html.replace(at + markerStart.length(), end, "color:" + color + ";");
                        }
                        
                        // Remembered for the text-color declaration written into the rebuilt table
                        // tag below.
                        if(cmr == ColorMarker.TEXT_COLOR) textColor = color;
                    }
                }
            }
        }
        
        // The table tag is rebuilt from the current padding; a marker at index 0, or none at all,
        // leaves the HTML as it is.
        at = html.indexOf("<!--table-start-->");
        if(at > 0) {
            StringBuilder temp = new StringBuilder();
            temp.append(html, 0, at + "<!--table-start-->".length());
            temp.append("<table cellspacing=\"").append(mBlockPadding).append("\" style=\"");
            // Padding "0" collapses borders; any other value, e.g. "10", gives cellspacing="10"
            // and "border-collapse:separate; border-spacing:10px; ".
            if("0".equals(mBlockPadding)) temp.append("border-collapse:collapse; border-spacing:0; ");
            else temp.append("border-collapse:separate; border-spacing:").append(mBlockPadding).append("px; ");

            end = html.indexOf("<!--table-end-->", at);
            // With an end marker, the whole old tag up to it is replaced by the completed tag, and
            // copying resumes after the marker.
            if(end > at) {
                temp.append("/*text-color-start*/color:").append(textColor).append(";/*text-color-end*/ /*font-definition-start*/font-family: Verdana,sans-serif; font-size: 9pt;/*font-definition-end*/; margin-left:auto; margin-right:auto;\" cellpadding=\"5\" width=\"700\" align=\"center\">");
                next = end + "<!--table-end-->".length();
            }
            else next = html.indexOf("/*", at);
            
            if(next > at) {
                temp.append(html, next, html.length());
                // rewrite the caller's builder in place
                html.setLength(0);
                html.append(temp);
            }
        }

        // Base-class styles are applied to the HTML already rewritten here.
        super.applyStylesToHtml(html);
    }

    private static String parseColorsFromHtml(CharSequence html) {
        StringBuilder sb = new StringBuilder();
        String markerStart, markerEnd;

        for(ColorMarker cmr : ColorMarker.values()) {
            markerStart = "/*" + cmr.mText + "-start*/";
            markerEnd = "/*" + cmr.mText + "-end*/";

            // A marker without a colour still gets its ";", so later colours stay on their markers.
            int colorsLength = sb.length();
            int startIdx = Util.indexIn(html, markerStart);
            if (startIdx > 0) {
                int endIdx = Util.indexIn(html, markerEnd, startIdx);
                if (endIdx > startIdx) {
                    int pd = Util.indexIn(html, '#', startIdx);
                    if (pd > 0 && pd < endIdx) {
                        int pf = Util.lastIndexIn(html, ';', endIdx);
                        if (pf > 0 && pf > pd)
                            sb.append(html.subSequence(pd, pf + 1));
                    }
                }
            }
            if (sb.length() == colorsLength) sb.append(';');
        }

        return sb.toString();
    }

    /**
     * Reads the cellspacing value of the tag after "<!--table-start-->", accepted only when its
     * closing quote comes before style="; e.g. cellspacing="10" style=" gives "10", and anything
     * else gives "50".
     */
    private static String parsePaddingFromHtml(CharSequence html) {
        int at = Util.indexIn(html, "<!--table-start-->");
        if(at > 0) {
            int end = Util.indexIn(html, "style=\"", at);
            if(end > at) {
                int pd = Util.indexIn(html, "cellspacing=\"", at);
                if(pd > at) {
                    pd += "cellspacing=\"".length();
                    int pf = Util.indexIn(html, '"', pd);
                    if(pf > pd && pf < end) {
                        return html.subSequence(pd, pf).toString();
                    }
                }
            }
        }

        return String.valueOf(MAX_BLOCK_PADDING);
    }

    public static void removeCustomStyleMarkersFromHtml(StringBuilder html) {
        for(ColorMarker cmr : ColorMarker.values()) {
            Util.replaceStringBuilder(html, "/*" + cmr.mText + "-start*/", "");
            Util.replaceStringBuilder(html, "/*" + cmr.mText + "-end*/", "");
        }

        Util.replaceStringBuilder(html, "/*font-definition-start*/", "");
        Util.replaceStringBuilder(html, "/*font-definition-end*/", "");
        Util.replaceStringBuilder(html, "<!--table-start-->", "");
        Util.replaceStringBuilder(html, "<!--table-end-->", "");
    }
}
