/*
 * Holds one labelled bar value, with its colour as "#" plus the given bare hex code and a
 * contrasting colour derived from that code.
 */
package com.mitevik.lib.gui;

public class SVGReportBar
{
	public final String mLabel;
	public final String mColorCode;
	public final String mContrastingColorCode;
	public final double mValue;

	public SVGReportBar(String label, String bareColorCode, double value)
	{
		super();
		mLabel = label;
		mColorCode = "#" + bareColorCode;
		mContrastingColorCode = GUIUtil.getContrastingHTMLColor(GUIUtil.parseBareHTMLColor(bareColorCode));
		mValue = value;
	}
}
