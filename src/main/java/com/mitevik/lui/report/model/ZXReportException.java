package com.mitevik.lui.report.model;

/**
 * Thrown when a job ID is used which is not associated with a valid <code>ZAbstractReportData</code>
 * object.
 */
public class ZXReportException extends Exception {
   public final String mJobID;
   
   /**
    * The job ID is kept apart from the message so callers can read it without parsing text.
    */
   public ZXReportException(String jobIDP, String errMsgP) {
      super(errMsgP);
      
      mJobID = jobIDP;
}
}
