package com.mitevik.lui.report.model;

import org.json.JSONArray;
import org.json.JSONException;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.model.it012.ReportDataSourceResults;
import com.mitevik.lui.report.model.it012.SingleValueDataSourceResults;
import com.mitevik.lui.res.LUIResources;

import java.text.NumberFormat;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Vector;
import java.util.function.Predicate;

/**
 * Adds one value and one formatted label per result that the superclass lists to the fields it puts.
 */
public class SumReportResultJSONObject
extends ReportCalculationResultJSONObject
{
	/**
	 * Creates a JSON object holding results of sum and recipient rate report
	 * calculation.
	 * 
	 * @param pref The preferences of the user for which this report is being
	 *	prepared.
	 * 
	 * @param res The resource bundle to be used.
	 * 
	 * @param dataSourceID ID of the one data source to be prepared, or null
	 *	for all data sources.
	 * 
	 * @param rsltLst List of results, one for each reporting interval and
	 *	data source.
	 * 
	 * @param from Representation of the starting time instant of the report's
	 *	time-frame.
	 * 
	 * @param to Representation of the ending time instant of the report's
	 *	time-frame.
	 * 
	 * @param percentageResults If true, the numerical value should be displayed
	 *	in the report with a '%' sign suffix.
	 * 
	 * @param shownDataSourceFilter Predicate determining whether a result
	 *	having the specified data source name should be displayed on the chart
	 *	and the table of the report. All results having data source names not
	 * matching the specified Predicate should not be displayed.
	 * 
	 * @param numberFormat Defines the number format for numerical output.
	 * 
	 * @throws com.mitevik.lib.json.JSONException Thrown from one of the
	 *	{@link com.mitevik.lib.json.JSONObject#put(String, Object)} methods.
	 */
	
	public SumReportResultJSONObject(
		PreferencesUser pref,
		LUIResources res,
		String dataSourceID,
		Collection<ReportDataSourceResults> rsltLst,
		ZonedDateTime from, ZonedDateTime to,
		boolean percentageResults,
		Predicate<String> shownDataSourceFilter,
		NumberFormat numberFormat
	)
	throws JSONException
	{
		super(
			pref, res,
			dataSourceID, rsltLst,
			from, to, percentageResults,
			shownDataSourceFilter
		);

		// With percentage results, every label gets a "%" suffix. Otherwise the suffix is empty.
		final String numberSuffix = percentageResults ? "%" : "";
		final Vector<Double> resultValues = new Vector<Double>();
		final Vector<String> dataSourceLabels = new Vector<String>();
		final boolean showPlatforms = true;

		// A null list still produces the four fields, with both arrays empty.
		if (rsltLst != null)
		{
			for (ReportDataSourceResults dataSourceResults : rsltLst)
			{
				// Like the superclass, a given ID keeps only the results of that data source.
				if (dataSourceID != null && !dataSourceID.equals(dataSourceResults.getDataSourceID()))
				{
					continue;
				}
				// Every element must be a SingleValueDataSourceResults. Any other type throws
				// ClassCastException.
				SingleValueDataSourceResults singleValueResults =
					(SingleValueDataSourceResults)dataSourceResults;

				// Values and labels are appended together, so index i of both arrays describes the
				// same result. Hidden results are added too, as the superclass lists them marked
				// hidden; shownDataSourceFilter only reaches the superclass. With a formatter that
				// prints one decimal, 42.5 becomes the label "42.5%".
				resultValues.add(singleValueResults.mValue);
				dataSourceLabels.add(
					numberFormat.format(singleValueResults.mValue) +
						numberSuffix
				);
			}
		}
		
		put("resultValues", new JSONArray(resultValues));
		put("dataSourceLabels", new JSONArray(dataSourceLabels));
		put("showPlatforms", showPlatforms);
		// These two fields have the same value for every report.
		put("barWidthFraction", 0.7);
	}
}
