/*
 * Provides shared geometry and drawing helpers for SVG charts. A caller sets the plot size,
 * offsets, layout type and value range fields, then calls these methods to write axis rulers,
 * x-axis labels and hidden hover widgets through the shared SVGWriter. Chart coordinates are
 * measured from the bottom-left corner of the plot area. translateX and translateY shift them by
 * the left and top offsets and flip y so that larger values go up the page. The nested
 * ReportParameters class reads and re-serializes the JSON report-identifier request parameter.
 */
package com.mitevik.lib.gui;

import org.json.JSONException;
import org.json.JSONObject;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.report.model.SystemMetricsReportType;
import com.mitevik.lui.report.model.it012.ReportResultPeriod;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;
import java.util.Vector;
import java.util.function.BiFunction;

import javax.servlet.http.HttpServletRequest;

public class SVGChartBase
{
	/**
	 * Stroke width shared by the y axis, the baseline ruler and both crosshair lines.
	 */
	protected static final double LEFT_AND_BOTTOM_STROKE_WIDTH = 2.0;

	protected final SVGWriter mSVGWriter;
	protected String mCSSId;
	/**
	 * Height of the plot area in pixels; translateY flips against it and getLabelCountStep spaces
	 * labels with it.
	 */
	protected int mInnerHeight;
	/**
	 * Pixel position of the plot area's left and top edges inside the SVG; every translated
	 * coordinate is offset by these.
	 */
	protected int mLeftOffset;
	protected int mTopOffset;
	protected double mOuterWidth;
	/**
	 * Width of the plot area in pixels; horizontal rulers, the horizontal crosshair and the label
	 * spacing all span or use it.
	 */
	protected double mInnerWidth;
	/**
	 * In THUMBNAIL layout, x-axis labels are written as single lines pinned to the plot edges
	 * instead of being centred on their slots.
	 */
	protected LayoutType mLayoutType;
	protected final Locale mUserLocale;
	protected double mMaxValue;
	protected double mMinValue;

	public SVGChartBase(String cssId, Writer out, Locale locale)
	{
		super();

		mCSSId = cssId;
		mSVGWriter = new SVGWriter(out);
		mUserLocale = locale;
	}

	public static enum LayoutType
	{
		BROWSER,
		THUMBNAIL,
		DOWNLOAD
	}

	public static enum ChartType
	{
		JOB_OVERVIEW_REPORT,
		JOB_QUICK_REPORT_SUM,
		JOB_QUICK_REPORT_DISTRIBUTION,
		USER_REPORT_SUM,
		USER_REPORT_DISTRIBUTION,
		TRACKING_STATS_OVERVIEW,
		DELIVERY_STATS_OVERVIEW,
		SYSTEM_METRICS,
		HOSTED_OBJECT_SIZE,
		SUBSCRIBE_UNSUBSCRIBE,
		VIRAL_REACH
	}

	/**
	 * Picks the y-axis label interval from mMaxValue and mInnerHeight, aiming for about one label
	 * per 35 px. Example: max 2500 and height 200 give 5 labels, 2500/5 = 500, roundStep 100, so
	 * the step is 500. Max 40 and height 300 give 8 labels, 40/8 = 5, roundStep 5, so the step is
	 * 5.
	 */
	protected double getLabelCountStep()
	{
		if(mMaxValue < 1)
		{
			return 0.2;
		}
		if(mMaxValue <= 10)
		{
			return 1;
		}

		// Math.max keeps the divisor at least 1 when the plot is shorter than 35 px.
		final int maxLabelCount = Math.max(1, mInnerHeight / 35);
		final double slightlyLower = mMaxValue / (double)maxLabelCount;
		final double roundStep;
		if (mMaxValue <= 100)
		{
			roundStep = 5;  // do <= 100 in steps of 5, not 10
		} else {
			// One tenth of the largest power of ten not above mMaxValue, e.g. 2500 gives 10^(3-1)
			// = 100 and 150 gives 10.
			roundStep = Math.round(Math.pow(10, Math.floor(Math.log10(mMaxValue)) - 1));
		}
		final double nearestWholeNumber = Math.round(slightlyLower / roundStep) * roundStep;
		final double bestStep;
		// Rounding can reach zero when many labels fit. For example, max 12 with height 1000 gives
		// 28 labels, 12/28 ≈ 0.43 and round(0.086) = 0, so the step falls back to roundStep 5.
		if (nearestWholeNumber == 0)
		{
			bestStep = roundStep;
		} else {
			// Capping at mMaxValue keeps at least one label above zero.
			bestStep = Math.min(nearestWholeNumber, mMaxValue);
		}
		// The cast truncates to a whole number, so fractional steps come only from the 0.2 branch
		// above.
		return (int) bestStep;
	}

