/*
 * Reads the editable styling of an HTML template and writes edited values back into it. The
 * constructor scans the HTML for four things: color-group comment markers and data attributes,
 * custom color comments, and gradient comments, which go into TreeMaps keyed by name with '/'
 * turned into '_', plus the border type of the main content box. Callers change the stored objects
 * through the getters. applyStylesToHtml then walks the same markers in a StringBuilder and
 * overwrites hex values, inline style declarations, gradient CSS and the shadow or border table
 * markup in place. removeCustomStyleMarkersFromHtml strips the markers, so it must come after the
 * last apply, since apply finds everything through them. HTML without a
 * data-fluid-content-box-shadow attribute falls back to the deprecated shadowColor marker
 * handling.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.gui.GUIUtil;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.transformations.ContentTransformationUtil;
import com.mitevik.lui.model.transformations.ParsedHTMLTag;
import com.mitevik.lui.model.v06.FontList;

import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Holds four pieces of state, each filled once by the constructor from the same text; the getters
 * return the maps themselves, so changes made through them are what applyStylesToHtml writes back.
 */
public class AdvancedTemplateStyles extends CustomTemplateStyles  {

    public static final String CUSTOM_COLOR_MARKER_BEGIN = "/*color:";
    /**
     * A gradient comment holds direction:fromColor:toColor:name up to the closing -->, and both
     * colors inside the comment are rewritten on apply.
     */
    public static final String GRADIENT_COLOR_MARKER_BEGIN = "<!--gradientColor:";
    /**
     * Closes custom color and legacy shadowColor markers; the color value starts right after it.
     */
    public static final String COLOR_MARKER_END = "*/";
    /**
     * Seven characters are '#' plus six hex digits; every value attached to a marker is read and
     * replaced as exactly this many characters, so a replacement of another length shifts all text
     * behind it.
     */
    private static final int LENGTH_OF_HTML_COLOR_HEX_STRING = 7;

    /**
     * Legacy marker, followed by a lightness number, a colon, a color name and COLOR_MARKER_END;
     * it is only consulted when the HTML has no data-fluid-content-box-shadow attribute.
     */
    @Deprecated public static final String SHADOWCOLOR_MARKER_BEGIN = "/*shadowColor";

    /**
     * Decoration of the main content box: SHADOW surrounds it with the shaded cells of
     * SHADOW_TABLE_OPEN_ROWS and SHADOW_TABLE_CLOSE_ROWS, LINE gives it a 1px solid border, and
     * NONE gives neither.
     */
    public static enum BorderType {
        NONE, LINE, SHADOW
    }

    /**
     * Data attributes placed on a tag whose inline style carries the real color; the attribute
     * value names the color group, and ALLOW_TRANSPARENT_BACKGROUND is only tested for presence.
     */
    public enum ColorAttribute {
        TEXT_COLOR("data-template-text-color"),
        BACKGROUND_COLOR("data-template-background-color"),
        ALLOW_TRANSPARENT_BACKGROUND("data-template-allow-transparent-background");

        /**
         * Attribute name, searched for in the raw HTML and also used to read the value from the
         * parsed tag.
         */
        public final String mName;

        private ColorAttribute(String name) {
            mName = name;
        }
    }

    /**
     * Keys are color names passed through getColorKeyFromName; TreeMap keeps them sorted, which
     * fixes the order the index getters walk.
     */
    private TreeMap<String, TemplateColorGroup> mColorGroups;
    private TreeMap<String, TemplateColor> mCustomColors;
    private TreeMap<String, TemplateColorGradient> mGradientColors;
    /**
     * Null when neither the current attribute nor the legacy shadowColor markers yield a type.
     */
    private BorderType mMainAreaBorderType;


    /**
     * Each parser only reads the text and rescans it from the start, so the order of the four
     * calls does not change the results.
     */
    public AdvancedTemplateStyles(CharSequence fullHtmlCode, FontList fontList) {
        super(fullHtmlCode, fontList);

        mColorGroups = parseColorGroupsFromHtml(fullHtmlCode);
        mCustomColors = parseCustomColorsFromHtml(fullHtmlCode);
        mGradientColors = parseGradientColorsFromHtml(fullHtmlCode);

        mMainAreaBorderType = parseMainAreaBorderTypeFromHtml(fullHtmlCode);
    }

    public TreeMap<String, TemplateColorGroup> getColorGroups() {
        return mColorGroups;
    }

    /**
     * Advances the sorted key iterator index + 1 times and keeps the last key, so index 0 is the
     * first key in sort order. An index at or past the size makes Iterator.next throw
     * NoSuchElementException, and a negative index leaves key null, which TreeMap.get rejects with
     * a NullPointerException.
     */
    public TemplateColorGroup getColorGroup(int index) {
        String key = null;
        Iterator<String> iter = mColorGroups.keySet().iterator();
        for (int i = 0; i <= index; i++) {
            key = iter.next();
        }

        return mColorGroups.get(key);
    }

    public TreeMap<String, TemplateColor> getCustomColors() {
        return mCustomColors;
    }

    /**
     * Same positional lookup as getColorGroup, over custom colors; valid indexes run from 0 to
     * size - 1 in key order.
     */
    public TemplateColor getCustomColor(int index) {
        String key = null;
        Iterator<String> iter = mCustomColors.keySet().iterator();
        for (int i = 0; i <= index; i++) {
            key = iter.next();
        }

        return mCustomColors.get(key);
    }

    public TreeMap<String, TemplateColorGradient> getGradients() {
        return mGradientColors;
    }

    /**
     * Positional lookup in key order, with the same index range as the other two.
     */
    public TemplateColorGradient getGradient(int index) {
        String key = null;
        Iterator<String> iter = mGradientColors.keySet().iterator();
        for (int i = 0; i <= index; i++) {
            key = iter.next();
        }

        return mGradientColors.get(key);
    }

    public BorderType getMainAreaBorderType() {
        return mMainAreaBorderType;
    }

    /**
     * Throws NullPointerException when parsing found no border type, because toString is called on
     * the null field.
     */
    public String getMainAreaBorderType_String() {
        return mMainAreaBorderType.toString();
    }

    /**
     * The name is resolved through Util.safeValueOf, and the next applyStylesToHtml rebuilds the
     * box markup from the result.
     */
    public void setMainAreaBorderType_String(String value) {
        mMainAreaBorderType = Util.safeValueOf(BorderType.class, value);
    }

    public boolean hasColorGroups() {
        return !mColorGroups.isEmpty();
    }

    public boolean hasCustomColors() {
        return !mCustomColors.isEmpty();
    }

    public boolean hasGradientColors() {
        return !mGradientColors.isEmpty();
    }

    /**
     * True for any parsed border type, NONE and LINE included; false only when parsing found no
     * type at all.
     */
    public boolean hasDropShadow() {
        return mMainAreaBorderType != null;
    }

    /**
     * Border type does not count here, so a template with a border setting but no colors reports
     * false, and applyStylesToHtml then exits before touching the border.
     */
    @Override
    public boolean hasAnyCustomizableColors() {
        return hasColorGroups() || hasCustomColors() || hasGradientColors();
    }

