/*
 * Holds the heights of two panes, 230 and 370 unless changed through the setters, together with a
 * report snapshot id that is fixed at construction and may be null.
 */
package com.mitevik.lui.report;

public class ExternalReportResultViewData
   {
   /**
    * Evaluates to ExternalReportResultViewData.sessionKey, so renaming the class changes the key.
    */
   public static final String SESSION_KEY = ExternalReportResultViewData.class.getSimpleName() + ".sessionKey";
   
   private int mTopPaneHeight = 230;
   
   private int mBottomPaneHeight = 370;
   
   private Integer mReportSnapShotId;
   
   public ExternalReportResultViewData(final Integer REPORT_SNAP_SHOT_ID)
      {
      mReportSnapShotId = REPORT_SNAP_SHOT_ID;
      }
      
   public int getTopPaneHeight()
      {
      return(mTopPaneHeight);
      }
      
   public void setTopPaneHeight(final int TOP_PANE_HEIGHT)
      {
      mTopPaneHeight = TOP_PANE_HEIGHT;
      }
      
   public int getBottomPaneHeight()
      {
      return(mBottomPaneHeight);
      }
      
   public void setBottomPaneHeight(final int BOTTOM_PANE_HEIGHT)
      {
      mBottomPaneHeight = BOTTOM_PANE_HEIGHT;
      }
      
   public Integer getReportSnapShotId()
      {
      return(mReportSnapShotId);
      }
   }
