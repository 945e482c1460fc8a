package com.mitevik.lui.model;

/**
 * A summary of a job
 */
public interface JobSummary {

  /**
   * Summary as returned by the job cache: short id, full id and title.
   */
  public String getmJobID();


  public String getmFullJobID();


  public String getmTitle();
}