    @Override
    public TreeSet<String> getCurrentlyUsedColors() {
        TreeSet<String> result = new TreeSet<>();

        for (TemplateColorGroup colorGroup : mColorGroups.values()) {
            if (colorGroup.getBackgroundColorValue() != null) {
                result.add(colorGroup.getBackgroundColorValue().toLowerCase());
            }

            if (colorGroup.getTextColorValue() != null) {
                result.add(colorGroup.getTextColorValue().toLowerCase());
            }

            if (colorGroup.getLinkColorValue() != null) {
                result.add(colorGroup.getLinkColorValue().toLowerCase());
            }
        }

        for (TemplateColor templateColor : mCustomColors.values()) {
            result.add(templateColor.getValue().toLowerCase());
        }

        for (TemplateColorGradient templateColorGradient : mGradientColors.values()) {
            result.add(templateColorGradient.getFromColorValue().toLowerCase());
            result.add(templateColorGradient.getToColorValue().toLowerCase());
        }

        // An empty result is reported as null rather than as an empty set.
        return result.isEmpty() ? null : result;
    }

    @Override
    public void applyStylesToHtml(@NotNull StringBuilder fullHtmlCodeBuilder) {
        // Returning here also skips the base class styles, since super.applyStylesToHtml has not
        // run yet.
        if (!hasAnyCustomizableColors()) {
            // In that case there's actually no styles to _apply_ to the HTML
            return;
        }

        // Base styles are applied before any marker below is rewritten.
        super.applyStylesToHtml(fullHtmlCodeBuilder);

        String colorGroupRGBString;

        // Loop thru template colorGroups and replace all colors used
        for (TemplateColorGroup.ColorType colorType : TemplateColorGroup.ColorType.values()) {

            // For each color type, its comment markers are handled first and then its data
            // attribute, before the next type starts.
            int styleStart;
            int colorGroupIdStart;
            int colorGroupIdEnd;

            // Apply inside comment markers
            styleStart = fullHtmlCodeBuilder.indexOf(colorType.mBeginMarker);
            // Marker layout is begin marker, group name, end marker, then a seven-character value.
            // That slot is replaced with the group's current RGB for this type, whatever its
            // length.
            while (styleStart > -1) {
                colorGroupIdStart = styleStart + colorType.mBeginMarker.length();
                colorGroupIdEnd = fullHtmlCodeBuilder.indexOf(colorType.mEndMarker, colorGroupIdStart);
                if (colorGroupIdEnd > colorGroupIdStart) {
                    // Names in markers may carry '/' while map keys carry '_', so the raw name is
                    // converted before the lookup.
                    String colorGroupId = getColorKeyFromName(fullHtmlCodeBuilder.substring(colorGroupIdStart, colorGroupIdEnd));
                    colorGroupRGBString = mColorGroups.get(colorGroupId).getRGBValue(colorType);
                    // The replaced range starts after colorGroupIdStart, so resuming the search
                    // from there is unaffected when the value changes length.
                    fullHtmlCodeBuilder.replace(
                        colorGroupIdEnd + colorType.mEndMarker.length(),
                        colorGroupIdEnd + colorType.mEndMarker.length() + LENGTH_OF_HTML_COLOR_HEX_STRING,
                        colorGroupRGBString
                    );
                }

                styleStart = fullHtmlCodeBuilder.indexOf(colorType.mBeginMarker, colorGroupIdStart);
            }

            // And the same for the corresponding HTML attribute, if it's been defined
            if (colorType.mColorAttribute != null) {
                // Attribute form: the attribute names the group, and the color itself lives in the
                // same tag's style attribute.
                styleStart = fullHtmlCodeBuilder.indexOf(colorType.mColorAttribute.mName);
                while (styleStart > -1) {
                    int nameEnd = styleStart + colorType.mColorAttribute.mName.length();

                    // The tag is parsed around the position just after the attribute name, so its
                    // attributes can be read by name.
                    ParsedHTMLTag tag = ParsedHTMLTag.getTagAtPosition(fullHtmlCodeBuilder, nameEnd);
                    if (tag != null) {
                        ParsedHTMLTag.ZTagAttributeValue colorAttribute = tag.getAttributeValue(colorType.mColorAttribute.mName);
                        if (colorAttribute != null) {
                            String colorGroupId = getColorKeyFromName(colorAttribute.mValue);
                            colorGroupRGBString = mColorGroups.get(colorGroupId).getRGBValue(colorType);

                            // And now change the actual color value
                            String newStylesAttributeValue;
                            ParsedHTMLTag.ZTagAttributeValue stylesAttribute = tag.getAttributeValue("style");
                            // Finds the style value in the builder as the first style= after the
                            // color attribute name, plus one for the opening quote. This relies on
                            // style following the color attribute inside the tag, and on the
                            // parsed value matching the builder text from that point.
                            int stylesAttributeValueStart = fullHtmlCodeBuilder.indexOf("style=", nameEnd) + "style=".length() + 1;

                            String styles = stylesAttribute.mValue;
                            // TEXT example: styles "background-color:#ffffff; color: #000000;"
                            // with #112233 become "background-color:#ffffff;color:#112233;". The
                            // lookbehind stops the background declaration from matching, and
                            // whitespace around the replaced declaration is dropped.
                            if (colorType == TemplateColorGroup.ColorType.TEXT) {
                                newStylesAttributeValue = styles.replaceFirst(
                                    "\\s*(?<!background-)color:\\s*#[0-9A-Fa-f]{6};\\s*",
                                    "color:" + colorGroupRGBString + ";"
                                );
                            }
                            else {
                                // An empty group value drops the background-color declaration
                                // entirely. This pattern and the next one only match #rrggbb
                                // values, so a declaration in another notation is left as it is.
                                if (colorGroupRGBString.isEmpty()) {
                                    newStylesAttributeValue = styles.replaceFirst(
                                        "\\s*background-color:\\s*#[0-9A-Fa-f]{6};\\s*",
                                        ""
                                    );
                                }
                                else {
                                    // A missing declaration is prepended; for example, styles
                                    // "padding:4px;" with #eeeeee become
                                    // "background-color:#eeeeee;padding:4px;".
                                    if (styles.contains("background-color:")) {
                                        newStylesAttributeValue = styles.replaceFirst(
                                            "\\s*background-color:\\s*#[0-9A-Fa-f]{6};\\s*",
                                            "background-color:" + colorGroupRGBString + ";"
                                        );
                                    } else {
                                        // not defined - let's add it
                                        newStylesAttributeValue = "background-color:" + colorGroupRGBString + ";" + styles;
                                    }
                                }
                            }

                            // Overwrites exactly the old style value's length, so the closing
                            // quote after it stays in place.
                            fullHtmlCodeBuilder.replace(stylesAttributeValueStart, stylesAttributeValueStart + styles.length(), newStylesAttributeValue);
                        }
                    }

                    // The search resumes after the attribute name; the style edit above lies
                    // beyond nameEnd, so that position is still valid.
                    styleStart = fullHtmlCodeBuilder.indexOf(colorType.mColorAttribute.mName, nameEnd);
                }
            }
        }

        // Loop thru custom template colors and replace all colors used
        if (mCustomColors != null && !mCustomColors.isEmpty()) {
            int colorIdStart;
            int colorIdEnd;

            int customColorStart = fullHtmlCodeBuilder.indexOf(CUSTOM_COLOR_MARKER_BEGIN);
            while (customColorStart > -1) {
                colorIdStart = customColorStart + CUSTOM_COLOR_MARKER_BEGIN.length();
                colorIdEnd = fullHtmlCodeBuilder.indexOf(COLOR_MARKER_END, colorIdStart);
                if (colorIdEnd > colorIdStart) {
                    // The lookup uses the same '/' to '_' key as parseCustomColorsFromHtml, so a
                    // marker found at construction resolves to its stored color.
                    String colorId = getColorKeyFromName(fullHtmlCodeBuilder.substring(colorIdStart, colorIdEnd));
                    fullHtmlCodeBuilder.replace(
                        colorIdEnd + COLOR_MARKER_END.length(),
                        colorIdEnd + COLOR_MARKER_END.length() + LENGTH_OF_HTML_COLOR_HEX_STRING,
                        mCustomColors.get(colorId).getValue()
                    );
                }

                // The search restarts inside the marker just handled, before the replaced value.
                customColorStart = fullHtmlCodeBuilder.indexOf(CUSTOM_COLOR_MARKER_BEGIN, colorIdStart);
            }
        }

        // And finally loop thru gradients
        if (mGradientColors != null && !mGradientColors.isEmpty()) {
            int markerStart;
            int markerValueStart;
            int markerEnd;
            int firstColonIndex;
            int secondColonIndex;
            int thirdColonIndex;

            // Gradient marker layout is direction:from:to:name, and the name runs from the third
            // colon to -->.
            markerStart = fullHtmlCodeBuilder.indexOf(GRADIENT_COLOR_MARKER_BEGIN);
            while (markerStart > -1) {
                markerValueStart = markerStart + GRADIENT_COLOR_MARKER_BEGIN.length();
                markerEnd = fullHtmlCodeBuilder.indexOf("-->", markerValueStart);

                // Extract the gradient properties (direction:fromColor:toColor:id)
                firstColonIndex = fullHtmlCodeBuilder.indexOf(":", markerValueStart);
                // All three colon positions are found before any edit, and the third must come
                // before -->. A missing --> makes markerEnd -1, and the marker is then skipped.
                if (firstColonIndex > markerValueStart) {
                    // Reading out gradient colors
                    secondColonIndex = fullHtmlCodeBuilder.indexOf(":", firstColonIndex + 1);
                    if (secondColonIndex > firstColonIndex) {
                        thirdColonIndex = fullHtmlCodeBuilder.indexOf(":", secondColonIndex + 1);
                        if (thirdColonIndex > secondColonIndex && thirdColonIndex < markerEnd) {
                            // Everything after the third colon, up to -->, is the gradient name.
                            String gradientId = getColorKeyFromName(fullHtmlCodeBuilder.substring(thirdColonIndex + 1, markerEnd));
                            TemplateColorGradient templateColorGradient = mGradientColors.get(gradientId);
                            String fromColor = templateColorGradient.getFromColorValue();
                            String toColor = templateColorGradient.getToColorValue();

                            // Replace colors in marker
                            fullHtmlCodeBuilder.replace(firstColonIndex + 1, secondColonIndex, fromColor);
                            // Both replacements use positions measured before the first one. They
                            // line up only when fromColor is as long as the text it replaces, as
                            // with seven-character #rrggbb values, and markerEnd, used just below,
                            // relies on the same.
                            fullHtmlCodeBuilder.replace(secondColonIndex + 1, thirdColonIndex, toColor);

                            // Two colors replaced, now replace actual CSS properties
                            int filterIndex = fullHtmlCodeBuilder.indexOf("filter:", markerEnd);
                            // Everything from the next filter: up to the next double quote is
                            // rewritten, so the gradient declarations must be the last part of
                            // that style attribute. TOP_BOTTOM yields GradientType=0, "to bottom",
                            // -90deg and a webkit start of 0% 0%; any other direction yields 1,
                            // "to right", 0deg and 0% 100%.
                            if (filterIndex > markerEnd) {
                                int filterEndIndex = fullHtmlCodeBuilder.indexOf("\"", filterIndex);
                                if (filterEndIndex > filterIndex) {
                                    // The trailing background-color is the color halfway between
                                    // the two ends, from GUIUtil.getColorLerp at 0.5; for example,
                                    // #000000 to #ffffff gives a mid grey.
                                    fullHtmlCodeBuilder.replace(
                                        filterIndex,
                                        filterEndIndex,
                                        "filter: progid:DXImageTransform.Microsoft.gradient(GradientType="
                                            + (templateColorGradient.getDir() == TemplateColorGradient.GradientDir.TOP_BOTTOM ? "0" : "1")
                                            + ", startColorStr='" + fromColor + "', endColorStr='" + toColor + "')"
                                            + ";background-image: linear-gradient(to " + (templateColorGradient.getDir() == TemplateColorGradient.GradientDir.TOP_BOTTOM ? "bottom" : "right") + ", " + fromColor + ", " + toColor + ")"
                                            + ";background-image: -moz-linear-gradient(" + (templateColorGradient.getDir() == TemplateColorGradient.GradientDir.TOP_BOTTOM ? "-90deg" : "0deg") + ", " + fromColor + ", " + toColor + ")"
                                            + ";background-image: -webkit-gradient(linear, 0% " + (templateColorGradient.getDir() == TemplateColorGradient.GradientDir.TOP_BOTTOM ? "0%" : "100%") + ", 0% 100%, from(" + fromColor + "), to(" + toColor + "))"
                                            + ";background-image: -webkit-linear-gradient(" + (templateColorGradient.getDir() == TemplateColorGradient.GradientDir.TOP_BOTTOM ? "" : "left, ") + fromColor + ", " + toColor + ")"
                                            + ";background-color: " + GUIUtil.getHTMLColor(
                                              GUIUtil.getColorLerp(
                                                GUIUtil.parseHTMLColor(fromColor),
                                                GUIUtil.parseHTMLColor(toColor),
                                                0.5
                                              )
                                            )
                                            + ";"
                                    );
                                }
                            }
                        }
                    }
                }

                // The search resumes just after the marker prefix; every edit above lies beyond
                // it.
                markerStart = fullHtmlCodeBuilder.indexOf(GRADIENT_COLOR_MARKER_BEGIN, markerValueStart);
            }
        }

        // Last but not least: drop shadows/box borders!
        int shadowAttributeIndex = Util.indexIn(fullHtmlCodeBuilder, "data-fluid-content-box-shadow=");
        // New-style markup carries data-fluid-content-box-shadow on each box, and each such box is
        // rebuilt in turn. Without the attribute, the legacy shadowColor markers are recolored
        // instead.
        if (shadowAttributeIndex > -1) {
            while (shadowAttributeIndex > -1) {
                // Get primary color group value
                int mainFrameBackgroundColorAttributeValueStart = Util.indexIn(fullHtmlCodeBuilder, ColorAttribute.BACKGROUND_COLOR.mName + "=\"", shadowAttributeIndex) + (ColorAttribute.BACKGROUND_COLOR.mName + "=\"").length();
                int mainFrameBackgroundColorAttributeValueEnd = Util.indexIn(fullHtmlCodeBuilder, "\"", mainFrameBackgroundColorAttributeValueStart);
                TemplateColorGroup mainColorGroup = mColorGroups.get(getColorKeyFromName(
                    fullHtmlCodeBuilder.substring(mainFrameBackgroundColorAttributeValueStart, mainFrameBackgroundColorAttributeValueEnd)
                ));

                // Get current max-width of the table
                int fluidContentBoxTableIndex = Util.indexIn(fullHtmlCodeBuilder, "class=\"fluid-box-table\"", shadowAttributeIndex);
                int fluidContentBoxTableMaxWidthStart = Util.indexIn(fullHtmlCodeBuilder, "max-width:", fluidContentBoxTableIndex) + "max-width:".length();
                int fluidContentBoxTableMaxWidthEnd = Util.indexIn(fullHtmlCodeBuilder, "px", fluidContentBoxTableMaxWidthStart);
                // The width is the text between the first max-width: after the fluid-box-table
                // class and the following px. Integer.parseInt accepts only digits there, so
                // "max-width: 600px" with a space would throw NumberFormatException.
                int fluidContentBoxTableMaxWidth = Integer.parseInt(fullHtmlCodeBuilder.substring(fluidContentBoxTableMaxWidthStart, fluidContentBoxTableMaxWidthEnd));

                // Check if the box currently has a drop shadow; if not, add the width of the shadow cells
                boolean hasShadow = (shadowAttributeIndex == Util.indexIn(fullHtmlCodeBuilder, "data-fluid-content-box-shadow=\"1\"", shadowAttributeIndex));
                // The width is first normalised to the shadowed layout, which is 8px wider than
                // the content: four 1px shadow columns on each side, split here as 6 plus 2. A box
                // without a shadow gains 6 now, and 2 more below if it also had no border.
                if (!hasShadow) {
                    fluidContentBoxTableMaxWidth += 6;
                }

                // Get the tbody contents
                int fluidContentBoxTableTbodyStart = Util.indexIn(fullHtmlCodeBuilder, "<tbody>", fluidContentBoxTableIndex) + "<tbody>".length();
                int fluidContentContentTagStart = Util.indexIn(fullHtmlCodeBuilder, "<div", fluidContentBoxTableTbodyStart);
                int fluidContentContentStylesAttributeValueStart = Util.indexIn(fullHtmlCodeBuilder, "style=\"", fluidContentContentTagStart) + "style=\"".length();
                int fluidContentContentStylesAttributeValueEnd = Util.indexIn(fullHtmlCodeBuilder, "\"", fluidContentContentStylesAttributeValueStart);

                // Only a border: declaration that ends inside the content div's style value
                // counts. It is removed, and re-added later for LINE.
                int borderStyleIndex = Util.indexIn(fullHtmlCodeBuilder, "border:", fluidContentContentStylesAttributeValueStart);
                int borderEndIndex = Util.indexIn(fullHtmlCodeBuilder, ";", borderStyleIndex);

                if (borderStyleIndex > -1 && borderEndIndex > -1 && borderEndIndex < fluidContentContentStylesAttributeValueEnd) {
                    // Remove the current border from the main area, it is added again below if needed
                    fullHtmlCodeBuilder.delete(borderStyleIndex, borderEndIndex + ";".length());
                }
                else if (!hasShadow) {
                    // With no shadow and no border, the width also lacked the 2px border
                    // allowance.
                    fluidContentBoxTableMaxWidth += 2;
                }

                // The closing rows are everything between the last closingStart comment before
                // shadowEnd and the shadowEnd comment, and they are replaced as a whole.
                int fluidContentContentTagEnd = Util.indexIn(fullHtmlCodeBuilder, "<!--fluid-contentBox-shadowEnd-->", fluidContentContentTagStart);
                int fluidContentClosingTBodyStart = Util.lastIndexIn(fullHtmlCodeBuilder, "<!--fluid-contentBox-closingStart-->", fluidContentContentTagEnd) + "<!--fluid-contentBox-closingStart-->".length();

                CharSequence tbodyStartContentHTML;
                CharSequence tbodyEndContentHTML;
                // SHADOW builds the surrounding rows from the templates, swapping each #NN
                // placeholder for the main group's background shaded to lightness NN.
                if (mMainAreaBorderType == BorderType.SHADOW) {
                    tbodyStartContentHTML = new StringBuilder("\n")
                        .append(SHADOW_TABLE_OPEN_ROWS)
                    ;
                    tbodyEndContentHTML = new StringBuilder("\n")
                        .append(SHADOW_TABLE_CLOSE_ROWS)
                    ;
                    for (int lightness : SHADOW_TABLE_LIGHTNESS_VALUES) {
                        String placeholder = "#" + lightness;
                        String shadowedBackgroundColor = mainColorGroup.getShadowedBackgroundColor(lightness);
                        Util.replaceStringBuilder((StringBuilder) tbodyStartContentHTML, placeholder, shadowedBackgroundColor);
                        Util.replaceStringBuilder((StringBuilder) tbodyEndContentHTML, placeholder, shadowedBackgroundColor);
                    }
                }
                else {
                    // Plain single-cell wrapper; the width then comes back down from the shadowed
                    // figure. With 600px of content, NONE gives 608 - 6 - 2 = 600 and LINE gives
                    // 608 - 6 = 602.
                    tbodyStartContentHTML = "\n<tr>\n<td>\n";
                    tbodyEndContentHTML = "\n</td>\n</tr>\n";

                    // no shadow cells, and no border space when there's no border
                    fluidContentBoxTableMaxWidth -= 6;
                    if (mMainAreaBorderType == BorderType.NONE) {
                        fluidContentBoxTableMaxWidth -= 2;
                    }
                }

                // Edits run from the end of the box towards its start: closing rows, border
                // insert, opening rows, max-width, then the attribute value. This way every
                // position found above is still valid when it is used.
                fullHtmlCodeBuilder.replace(fluidContentClosingTBodyStart, fluidContentContentTagEnd, tbodyEndContentHTML.toString());

                // LINE puts a 1px solid border at the start of the content div's style value,
                // shaded at ONE_PIXEL_BORDER_LIGHTNESS_VALUE.
                if (mMainAreaBorderType == BorderType.LINE) {
                    fullHtmlCodeBuilder.insert(
                        fluidContentContentStylesAttributeValueStart,
                        "border: 1px solid " + mainColorGroup.getShadowedBackgroundColor(ONE_PIXEL_BORDER_LIGHTNESS_VALUE) + ";"
                    );
                }
                // Everything between <tbody> and the content div is replaced by the opening rows.
                fullHtmlCodeBuilder.replace(fluidContentBoxTableTbodyStart, fluidContentContentTagStart, tbodyStartContentHTML.toString());

                // replace main container width (all browsers)
                fullHtmlCodeBuilder.replace(fluidContentBoxTableMaxWidthStart, fluidContentBoxTableMaxWidthEnd, String.valueOf(fluidContentBoxTableMaxWidth));

                // The value is taken as the single character after the opening quote. It becomes
                // "1" for SHADOW and "0" otherwise, which is what parseMainAreaBorderTypeFromHtml
                // reads back.
                shadowAttributeIndex += "data-fluid-content-box-shadow=".length();
                fullHtmlCodeBuilder.replace(shadowAttributeIndex + 1, shadowAttributeIndex + 2, (mMainAreaBorderType == BorderType.SHADOW) ? "1" : "0");

                // The search for the next box starts past the name of the attribute just edited.
                shadowAttributeIndex = Util.indexIn(fullHtmlCodeBuilder, "data-fluid-content-box-shadow=", shadowAttributeIndex);
            }
        }
        else {
            // Legacy documents: each shadowColor marker is recolored according to the border type.
            applyShadowOrBorderStyle_old(
                fullHtmlCodeBuilder,
                mMainAreaBorderType,
                mColorGroups,
                mCustomColors
            );
        }
    }

