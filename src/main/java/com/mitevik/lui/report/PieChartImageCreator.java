/*
 * Renders a pie chart as PNG bytes from a JSON parameter string and caches the bytes under a key
 * built from that string and the two number formatters. getImageData either draws a full
 * background-colored disc with centered text, or draws the slices clockwise from twelve o'clock
 * and fills any large enough remainder in the background color. A second pass then draws the white
 * labels over all the slices. If no slice qualifies for a label, it draws a total in the center.
 * The shared static cache is read before any drawing and written after encoding.
 */
package com.mitevik.lui.report;

import com.mitevik.lib.gui.GUIUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.mitevik.lib.util.SoftRefHashtable;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Vector;

import javax.imageio.ImageIO;

public abstract class PieChartImageCreator
   {
   //property names for JSON string from client
   public static final String IMAGE_PARAMS = "imageParams";
   /**
    * The font size, diameter and background values are read with getString and then parsed, and
    * the diameter becomes both the image width and height in pixels.
    */
   public static final String FONT_SIZE = "fontSize";
   public static final String BACKGROUND = "background";
   public static final String DIAMETER = "diameter";
   /**
    * When this key is present, the slices array is never read.
    */
   public static final String NO_VALUES_AVAILABLE_TEXT = "noValuesAvailableText";
   public static final String SLICES = "slices";
   public static final String SLICE_COLOR = "color";
   /**
    * Optional; a slice without it is stored with -1 and labelled with its percentage.
    */
   public static final String SLICE_INTEGER_VALUE = "integerValue";
   /**
    * A fraction of the whole, not a percent: 0.25 becomes a 90-degree slice and the label "25%".
    */
   public static final String SLICE_PERCENTAGE_VALUE = "percentageValue";
   
   /** smallest percentage slice to display a label for; also the smallest unfilled remainder drawn in the
   background color */
   public static final double MIN_PERCENTAGE_TO_SHOW = 4.0 / 100.0;

   /** any labels with a percentage slice not above this value are placed half again as far from the center of the
   pie as usual */
   public static final double LABEL_OFFSET_THRESHOLD_PERCENTAGE = 10.0 / 100.0;

   /** largest percentage slice to display a label for */
   public static final double MAX_PERCENTAGE_TO_SHOW = 99.0 / 100.0;
   
   /**
    * Holds one parsed slice; mIntegerValue is -1 when the JSON gave no integer value.
    */
   private static class PieSlice
      {
      private final Color mColor;
      private final double mPercentageValue;
      private final int mIntegerValue;
      
      private PieSlice(final Color COLOR, final double PERCENTAGE_VALUE, final int INTEGER_VALUE)
         {
         mColor = COLOR;
         mPercentageValue = PERCENTAGE_VALUE;
         mIntegerValue = INTEGER_VALUE;
         }
      }
      
   /**
    * Static, so one cache is shared by every call in the process; keys come from getImageData.
    */
   private static SoftRefHashtable<String, byte[]> sBufferedImages = new SoftRefHashtable<String, byte[]>();
   
   /**
    * Describes a formatter so that the same parameters formatted differently get separate cache
    * entries. A DecimalFormat is described by pattern, multiplier and rounding mode, so equal
    * configurations share entries. Any other format is described by class and identity hash, so
    * only the very same instance matches. Null becomes "null".
    */
   private static String getFormatterKey(final NumberFormat FORMATTER)
      {
      if(FORMATTER instanceof DecimalFormat)
         {
         final DecimalFormat DECIMAL_FORMAT = (DecimalFormat)FORMATTER;
         return(DECIMAL_FORMAT.toLocalizedPattern() + "/" + DECIMAL_FORMAT.getMultiplier()
            + "/" + DECIMAL_FORMAT.getRoundingMode());
         }
      return(FORMATTER == null ? "null" : FORMATTER.getClass().getName() + "@" + System.identityHashCode(FORMATTER));
      }
   
   public static byte[] getImageData(final String IMAGE_PARAMS_STR,
      final DecimalFormat PERCENTAGE_FORMATTER,
      final NumberFormat INTEGER_FORMATTER)
      throws JSONException, IOException
      {
      // A newline separates the parts of the key.
      final String CACHE_KEY = IMAGE_PARAMS_STR + "\n" + getFormatterKey(PERCENTAGE_FORMATTER)
         + "\n" + getFormatterKey(INTEGER_FORMATTER);
      byte[] imageData = sBufferedImages.getRefObject(CACHE_KEY);
      if(imageData == null)
         {
         final JSONObject IMAGE_PARAMS = new JSONObject(IMAGE_PARAMS_STR);

         final Color BACKGROUND = GUIUtil.parseBareHTMLColor(IMAGE_PARAMS.getString(PieChartImageCreator.BACKGROUND));

         final int DIAMETER = Integer.parseInt(IMAGE_PARAMS.getString(PieChartImageCreator.DIAMETER));
         
         final int FONT_SIZE = Integer.parseInt(IMAGE_PARAMS.getString(PieChartImageCreator.FONT_SIZE));

         // Both the pie center and the center used for the labels sit at (RADIUS, RADIUS).
         final double RADIUS = (double)DIAMETER / 2.0;
         
         // An ARGB image starts fully transparent, so the corners outside the disc and any
         // unfilled remainder stay see-through.
         final BufferedImage IMAGE = new BufferedImage(DIAMETER, DIAMETER, BufferedImage.TYPE_INT_ARGB);
            
         final Graphics2D GRAPHICS = IMAGE.createGraphics();
         GRAPHICS.setRenderingHint(
               RenderingHints.KEY_ANTIALIASING,
               RenderingHints.VALUE_ANTIALIAS_ON);                     

         if(IMAGE_PARAMS.has(NO_VALUES_AVAILABLE_TEXT))
            {
            //all we need to do is draw a full circle in the background color and put some text in white

            final String NO_VALUES_AVAILABLE_TEXT = IMAGE_PARAMS.getString(PieChartImageCreator.NO_VALUES_AVAILABLE_TEXT);
               
            GRAPHICS.setColor(BACKGROUND);
            // A start of 90 degrees with an extent of -360 is a full disc.
            GRAPHICS.fill(new Arc2D.Double(0.0, 0.0, DIAMETER, DIAMETER, 90.0, -360.0, Arc2D.PIE));
            
            GRAPHICS.setColor(Color.white);

            GRAPHICS.setFont(new Font(Font.SANS_SERIF, Font.BOLD, FONT_SIZE));
            
            final FontMetrics FONT_METRICS = GRAPHICS.getFontMetrics();
            final Rectangle2D TEXT_BOUNDS = FONT_METRICS.getStringBounds(NO_VALUES_AVAILABLE_TEXT, GRAPHICS);

            // Subtracting the bounds' center from the image center centers the text both ways. The
            // bounds are measured from the baseline, so their center Y is negative and moves the
            // baseline down.
            GRAPHICS.drawString(
               NO_VALUES_AVAILABLE_TEXT,
               (float)RADIUS - (float)TEXT_BOUNDS.getCenterX(),
               (float)RADIUS - (float)TEXT_BOUNDS.getCenterY());
            }
         else
            {
            final Vector<PieSlice> PIE_SLICES = new Vector<PieSlice>();
            final JSONArray PIE_SLICES_FROM_JSON = IMAGE_PARAMS.getJSONArray(PieChartImageCreator.SLICES);
            
            for(int arrayIndex = 0; arrayIndex < PIE_SLICES_FROM_JSON.length(); arrayIndex++)
               {
               final JSONObject SLICE_FROM_JSON = PIE_SLICES_FROM_JSON.getJSONObject(arrayIndex);

               final String INTEGER_VALUE_STR =
                  (!SLICE_FROM_JSON.has(PieChartImageCreator.SLICE_INTEGER_VALUE)
                     ? null : SLICE_FROM_JSON.getString(PieChartImageCreator.SLICE_INTEGER_VALUE));
               if(INTEGER_VALUE_STR != null)
                  {
                  PIE_SLICES.add(new PieSlice(
                     GUIUtil.parseBareHTMLColor(SLICE_FROM_JSON.getString(PieChartImageCreator.SLICE_COLOR)),
                     Double.parseDouble(SLICE_FROM_JSON.getString(PieChartImageCreator.SLICE_PERCENTAGE_VALUE)),
                     Integer.parseInt(INTEGER_VALUE_STR)));
                  }
               else
                  {
                  PIE_SLICES.add(new PieSlice(
                     GUIUtil.parseBareHTMLColor(SLICE_FROM_JSON.getString(PieChartImageCreator.SLICE_COLOR)),
                     Double.parseDouble(SLICE_FROM_JSON.getString(PieChartImageCreator.SLICE_PERCENTAGE_VALUE)),
                     -1));
                  }                               
               } // ^^^^^ END ^^^^^: Create list of slices in case we need to know sum of integer values to display

            double fractionLeftUnfilled = 1.0;
            // Arc2D counts degrees counterclockwise from three o'clock, so 90 is twelve o'clock,
            // and negative extents run clockwise. Example: slices 0.5 and 0.25 cover 90 to -90 and
            // -90 to -180, which leaves 0.25 unfilled from -180.
            double startingAngle = 90.0;
            
            //cycle through PIE_SLICES twice, once for the pie-slice shape and once for each of the labels
            //(drawing the labels after all of the slices are drawn allows labels always on top of slices)
            
            //first draw the slice shapes
            for(final PieSlice PIE_SLICE : PIE_SLICES)
               {
               // Slices of zero or less are skipped here and neither move the angle nor reduce the
               // remainder.
               if(PIE_SLICE.mPercentageValue > 0.0)
                  {
                  final double NUM_DEGREES = (PIE_SLICE.mPercentageValue * 360.0);
                  
                  GRAPHICS.setColor(PIE_SLICE.mColor);
                  GRAPHICS.fill(new Arc2D.Double(0.0, 0.0, DIAMETER, DIAMETER, startingAngle, -NUM_DEGREES, Arc2D.PIE));
                  
                  startingAngle -= NUM_DEGREES;
                  fractionLeftUnfilled -= PIE_SLICE.mPercentageValue;
                  }
               } // ^^^^^ END ^^^^^: cycle through slices to draw them

            // Below 4% the remainder stays transparent. Example: slices adding up to 0.97 leave
            // 0.03, which is not filled.
            if(fractionLeftUnfilled >= PieChartImageCreator.MIN_PERCENTAGE_TO_SHOW)
               {
               //if there is enough background left to show then do so before drawing any text
               GRAPHICS.setColor(BACKGROUND);
               GRAPHICS.fill(new Arc2D.Double(0.0, 0.0, DIAMETER, DIAMETER,
                  startingAngle, -360.0 * fractionLeftUnfilled, Arc2D.PIE));
               }
            
            // Labels sit halfway between the center and the rim.
            final double LABEL_RADIUS = DIAMETER / 4.0;
            // The angle is in radians in screen coordinates, where Y points down and angles grow
            // clockwise, so -pi/2 is twelve o'clock. Subtracting the remainder gives the clockwise
            // end of the last slice. Example: 0.25 unfilled gives -pi, which is nine o'clock.
            double labelDrawingAngle = -Math.PI / 2.0 - (fractionLeftUnfilled * Math.PI * 2.0);
               
            // Uses the same bounds as the label loop, so a count of zero means no label was drawn.
            int numPieSlicesWithPercentageText = 0;
            int sumOfIntValues = 0;
               
            for(final PieSlice PIE_SLICE : PIE_SLICES)
               {
               // Slices without an integer value add nothing to the total.
               if(PIE_SLICE.mIntegerValue > -1)
                  {
                  sumOfIntValues += PIE_SLICE.mIntegerValue;
                  }
                  
               if(PIE_SLICE.mPercentageValue >= PieChartImageCreator.MIN_PERCENTAGE_TO_SHOW
                  && PIE_SLICE.mPercentageValue <= PieChartImageCreator.MAX_PERCENTAGE_TO_SHOW)
                  {
                  numPieSlicesWithPercentageText++;
                  }
               }
              
            // Walks backwards because the label angle starts at the end of the last slice and
            // steps counterclockwise through each arc.
            for(int arrayIndex = PIE_SLICES.size() - 1; arrayIndex >= 0; arrayIndex--)
               {
               final PieSlice PIE_SLICE = PIE_SLICES.get(arrayIndex);
               
               final double LABEL_DRAWING_ARC_LENGTH = PIE_SLICE.mPercentageValue * Math.PI * 2.0;
               
               if(PIE_SLICE.mPercentageValue >= PieChartImageCreator.MIN_PERCENTAGE_TO_SHOW
                  && PIE_SLICE.mPercentageValue <= PieChartImageCreator.MAX_PERCENTAGE_TO_SHOW)
                  {
                  // Example: a fraction of 0.25 gives PERCENTAGE_FORMATTER.format(25.0) plus "%".
                  // A slice with an integer value shows only that number.
                  final String LABEL =
                     ((PIE_SLICE.mIntegerValue == -1)
                        ? (PERCENTAGE_FORMATTER.format(100.0 * PIE_SLICE.mPercentageValue) + "%")
                        : INTEGER_FORMATTER.format(PIE_SLICE.mIntegerValue));
                  
                  GRAPHICS.setColor(Color.white);
                  GRAPHICS.setFont(new Font(Font.SANS_SERIF, Font.BOLD, FONT_SIZE));

                  // Labels of slices at or below 10% sit 1.5 times further out. Example: a 0.08
                  // slice gets a label 3/8 of the diameter from the center.
                  final float LABEL_DRAWING_X = (float)(
                     RADIUS
                        + Math.cos(labelDrawingAngle - (LABEL_DRAWING_ARC_LENGTH / 2.0))
                           * LABEL_RADIUS
                           * (PIE_SLICE.mPercentageValue > PieChartImageCreator.LABEL_OFFSET_THRESHOLD_PERCENTAGE
                                 ? 1.0 : 1.5));
                  final float LABEL_DRAWING_Y = (float)(RADIUS
                     + Math.sin(labelDrawingAngle - (LABEL_DRAWING_ARC_LENGTH / 2.0))
                        * LABEL_RADIUS
                        * (PIE_SLICE.mPercentageValue > PieChartImageCreator.LABEL_OFFSET_THRESHOLD_PERCENTAGE
                              ? 1.0 : 1.5));

                  final FontMetrics FONT_METRICS = GRAPHICS.getFontMetrics();
                  final Rectangle2D TEXT_BOUNDS = FONT_METRICS.getStringBounds(LABEL, GRAPHICS);

                  // drawString places the baseline, so the label is shifted left by half its width
                  // and down by half its height to center it.
                  GRAPHICS.drawString(
                     LABEL,
                     LABEL_DRAWING_X - (float)(TEXT_BOUNDS.getWidth() / 2.0),
                     LABEL_DRAWING_Y + (float)(TEXT_BOUNDS.getHeight() / 2.0));
                  } // ^^^^^ END ^^^^^: slice label is big enough to show

               // The angle steps back by every slice's arc, labelled or not, so the labels after
               // it stay aligned with their slices.
               labelDrawingAngle -= LABEL_DRAWING_ARC_LENGTH;
               } // ^^^^^ END ^^^^^: cycle through PIE_SLICES to draw text
               
            //if no slice got a label, show the total (or 100%) in the center
            if(numPieSlicesWithPercentageText == 0)
               {
               GRAPHICS.setColor(Color.white);
               GRAPHICS.setFont(new Font(Font.SANS_SERIF, Font.BOLD, FONT_SIZE));
               // Reached when every slice is below 4% or above 99%, such as a single slice of 1.0.
               // Shows the integer total when positive, otherwise "100%".
               final String TEXT = (sumOfIntValues > 0 ? INTEGER_FORMATTER.format(sumOfIntValues) : "100%");
               
               final FontMetrics FONT_METRICS = GRAPHICS.getFontMetrics();
               final Rectangle2D TEXT_BOUNDS = FONT_METRICS.getStringBounds(TEXT, GRAPHICS);
               
               GRAPHICS.drawString(
                  TEXT,
                  (float)RADIUS - (float)TEXT_BOUNDS.getCenterX(),
                  (float)RADIUS - (float)TEXT_BOUNDS.getCenterY());
               } // ^^^^^ END ^^^^^: no slice label was drawn
            } // ^^^^^ END ^^^^^: normal case: have value entry data to show
            
         final ByteArrayOutputStream PNG_OUTPUT = new ByteArrayOutputStream();
         // ImageIO.write returns false rather than throwing when no PNG writer is available.
         final boolean WRITTEN_SUCCESSFULLY = ImageIO.write(IMAGE, "png", PNG_OUTPUT);
         if(!WRITTEN_SUCCESSFULLY)
            {
            throw new Error("No appropriate writer for PNG found");
            }
            
         PNG_OUTPUT.flush(); // just in case
         imageData = PNG_OUTPUT.toByteArray();
         // Only images that were fully encoded are cached.
         sBufferedImages.putRefObject(CACHE_KEY, imageData);
         } // ^^^^^ END ^^^^^: cannot reuse previous image, need to create a new one and save it

      return(imageData);
      } // ^^^^^ END ^^^^^: getImageData()
   }
