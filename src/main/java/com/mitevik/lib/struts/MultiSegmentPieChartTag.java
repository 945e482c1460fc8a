package com.mitevik.lib.struts;

import com.mitevik.lib.gui.GUIUtil;
import com.mitevik.lib.gui.SVGPieChart;
import com.mitevik.lib.gui.UIColors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.report.model.QuickReport;

import java.awt.Color;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * A tag for a multi-segment pie chart. The chart is written as SVG and stored as a page attribute under the chart id.
 */
public class MultiSegmentPieChartTag extends TagSupport
{
	private String mChartId;
	private String mSegmentOnClickCallback;
	private int mSize;
	private Vector<SVGPieChart.ZSegment> mSegments;
	private String mRestColor;
	private String mRestTitle;
	private boolean mForPDFDownload;

	@Override
	public int doEndTag() throws JspException
	{
		// Adds a 'rest' segment if the segments don't fill the whole pie.
		double total = 0;
		// This runs before the chart is built so that the rest segment is drawn. Example:
		// fractions 0.3 and 0.45 total 0.75, so a rest segment of 0.25 starting at 0.75 is
		// appended. At a total of 1.0 or more, nothing is added.
		for (SVGPieChart.ZSegment segment: mSegments)
			total += segment.mFraction;
		if (total<1.0)
		{
		       Color restSegmentColor = QuickReport.COLOR[0];

		        // An explicit rest color wins. Otherwise an empty pie is drawn fully in dark grey,
		        // and a partly filled one uses COLOR[0].
		        if (mRestColor != null)
                    restSegmentColor = GUIUtil.parseHTMLColor(mRestColor);
                else
                if (mSegments.isEmpty())
		        {
		            // Defy standard coloring
		            restSegmentColor = UIColors.Theme.GREY_DARKEST.mColor;
		        }

			mSegments.add(new SVGPieChart.ZSegment(

					1.0 - total, total, -1, restSegmentColor, mRestTitle)
					);
		}

		JspWriter out = pageContext.getOut();
		DecimalFormat percentFormatter = LUIMain.getPercentFormatter(pageContext.getSession());
		NumberFormat numFormatter = LUIMain.getNumberFormatter(pageContext.getSession());
		try
		{
			SVGPieChart chart = new SVGPieChart(out, mSegments, mSize, 2, mChartId, percentFormatter, numFormatter, mSegmentOnClickCallback, mForPDFDownload);

			pageContext.setAttribute(mChartId, chart);

		}
		catch (IOException e)
		{
			throw new JspException(e);
		}

		return EVAL_PAGE;
	}

	public void setChartId(String chartId)
	{
		mChartId = chartId;
	}

	/**
	 * Pass in a JSONArray of objects with the following name-value pairs:
	 * 
	 * <ul>
	 * <li>(required) fraction: a number between 0 and 1</li>
	 * <li>(optional) color: an HTML color</li>
	 * <li>(optional) title: the title to show in a mouseover</li>
	 * </ul>
	 * 
	 * Plain numbers are accepted as fractions as well.
	 * 
	 * @param fractionsJSON the JSON array of segments
	 * @throws JSONException 
	 */
	public void setFractions(String fractionsJSON) throws JSONException
	{
		JSONArray array = new JSONArray(fractionsJSON);
		mSegments = new Vector<SVGPieChart.ZSegment>();

		double current = 0;
		for (int i = 0; i < array.length(); i++)
		{
			// Index 0 is left for the rest segment, so explicit segments take colors from COLOR[1]
			// on.
			Color color = QuickReport.COLOR[i+1];
			String title = null;
			double start;
			double fraction;
			try
			{
				JSONObject obj = array.getJSONObject(i);
				// Each segment starts where the previous one ended, so the starts are running sums
				// of the fractions.
				start = current;
				fraction = obj.getDouble("fraction");
				if (obj.has("color"))
					color = GUIUtil.parseHTMLColor(obj.getString("color"));
				if (obj.has("title"))
					title = obj.getString("title");
			}
			catch (JSONException e)
			{
				// An element that is not an object is read as a plain number. It keeps the default
				// color and gets no title.
				start = current;
				fraction = array.getDouble(i);
			}
			// A scalar value of -1 marks a segment that has only a fraction. The title is
			// HTML-encoded here.
			mSegments.add(new SVGPieChart.ZSegment(fraction, start, -1, color, Util.encodeHTMLString(title)));

			current += fraction;
		}
	}

	/**
	 * Pass in a JSONArray of objects with the following name-value pairs:
	 * 
	 * <ul>
	 * <li>scalarValue: how many items currently fall in this pie segment</li>
	 * <li>(optional) color: an HTML color</li>
	 * <li>(optional) title: the title to show in a mouseover</li>
	 * </ul>
	 * 
	 * @param scalarValuesJSON the JSON array of segments
	 * @throws JSONException 
	 */
	public void setScalarValues(String scalarValuesJSON) throws JSONException
	{
		JSONArray array = new JSONArray(scalarValuesJSON);
		
		// Two passes are needed because the total must be known before any fraction. Example:
		// values 2, 3 and 5 total 10, giving fractions 0.2, 0.3 and 0.5 starting at 0, 0.2 and
		// 0.5.
		int total = 0;
		for (int i = 0; i < array.length(); i++)
		{
			JSONObject obj = array.getJSONObject(i);
			total += obj.getInt("scalarValue");
		}
		
		mSegments = new Vector<SVGPieChart.ZSegment>();

		double current = 0;
		for (int i = 0; i < array.length(); i++)
		{
			Color color = QuickReport.COLOR[i+1];
			String title = null;
			JSONObject obj = array.getJSONObject(i);
			int scalarValue = obj.getInt("scalarValue");
			if (obj.has("color"))
				color = GUIUtil.parseHTMLColor(obj.getString("color"));
			if (obj.has("title"))
				title = obj.getString("title");
			
			double fraction = total == 0 ? 0 : ((double)scalarValue)/total;


			// The raw count is kept as the segment's scalar value.
			mSegments.add(new SVGPieChart.ZSegment(fraction, current, scalarValue, color, Util.encodeHTMLString(title)));
			
			current += fraction;
		}		
	}
	
	public void setSize(int size)
	{
		mSize = size;
	}

	public void setSegmentOnClickCallback(String segmentOnClickCallback)
	{
		mSegmentOnClickCallback = segmentOnClickCallback;
	}

	public void setRestColor(String restColor)
	{
		mRestColor = restColor;
	}

	public void setRestTitle(String restTitle)
	{
		mRestTitle = restTitle;
	}

	public void setForPDFDownload(boolean forPDFDownload)
	{
		mForPDFDownload = forPDFDownload;
	}

}