    // ---------------------
    // Private functionality
    // ---------------------

    /**
     * @param colorGroups the colorGroups to which the new data will be added, or will be changed if the pseudo ID of the colorGroup already exists
     * @param parentElement the name of the color group
     * @param rgbValue RGB value, including the preceding '#'
     * @param applyTransparency true if this color can be used with "transparent" setting as the mBackgroundColorValue
     */
    private static void addToColorGroup(TreeMap<String, TemplateColorGroup> colorGroups, TemplateColorGroup.ColorType colorType, String parentElement, String rgbValue, boolean applyTransparency) {
        // The entry is keyed by the converted name, while the group keeps the raw name. A later
        // occurrence hands its value to setRGBValue. Transparency is only ever switched on here,
        // so one allowing occurrence is enough for the whole group.
        String colorGroupId = getColorKeyFromName(parentElement);

        TemplateColorGroup htmlColorGroup = colorGroups.get(colorGroupId);
        if (htmlColorGroup == null) {
            colorGroups.put(colorGroupId, new TemplateColorGroup(parentElement, colorType, rgbValue, applyTransparency));
        }
        else {
            htmlColorGroup.setRGBValue(colorType, rgbValue);
            if (applyTransparency) {
                htmlColorGroup.setAllowsTransparentBackground(true);
            }
        }
    }

