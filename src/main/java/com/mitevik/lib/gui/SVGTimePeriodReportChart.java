/*
 * Provides the shared building blocks for SVG charts that plot values over time: label strings for
 * one moment, chart points held in both plot-area and viewport coordinates, and report entries
 * that turn their point arrays into SVG path data. Points are inner instances, so their
 * coordinates pass through the enclosing chart's translateX and translateY, and path steps are
 * formatted through the chart's mSVGWriter. An entry emits one path fragment per point index. A
 * null point yields nothing, and the line style picks straight lines, horizontal interval segments
 * or cubic Bézier curves whose control points come from BezierControlPoint.
 */
package com.mitevik.lib.gui;

import com.mitevik.lib.gui.SVGLineReportChart.LineStyle;
import com.mitevik.lib.gui.SVGLineReportChart.SVGLineStep;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.DateUtil;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.servlet.TimeZoneUtil;

import java.awt.Color;
import java.io.Writer;
import java.text.MessageFormat;
import java.time.DayOfWeek;
import java.time.ZonedDateTime;
import java.util.Locale;

public abstract class SVGTimePeriodReportChart extends SVGChartBase
{
	/**
	 * Formats one moment into every label a period axis may need: time, date with time, day, week,
	 * month and year. All of them are computed once in the constructor from the preferences and
	 * resources.
	 */
	protected static class IntervalTimeStamp
	{
		public final String mTime;
		public final String mDay;
		public final String mWeek;
		public final String mMonth;
		public final String mYear;
		public final String mDayTimeYear;
		public IntervalTimeStamp(
			final PreferencesUser pPref,
			final LUIResources aLUIResources,
			final ZonedDateTime pDateTime,
			final Locale aLocale
			)
		{
			this.mTime = DateUtil.getTimeString(pDateTime, pPref, aLUIResources);
			this.mDayTimeYear = DateUtil.getDateTimeString(pDateTime, pPref, aLUIResources);
			this.mDay = DateUtil.getDateStringDayOnly(pDateTime, pPref, aLUIResources);
			// Uses week-of-week-based-year from the WeekFields that TimeZoneUtil derives from the
			// preferences and locale, so a date in early January can carry week 52 or 53 of the
			// year before.
			final int weekNr = pDateTime.get(TimeZoneUtil.getWeekFields(pPref, aLocale).weekOfWeekBasedYear());
			this.mWeek = Util.format(aLUIResources, "reports.msg.weekNumber", String.valueOf(weekNr));
			this.mMonth = DateUtil.getDateStringMonthOnly(pDateTime, aLUIResources, false, false);
			this.mYear = String.valueOf(pDateTime.getYear());
		}
	}

	/* ----------------------------------------------------------------------
	 * record to store points in 
	 * ---------------------------------------------------------------------- */
	public class SVGChartPoint
	{
		protected double mXPositionInViewPort;
		protected double mXPositionInPlotArea;
		protected double mYPositionInPlotArea;
		protected double mYPositionInViewPort;
		protected double mYPositionBottomOffsetInPlotArea;
		protected ZonedDateTime mTimeStamp;
		public final DayOfWeek mDayOfWeek;
		public final int mHourOfDay;
		public final boolean mHasValue;
		protected double mUserValue;
		public final String mJobID;
		public final String mJobTitle;
		public final double mDistanceToLeftIntervalBorder;

		/**
		 * Used here by BezierControlPoint, which sets only the viewport coordinates afterwards.
		 * The null and -1 fields and a false mHasValue mark the point as carrying no data.
		 */
		protected SVGChartPoint()
		{
			this.mJobID = mJobTitle = null;
			this.mDistanceToLeftIntervalBorder = -1;
			this.mDayOfWeek = null;
			this.mHourOfDay = -1;
			this.mHasValue = false;
		}

		protected SVGChartPoint(
				double pXPositionInPlotArea
			,	double pYPositionBase
			,	double pUserValue
			,	boolean pHasValue
			,	ZonedDateTime pTimeStamp
			,	DayOfWeek pDayOfWeek
			,	int pHourOfDay
			,	String pJobID
			,	String pJobTitle
			,	double pDistanceToLeftIntervalBorder)
		{
			// Unstacked variant: it delegates with a zero bottom offset, so the plot-area y equals
			// the base.
			this(pXPositionInPlotArea, pYPositionBase, 0.0, pUserValue, pHasValue,
				pTimeStamp, pDayOfWeek, pHourOfDay, pJobID, pJobTitle, pDistanceToLeftIntervalBorder);
		}

