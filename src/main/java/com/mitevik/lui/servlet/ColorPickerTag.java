package com.mitevik.lui.servlet;

import com.mitevik.lib.gui.UIColors;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.JavascriptTag;
import com.mitevik.lib.util.ArrayIterator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.RegisterRecentlyUsedColorAjaxAction;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.CustomColorsList;
import com.mitevik.lui.res.LUIResources;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

/**
 * Use this tag to create a color picker, which lets the user choose
 * a color for something.
 * 
 *
 */
public class ColorPickerTag extends LUITagBase {
   /**
    * Stays 0 when the attribute is omitted.
    */
   private int mColorSquareSize;
   private String mContainerID;
   private String mInstanceName = "colorpicker";
   /**
    * This is the text "null", not a Java null. It is written between quotes, so the script
    * receives the string 'null'.
    */
   private String mBackgroundColor = "null";

   /**
    * All output is produced at the end tag, and the rest of the page is then evaluated.
    */
   @Override
   public int doEndTag() throws JspException {
      initBundle();
      try {
         // The user may be null when nobody is logged in; it is only passed on to the recent
         // colors lookup.
         User usr = (User) LUIMain.getFromSessionSafely(pageContext.getSession(), User.SESSION_KEY);
         JspWriter out = pageContext.getOut();
         // The library script is rendered before the inline script that calls createColorPicker.
         JavascriptTag.render(pageContext, "/js/colorpicker.js");
         out.write("<script type='text/javascript'>\r\n");
         out.write(getColorPickerInitScript(mInstanceName, mContainerID, mColorSquareSize, mBackgroundColor, usr, mBundle));
         out.write("</script>\r\n");
         return EVAL_PAGE;
      } catch (IOException | InvalidUsageException e) {
         LUIMain.sLogger.logAndNotify("Unable to write content for color picker: " + Util.getStackTrace(e));
         throw new JspException(e);
      }
   }

   /**
    * Specify the ID of the HTML container for the color picker.
    */
   public void setContainerID(String inContainerID) {
      mContainerID = inContainerID;
   }

   /**
    * The size in pixels of the color selector box.
    *
    * Optional.
    */
   public void setColorSquareSize(int inColorSquareSize) {
      mColorSquareSize = inColorSquareSize;
   }

   /**
    * The color of the background in HTML or "null" if no background.
    */
   public void setBackgroundColor(String inBackgroundColor) {
      mBackgroundColor = inBackgroundColor;
   }

   /**
    * Choose a name that is unique on the page for the variable name for accessing
    * the color picker's in-memory JavaScript data.  The default is "colorpicker".
    */
   public void setInstanceName(String inInstanceName) {
      mInstanceName = inInstanceName;
   }

   /**
    * Returns the JavaScript to initialize the color picker.
    *
    * inInstanceName the instance name of the picker
    * inContainerID the ID of the HTML container for the color picker
    * inColorSquareSize the size in pixels of the color selector box
    * inBackgroundColor the color of the background in HTML or "null" if no background
    * inUser the user, or null if no user is logged in
    * inBundle the properties bundle
    */
   public static String getColorPickerInitScript(String inInstanceName, String inContainerID, int inColorSquareSize, String inBackgroundColor, User inUser, LUIResources inBundle) {
      // The get* variants never encode; only the append variants can.
      StringBuilder script = new StringBuilder();
      appendColorPickerInitScript(script, inInstanceName, inContainerID, inColorSquareSize, inBackgroundColor, false, inUser, inBundle);
      return script.toString();
   }