    /**
     * Reads what applyStylesToHtml later writes: for each color type, first the comment markers
     * and then the data attributes, all merged per group by addToColorGroup.
     */
    private static TreeMap<String, TemplateColorGroup> parseColorGroupsFromHtml(CharSequence fullHtmlCode) {
        TreeMap<String, TemplateColorGroup> result = new TreeMap<>();

        for (TemplateColorGroup.ColorType colorType : TemplateColorGroup.ColorType.values()) {

            int styleStart;
            int colorGroupIdStart;
            int colorGroupIdEnd;

            // Apply inside comment markers
            styleStart = Util.indexIn(fullHtmlCode, colorType.mBeginMarker);
            while (styleStart > -1) {
                colorGroupIdStart = styleStart + colorType.mBeginMarker.length();
                colorGroupIdEnd = Util.indexIn(fullHtmlCode, colorType.mEndMarker, colorGroupIdStart);
                if (colorGroupIdEnd > colorGroupIdStart) {
                    // The raw name goes to addToColorGroup, which builds the key itself.
                    String colorGroupId = fullHtmlCode.subSequence(colorGroupIdStart, colorGroupIdEnd).toString();
                    // The value is the seven characters after the end marker, taken as written.
                    String rgbValue = fullHtmlCode.subSequence(colorGroupIdEnd + COLOR_MARKER_END.length(), colorGroupIdEnd + COLOR_MARKER_END.length() + LENGTH_OF_HTML_COLOR_HEX_STRING).toString();
                    addToColorGroup(result, colorType, colorGroupId, rgbValue, false);
                }

                styleStart = Util.indexIn(fullHtmlCode, colorType.mBeginMarker, colorGroupIdStart);
            }

            // And the same for the corresponding HTML attribute, if it's been defined
            if (colorType.mColorAttribute != null) {
                styleStart = Util.indexIn(fullHtmlCode, colorType.mColorAttribute.mName);
                while (styleStart > -1) {
                    int nameEnd = styleStart + colorType.mColorAttribute.mName.length();

                    ParsedHTMLTag tag = ParsedHTMLTag.getTagAtPosition(fullHtmlCode, nameEnd);
                    if (tag != null) {
                        ParsedHTMLTag.ZTagAttributeValue colorAttribute = tag.getAttributeValue(colorType.mColorAttribute.mName);
                        // An empty attribute value is ignored, so that tag adds no group.
                        if (colorAttribute != null && !colorAttribute.mValue.isEmpty()) {
                            String colorGroupId = colorAttribute.mValue;

                            boolean colorFound = false;

                            // And now parse the actual color value
                            ParsedHTMLTag.ZTagAttributeValue stylesAttribute = tag.getAttributeValue("style");
                            if (stylesAttribute != null) {
                                String stylesText = stylesAttribute.mValue;
                                // Declarations are split on ';' and trimmed. The style name plus
                                // ':' must open the token, so a name that appears only later in a
                                // declaration, as color does in background-color, does not match.
                                StringTokenizer stringTokenizer = new StringTokenizer(stylesText, ";");
                                while (stringTokenizer.hasMoreTokens()) {
                                    String token = stringTokenizer.nextToken().trim();
                                    if (token.startsWith(colorType.mInlineStyleName + ":")) {
                                        // Everything after the colon, trimmed, is taken as the
                                        // value, with no length check.
                                        String rgbValue = token.substring(colorType.mInlineStyleName.length() + 1).trim();
                                        // Transparency is allowed only when the same tag also
                                        // carries the allow-transparent attribute.
                                        addToColorGroup(result, colorType, colorGroupId, rgbValue, tag.hasAttribute(ColorAttribute.ALLOW_TRANSPARENT_BACKGROUND.mName));
                                        colorFound = true;
                                        break;
                                    }
                                }
                            }

                            // And if the particular style hasn't been defined in the style attribute (unlikely, but still), at least add some color group
                            if (!colorFound) {
                                // The group is still created, with an empty value and transparency
                                // allowed, so it exists even when no matching declaration was
                                // found.
                                addToColorGroup(result, colorType, colorGroupId, "", true);
                            }
                        }
                    }

                    styleStart = Util.indexIn(fullHtmlCode, colorType.mColorAttribute.mName, nameEnd);
                }
            }
        }

        return result;
    }