	/**
	 * Value 0 maps to the baseline at mTopOffset + mInnerHeight, and mInnerHeight maps to the top
	 * edge at mTopOffset.
	 */
	protected double translateY(double value)
	{
		return (double)mTopOffset + (double)mInnerHeight - value;
	}

	@SuppressWarnings("SameParameterValue")
	protected double translateX(double value)
	{
		return (double)mLeftOffset + value;
	}

	/**
	 * Applies the common grey grid stroke with the given width and returns the same element for
	 * chaining.
	 */
	protected SVGWriter.SVGElement setGridLineProperties(
		final SVGWriter.SVGElement ele,
		final double width)
	{
		return ele.set(
				"stroke",
				"#aaaaaa")
			.set(
				"stroke-width",
				width)
			.set(
				"shape-rendering",
				"auto");
	}

	/**
	 * Writes the crosshair lines, a timestamp box below the baseline and a value box in the left
	 * margin. Each starts with display:none and ignores pointer events. Each carries an id made of
	 * mCSSId plus a fixed suffix.
	 */
	protected void writeHoverHelpers(SVGGroupElement ele, boolean isSumReport, boolean trackingStatsHorizontalOnly) throws IOException
	{

		String lineCSSId = mCSSId + ".verticalCrossHairLine";
		// With trackingStatsHorizontalOnly set, only the vertical line is left out; the horizontal
		// line and both boxes are always written.
		if (! trackingStatsHorizontalOnly) {
			SVGWriter.SVGPath verticalLine = ele.path();
			verticalLine.set("stroke", "#888888").set("stroke-width", LEFT_AND_BOTTOM_STROKE_WIDTH).set("shape-rendering", "crispEdges");
			verticalLine.moveTo(translateX(0.0), translateY(0.0));
			verticalLine.lineTo(translateX(0.0), translateY(mInnerHeight));
			verticalLine.cssId(lineCSSId).set("style", "display:none; pointer-events:none");
			verticalLine.finish();
		}

		lineCSSId = mCSSId + ".horizontalCrossHairLine";
		SVGWriter.SVGPath horizontalLine = ele.path();
		horizontalLine.set("stroke", "#888888").set("stroke-width", LEFT_AND_BOTTOM_STROKE_WIDTH).set("shape-rendering", "crispEdges");
		horizontalLine.moveTo(translateX(0.0), translateY(0.0));
		horizontalLine.lineTo(translateX(mInnerWidth), translateY(0.0));
		horizontalLine.cssId(lineCSSId).set("style", "display:none; pointer-events:none");
		horizontalLine.finish();

		// The timestamp box is 72 by 45 px, centred on x = 0 and starting 8 px below the baseline,
		// because negative values fall below it in translateY.
		final double controlDisplayWidth = 72;
		String outerCSSId = mCSSId + ".intervalTimestampDisplayOuter";
		String textCSSId = mCSSId + ".intervalTimestampDisplay";
		final double controlDisplayHeight = 45;
		final double controlYOffset = -8;
		SVGGroupElement controlBottomGroup = ele.group();
		controlBottomGroup.cssId(outerCSSId).set("style", "display:none;");
		controlBottomGroup.rectangle(
			translateX(0.0 - (controlDisplayWidth / 2.0)),
			translateY(0.0 + controlYOffset),
			controlDisplayWidth,
			controlDisplayHeight
		).set(
			"rx",
			5.0
		).set(
			"ry",
			5.0
		).set(
			"stroke",
			"#000000"
		).set(
			"fill",
			"white"
		).set(
			"stroke-width",
			0.5
		).set(
			"style",
			"pointer-events:none"
		).finish();
		SVGWriter.SVGText controlText = controlBottomGroup.text();
		controlText.cssId(textCSSId);
		controlText.set("dominant-baseline", "hanging");
		controlText.set("text-anchor", "middle");
		controlText.set("style", "color:#000000");
		// The text hangs from 12 px below the baseline, 4 px inside the box's top edge.
		controlText.anchorScalar(translateX(0.0), translateY(controlYOffset - 4.0)); //-12
		controlText.line("").finish();
		controlText.finish();
		controlBottomGroup.finish();

		// The value box fills the left margin less 6 or 7 px and ends 2 px left of the axis. Its
		// text is right-aligned 5.5 px left of the axis and 12 px down, the middle of the 24 px
		// box.
		final double valueDisplayWidth = mLeftOffset - (isSumReport ? 6.0 : 7.0);
		final double valueDisplayHeight = 24.0;
		final double valueDisplayYOffset = 0;
		outerCSSId = mCSSId + ".valueDisplayOuter";
		String backgroundCSSId = mCSSId + ".valueDisplayBackground";
		textCSSId = mCSSId + ".valueDisplay";
		SVGGroupElement controlLeftGroup = ele.group();
		controlLeftGroup.cssId(outerCSSId).set("style", "display:none");
		controlLeftGroup.rectangle(
			translateX(0.0 - valueDisplayWidth - 2.0),
			translateY(0.0 + valueDisplayYOffset),
			valueDisplayWidth,
			valueDisplayHeight
		).cssId(
			backgroundCSSId
		).set(
			"rx",
			5.0
		).set(
			"ry",
			5.0
		).set(
			"style",
			"pointer-events:none"
		).finish();
		controlText = controlLeftGroup.text();
		controlText.cssId(textCSSId);
		controlText.set("dominant-baseline", "middle");
		controlText.set("text-anchor", "end");
		controlText.set("style", "font-weight:bold");
		controlText.anchorScalar(translateX(0.0 - 5.5), translateY(valueDisplayYOffset - 12.0));
		controlText.finish();
		controlLeftGroup.finish();
	}

