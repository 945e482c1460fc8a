/*
 * Builds the CSS for the subscriber website layout from a set of page colors and a page font.
 * getCss wraps the text from getStyles in a style element. getStyles writes a fixed rule set in
 * which each color-bearing selector carries tokens such as {fg0} or {bg9}, then swaps each token
 * either for nothing or for an indicator tag. StyleSheetColor ties each color role to a getter on
 * PageStyleColors, and its ordinal is both the token number and the index into the two tag arrays
 * that static blocks fill when the class loads.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.model.it019.PageStyleColors;
import com.mitevik.lui.model.v06.ZFontInfo;

import java.util.function.Function;

/**
 * Builds the style definitions for the subscriber website layout from the page colors and font.
 */
public class CustomizableStyleSheet {

   /**
    * Every member is static, so the constructor is private to keep the class from being
    * instantiated.
    */
   private CustomizableStyleSheet() {

   }

   /**
    * Returns a complete style definition block (including the surrounding opening and closing tags)
    */
   public static String getCss(@NotNull PageStyleColors pageStyleColors, @NotNull ZFontInfo pageFont) {
      // Passes no element id and no indicator tags, so the result is a bare style element whose
      // selectors are plain CSS.
      return getCss(pageStyleColors, pageFont, null, false);
   }

   /**
    * Returns a complete style definition block (including the surrounding opening and closing tags)
    */
   public static String getCss(
      @NotNull PageStyleColors pageStyleColors, @NotNull ZFontInfo pageFont,
      @Nullable String optionalStyleElementID, boolean include_color_indicator_tags) {

      // With a null id the opening tag is "<style type='text/css'>"; with "main" it becomes
      // "<style id = 'main' type='text/css'>". The id is placed into the tag exactly as given.
      return "<style "

         + (optionalStyleElementID == null ? "" : "id = '" + optionalStyleElementID + "' ")
         + "type='text/css'>\n"
         + getStyles(pageStyleColors, pageFont, include_color_indicator_tags)
         + "\n"
         + "</style>";
   }

