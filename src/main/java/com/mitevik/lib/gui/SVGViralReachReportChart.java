/*
 * Renders a stacked bar chart as SVG, with one group per forward level and three stacks per group
 * for message views, share icon clicks and subscribes. Each stack holds one segment per media
 * reference in the report data. The constructor does all the work: it builds the stacks, derives
 * the Y axis labels and the widths, then writes the root element, grid, labels and rectangles. It
 * finishes with X axis labels centred under each group's middle stack, which getDowngradedLabels
 * thins out when they do not fit.
 */
package com.mitevik.lib.gui;

import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hubplugin.it019.model.SocialMediaApplicationType;
import com.mitevik.lui.model.social.it034.SocialMediaSharingApplicationSettings;
import com.mitevik.lui.model.social.it034.SocialMediaSharingSettings;
import com.mitevik.lui.report.model.SocialMediaSharingReportResult;
import com.mitevik.lui.report.model.it012.ReportResultPeriod;
import com.mitevik.lui.report.model.it012.SocialMediaSharingReportChartType;
import com.mitevik.lui.res.LUIResources;

import java.awt.Color;
import java.io.IOException;
import java.io.Writer;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

public class SVGViralReachReportChart
extends SVGChartBase
{
	/**
	 * Filled by the constructor with one ForwardLevelLabel per level, in level order, so a label's
	 * index equals its level number; getDowngradedLabels casts every element to ForwardLevelLabel.
	 */
	private final Vector<SVGReportResultPeriod.AxisLabel> mLabels = new Vector<SVGReportResultPeriod.AxisLabel>();
	
	/**
	 * X axis label for one forward level; it is always a single line, and its position in all
	 * labels is the level number itself.
	 */
	public static class ForwardLevelLabel 
	extends SVGReportResultPeriod.AxisLabel
	{
		private final String mLabel;
		private final int mForwardLevel;
		
		public ForwardLevelLabel(
			final LUIResources lResources, 
			final int levelNumber)
		{
			mLabel = Util.format(lResources, "reports/socialSharingReport.msg.level", String.valueOf(levelNumber));
			mForwardLevel = levelNumber;
		}
		
		@Override
		public String getFullOneLineLabel()
		{
			return mLabel;
		}
		
		@Override
		public Vector<String> getLines(
			SVGReportResultPeriod.AxisLabel lLastLabelDrawn, 
			boolean lIncludeWeekDayPrefix, 
			ReportResultPeriod.AggregationType lExpectedType)
		{
			final Vector<String> lLines = new Vector<String>();
			
			lLines.add(mLabel);
			
			return lLines;
		}
		
		@Override
		public double getApproximateWidth(ReportResultPeriod.AggregationType lExpectedType)
		{
			// Width is the character count; getDowngradedLabels multiplies it by 7 to get pixels.
			return mLabel.length();
		}
		
		@Override
		public boolean isLabelForJanuaryFirst()
		{
			return false;
		}

		@Override
		public int getPositionInAllLabels()
		{
			// The drawXAxisLabels position lambda uses this value as an index into the callout
			// positions, which hold one entry per level in the same order.
			return mForwardLevel;
		}
	}
	
	/**
	 * Levels run from 0 to this value inclusive, so the per-level arrays have mMaxForwardLevel+1
	 * entries.
	 */
	private final int mMaxForwardLevel;
	
	public SVGViralReachReportChart(
		Writer lWriter,
		String lCSSId,
		SocialMediaSharingReportResult lSharingReportData,
		NumberFormat lIntegerFormatterExplorer,
		LUIResources lRes,
		int lHeight,
		int lDefaultOuterWidth,
		SVGChartBase.LayoutType lLayoutType
		)
	throws IOException
	{
		super(
			lCSSId,
			lWriter,
			Locale.getDefault());
		mLayoutType = lLayoutType;

		mMaxForwardLevel = lSharingReportData.getMaxForwardLevel();

		final SocialMediaSharingSettings lSharingSettings = lSharingReportData.getSocialMediaSharingSettings();

		// one bar stack per forward level for each chart type
		final SVGBarStack[] lViewBarStacks = new SVGBarStack[mMaxForwardLevel+1];
		final SVGBarStack[] lShareBarStacks = new SVGBarStack[mMaxForwardLevel+1];
		final SVGBarStack[] lSubscribesBarStacks = new SVGBarStack[mMaxForwardLevel+1];

		// The bar arrays are sized by the count of media references, and lLineCounter fills them
		// in iteration order.
		int lSeriesNumber = lSharingReportData.getCountOfMediaRefsFound();
		for(int lLevelCounter=0; lLevelCounter<=mMaxForwardLevel; lLevelCounter++)
		{//for each forward level
			final SVGReportBar[] lViews = new SVGReportBar[lSeriesNumber];
			final SVGReportBar[] lShares = new SVGReportBar[lSeriesNumber];
			final SVGReportBar[] lSubscribes = new SVGReportBar[lSeriesNumber];

			// The iterator is fetched again for every level, so every stack lists the media
			// references in the same order and the colours stack the same way in each group.
			Iterator<Integer> lIt = lSharingReportData.getAllMediaRefsFound(true);
			int lLineCounter = 0;
			while(lIt.hasNext())
			{//for each media reference number
				int lAggrKey = lIt.next();
				
				Color lColorViews = lSharingReportData.getColorForMediaRef(lAggrKey, SocialMediaSharingReportChartType.MESSAGE_VIEWS);
				Color lColorShares = lSharingReportData.getColorForMediaRef(lAggrKey, SocialMediaSharingReportChartType.SHARE_ICON_CLICKS);
				Color lColorSubscribes = lSharingReportData.getColorForMediaRef(lAggrKey, SocialMediaSharingReportChartType.SUBSCRIBES);
				
				SocialMediaSharingReportResult.EventCountsPerSharingLevel lecMessageViews = lSharingReportData.getEventCountsForMedia(SocialMediaSharingReportChartType.MESSAGE_VIEWS, lAggrKey);
				SocialMediaSharingReportResult.EventCountsPerSharingLevel lecShareIconClicks = lSharingReportData.getEventCountsForMedia(SocialMediaSharingReportChartType.SHARE_ICON_CLICKS, lAggrKey);
				SocialMediaSharingReportResult.EventCountsPerSharingLevel lecSubscribes = lSharingReportData.getEventCountsForMedia(SocialMediaSharingReportChartType.SUBSCRIBES, lAggrKey);

				String lAppName = null;
				SocialMediaSharingApplicationSettings lAppSettings = lSharingSettings.getSettingsBySharingApplicationRef(lAggrKey);
				// References below 500 are resolved through the built-in application types; others
				// use the display name from the sharing settings. If neither gives a name, the
				// unknown-or-deleted message with the reference number is used instead.
				if(lAggrKey < 500)
				{//builtin application
					SocialMediaApplicationType lAppType = SocialMediaApplicationType.getByRef(lAggrKey);
					if(lAppType!=null)
					{
						lAppName = lRes.getString("explorer/jobDetails.option.type." + lAppType);
					}
				}
				else
				{
					lAppName = lAppSettings == null ? null : lAppSettings.getDisplayName();
				}
				
				if(lAppName==null)
				{
					lAppName = MessageFormat.format(lRes.getString("reports/socialSharingReport.msg.appUnkownOrDeleted"), lAggrKey);
				}
				
				// Tooltip arguments are the app name, this reference's count at the level and the
				// level total; the bar value is the raw count.
				lViews[lLineCounter] =
					new SVGReportBar(
						MessageFormat.format(
							lRes.getString("reports/socialSharingReport.msg.messageViewsViaApp"),
							lAppName, 
							lIntegerFormatterExplorer.format(lecMessageViews.getCountForLevel(lLevelCounter)), 
							lIntegerFormatterExplorer.format(lSharingReportData.getViewSumForLevel(lLevelCounter))), 
						GUIUtil.getBareHTMLColor(lColorViews), 
						lecMessageViews.getCountForLevel(lLevelCounter));
				lShares[lLineCounter] =
					new SVGReportBar(
						MessageFormat.format(
							lRes.getString("reports/socialSharingReport.msg.sharesForApp"),
							lAppName,
							lIntegerFormatterExplorer.format(lecShareIconClicks.getCountForLevel(lLevelCounter)), 
							lIntegerFormatterExplorer.format(lSharingReportData.getShareSumForLevel(lLevelCounter))), 
						GUIUtil.getBareHTMLColor(lColorShares), 
						lecShareIconClicks.getCountForLevel(lLevelCounter));
				lSubscribes[lLineCounter] =
					new SVGReportBar(
						MessageFormat.format(
							lRes.getString("reports/socialSharingReport.msg.newSubscribersViaApp"),
							lAppName,
							lIntegerFormatterExplorer.format(lecSubscribes.getCountForLevel(lLevelCounter)), 
							lIntegerFormatterExplorer.format(lSharingReportData.getNewSubscribersSumForLevel(lLevelCounter))), 
						GUIUtil.getBareHTMLColor(lColorSubscribes),
						lecSubscribes.getCountForLevel(lLevelCounter));
				
				lLineCounter++;
			}
			
			lViewBarStacks[lLevelCounter] = new SVGBarStack(lViews, lLevelCounter);
			lShareBarStacks[lLevelCounter] = new SVGBarStack(lShares, lLevelCounter);
			lSubscribesBarStacks[lLevelCounter] = new SVGBarStack(lSubscribes, lLevelCounter);
		}
		
		mOuterWidth = lDefaultOuterWidth;
		// With a height of 300 in browser layout, the top offset is 14 and the inner height is
		// 300-22-14=264.
		mTopOffset = mLayoutType == LayoutType.DOWNLOAD ? 10 : 14;
		mInnerHeight = lHeight - 22 - mTopOffset;
		mMaxValue = lSharingReportData.getMaxValue();
		mMinValue = 0;
		
		// Y AXIS LABELS
		final double lYAxisValueStep = 2 * getLabelCountStep();
		mMinValue *= 1.01;
		mMaxValue *= 1.01;
		// Example: max 1000 becomes 1010, the step is 200 and the inner height 264, so the pixel
		// step is about 52.3 and labels 200 to 1000 fall at 52.3 to 261.4. When the max is 0 the
		// step equals the inner height, so the loop starts at its bound and adds no label.
		final double lYAxisPxStep = mMaxValue == 0 ? mInnerHeight : lYAxisValueStep / mMaxValue * mInnerHeight;
		double lCurrentYAxisPosition = lYAxisPxStep;
		double lCurrentYAxisValue = lYAxisValueStep;
		int lMaxAxisLabelTextWidth = 0;
		final SVGLineReportChart.ValueDisplayConversion lValueCon = SVGLineReportChart.ValueDisplayConversion.RAW;
		final Vector<SVGChartBase.YAxisLabel> lLabelsY = new Vector<SVGChartBase.YAxisLabel>();
		while (lCurrentYAxisPosition < mInnerHeight)
		{
			SVGChartBase.YAxisLabel lLabel = new SVGChartBase.YAxisLabel(lIntegerFormatterExplorer.format(lCurrentYAxisValue) + lValueCon.mUnitSymbol, lCurrentYAxisPosition);
			lMaxAxisLabelTextWidth = Math.max(lMaxAxisLabelTextWidth, lLabel.mText.length());
			lLabelsY.add(lLabel);
			if (mMaxValue == 0)
			{
				break;
			}
			lCurrentYAxisPosition += lYAxisPxStep;
			lCurrentYAxisValue += lYAxisValueStep;
		}
		// END LABEL Y AXIS
		
		mLeftOffset = lMaxAxisLabelTextWidth + 2;	
		// The label column is the longest label plus 2 characters at 7 px each, at least 30; for
		// "1,000" that gives 7*7=49 px. A further 40 px are reserved on the right.
		mLeftOffset = Math.max(30, mLeftOffset * 7);
		mInnerWidth = mOuterWidth - mLeftOffset - 40;	
		
		// In a chart slot of actual width "lSlotWidth" we draw a bar of width "lSlotWidth*0.6"
		int lMaxInnerWidth = 50 * (4 * (mMaxForwardLevel+1) - 1);	// lSlotWidth will not be greater than 50 px
		
		// Each level takes four slots, three stacks plus a gap slot, minus the gap after the last
		// level; max level 2 gives 11 slots.
		double lSlotWidth = 4 * (mMaxForwardLevel+1) - 1;
		if (mMaxForwardLevel == 0)
		{
			lSlotWidth = mInnerWidth / lSlotWidth;
		}
		else
		{
			lSlotWidth = mInnerWidth / lSlotWidth;
		}
		// When capped, the inner width shrinks to exactly 50 px per slot and the outer width is
		// recomputed, so the chart gets narrower instead of the bars getting wider.
		if (lSlotWidth > 50)
		{//we don't increase "SlotWidth" to more than 50 px
			lSlotWidth = 50;
			mInnerWidth = lMaxInnerWidth;
			mOuterWidth = mInnerWidth + mLeftOffset + 40;
		}
		
		// The bar fills 60% of its slot; the 20% start offset at the first position centres it.
		double lBarWidth = (lSlotWidth * 0.6);

		final SVGRootElement lSvgRoot = mSVGWriter.root();
		// The viewBox uses the outer width that may have been reduced by the slot cap.
		lSvgRoot.cssId(mCSSId).set("viewBox", "0 0 " + mOuterWidth + " " + lHeight).set("width", (int) mOuterWidth).set("height", lHeight);
		lSvgRoot.set("data-left-offset", mLeftOffset);
		// outer width of the chart when every slot has its maximum width
		lSvgRoot.set("data-max-outer-width", lMaxInnerWidth + mLeftOffset + 40.0);
		lSvgRoot.style().finish();
		final SVGGroupElement lBigGrp = lSvgRoot.group();
		writeAxisRulers(lBigGrp, 0.0);
		
		// LINE Y AXIS IN BACKGROUND
		SVGWriter.SVGPath lBigGridPath = lBigGrp.path();
		// One horizontal grid line is drawn per Y axis label, across the full inner width.
		setGridLineProperties(lBigGridPath, 1.0);
		for (final SVGChartBase.YAxisLabel lYA : lLabelsY)
		{
			lBigGridPath.moveTo(translateX(0), translateY(lYA.mYPosition));
			lBigGridPath.lineTo(translateX(mInnerWidth), translateY(lYA.mYPosition));
		}
		lBigGridPath.finish();
		
		// LABELS Y AXIS
		for (final SVGChartBase.YAxisLabel lYA : lLabelsY)
		{
			SVGWriter.SVGText lText = lBigGrp.text();
			lText.set("dominant-baseline", "middle").set("text-anchor", "end").set("style", "color:#000000");		
			// Labels are right-aligned 5 px to the left of the plot area.
			lText.anchorScalar(mLeftOffset-5, translateY(lYA.mYPosition));
			lText.line(lYA.mText).finish();
			lText.finish();
		}
		
		// DRAW REPORT CONTENT
		SVGBarStack[] lStacks = null;
		double lCurrentTxPos = ((lSlotWidth - lBarWidth) / 2);
		Vector<Double> lCallOutPositions = new Vector<>();
		
		for (int i = 0; i <= mMaxForwardLevel; i++)
		{
			lStacks = new SVGBarStack[3];
			lStacks[0] = lViewBarStacks[i];
			lStacks[1] = lShareBarStacks[i];
			lStacks[2] = lSubscribesBarStacks[i];
			
			for (int j = 0; j < lStacks.length; j++)
			{
				SVGBarStack lStack = lStacks[j];
				double cumulated = 0.0;
				// Zero-valued bars are skipped. lY is the stack height up to and including this
				// bar, so each segment sits on the previous ones. Example: values 30 and 20 with
				// max 101 and inner height 264 give tops at 78.4 and 130.7, with heights 78.4 and
				// 52.3.
				for (final SVGReportBar lBar : lStack.mBars)
				{
					if (lBar.mValue!=0)
					{
						double lY = (mMaxValue == 0) ? 0 : mInnerHeight * ((cumulated + lBar.mValue) / Math.abs(mMaxValue));
						double lBarHeight = (mMaxValue == 0) ? 0 : mInnerHeight * lBar.mValue / Math.abs(mMaxValue);
						final SVGWriter.SVGRectangle lR = lBigGrp.rectangle(translateX(lCurrentTxPos), translateY(lY), lBarWidth, lBarHeight);
						lR.cssClass("hoverRectangle").set("fill", lBar.mColorCode).set("stroke", lBar.mColorCode);
						lR.title(lBar.mLabel);
						lR.finish();
						cumulated += lBar.mValue;
					}
				}
				
				// Index 1 is the middle stack, so its centre is where the level label is placed,
				// and the label is added in step with the callout position.
				if (j == 1)
				{
					lCallOutPositions.add(lCurrentTxPos + (lBarWidth / 2));
					mLabels.add(new ForwardLevelLabel(lRes, i));
				}
				
				// Each stack advances one slot, and the extra slot between levels is skipped after
				// the last one, matching the 4*(n+1)-1 slot count.
				lCurrentTxPos += lSlotWidth ;
			}
			
			if (i<mMaxForwardLevel)
			{
				lCurrentTxPos += lSlotWidth;
			}
		}
		
		// Hover helpers are written only for the browser layout.
		if (mLayoutType == LayoutType.BROWSER)
		{
			writeHoverHelpers(lBigGrp, true, true);
		}
		
		// The first lambda maps a label to the x position of its level's middle stack; the second
		// supplies the thinned label set when the full set is too wide.
		drawXAxisLabels(
			lBigGrp,
			(lLabel, lOtherLabel) -> lCallOutPositions.get(lLabel.getPositionInAllLabels()),
			(lMaxChars, lAllLabels) -> getDowngradedLabels(lMaxChars.doubleValue()),
			getLabels(),
			null,
			null
			);
		
		lBigGrp.finish();
		lSvgRoot.finish();
	}
	
	public Vector<SVGReportResultPeriod.AxisLabel> getLabels()
	{
		return mLabels;
	}

	@Nullable
	private Vector<SVGReportResultPeriod.AxisLabel> getDowngradedLabels(double lMaxChars)
	{
		// Factors 0 to mMaxForwardLevel-1 are tried in turn and the first that fits wins. The
		// result is null if none fits, and always null when there is only level 0, since no factor
		// is then tried.
		Vector<SVGReportResultPeriod.AxisLabel> lAnswer = null;
		int lDowngradingFactor = 0;
		while(lDowngradingFactor<mMaxForwardLevel)
		{
			try
			{
				lAnswer = getDowngradedLabels(lDowngradingFactor, lMaxChars);
				break;
			}
			catch (SVGReportResultPeriod.MaxWidthExceededException eComputeWidth)
			{
				// too wide, try the next coarser factor
			}
			lDowngradingFactor++;
		}
		
		return lAnswer;
	}
	
	private Vector<SVGReportResultPeriod.AxisLabel> getDowngradedLabels(final int lDowngradingFactor, double lMaxChars)
		throws SVGReportResultPeriod.MaxWidthExceededException
	{
		assert lMaxChars > -1;
		
		int lCurrentWidth = 0;
		
		Vector<SVGReportResultPeriod.AxisLabel> lDowngraded = new Vector<SVGReportResultPeriod.AxisLabel>();
		for(int lLabelNumber = 0; lLabelNumber < mLabels.size(); lLabelNumber++)
		{//for each label
			ForwardLevelLabel lLabel = (ForwardLevelLabel) mLabels.elementAt(lLabelNumber);
			// The first and last labels are always kept, plus every (factor+1)-th level. With six
			// labels and factor 1, levels 0, 2, 4 and 5 are kept.
			if(
				lLabel.getPositionInAllLabels() == 0
				|| lLabel.getPositionInAllLabels() == mLabels.size()-1
				|| (lLabel.getPositionInAllLabels()) % (lDowngradingFactor+1) == 0
				)
			{//add label to vector if the label is an absolute first, an absolute last, or a label of interest according to the downgrade factor
				// Widths are summed at 7 px per character, and the exception is thrown as soon as
				// the running total exceeds lMaxChars. This makes the caller move on to a coarser
				// factor.
				lCurrentWidth += (int) (lLabel.getApproximateWidth(null) * 7);
				if(lCurrentWidth > lMaxChars)
				{
					throw new SVGReportResultPeriod.MaxWidthExceededException();
				}
				lDowngraded.add(lLabel);
			}
		}
		return lDowngraded;
	}
	
	/**
	 * This may be smaller than the default outer width passed in, when the slot width was capped
	 * at 50 px.
	 */
	public double getOuterWidth()
	{
		return mOuterWidth;
	}
	
}