   /**
    * Appends the JavaScript to initialize the color picker to an existing StringBuilder.
    *
    * inInstanceName the instance name of the picker
    * inContainerID the ID of the HTML container for the color picker
    * inColorSquareSize the size in pixels of the color selector box
    * inBackgroundColor the color of the background in HTML or "null" if no background
    * inEncodeForJavaScript true to encode the appended JavaScript string
    * inUser the user, or null if no user is logged in
    * inBundle the properties bundle
    */
   public static void appendColorPickerInitScript(StringBuilder outData, String inInstanceName, String inContainerID, int inColorSquareSize, String inBackgroundColor, boolean inEncodeForJavaScript, User inUser, LUIResources inBundle) {
      // Marks where this call's output begins, so encoding touches only the appended text and not
      // earlier content of outData.
      int start = outData.length();
      // Example for instance "cp", container "box", size 20:
      // createColorPicker("cp");cp.init('box',20,'null','<frame color>',<labels>); and then
      // cp.setCustomColors(...).
      outData.append("createColorPicker(\"").append(inInstanceName).append("\");");
      outData.append(inInstanceName);
      outData.append(".init(");
      // The container ID and background are placed in single quotes unescaped, so they must not
      // contain a quote or backslash.
      outData.append('\'').append(inContainerID).append("',");
      outData.append(inColorSquareSize).append(',');
      outData.append('\'').append(inBackgroundColor).append("',");
      outData.append('\'').append(UIColors.FRAME_COLOR.mHTMLColor).append("',");

      //color picker labels
      outData.append(inBundle.entriesToJavascriptObject(new String[] {"colorPicker.label.current", "colorPicker.label.previous", "colorPicker.label.hue", "colorPicker.label.sat", "colorPicker.label.bri", "colorPicker.label.red", "colorPicker.label.green", "colorPicker.label.blue", "colorPicker.label.html", "colorPicker.msg.clickToRevert"}));

      //end script
      outData.append(");\r\n");

      // Recent colors come as one ';'-separated string. For example, "ff0000;;00ff00" gives
      // ["FF0000","00FF00"], because the empty piece is skipped. Null gives a null list.
      String lastUsedColors = RegisterRecentlyUsedColorAjaxAction.getRecentlyUsedColors(inUser);
      // The label is encoded here because it sits inside quotes. The nested call is told not to
      // encode, since the whole block is encoded once at the end when requested.
      appendCustomColorsScript(outData,
                               inInstanceName,
                               "recentColors",
                               Util.encodeStringForJavaScript(inBundle.getString("colorPicker.label.recentColors")),
                               //lastUsedColors can be null, in which case no colors are set for the list
                               lastUsedColors==null ? null : new ArrayIterator(lastUsedColors.split(";")),
                               false,
                               false);

      // This covers the init call and the recent colors call together.
      if (inEncodeForJavaScript) {
         Util.encodeStringForJavaScript(outData, start, outData.length());
      }
   }

   /**
    * Returns the JavaScript to set up a list of custom colors.
    *
    * inInstanceName the instance name of the picker
    * inID the unique identifier of this custom colors list
    * inLabel the user-readable label describing the list
    * inColors the colors to add into a blue square in the top row; can be null to not set any colors for this list
    * inIncludeEmptyColors false to skip any color strings that are an empty string
    */
   public static String getCustomColorsScript(String inInstanceName, String inID, String inLabel, Iterator<String> inColors, boolean inIncludeEmptyColors) {
      StringBuilder script = new StringBuilder();
      appendCustomColorsScript(script, inInstanceName, inID, inLabel, inColors, false, inIncludeEmptyColors);
      return script.toString();
   }

   /**
    * Returns the JavaScript to set up a list of custom colors.
    *
    * inInstanceName the instance name of the picker
    * inID the unique identifier of this custom colors list
    * inLabel the user-readable label describing the list
    * inColors the colors to add into a blue square in the top row; can be null to not set any colors for this list
    * inIncludeEmptyColors false to skip any colors that have an empty string as a hexadecimal value
    */
   public static String getCustomColorsScript(String inInstanceName, String inID, String inLabel, CustomColorsList inColors, boolean inIncludeEmptyColors) {
      StringBuilder script = new StringBuilder();
      appendCustomColorsScript(script, inInstanceName, inID, inLabel, inColors, false, inIncludeEmptyColors);
      return script.toString();
   }

