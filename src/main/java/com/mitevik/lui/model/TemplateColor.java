/*
 * Named template color that holds an RGB string such as "#RRGGBB" and works out a contrasting
 * color and darker shades from it. Subclasses that use the protected name-only constructor leave
 * the stored value null and keep their colors in their own fields.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.gui.GUIUtil;

import java.awt.Color;

/**
 * This class represents a named template color.
 */

public class TemplateColor {

    public final String mName;
    private String mRGBValue;

    /**
     * For subclasses that keep their color values elsewhere.
     */
    protected TemplateColor(String pName) {
        mName = pName;
    }

    public TemplateColor(String pName, String pRGBValue) {
        mName = pName;
        mRGBValue = pRGBValue;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mRGBValue;
    }

    public void setValue(String pRGBValue) {
        mRGBValue = pRGBValue;
    }

    public String getContrastingColor() {
        return GUIUtil.getContrastingColor(mRGBValue);
    }

    public String getShadowedBackgroundColor(int pLightness) {
        return getShadowedBackgroundColor(pLightness, mRGBValue);
    }

    /**
     * pLightness is a percentage: above 100 throws, 100 returns the input unchanged, 0 returns
     * black, and any other value scales each channel and truncates it. For example, "#80C0FF" at
     * 50 gives 128*50/100=64 ("40"), 96 ("60") and 127 ("7f"), so the result is "#40607f".
     */
    public static String getShadowedBackgroundColor(int pLightness, String pRGBValue) {
        if (pLightness > 100)
            throw new IllegalArgumentException("Illegal lightness percentage: " + pLightness);

        if (pLightness == 100)
            return pRGBValue;

        if (pLightness == 0)
            return "#000000";

        // substring(1) drops the leading '#' and the rest is parsed as hex, so the input must be
        // "#" followed by hex digits.
        Color backgroundColor = new Color(Integer.parseInt(pRGBValue.substring(1), 16));

        StringBuilder newColor = new StringBuilder("#");
        String newRed = Integer.toHexString(backgroundColor.getRed() * pLightness / 100);
        // toHexString drops leading zeros, so a padding zero keeps each channel two digits wide,
        // e.g. 5 becomes "05" and not "5".
        if (newRed.length() == 1)
            newColor.append('0');
        newColor.append(newRed);
        String newGreen = Integer.toHexString(backgroundColor.getGreen() * pLightness / 100);
        if (newGreen.length() == 1)
            newColor.append('0');
        newColor.append(newGreen);
        String newBlue = Integer.toHexString(backgroundColor.getBlue() * pLightness / 100);
        if (newBlue.length() == 1)
            newColor.append('0');
        newColor.append(newBlue);
        return newColor.toString();
    }

}
