package com.mitevik.lib.gui;

import java.awt.Color;

/**
 * GUI related utility functions.<br>
 * The alpha is not supported by the class.
 */
public class GUIUtil {
	private GUIUtil() {
		/*
		 * utility class
		 */
	}



	/**
	 * Gives an HTML color string of this RGB color without a leading crosshatch
	 * ('#').
	 *
	 * @param pRGB the RGB color int
	 * @return the six letter hexadecimal number representing the color without a leading crosshatch
	 */
	public static String getBareHTMLColor(int pRGB) {
		StringBuilder result = new StringBuilder();
		// Integer.toHexString drops leading zeros and gives lowercase digits, so 0x00FF00 becomes
		// "ff00" and the loop pads it to "00ff00". Values above 0xFFFFFF are not cut, so callers
		// mask first.
		result.append(Integer.toHexString(pRGB));
		while (result.length() < 6) {
			result.insert(0, '0');
		}
		return result.toString();
	}



	/**
	 * Gives an HTML color string of this RGB color without a leading crosshatch
	 * ('#').
	 *
	 * @param pColor the RGB color entity		 
	 * @return the six letter hexadecimal number representing the color without a leading crosshatch
	 */
	public static String getBareHTMLColor(Color pColor) {
		// getRGB carries alpha in the top byte, so an opaque color would print eight digits such
		// as "ff336699". The mask keeps only the RGB part.
		return getBareHTMLColor(pColor.getRGB() & 0xFFFFFF);
	}



	/**
	 * Gives an HTML color string of this RGB color with a leading crosshatch
	 * ('#').
	 *
	 * @param pColor the RGB color entity		 
	 * @return the seven letter hexadecimal number representing the color with a leading crosshatch	 
	 */
	public static String getHTMLColor(Color pColor) {
		return getHTMLColor(pColor.getRGB() & 0xFFFFFF);
	}



	/**
	 * Returns a contrasting foreground HTML color for the given background, either black or white.
	 *
	 * @param pBackgroundColor the background color we want to contrast		  
	 *
	 * @return either the 7-digit "#FFFFFF" or "#000000" HTML code
	 */
	public static String getContrastingHTMLColor(Color pBackgroundColor) {
		String backColor = getHTMLColor(pBackgroundColor.getRGB() & 0xFFFFFF);
		return getContrastingColor(backColor);
	}



	/**
	 * Returns a contrasting foreground HTML color for the given background, either black or white.
	 *
	 * @param pBackColor the background color we want to contrast		  
	 *
	 * @return either the 7-digit "#FFFFFF" or "#000000" HTML code
	 */
	public static String getContrastingColor(String pBackColor) {
		// Only the high hex digit of each channel is read, at positions 1, 3 and 5 of "#RRGGBB".
		// The string needs at least six characters after the '#'. A green digit above 9 always
		// gives black. Otherwise, a sum of the three digits of at most 30 gives white: "#336699"
		// sums 3+6+9=18, so white.
		if (Integer.parseInt(pBackColor.substring(3, 4), 16) <= 9) {
			if (Integer.parseInt(pBackColor.substring(1, 2), 16) + Integer.parseInt(pBackColor.substring(3, 4), 16) + Integer.parseInt(pBackColor.substring(5, 6), 16) <= 30) {
				return "#FFFFFF";
			} else {
				return "#000000";
			}
		} else {
			return "#000000";
		}
	}



	/**
	 * Gives an HTML color string of this RGB color with a leading crosshatch
	 * ('#').
	 *
	 * @param pRGB the RGB color int	 
	 * @return the seven letter hexadecimal number representing the color with a leading crosshatch	 
	 */
	public static String getHTMLColor(int pRGB) {
		StringBuilder result = new StringBuilder("#");
		result.append(Integer.toHexString(pRGB));
		// Zeros go after the '#', not before it: 0x0000FF gives "#ff", which is padded to
		// "#0000ff".
		while (result.length() < 7) {
			result.insert(1, '0');
		}
		return result.toString();
	}



	/**
	 * Creates a color from its HTML color string without a leading crosshatch
	 * ({@link #getBareHTMLColor(int)}.
	 *
	 * @param pColor a six letter hexadecimal number representing the color without a leading crosshatch
	 * @return the generated color
	 */
	public static Color parseBareHTMLColor(String pColor) {
		// Channels are read as fixed two-digit pairs, and blue takes the rest of the string. Extra
		// digits push blue past 255, and the Color constructor then throws
		// IllegalArgumentException.
		return new Color(Integer.parseInt(pColor.substring(0, 2), 16), Integer.parseInt(pColor.substring(2, 4), 16), Integer.parseInt(pColor.substring(4), 16));
	}



	/**
	 * Creates a color from its HTML color string with a leading crosshatch
	 * ({@link #getHTMLColor(int)}.
	 *
	 * @param pColor a seven letter hexadecimal number representing the color with a leading crosshatch	 
	 * @return the generated color
	 */
	public static Color parseHTMLColor(String pColor) {
		return new Color(Integer.parseInt(pColor.substring(1, 3), 16), Integer.parseInt(pColor.substring(3, 5), 16), Integer.parseInt(pColor.substring(5), 16));
	}



	/**
	 * Returns a new color part way between two given colors.<br>
	 * Linear interpolation between each color channel of the two.
	 *
	 * @param pColor1   first color
	 * @param pColor2   second color
	 * @param pFraction the amount of color 2 to be included in the new color. <br/>
	 *                  0 meaning no color2 (i.e. color1), 1 meaning color1 not at all.                  
	 * @return the new color lying between the two original colors
	 */
	public static Color getColorLerp(Color pColor1, Color pColor2, double pFraction) {
		double r1 = pColor1.getRed();
		double g1 = pColor1.getGreen();
		double b1 = pColor1.getBlue();

		double r2 = pColor2.getRed();
		double g2 = pColor2.getGreen();
		double b2 = pColor2.getBlue();

		// Each channel is floored after interpolation: from 0 to 255 at fraction 0.5 gives 127.
		// Fractions outside 0..1 can give channels outside 0..255, which the Color constructor
		// rejects.
		return new Color((int) Math.floor(r1 + (r2 - r1) * pFraction), (int) Math.floor(g1 + (g2 - g1) * pFraction), (int) Math.floor(b1 + (b2 - b1) * pFraction));
	}
}