	/**
	 * positionF returns a label's x from the label and its right neighbour. When labelBaseY is
	 * given, a 10 px tick centred on labelBaseY is drawn there. Non-thumbnail labels are centred
	 * 12 px below the baseline and may span several lines from getLines.
	 */
	protected void drawXAxisLabel(
		SVGGroupElement ele,
		final SVGReportResultPeriod.AxisLabel leftLabel,
		final SVGReportResultPeriod.AxisLabel rightLabel,
		final boolean last,
		final BiFunction<SVGReportResultPeriod.AxisLabel, SVGReportResultPeriod.AxisLabel, Double> positionF,
		final SVGReportResultPeriod.AxisLabel previousLabel,
		final boolean skipLineDraw,
		final ReportResultPeriod.AggregationType reportY,
		final Integer labelBaseY
	) throws IOException
	{

		if (labelBaseY != null)
		{
			Double labelXPos = positionF.apply(leftLabel, rightLabel);
			// A position of zero or less, such as a label sitting on the y axis, gets no tick.
			if (labelXPos > 0.0)
			{
				SVGWriter.SVGPath labelLine = ele.path();
				setGridLineProperties(labelLine, 1.0);
				labelLine.moveTo(
					translateX(labelXPos),
					translateY(labelBaseY - 5)
				);
				labelLine.lineTo(
					translateX(labelXPos),
					translateY(labelBaseY + 5)
				);
				labelLine.finish();
			}
		}
		SVGWriter.SVGText labelText = ele.text();
		if (mLayoutType == LayoutType.THUMBNAIL)
		{
			// Thumbnail labels go 5 px below the baseline, left-aligned at x = 0 or, for the last
			// label, right-aligned at the plot's right edge.
			if (last)
			{
				labelText.anchorScalar(translateX(mInnerWidth), translateY(-5));
				labelText.set("dominant-baseline", "hanging");
				labelText.set("text-anchor", "end");
				labelText.set("style", "color:#000000");
			} else {
				labelText.anchorScalar(translateX(0), translateY(-5));
				labelText.set("dominant-baseline", "hanging");
				labelText.set("text-anchor", "start");
				labelText.set("style", "color:#000000");
			}
			labelText.line(leftLabel.getFullOneLineLabel()).finish();
		} else {
			double center_x = translateX(positionF.apply(leftLabel, rightLabel));
			labelText.anchorScalar(center_x, translateY(-12));
			labelText.set("dominant-baseline", "hanging");
			labelText.set("text-anchor", "middle");
			labelText.set("style", "color:#000000");
			Vector<String> lines = leftLabel.getLines(previousLabel, skipLineDraw, reportY);
			for (int i = 0; i < lines.size(); i++)
			{
				String line = lines.get(i);
				if (i == 0)
				{
					labelText.line(line).finish();
				} else {
					// Each following line resets x to the centre and moves down 1.2em so the lines
					// stack instead of running on along one row.
					labelText.line(line).set("x", center_x).set("dy", "1.2em").finish();
				}
			}
		}
		labelText.finish();
	}

