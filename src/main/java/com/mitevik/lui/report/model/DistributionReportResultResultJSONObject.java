/*
 * Builds the JSON for a distribution report. The base class fills the common fields first. Then
 * the interval values of each data source result are collected into "dataSourceResultValues",
 * either for all sources or only for the one matching pDataSourceID. When a single source is
 * chosen, its per-viral-reach-level values are added if any exist, and the accumulated flag is
 * always recorded.
 */
package com.mitevik.lui.report.model;

import org.json.JSONArray;
import org.json.JSONException;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.model.it012.ReportDataSourceResults;
import com.mitevik.lui.res.LUIResources;

import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Vector;
import java.util.function.Predicate;

public class DistributionReportResultResultJSONObject
	extends ReportCalculationResultJSONObject {

	public DistributionReportResultResultJSONObject(
		PreferencesUser pUserPreferences,
		LUIResources pBundle,
		String pDataSourceID,
		Collection<ReportDataSourceResults> pDataSourceResults,
		ZonedDateTime pFrom,
		ZonedDateTime pTo,
		boolean pIncludeIntervalData,
		Predicate<String> pIncludeJob,
		boolean pAccumulated
	)
	
		throws
			JSONException {
		
		super(
			pUserPreferences,
			pBundle,
			pDataSourceID,
			pDataSourceResults,
			pFrom,
			pTo,
			pIncludeIntervalData,
			pIncludeJob
		);
		
		Vector<double[]> values = new Vector<double[]>();
		Vector<double[]> valuesPerViralReachLevel = null;
		if (pDataSourceResults != null) {
			for (ReportDataSourceResults results : pDataSourceResults) {
				// With a null ID every result is included. With an ID, all other sources are
				// skipped.
				if (pDataSourceID != null && !pDataSourceID.equals(results.getDataSourceID())) {
					continue;
				}
				// Every included result must be an IntervalValuesDataSourceResults, or the cast
				// throws ClassCastException.
				ReportResult.IntervalValuesDataSourceResults intervalResults = 
					(ReportResult.IntervalValuesDataSourceResults) results;
				if (intervalResults.mIntervalValues != null) {
					values.add(intervalResults.mIntervalValues);
				}
				else {
					// wouldn't want a JSON.Null inside the list ..
					values.add(new double[0]);
				}

				if (pDataSourceID != null) {
					// If several results share the chosen ID, the viral-reach values of the last
					// one win.
					valuesPerViralReachLevel = getViralReachResultValues(intervalResults);
				}
			}
		}
		
		// A null results collection produces an empty array here.
		put("dataSourceResultValues", new JSONArray(values));
		
		if (pDataSourceID != null) {
			put("dataSourceId", pDataSourceID);
			if (valuesPerViralReachLevel != null) {
				put("dataSourceResultValuesPerViralReachLevel", new JSONArray(valuesPerViralReachLevel));
			}
		}
		
		put("accumulated", pAccumulated);
	}

	private Vector<double[]> getViralReachResultValues(
		ReportResult.IntervalValuesDataSourceResults pIntervalResults) {

		// Null and empty lists both return null, so the viral-reach key is left out of the JSON.
		if (pIntervalResults.mViralReachIntervalValues == null || pIntervalResults.mViralReachIntervalValues.isEmpty()) {
			return null;
		}

		return pIntervalResults.mViralReachIntervalValues;
	}
}