    /**
     * When a name appears more than once, the value from its first occurrence is kept.
     */
    private static TreeMap<String, TemplateColor> parseCustomColorsFromHtml(CharSequence fullHtmlCode) {
        TreeMap<String, TemplateColor> result = new TreeMap<>();

        int customColorStart = Util.indexIn(fullHtmlCode, CUSTOM_COLOR_MARKER_BEGIN);
        while (customColorStart > -1) {
            int customColorIdStart = customColorStart + CUSTOM_COLOR_MARKER_BEGIN.length();
            int customColorIdEnd = Util.indexIn(fullHtmlCode, COLOR_MARKER_END, customColorIdStart);
            if (customColorIdEnd > customColorIdStart) {
                String colorId = fullHtmlCode.subSequence(customColorIdStart, customColorIdEnd).toString();
                String colorIdKey = getColorKeyFromName(colorId);
                if (!result.containsKey(colorIdKey)) {
                    String rgbValue = fullHtmlCode.subSequence(customColorIdEnd + COLOR_MARKER_END.length(), customColorIdEnd + COLOR_MARKER_END.length() + LENGTH_OF_HTML_COLOR_HEX_STRING).toString();
                    result.put(colorIdKey, new TemplateColor(colorId, rgbValue));
                }
            }

            customColorStart = Util.indexIn(fullHtmlCode, CUSTOM_COLOR_MARKER_BEGIN, customColorIdStart);
        }

        return result;
    }