	/**
	 * Always draws the first and last labels at the plot edges. Inner labels are first filtered by
	 * wrapReportLabels for the width left between the ends, then thinned so that no two overlap. A
	 * label's pixel width is estimated as 7 × getApproximateWidth.
	 */
	protected void drawXAxisLabels(
		SVGGroupElement ele,
		final BiFunction<SVGReportResultPeriod.AxisLabel, SVGReportResultPeriod.AxisLabel, Double> positionF,
		BiFunction<Double, Vector<SVGReportResultPeriod.AxisLabel>, Vector<SVGReportResultPeriod.AxisLabel>> wrapReportLabels,
		Vector<SVGReportResultPeriod.AxisLabel> allLabels,
		final ReportResultPeriod.AggregationType reportY,
		final Integer labelBaseY
	) throws IOException
	{
		// A null or empty list draws nothing.
		if (allLabels == null || allLabels.isEmpty())
		{
			return;
		}

		Vector<SVGReportResultPeriod.AxisLabel> innerLabels = new Vector<>(allLabels);
		innerLabels.removeElementAt(0);
		SVGReportResultPeriod.AxisLabel leftLabel = allLabels.firstElement();
		double availableSpace = mInnerWidth - (7.0 * leftLabel.getApproximateWidth(reportY));
		SVGReportResultPeriod.AxisLabel rightLabel = null;
		if (allLabels.size() > 1)
		{
			rightLabel = allLabels.lastElement();
			innerLabels.removeElementAt(innerLabels.size() - 1);
			availableSpace -= (7.0 * rightLabel.getApproximateWidth(reportY));
		}

		// With exactly two labels, or any right label in THUMBNAIL layout, only the two end labels
		// are drawn.
		boolean noWrap = allLabels.size() == 2 || (rightLabel != null && (mLayoutType == LayoutType.THUMBNAIL));

		if (! noWrap)
		{
			if (! innerLabels.isEmpty())
			{
				SVGReportResultPeriod.AxisLabel prevLabel = null;
				Vector<SVGReportResultPeriod.AxisLabel> filteredLabels = wrapReportLabels == null ? null : wrapReportLabels.apply(availableSpace, innerLabels);
				// When no wrap function is given or it returns nothing, only the two ends are
				// drawn and the left label is positioned against the right one.
				if (filteredLabels == null || filteredLabels.isEmpty())
				{
					drawXAxisLabel(
						ele,
						leftLabel,
						rightLabel,
						false,
						positionF,
						null,
						false,
						reportY,
						labelBaseY
					);
				} else {
					drawXAxisLabel(
						ele,
						leftLabel,
						filteredLabels.firstElement(),
						false,
						positionF,
						null,
						false,
						reportY,
						labelBaseY
					);
					prevLabel = leftLabel;
					for (int i = 0; i < filteredLabels.size(); i++)
					{
						SVGReportResultPeriod.AxisLabel currentLabel = filteredLabels.get(i);
						SVGReportResultPeriod.AxisLabel nextLabel = i < filteredLabels.size() - 1 ? filteredLabels.get(i + 1) : rightLabel;
						double labelXPos = positionF.apply(currentLabel, nextLabel);
						// A label is drawn when it is the last filtered one, a January-first label
						// in MONTH aggregation, or at least its estimated width away from the last
						// drawn label. Example: the previous label at 100, this one at 130 and
						// width 5×7 = 35 give a gap of 30 < 35, so it is skipped.
						if (i >= filteredLabels.size() - 1 || (reportY == ReportResultPeriod.AggregationType.MONTH && currentLabel.isLabelForJanuaryFirst()) || !(labelXPos - positionF.apply(prevLabel, currentLabel) < (7.0 * currentLabel.getApproximateWidth(reportY))))
						{
							if (i == filteredLabels.size() -1)
							{
								// afterLastLabel is always null here, because i is the final
								// index, so the right label's slot is positioned with no further
								// neighbour.
								SVGReportResultPeriod.AxisLabel afterLastLabel = i < filteredLabels.size() - 2 ? filteredLabels.get(i + 2) : null;
								double nextLabelSlotXPos = positionF.apply(nextLabel, afterLastLabel);
								double nextLabelSlotWidth = nextLabelSlotXPos - labelXPos;
								// The last inner label is dropped when the gap to the right
								// label's slot is narrower than the label itself.
								if (nextLabelSlotWidth < (7.0 * currentLabel.getApproximateWidth(reportY)))
								{
									continue;
								}
							}
							drawXAxisLabel(
								ele,
								currentLabel,
								nextLabel,
								false,
								positionF,
								prevLabel,
								false,
								reportY,
								labelBaseY
							);
							// prevLabel follows the last label actually drawn; it feeds the next
							// gap check and getLines.
							prevLabel = currentLabel;
						}
					}
				}
				drawXAxisLabel(
					ele,
					rightLabel,
					null,
					true,
					positionF,
					prevLabel,
					true,
					reportY,
					labelBaseY
				);
			}
		} else {
			drawXAxisLabel(
				ele,
				leftLabel,
				rightLabel,
				false,
				positionF,
				null,
				false,
				reportY,
				labelBaseY
			);
			drawXAxisLabel(
				ele,
				rightLabel,
				null,
				true,
				positionF,
				null,
				true,
				reportY,
				labelBaseY
			);
		}
	}

