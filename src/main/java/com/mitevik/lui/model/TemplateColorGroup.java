/*
 * Named group of up to three colors (text, background and link), kept in an EnumMap keyed by
 * ColorType, plus a flag that says whether the background may be transparent. The constructor
 * fills in only one type, and the others stay null until they are set. The base class's single
 * value is never set here. Shading and contrast are therefore worked out from the map's entries
 * instead.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.gui.GUIUtil;

import java.util.EnumMap;

/**
 * This class represents a group of text, background and link colors.
 */

public class TemplateColorGroup extends TemplateColor {

    /**
     * Each type carries its property name, comment markers built from that name, an inline CSS
     * name, a script style name and an AdvancedTemplateStyles attribute. LINK has no inline name,
     * script name or attribute, so all three are null.
     */
    public enum ColorType {
        TEXT        ("textColor",       "color",            "color",            AdvancedTemplateStyles.ColorAttribute.TEXT_COLOR),
        BACKGROUND  ("backgroundColor", "background-color", "backgroundColor",  AdvancedTemplateStyles.ColorAttribute.BACKGROUND_COLOR),
        LINK        ("linkColor",       null,               null,               null);

        public final String mProperty;
        public final String mBeginMarker;
        public final String mEndMarker;
        public final String mInlineStyleName;
        public final String mScriptStyleName;
        public final AdvancedTemplateStyles.ColorAttribute mColorAttribute;

        private ColorType(String pProperty, String pInlineName, String pScriptStyleName, 
        		AdvancedTemplateStyles.ColorAttribute pColorAttribute) {
            mProperty = pProperty;
            mBeginMarker = "/*" + pProperty + ":";
            mEndMarker = "*/";
            mInlineStyleName = pInlineName;
            mScriptStyleName = pScriptStyleName;
            mColorAttribute = pColorAttribute;
        }
        
    }

    /**
     * The map is public, so callers can change it directly. An EnumMap iterates in declaration
     * order: TEXT, BACKGROUND, then LINK.
     */
    public EnumMap<ColorType, String> mRGBValues = new EnumMap<ColorType, String>(ColorType.class);
    public boolean mAllowsTransparentBackground;

    public TemplateColorGroup(String pName, ColorType pColorType, String pRGBValue, boolean pAllowsTransparentBackground) {
        super(pName);
        mRGBValues.put(pColorType, pRGBValue);
        mAllowsTransparentBackground = pAllowsTransparentBackground;
    }

    public void setRGBValue(ColorType pColorType, String pRGBValue) {
        mRGBValues.put(pColorType, pRGBValue);
    }

    public void setAllowsTransparentBackground(boolean pAllowsTransparentBackground) {
        mAllowsTransparentBackground = pAllowsTransparentBackground;
    }

    /**
     * Returns null for any type that has not yet been given a value.
     */
    public String getRGBValue(ColorType pColorType) {
        return mRGBValues.get(pColorType);
    }

    public String getTextColorValue() {
        return mRGBValues.get(ColorType.TEXT);
    }
    
    public void setTextColorValue(String pRGBValue) {
        setRGBValue(ColorType.TEXT, pRGBValue);
    }

    public String getBackgroundColorValue() {
        return mRGBValues.get(ColorType.BACKGROUND);
    }
    
    public void setBackgroundColorValue(String pRGBValue) {
        setRGBValue(ColorType.BACKGROUND, pRGBValue);
    }

    public String getLinkColorValue() {
        return mRGBValues.get(ColorType.LINK);
    }
    
    public void setLinkColorValue(String pRGBValue) {
        setRGBValue(ColorType.LINK, pRGBValue);
    }

    /**
     * Works from the TEXT entry, which is null if it was never set; the other two contrasting
     * getters work the same way for their own types.
     */
    public String getContrastingTextColor() {
        return GUIUtil.getContrastingColor(mRGBValues.get(ColorType.TEXT));
    }
    
    public String getContrastingBackgroundColor() {
        return GUIUtil.getContrastingColor(mRGBValues.get(ColorType.BACKGROUND));
    }
    
    public String getContrastingLinkColor() {
        return GUIUtil.getContrastingColor(mRGBValues.get(ColorType.LINK));
    }

    public boolean allowsTransparentBackground() {
        return mAllowsTransparentBackground;
    }

    /**
     * Overrides the base version so that the BACKGROUND entry is darkened instead of the unused
     * single value. Lightness above 100 still throws, as in the static helper.
     */
    @Override
    public String getShadowedBackgroundColor(int pLightness) {
        return getShadowedBackgroundColor(pLightness, mRGBValues.get(ColorType.BACKGROUND));
    }

}
