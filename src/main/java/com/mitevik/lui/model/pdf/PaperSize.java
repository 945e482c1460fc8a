/*
 * Lists the supported PDF paper sizes, each with its PDF name, width and height in centimetres and
 * a resource key for its display text, and picks a default size from a locale's country.
 */
package com.mitevik.lui.model.pdf;

import java.util.Locale;
import java.util.ResourceBundle;

public enum PaperSize
{

    A4("A4", 21.0f, 29.7f, "app.pdf.paperSize.A4"),
    LETTER("letter", 21.59f, 27.94f, "app.pdf.paperSize.letter"),
    LEGAL("legal", 21.59f, 35.56f, "app.pdf.paperSize.legal"),
   ;

    public final String mPDFName;
    public final float mWidth;
    public final float mHeight;
    private final String mResourceKey;
    
    private PaperSize(String pdfName, float width, float height, String resourceKey)
    {
        mPDFName = pdfName;
        mWidth = width;
        mHeight = height;
        mResourceKey = resourceKey;
    }


    public String getDisplayText(ResourceBundle resources)
    {
        return resources.getString(mResourceKey);
    }


    public static PaperSize getDefault(Locale locale)
    {
        // Only US and Canadian locales get LETTER; a null locale, any other country, or a locale
        // with no country falls back to A4.
        if (locale != null && (locale.getCountry().equals(Locale.US.getCountry()) || locale.getCountry().equals(Locale.CANADA.getCountry())))
        {
            return LETTER;
        } else
        {
            return A4;
        }
    }

}