    /**
     * Example: <!--gradientColor:TOP_BOTTOM:#ff0000:#0000ff:head/bg--> gives direction TOP_BOTTOM,
     * colors #ff0000 and #0000ff, and the name head/bg stored under the key head_bg. A repeated
     * name replaces the earlier entry.
     */
    private static TreeMap<String, TemplateColorGradient> parseGradientColorsFromHtml(CharSequence fullHtmlCode) {
        TreeMap<String, TemplateColorGradient> result = new TreeMap<>();

        int markerStart;
        int markerValueStart;
        int markerEnd;
        int colorStartIndex;
        int colorEndIndex;
        int colonIndex;

        markerStart = Util.indexIn(fullHtmlCode, GRADIENT_COLOR_MARKER_BEGIN);
        while (markerStart > -1) {
            markerValueStart = markerStart + GRADIENT_COLOR_MARKER_BEGIN.length();
            markerEnd = Util.indexIn(fullHtmlCode, "-->", markerValueStart);

            if (markerEnd > markerValueStart) {
                // Extract the gradient properties
                colonIndex = Util.indexIn(fullHtmlCode, ':', markerValueStart);
                if (colonIndex > markerValueStart) {
                    // A direction that Util.safeValueOf does not resolve skips the whole marker.
                    TemplateColorGradient.GradientDir gradientDir = Util.safeValueOf(TemplateColorGradient.GradientDir.class, fullHtmlCode.subSequence(markerValueStart, colonIndex).toString());
                    if (gradientDir != null) {
                        // Reading out gradient colors
                        colorStartIndex = colonIndex + 1;
                        colonIndex = Util.indexIn(fullHtmlCode, ':', colorStartIndex);
                        // These tests accept an empty color when two colons are adjacent. Only the
                        // third colon must lie before -->, and anything after it, colons included,
                        // becomes the name.
                        if (colonIndex > colorStartIndex - 1) {
                            String startColor = fullHtmlCode.subSequence(colorStartIndex, colonIndex).toString();

                            // Reading the end color
                            colorEndIndex = colonIndex + 1;
                            colonIndex = Util.indexIn(fullHtmlCode, ':', colorEndIndex);
                            if (colonIndex > colorEndIndex - 1 && colonIndex < markerEnd) {
                                String endColor = fullHtmlCode.subSequence(colorEndIndex, colonIndex).toString();
                                String gradientId = fullHtmlCode.subSequence(colonIndex + 1, markerEnd).toString();

                                result.put(getColorKeyFromName(gradientId), new TemplateColorGradient(gradientId, startColor, endColor, gradientDir));
                            }
                        }
                    }
                }
            }

            markerStart = Util.indexIn(fullHtmlCode, GRADIENT_COLOR_MARKER_BEGIN, markerValueStart);
        }

        return result;
    }

    /**
     * Only the first shadow attribute decides. A value of "1" means SHADOW. Otherwise, a border:
     * between the fluid-contentBox-content class and the end of that tag means LINE, and anything
     * else means NONE.
     */
    @Nullable
    private static BorderType parseMainAreaBorderTypeFromHtml(@NotNull CharSequence fullHtmlCode) {
        int shadowAttributeIndex = Util.indexIn(fullHtmlCode, "data-fluid-content-box-shadow=");
        if (shadowAttributeIndex > -1) {
            if (Util.indexIn(fullHtmlCode, "data-fluid-content-box-shadow=\"1\"", shadowAttributeIndex) == shadowAttributeIndex) {
                // shadow!
                return BorderType.SHADOW;
            }

            int fluidContentContentIndex = Util.indexIn(fullHtmlCode, "class=\"fluid-contentBox-content\"", shadowAttributeIndex);
            int fluidContentContentTagEnd = Util.indexIn(fullHtmlCode, ">", fluidContentContentIndex);
            int stylesAttributeValueStart = Util.indexIn(fullHtmlCode, "border:", fluidContentContentIndex);
            // The border must lie before that tag's closing '>', so a border on a later element is
            // ignored.
            if (stylesAttributeValueStart > -1 && stylesAttributeValueStart < fluidContentContentTagEnd) {
               return BorderType.LINE;
            }

            return BorderType.NONE;
        }

        // Without the attribute, the type is inferred from legacy shadowColor values, which may
        // yield null.
        return parseMainAreaBorderTypeFromHtml_old(fullHtmlCode);
    }

    /**
     * Only '/' is mapped; for example, header/link becomes header_link, so names that differ only
     * in '/' versus '_' share one key.
     */
    private static String getColorKeyFromName(String colorId) {
        return colorId.replace('/', '_');
    }

    /**
     * Every #NN placeholder in the row templates below is one of these values, and apply replaces
     * them one value at a time with the shaded background.
     */
    public static final int[] SHADOW_TABLE_LIGHTNESS_VALUES = new int[]{60, 68, 76, 82, 88, 92, 96, 98};
    /**
     * Lightness passed to getShadowedBackgroundColor for the LINE border color.
     */
    public static final int ONE_PIXEL_BORDER_LIGHTNESS_VALUE = 85;
    /**
     * The rows span nine columns. Row 1 is 3 + 1 + middle + 1 + 3, row 2 is 2 + 1 + 1 + middle + 1
     * + 1 + 2, and rows 3 and 4 are nine single cells. The middle cell has no width, so it
     * stretches with the box.
     */
    private static final String SHADOW_TABLE_ROW1 = "" +
        "<tr>\n" +
        "<td colspan=\"3\" style=\"height:1px; width:3px\" width=\"3\"></td>\n" +
        "<td style=\"background-color:#98; height:1px; width:1px\" width=\"1\"></td>\n" +
        "<td style=\"background-color:#96; height:1px\"></td>\n" +
        "<td style=\"background-color:#98; height:1px; width:1px\" width=\"1\"></td>\n" +
        "<td colspan=\"3\" style=\"height:1px; width:3px\" width=\"3\"></td>\n" +
        "</tr>\n";

    private static final String SHADOW_TABLE_ROW2 = "" +
        "<tr>\n" +
        "<td colspan=\"2\" style=\"height:1px; width:2px\" width=\"2\"></td>\n" +
        "<td style=\"background-color:#98; height:1px; width:1px\" width=\"1\"></td>\n" +
        "<td style=\"background-color:#92; height:1px; width:1px\" width=\"1\"></td>\n" +
        "<td style=\"background-color:#88; height:1px\"></td>\n" +
        "<td style=\"background-color:#92; height:1px; width:1px\" width=\"1\"></td>\n" +
        "<td style=\"background-color:#98; height:1px; width:1px\" width=\"1\"></td>\n" +
        "<td colspan=\"2\" style=\"height:1px; width:2px\" width=\"2\"></td>\n" +
        "</tr>\n";

    private static final String SHADOW_TABLE_ROW3 = "" +
        "<tr>\n" +
        "<td style=\"height:1px; width:1px\" width=\"1\"></td>\n" +
        "<td style=\"background-color:#98; height:1px; width:1px\" width=\"1\"></td>\n" +
        "<td style=\"background-color:#92; height:1px; width:1px\" width=\"1\"></td>\n" +
        "<td style=\"background-color:#82; height:1px; width:1px\" width=\"1\"></td>\n" +
        "<td style=\"background-color:#76; height:1px\"></td>\n" +
        "<td style=\"background-color:#82; height:1px; width:1px\" width=\"1\"></td>\n" +
        "<td style=\"background-color:#92; height:1px; width:1px\" width=\"1\"></td>\n" +
        "<td style=\"background-color:#98; height:1px; width:1px\" width=\"1\"></td>\n" +
        "<td style=\"height:1px; width:1px\" width=\"1\"></td>\n" +
        "</tr>\n";