   /**
    * Returns style declarations without surrounding opening and closing tags
    */
   public static String getStyles(
      @NotNull PageStyleColors pageStyleColors, @NotNull ZFontInfo pageFont,
      boolean include_color_indicator_tags) {

      // Each color token sits right before the " {" of a rule, so a replacement tag lands at the
      // end of that rule's selector list. The header rule is inverted: its text takes the primary
      // background color and its background takes the heading color. Some rules call mColorGetter
      // and others call the PageStyleColors getter directly; both give the same value for the same
      // role. Disabled controls and fixed borders use literal colors and carry no tokens, so no
      // indicator tag is emitted for them.
      String result =

         "/*******************************************************************************\n"
            + "* The declarations in this file are used for LISTSERV Maestro's subscriber\n"
            + "* website layout. Future versions may provide different style declarations\n"
            + "* and/or additional classes that are currently not listed in this file.\n"
            + "* Example Corp may remove some of these declarations in the future version without\n"
            + "* further notice.\n"
            + "********************************************************************************/\n"
            + "html {\n"
            // Prevent font size effects on some mobile systems
            + "\t-webkit-text-size-adjust: none;\n"
            + "\t-moz-text-size-adjust: none;\n"
            + "\t-ms-text-size-adjust: none;\n"
            + "}\n"
            + "\n"
            + "/* Default font size and family */\n"
            + "html,\n"
            + "body {\n"
            + "\tfont-size: " + pageFont.mSize + "pt;\n"
            + "\tfont-family: " + pageFont.mFamily + ";\n"
            + "}\n"
            + "\n"
            + "/* Default link decoration */\n"
            + "a {\n"
            + "\ttext-decoration: none;\n"
            + "}\n"
            + "a:hover {\n"
            + "\ttext-decoration: underline;\n"
            + "}\n"
            + "\n"
            + "/* Labels get the 'click here' pointer */\n"
            + "label {\n"
            + "\tcursor: pointer;\n"
            + "}\n"
            + "\n"
            + "/* Top-most page header colors */\n"
            + ".mitevik_lma_header{fg" + StyleSheetColor.PRIMARY_BACKGROUND.ordinal() + "}{bg" + StyleSheetColor.HEADING.ordinal() + "} {\n"
            + "\tcolor: " + StyleSheetColor.PRIMARY_BACKGROUND.mColorGetter.apply(pageStyleColors) + ";\n"
            + "\tbackground-color: " + StyleSheetColor.HEADING.mColorGetter.apply(pageStyleColors) + ";\n"
            + "}\n"
            + "\n"
            + "/* Main Area: Text/Background/Link colors */\n"
            + ".mitevik_lma_primaryBackground{bg" + StyleSheetColor.PRIMARY_BACKGROUND.ordinal() + "}{fg" + StyleSheetColor.TEXT_ON_PRIMARY_BACKGROUND.ordinal() + "} {\n"
            + "\tbackground-color: " + pageStyleColors.getPrimaryBackgroundColor() + ";\n"
            + "\tcolor: " + pageStyleColors.getTextColor() + ";\n"
            + "}\n"
            + ".mitevik_lma_primaryBackground a{fg" + StyleSheetColor.LINK_ON_PRIMARY_BACKGROUND.ordinal() + "} {\n"
            + "\tcolor: " + pageStyleColors.getLinkColor() + ";\n"
            + "}\n"
            + "\n"
            + "/* Surrounding Area: Text/Background/Link colors */\n"
            + ".mitevik_lma_secondaryBackground{bg" + StyleSheetColor.SECONDARY_BACKGROUND.ordinal() + "}{fg" + StyleSheetColor.TEXT_ON_SECONDARY_BACKGROUND.ordinal() + "} {\n"
            + "\tbackground-color: " + pageStyleColors.getSecondaryBackgroundColor() + ";\n"
            + "\tcolor: " + pageStyleColors.getTextOnSecondaryBackgroundColor() + ";\n"
            + "}\n"
            + ".mitevik_lma_secondaryBackground a{fg" + StyleSheetColor.LINK_ON_SECONDARY_BACKGROUND.ordinal() + "} {\n"
            + "\tcolor: " + pageStyleColors.getLinkOnSecondaryBackgroundColor() + ";\n"
            + "}\n"
            + "\n"
            + "/* Emphasized Section: Text/Background/Link colors */\n"
            + ".mitevik_lma_emphasisBackground{bg" + StyleSheetColor.EMPHASIZED_BACKGROUND.ordinal() + "}{fg" + StyleSheetColor.TEXT_ON_EMPHASIZED_BACKGROUND.ordinal() + "} {\n"
            + "\tbackground-color: " + pageStyleColors.getEmphasizedBackgroundColor() + ";\n"
            + "\tcolor: " + pageStyleColors.getTextOnEmphasizedBackgroundColor() + ";\n"
            + "}\n"
            + ".mitevik_lma_emphasisBackground a{fg" + StyleSheetColor.LINK_ON_EMPHASIZED_BACKGROUND.ordinal() + "} {\n"
            + "\tcolor: " + pageStyleColors.getLinkOnEmphasizedBackgroundColor() + ";\n"
            + "}\n"
            + "\n"
            + "/* Page heading */\n"
            + ".mitevik_lma_subscriberPageHeader{fg" + StyleSheetColor.HEADING.ordinal() + "} {\n"
            + "\tcolor: " + pageStyleColors.getHeadingColor() + ";\n"
            + "\tfont-size: " + (int)Math.round(pageFont.mSize * H1_FONT_SIZE_FACTOR) + "pt;\n"
            + "\tfont-weight: bold;\n"
            + "}\n"
            + "\n"
            + "/* Error messages: Custom error color */\n"
            + ".mitevik_lma_error{fg" + StyleSheetColor.ERROR.ordinal() + "} {\n"
            + "\tcolor: " + pageStyleColors.getErrorColor() + ";\n"
            + "}\n"
            + "\n"
            + "/* Input Controls: Default, focus and disabled */\n"
            + "select,\n"
            + "textarea,\n"
            + "input[type='text'],\n"
            + "input[type='email'],\n"
            + "input[type='number'],\n"
            + "input[type='password']{bg" + StyleSheetColor.PRIMARY_BACKGROUND.ordinal() + "}{fg" + StyleSheetColor.TEXT_ON_PRIMARY_BACKGROUND.ordinal() + "} {\n"
            + "\tcolor: " + pageStyleColors.getTextColor() + ";\n"
            + "\tbackground-color: " + pageStyleColors.getPrimaryBackgroundColor() + ";\n"
            + "\tfont-size: inherit;\n"
            + "\tfont-weight: inherit;\n"
            + "\tfont-family: inherit;\n"
            + "\tpadding: 0.3rem;\n"
            + "\tborder-radius: 2px;\n"
            + "\tbox-sizing: border-box;\n"
            + "\twidth: 100%;\n"
            + "\tborder: 1px solid #D0D0D0;\n"
            + "\ttransition: all 200ms ease-out;\n"
            + ";\n"
            + "}\n"
            + "\n"
            + "select:focus,\n"
            + "textarea:focus,\n"
            + "input[type='text']:focus,\n"
            + "input[type='email']:focus,\n"
            + "input[type='number']:focus,\n"
            + "input[type='password']:focus{bg" + StyleSheetColor.PRIMARY_BACKGROUND.ordinal() + "} {\n"
            + "\tbackground-color: " + pageStyleColors.getPrimaryBackgroundColor() + ";\n"
            + "\tborder: 1px solid #086ACC;\n"
            + "\tbox-shadow: 0 0 2px 0 #086ACC;\n"
            + "\toutline: none;\n"
            + "}\n"
            + "\n"
            + "select:disabled,\n"
            + "textarea:disabled,\n"
            + "input[type='text']:disabled,\n"
            + "input[type='email']:disabled,\n"
            + "input[type='number']:disabled,\n"
            + "input[type='password']:disabled {\n"
            + "\tcolor: #AEB6C4;\n"
            + "\tborder-color: #CCCCCC;\n"
            + "}\n"
            + "\n"
            + "/* Buttons: Default, hover, focus, active and disabled */\n"
            + "button,\n"
            + "input[type='button'],\n"
            + "input[type='submit'],\n"
            + "input[type='reset']{fg" + StyleSheetColor.TEXT_ON_BUTTON_BACKGROUND.ordinal() + "}{bg" + StyleSheetColor.BUTTON_BACKGROUND.ordinal() + "} {\n"
            + "\tcolor: " + StyleSheetColor.TEXT_ON_BUTTON_BACKGROUND.mColorGetter.apply(pageStyleColors) + ";\n"
            + "\tbackground-color: " + StyleSheetColor.BUTTON_BACKGROUND.mColorGetter.apply(pageStyleColors) + ";\n"
            + "\tfont-size: 1.2rem;\n"
            + "\tfont-weight: bold;\n"
            + "\tfont-family: inherit;\n"
            + "\ttext-align: center;\n"
            + "\twhite-space: normal;\n"
            + "\tborder: none;\n"
            + "\tborder-radius: 2px;\n"
            + "\tbox-shadow: 0 2px 2px 0 rgba(0,0,0,0.14), 0 1px 5px 0 rgba(0,0,0,0.12), 0 3px 1px -2px rgba(0,0,0,0.2);\n"
            + "\tbox-sizing: border-box;\n"
            + "\tpadding: 0.45rem 2em;\n"
            + "\tcursor: pointer;\n"
            + "\toutline: 0;\n"
            + "\ttransition: background-color 200ms ease-out;\n"
            + "\t-webkit-appearance: none;\n"
            + "}\n"
            + "button:hover,\n"
            + "input[type='button']:hover,\n"
            + "input[type='submit']:hover,\n"
            + "input[type='reset']:hover {\n"
            + "\tbox-shadow: 0 3px 3px 0 rgba(0,0,0,0.14), 0 1px 7px 0 rgba(0,0,0,0.12), 0 3px 1px -1px rgba(0,0,0,0.2);\n"
            + "\tfilter: brightness(110%);\n"
            + "}\n"
            + "button:focus,\n"
            + "input[type='button']:focus,\n"
            + "input[type='submit']:focus,\n"
            + "input[type='reset']:focus{bg" + StyleSheetColor.PRIMARY_BACKGROUND.ordinal() + "} {\n"
            + "\tbox-shadow: inset 0 0 0 1px, 0 2px 2px 0 rgba(0,0,0,0.14), 0 1px 5px 0 rgba(0,0,0,0.12), 0 3px 1px -2px rgba(0,0,0,0.2);\n"
            + "}\n"
            + "button:hover:focus,\n"
            + "input[type='button']:hover:focus,\n"
            + "input[type='submit']:hover:focus,\n"
            + "input[type='reset']:hover:focus{bg" + StyleSheetColor.PRIMARY_BACKGROUND.ordinal() + "} {\n"
            + "\tbox-shadow: inset 0 0 0 1px, 0 3px 3px 0 rgba(0,0,0,0.14), 0 1px 7px 0 rgba(0,0,0,0.12), 0 3px 1px -1px rgba(0,0,0,0.2);\n"
            + "}\n"
            + "button:active,\n"
            + "input[type='button']:active,\n"
            + "input[type='submit']:active,\n"
            + "input[type='reset']:active {\n"
            + "\ttransition: none;\n"
            + "}\n"
            + "button:disabled,\n"
            + "input[type='button']:disabled,\n"
            + "input[type='submit']:disabled,\n"
            + "input[type='reset']:disabled {\n"
            + "\tfont-weight: normal;\n"
            + "\tcursor: default;\n"
            + "\tbackground-color: #CCCCCC;\n"
            + "\tbox-shadow: none;\n"
            + "}\n"
            + "\n"
            + "/* Color and font weight for 'Cancel' and 'Back' buttons, should be visually weaker than the standard buttons */\n"
            + "button.mitevik_lma_utilityButton,\n"
            + "input.mitevik_lma_utilityButton{fg" + StyleSheetColor.TEXT_ON_UTILITY_BUTTON_BACKGROUND.ordinal() + "}{bg" + StyleSheetColor.UTILITY_BUTTON_BACKGROUND.ordinal() + "} {\n"
            + "\tcolor: " + StyleSheetColor.TEXT_ON_UTILITY_BUTTON_BACKGROUND.mColorGetter.apply(pageStyleColors) + ";\n"
            + "\tfont-weight: normal;\n"
            + "\tbackground-color: " + StyleSheetColor.UTILITY_BUTTON_BACKGROUND.mColorGetter.apply(pageStyleColors) + ";\n"
            + "}\n"
            + "\n"
            + "/* Form tags are wrapped dynamically around submit buttons, avoid that those are rendered as block-level */\n"
            + "form {\n"
            + "\tdisplay:inline;\n"
            + "}\n"
            + "\n"
            + "/* Placeholder text inside of input fields (versions for various browsers) */\n"
            + "::placeholder {\n"
            + "\tfont-style:italic;\n"
            + "}\n"
            + "::-webkit-input-placeholder {\n"
            + "\tfont-style:italic;\n"
            + "}\n"
            + ":-moz-placeholder,\n"
            + "::-moz-placeholder {\n"
            + "\tfont-style:italic;\n"
            + "}\n"
            + ":-ms-input-placeholder,\n"
            + "::-ms-input-placeholder {\n"
            + "\tfont-style:italic;\n"
            + "}\n"
            + "\n"
            + "/* Browser quirks */\n"
            + "input[type='number'] {\n"
            // Avoid Firefox's spinbox on number input fields
            + "\t-moz-appearance: textfield;\n"
            + "}\n"
            + "input::-webkit-outer-spin-button,\n"
            + "input::-webkit-inner-spin-button {\n"
            // Avoid the WebKit spinbox on number input fields
            + "\t-webkit-appearance: none;\n"
            + "}\n"
            + "\n"
            + ".mitevik_lma_maestroFakeLink{fg" + StyleSheetColor.LINK_ON_PRIMARY_BACKGROUND.ordinal() + "} {\n"
            + "\ttext-decoration:underline;\n"
            + "\tcolor: " + pageStyleColors.getLinkColor() + ";\n"
            + "\tbackground-color: transparent;\n"
            + "\tpadding:0;\n"
            + "\tborder:0;\n"
            + "\toverflow:visible;\n"
            + "\tcursor:pointer;\n"
            + "}\n"
            + "\n"
            + ".mitevik_lma_disabledEditField {\n"
            + "\tbackground-color: #CCCCCC;\n"
            + "}\n";

      // Replace the color tokens by the indicator tags, or drop them
      for (StyleSheetColor stylesheet_color : StyleSheetColor.values()) {
         // Each token includes its closing brace, so {fg1} cannot match the start of {fg14}.
         // Without indicator tags a token becomes empty and only the plain selector remains. With
         // tags, ".mitevik_lma_header{fg0}{bg9} {" ends up as ".mitevik_lma_header,
         // -mitevik-fg-primary_background, -mitevik-bg-heading {".
         result = result.replace(
            "{fg" + stylesheet_color.ordinal() + "}",
            !include_color_indicator_tags ? "" : FG_COLOR_INDICATOR_TAGS[stylesheet_color.ordinal()]
            );
      }

      // Background tokens get a second pass with the same rule as foreground tokens. The {fg and
      // {bg prefixes never overlap, so the two loops could run in either order with the same
      // result.
      for (StyleSheetColor stylesheet_color : StyleSheetColor.values()) {
         // "{bg0}" appears on the input, input focus and button focus rules as well as the main
         // area, so one replace call handles all of these occurrences at once.
         result = result.replace(
            "{bg" + stylesheet_color.ordinal() + "}",
            !include_color_indicator_tags ? "" : BG_COLOR_INDICATOR_TAGS[stylesheet_color.ordinal()]
            );
      }

      // Every token in the text uses an ordinal from 0 to 14, so after both loops no {fgN} or
      // {bgN} remains, and braces that open real rules, such as "html {", never match a token.
      return result;
   }

