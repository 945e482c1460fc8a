/*
 * Holds the condition text for an HTML page together with a changed flag that the setter raises
 * only when the stored value actually differs.
 */
package com.mitevik.lui.model.it019;

import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lib.util.ChangeAware;
import com.mitevik.lib.util.Util;

public class ConditionalContentSettings extends PetrifiableModelBean implements ChangeAware
{
   static final long serialVersionUID = -3042079065568842141L;

   private String mConditionForHTMLPage; // HTML
   private boolean mChanged;

   public ConditionalContentSettings()
   {
      super();
   }

   /**
    * Copies only the condition; the copy starts with mChanged false.
    */
   public ConditionalContentSettings(final ConditionalContentSettings pOldConditionalContentSettings)
   {
      mConditionForHTMLPage = pOldConditionalContentSettings.mConditionForHTMLPage;
   }

   public void setChanged(final boolean pChanged)
   {
      mChanged = pChanged;
   }

   public boolean isChanged()
   {
      return mChanged;
   }

   public String getmConditionForHTMLPage()
   {
      return mConditionForHTMLPage;
   }

   public void setmConditionForHTMLPage(String pConditionForHTMLPage)
   {
      if(pConditionForHTMLPage != null)
      {
         pConditionForHTMLPage = pConditionForHTMLPage.trim();
      }
      // Compares after trimming, so "  x " replacing "x" leaves the flag alone; |= keeps an
      // earlier change flagged until setChanged(false).
      mChanged |= !Util.areObjectsEqual(mConditionForHTMLPage, pConditionForHTMLPage);
      mConditionForHTMLPage = pConditionForHTMLPage;
   }

}
