/*
 * Writes a complete pie chart when constructed, from segments that each carry their own fraction
 * and the total of the fractions before them. The constructor first writes a root svg whose
 * viewBox is centred on the origin, then a style block with per-segment hover and label rules. It
 * then writes a group rotated by -90 degrees that holds the wedges, followed by the labels. Hover
 * rules link each wedge to its label by id, using the CSS sibling selector, which needs the labels
 * written after the wedges in the same group.
 */
package com.mitevik.lib.gui;

import com.mitevik.lib.gui.SVGWriter.SVGPath;
import com.mitevik.lib.gui.SVGWriter.SVGStyleContainer;
import com.mitevik.lib.gui.SVGWriter.SVGText;
import com.mitevik.lib.util.NotNull;

import java.awt.Color;
import java.io.IOException;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Vector;

/**
 * Provides a container for drawing an SVG pie chart.  The slices of the pie will have
 * the specified coloration.
 *
 * All path coordinates are generated in polar coordinates.  The calling context should
 * use the appropriate translation operations as necessary.
 *
 * An onclick attribute for the paths according to each segment, if specified.
 */
public class SVGPieChart extends SVGChartBase
{
	private final Vector<ZSegment> mSegments;

	private final int mDropShadowWidth;
	/**
	 * Wedge radius. Example: size 100 and shadow 4 give (100 - 4) / 2 - 4 = 44.
	 */
	private final double mInnerRadius;
	private final String mSegmentOnClickCallback;
	private final DecimalFormat mDecimalFormat;
	private final NumberFormat mNumberFormat;

	private final boolean mForPDFDownload;

	public static class ZSegment
	{
		public final double mFraction;
		private final double mFractionsBefore;
		private final Color mColor;
		private final int mScalarValue;
		private final String mTitle;

		public ZSegment(
			double fraction,
			double fractionsBefore,
			int scalarValue,
			Color color,
			String title
		)
		{
			super();
			mFraction = fraction;
			mFractionsBefore = fractionsBefore;
			mColor = color;
			mScalarValue = scalarValue;
			mTitle = title;
		}

		private String getHTMLColor()
		{
			return (GUIUtil.getHTMLColor(mColor));
		}
	}

	private String getSegmentId(int segmentIndex)
	{
		return mCSSId + "_segment_" + segmentIndex;
	}

	private String getLabelId(int segmentIndex)
	{
		return mCSSId + "_label_" + segmentIndex;
	}

	public SVGPieChart(Writer out, Vector<ZSegment> segments, int size, int dropShadowWidth, String cssId, DecimalFormat decimalFormat, NumberFormat numberFormat, String segmentOnClickCallback, boolean forPDFDownload) throws IOException
	{
		super(cssId, out, Locale.getDefault());
		mSegments = segments;
		mDropShadowWidth = dropShadowWidth;

		mInnerRadius = ((double)size - (double)mDropShadowWidth) / 2.0 - (double)mDropShadowWidth;
		mSegmentOnClickCallback = segmentOnClickCallback;
		mDecimalFormat = decimalFormat;
		mNumberFormat = numberFormat;
		mForPDFDownload = forPDFDownload;

		SVGRootElement root = mSVGWriter.root();
		// The viewBox starts at minus half the size, using integer division, so (0, 0) is the
		// pie's centre.
		root.set("viewBox", "-" + (size / 2) + " -" + (size / 2) + " " + size + " " + size);
		root.set("width", size).set("height", size);

		root.cssId(cssId);

		SVGStyleContainer style = root.style();
		String labelNameString = "text";
		style.addRule("svg#" + mCSSId + " " + labelNameString, "pointer-events:none; dominant-baseline:middle; text-anchor:middle; fill:white");

		for(int i = 0; i < mSegments.size(); i++)
		{
			appendSegmentStyle(style, i);
		}

		style.finish();

		SVGGroupElement contents = root.group();
		contents.set("transform", "rotate(-90)");

		// Wedges are painted from the last to the first, so earlier segments are drawn on top.
		for(int i = mSegments.size() - 1; i >= 0; i--)
		{
			appendSegment(contents, mSegments.elementAt(i).getHTMLColor(), i);
		}
		for(int i = 0; i < mSegments.size(); i++)
		{
			appendLabelForSegment(contents, i);
		}
		contents.finish();
		root.finish();
	}

