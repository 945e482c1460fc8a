/*
 * Defines the application's color constants, each pairing a java.awt.Color with an HTML string,
 * plus the two holder types that build those pairs. Theme holds the base palette. The nested usage
 * interfaces (Main, Menu, Button, Table*, Report, Editor and others) mostly take their values from
 * Theme by reference, so they share the same instances. The remaining constants are built directly
 * from literal RGB values. All holders are created through private constructors, so only code
 * inside UIColors can make them, and interface fields are implicitly public static final.
 */
package com.mitevik.lib.gui;

import java.awt.Color;

/**
 * Centralized collection of colors for the application. Constants are typically for things you call
 * setBackground() and setForeground() with.
 */
public interface UIColors {

  /*
   * Specifying colors
   *
   * Each color is a UIColor or UIColorOpaque holding the color (java.awt.Color) and its HTML form.
   * The color is immutable once created.
   *
   * - Colors in Theme are named based on what colors they are (e.g. "BLACK").
   * - Colors in everything besides Theme tell what the color is used for, and mostly refer to
   *   specific colors in the theme.
   */

  /*
   * Color themes
   */
  interface Theme {
    /**
     * Base palette that most other groups point at; changing one of these constants changes every
     * alias that refers to it, because the aliases hold the same object rather than a copy.
     */
    UIColorOpaque BLACK = new UIColorOpaque(new Color(0x000000));
    UIColorOpaque WHITE = new UIColorOpaque(new Color(0xffffff));
    UIColorOpaque GREY_LIGHTEST = new UIColorOpaque(new Color(0xf7f7f7));
    UIColorOpaque GREY_LIGHTER = new UIColorOpaque(new Color(0xf4f4f4));
    UIColorOpaque GREY_LIGHT2 = new UIColorOpaque(new Color(0xeeeeee));
    UIColorOpaque GREY_LIGHT = new UIColorOpaque(new Color(0xd9d9d9));
    UIColorOpaque GREY_DARK = new UIColorOpaque(new Color(0xd0d0d0));
    UIColorOpaque GREY_DARKER = new UIColorOpaque(new Color(0xcccccc));
    UIColorOpaque GREY_DARKEST = new UIColorOpaque(new Color(0xbbbbbb));

    UIColorOpaque BLUE_LIGHT = new UIColorOpaque(new Color(0xD9DDE3));
    UIColorOpaque BLUE_DARK = new UIColorOpaque(new Color(0xAEB6C4));
    UIColorOpaque RED = new UIColorOpaque(new Color(0xCC0033));
    UIColorOpaque GREEN = new UIColorOpaque(new Color(0x009900));

    /**
     * The COLOR_* entries make up the accent scale that the Menu, Button, Tabs, Editor and table
     * groups draw their selected, hover and active states from.
     */
    UIColorOpaque COLOR_BASE = new UIColorOpaque(new Color(0x054483));

    UIColorOpaque COLOR_NORMAL = new UIColorOpaque(new Color(0x086ACC));

    UIColorOpaque COLOR_LIGHT_1 = new UIColorOpaque(new Color(0xC1E0FF));

    UIColorOpaque COLOR_LIGHT_2 = new UIColorOpaque(new Color(0xE0EFFF));

    UIColorOpaque COLOR_BRIGHT_1 = new UIColorOpaque(new Color(0x097DF2));

    UIColorOpaque COLOR_BRIGHT_2 = new UIColorOpaque(new Color(0x3195F9));

    UIColorOpaque COLOR_HIGHLIGHT = new UIColorOpaque(new Color(0xFFF5B9));
  }

