package com.mitevik.lui.report.model;

import javax.servlet.http.HttpSession;

/**
 * This interface is to be implemented by classes that provide information on Report calculation
 * results.
 *
 */
public interface ReportCalculationResultInfoProvider extends ReportResultInfoProvider {

  /**
   * Gets if the Report results are in percent. Otherwise the values are the absolute results.
   *
   * @return if the Report results are in percent. Otherwise the values are the absolute results.
   */
  public boolean isPercentageResults();

  /**
   * Checks if the report result is accumulated. If not, it is per day.
   *
   * @return If the report result is accumulated. If not, it is per day.
   */
  public boolean isAccumulated();

  /**
   * Checks whether the logged in user has the right to edit this report.
   *
   * @param pSession
   *          The session to get the user from
   * @return Whether the logged in user has the right to edit this report.
   */
  public boolean isUserWithEditRightViewingReport(HttpSession pSession);
}