		protected SVGChartPoint(
				double pXPositionInPlotArea
			,	double pYPositionBase
			,	double pYPositionBottomOffsetInPlotArea
			,	double pUserValue
			,	boolean pHasValue
			,	ZonedDateTime pTimeStamp
			,	DayOfWeek pDayOfWeek
			,	int pHourOfDay
			,	String pJobID
			,	String pJobTitle
			,	double pDistanceToLeftIntervalBorder)
		{
			this.mXPositionInPlotArea = pXPositionInPlotArea;

			// The viewport x is derived once here from the enclosing chart's translateX. A later
			// change to the plot-area field does not update it.
			this.mXPositionInViewPort = translateX(this.mXPositionInPlotArea);
			
			this.mYPositionBottomOffsetInPlotArea = pYPositionBottomOffsetInPlotArea;
			// The bottom offset lifts the point above its base; for example, base 30 plus offset
			// 20 give 50 in plot coordinates before translateY maps it to the viewport.
			this.mYPositionInPlotArea = pYPositionBase + pYPositionBottomOffsetInPlotArea;
			
			this.mYPositionInViewPort = translateY(this.mYPositionInPlotArea);
			
			this.mTimeStamp = pTimeStamp;
			this.mDayOfWeek = pDayOfWeek;
			this.mHourOfDay = pHourOfDay;
			this.mUserValue = pUserValue;
			this.mHasValue = pHasValue;

			this.mJobID = pJobID;
			this.mJobTitle = pJobTitle;

			this.mDistanceToLeftIntervalBorder = pDistanceToLeftIntervalBorder;
		}
	}

	private class BezierControlPoint extends SVGChartPoint
	{
		/* ----------------------------------------------------------------------
		 * Parameters for interpolated curves
		 * ---------------------------------------------------------------------- */
		private static final double SMOOTHING_FACTOR = 0.15;

		/**
		 * Places one Bézier control point beside pCentral. The offset is 0.15 times the length of
		 * the step from the point before the centre to the point after it, and it follows that
		 * step's direction. pReverseDirection flips the offset to the other side, and the offset
		 * is zero at an inflection or when a neighbour two places away is missing.
		 */
		private BezierControlPoint(
			SVGChartPoint pPreceding,
			SVGChartPoint pCurrent,
			SVGChartPoint pCentral,
			SVGChartPoint pNext,
			SVGChartPoint pSucceeding,
			boolean pReverseDirection)
		{
			super();
			
			// Missing direct neighbours fall back to the central point, so the reference step
			// still exists, possibly with zero length, at the end of a run.
			SVGChartPoint previousPoint = (pCurrent != null) ? pCurrent : pCentral;
			SVGChartPoint nextPoint = (pNext != null) ? pNext : pCentral;
			
			SVGLineStep relevantStep = new SVGLineStep(previousPoint, nextPoint);
			boolean currentInflection; // inflection point means a point where the curvature changes its sign
			if (pPreceding == null)
				currentInflection = true;
			else
			{
				SVGLineStep nextStep = new SVGLineStep(pPreceding, previousPoint);
				// The control point is pinned when the absolute sum of the two step angles is
				// below 0.8π, which is 144 degrees. A missing pPreceding is treated the same way.
				currentInflection = Math.abs(nextStep.mAngle + relevantStep.mAngle) < Math.PI * 0.8; // check angle between current and next step
			}
			boolean nextInflection; // inflection point means a point where the curvature changes its sign
			if (pSucceeding == null)
				nextInflection = true;
			else
			{
				SVGLineStep nextStep = new SVGLineStep(nextPoint, pSucceeding);
				nextInflection = Math.abs(relevantStep.mAngle + nextStep.mAngle) < Math.PI * 0.8; // check angle between current and next step
			}
			double deltaX, deltaY;
			if (currentInflection || nextInflection)
			{
				// we are at an inflection point: force bezier control to be on line between current and next points
				deltaX = deltaY = 0.0;
			}
			else
			{
				// For example, a step of length 100 at angle 0 gives deltaX 15 going forward, or
				// -15 when reversed by π, and deltaY 0.
				double angleToPredecessor = relevantStep.mAngle + (pReverseDirection ? Math.PI : 0);
				double distanceToPredecessor = SMOOTHING_FACTOR * relevantStep.mLength;
				deltaX = Math.cos(angleToPredecessor) * distanceToPredecessor;
				deltaY = Math.sin(angleToPredecessor) * distanceToPredecessor;
			}

			// apply control point offsets
			this.mXPositionInViewPort = pCentral.mXPositionInViewPort + deltaX;
			// Only the viewport coordinates are set, and they are the only fields
			// getPathStepCommand reads from control points.
			this.mYPositionInViewPort = pCentral.mYPositionInViewPort + deltaY;
		}
	}