   /**
    * Appends the JavaScript to set up a list of custom colors.
    *
    * inInstanceName the instance name of the picker
    * inID the unique identifier of this custom colors list
    * inLabel the user-readable label describing the list
    * inColors the colors to add into a blue square in the top row; can be null to not set any colors for this list
    * inEncodeForJavaScript true to encode the resulting JavaScript string so it can be sent in AJAX result
    * inIncludeEmptyColors false to skip any color strings that are an empty string
    */
   public static void appendCustomColorsScript(StringBuilder outData, String inInstanceName, String inID, String inLabel, Iterator<String> inColors, boolean inEncodeForJavaScript, boolean inIncludeEmptyColors) {
      int start = outData.length();

      //hex values are written in upper case

      outData.append(inInstanceName);
      outData.append(".setCustomColors('");
      outData.append(inID);
      outData.append("','");
      // The id and label are inserted as given, so callers must pass a label already encoded for a
      // quoted JavaScript string.
      outData.append(inLabel);
      outData.append("',");

      if (inColors == null) {
         outData.append("null");
      } else {
         outData.append('[');
         boolean first = true;
         while (inColors.hasNext()) {
            String color = inColors.next();
            // Elements must not be null. Empty strings are dropped unless inIncludeEmptyColors is
            // true.
            if (color.isEmpty() && !inIncludeEmptyColors) {
               continue;
            }

            // The flag is cleared only by a color that is written, so skipped empties leave no
            // leading or doubled comma. For example, ["","abc"] gives ["ABC"].
            if (first) {
               //first parameter
               first = false;
            } else {
               //non-first parameter
               outData.append(',');
            }

            outData.append('\"');
            outData.append(color.toUpperCase());
            outData.append('\"');
         }
         outData.append(']');
      }

      outData.append(");\r\n");

      if (inEncodeForJavaScript) {
         Util.encodeStringForJavaScript(outData, start, outData.length());
      }
   }

   /**
    * Appends the JavaScript to set up a list of custom colors.
    *
    * inInstanceName the instance name of the picker
    * inID the unique identifier of this custom colors list
    * inLabel the user-readable label describing the list
    * inColors the colors to add into a blue square in the top row; can be null to not set any colors for this list
    * inEncodeForJavaScript true to encode the resulting JavaScript string so it can be sent in AJAX result
    * inIncludeEmptyColors false to skip any colors that have an empty string as a hexadecimal value
    */
   public static void appendCustomColorsScript(StringBuilder outData, String inInstanceName, String inID, String inLabel, CustomColorsList inColors, boolean inEncodeForJavaScript, boolean inIncludeEmptyColors) {
      int start = outData.length();

      //hex values are written in upper case

      outData.append(inInstanceName);
      outData.append(".setCustomColors('");
      outData.append(inID);
      outData.append("','");
      outData.append(inLabel);
      outData.append("',");

      if (inColors == null) {
         outData.append("null");
      } else {
         outData.append('[');
         boolean first = true;
         // Colors are read by index; the same empty-skip and comma rules as the Iterator variant
         // apply.
         int size = inColors.size();
         for (int i = 0; i < size; i++) {
            CustomColorsList.CustomColor c = inColors.getColor(i);
            String color = c.getHexValue();
            if (color.isEmpty() && !inIncludeEmptyColors) {
               continue;
            }

            if (first) {
               //first parameter
               first = false;
            } else {
               //non-first parameter
               outData.append(',');
            }

            // Each entry is an object, for example {customTitle:"id1",hexValue:"FF0000"}; the ID
            // is inserted unescaped.
            outData.append("{customTitle:\"");
            outData.append(c.getID());
            outData.append('"');
            outData.append(",hexValue:\"");
            outData.append(color.toUpperCase());
            outData.append("\"}");
         }
         outData.append(']');
      }

      outData.append(");\r\n");

      if (inEncodeForJavaScript) {
         Util.encodeStringForJavaScript(outData, start, outData.length());
      }
   }
}