	/**
	 * Draws one path with two subpaths: the y axis over the full height, and a horizontal ruler at
	 * value y. The ruler starts 1 px left of the axis so it meets the axis stroke.
	 */
	protected void writeAxisRulers(
		final SVGGroupElement rulersGroup,
		final double y
	) throws IOException
	{
		SVGWriter.SVGPath path = rulersGroup.path();
		setGridLineProperties(
			path,
			LEFT_AND_BOTTOM_STROKE_WIDTH
		);
		path.moveTo(
			translateX(0.0),
			translateY(0.0)
		);
		path.lineTo(
			translateX(0.0),
			translateY(mInnerHeight)
		);

		path.moveTo(
			translateX(-1.0),
			translateY(y)
		);
		path.lineTo(
			translateX(mInnerWidth),
			translateY(y)
		);
		path.finish();
	}

	/**
	 * Report identifiers read from the JSON request parameter reportIdParameters. A missing
	 * parameter or key becomes -1 for the id and null otherwise. Malformed JSON, or a non-numeric
	 * reportId, throws JSONException.
	 */
	public static class ReportParameters
	{
		public final int mReportId;
		public final String mDataSourceId;
		public final String mJobId;
		public final String mListContainerSeqNo;
		public final String mListSeqNo;
		public final SystemMetricsReportType mSystemMetricsReportType;