   /**
    * Indexed by StyleSheetColor ordinal and filled in the static block below. The leading comma
    * turns the tag into an extra selector appended to the selector list, so HEADING gives ",
    * -mitevik-fg-heading".
    */
   public static final String[] FG_COLOR_INDICATOR_TAGS = new String[StyleSheetColor.values().length];

   static {
      // Runs when the class is initialized, so the array is full before any caller can reach
      // getStyles.
      for (StyleSheetColor stylesheet_color : StyleSheetColor.values()) {
         // The tag uses the enum name lowercased, so BUTTON_BACKGROUND gives ",
         // -mitevik-fg-button_background". Renaming a constant changes the tag emitted for it.
         FG_COLOR_INDICATOR_TAGS[stylesheet_color.ordinal()] = ", -mitevik-fg-" + stylesheet_color.toString().toLowerCase();
      }
   }

   /**
    * Same layout as the foreground tags but with the -mitevik-bg- prefix, so ERROR gives ",
    * -mitevik-bg-error".
    */
   public static final String[] BG_COLOR_INDICATOR_TAGS = new String[StyleSheetColor.values().length];

   static {
      // Fills the background tags when the class loads, in the same order and with the same
      // indexes as the foreground tags.
      for (StyleSheetColor stylesheet_color : StyleSheetColor.values()) {
         // TEXT_ON_BUTTON_BACKGROUND gives ", -mitevik-bg-text_on_button_background" and sits at
         // index 11.
         BG_COLOR_INDICATOR_TAGS[stylesheet_color.ordinal()] = ", -mitevik-bg-" + stylesheet_color.toString().toLowerCase();
      }
   }