	/* ----------------------------------------------------------------------
	 * record to store the values of an entry table in the report
	 * ---------------------------------------------------------------------- */
	public class SVGReportEntry
	{
		public final String mLabel;
		public final String mColor;
		public final String mContrastingColor;
		public final SVGChartPoint[] mPoints;
		public final LineStyle mLineStyle;
		public final double mStrokeWidth;
		public final Double mFillOpacity;

		/**
		 * Converts the AWT color into an HTML color string plus a contrasting one. The point array
		 * is copied, but the points inside it are shared, and a null array throws
		 * NullPointerException.
		 */
		public SVGReportEntry(
				String pEntryLabel
			,	Color pColor
			,	SVGChartPoint[] pPoints
			,	LineStyle pLineStyle
			,	double pStrokeWidth
			,	Double pFillOpacity)
		{
			this.mLabel = pEntryLabel;
			this.mColor = GUIUtil.getHTMLColor(pColor);
			this.mContrastingColor = GUIUtil.getContrastingHTMLColor(pColor);
			this.mPoints = pPoints.clone();
			this.mLineStyle = pLineStyle;
			this.mStrokeWidth = pStrokeWidth;
			this.mFillOpacity = pFillOpacity;
		}

		/**
		 * Takes a color string that is already formatted and derives the contrasting color from
		 * it.
		 */
		public SVGReportEntry(
				String pEntryLabel
			,	String pColor
			,	SVGChartPoint[] pPoints
			,	LineStyle pLineStyle
			,	double pStrokeWidth
			,	Double pFillOpacity)
		{
			this.mLabel = pEntryLabel;
			this.mColor = pColor;
			this.mContrastingColor = GUIUtil.getContrastingColor(this.mColor);
			this.mPoints = pPoints.clone();
			this.mLineStyle = pLineStyle;
			this.mStrokeWidth = pStrokeWidth;
			this.mFillOpacity = pFillOpacity;
		}