  /**
   * Usage groups name a role, not a color; several roles here resolve to the same Theme instance
   * (TITLE, DANGER and NEGATIVE all share Theme.RED).
   */
  interface Main {
    interface Text {
      UIColorOpaque PRIMARY = Theme.BLACK;
      UIColorOpaque PRIMARY_INVERTED = Theme.WHITE;
      UIColorOpaque SECONDARY = Theme.COLOR_NORMAL;
      UIColorOpaque TITLE = Theme.RED;
      UIColorOpaque DISABLED = Theme.BLUE_DARK;
      UIColorOpaque DANGER = Theme.RED;
      UIColorOpaque POSITIVE = Theme.GREEN;
      UIColorOpaque INFO = Theme.COLOR_NORMAL;
      /**
       * Built from its own literal rather than taken from Theme, so Theme changes do not affect
       * it.
       */
      UIColorOpaque PENDING = new UIColorOpaque(new Color(0xE2B81F));
      UIColorOpaque NEGATIVE = Theme.RED;
    }

    interface Background {
      UIColorOpaque PRIMARY = Theme.WHITE;
      UIColorOpaque EMPHASIZED = Theme.GREY_LIGHTEST;
      UIColorOpaque WIZARD = Theme.WHITE;
      UIColorOpaque DISABLED = Theme.GREY_LIGHTER;
      UIColorOpaque HIGHLIGHT = Theme.COLOR_HIGHLIGHT;
    }
  }

  /**
   * Menu.Background moves through COLOR_BASE, COLOR_NORMAL and COLOR_BRIGHT_1 as the item goes
   * from idle to secondary to selected.
   */
  interface Menu {
    interface Background {
      UIColorOpaque PRIMARY = Theme.COLOR_BASE;
      UIColorOpaque SECONDARY = Theme.COLOR_NORMAL;
      UIColorOpaque SELECTED = Theme.COLOR_BRIGHT_1;
    }

    interface Text {
      UIColorOpaque DEFAULT = Theme.WHITE;
      UIColorOpaque MENU_ICON = new UIColorOpaque(new Color(0xEFF4FB));
      UIColorOpaque NAVBAR_ICON = Theme.BLACK;
    }

    interface Border {
      UIColorOpaque SEPARATOR = Theme.COLOR_LIGHT_2;
    }
  }

  /**
   * Disabled states are split into their own nested interfaces (BackgroundDisabled, TextDisabled)
   * instead of being DISABLED fields beside the normal ones; Input follows the same layout.
   */
  interface Button {
    interface BackgroundDisabled {
      UIColorOpaque DEFAULT = Theme.BLUE_LIGHT;
    }

    interface TextDisabled {
      UIColorOpaque DEFAULT = Theme.BLUE_DARK;
    }

    interface Background {
      UIColorOpaque DEFAULT = Theme.COLOR_NORMAL;
      UIColorOpaque HOVER = Theme.COLOR_BRIGHT_1;
      UIColorOpaque ACTIVE = Theme.COLOR_BRIGHT_2;
    }

    interface Text {
      UIColorOpaque DEFAULT = Theme.WHITE;
      UIColorOpaque HIGHLIGHT = Theme.COLOR_LIGHT_1;
    }
  }

  interface Hint {
    interface Background {
      UIColorOpaque DEFAULT = new UIColorOpaque(new Color(0xDA532C));
    }

    interface Text {
      /**
       * Has the same value as Theme.WHITE but is a separate instance, so it is equal in color yet
       * not the same reference, and it does not follow Theme.
       */
      UIColorOpaque DEFAULT = new UIColorOpaque(new Color(0xFFFFFF));
    }
  }

  interface Input {
    interface BackgroundDisabled {
      UIColorOpaque DEFAULT = Theme.WHITE;
    }

    interface TextDisabled {
      UIColorOpaque DEFAULT = Theme.BLUE_DARK;
    }

    interface BorderDisabled {
      UIColorOpaque DEFAULT = Theme.GREY_DARKER;
    }

    interface BorderFocus {
      UIColorOpaque DEFAULT = Theme.COLOR_NORMAL;
    }

    interface Background {
      UIColorOpaque DEFAULT = Theme.WHITE;
    }

    interface Text {
      UIColorOpaque DEFAULT = Theme.BLACK;
    }

