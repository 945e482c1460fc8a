/*
 * Two-color gradient with a from color, a to color and a direction, for CSS-style gradients. It
 * calls TemplateColor's name-only constructor, so the inherited single value stays null unless
 * setValue is called. The gradient's colors live only in the from and to fields.
 */
package com.mitevik.lui.model;

/**
 * This class represents a CSS style gradient between two colors.
 */

public class TemplateColorGradient extends TemplateColor {

    /**
     * Sets the axis the gradient runs along: top to bottom or left to right.
     */
    public static enum GradientDir {
        TOP_BOTTOM,
        LEFT_RIGHT
    }

    private String mRGBValueFrom;
    private String mRGBValueTo;
    private GradientDir mDir;
    
    public TemplateColorGradient(String pName, String pRGBValueFrom, String pRGBValueTo, GradientDir pDir) {
        super(pName);
        mDir = pDir;
        mRGBValueFrom = pRGBValueFrom;
        mRGBValueTo = pRGBValueTo;
    }
    
    public String getFromColorValue() {
        return mRGBValueFrom;
    }
    
    public void setFromColorValue(String pRGBValue) {
        mRGBValueFrom = pRGBValue;
    }

    public String getToColorValue() {
        return mRGBValueTo;
    }
    
    public void setToColorValue(String pRGBValue) {
        mRGBValueTo = pRGBValue;
    }
    
    public GradientDir getDir() {
        return mDir;
    }
    
}