   /**
    * Lists the color roles of the page palette. Declaration order sets the ordinals and therefore
    * the token numbers and tag indexes. Tokens and lookups both call ordinal(), so a reorder
    * renumbers them together and the output stays consistent.
    */
   public enum StyleSheetColor {
      /**
       * Ordinal 0 is used as the background of the main area, the input fields and their focus
       * state. It is also the text color of the top-most header.
       */
      PRIMARY_BACKGROUND(
         PageStyleColors::getPrimaryBackgroundColor,
         "primaryBackgroundColor",
         "hosted/customization/customizedTemplateColorSchemePanel.title.mainArea"
         ),

      /**
       * Ordinal 1 colors the text in the main area and in the input controls.
       */
      TEXT_ON_PRIMARY_BACKGROUND(
         PageStyleColors::getTextColor,
         "textColor",
         "hosted/customization/customizedTemplateColorSchemePanel.title.textOnMain"
         ),

      // Used as main area's link color
      LINK_ON_PRIMARY_BACKGROUND(
         PageStyleColors::getLinkColor,
         "linkColor",
         "hosted/customization/customizedTemplateColorSchemePanel.title.linkOnMain"
         ),

      /**
       * Ordinal 3 is the background of the mitevik_lma_secondaryBackground class.
       */
      SECONDARY_BACKGROUND(
         PageStyleColors::getSecondaryBackgroundColor,
         "secondaryBackgroundColor",
         "hosted/customization/customizedTemplateColorSchemePanel.title.surroundingArea"
         ),

