/*
 * Captures a tabbed spam-check report as a serializable snapshot. The first constructor reads the
 * overall spam flag and the selected tab from the report, plus each tab's label, flag, plain
 * report and HTML report. The second copies an existing snapshot. Tab order lives in the label
 * list while results are looked up by label in the table, so callers get a label by index first
 * and then fetch its result.
 */
package com.mitevik.lui.model.it019;

import com.mitevik.lui.model.sender.SpamChecker;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

public class MultiSpamFilterCheckResults implements Serializable
{
   private boolean mSpamFound;
   /**
    * Keeps tab order; if the report repeats a label, the label appears twice here but the table
    * holds only the last result stored for it.
    */
   private Vector<String> mTabLabels = new Vector<String>();
   private Hashtable<String, ZSpamFilterCheckResult> mTabs = new Hashtable<String, ZSpamFilterCheckResult>();
   
   private boolean mLastTabForMultipleSpamCheckers;
   
   /** Transient */
   private transient int mIndexOfSelectedSpamFilter;
   
   private static final long serialVersionUID = 6686209076521809937L;

   public MultiSpamFilterCheckResults(SpamChecker.TabbedSpamCheckerReport spamCheckerReport)
   {
      mSpamFound = spamCheckerReport.ismSpamFound();
      
      int tabCount = spamCheckerReport.getTabCount();
      for (int i = 0; i < tabCount; i++)
      {
         String label = spamCheckerReport.getTabLabel(i);
         
         mTabLabels.add(label);
         mTabs.put(label, new ZSpamFilterCheckResult
               (
                     spamCheckerReport.isTabFlaggedAsSpam(label), 
                     spamCheckerReport.getReportForTab(label),
                     spamCheckerReport.getHTMLReportForTab(label)
               ));
      }      
      
      mLastTabForMultipleSpamCheckers = spamCheckerReport.ismLastTabForMultipleSpamCheckers();
      // The selected index is transient, so after deserialization it reads as 0 until set again.
      mIndexOfSelectedSpamFilter = spamCheckerReport.getIndexOfSelectedTab();
   }
   
   public MultiSpamFilterCheckResults(MultiSpamFilterCheckResults src)
   {
      mSpamFound = src.mSpamFound;
      
      if (src.mTabs != null)
      {
         // Labels come from the source's label list, so the copy keeps the source's tab order.
         for (String label : src.mTabLabels)
         {
            mTabLabels.add(label);
            mTabs.put(label, new ZSpamFilterCheckResult(src.mTabs.get(label)));
         }
      }
      
      mLastTabForMultipleSpamCheckers = src.mLastTabForMultipleSpamCheckers;
      mIndexOfSelectedSpamFilter = src.mIndexOfSelectedSpamFilter;
   }
   
   public boolean ismSpamFound()
   {
      return mSpamFound;
   }

   public boolean ismLastTabForMultipleSpamCheckers()
   {
      return mLastTabForMultipleSpamCheckers;
   }
   
   /**
    * Vector.elementAt throws ArrayIndexOutOfBoundsException for any index outside 0 to
    * getTabCount() - 1.
    */
   public String getTabLabel(int index)
   {
      return mTabLabels.elementAt(index); 
   }
   
   /**
    * Returns null for a label that was never added.
    */
   public ZSpamFilterCheckResult getResultsForTab(String tabLabel)
   {
      return mTabs.get(tabLabel);
   }
   
   public int getTabCount()
   {
      // Counts labels rather than table entries, so a repeated label counts twice.
      return mTabLabels.size();
   }

   public int getmIndexOfSelectedSpamFilter()
   {
      return mIndexOfSelectedSpamFilter;
   }

   public void setmIndexOfSelectedSpamFilter(int mIndexOfSelectedSpamFilter)
   {
      this.mIndexOfSelectedSpamFilter = mIndexOfSelectedSpamFilter;
   }
}
