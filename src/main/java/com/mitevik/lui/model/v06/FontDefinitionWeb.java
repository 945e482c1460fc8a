/*
 * Extends the font definition with a URL, kept alongside the name, CSS family and fallback. The
 * first three go unchanged to the superclass constructor, and the URL is stored and returned
 * exactly as given.
 */
package com.mitevik.lui.model.v06;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;

public class FontDefinitionWeb
    extends FontDefinition
    {
    private static final long serialVersionUID = 3539829539747567998L;

    /**
     * Set once by the constructor and never changed here.
     */
    @NotNull
    private String        mFontURL;

    /**
     * Create a new FontDefinitionWeb instance.
     *
     * @param fontName
     * @param cssFontFamily
     * @param fallback
     * @param fontURL
     */
    public FontDefinitionWeb(
            @NotNull String fontName,
            @Nullable String cssFontFamily,
            @NotNull FontDefinition.Fallback fallback,
            @NotNull String fontURL)
        {
        super(fontName, cssFontFamily, fallback);
        this.mFontURL = fontURL;
        }

    /**
     * @return the fontURL
     */
    public @NotNull String getFontURL()
        {
        return mFontURL;
        }
    }
