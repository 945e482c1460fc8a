/*
 * Holds an uploaded sharing icon as raw bytes, with its content type and pixel size. A width or
 * height of 0 means the size is unknown; the getters then decode the bytes through ServletUtil and
 * store both dimensions for later calls.
 */
package com.mitevik.lui.hubplugin.it019.model;

import com.mitevik.lib.servlet.ServletUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;

public class SocialSharingIcon implements Serializable {

    private byte [] mIconData;
    private String mIconContentType;
    private int mWidth;
    private int mHeight;
    private static final long serialVersionUID = 3467172325855831348L;

    public SocialSharingIcon(byte[] iconData,
            String iconContentType,
            int width,
            int height) {
        mIconData = iconData;
        mIconContentType = iconContentType;
        mWidth = width;
        mHeight = height;
    }

    public byte[] getIconData() {
        return mIconData;
    }

    /**
     * Replacing the data leaves the stored width and height unchanged.
     */
    public void setIconData(byte [] iconData) {
        mIconData = iconData;
    }

    public String getIconContentType() {
        return mIconContentType;
    }

    public void setIconContentType(String iconContentType) {
        mIconContentType = iconContentType;
    }

    public int getWidth() {
        // A zero width, as passed by a caller that does not know the size, triggers decoding of
        // the image bytes.
        if (mWidth == 0) {
            calcDimensions();
        }
        return mWidth;
    }

    public int getHeight() {
        // Decoding sets both fields at once, so after a call to getWidth this returns the stored
        // height without decoding again.
        if (mHeight == 0) {
            calcDimensions();
        }
        return mHeight;
    }

    /**
     * Sets both fields from a single decode. A read failure is rethrown as an Error, which callers
     * are not forced to catch.
     */
    private void calcDimensions() {
        try {
            BufferedImage iconImage = ServletUtil.readBufferedImage(
                    new ByteArrayInputStream(mIconData));
            mWidth = iconImage.getWidth();
            mHeight = iconImage.getHeight();
        }
        catch (IOException | ServletUtil.UnableToReadBufferedImageException ex) {
            throw new Error("Should not happen here");
        }
    }
}