    interface Border {
      UIColorOpaque DEFAULT = Theme.GREY_DARK;
    }
  }

    /**
     * Nested with wider indentation than its neighbours but otherwise a usage group like the
     * others; GRAYSHADE at the end of the interface derives from Desktop.Background.DEFAULT.
     */
    interface Desktop {
        interface Background {
            UIColorOpaque DEFAULT = Theme.GREY_LIGHTEST;
        }

        interface Text {
            UIColorOpaque DEFAULT = Theme.COLOR_NORMAL;
            UIColorOpaque ACTIVE = Theme.WHITE;
            UIColorOpaque DISABLED = Theme.BLUE_DARK;
        }
    }

  /**
   * Header and footer share the GREY_DARK separator, so both borders change together when that
   * Theme entry changes.
   */
  interface TableHeader {
    interface Background {
      UIColorOpaque DEFAULT = Theme.COLOR_LIGHT_2;
    }

    interface Text {
      UIColorOpaque DEFAULT = Theme.BLACK;
    }

    interface Border {
      UIColorOpaque SEPARATOR = Theme.GREY_DARK;
    }
  }

  interface TableFooter {
    interface Background {
      UIColorOpaque DEFAULT = Theme.WHITE;
    }

    interface Text {
      UIColorOpaque DEFAULT = Theme.BLACK;
    }

    interface Border {
      UIColorOpaque SEPARATOR = Theme.GREY_DARK;
    }
  }

  /**
   * SELECTED and HOVER resolve to the same Theme entry, so a row that is only hovered and a row
   * that is only selected look alike; SELECTED_HOVER switches to COLOR_LIGHT_1 to set apart the
   * row that is both.
   */
  interface TableBody {
    interface Background {
      UIColorOpaque DEFAULT = Theme.WHITE;
      UIColorOpaque STRIPED = Theme.GREY_LIGHTEST;
      UIColorOpaque HOVER = Theme.COLOR_LIGHT_2;
      UIColorOpaque SELECTED = Theme.COLOR_LIGHT_2;
      UIColorOpaque SELECTED_HOVER = Theme.COLOR_LIGHT_1;
      UIColorOpaque SELECTED_UNFOCUSED = Theme.GREY_LIGHT;
      /**
       * The touch multi-select colors are literals outside Theme; the matching border sits in
       * TableBody.Border.
       */
      UIColorOpaque TOUCH_MULTI_SELECT = new UIColorOpaque(new Color(0xFFBA69));
      UIColorOpaque TOUCH_MULTI_SELECT_HIGHLIGHT = new UIColorOpaque(new Color(0xFFA337));
    }

    interface Text {
      UIColorOpaque DEFAULT = Theme.BLACK;
    }

    interface Border {
      UIColorOpaque SELECTED = Theme.COLOR_LIGHT_1;
      UIColorOpaque SELECTED_UNFOCUSED = Theme.GREY_DARKEST;
      UIColorOpaque TOUCH_MULTI_SELECT = new UIColorOpaque(new Color(0xFF8A01));
    }
  }

  /**
   * The active tab uses COLOR_NORMAL for both text and border, so those two stay in step.
   */
  interface Tabs {
    interface Background {
      UIColorOpaque DEFAULT = Theme.COLOR_LIGHT_2;
    }

    interface Text {
      UIColorOpaque ACTIVE_TAB = Theme.COLOR_NORMAL;
      UIColorOpaque ACTIVE_TAB_CLICK = Theme.COLOR_BRIGHT_2;
      UIColorOpaque INACTIVE_TAB = Theme.BLACK;
    }

    interface Border {
      UIColorOpaque ACTIVE_TAB = Theme.COLOR_NORMAL;
      UIColorOpaque CONTENT_BOX = Theme.GREY_DARK;
    }
  }

  interface Tiles {
    interface Background {
      UIColorOpaque DEFAULT = Theme.WHITE;
      UIColorOpaque TITLE = Theme.COLOR_LIGHT_2;
      UIColorOpaque FOOTER = Theme.GREY_LIGHTEST;
    }
  }