    private static final String SHADOW_TABLE_ROW4 = "" +
        "<tr>\n" +
        "<td style=\"background-color:#98; height:1px; width:1px\" width=\"1\"></td>\n" +
        "<td style=\"background-color:#92; height:1px; width:1px\" width=\"1\"></td>\n" +
        "<td style=\"background-color:#82; height:1px; width:1px\" width=\"1\"></td>\n" +
        "<td style=\"background-color:#68; height:1px; width:1px\" width=\"1\"></td>\n" +
        "<td style=\"background-color:#60; height:1px\"></td>\n" +
        "<td style=\"background-color:#68; height:1px; width:1px\" width=\"1\"></td>\n" +
        "<td style=\"background-color:#82; height:1px; width:1px\" width=\"1\"></td>\n" +
        "<td style=\"background-color:#92; height:1px; width:1px\" width=\"1\"></td>\n" +
        "<td style=\"background-color:#98; height:1px; width:1px\" width=\"1\"></td>\n" +
        "</tr>\n";

    /**
     * Ends with the four left shadow columns, lightness 96 outermost to 60 innermost, and an open
     * cell that receives the content. CLOSE_ROWS starts by closing that cell, so the two must be
     * used as a pair.
     */
    private static final String SHADOW_TABLE_OPEN_ROWS = SHADOW_TABLE_ROW1 + SHADOW_TABLE_ROW2 + SHADOW_TABLE_ROW3 + SHADOW_TABLE_ROW4 +
        "" +
        "<tr>\n" +
        "<td style=\"background-color:#96; width:1px\" width=\"1\"></td>\n" +
        "<td style=\"background-color:#88; width:1px\" width=\"1\"></td>\n" +
        "<td style=\"background-color:#76; width:1px\" width=\"1\"></td>\n" +
        "<td style=\"background-color:#60; width:1px\" width=\"1\"></td>\n" +
        "<td>\n";

    /**
     * Mirror image of the opening rows: right shadow columns from 60 out to 96, then rows 4 to 1
     * in reverse.
     */
    private static final String SHADOW_TABLE_CLOSE_ROWS =
        "" +
        "</td>\n" +
        "<td style=\"background-color:#60; width:1px\" width=\"1\"></td>\n" +
        "<td style=\"background-color:#76; width:1px\" width=\"1\"></td>\n" +
        "<td style=\"background-color:#88; width:1px\" width=\"1\"></td>\n" +
        "<td style=\"background-color:#96; width:1px\" width=\"1\"></td>\n" +
        "</tr>\n" +
        SHADOW_TABLE_ROW4 +
        SHADOW_TABLE_ROW3 +
        SHADOW_TABLE_ROW2 +
        SHADOW_TABLE_ROW1
    ;

    public static void removeCustomStyleMarkersFromHtml(StringBuilder fullHtmlCodeBuilder) {
        for (TemplateColorGroup.ColorType colorType : TemplateColorGroup.ColorType.values()) {
            removeTemplateColorMarkerFromHtml(fullHtmlCodeBuilder, colorType.mBeginMarker, colorType.mEndMarker);
        }
        removeTemplateColorMarkerFromHtml(fullHtmlCodeBuilder, CUSTOM_COLOR_MARKER_BEGIN, COLOR_MARKER_END);
        removeTemplateColorMarkerFromHtml(fullHtmlCodeBuilder, GRADIENT_COLOR_MARKER_BEGIN, "-->");
        removeTemplateColorMarkerFromHtml(fullHtmlCodeBuilder, "/*shadowColor", "*/");
        Util.replaceStringBuilder(fullHtmlCodeBuilder, "/*font-definition-start*/", "");
        Util.replaceStringBuilder(fullHtmlCodeBuilder, "/*font-definition-end*/", "");

        Util.replaceStringBuilder(fullHtmlCodeBuilder, "/*hr-start*/", "");
        Util.replaceStringBuilder(fullHtmlCodeBuilder, "/*hr-end*/", "");

        Util.replaceStringBuilder(fullHtmlCodeBuilder, "data-fluid-content-box-shadow=\"0\"", "");
        Util.replaceStringBuilder(fullHtmlCodeBuilder, "data-fluid-content-box-shadow=\"1\"", "");
        Util.replaceStringBuilder(fullHtmlCodeBuilder, "<!--fluid-contentBox-shadowEnd-->", "");

        for (ColorAttribute colorAttribute : ColorAttribute.values()) {
            ContentTransformationUtil.removeDataAttribute(fullHtmlCodeBuilder, colorAttribute.mName);
        }
    }

    /**
     * After a deletion, the search restarts at the same index, where the following text has moved
     * up. If no end marker follows, the begin text stays and the search moves past it, so the loop
     * cannot stall on one spot.
     */
    private static void removeTemplateColorMarkerFromHtml(StringBuilder fullHtmlCodeBuilder, String beginIdMarker, String endMarker) {
        int styleStart = fullHtmlCodeBuilder.indexOf(beginIdMarker);
        while (styleStart > -1) {
            int styleEnd = fullHtmlCodeBuilder.indexOf(endMarker, styleStart);
            if (styleEnd > styleStart) {
                fullHtmlCodeBuilder.delete(styleStart, styleEnd + endMarker.length());
            }

            styleStart = fullHtmlCodeBuilder.indexOf(beginIdMarker, styleEnd > styleStart ? styleStart : styleStart + beginIdMarker.length());
        }
    }

    /**
     * Legacy lightness values: under LINE, markers with 60 or 68 keep 60, and the 76 marker is
     * what parseMainAreaBorderTypeFromHtml_old keys on.
     */
    @Deprecated
    private static final int FIRST_SHADOW_LINE_LIGHTNESS_VALUE_SIDES = 60;
    @Deprecated
    private static final int FIRST_SHADOW_LINE_LIGHTNESS_VALUE_CORNERS = 68;
    @Deprecated
    private static final int SECOND_SHADOW_LINE_LIGHTNESS_VALUE = 76;

