package com.mitevik.lui.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2Action;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lib.util.NotNull;

import java.awt.Color;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.struts2.interceptor.validation.SkipValidation;

/**
 * Handler for the "Custom colors" page
 */
public class CustomDesignColorsAction extends LUIStruts2ModelDrivenAction<CustomDesignColorsViewData> {

	public static final String FOUND_COLORS = "foundColors";	// ajax result for "get found colors"
	public static final String MESSAGE = "errorMessage";		// error message for failed actions

	/**
	 * @see com.mitevik.lib.struts2.Struts2ModelDrivenActionBase#createNewViewData()
	 */
	@Override
	protected CustomDesignColorsViewData createNewViewData() throws InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException, InvalidUsageException {
		return new CustomDesignColorsViewData(mBundle, mCurrentUser);
	}

	public String save() {
   		return execute(() -> {
               mViewData.save(mCurrentUser);

               return "corporateIdentity";
   		});
	}

	@SkipValidation
	public String cancel() {
	      return execute(() -> "corporateIdentity");
	}

	@SkipValidation
	public String getFoundColors() {
	      return executeAjax(result -> {

	    	  // get search page URL
	    	  String searchPageURL = mViewData.getSearchPageURL();
	    	  if (null == searchPageURL  ||  searchPageURL.isEmpty()) {
	    		  result.writeString(MESSAGE, mBundle.getString("customDesign/customColors.msg.noSearchPageSelected"));
	    		  return;
	    	  }

	    	  // open the search page URL, error abort if fetching fails
	    	  String bodyCode;
			try {
				bodyCode = CustomDesignUtil.getSourceCode(searchPageURL);
			} catch (Struts2Action.StepFailedException e) {
				result.writeString(MESSAGE, mBundle
						.getString("customDesign/customColors.msg.resultUnableToExtractColors")
						.replace("{0}", searchPageURL));

				return;
			}

	    	  // Extract color styles from search page.
	    	  // Extract URLs of stylesheets from search page.
	    	  // Open and extract color styles from stylesheets.
			String baseURL = CustomDesignUtil.getBaseURL(searchPageURL, bodyCode);
	    	  String rootURL = CustomDesignUtil.getRootURL(baseURL);
	    	  TreeSet<SortableColor> colors = new TreeSet<>();
	    	  extractColors(bodyCode, colors);
	    	  Vector<String> stylesheetURLs = CustomDesignUtil.extractStyleSheetURLs(bodyCode, baseURL, rootURL);
	    	  for (String stylesheetURL : stylesheetURLs) {
	    		  try {
					extractColors(CustomDesignUtil.getSourceCode(stylesheetURL), colors);
				} catch (Struts2Action.StepFailedException e) {
					// stylesheets that cannot be fetched are ignored
					continue;
				}
	    	  }

	    	  if (colors.isEmpty()) {
	    		  result.writeString(MESSAGE, mBundle.getString("customDesign/customColors.msg.noColorsFound")
	    				  .replace("{0}", searchPageURL));

	    		  return;
	    	  }

	    	  String[] htmlColors = new String[colors.size()];
	    	  int index = 0;
	    	  for (SortableColor color : colors) {
	    		  htmlColors[index++] = color.getHtmlColor();
	    	  }

		      result.writeStringArray(FOUND_COLORS, htmlColors);
	      });
	}

	/**
	 * Extract HTML colors from a string.
	 *
	 * <p>We extract colors in the format 'rgb(-, -, -)' and '#123456'.
	 *
	 * @param text	the text to extract colors from
	 * @param resultCollection	the collection to add new colors to
	 */
	public static void extractColors(String text, TreeSet<SortableColor> resultCollection) {
		// make text lower case for simpler parsing
		text = text.toLowerCase();

		int start = -1;

		// find RGB colors first
		while (true) {
			start = text.indexOf("rgb(", start + 1);
			if (0 > start) {
				break;
			}
			int end = text.indexOf(')', start + 1);
			if (0 > end) {
				continue;
			}

			// extract the numbers
			StringTokenizer st = new StringTokenizer(text.substring(start + 4, end), ",");
			String[] colorComponents = new String[3];
			for (int i = 0; i < 3; i++) {
				if (st.hasMoreTokens()) {
					colorComponents[i] = st.nextToken().trim();
				}
			}
			if (st.hasMoreTokens()) {
				// too many color values
				continue;
			}
			if (null == colorComponents[2]) {
				// too few color values
				continue;
			}

			// parse numbers to generate the result
			try {
				resultCollection.add(new SortableColor(colorComponents));
			} catch (SortableColor.InvalidColorException e) {
				// skip broken colors
				continue;
			}
		}

		// next, we parse colors in the form #123456
		start = -1;
		while (true) {
			start = text.indexOf('#', start +1);
			if (0 > start) {
				break;
			}

			String colorCode;

			//  extract 6-digit hex color
			colorCode = extractHexCode(text, start + 1, 6);
			if (null == colorCode) {
				//  extract 3-digit hex color
				colorCode = extractHexCode(text, start + 1, 3);
				if (null == colorCode) {
					// no hex color code here
					continue;
				}
			}

			try {
				resultCollection.add(new SortableColor(colorCode));
			} catch (SortableColor.InvalidColorException e) {
				// skip invalid hex color codes
				continue;
			}
		}
	}

