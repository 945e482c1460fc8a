/*
 * Renders an interval report as an SVG chart: for each visible interval, sources 2 and 1 stack
 * above a centre zero line and sources 5, 4 and 6 stack below it, and a line joins each interval's
 * net value. The constructor does all the work in one pass. It turns the report result's intervals
 * into bar stacks, derives a symmetric value range and y-axis labels, and lays out bar widths and
 * gaps. It then writes the root element, grid, labels, bars, net line and x-axis labels through
 * the inherited SVG writer. In browser layout, each bar segment and each net point also gets an
 * invisible hover helper whose data attributes are read by client script.
 */
package com.mitevik.lib.gui;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.CalendarUtil;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.SubscriberStatisticsReportResult;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.model.SystemReportResult;
import com.mitevik.lui.res.LUIResources;

import java.io.IOException;
import java.io.Writer;
import java.text.NumberFormat;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.Vector;

public class SVGSubscribeUnsubscribeReportChart
    extends SVGTimePeriodReportChart
{
  /**
   * Writes the complete chart during construction, so a finished instance only serves
   * getOuterWidth. height is the total SVG height, and maxOuterWidth becomes the outer width used
   * for the view box and the plot layout.
   */
  public SVGSubscribeUnsubscribeReportChart(
    Writer out,
    String cssId,
    SubscriberStatisticsReportResult subUnsubReportResult,
    NumberFormat numberFormat,
    LUIResources res,
    Locale culture,
    PreferencesUser pu,
    int height,
    int maxOuterWidth,
    final LayoutType layout)
    throws IOException
  {
    super(cssId, out, culture);
    // mResultPeriod supplies the x-axis labels and their thinning at the end of the constructor.
    mResultPeriod = subUnsubReportResult.getSVGReportResultPeriod(res, culture, pu);
    mLayoutType = layout;
    
    final int startIndex = subUnsubReportResult.getFromIndex();
    // endIndex is exclusive: the loops below cover exactly getVisibleIntervalCount intervals
    // starting at getFromIndex, so that whole range must lie inside the results array.
    final int endIndex = startIndex + subUnsubReportResult.getVisibleIntervalCount();
    SystemReportResult.IntervalResultDetails[] intervalReportResults = subUnsubReportResult.getResults();
    
    final Vector<SVGBarStack> stacks = new Vector<SVGBarStack>();
    // A null interval still adds a null stack so stack positions keep matching interval positions;
    // it later takes up a bar slot and advances x but draws nothing.
    for (int i = startIndex; i < endIndex; ++i)
    {
      SystemReportResult.IntervalResultDetails result = intervalReportResults[i];
      if (result == null)
      {
        stacks.add(null);
        continue;
      }
      
      // One bar per value of the interval, indexed by data source, so the fixed source indices
      // used below must exist in every non-null interval.
      final SVGReportBar[] report = new SVGReportBar[result.mValues.length];
      for (int j = 0; j < result.mValues.length; ++j)
      {
        SVGReportBar bar = new SVGReportBar(
          subUnsubReportResult.getDataSourceLabel(j, res),
          subUnsubReportResult.getDataSourceColorValue(j),
          result.getValue(j));
        
        report[j] = bar;
      }
      
      // The stack keeps its absolute interval index for the time lookup and the hover data.
      stacks.add(new SVGBarStack(report, i));
    }
    
    
    mOuterWidth = maxOuterWidth;
    // Download layout uses a smaller top margin; thumbnails reserve 15 units below the plot
    // instead of 55, leaving more height for the bars.
    mTopOffset = mLayoutType == LayoutType.DOWNLOAD ? 10 : 14;
    mInnerHeight = height - (mLayoutType == LayoutType.THUMBNAIL ? 15 : 55) - mTopOffset;
    mMaxValue = 0.0;
    mMinValue = 0.0;

    // get the bounds for the graph; we want to center the bars on the x-axis
    double userMax = 0;
    double userMin = 0;
    for (int i = startIndex; i < endIndex; ++i)
    {
      SystemReportResult.IntervalResultDetails result = intervalReportResults[i];
      if (result == null)
        continue;
      
      double negValue = 0;
      // Only sources 5, 4, 6 (below zero) and 2, 1 (above zero) count for scaling and drawing; any
      // other source value is ignored.
      for (int j : new int[] { 5, 4, 6 })
      {
        negValue -= result.getValue(j);
      }
      
      userMin = Math.min(userMin, negValue);
      
      double posValue = 0;
      for (int j : new int[] { 2, 1 })
      {
        posValue += result.getValue(j);
      }
      
      userMax = Math.max(userMax, posValue);
    }
    
    // The range is made symmetric around zero so the zero line sits at the vertical centre and
    // both halves share one scale. Example: largest positive stack 80 and largest negative stack
    // 100 give mMaxValue 100 and mMinValue -100.
    mMaxValue = Math.max(Math.abs(userMax), Math.abs(userMin));
    mMinValue = -mMaxValue;

    // calculate minimum and maximum based on historical data
    double lLabelCountStep = getLabelCountStep();
    // One label step spans twice the inherited label count step; the 1% widening below keeps the
    // tallest stack just inside the plot.
    double upperLowerRange = lLabelCountStep * 2;
    mMinValue *= 1.01;
    mMaxValue *= 1.01;

    // left, right and bottom's bounds are fixed, but top's bounds need to shrink to fit the actual data
    // a diagram with no historical data has no scale
    double upperRange = mMaxValue - mMinValue;
    double stepHeight;
    // center y
    double startHeight = mInnerHeight / 2.0;
    // With no data the range is zero, and a step of the full inner height pushes every label
    // except zero outside the plot.
    if (upperRange == 0.0)
    {
      stepHeight = mInnerHeight;
    }
    else
    {
      // Example: mInnerHeight 200, a label count step of 25 and mMaxValue 101 after widening: the
      // step of 50 maps to 50 / 202 * 200 ≈ 49.5 units.
      stepHeight = upperLowerRange / upperRange * mInnerHeight;
    }
    
    // get the labels to show on the y axis of the grid graph
    double value = upperLowerRange, x = startHeight + stepHeight;
    Vector<YAxisLabel> yLabels = new Vector<YAxisLabel>();
    int maxLabelWidth = 0;
    SVGLineReportChart.ValueDisplayConversion lDisplayConversion = SVGLineReportChart.ValueDisplayConversion.RAW;
    while (x < mInnerHeight)
    {
      YAxisLabel label = new YAxisLabel(numberFormat.format(value) + lDisplayConversion.mUnitSymbol, x);
      maxLabelWidth = Math.max(maxLabelWidth, label.mText.length());
      yLabels.add(label);
      if (mMaxValue == 0)
        break;
      x += stepHeight;
      value += upperLowerRange;
    }
    
    // 0 position to label start on the y axis
    yLabels.insertElementAt(new YAxisLabel(numberFormat.format(0) + lDisplayConversion.mUnitSymbol, startHeight), 0);
    
    // add lower numbers
    x = startHeight - stepHeight;
    value = -upperLowerRange;
    // Lower labels are inserted ahead of the zero label, so yLabels ends in ascending order of
    // value and position.
    while (x > 0)
    {
      YAxisLabel label = new YAxisLabel(numberFormat.format(value) + lDisplayConversion.mUnitSymbol, x);
      maxLabelWidth = Math.max(maxLabelWidth, label.mText.length());
      yLabels.insertElementAt(label, 0);
      if (mMinValue == 0)
        break;
      x -= stepHeight;
      value -= upperLowerRange;
    }
    
    // Roughly 7 units per character plus two characters of padding, never less than 30. Example: a
    // widest label of 4 characters gives 42. The zero label is not measured, and a further 40
    // units stay free on the right.
    mLeftOffset = Math.max(30, (maxLabelWidth + 2) * 7);
    mInnerWidth = mOuterWidth - mLeftOffset - 40;
    
    // Bars share 60% of the inner width and the gaps between them share the other 40%. Example:
    // inner width 500 and 5 stacks give bars of 60 and gaps of 50, so the boundaries fall at 0,
    // 110, 220, 330, 440 and 500.
    final double widthPerLines = stacks.isEmpty() ? this.mInnerWidth : this.mInnerWidth * 0.6;
    final double widthPerBars = stacks.isEmpty() ? 0 : this.mInnerWidth * 0.4;

    final double barWidth = stacks.isEmpty() ? widthPerLines : (widthPerLines / stacks.size());
    // With a single stack the divisor is zero, but the gap is only added between stacks, so it is
    // never used in that case.
    final double linePosGap =
      stacks.isEmpty()
        ? widthPerBars
        : (widthPerBars / (stacks.size() - 1));
    
    final SVGRootElement root = mSVGWriter.root();
    root
      .cssId(mCSSId)
      .set("viewBox", "0 0 " + mOuterWidth + " " + height)
      .set("width", mLayoutType == LayoutType.DOWNLOAD ? maxOuterWidth : (int) mOuterWidth)
      .set("height", height)
    ;
    
    // Layout and index range are exposed as data attributes for client-side script; data-to-index
    // is exclusive.
    root.set("data-left-offset", mLeftOffset);
    root.set("data-from-index", startIndex);
    root.set("data-to-index", endIndex);
    root.set("data-visible-interval-count", subUnsubReportResult.getVisibleIntervalCount());
    root.set("data-interval-count", intervalReportResults.length);
    
    // The style element is written and closed before any drawing content.
    root.style().finish();

    SVGGroupElement svgMainGroup = root.group();
    {
      // plot bar chart
      
      // x axis, y axis and grid
      {
        SVGWriter.SVGPath gridPath = svgMainGroup.path();
        setGridLineProperties(gridPath, 1.0);
        // One horizontal grid line per y-axis label, across the full inner width.
        for (YAxisLabel label : yLabels)
        {
          gridPath.moveTo(translateX(0), translateY(label.mYPosition));
          gridPath.lineTo(translateX(mInnerWidth), translateY(label.mYPosition));
        }
        
        gridPath.finish();
        
        // y axis labels
        for (YAxisLabel label : yLabels)
        {
          SVGWriter.SVGText text = svgMainGroup.text();
          text
            .set("dominant-baseline", "middle")
            .set("text-anchor", "end")
            .set("style", "color:#000000")
            ;
          // Labels are right-aligned 5 units left of the plot area, inside the left offset derived
          // from the widest label.
          text.anchorScalar(mLeftOffset - 5, translateY(label.mYPosition));
          text.line(label.mText).finish();
        
          text.finish();
        }
      }
      
      // draw the x-axis rulers
      super.writeAxisRulers(svgMainGroup, startHeight);
      
      Vector<SVGChartPoint> lineChartPoints = new Vector<SVGChartPoint>();
      ZonedDateTime startTime = subUnsubReportResult.getPeriodFrom();
      // widthPositions collects the x boundary of every stack, starting with 0, giving
      // stacks.size() + 1 entries that the x-axis labels index into.
      Vector<Double> widthPositions = new Vector<Double>();

      // The net line opens on the zero line at the period start with value 0.
      lineChartPoints.add(new SVGChartPoint(0, startHeight+0, 0, true, startTime, null, -1, null, null, -1));
      
      double currentXPosition = 0;
      widthPositions.add(currentXPosition);
      
      // Source 0's colour and label are used for the net line and its hover dots.
      String colorValue = subUnsubReportResult.getDataSourceColorValue(0);

      // do not paint a bar for the position corresponding to the left side of the diagram,
      // instead associate this position to the startHeight
      for (int i = 0; i < stacks.size(); ++i)
      {
        SVGBarStack barStack = stacks.get(i);
        double sumReport = 0.0;
        if (barStack != null)
        {
          // The time shown on hover comes from the second border of the interval, converted into
          // the report's time zone.
          final ZonedDateTime intervalStartTime = CalendarUtil.createZonedDateTime(subUnsubReportResult.getIntervalBorders(barStack.mIntervalIndex).mSecond, subUnsubReportResult.getTimeZone());

          double currentYPositionNeg = 0.0;
          double currentXPosition_ = translateX(currentXPosition);
          
          //paint the stacked negative vertical bars
          for (int j : new int[] { 5, 4, 6 })
          {
            SVGReportBar barPart = barStack.mBars[j];
            // Zero segments are skipped, so they get neither a rectangle nor a hover helper.
            if (barPart.mValue == 0.0)
              continue;
            
            double oldYPositionNeg = currentYPositionNeg;
            
            // currentYPositionNeg is the depth already covered below zero, so each segment starts
            // where the previous one ended. Example: startHeight 100, mMinValue -101, values 30
            // then 20: first y 100 height ≈ 29.7, second y ≈ 70.3 height ≈ 19.8.
            currentYPositionNeg += barPart.mValue;
            // Negative sources lower the interval's net value.
            sumReport -= barPart.mValue;
            
            // the position in the scale for y
            double y, barHeight;
            if (mMinValue == 0)
            {
              y = startHeight;
              barHeight = startHeight * (barPart.mValue) / Math.abs(mMinValue);
            }
            else
            {
              y = startHeight - startHeight * (oldYPositionNeg / Math.abs(mMinValue));
              barHeight = startHeight * (barPart.mValue) / Math.abs(mMinValue);
            }
            
            // y is the segment's upper edge in plot coordinates; the rectangle extends downwards
            // from it by barHeight.
            final SVGWriter.SVGRectangle rect = svgMainGroup.rectangle(currentXPosition_, translateY(y), barWidth, barHeight);
            rect
              .set("fill", barPart.mColorCode)
              .set("stroke", barPart.mColorCode)
              ;
            rect.finish();
            
            writeHoverHelper(svgMainGroup, barPart, barStack.mIntervalIndex, intervalStartTime, numberFormat, lDisplayConversion, pu, res, currentXPosition, y, barWidth, barHeight, true);
          }
          
          double currentYPositionPos = 0.0;

          //paint the stacked positive vertical bars
          for (int j : new int[] { 2, 1 })
          {
            SVGReportBar barPart = barStack.mBars[j];
            if (barPart.mValue == 0.0)
              continue;

            currentYPositionPos += barPart.mValue;
            sumReport += barPart.mValue;
            
            // the position in the scale for y
            // positive values are stacked upwards from the centre line (startHeight)
            double y;
            // Because the range is symmetric, |mMinValue| equals mMaxValue, so this height matches
            // the scale used for y.
            double barHeight = startHeight * (barPart.mValue) / Math.abs(mMinValue);
            
            if (mMaxValue == 0)
            {
              y = startHeight;
            }
            else
            {
              // y is the top of the stack after adding this segment, so the rectangle reaches back
              // down to the previous top. Example: values 40 then 10 with startHeight 100 and
              // mMaxValue 101 give tops ≈ 139.6 and ≈ 149.5 with heights ≈ 39.6 and ≈ 9.9.
              y = startHeight + startHeight * (currentYPositionPos / Math.abs(mMaxValue));
            }
            
            final SVGWriter.SVGRectangle rect = svgMainGroup.rectangle(currentXPosition_, translateY(y), barWidth, barHeight);
            rect
              .set("fill", barPart.mColorCode)
              .set("stroke", barPart.mColorCode)
              ;
            rect.finish();
            
            writeHoverHelper(svgMainGroup, barPart, barStack.mIntervalIndex, intervalStartTime, numberFormat, lDisplayConversion, pu, res, currentXPosition, y, barWidth, barHeight, false);
          }
          
          // The net point sits at the bar's right edge at the height of positive minus negative
          // totals, so it falls below the zero line when negatives outweigh positives.
          double yPosition_ = startHeight;
          if (mMaxValue != 0.0)
          {
            yPosition_ += startHeight * (sumReport / Math.abs(mMaxValue));
          }
          
          final SVGChartPoint point = new SVGChartPoint(currentXPosition + barWidth, yPosition_, sumReport, true, intervalStartTime, null, -1, null, null, -1);
          lineChartPoints.add(point);

          writeHoverHelper(svgMainGroup, point, barStack.mIntervalIndex, numberFormat, lDisplayConversion, pu, res, subUnsubReportResult.getDataSourceLabel(0, res), "#" + colorValue, "#" + GUIUtil.getContrastingColor(colorValue));
        }

        // The gap follows every stack except the last, so the final boundary equals mInnerWidth.
        if (i < stacks.size() - 1)
          currentXPosition += linePosGap + barWidth;
        else
          currentXPosition += barWidth;
        
        widthPositions.add(currentXPosition);
      }

      // This happens when there is no visible interval or every one is null; the added point draws
      // a flat zero line to the period end.
      if (lineChartPoints.size() == 1)
      {
        // we have one point, but we need two points at least
        lineChartPoints.add(new SVGChartPoint(mInnerWidth, startHeight, 0, true, subUnsubReportResult.getPeriodTo(), null, -1, null, null, -1));
      }
      
      // Draw line chart
      {
        // The entry only builds the path commands from the points; its width matches the stroke
        // width set below.
        final SVGReportEntry series = new SVGReportEntry(subUnsubReportResult.getDataSourceLabel(0, res), "#" + colorValue, lineChartPoints.toArray(new SVGChartPoint[0]), SVGLineReportChart.LineStyle.CONNECTED_DOTS_SHARP, mLayoutType == SVGChartBase.LayoutType.THUMBNAIL ? 1.5 : 3.0, null);
        
        final SVGWriter.SVGPath path = svgMainGroup.path();
        path
          .set("stroke", series.mColor)
          .set("fill", "none")
          .set("stroke-linejoin", "round")
          ;

        path
          .set("stroke-width", mLayoutType == SVGChartBase.LayoutType.THUMBNAIL ? 1.5 : 3.0)
          .set("stroke-opacity", 1.0)
          ;
        
        for (int i = 0; i < series.mPoints.length; ++i)
        {
          // paint line
          if (i > 0)
            path.appendCommand(" ");
          
          path.appendCommand(series.getPathStepCommand(i, i == 0));
        }

        path.finish();
      }
      
      // draw the x-axis grid labels
      Vector<SVGReportResultPeriod.AxisLabel> chartLabels = new Vector<SVGReportResultPeriod.AxisLabel>();
      for (int i = startIndex; i <= endIndex; ++i) // note we draw one extra one past the end of the visible interval
        chartLabels.add(mResultPeriod.getLabel(i));
  
      drawXAxisLabels(
        svgMainGroup,
        (label, isBackground) ->
        {
          // Maps a label's absolute interval index to its recorded boundary: a label at startIndex
          // + k lies at widthPositions[k], so labels must stay within startIndex to endIndex.
          return widthPositions.elementAt(label.getPositionInAllLabels() - startIndex);
        },
        (maxLabelsCount, outAllLabels) ->
        {
          // When labels must be thinned, the result period chooses which to keep.
          return mResultPeriod.getDowngradedLabels(maxLabelsCount, null, outAllLabels);
        },
        chartLabels,
        null,
        mLayoutType == SVGChartBase.LayoutType.DOWNLOAD ? (int) startHeight : 0
      );
      
      // put handling code of mouse-and-window events
      if (mLayoutType == SVGChartBase.LayoutType.BROWSER)
      {
        // Only browser layout gets the shared hover handling, matching the per-bar and per-point
        // helpers that are written only there.
        writeHoverHelpers(svgMainGroup, true, false);
      }
    }
    svgMainGroup.finish();
    root.finish();
  }
  
  /**
   * Overlays a bar segment with an invisible rectangle of the same geometry. It catches the
   * pointer and carries the segment's value, interval index, time and colours for client script,
   * and does nothing outside browser layout.
   */
  private void writeHoverHelper(
    SVGGroupElement svgMainGroup, 
    SVGReportBar barPart,
    final int intervalIndex, 
    final ZonedDateTime intervalStartTime,
    final NumberFormat numberFormat, 
    final SVGLineReportChart.ValueDisplayConversion lDisplayConversion, 
    PreferencesUser pu,
    LUIResources res, 
    double currentXPosition, 
    double yPosition, 
    double barWidth, 
    double height,
    boolean negative)
    throws IOException
  {
    if (mLayoutType == SVGChartBase.LayoutType.BROWSER)
    {
      final SVGWriter.SVGRectangle rect = svgMainGroup.rectangle(translateX(currentXPosition), translateY(yPosition), barWidth, height);
      rect.set("data-x-position", String.valueOf(currentXPosition + barWidth));
      // For a negative segment the reported y is its lower edge, yPosition minus height.
      rect.set("data-y-position", String.valueOf(yPosition + (negative ? -height : 0)));
      // Negative values are formatted negated so the formatter supplies the minus sign; positive
      // ones get an explicit plus.
      rect.set("data-value", (negative ? "" : "+") + numberFormat.format((negative ? -1 : 1) * barPart.mValue) + lDisplayConversion.mUnitSymbol);
      rect.set("style", "visibility:hidden; cursor:pointer; pointer-events:all");
      
      // data to display in a details panel when you click on it
      rect.set("data-click-details-value", String.valueOf(intervalIndex));
      rect.set("data-click-details-type", SVGLineReportChart.ClickDetailsType.INTERVAL_INDEX.toString());
      
      rect.title(barPart.mLabel);
      
      rect
        .cssClass("hoverHelper")
        .set("fill", "none")
        .set("stroke-width", 1.0)
        .set("stroke", barPart.mColorCode)
        .set("stroke-opacity", 0.5)
        ;
      
      // The interval time is split into time, day and year parts, each encoded for use in an HTML
      // attribute read by JavaScript.
      IntervalTimeStamp time = new IntervalTimeStamp(pu, res, intervalStartTime, mUserLocale);
      rect.set("data-time-1-of-3", Util.encodeStringForJavaScriptInHTMLAttribute(time.mTime));
      rect.set("data-time-2-of-3", Util.encodeStringForJavaScriptInHTMLAttribute(time.mDay));
      rect.set("data-time-3-of-3", Util.encodeStringForJavaScriptInHTMLAttribute(time.mYear));
      
      rect.set("data-color", barPart.mColorCode);
      rect.set("data-contrasting-color", barPart.mContrastingColorCode);
      
      rect.finish();
    }
  }


  /**
   * Adds an invisible hover dot for a net point. The dot is written only when the group finishes,
   * so it follows the bars and the line in the document and sits above them.
   */
  private void writeHoverHelper(
    SVGGroupElement svgMainGroup, 
    final SVGChartPoint point, 
    final int intervalIndex, 
    final NumberFormat numberFormat, 
    final SVGLineReportChart.ValueDisplayConversion valueDisplayConversion, 
    PreferencesUser pu,
    LUIResources res, 
    String dataSourceLabel, 
    String colorValue, 
    String contrastingColour
    )
  {
    if (mLayoutType == SVGChartBase.LayoutType.BROWSER)
    {
      svgMainGroup.addBeforeFinishAction(() -> {
        try
        {
          final SVGWriter.SVGCircle dot = (SVGWriter.SVGCircle) svgMainGroup.circle(5).center(point.mXPositionInViewPort, point.mYPositionInViewPort).set("stroke-width", 4.0);
          dot.set("style", "visibility:hidden; cursor:pointer; pointer-events:all");
          dot.set("data-x-position", String.valueOf(point.mXPositionInPlotArea));
          dot.set("data-y-position", String.valueOf(point.mYPositionInPlotArea));
          // Zero is shown with a plus; negative values get their sign from the formatter.
          dot.set("data-value", (point.mUserValue >= 0 ? "+" : "") + numberFormat.format(point.mUserValue) + valueDisplayConversion.mUnitSymbol);

          // data to display in a details panel when you click on it
          dot.set("data-click-details-value", String.valueOf(intervalIndex));
          dot.set("data-click-details-type", SVGLineReportChart.ClickDetailsType.INTERVAL_INDEX.toString());
        
          // add tool tip
          dot.title(dataSourceLabel);

          // Each dot's id is made unique by its interval index.
          dot.cssId(mCSSId + ".hoverHelper." + intervalIndex);
          
          dot
            .cssClass("hoverHelper")
            .set("stroke", colorValue)
            .set("fill", "none")
            .set("stroke-opacity", 0.5)
            ;
          
          IntervalTimeStamp time = new IntervalTimeStamp(pu, res, point.mTimeStamp, mUserLocale);
          dot.set("data-time-1-of-3", Util.encodeStringForJavaScriptInHTMLAttribute(time.mTime));
          dot.set("data-time-2-of-3", Util.encodeStringForJavaScriptInHTMLAttribute(time.mDay));
          dot.set("data-time-3-of-3", Util.encodeStringForJavaScriptInHTMLAttribute(time.mYear));
          
          dot.set("data-color", colorValue);
          dot.set("data-contrasting-color", contrastingColour);
          dot.finish();
        }
        catch (IOException ex)
        {
          // The deferred action catches IOException and rethrows it as InternalServerException.
          throw new InternalServerException("Error writing hover helper",ex);
        }
      });
    }
  }

  /**
   * Returns the outer width passed to the constructor, from which the left offset and inner width
   * were derived.
   */
  public double getOuterWidth()
  {
    return this.mOuterWidth;
  }
}