  /**
   * Background and Foreground here follow the same DEFAULT/HOVER naming as the other groups.
   */
  interface TiledPanedSeparator {
    interface Background {
      UIColorOpaque DEFAULT = Theme.GREY_DARK;
      UIColorOpaque HOVER = Theme.COLOR_BRIGHT_1;
    }

    interface Foreground {
      UIColorOpaque DEFAULT = Theme.WHITE;
    }
  }

  /**
   * Report colors are all literals rather than Theme aliases. Entries with equal values (for
   * example OPENED and OPENED_MOBILE) are still distinct objects, so they can be changed
   * independently.
   */
  interface Report {
    interface Background {
      UIColorOpaque TOTAL_RECIPIENTS = new UIColorOpaque(new Color(0x6A798A));
      UIColorOpaque BOUNCED = new UIColorOpaque(new Color(0xCC0033));
      UIColorOpaque DELIVERED_RECIPIENTS = new UIColorOpaque(new Color(0x79B600));
      UIColorOpaque OPENED = new UIColorOpaque(new Color(0x004596));
      UIColorOpaque OPENED_MOBILE = new UIColorOpaque(new Color(0x004596));
      UIColorOpaque CLICKED = new UIColorOpaque(new Color(0x298CFF));
      UIColorOpaque CLICKED_MOBILE = new UIColorOpaque(new Color(0x298CFF));
      UIColorOpaque CLICKED_TO_OPENED = new UIColorOpaque(new Color(0x298CFF));
      UIColorOpaque IGNORED = new UIColorOpaque(new Color(0x298CFF));
      UIColorOpaque UNSUBSCRIBED = new UIColorOpaque(new Color(0xCC0033));

      UIColorOpaque EXISTING_SUBSCRIBERS = new UIColorOpaque(new Color(0x298CFF));
      UIColorOpaque SUBSCRIBED_SUBSCRIBERS = new UIColorOpaque(new Color(0x86BA28));
      UIColorOpaque ADMIN_ADDED_SUBSCRIBERS = new UIColorOpaque(new Color(0x628327));
      UIColorOpaque UNSUBSCRIBED_SUBSCRIBERS = new UIColorOpaque(new Color(0xCC0033));
      UIColorOpaque ADMIN_DELETED_SUBSCRIBERS = new UIColorOpaque(new Color(0x800020));
      UIColorOpaque SYSTEM_DELETED_SUBSCRIBERS = new UIColorOpaque(new Color(0xFF9C01));

      /**
       * Has the same value as Theme.GREY_DARK, but it is a separate instance.
       */
      UIColorOpaque DISABLED = new UIColorOpaque(new Color(0xD0D0D0));
    }

    interface Text {
      UIColorOpaque DEFAULT = new UIColorOpaque(new Color(0xFFFFFF));
    }

