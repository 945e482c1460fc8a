/*
 * Writes one horizontal HTML bar, and optionally a second, shorter overlay bar drawn on top of it,
 * as a JSP custom tag. The container sets the attributes through the setters before the tag runs.
 * doStartTag rejects an overlay width given without a color, or a color given without a width.
 * doEndTag then builds the whole markup in one StringBuilder and writes it to the page. A bar
 * width of zero or less writes a single &nbsp; instead.
 */
package com.mitevik.lui.report;

import com.mitevik.lib.util.Util;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class DiagramBarTag
   extends TagSupport
   {
   /** @see #doEndTag() */
   public static final String COLORED_DIV_ID_SUFFIX = "ColoredDiv";

   /** @see #doEndTag() */
   public static final String OVERLAY_DIV_ID_SUFFIX = "OverlayDiv";

   /** Width of the shadow/border that bars are drawn with, in pixels. */
   public static final int SHADOW_WIDTH = 3;
   
   /**
    * When non-null, becomes the id of the outer div, and with COLORED_DIV_ID_SUFFIX or
    * OVERLAY_DIV_ID_SUFFIX appended, the ids of the two colored divs.
    */
   private String mBarId;
   
   /** The width of the bar as a percentage of the available width. */
   private int mBarWidth;
   
   private String mBarHTMLColor;
   
   /**
    * -1 marks "not supplied"; doStartTag tests for exactly this value.
    */
   private int mOverlayBarWidth = -1;
   
   private String mOverlayBarHTMLColor;
   
   /** If true, is a large bar (20 pixels high). Otherwise, is a normal bar (15 pixels high). */
   private boolean mLarge;
   
   public DiagramBarTag()
      {
      //nothing
      }
      
   /**
    * @see javax.servlet.jsp.tagext.TagSupport#doStartTag()
    */
   @Override
   public int doStartTag()
      throws JspException
      {
      //check parameters for consistency
      if(mOverlayBarWidth > 0
         && mOverlayBarHTMLColor == null)
         {
         // A positive overlay width is useless without a color to paint it in.
         throw new JspException("If overlayBarWidth is supplied, then overlayBarHTMLColor is required");
         }
      // Only the -1 default counts as absent here, so any other width, even 0, satisfies this
      // check.
      if(mOverlayBarWidth == -1
         && mOverlayBarHTMLColor != null)
         {
         throw new JspException("If overlayBarHTMLColor is supplied, then overlayBarHTMLWidth is required");
         }
      return(super.doStartTag());
      }
      
   /**
    * @see javax.servlet.jsp.tagext.TagSupport#doEndTag()
    */
   @Override
   public int doEndTag()
      throws JspException
      {
      try
         {
         JspWriter out = pageContext.getOut();

         // Values above 100 are not clamped, so the empty filler cell's width would go negative.
         if(mBarWidth > 0)
            {
            final String HEIGHT = (mLarge ? "20px" : "15px");

            final StringBuilder BAR = new StringBuilder("<div");
            if(mBarId != null)
               {
               BAR.append(" id=\"").append(mBarId);
               BAR.append('\"');
               }
               
            BAR.append(" style=\"position:relative\">");

            // When the overlay is shorter than the main bar, the main bar's table is positioned absolutely and the
            // overlay's table is drawn over it.
            final boolean RENDERING_OVERLAY = mOverlayBarWidth > 0 && mOverlayBarWidth < mBarWidth;
            // Example: bar 60 and overlay 25 draws both tables. Overlay 60 draws one table in the
            // overlay color. Overlay 80 is wider than the bar, so it is ignored and the bar keeps
            // its own color.
            if(RENDERING_OVERLAY)
               { BAR.append("<table style='position:absolute; width:100%'>\n<tr>\n"); }
            else BAR.append("<table style='width:100%'>\n<tr>\n");
            // The bar cell takes mBarWidth percent and the filler cell the rest, so 60 gives cells
            // of 60% and 40%.
            BAR.append("<td style=\"width:").append(mBarWidth);
            BAR.append("%;\">\n");
            
            BAR.append("<div");
            if(mBarId != null)
               {
               BAR.append(" id=\"").append(mBarId).append(COLORED_DIV_ID_SUFFIX);
               BAR.append("\"");
               }
            final String BAR_COLOR;
            // An overlay exactly as wide as the bar would hide it entirely, so the single bar is
            // simply painted in the overlay color.
            if(mOverlayBarWidth > 0
               && mOverlayBarWidth == mBarWidth)
               {
               BAR_COLOR = mOverlayBarHTMLColor;
               }
            else BAR_COLOR = mBarHTMLColor;
               
            BAR.append(" style=\"height: ");
            BAR.append(HEIGHT);
            BAR.append("; background-color:");
            BAR.append(BAR_COLOR);
            BAR.append(";\"\n");
            BAR.append("></div>\n");
            BAR.append("</td>\n");
            BAR.append("<td style=\"width:").append(100 - mBarWidth).append("%;\"></td>\n");
            BAR.append("</tr>\n</table>\n");
               
            if(RENDERING_OVERLAY)
               {
               // This table stays in normal flow, so it gives the relative outer div its height.
               // It comes after the absolute table in the markup, so it paints over it.
               BAR.append("<table style=\"position:relative; width:100%\">\n<tr>\n");
               BAR.append("<td style=\"width:").append(mOverlayBarWidth).append("%;\">\n");

               BAR.append("<div");
                  {
                  if(mBarId != null)
                     {
                     BAR.append(" id=\"").append(mBarId);
                     BAR.append(OVERLAY_DIV_ID_SUFFIX);
                     BAR.append("\"");
                     }
                  BAR.append(" style=\"height: ");
                  BAR.append(HEIGHT);
                  BAR.append("; background-color:");
                  BAR.append(mOverlayBarHTMLColor);
                  BAR.append(";\"\n");
                  }
               BAR.append("></div>\n");
               BAR.append("</td>\n");
               // Example: overlay 25 leaves a 75% filler cell.
               BAR.append("<td style=\"width:").append(100 - mOverlayBarWidth).append("%;\"></td>\n");
               BAR.append("</tr>\n</table>\n");
               } // ^^^^^ END ^^^^^: RENDERING_OVERLAY

            BAR.append("</div>");
            out.write(BAR.toString());
            }
         else out.print("&nbsp;");
            
         }
      catch(IOException ioe)
         {
         // The stack trace goes into the message text because the exception is not passed as a
         // cause.
         throw new JspException("IOException in "
            + getClass().getSimpleName()
            + " End: "
            + Util.getStackTrace(ioe));
         }
         
      // EVAL_PAGE lets the rest of the JSP page keep rendering.
      return EVAL_PAGE;
      } // ^^^^^ END ^^^^^: doEndTag()
      
   public int getBarWidth()
      {
      return(mBarWidth);
      }
   
   public void setBarWidth(final int BAR_WIDTH)
      {
      mBarWidth = BAR_WIDTH;
      }
      
   public String getBarId()
      {
      return(mBarId);
      }
      
   public void setBarId(final String BAR_ID)
      {
      mBarId = BAR_ID;
      }
      
   public String getBarHTMLColor()
      {
      return(mBarHTMLColor);
      }
      
   public void setBarHTMLColor(final String BAR_HTML_COLOR)
      {
      mBarHTMLColor = BAR_HTML_COLOR;
      }
      
   public int getOverlayBarWidth()
      {
      return(mOverlayBarWidth);
      }
      
   public void setOverlayBarWidth(final int OVERLAY_BAR_WIDTH)
      {
      mOverlayBarWidth = OVERLAY_BAR_WIDTH;
      }
      
   public String getOverlayBarHTMLColor()
      {
      return(mOverlayBarHTMLColor);
      }
      
   public void setOverlayBarHTMLColor(final String OVERLAY_BAR_HTML_COLOR)
      {
      mOverlayBarHTMLColor = OVERLAY_BAR_HTML_COLOR;
      }
      
   /**
    * There is no getter for this flag; only doEndTag reads it, to choose the height.
    */
   public void setLarge(final boolean LARGE)
      {
      mLarge = LARGE;
      }
   }