    @Deprecated
    private static void applyShadowOrBorderStyle_old(@NotNull StringBuilder fullHtmlCodeBuilder,
                                                     @NotNull BorderType borderType,
                                                     @NotNull TreeMap<String, TemplateColorGroup> colorGroups,
                                                     @Nullable TreeMap<String, TemplateColor> customColors
    ) {
        int colorIdStart = fullHtmlCodeBuilder.indexOf(SHADOWCOLOR_MARKER_BEGIN);
        while (colorIdStart > -1) {
            int colorIdEnd = fullHtmlCodeBuilder.indexOf(COLOR_MARKER_END, colorIdStart);
            if (colorIdEnd > colorIdStart) {
                int nextColonPos = fullHtmlCodeBuilder.indexOf(":", colorIdStart);

                int lightness;
                if (borderType == BorderType.NONE) {
                    lightness = 100;
                }
                else {
                    try {
                        // The number is the text between the marker prefix and the first colon
                        // after it.
                        lightness = Integer.parseInt(fullHtmlCodeBuilder.substring(colorIdStart + SHADOWCOLOR_MARKER_BEGIN.length(), nextColonPos));

                        if (borderType == BorderType.LINE) {
                            if (lightness == FIRST_SHADOW_LINE_LIGHTNESS_VALUE_SIDES || lightness == FIRST_SHADOW_LINE_LIGHTNESS_VALUE_CORNERS) {
                                lightness = FIRST_SHADOW_LINE_LIGHTNESS_VALUE_SIDES;
                            } else {
                                lightness = 100;
                            }
                        }
                    }
                    catch (NumberFormatException e) {
                        lightness = 100;
                    }
                }

                String colorGroupId = getColorKeyFromName(fullHtmlCodeBuilder.substring(nextColonPos + 1, colorIdEnd));
                String colorValue;
                // The name is looked up in the color groups first, then in the custom colors.
                if (colorGroups.containsKey(colorGroupId)) {
                    colorValue = colorGroups.get(colorGroupId).getShadowedBackgroundColor(lightness);
                }
                else {
                    assert customColors != null;
                    colorValue = customColors.get(colorGroupId).getShadowedBackgroundColor(lightness);
                }
                fullHtmlCodeBuilder.replace(
                    colorIdEnd + COLOR_MARKER_END.length(),
                    colorIdEnd + COLOR_MARKER_END.length() + LENGTH_OF_HTML_COLOR_HEX_STRING,
                    colorValue
                );
            }

            // The search resumes past the begin text, and every edit above lies after it.
            colorIdStart = fullHtmlCodeBuilder.indexOf(SHADOWCOLOR_MARKER_BEGIN, colorIdStart + SHADOWCOLOR_MARKER_BEGIN.length());
        }
    }

    /**
     * Infers the border type from legacy colors around the marker with lightness 76, whose name
     * identifies the main area. If the 76 color differs from the main background, the result is
     * SHADOW; if it matches and the 60 color also equals the background, NONE; otherwise LINE.
     * Returns null when the 60 color or the background cannot be found.
     */
    @Deprecated
    @Nullable
    private static BorderType parseMainAreaBorderTypeFromHtml_old(@NotNull CharSequence fullHtmlCode) {
        String firstShadowLineColorSides = null;
        String secondShadowLineColor = null;
        String mainAreaBackgroundColor = null;

        int mainAreaShadowIdStart = Util.indexIn(fullHtmlCode, SHADOWCOLOR_MARKER_BEGIN + SECOND_SHADOW_LINE_LIGHTNESS_VALUE + ":");
        if (mainAreaShadowIdStart > -1) {
            int mainAreaShadowIdValueStart = mainAreaShadowIdStart + (SHADOWCOLOR_MARKER_BEGIN + SECOND_SHADOW_LINE_LIGHTNESS_VALUE + ":").length();
            int mainAreaShadowIdEnd = Util.indexIn(fullHtmlCode, COLOR_MARKER_END, mainAreaShadowIdValueStart);
            if (mainAreaShadowIdEnd > mainAreaShadowIdValueStart) {
                String mainAreaShadowId = fullHtmlCode.subSequence(mainAreaShadowIdValueStart, mainAreaShadowIdEnd).toString();
                // The 76 marker's value sits right after its end marker.
                secondShadowLineColor = fullHtmlCode.subSequence(mainAreaShadowIdEnd + COLOR_MARKER_END.length(), mainAreaShadowIdEnd + COLOR_MARKER_END.length() + LENGTH_OF_HTML_COLOR_HEX_STRING).toString();

                // Now get main area background color
                String mainAreaBackgroundMarker = TemplateColorGroup.ColorType.BACKGROUND.mBeginMarker + mainAreaShadowId + COLOR_MARKER_END;
                // The main area's background is read from its background comment marker when one
                // exists.
                int mainAreaBackgroundColorStart = Util.indexIn(fullHtmlCode, mainAreaBackgroundMarker);

                if (mainAreaBackgroundColorStart > -1) {
                    mainAreaBackgroundColor = fullHtmlCode.subSequence(mainAreaBackgroundColorStart + mainAreaBackgroundMarker.length(), mainAreaBackgroundColorStart + mainAreaBackgroundMarker.length() + LENGTH_OF_HTML_COLOR_HEX_STRING).toString();
                }
                else {
                    // Find the data-template-background-color attribute of the main area
                    String backgroundColorAttributeValue = ColorAttribute.BACKGROUND_COLOR.mName + "=\"" + mainAreaShadowId + "\"";

                    // Fallback when there is no comment marker: find the tag whose background
                    // attribute names the same group.
                    int ownerTagAttributeNameIndex = Util.indexIn(fullHtmlCode, backgroundColorAttributeValue);

                    if (ownerTagAttributeNameIndex > -1) {
                        ParsedHTMLTag ownerTag = ParsedHTMLTag.getTagAtPosition(fullHtmlCode, ownerTagAttributeNameIndex);
                        if (ownerTag != null) {
                            ParsedHTMLTag.ZTagAttributeValue stylesAttribute = ownerTag.getAttributeValue("style");
                            if (stylesAttribute != null) {
                                String backgroundColorStylePrefix = "background-color:";

                                int backgroundColorStylePropertyIndex = stylesAttribute.mValue.indexOf(backgroundColorStylePrefix);
                                if (backgroundColorStylePropertyIndex > -1) {
                                    int stylesColorValueStartIndex = backgroundColorStylePropertyIndex + backgroundColorStylePrefix.length();
                                    while (Character.isWhitespace(stylesAttribute.mValue.charAt(stylesColorValueStartIndex))) stylesColorValueStartIndex++;
                                    // Whitespace after background-color: is skipped before taking
                                    // seven characters.
                                    mainAreaBackgroundColor = stylesAttribute.mValue.substring(stylesColorValueStartIndex, stylesColorValueStartIndex + LENGTH_OF_HTML_COLOR_HEX_STRING);
                                }
                            }
                        }
                    }
                }

                // The 60 marker for the same name gives the first shadow line's color.
                String firstShadowLineMarker = SHADOWCOLOR_MARKER_BEGIN + FIRST_SHADOW_LINE_LIGHTNESS_VALUE_SIDES + ":" + mainAreaShadowId + COLOR_MARKER_END;
                int firstShadowLineMarkerStart = Util.indexIn(fullHtmlCode, firstShadowLineMarker);
                if (firstShadowLineMarkerStart > -1) {
                    int firstShadowLineColorStart = firstShadowLineMarkerStart + firstShadowLineMarker.length();
                    firstShadowLineColorSides = fullHtmlCode.subSequence(firstShadowLineColorStart, firstShadowLineColorStart + LENGTH_OF_HTML_COLOR_HEX_STRING).toString();
                }
            }
        }

        if (firstShadowLineColorSides != null && mainAreaBackgroundColor != null) {
            // The comparisons use equalsIgnoreCase, so letter case in hex digits does not matter.
            if (!mainAreaBackgroundColor.equalsIgnoreCase(secondShadowLineColor)) {
                return BorderType.SHADOW;
            }
            else if (firstShadowLineColorSides.equalsIgnoreCase(mainAreaBackgroundColor)) {
                return BorderType.NONE;
            }
            else {
                return BorderType.LINE;
            }
        }

        return null;
    }

}
