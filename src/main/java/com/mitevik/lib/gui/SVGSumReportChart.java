/*
 * Renders a bar chart of single totals as SVG, with one bar per visible data source. The
 * constructor collects the bars and derives a y-axis scale from the largest value. It sizes the
 * bars to fill the available width, then writes grid lines, axis rulers, y-axis labels and the
 * bars through the inherited SVG writer. Each bar carries a title with its label and formatted
 * value, shown as a percentage when requested.
 */
package com.mitevik.lib.gui;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.report.model.SumReportResult;
import com.mitevik.lui.report.model.it012.ReportDataSourceResults;
import com.mitevik.lui.report.model.it012.SingleValueDataSourceResults;

import java.awt.Color;
import java.io.IOException;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.TreeSet;
import java.util.Vector;

public class SVGSumReportChart
  extends SVGTimePeriodReportChart
{
  /**
   * Holds one bar's label, colour and value. Only the colour is readable outside this class.
   */
  public static class SVGBar
  {
    private final String mLabel;
    public final Color mColor;
    private final double mValue;

    public SVGBar(String label, Color color, double value)
    {
      mLabel = label;
      mColor = color;
      mValue = value;
    }
  }
  
  public SVGSumReportChart(
    Writer out, 
    String cssId,
    SumReportResult sumReport,
    final boolean percentage,
    DecimalFormat percentFormat,
    NumberFormat numberFormat,
    int height,
    int maxOuterWidth,
    LayoutType layoutType) throws IOException
  {
    super(cssId, out, Locale.getDefault());
    
    TreeSet<ReportDataSourceResults> events = sumReport.getEventDataSourceResults();

    final Vector<SVGBar> bars = new Vector<SVGBar>();
    
    // Bars follow the TreeSet's order, and hidden data sources are skipped. Each result is cast to
    // SingleValueDataSourceResults, so a result of another type throws ClassCastException.
    for (ReportDataSourceResults dataSourceResults : events)
    {
      SingleValueDataSourceResults ereport = (SingleValueDataSourceResults) dataSourceResults;
      if (!sumReport.isDataSourceVisible(ereport.getDataSourceID()))
        continue;
      
      bars.add(new SVGBar(
        dataSourceResults.getName(),
        ereport.getColor(),
        ereport.mValue));
    }
    
    final int bottomOffset = 20;

    mTopOffset = layoutType == LayoutType.DOWNLOAD ? 10 : 14;
    // The y origin is the plot bottom. The inner height excludes the 20-unit bottom offset and the
    // top offset.
    mInnerHeight = height - bottomOffset - mTopOffset;

    mMaxValue = 0.0;

    // get the bounds for the graph
    for (SVGBar bar : bars)
      mMaxValue = Math.max(mMaxValue, bar.mValue);

    // calculate minimum and maximum based on historical data
    final double lLabelCountStep = getLabelCountStep();
    // The floor of 1 keeps the scale non-zero when every value is zero or below 1. For example,
    // values 0.2 and 0.4 are drawn on a 0..1 scale. getLabelCountStep is called before this floor.
    mMaxValue = Math.max(1, mMaxValue);

    // left, right and bottom's bounds are fixed, but top's bounds need to shrink to fit the actual data
    // a diagram with no historical data has no scale
    double stepHeight = mMaxValue == 0.0 ? mInnerHeight : (lLabelCountStep / mMaxValue * mInnerHeight);

    // get the labels to show on the y axis of the grid graph
    double value = lLabelCountStep, y = stepHeight;
    Vector<YAxisLabel> yLabels = new Vector<YAxisLabel>();
    int maxLabelWidth = 0;
    final SVGLineReportChart.ValueDisplayConversion lDisplayConversion = percentage ? SVGLineReportChart.ValueDisplayConversion.PERCENTAGE : SVGLineReportChart.ValueDisplayConversion.RAW;
    // Labels start one step above the baseline, so no zero label is written.
    while (y < mInnerHeight)
    {
      final YAxisLabel label = new YAxisLabel(numberFormat.format(value) + lDisplayConversion.mUnitSymbol, y);
      maxLabelWidth = Math.max(maxLabelWidth, label.mText.length());
      yLabels.add(label);
      if (mMaxValue == 0)
        break;
      y += stepHeight;
      value += lLabelCountStep;
    }
    
    mLeftOffset = Math.max(30, (maxLabelWidth + 2) * 7);
    
    // do we differentiate between the bars, or not?
    final int barSpacing = bars.size() <= 10 ? 5 : 1;
    final int barsSpacing = bars.size() * barSpacing;
    // Bars share the width left after the margin and spacing, with a minimum of 3. For example, a
    // width of 600, a margin of 56 and 4 bars give (600 - 56 - 20) / 4 = 131.
    final double barWidth = bars.isEmpty() ? 3.0 : Math.max(3.0, ((double) (maxOuterWidth - mLeftOffset - barsSpacing)) / (double) bars.size());
    
    mInnerWidth = bars.size() * barWidth + barsSpacing;
    mOuterWidth = mInnerWidth + mLeftOffset;

    SVGRootElement root = mSVGWriter.root();
    root.cssId(mCSSId).set("viewBox", "0 0 " + (int) mOuterWidth + " " + height).set("width", (int) (layoutType == LayoutType.DOWNLOAD ? maxOuterWidth : mOuterWidth)).set("height", height);
    root.set("data-left-offset", mLeftOffset);
    
    SVGGroupElement svgMainGroup = root.group();
    {
      // plot bar chart
      
      // x axis, y axis and grid
      {
        SVGWriter.SVGPath gridPath = svgMainGroup.path();
        setGridLineProperties(gridPath, 0.5);

        for (YAxisLabel label : yLabels)
        {
          gridPath.moveTo(translateX(0), translateY(label.mYPosition));
          gridPath.lineTo(translateX(mInnerWidth), translateY(label.mYPosition));
        }
        gridPath.finish();
        
        // draw the x-axis rulers
        super.writeAxisRulers(svgMainGroup, 0);
        
        // y axis labels
        for (YAxisLabel label : yLabels)
        {
          SVGWriter.SVGText text = svgMainGroup.text();
          text
            .set("dominant-baseline", "middle")
            .set("text-anchor", "end")
            .set("style", "color:#000000")
            ;
          text.anchorScalar(mLeftOffset - 5, translateY(label.mYPosition));
          text.line(label.mText).finish();
        
          text.finish();
        }
      }

      // The first bar starts 3 units in with spacing 5 (ceil of 2.5), or 2 units in with spacing
      // 1.
      double currentXPosition = (int) Math.round(Math.max(2, Math.ceil(barSpacing / 2.0)));
      
      for (SVGBar bar : bars)
      {
        final SVGWriter.SVGPath barPath = svgMainGroup.path();
        barPath
          .cssClass("hoverRectangle")
          .set("fill", GUIUtil.getHTMLColor(bar.mColor))
          .set("stroke", GUIUtil.getHTMLColor(bar.mColor))
          ;
        if (percentage)
        {
          // The label is HTML-encoded before going into the title.
          barPath.title(Util.encodeHTMLString(bar.mLabel) + ": " + percentFormat.format(bar.mValue) + "%");
        }
        else
        {
          barPath.title(Util.encodeHTMLString(bar.mLabel) + ": " + numberFormat.format(bar.mValue));
        }
        
        barPath.moveTo(translateX(currentXPosition), translateY(0));
        
        // A zero-valued bar gets a height of 1 so that it stays visible.
        final double yRelative = bar.mValue == 0 ? 1 : (mInnerHeight * (bar.mValue / mMaxValue));
        final double translatedY = translateY(yRelative);
        barPath.lineTo(translateX(currentXPosition), translatedY);
        barPath.lineTo(translateX(currentXPosition + barWidth), translatedY);
        barPath.lineTo(translateX(currentXPosition + barWidth), translateY(0));
        barPath.close();
        
        barPath.finish();

        currentXPosition += barWidth + barSpacing;
      }
    }
    svgMainGroup.finish();
    root.finish();
 }

  /**
   * This is the bar widths plus spacing plus the left margin. With the 3-unit minimum it can
   * exceed maxOuterWidth.
   */
  public double getOuterWidth()
  {
    return mOuterWidth;
  }
 
}
