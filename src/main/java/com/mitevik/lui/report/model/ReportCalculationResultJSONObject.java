/*
 * Builds the shared JSON payload for a report calculation result from its data source results,
 * period bounds and percentage mode. The constructor fills a "dataSources" array of per-source
 * maps, then the optional formatted period bounds, then the unit keys; being abstract, it is only
 * created through a subclass constructor.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lib.gui.GUIUtil;
import org.json.JSONException;
import org.json.JSONObject;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.DateUtil;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.model.it012.ReportDataSourceResults;
import com.mitevik.lui.res.LUIResources;

import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;
import java.util.function.Predicate;

public abstract class ReportCalculationResultJSONObject extends JSONObject {
  protected ReportCalculationResultJSONObject(PreferencesUser pUser, LUIResources pResources,
    String pDataSourceID, Collection<ReportDataSourceResults> pReportResults,
    ZonedDateTime pFromTimestamp, ZonedDateTime pToTimestamp, boolean pIsPercentage,
    Predicate<String> pHiddenTest) throws JSONException {
    Vector<HashMap<String, Object>> dataSources = new Vector<HashMap<String, Object>>();

    if (pReportResults != null) {
      for (ReportDataSourceResults result : pReportResults) {
        // A null pDataSourceID keeps every result; otherwise only results with a matching ID are
        // kept, so an unknown ID leaves the list empty.
        if (pDataSourceID == null || pDataSourceID.equals(result.getDataSourceID())) {
          // if all data sources or only one (the selected) should be prepared, add this data source
          HashMap<String, Object> dsInfo = new HashMap<String, Object>();
          dsInfo.put("color", GUIUtil.getHTMLColor(result.getColor()));
          dsInfo.put("name", Util.prepareTextWithLongURLsForDisplay(result.getName()));
          // Because && short-circuits, pHiddenTest runs only when pDataSourceID is null.
          dsInfo.put("hidden", pDataSourceID == null && !pHiddenTest.test(result.getDataSourceID()));
          // show only hidden if all dss are shown, otherwise it doesn't make sense
          dsInfo.put("dataSourceID", result.getDataSourceID());

          dataSources.add(dsInfo);
        }
      }
    }

    // Always written, as an empty list when pReportResults is null.
    put("dataSources", dataSources);

    // Missing bounds are left out instead of being written as null.
    if (pFromTimestamp != null) {
      put("fromTimestamp", DateUtil.getDateTimeString(pFromTimestamp, pUser, pResources));
    }
    if (pToTimestamp != null) {
      put("toTimestamp", DateUtil.getDateTimeString(pToTimestamp, pUser, pResources));
    }
    // Unit and flag always agree: "%" with true, an empty unit with false.
    if (pIsPercentage) {
      put("unit", "%");
      put("isPercentage", true);
    }
    else {
      put("unit", "");
      put("isPercentage", false);
    }

  }

}