		/**
		 * Returns the SVG path data for one point index, and the results for indices 0 to length-1
		 * are meant to be joined in order. In the branches for indices after 0, pFirstPoint makes
		 * the step start a new subpath with M instead of continuing the line.
		 */
		public String getPathStepCommand(int pPointNumber, boolean pFirstPoint)
		{
			SVGChartPoint currentPoint = this.mPoints[pPointNumber];
			// A null point marks a gap and adds nothing. In smooth mode the next non-null point
			// then restarts with a move, because its predecessor is null.
			if (currentPoint == null)
				return "";

			String pathStepCommand;
			if (pPointNumber == 0 && this.mLineStyle != LineStyle.CONNECTED_INTERVAL_LINES)
			{
				// With a fill, the path starts on the zero line below the point and rises to it,
				// which gives the filled shape its left edge.
				if (this.mFillOpacity != null)
				{
					// prepare background for path to be filled
					pathStepCommand = MessageFormat.format("M {0} {1} L {2} {3}",
						mSVGWriter.roundScalar(currentPoint.mXPositionInViewPort),
						translateY(0.0),
						mSVGWriter.roundScalar(currentPoint.mXPositionInViewPort),
						mSVGWriter.roundScalar(currentPoint.mYPositionInViewPort));
				}
				else
					pathStepCommand = MessageFormat.format("M {0} {1}",
						mSVGWriter.roundScalar(currentPoint.mXPositionInViewPort),
						mSVGWriter.roundScalar(currentPoint.mYPositionInViewPort));
			}
			else
			{
				String firstStepCommand;
				if (this.mLineStyle == LineStyle.CONNECTED_DOTS_SHARP)
				{
					// linear interpolation
					firstStepCommand = MessageFormat.format(
						(pFirstPoint ? "M {0} {1}" : "L {0} {1}"),
						mSVGWriter.roundScalar(currentPoint.mXPositionInViewPort),
						mSVGWriter.roundScalar(currentPoint.mYPositionInViewPort));

					// The last point drops back to the zero line, which closes the right side of
					// the filled area.
					if (this.mFillOpacity != null && pPointNumber == this.mPoints.length - 1)
					{
						// prepare background for path to be filled
						firstStepCommand += MessageFormat.format(" L {0} {1}",
							mSVGWriter.roundScalar(currentPoint.mXPositionInViewPort),
							translateY(0.0));
					}
				} else if (this.mLineStyle == LineStyle.CONNECTED_INTERVAL_LINES)
				{
					// Interval mode draws a horizontal segment for each point, from its left
					// interval border to its own x. For example, x 200 with distance 40 at y 80
					// gives "L 160 80 L 200 80". At index 0 with a fill, the path first rises from
					// the zero line at the left border.
					if (this.mFillOpacity != null && pPointNumber == 0)
					{
						// prepare background for path to be filled
						firstStepCommand = MessageFormat.format(
							"M {0} {1} L {2} {3} L {4} {5}",
							mSVGWriter.roundScalar(currentPoint.mXPositionInViewPort - currentPoint.mDistanceToLeftIntervalBorder),
							translateY(0.0),
							mSVGWriter.roundScalar(currentPoint.mXPositionInViewPort - currentPoint.mDistanceToLeftIntervalBorder),
							mSVGWriter.roundScalar(currentPoint.mYPositionInViewPort),
							mSVGWriter.roundScalar(currentPoint.mXPositionInViewPort),
							mSVGWriter.roundScalar(currentPoint.mYPositionInViewPort)
						);
					}
					else
						firstStepCommand = MessageFormat.format(
							((pFirstPoint ? "M {0} {1}" : "L {0} {1}") + " L {2} {3}"),
							mSVGWriter.roundScalar(currentPoint.mXPositionInViewPort - currentPoint.mDistanceToLeftIntervalBorder),
							mSVGWriter.roundScalar(currentPoint.mYPositionInViewPort),
							mSVGWriter.roundScalar(currentPoint.mXPositionInViewPort),
							mSVGWriter.roundScalar(currentPoint.mYPositionInViewPort)
						);
				} else if (pFirstPoint || this.mPoints[pPointNumber - 1] == null)
				{
					// drawing restarts after a gap: no central control point to curve from
					firstStepCommand = MessageFormat.format("M {0} {1}",
						mSVGWriter.roundScalar(currentPoint.mXPositionInViewPort),
						mSVGWriter.roundScalar(currentPoint.mYPositionInViewPort));
				} else
				{
					// Only index 1 or later reaches this branch, because every style except
					// interval lines handles index 0 above. So reading pPointNumber - 1 stays in
					// range.
					assert this.mLineStyle == LineStyle.CONNECTED_DOTS_SMOOTH || this.mLineStyle == LineStyle.FILLED_AREA;
					// smooth path mode
					SVGChartPoint precedingPrecedingPoint = (pPointNumber > 2) ? this.mPoints[pPointNumber - 3] : null;
					SVGChartPoint precedingPoint = (pPointNumber > 1) ? this.mPoints[pPointNumber - 2] : null;
					SVGChartPoint previousPoint = this.mPoints[pPointNumber - 1];
					SVGChartPoint succeedingPoint = (pPointNumber < this.mPoints.length - 1) ? this.mPoints[pPointNumber + 1] : null;
					SVGChartPoint succeedingSucceedingPoint = (pPointNumber < this.mPoints.length - 2) ? this.mPoints[pPointNumber + 2] : null;
					// cubic1 sits near the previous point and is pushed forward along the step
					// from its predecessor to the current point. cubic2 sits near the current
					// point and is pushed back along the step from the previous point to the
					// successor. The segment therefore bends smoothly through both points.
					BezierControlPoint cubic1 = new BezierControlPoint(precedingPrecedingPoint, precedingPoint, previousPoint, currentPoint, succeedingPoint, false);
					BezierControlPoint cubic2 = new BezierControlPoint(precedingPoint, previousPoint, currentPoint, succeedingPoint, succeedingSucceedingPoint, true);
					firstStepCommand = 
						MessageFormat.format("C {0},{1} {2},{3} {4},{5}",
							mSVGWriter.roundScalar(cubic1.mXPositionInViewPort),
							mSVGWriter.roundScalar(cubic1.mYPositionInViewPort),
							mSVGWriter.roundScalar(cubic2.mXPositionInViewPort),
							mSVGWriter.roundScalar(cubic2.mYPositionInViewPort),
							mSVGWriter.roundScalar(currentPoint.mXPositionInViewPort),
							mSVGWriter.roundScalar(currentPoint.mYPositionInViewPort));
				}
				pathStepCommand = firstStepCommand;
			}

			return pathStepCommand;
		}
	}

	// -------------------------
	// Report data & parameters
	// -------------------------
	protected SVGReportResultPeriod mResultPeriod;

	// ----------------------
	// Constructor
	// ----------------------
	protected SVGTimePeriodReportChart(String pReportTitle, Writer pOut, Locale pLocale)
	{
		// Title, writer and locale are only passed on to SVGChartBase, and this class adds no
		// setup of its own.
		super(pReportTitle, pOut, pLocale);
	}
}