      /**
       * Ordinal 4 colors the plain text inside the surrounding area.
       */
      TEXT_ON_SECONDARY_BACKGROUND(
         PageStyleColors::getTextOnSecondaryBackgroundColor,
         "textOnSecondaryBackgroundColor",
         "hosted/customization/customizedTemplateColorSchemePanel.title.textOnSurrounding"
         ),

      /**
       * Ordinal 5 applies only to links nested in the surrounding area.
       */
      LINK_ON_SECONDARY_BACKGROUND(
         PageStyleColors::getLinkOnSecondaryBackgroundColor,
         "linkOnSecondaryBackgroundColor",
         "hosted/customization/customizedTemplateColorSchemePanel.title.linkOnSurrounding"
         ),

      /**
       * Ordinal 6 is the background of the mitevik_lma_emphasisBackground class.
       */
      EMPHASIZED_BACKGROUND(
         PageStyleColors::getEmphasizedBackgroundColor,
         "emphasizedBackgroundColor",
         "hosted/customization/customizedTemplateColorSchemePanel.title.emphasis"
         ),

      /**
       * Ordinal 7 colors the text inside the emphasized section.
       */
      TEXT_ON_EMPHASIZED_BACKGROUND(
         PageStyleColors::getTextOnEmphasizedBackgroundColor,
         "textOnEmphasizedBackgroundColor",
         "hosted/customization/customizedTemplateColorSchemePanel.title.textOnEmphasis"
         ),

