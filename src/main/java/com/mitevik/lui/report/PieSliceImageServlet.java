/*
 * Serves a 48x66 PNG showing a percentage as a small pie drawn over a pin background image, with
 * the formatted value as text on top. The percentage comes from the last path segment, such as
 * ".../pie37.5.png". A negative value draws two grey wedges labelled "x%". Finished images are
 * cached in memory under the path value plus the session formatter's pattern. The response headers
 * forbid browser caching.
 */
package com.mitevik.lui.report;

import com.mitevik.lib.gui.UIColors;
import com.mitevik.lib.util.SoftRefHashtable;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.servlet.LUIServletBase;
import com.mitevik.lui.servlet.UnableToWriteServletResponseException;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.ClientAbortException;

public class PieSliceImageServlet
   extends LUIServletBase
   {
   /**
    * The background image is drawn at (0,0) without scaling, so these sizes only decide how much
    * of it is kept.
    */
   public static final int IMG_WIDTH = 48;
   
   public static final int IMG_HEIGHT = 66;
   
   /**
    * With a diameter of 30, the pie spans X from 9 to 39, which centers it in the 48-pixel width;
    * its center is (24,24).
    */
   private static final double PIE_UPPER_LEFT_CORNER_X = 9.0;
   private static final double PIE_UPPER_LEFT_CORNER_Y = 9.0;
   private static final double PIE_DIAMETER = 30.0;
   
   //avoid recreating the same image that we've already created before
   private static SoftRefHashtable<String, byte[]> sBufferedImages = new SoftRefHashtable<String, byte[]>();
   
   public PieSliceImageServlet()
      {
      super(false, false);
      }
      
   @Override
   protected void writeToResponse(final HttpServletRequest REQUEST, final HttpServletResponse RESPONSE)
      throws UnableToWriteServletResponseException
      {
      final String PATH_INFO = REQUEST.getPathInfo();
      // Skips the final '/' and the three letters after it. Example: "/x/pie37.5.png" yields
      // "37.5.png".
      final String IMAGE_PARAMS
         = PATH_INFO.substring(PATH_INFO.lastIndexOf('/') + "/pie".length());
      final DecimalFormat FORMATTER = (DecimalFormat)LUIMain.getNumberFormatter(REQUEST.getSession());
      // The label text depends on the session's formatter, so its pattern is part of the key.
      final String CACHE_KEY = IMAGE_PARAMS + '|' + FORMATTER.toLocalizedPattern();
      byte[] imageData = sBufferedImages.getRefObject(CACHE_KEY);
      if(imageData == null)
         {
         // Removing ".png" leaves the number on a 0-100 scale: "37.5.png" becomes 37.5.
         final double PERCENTAGE
            = Double.parseDouble(IMAGE_PARAMS.substring(0, IMAGE_PARAMS.length() - ".png".length()));
            
         final String LABEL;
         final double DEGREES_START;
         final double DEGREES_STOP;
         if(PERCENTAGE < 0.0)
            {
            LABEL = "x%";
            DEGREES_START = 0.0;
            DEGREES_STOP = 0.0;
            }
         else
            {
            LABEL = FORMATTER.format(PERCENTAGE) + "%";
            DEGREES_START = 90.0;
            // Degrees run clockwise from twelve o'clock: 37.5 times 3.6 gives an extent of -135.
            DEGREES_STOP = -(PERCENTAGE * 3.6);
            }
            
         final BufferedImage BACKGROUND;
         // The background file is read again on every cache miss.
         try(final FileInputStream INPUT_STREAM = new FileInputStream(REQUEST.getServletContext().getRealPath(
            "/images/trackingReportPinBackground.png")))
            {
            BACKGROUND = ImageIO.read(INPUT_STREAM);
            }
         catch (IOException ioe)
            {
            throw new UnableToWriteServletResponseException("Unable to create pie slice image", ioe);
            }

         final BufferedImage IMAGE
            = new BufferedImage(IMG_WIDTH, IMG_HEIGHT, BufferedImage.TYPE_INT_ARGB);
            
         final Graphics2D GRAPHICS = IMAGE.createGraphics();
         GRAPHICS.drawImage(BACKGROUND, null, 0, 0);
         GRAPHICS.setRenderingHint(
            RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);

         if(PERCENTAGE >= 0.0)
            {
            GRAPHICS.setColor(UIColors.CLICK_RATE_PIE.mColor);
            GRAPHICS.fill(new Arc2D.Double(
               PIE_UPPER_LEFT_CORNER_X, PIE_UPPER_LEFT_CORNER_Y,
               PIE_DIAMETER, PIE_DIAMETER,
               DEGREES_START, DEGREES_STOP,
               Arc2D.PIE));
            }
         else
            {
            GRAPHICS.setColor(Color.LIGHT_GRAY);
            // Wedges from 45 to 135 and from 225 to 315 degrees fill the top and bottom quarters,
            // giving an hourglass shape for an unknown value.
            GRAPHICS.fill(new Arc2D.Double(
               PIE_UPPER_LEFT_CORNER_X, PIE_UPPER_LEFT_CORNER_Y,
               PIE_DIAMETER, PIE_DIAMETER,
               45.0, 90.0,
               Arc2D.PIE));
            GRAPHICS.fill(new Arc2D.Double(
               PIE_UPPER_LEFT_CORNER_X, PIE_UPPER_LEFT_CORNER_Y,
               PIE_DIAMETER, PIE_DIAMETER,
               225.0, 90.0,
               Arc2D.PIE));
            }

         GRAPHICS.setColor(Color.black);

         GRAPHICS.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 10));

         final FontMetrics FONT_METRICS = GRAPHICS.getFontMetrics();
         final Rectangle2D TEXT_BOUNDS = FONT_METRICS.getStringBounds(LABEL, GRAPHICS);

         // Centered on X 24 and Y 23, about one pixel above the pie's center.
         GRAPHICS.drawString(
            LABEL,
            (IMG_WIDTH / 2.0F) - (float)TEXT_BOUNDS.getCenterX(),
            23.0F - (float)TEXT_BOUNDS.getCenterY());

         try(final ByteArrayOutputStream PNG_OUTPUT = new ByteArrayOutputStream())
            {
            final boolean WRITTEN_SUCCESSFULLY = ImageIO.write(IMAGE, "png", PNG_OUTPUT);
            if(!WRITTEN_SUCCESSFULLY)
               {
               throw new UnableToWriteServletResponseException("No appropriate writer for PNG found");
               }

            PNG_OUTPUT.flush(); // just in case
            imageData = PNG_OUTPUT.toByteArray();
            }
         catch (IOException ioe)
            {
            throw new UnableToWriteServletResponseException("Unable to create pie slice image", ioe);
            }
         sBufferedImages.putRefObject(CACHE_KEY, imageData);
         } // ^^^^^ END ^^^^^: cannot reuse previous image, need to create a new one and save it
   
      try
         {
         // These headers only stop browser caching; repeated requests are still served from the
         // in-memory cache.
         RESPONSE.setHeader("Pragma", "no-cache");
         RESPONSE.setHeader("Cache-control", "private,no-cache,no-store");
         RESPONSE.setIntHeader("Expires", -1);
         RESPONSE.setHeader("Content-Encoding", "binary");
         RESPONSE.setHeader("Content-Type", "image/png");
         
         // The length comes from the complete byte array, so it matches exactly what is written.
         RESPONSE.setIntHeader("Content-Length", imageData.length);
         final OutputStream OUTPUT_STREAM = RESPONSE.getOutputStream();
         OUTPUT_STREAM.write(imageData);
         OUTPUT_STREAM.flush();
         }
      catch(ClientAbortException cae)
         {
         //do nothing if the client aborted the request
         }
      catch(IOException ioe)
         {
         throw new UnableToWriteServletResponseException("Unable to write pie slice image", ioe);
         }
      } // ^^^^^ END ^^^^^: writeToResponse()
   }