		public ReportParameters(HttpServletRequest request) throws JSONException
		{
			String idParametersString = request.getParameter("reportIdParameters");
			if (idParametersString == null)
			{
				mReportId = -1;
				mDataSourceId = null;
				mJobId = null;
				mListContainerSeqNo = null;
				mListSeqNo = null;
				mSystemMetricsReportType = null;
			} else {
				JSONObject object = new JSONObject(idParametersString);
				if (object.has("reportId"))
				{
					mReportId = object.getInt("reportId");
				} else {
					mReportId = -1;
				}
				if (object.has("dataSourceId"))
				{
					mDataSourceId = object.getString("dataSourceId");
				} else {
					mDataSourceId = null;
				}
				if (object.has("jobId"))
				{
					mJobId = object.getString("jobId");
				} else {
					mJobId = null;
				}
				if (object.has("listContainerSeqNo"))
				{
					mListContainerSeqNo = object.getString("listContainerSeqNo");
				} else {
					mListContainerSeqNo = null;
				}
				if (object.has("listSeqNo"))
				{
					mListSeqNo = object.getString("listSeqNo");
				} else {
					mListSeqNo = null;
				}
				if (object.has("systemMetricsReportType"))
				{
					// DISK_USAGE is passed to Util.safeValueOf as the fallback argument.
					mSystemMetricsReportType = Util.safeValueOf(SystemMetricsReportType.class,
						object.getString("systemMetricsReportType"),
						SystemMetricsReportType.DISK_USAGE);
				} else {
					mSystemMetricsReportType = null;
				}
			}
		}

		/**
		 * Returns null when every field holds its absent value. Otherwise it writes only the
		 * fields that are set, under the same keys the constructor reads.
		 */
		public String toJSON()
		{
			if (mReportId == -1 && mDataSourceId == null && mJobId == null && mListContainerSeqNo == null && mListSeqNo == null && mSystemMetricsReportType == null)
			{
				return null;
			}

			JSONObject object = new JSONObject();
			try
			{
				if (mReportId != -1)
				{
					object.put("reportId", mReportId);
				}
				if (mDataSourceId != null)
				{
					object.put("dataSourceId", mDataSourceId);
				}
				if (mJobId != null)
				{
					object.put("jobId", mJobId);
				}
				if (mListContainerSeqNo != null)
				{
					object.put("listContainerSeqNo", mListContainerSeqNo);
				}
				if (mListSeqNo != null)
				{
					object.put("listSeqNo", mListSeqNo);
				}
				if (mSystemMetricsReportType != null)
				{
					object.put("systemMetricsReportType", mSystemMetricsReportType.toString());
				}
			} catch (JSONException e)
			{
				// The checked JSONException becomes an Error, so toJSON declares no exception.
				throw new Error("Invalid JSON: " + e);
			}
			return (object.toString());
		}
	}

	public static class YAxisLabel
	{
		public final String mText;
		public final double mYPosition;

		public YAxisLabel(String text, double yPosition)
		{
			super();
			mText = text;
			mYPosition = yPosition;
		}
	}
}