    /**
     * The first entries reuse the Background instances, so a chart series matches the report
     * background of the same name; changing Background changes the chart too.
     */
    interface Chart {
      UIColorOpaque TOTAL_RECIPIENTS = Background.TOTAL_RECIPIENTS;
      UIColorOpaque BOUNCED = Background.BOUNCED;
      UIColorOpaque DELIVERED_RECIPIENTS = Background.DELIVERED_RECIPIENTS;
      UIColorOpaque OPENED = Background.OPENED;
      UIColorOpaque CLICKED = Background.CLICKED;
      UIColorOpaque IGNORED = Background.IGNORED;
      UIColorOpaque CLICKED_TO_OPENED = Background.CLICKED_TO_OPENED;
      UIColorOpaque UNSUBSCRIBED = Background.UNSUBSCRIBED;
      /**
       * NOT_CLICKED and SHARED have no Background counterpart and are defined only here.
       */
      UIColorOpaque NOT_CLICKED = new UIColorOpaque(new Color(0xF5557E));
      UIColorOpaque SHARED = new UIColorOpaque(new Color(0x86BA28));
      /*
       * System metrics
       */
      UIColorOpaque SYSTEM_METRIC_1 = new UIColorOpaque(new Color(0xFF007F));
      /**
       * SYSTEM_METRIC_1 to SYSTEM_METRIC_9 form an indexed palette; the named metric constants
       * below pick slots from it rather than defining colors.
       */
      UIColorOpaque SYSTEM_METRIC_2 = new UIColorOpaque(new Color(0x208FFF));
      UIColorOpaque SYSTEM_METRIC_3 = new UIColorOpaque(new Color(0x7EDF1C));
      UIColorOpaque SYSTEM_METRIC_4 = new UIColorOpaque(new Color(0xFFBF00));
      UIColorOpaque SYSTEM_METRIC_5 = new UIColorOpaque(new Color(0x9F0050));
      UIColorOpaque SYSTEM_METRIC_6 = new UIColorOpaque(new Color(0x186CBF));
      UIColorOpaque SYSTEM_METRIC_7 = new UIColorOpaque(new Color(0x509F00));
      UIColorOpaque SYSTEM_METRIC_8 = new UIColorOpaque(new Color(0x1CDFDF));
      UIColorOpaque SYSTEM_METRIC_9 = new UIColorOpaque(new Color(0x9F40FF));

      /**
       * Within each metric family the first source gets slot 1, the second slot 2, and so on. So
       * the same source (for example the one suffixed LUI) gets the same color across the disk,
       * request count and response time charts.
       */
      UIColorOpaque SYSTEM_METRIC_DISK_USED_LUI = SYSTEM_METRIC_1;
      UIColorOpaque SYSTEM_METRIC_DISK_USED_HUB = SYSTEM_METRIC_2;
      UIColorOpaque SYSTEM_METRIC_DISK_USED_TRK = SYSTEM_METRIC_3;
      UIColorOpaque SYSTEM_METRIC_DISK_USED_DATABASE = SYSTEM_METRIC_4;
      UIColorOpaque SYSTEM_METRIC_DISK_FREE_LUI = SYSTEM_METRIC_5;
      UIColorOpaque SYSTEM_METRIC_DISK_FREE_HUB = SYSTEM_METRIC_6;
      UIColorOpaque SYSTEM_METRIC_DISK_FREE_TRK = SYSTEM_METRIC_7;

      /**
       * This family skips slot 5, so MEMBERS through EVENTS take slots 6 to 9.
       */
      UIColorOpaque SYSTEM_METRIC_ITEMS_IN_SYSTEM_REPORTS = SYSTEM_METRIC_1;
      UIColorOpaque SYSTEM_METRIC_ITEMS_IN_SYSTEM_NEW_JOBS = SYSTEM_METRIC_2;
      UIColorOpaque SYSTEM_METRIC_ITEMS_IN_SYSTEM_HANDLED_JOBS = SYSTEM_METRIC_3;
      UIColorOpaque SYSTEM_METRIC_ITEMS_IN_SYSTEM_UNHANDLED_JOBS = SYSTEM_METRIC_4;
      UIColorOpaque SYSTEM_METRIC_ITEMS_IN_SYSTEM_MEMBERS = SYSTEM_METRIC_6;
      UIColorOpaque SYSTEM_METRIC_ITEMS_IN_SYSTEM_DATASETS = SYSTEM_METRIC_7;
      UIColorOpaque SYSTEM_METRIC_ITEMS_IN_SYSTEM_LISTS = SYSTEM_METRIC_8;
      UIColorOpaque SYSTEM_METRIC_ITEMS_IN_SYSTEM_EVENTS = SYSTEM_METRIC_9;

      UIColorOpaque SYSTEM_METRIC_REQUEST_COUNTS_LUI = SYSTEM_METRIC_1;
      UIColorOpaque SYSTEM_METRIC_REQUEST_COUNTS_HUB = SYSTEM_METRIC_2;
      UIColorOpaque SYSTEM_METRIC_REQUEST_COUNTS_TRK = SYSTEM_METRIC_3;
      UIColorOpaque SYSTEM_METRIC_REQUEST_COUNTS_LIST = SYSTEM_METRIC_4;

