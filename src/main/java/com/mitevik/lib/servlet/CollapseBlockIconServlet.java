package com.mitevik.lib.servlet;

import com.mitevik.lib.util.Util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.EnumMap;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Produces images for jumping back and forth between collapsed messages and
 * message blocks. If you want to use this functionality you must put an extra
 * 'collapseIcon' servlet in your web.xml that maps to this class. The root
 * element of the generated HTML page should be a <code><div></code> block with
 * id {@link #SCROLLABLE_DIV_ID}. The font size should be set to <code>10pt</code>.
 * If the client allows JavaScript and stylesheets, the collapse and open actions
 * are invoked with the click action on the appropriate icon.
 */
public class CollapseBlockIconServlet extends HttpServlet {

  private static final long serialVersionUID = -5325797500331464996L;

  /**
   * Each constant's name() is both the value of the "icon" request parameter and a CSS class name
   * in getStyleDefinitions and getIconCell, so renaming a constant changes image URLs and style
   * rules together.
   */
  public enum Icon { OPEN, COLLAPSE, COLLAPSE_TOP, COLLAPSE_MIDDLE, COLLAPSE_BOTTOM };
  /**
   * Also emitted into the CSS as "rgb(255,200,0)" for the row borders and the COLLAPSE cell
   * background, so the image margins and the HTML borders share one color.
   */
  private static final Color IMAGE_BACKGROUND_COLOR = new Color(0xFF,0xC8,0);
  private static final String PARAM_ICON = "icon";
  private static final String ICON_CELL = "iconCell";
  private static final String ICON_ROW_BORDER_TOP = "iconBorderTop";
  private static final String ICON_ROW_BORDER_BOTTOM = "iconBorderBottom";
  private static final String FUNCTION_OPEN = "openMessages";
  private static final String FUNCTION_COLLAPSE = "collapseMessages";
  public static final String FUNCTION_OPEN_ALL = "openAllMessages";
  public static final String FUNCTION_COLLAPSE_ALL = "collapseAllMessages";
  public static final String SCROLLABLE_DIV_ID = "scrollableDiv";
  private static final String MESSAGE_BLOCK_ID_PREFIX = "messages";
  private static final String ELIPSIS_BLOCK_ID_PREFIX = "elipsis";

  /**
   * Built once when the class loads and shared by every request; after creation the images are
   * only read.
   */
  private static final EnumMap<Icon, BufferedImage> IMAGES = createImages();

  private static EnumMap<Icon, BufferedImage> createImages() {
    EnumMap<Icon, BufferedImage> map = new EnumMap<Icon, BufferedImage>(Icon.class);
    map.put(Icon.OPEN, createOpenImage());
    map.put(Icon.COLLAPSE, createCollapseImage());
    map.put(Icon.COLLAPSE_TOP, createCollapseImageTop());
    map.put(Icon.COLLAPSE_MIDDLE, createCollapseImageMiddle());
    map.put(Icon.COLLAPSE_BOTTOM, createCollapseImageBottom());
    return map;
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // If no Icon is resolved from the parameter, nothing is written and the response stays empty.
    Icon icon = Util.safeValueOf(Icon.class, request.getParameter(PARAM_ICON));
    if (icon != null) {
      ServletOutputStream out = response.getOutputStream();
      // A failure to set headers is ignored so the image bytes are still sent.
      try {
        response.setHeader("content-type", "image/png");
        response.setHeader("content-encoding", "binary");
      } catch (IllegalStateException e) {
        //ignore
      }
      // ImageIO.write returns false when no PNG writer is available; that is treated as a broken
      // runtime, not as an empty response.
      if (!ImageIO.write(IMAGES.get(icon), "png", out))
        throw new Error("No appropriate writer for PNG found");
      out.flush();
    }
  }
  
  /**
   * Must produce the same id the script builds, e.g. 3 gives "elipsis3".
   */
  public static String getElipsisBlockID(int number) {
    return ELIPSIS_BLOCK_ID_PREFIX + number;
  }
  
  /**
   * Must produce the same id the script builds, e.g. 3 gives "messages3"; the open-all and
   * collapse-all loops start at 0 and stop at the first missing number.
   */
  public static String getMessageBlockID(int number) {
    return MESSAGE_BLOCK_ID_PREFIX + number;
  }

  /**
   * Creates a square open box icon, gray outlines, white filling,
   * black '+'.
   */
  private static BufferedImage createOpenImage() {
    // Antialiasing is off so outlines land on whole pixels: drawing Rectangle(0,0,8,8) covers
    // pixels 0..8, which fills the whole 9x9 image.
    BufferedImage image = new BufferedImage(9, 9, BufferedImage.TYPE_INT_ARGB);
    Graphics2D graphics = image.createGraphics();
    graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    Rectangle outerSquare = new Rectangle(0, 0, 8, 8);
    graphics.setColor(IMAGE_BACKGROUND_COLOR);
    graphics.fill(outerSquare);//fill
    graphics.draw(outerSquare);//border
    Rectangle innerSquare = new Rectangle(0, 0, 8, 8);
    graphics.setColor(Color.white);
    graphics.fill(innerSquare);//fill
    graphics.setColor(Color.gray);
    graphics.draw(innerSquare);//border
    graphics.setColor(Color.black);
    // A two-point Polygon draws a single line; 2..6 is centered on pixel 4 of 0..8.
    graphics.draw(new Polygon(new int[]{2,6}, new int[]{4,4}, 2));//horizontal component of the '+'
    graphics.draw(new Polygon(new int[]{4,4}, new int[]{2,6}, 2));//vertical component of the '+'
    return image;
  }

  /**
   * Creates a rectangular collapse icon: a square box with gray outlines, white filling
   * and black '-' on a background-colored rectangle.
   */
  private static BufferedImage createCollapseImage() {
    // Width 15 matches the 15px icon cell; the box spans x 3..11 with center 7, and the '-' from 5
    // to 9 is centered on it.
    BufferedImage image = new BufferedImage(15, 9, BufferedImage.TYPE_INT_ARGB);
    Graphics2D graphics = image.createGraphics();
    graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    Rectangle outerSquare = new Rectangle(0, 0, 14, 8);
    graphics.setColor(IMAGE_BACKGROUND_COLOR);
    graphics.fill(outerSquare);//fill
    graphics.draw(outerSquare);//border
    Rectangle innerSquare = new Rectangle(3, 0, 8, 8);
    graphics.setColor(Color.white);
    graphics.fill(innerSquare);//fill
    graphics.setColor(Color.gray);
    graphics.draw(innerSquare);//border
    graphics.setColor(Color.black);
    graphics.draw(new Polygon(new int[]{5,9}, new int[]{4,4}, 2));//horizontal component of the '-'
    return image;
  }
  
  /**
   * Creates a pentagon image to be used as top icon of a collapsed message block,
   * containing a horizontal '-'. The top side of the pentagon is flat, the left and
   * right sides are vertical and meet in a point at the bottom.
   */
  private static BufferedImage createCollapseImageTop() {
    // The pentagon's point at (7,10) sits on the bottom row, in the same column as the gray pixel
    // of the middle image, so the tiled line below continues from the tip.
    BufferedImage image = new BufferedImage(15, 11, BufferedImage.TYPE_INT_ARGB);
    Graphics2D graphics = image.createGraphics();
    graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    Rectangle outerSquare = new Rectangle(0, 0, 14, 10);
    graphics.setColor(IMAGE_BACKGROUND_COLOR);
    graphics.fill(outerSquare);//fill
    graphics.draw(outerSquare);//border
    Polygon pentagon = new Polygon(new int[]{3,11,11,7,3}, new int[]{0,0,6,10,6}, 5);
    graphics.setColor(Color.white);
    graphics.fill(pentagon);//fill
    graphics.setColor(Color.gray);
    graphics.draw(pentagon);//border
    graphics.setColor(Color.black);
    graphics.draw(new Polygon(new int[]{5,9}, new int[]{4,4}, 2));//horizontal component of the '-'
    return image;
  }
  
  /**
   * Creates a one pixel line image to be used as middle icon of a collapsed
   * message block: a gray pixel in the middle with background-colored
   * pixels on the left and right.
   */
  private static BufferedImage createCollapseImageMiddle() {
    // This 1-pixel-high strip is the repeat-y background of the collapse cells; its gray pixel at
    // x=7 tiles into a vertical line joining the top and bottom pentagons.
    BufferedImage image = new BufferedImage(15, 1, BufferedImage.TYPE_INT_ARGB);
    Graphics2D graphics = image.createGraphics();
    graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    graphics.setColor(IMAGE_BACKGROUND_COLOR);
    graphics.draw(new Line2D.Double(0, 0, 6, 0));//line left of middle
    graphics.setColor(Color.gray);
    // A Line2D with equal end points draws exactly one pixel.
    graphics.draw(new Line2D.Double(7, 0, 7, 0));//line in middle
    graphics.setColor(IMAGE_BACKGROUND_COLOR);
    graphics.draw(new Line2D.Double(8, 0, 14, 0));//right of middle
    return image;
  }
  
  /**
   * Creates a pentagon image to be used as bottom icon of a collapsed message block,
   * containing a horizontal '-'. The bottom side of the pentagon is flat, the left and
   * right sides are vertical and meet in a point at the top.
   */
  private static BufferedImage createCollapseImageBottom() {
    BufferedImage image = new BufferedImage(15, 11, BufferedImage.TYPE_INT_ARGB);
    Graphics2D graphics = image.createGraphics();
    graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    Rectangle outerSquare = new Rectangle(0, 0, 14, 10);
    graphics.setColor(IMAGE_BACKGROUND_COLOR);
    graphics.fill(outerSquare);//fill
    graphics.draw(outerSquare);//border
    // Mirror of the top image: the point is at (7,0) and the '-' sits at y=6, which is 10-4,
    // matching y=4 in the top icon.
    Polygon pentagon = new Polygon(new int[]{7,11,11,3,3}, new int[]{0,4,10,10,4}, 5);
    graphics.setColor(Color.white);
    graphics.fill(pentagon);//fill
    graphics.setColor(Color.gray);
    graphics.draw(pentagon);//border
    graphics.setColor(Color.black);
    graphics.draw(new Polygon(new int[]{5,9}, new int[]{6,6}, 2));//horizontal component of the '-'
    return image;
  }
  
  /**
   * @return The JavaScript function definitions for collapsing and opening the list of message blocks.
   * They rely on the correct definition of the corresponding HTML IDs for the elipsis box and the message block.
   */
  public static String getFunctionDefinitions() {
    // Every block number needs both a "messages<i>" and an "elipsis<i>" element; a missing one
    // makes getElementById return null and the style access fails. Setting display to '' restores
    // whatever the stylesheet gives.
    return "function " + FUNCTION_OPEN + "(i) {\r\n" +
    "  document.getElementById('" + MESSAGE_BLOCK_ID_PREFIX + "' + i).style.display = '';\r\n" +
    "  document.getElementById('" + ELIPSIS_BLOCK_ID_PREFIX + "' + i).style.display = 'none';\r\n" +
    "}\r\n" +
    "function " + FUNCTION_COLLAPSE + "(i) {\r\n" +
    "  document.getElementById('" + MESSAGE_BLOCK_ID_PREFIX + "' + i).style.display = 'none';\r\n" +
    "  document.getElementById('" + ELIPSIS_BLOCK_ID_PREFIX + "' + i).style.display = '';\r\n" +
    "}\r\n" +
    "function " + FUNCTION_OPEN_ALL + "() {\r\n" +
    "  for (var i = 0; ; i++) {\r\n" +
    "    if (document.getElementById('" + MESSAGE_BLOCK_ID_PREFIX + "' + i) == null)\r\n" +
    "      break;\r\n" +
    "    " + FUNCTION_OPEN + "(i);\r\n" +
    "  }\r\n" +
    "}\r\n" +
    "function " + FUNCTION_COLLAPSE_ALL + "() {\r\n" +
    "  for (var i = 0; ; i++) {\r\n" +
    "    if (document.getElementById('" + MESSAGE_BLOCK_ID_PREFIX + "' + i) == null)\r\n" +
    "      break;\r\n" +
    "    " + FUNCTION_COLLAPSE + "(i);\r\n" +
    "  }\r\n" +
    "}";
  }

  /**
   * @param iconURL base URL under which this servlet is mapped as 'collapseIcon'
   * @return The CSS style definitions to make the icons appear correctly.
   */
  public static String getStyleDefinitions(String iconURL) {
    // Example: the color (0xFF,0xC8,0) becomes "rgb(255,200,0)".
    String borderColorString = "rgb(" + IMAGE_BACKGROUND_COLOR.getRed() + "," +
    IMAGE_BACKGROUND_COLOR.getGreen() + "," + IMAGE_BACKGROUND_COLOR.getBlue() + ")";
    // Points to the COLLAPSE_MIDDLE strip, e.g. iconURL "/app" gives
    // "/app/collapseIcon?icon=COLLAPSE_MIDDLE"; the servlet must be mapped at that path.
    String collapseBackgroundImageString = "background-image: url(" + iconURL +
    "/collapseIcon?" + PARAM_ICON + "=" + Icon.COLLAPSE_MIDDLE.name() + ");";
    // 15px equals the image width so the line stays centered; the 1pt font keeps the &nbsp;
    // placeholder from adding height to the middle cells.
    return "." + ICON_CELL + " { width: 15px; font-size: 1pt; margin: 0; padding: 0; " +
    "text-align: center; }\r\n" + "." + ICON_ROW_BORDER_TOP + " { border-top: 2px solid " + borderColorString + "; }\r\n" +
    "." + ICON_ROW_BORDER_BOTTOM + " { border-bottom: 2px solid " + borderColorString + "; }\r\n" +
    "." + Icon.OPEN.name() + " { cursor: pointer; vertical-align: middle; }\r\n" +
    "." + Icon.COLLAPSE.name() + " { cursor: pointer; vertical-align: middle; background-color: " +
    borderColorString + "; }\r\n" +
    "." + Icon.COLLAPSE_TOP.name() + " { cursor: pointer; vertical-align: top; " +
    collapseBackgroundImageString + " background-repeat: repeat-y; }\r\n" +
    "." + Icon.COLLAPSE_BOTTOM.name() + " { cursor: pointer; vertical-align: bottom; " +
    collapseBackgroundImageString + " background-repeat: repeat-y; }\r\n" +
    "." + Icon.COLLAPSE_MIDDLE.name() + " { cursor: pointer;" +
    collapseBackgroundImageString + " background-repeat: repeat-y; }";
  }
  
  /**
   * Produces block border cells without icon above or below collapsed message blocks.
   * @param icon <ul><li><code>COLLAPSE</code> if the cell is to be used below
   *        a collapse block or above a collapsed block</li>
   *        <li><code>COLLAPSE_TOP</code> if cell is used above a collapsed block</li>
   *        <li><code>COLLAPSE_BOTTOM</code> if cell is used below a collapsed block</li>
   *        <li><code>null</code> if cell is used above or below an opened block</li></ul>
   * @param elementClass The CSS class that has to be used
   * @param content The text to show in the cell, may be <code>null</code>
   * @return HTML for a cell with class <code>elementClass</code>
   */
  public static String getTextCell(Icon icon, String elementClass,
          String content) {
    StringBuilder builder = new StringBuilder();
    builder.append("<td").append(" class=\"").append(elementClass);
    // COLLAPSE gets both borders, COLLAPSE_TOP only the top one, COLLAPSE_BOTTOM only the bottom
    // one; null and the other icons get none.
    if (icon == Icon.COLLAPSE || icon == Icon.COLLAPSE_TOP)
      builder.append(' ').append(ICON_ROW_BORDER_TOP);
    if (icon == Icon.COLLAPSE || icon == Icon.COLLAPSE_BOTTOM)
      builder.append(' ').append(ICON_ROW_BORDER_BOTTOM);
    builder.append("\">");
    // Null or empty content becomes &nbsp; so the cell and its borders still render; any other
    // content is inserted verbatim as markup.
    builder.append(content == null || content.isEmpty() ? "&nbsp;" : content);
    builder.append("</td>");
    return builder.toString();
  }

  /**
   * @param icon <ul><li><code>OPEN</code> if the icon to be used is a open icon</li>
   *        <li><code>COLLAPSE</code> if the icon is to be used above or below a collapsible block</li>
   *        <li><code>COLLAPSE_TOP</code> if icon is used above a collapsible block</li>
   *        <li><code>COLLAPSE_MIDDLE</code> if icon is used at the left of a collapsible block</li>
   *        <li><code>COLLAPSE_BOTTOM</code> if icon is used below a collapsible block</li>
   *        <li><code>null</code> if cell must be left empty</li></ul>
   * @param number index of the messages block that is opened or collapsed
   * @param iconURL base URL under which this servlet is mapped as 'collapseIcon'
   * @return HTML for a cell with class {@link #ICON_CELL} and an appropriate icon inside,
   *         or an empty cell if the given icon is <code>null</code>
   */
  public static String getIconCell(Icon icon, int number, String iconURL) {
    // A null icon gives a plain cell with no onclick and no image.
    if (icon == null) return "<td class=\"" + ICON_CELL + "\">&nbsp;</td>";
    StringBuilder builder = new StringBuilder();
    // The icon name comes first as a class so its per-icon CSS rule applies.
    builder.append("<td").append(" class=\"").append(icon.name()).append(' ').append(ICON_CELL);
    if (icon == Icon.COLLAPSE || icon == Icon.COLLAPSE_TOP)
      builder.append(' ').append(ICON_ROW_BORDER_TOP);
    if (icon == Icon.COLLAPSE || icon == Icon.COLLAPSE_BOTTOM)
      builder.append(' ').append(ICON_ROW_BORDER_BOTTOM);
    // Only OPEN calls the open function; every collapse variant, including the middle cells, calls
    // the collapse function with the same block number.
    builder.append("\" onclick=\"").append(icon == Icon.OPEN ? FUNCTION_OPEN : FUNCTION_COLLAPSE)
           .append('(').append(number).append(")\">");
    // The middle cell has no img: its line comes from the background image, and &nbsp; keeps the
    // cell from being empty.
    if (icon == Icon.COLLAPSE_MIDDLE) {
      builder.append("&nbsp;");
    } else {
      builder.append("<img src=\"").append(iconURL).append("/collapseIcon?").append(PARAM_ICON)
             .append('=').append(icon.name()).append("\">");
    }
    builder.append("</td>");
    return builder.toString();
  }
}
