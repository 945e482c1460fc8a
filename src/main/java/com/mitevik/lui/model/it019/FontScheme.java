/*
 * Fixed set of fonts, each constant wrapping one FontDefinition built from a family name, a quoted
 * list of further family names (null for COMIC_SANS_MS) and a FontDefinition.Fallback.
 * getAsBaseFont turns the definition's CSS font-family into a ZFontInfo at one fixed size.
 * getAsWebFont exposes the definition only when it is a FontDefinitionWeb, which among these
 * constants holds just for MONTSERRAT.
 */
package com.mitevik.lui.model.it019;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.model.v06.FontDefinition;
import com.mitevik.lui.model.v06.FontDefinitionWeb;
import com.mitevik.lui.model.v06.ZFontInfo;

@Deprecated
public enum FontScheme {
  ARIAL(new FontDefinition("Arial", "'Helvetica'", FontDefinition.Fallback.SANS_SERIF)),
  CALIBRI(new FontDefinition("Calibri", "'Helvetica'", FontDefinition.Fallback.SANS_SERIF)),
  COMIC_SANS_MS(new FontDefinition("Comic Sans MS", null, FontDefinition.Fallback.SANS_SERIF)),
  COURIER_NEW(new FontDefinition("Courier New", "'Courier'", FontDefinition.Fallback.MONOSPACE)),
  MONTSERRAT(new FontDefinitionWeb("Montserrat", "'Segoe UI','Helvetica'", FontDefinition.Fallback.SANS_SERIF,
    "https://fonts.googleapis.com/css?family=Montserrat&display=swap")),
  SEGOE(new FontDefinition("Segoe UI", "'Helvetica'", FontDefinition.Fallback.SANS_SERIF)),
  TAHOMA(new FontDefinition("Tahoma", "'Helvetica'", FontDefinition.Fallback.SANS_SERIF)),
  TIMES_NEW_ROMAN(new FontDefinition("Times New Roman", "'Times'", FontDefinition.Fallback.SERIF)),
  VERDANA(new FontDefinition("Verdana", "'Helvetica'", FontDefinition.Fallback.SANS_SERIF)),
  ;

  private final FontDefinition mFont;

  /**
   * Every font returned by getAsBaseFont uses this size, whatever the constant.
   */
  private static final int FONT_SIZE = 12;

  FontScheme(FontDefinition pFont) {
    mFont = pFont;
  }

  @NotNull
  public ZFontInfo getAsBaseFont() {
    return new ZFontInfo(mFont.getCssFontFamily(), FONT_SIZE);
  }

  /**
   *
   * @return The FontDefinitionWeb if this is a web font or null if not
   */
  @Nullable
  public FontDefinitionWeb getAsWebFont() {
    // Only MONTSERRAT's definition is a web font; the others return null, so callers must check
    // before using it.
    if (mFont instanceof FontDefinitionWeb) {
      return (FontDefinitionWeb)mFont;
    }
    return null;
  }
}