      UIColorOpaque SYSTEM_METRIC_RESPONSE_TIMES_LUI = SYSTEM_METRIC_1;
      UIColorOpaque SYSTEM_METRIC_RESPONSE_TIMES_HUB = SYSTEM_METRIC_2;
      UIColorOpaque SYSTEM_METRIC_RESPONSE_TIMES_TRK = SYSTEM_METRIC_3;
      UIColorOpaque SYSTEM_METRIC_RESPONSE_TIMES_LIST = SYSTEM_METRIC_4;

      UIColorOpaque SYSTEM_METRIC_DELIVERY_STATISTICS_JOBS = SYSTEM_METRIC_2;
      UIColorOpaque SYSTEM_METRIC_DELIVERY_STATISTICS_RECIPIENTS = SYSTEM_METRIC_4;

      UIColorOpaque SYSTEM_METRIC_BACKUP_DURATION = SYSTEM_METRIC_2;
    }
  }

  /**
   * Editor mixes Theme aliases for the surrounding UI with CM_* literals used for the code view.
   */
  interface Editor {
    interface Background {
      UIColorOpaque DEFAULT = Theme.WHITE;
      UIColorOpaque TOOLBAR = Theme.COLOR_LIGHT_2;
      UIColorOpaque SELECTED = Theme.COLOR_NORMAL;
      UIColorOpaque HOVER = Theme.COLOR_BRIGHT_1;
      UIColorOpaque ACTIVE = Theme.COLOR_LIGHT_2;
      UIColorOpaque MESSAGE = Theme.WHITE;

      /**
       * The CM_* selection and gutter values are literals; CM_SELECTED has the same value as
       * Theme.GREY_DARKEST but does not follow it.
       */
      UIColorOpaque CM_SELECTED = new UIColorOpaque(new Color(0xbbbbbb));
      UIColorOpaque CM_SELECTED_FOCUSED = new UIColorOpaque(new Color(0xaaaaaa));
      UIColorOpaque CM_GUTTER = new UIColorOpaque(new Color(0xeeeeee));

      UIColorOpaque CM_NOEDIT_MARKUP_IMAGE = new UIColorOpaque(new Color(0x9e53ad));
      UIColorOpaque CM_NOEDIT_MARKUP_ATTACHMENT = new UIColorOpaque(new Color(0x556e2c));
      UIColorOpaque CM_NOEDIT_MARKUP_LANDING_PAGE = new UIColorOpaque(new Color(0x9d511f));
      UIColorOpaque CM_NOEDIT_MARKUP_WIDGET_CONDITION = new UIColorOpaque(new Color(0x496ca9));

      /**
       * Semi-transparent overlays use the UIColor(Color, float) constructor, which keeps only the
       * RGB of the given Color. For example, CM_SEARCHING with 0.4f gets alpha (int)(0.4 * 255) =
       * 102 and the HTML string ends in ",0.4)".
       */
      UIColor CM_SEARCHING = new UIColor(new Color(0xfca34c), 0.4f);
      UIColor CM_PLACEHOLDER = new UIColor(new Color(0xffff00), 0.3f);
      UIColor CM_PLACEHOLDER_WITH_CLOSING_TAG = new UIColor(new Color(0x6eff00), 0.2f);
      UIColor CM_LISTSERV_CONDITION = new UIColor(new Color(0x6eff00), 0.2f);
      UIColor CM_TRACKABLE_LINK = new UIColor(new Color(0xffff00), 0.3f);
      UIColor CM_MATCHING_TAG = new UIColor(new Color(0xff9600), 0.3f);
    }