      /**
       * Ordinal 8 applies only to links nested in the emphasized section.
       */
      LINK_ON_EMPHASIZED_BACKGROUND(
         PageStyleColors::getLinkOnEmphasizedBackgroundColor,
         "linkOnEmphasizedBackgroundColor",
         "hosted/customization/customizedTemplateColorSchemePanel.title.linkOnEmphasis"
         ),

      /**
       * Ordinal 9 serves two rules: it is the header background and the text color of the page
       * heading.
       */
      HEADING(
         PageStyleColors::getHeadingColor,
         "headingColor",
         "hosted/customization/customizedTemplateColorSchemePanel.title.headings"
         ),

      /**
       * Ordinal 10 is the background of the standard buttons and of the button, submit and reset
       * inputs.
       */
      BUTTON_BACKGROUND(
         PageStyleColors::getButtonBackgroundColor,
         "buttonBackgroundColor",
         "hosted/customization/customizedTemplateColorSchemePanel.title.buttonBackground"
         ),

      /**
       * Ordinal 11 colors the labels of the standard buttons.
       */
      TEXT_ON_BUTTON_BACKGROUND(
         PageStyleColors::getTextOnButtonColor,
         "textOnButtonColor",
         "hosted/customization/customizedTemplateColorSchemePanel.title.textOnButton"
         ),

      /**
       * Ordinal 12 is the background of buttons and inputs that carry the
       * mitevik_lma_utilityButton class.
       */
      UTILITY_BUTTON_BACKGROUND(
         PageStyleColors::getUtilityButtonBackgroundColor,
         "utilityButtonBackgroundColor",
         "hosted/customization/customizedTemplateColorSchemePanel.title.utilityButtonBackground"
         ),

      /**
       * Ordinal 13 colors the labels of the utility buttons.
       */
      TEXT_ON_UTILITY_BUTTON_BACKGROUND(
         PageStyleColors::getTextOnUtilityButtonColor,
         "textOnUtilityButtonColor",
         "hosted/customization/customizedTemplateColorSchemePanel.title.textOnUtilityButton"
         ),

      // Used as color for error messages
      ERROR(
         PageStyleColors::getErrorColor,
         "errorColor",
         "hosted/customization/customizedTemplateColorSchemePanel.title.errors"
         );

      /**
       * Binds each role to how its color is read from PageStyleColors and to the two strings that
       * name it.
       */
      private StyleSheetColor(
         Function<PageStyleColors, String> color_getter,
         String color_prop_name,
         String color_title_res_key) {

         // Stored so getStyles can read a role's color from any PageStyleColors by calling apply
         // on it.
         mColorGetter = color_getter;
         // Holds the property name that matches the role's PageStyleColors getter, for example
         // "headingColor" for HEADING.
         mColorPropertyName = color_prop_name;
         // Holds the resource bundle key for the role's title text.
         mColorTitleResourceKey = color_title_res_key;
      }

      /**
       * Returns the color string that getStyles writes straight into the CSS after "color:" or
       * "background-color:".
       */
      public final Function<PageStyleColors, String> mColorGetter;

      /**
       * Follows the PageStyleColors getter name without its get prefix and with a lowercase first
       * letter.
       */
      public final String mColorPropertyName;

      /**
       * Every key shares the customizedTemplateColorSchemePanel.title prefix and differs only in
       * the last segment.
       */
      public final String mColorTitleResourceKey;
   }

   /**
    * A full token is this prefix, the ordinal and a closing brace, so ERROR's foreground token
    * reads {fg14}.
    */
   private static final String FG_TOKEN_PREFIX = "{fg";
   /**
    * Background tokens follow the same pattern, so HEADING's background token reads {bg9}.
    */
   private static final String BG_TOKEN_PREFIX = "{bg";

   /**
    * Scales the base font size for the page heading and rounds it to whole points: a 10pt page
    * font gives Math.round(12.5) = 13pt, and a 16pt font gives 20pt.
    */
   private static final double H1_FONT_SIZE_FACTOR = 1.25;
}
