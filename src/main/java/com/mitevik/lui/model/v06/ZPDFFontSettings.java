package com.mitevik.lui.model.v06;

import java.io.Serializable;

/** This class holds the settings for the font usage for PDF auto attachments.
 * The font settings consist of two parts, a font type and a font family.
 * If the font type is DEFAULT_FONT then the font family is taken from the
 * AJAX DEFAULT font family.
 * If the font type is EMBEDDED_FONT then the font family is the embedded
 * font family attached to auto attachment part.
 * If the font type is AUTO then the font family is XFA font family attached
 * to auto attachment part.
 * In all cases the relevant font must be attached to the auto attachment part.
 *
 */
public class ZPDFFontSettings implements Serializable {

    /** The font type, one of DEFAULT_FONT, EMBEDDED_FONT or AUTO. */
    public enum FontType {
        /**
         * Java serialization writes enum constants by name, so renaming a constant breaks stored
         * settings while reordering does not.
         */
        DEFAULT_FONT, EMBEDDED_FONT, AUTO}

    /** The font type for this item. */
    public final FontType mFontType;
    /** The font family for this item. */
    public final String mFontFamily;

    /** Constructor.
     * @param fontType the font type for the item, DEFAULT_FONT, EMBEDDED_FONT or AUTO.
     * @param fontFamily the font family, only relevant for EMBEDDED_FONT, but set as null for
     * DEFAULT_FONT and AUTO.
     */
    public ZPDFFontSettings(FontType fontType, String fontFamily) {
        // Stored without checks. Per the class doc, the family matters only for EMBEDDED_FONT, and
        // null is passed for the other types.
        mFontType = fontType;
        mFontFamily = fontFamily;
    }
}