    /**
     * Two shadows point at Editor.Border fields declared further down; this works because reading
     * them initializes Border first, so the values are shared instances and not nulls.
     */
    interface Shadow {
      UIColorOpaque OUTER_HIGHTLIGHT = Theme.BLACK;
      UIColorOpaque EDITABLE_BLOCK_INNER_HIGHTLIGHT = Border.EDITABLE_BLOCK_HIGHLIGHT;
      UIColorOpaque WIDGET_INNER_HIGHTLIGHT = Border.WIDGET_HIGHLIGHT;
      UIColorOpaque CLONE_HIGHTLIGHT = new UIColorOpaque(new Color(0x00ff00));
      UIColorOpaque DELETE_HIGHTLIGHT = Theme.RED;
    }

    interface Text {
      UIColorOpaque DEFAULT = Theme.BLACK;
      UIColorOpaque SELECTED = Theme.WHITE;
      UIColorOpaque DISABLED = Theme.GREY_DARK;
      UIColorOpaque MESSAGE = Theme.COLOR_BRIGHT_1;

      /**
       * Syntax colors for the code view; CM_PLACEHOLDER and CM_DROP_IN share a value, as do
       * CM_ATTRIBUTE and CM_NUMBER, but each is its own instance.
       */
      UIColorOpaque CM_LINENUMBER = new UIColorOpaque(new Color(0x777777));
      UIColorOpaque CM_PLACEHOLDER = new UIColorOpaque(new Color(0xca005a));
      UIColorOpaque CM_DROP_IN = new UIColorOpaque(new Color(0xca005a));
      UIColorOpaque CM_MERGE_FIELD = new UIColorOpaque(new Color(0xb05200));
      UIColorOpaque CM_NOEDIT_MARKUP = new UIColorOpaque(new Color(0xffffff));
      UIColorOpaque CM_TAG = new UIColorOpaque(new Color(0x648000));
      UIColorOpaque CM_ATTRIBUTE = new UIColorOpaque(new Color(0x0056D0));
      UIColorOpaque CM_NUMBER = new UIColorOpaque(new Color(0x0056D0));
      UIColorOpaque CM_STRING = new UIColorOpaque(new Color(0x9100AA));
      UIColorOpaque CM_STRING2 = new UIColorOpaque(new Color(0x2EA000));
      UIColorOpaque CM_KEYWORD = new UIColorOpaque(new Color(0x5C01FF));
      UIColorOpaque CM_ATOM = new UIColorOpaque(new Color(0x00A095));
      UIColorOpaque CM_COMMENT = new UIColorOpaque(new Color(0x999999));
    }

    /**
     * EDITABLE_BLOCK_HIGHLIGHT and WIDGET_HIGHLIGHT also feed Editor.Shadow, so changing them
     * changes both the border and the inner shadow.
     */
    interface Border {
      UIColorOpaque DEFAULT = Theme.GREY_DARK;
      UIColorOpaque EDITABLE_BLOCK_HIGHLIGHT = new UIColorOpaque(new Color(0xff940b));
      UIColorOpaque WIDGET_HIGHLIGHT = Theme.COLOR_BRIGHT_2;
    }
  }

  // Note: avoid putting things that aren't colors into this class.
  /**
   * Represents a color together with its HTML form
   */
  class UIColor {
    /**
     * The Swing form, passed to setBackground or setForeground; it carries the alpha chosen at
     * construction.
     */
    public final Color mColor;
    /**
     * The CSS form of the same color; for the two alpha-taking constructors it is an rgba(...)
     * string.
     */
    public final String mHTMLColor;

    /**
     * @param r
     *          between 0 and 1
     * @param g
     *          between 0 and 1
     * @param b
     *          between 0 and 1
     * @param a
     *          between 0 and 1
     */
    private UIColor(final float r, final float g, final float b, final float a) {
      // The float Color constructor scales each channel to 0..255 with rounding. For example,
      // PROGRESS_BAR_BACKGROUND's 0.15f alpha becomes (int)(0.15 * 255 + 0.5) = 38, while the HTML
      // string keeps the original 0.15.
      mColor = new Color(r, g, b, a);
      mHTMLColor = "rgba(" + mColor.getRed() + "," + mColor.getGreen() + "," + mColor.getBlue() + "," + a + ")";
    }