	/**
	 * Check for hex digits in string. Only succeeds if all of the requested
	 * characters parse as a hex number.
	 *
	 * @param text	the text to check
	 * @param start	start at this index
	 * @param numberOfChars	number of digits to extract
	 *
	 * @return the hex string if found and <code>numberOfChars</code> characters long, <code>null</code> in all other cases
	 */
	private static String extractHexCode(String text, int start, int numberOfChars) {
		String result;

		try {
			result = text.substring(start, start + numberOfChars);
			Integer.parseInt(result, 16);
		} catch (ArrayIndexOutOfBoundsException | StringIndexOutOfBoundsException | NumberFormatException e) {
			// not enough hex digits or hit the end of the string
			return null;
		}

		return result;
	}

	/**
	 * Bean for color values.
	 * Knows how to handle the 'rgb(-, -, -)' format and hex codes.
	 *
	 * Colors with the same hex code are the same color, even if rgb and '#' code are both used.
	 */
	public static class SortableColor implements Comparable<SortableColor> {

		/** six digits hex value */
		private String mHexValue;
		/** the color object */
		private Color mColor;

		/**
		 * Create from array of RGB code numbers.
		 *
		 * @param rgbCodeStrings array of RGB component values, 0 &lt;= value &lt;= 255 or 0% &lt;= value &lt;= 100%,
		 * in the order R, G, B
		 *
		 * @throws InvalidColorException if any given value is invalid (no parsable number or not in range)
		 */
		public SortableColor(String[] rgbCodeStrings) throws InvalidColorException {
			try {

				int[] rgbColorCode = new int[3];
				for (int i = 0; i < 3; i++) {
					if (rgbCodeStrings[i].endsWith("%")) {
						rgbColorCode[i] = (Integer.parseInt(rgbCodeStrings[i].substring(0, rgbCodeStrings[i].length() - 1)) * 255 / 100);
					} else {
						rgbColorCode[i] = Integer.parseInt(rgbCodeStrings[i]);
					}
				}

				// leverage the integrated RGB validation
				mColor = new Color(rgbColorCode[0], rgbColorCode[1], rgbColorCode[2]);

				// generate hex code
				String hexValue = String.format("%02x", mColor.getBlue());
				hexValue = String.format("%02x", mColor.getGreen()) + hexValue;
				hexValue = String.format("%02x", mColor.getRed()) + hexValue;
				mHexValue = hexValue;
			} catch (IllegalArgumentException e) {
				// convert RGB validation exception into our own exception
				throw new InvalidColorException("Illegal color code", e);
			}
		}

		/**
		 * Create from HTML hex color code.
		 *
		 * @param colorCode HTML hex string in 3- or 6- digits notation, no leading <code>#</code>
		 *
		 * @throws InvalidColorException if the given string is not a hex code
		 */
		public SortableColor(String colorCode) throws InvalidColorException {
			// convert three digits format to six digits
			if (6 == colorCode.length()) {
				// no conversion
				mHexValue = colorCode;
			} else if (3 == colorCode.length()) {
				// convert
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < 3 ; i++) {
					sb.append(colorCode.charAt(i)).append(colorCode.charAt(i));
				}
				mHexValue = sb.toString();
			} else {
				// no valid color code
				throw new InvalidColorException("Illegal color code", new IllegalArgumentException());
			}
			try {

				//  extract RGB codes
				int[] rgb = new int[3];
				for (int i = 0; i < 3; i++) {
					rgb[i] = Integer.parseInt(mHexValue.substring(2 * i, 2 * i + 2), 16);
				}

				// leverage the integrated RGB validation
				mColor = new Color(rgb[0], rgb[1], rgb[2]);
			} catch (IllegalArgumentException e) {
				// convert RGB validation exception into our own exception
				throw new InvalidColorException("Illegal color code", e);
			}
		}

		/**
		 * Get the HTML format hex color code.
		 *
		 * @return the HTML format color code
		 */
		public String getHtmlColor() {
			return "#" + mHexValue;
		}

		/**
		 * Color less than another color if HTML color code is lexicographically
		 * less than the other color code.
		 *
		 * @see java.lang.Comparable#compareTo(java.lang.Object)
		 */
		@Override
		public int compareTo(@NotNull SortableColor other) {
			return mHexValue.compareTo(other.mHexValue);
		}

		/**
		 * Exception thrown when we encounter RGB codes that won't make for
		 * valid colors.
		 */
		private static class InvalidColorException extends Exception {
			InvalidColorException(String msg, Throwable cause) {
				super(msg, cause);
			}
		}

	}

}