	private void appendLabelForSegment(SVGContainerElement parent, int i) throws IOException
	{
		ZSegment segment = mSegments.elementAt(i);
		// Labels are skipped for slices under 10% in PDF output, and for any negative scalar
		// value, including -1.
		if((mForPDFDownload && segment.mFraction < 0.1) || segment.mScalarValue < 0)
		{
			return;
		}
		double midAngle = segment.mFractionsBefore + (segment.mFraction / 2.0);
		SVGText text = parent.text();
		// The text is anchored at angle - 90 and then rotated by +90. Example: a quarter slice
		// starting at 0 has mid fraction 0.125, which is 45°; it is anchored at -45° and the
		// rotation lands it at 45°, the slice's middle. Slices over 95% keep the default anchor at
		// the centre.
		double angle = (midAngle * 360.0) - 90.0;
		if(segment.mFraction <= 0.95)
		{
			text.anchorPolar(mInnerRadius * 0.65, angle);
		}
		text.set("stroke-width", 1.0);
		text.cssId(getLabelId(i));
		text.set("transform", "rotate(90)");
		text.line(getTextForValue(segment)).set("style", "font-weight:bold; font-size:8pt").finish();
		text.finish();
	}

	@NotNull
	private String getTextForValue(ZSegment segment)
	{
		String string;
		// A scalar value of -1 means the fraction is shown as a percentage, e.g. 0.25 formats as
		// 25 with a "%" appended.
		if(segment.mScalarValue == -1)
		{
			string = mDecimalFormat.format(segment.mFraction * 100.0) + "%";
		} else {
			string = mNumberFormat.format(segment.mScalarValue);
		}
		return (string);
	}

	private void appendSegment(SVGContainerElement parent, String color, int i) throws IOException
	{
		ZSegment segment = mSegments.elementAt(i);
		// A full circle is drawn as a circle, because an arc that ends where it starts draws
		// nothing.
		if(segment.mFraction < 1.0)
		{
			SVGPath path = parent.path();
			path.cssId(getSegmentId(i));
			if(mSegmentOnClickCallback != null)
			{
				// The click handler receives the segment index as a quoted string argument.
				path.set("style", "cursor:pointer").set("onclick", mSegmentOnClickCallback + "('" + i + "')");
			}
			// The wedge runs from the centre out along the start angle, arcs to the end angle and
			// closes. The large-arc flag must be set for slices over half the pie.
			double before = segment.mFractionsBefore * 360;
			double after = (segment.mFractionsBefore + segment.mFraction) * 360.0;
			path.moveToPolar(0.0, before);
			path.lineToPolar(mInnerRadius, before);
			boolean largeArc = segment.mFraction > 0.5;
			path.arcToPolar(mInnerRadius, after, largeArc, true);
			path.close();
			path.set("fill", color).set("stroke-width", 0.0);
			if (segment.mTitle != null)
			{
				// The title is the segment title followed directly by the value text, with no
				// separator.
				path.title(segment.mTitle + getTextForValue(segment));
			}
			path.finish();
		}
		else
		{
			parent.circle(mInnerRadius).cssId(getSegmentId(i)).set("fill", color).set("stroke-width", 0.0).finish();
		}
	}

	private void appendSegmentStyle(SVGStyleContainer style, int i)
	{
		// Hovering a wedge outlines it and applies the drop-shadow filter named by
		// getIdForDropShadow.
		style.addRule("#" + getSegmentId(i) + ":hover", "stroke-width: 0.5; stroke:#000000; filter: url(#" + style.getIdForDropShadow(mCSSId, mDropShadowWidth) + ")");
		final String labelSelector = "#" + getLabelId(i);
		// Labels of slices at or below 10% start invisible. The next rule shows them while their
		// wedge is hovered.
		style.addRule(
			labelSelector,
			mSegments.elementAt(i).mFraction > 0.1 ? "opacity:1.0" : "opacity:0"
		);
		style.addRule(
			"#" + getSegmentId(i) + ":hover ~ " + labelSelector,
			"opacity:1.0 !important"
		);
	}
}