    private UIColor(final Color color, final float alpha) {
      // The alpha is truncated, not rounded: 0.3f gives (int)76.5 = 76. Values outside 0..1 make
      // the Color constructor throw IllegalArgumentException.
      mColor = new Color(color.getRed(), color.getGreen(), color.getBlue(), (int) (alpha * 255));
      // The HTML alpha is the float as passed, not the truncated int, so 0.3f gives ",0.3)" while
      // mColor holds 76/255.
      mHTMLColor = "rgba(" + mColor.getRed() + "," + mColor.getGreen() + "," + mColor.getBlue() + "," + alpha + ")";
    }

    private UIColor(final Color color) {
      mColor = color;
      // The opaque path; the string format comes from GUIUtil.getHTMLColor, and UIColorOpaque adds
      // a second form on top.
      mHTMLColor = GUIUtil.getHTMLColor(color);
    }

    public UIColor darker() {
      // Color.darker() scales the RGB channels down, and the current alpha is passed back as a
      // ratio. The HTML alpha then becomes a fraction such as 76/255 instead of the original 0.3
      // literal.
      return new UIColor(mColor.darker(), mColor.getAlpha() / 255f);
    }

    @Override
    public String toString() {
      // Any string concatenation or logging of a UIColor throws, so callers have to read
      // mHTMLColor or mColor explicitly.
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Represents an opaque color together with its HTML form
   */
  class UIColorOpaque extends UIColor {
    /**
     * A second string form from GUIUtil.getBareHTMLColor, available only on opaque colors.
     */
    public final String mHexValue;

    private UIColorOpaque(final Color color) {
      super(color);
      // Filled after super(color) has set mColor and mHTMLColor, so both forms describe the same
      // Color.
      mHexValue = GUIUtil.getBareHTMLColor(color);
      // Checked only when assertions are enabled. Colors built with new Color(int rgb) have alpha
      // 255 and pass, so every literal in this interface satisfies it.
      assert (color.getTransparency() == Color.OPAQUE) : "Use this class only with opaque colors";
    }

    @Override
    public UIColorOpaque darker() {
      // Overridden so darker() on an opaque color stays a UIColorOpaque with mHexValue filled in;
      // Color.darker() keeps alpha 255, so the assertion still holds.
      return new UIColorOpaque(mColor.darker());
    }
  }

  // Progress bar
  /**
   * The progress bar background color
   */
  UIColor PROGRESS_BAR_BACKGROUND = new UIColor(0.0f, 0.0f, 0.0f, 0.15f);
  /**
   * A literal with the same value as Hint.Background.DEFAULT, but a separate instance.
   */
  UIColorOpaque PROGRESS_BAR_FOREGROUND = new UIColorOpaque(new Color(0xDA532C));

  // Other
  UIColor DEFAULT_SHADOW = new UIColor(0.0f, 0.0f, 0.0f, 0.5f);
  /**
   * A literal with the same value as Theme.GREY_DARK, independent of it.
   */
  UIColorOpaque FRAME_COLOR = new UIColorOpaque(new Color(0xD0D0D0));
  UIColorOpaque BAD_RATE_HIGHLIGHT = new UIColorOpaque(new Color(0xFFFF00));
  UIColorOpaque EMPTY_REQUIRED_TEXT = new UIColorOpaque(new Color(0xFFB72D));
  /**
   * A standalone literal, unrelated to the Report.Chart click colors.
   */
  UIColorOpaque CLICK_RATE_PIE = new UIColorOpaque(new Color(0x4BD1FF));
  // Desktop.Background.DEFAULT.mColor with 60% opacity
  UIColor GRAYSHADE = new UIColor(Desktop.Background.DEFAULT.mColor, .6f);
}
