package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.parser.CalculateException;
import com.mitevik.lib.parser.ParseException;
import com.mitevik.lib.parser.ResultType;
import com.mitevik.lib.parser.StandardQuoteStringProcessor;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.DerivationRuleFormulaCalculationErrorHandler;
import com.mitevik.lui.hosted.model.DerivationRuleFormulaParseErrorHandler;
import com.mitevik.lui.hosted.model.SecondaryColumnReferenceType;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.parser.DerivedFieldCalculationInfo;
import com.mitevik.lui.parser.LUICalculateErrorReason;
import com.mitevik.lui.parser.LUIFormulaTree;
import com.mitevik.lui.parser.MergeFieldAwareFormulaParser;
import com.mitevik.lui.parser.SecondaryValueHandler;

import java.util.Iterator;

import org.apache.struts.action.ActionError;

public class DerivationRuleFormulaBased extends DerivationRule
{
   private static final long serialVersionUID = 5600917031761786692L;

   /**
    * The only persistent state. The user columns and parsed tree are transient, so after
    * deserialization they are null until setUserColumns or validateAndInit supplies the columns
    * again.
    */
   private String mFormulaText;

   /**
    * We need the {@link UserColumns} for:
    * <ul>
    * <li>formula parsing
    * <li>derivation rule checking
    * </ul>
    */
   private transient UserColumns mMyUserColumns;
   
   /**
    * The parsed formula, created lazily from the formula text.
    */
   private transient LUIFormulaTree mFormulaTree;
   
   /**
    * Creates an empty formula based derivation rule.
    */
   public DerivationRuleFormulaBased()
   {
      super();
   }

   /**
    * Copies <code>src</code> performs a shallow copy of the formula field. Note:
    * goes around petrification.
    * 
    * @param src
    */
   public DerivationRuleFormulaBased(DerivationRuleFormulaBased src)
   {
      // Only the formula text is carried over. The copy starts without user columns and without a
      // parsed tree.
      mFormulaText = src.mFormulaText;
   }

   @Override
   public synchronized UserColumnDataType getResultDataType()
   {
      UserColumnDataType result;
      if (!isComplete())
      {
         result = null;
      }
      else
      {
         // NUMBER maps to LONG, BOOLEAN to BOOLEAN, and every other result type to STRING.
         ResultType type = (ResultType) getFormulaTree().getResultType();
         if (type == ResultType.NUMBER)
         {
            result = UserColumnDataType.LONG;
         }
         else if (type == ResultType.BOOLEAN)
         {
            result = UserColumnDataType.BOOLEAN;
         }
         else
         {
            result = UserColumnDataType.STRING;
         }
      }
      return result;
   }

   @Override
   public synchronized Iterator<UserColumnDefinition> getReferencedDerivedUserColumns()
   {
      return !isComplete() ? null : getFormulaTree().getReferencedDerivedUserColumns();
   }

   @Override
   public Iterator<String> getNamesOfReferencedUserColumns() throws InternalServerException
   {
      return !isComplete() ? null : getFormulaTree().getNamesOfReferencedUserColumns();
   }

   @Override
   public synchronized boolean isComplete()
   {
      // Null or empty text counts as incomplete. Whitespace-only text counts as complete.
      return mFormulaText != null && !mFormulaText.isEmpty();
   }
   
   @Override
   public synchronized ActionError validateAndInit(
         @NotNull UserColumns pMyUserColumns, 
         @NotNull String pMyFieldName, 
         @NotNull CacheScope pCacheScope
         ) throws InternalServerException
   {
      try
      {
         // resets the parsed tree before parsing again
         setUserColumns(pMyUserColumns);
         
         // setUserColumns has just dropped the cached tree, so a parse failure below leaves
         // mFormulaTree null.
         if (isComplete())
         {
            // This parser uses the lookup-table cache and LABEL references, unlike the one in
            // getFormulaTree. The tree built here stays cached and is what getResult evaluates
            // until setUserColumns resets it.
            mFormulaTree = (LUIFormulaTree) 
                  new MergeFieldAwareFormulaParser(
                        new SelectionListSource.LookupTableSecondaryColumnDefinitionCache(pCacheScope, pMyUserColumns),
                        false, 
                        SecondaryColumnReferenceType.LABEL,
                        null
                        )
                     .parse(mFormulaText);
            
            // Set-valued results are rejected, so a validated rule never has a set result type.
            if (ResultType.isSetType((ResultType) mFormulaTree.getResultType()))
            {
               throw new CalculateException(LUICalculateErrorReason.RESULT_OF_TYPE_SET_NOT_SUPPORTED, 0, -1);
            }
            
            // Constant formulas are evaluated once now, without calculation info. A rendered
            // result of 101 characters fails, while 100 passes.
            if (mFormulaTree.ismConstant())
            {
               String renderedResult = mFormulaTree.getResult(null).toString();
               if (renderedResult.length() > 100)
               {
                  throw new CalculateException(LUICalculateErrorReason.RESULT_TOO_LONG, 0, -1);
               }
            }
         }
      }
      catch (ParseException e)
      {
         // Errors are returned, not thrown. A null return means the rule is valid or incomplete.
         return (ActionError) 
               new DerivationRuleFormulaParseErrorHandler(
                     pMyFieldName, 
                     mFormulaText)
                  .handleError(e);
      }
      catch (CalculateException e)
      {
         return (ActionError) 
               new DerivationRuleFormulaCalculationErrorHandler(
                     pMyFieldName, 
                     mFormulaText)
                  .handleError(e);
      }
      
      return null;
   }
   
   @Override
   public synchronized void setUserColumns(
         UserColumns pUserColumns
         )
   {
      // Drops the cached tree, so the next getFormulaTree parses against the new columns.
      mFormulaTree = null;
      mMyUserColumns = pUserColumns;
   }

   @Override
   public Object getResult(
         DerivedFieldCalculationInfo pDerivedFieldCalculationInfo
         ) throws InternalServerException
   {
      try
      {
         // A ParseException from lazy parsing surfaces as a RuntimeException and is not caught
         // here.
         return getFormulaTree().getResult(pDerivedFieldCalculationInfo);
      }
      catch (CalculateException e)
      {
         // A calculation failure yields a type default instead: 0, boxed as Integer, for LONG;
         // FALSE for BOOLEAN; and an empty string otherwise.
         Object ret;
         UserColumnDataType resultType = getResultDataType();
         if (resultType == UserColumnDataType.LONG)
         {
            ret = 0;  
         }
         else
         {
            if (resultType == UserColumnDataType.BOOLEAN)
            {
               ret = Boolean.FALSE;
            }
            else
            {
               ret = "";
            }
         }
         return ret;
      }
   }

   @Override
   public boolean equals(Object pObj)
   {
      // Equality depends only on the formula text. User columns, parsed tree and changed flag are
      // ignored.
      return pObj instanceof DerivationRuleFormulaBased
            && Util.areObjectsEqual(mFormulaText, ((DerivationRuleFormulaBased) pObj).mFormulaText);
   }

   @Override
   public int hashCode()
   {
      // Consistent with equals: depends only on the formula text.
      return mFormulaText == null ? 0 : mFormulaText.hashCode();
   }

   public synchronized LUIFormulaTree getFormulaTree()
   {
      try
      {
         // Parses lazily with the stored user columns. Returns null while the rule is incomplete,
         // and wraps a parse failure in an unchecked exception.
         if (mFormulaTree == null && isComplete())
         {
            mFormulaTree = (LUIFormulaTree)
                  new MergeFieldAwareFormulaParser(mMyUserColumns, false, true, null)
                     .parse(mFormulaText);
         }
      }
      catch (ParseException ex)
      {
         throw new RuntimeException("Unable to parse formula", ex);
      }
      return mFormulaTree;
   }

   /**
    * @return the mFormulaText
    */
   public synchronized String getmFormulaText()
   {
      return mFormulaText;
   }

   /**
    * @param pFormulaText
    *           the formulaText to set
    */
   public synchronized void setmFormulaText(
         String pFormulaText
         )
   {
      // Checked before the equality test, so a petrified rule throws even when the text is
      // unchanged.
      if (ismPetrified())
      {
         throw new PetrificationException();
      }

      // The changed flag is set, and the cached tree dropped, only on a real change.
      if (!Util.areObjectsEqual(mFormulaText, pFormulaText))
      {
         mFormulaText = pFormulaText;
         mFormulaTree = null;
         setChanged(true);
      }
   }
   
   /**
    * Replace the value of a fieldName once it is modified
    * 
    * @param pOld Field to be replaced
    * @param pNew New field name to replace Old field name with
    */
   @Override
   public synchronized void replaceFieldName(
         @NotNull String pOld, @NotNull String pNew
         )
   {
      // Renames &old; to &new;, ignoring case, everywhere outside quoted string literals; quoted
      // text is copied unchanged. With old "a" and new "b", &A; in the formula becomes &b;, while
      // &a; inside a literal stays.
      if (mFormulaText != null)
      {
         // Starts at -1 because the scan pre-increments, so index 0 is the first position checked.
         int lastCopied = -1;
         int toCopy = 0;
         StringBuilder result = new StringBuilder();
         StandardQuoteStringProcessor quoteStringProcessor = new StandardQuoteStringProcessor();
         try
         {
            while (lastCopied < mFormulaText.length())
            {
               // here we are replacing the fields that are in brackets such as &membernr;&katkont;:
               // we are finding all the field names that are in &; and replacing them
            
               // find first string quote
               boolean stringQuoteFound = false;
               // Stops at the last index, so lastCopied never passes the end of the text.
               while (!stringQuoteFound && lastCopied < mFormulaText.length() - 1)
               {
                  ++lastCopied;
                  stringQuoteFound = quoteStringProcessor.isStringQuote(mFormulaText, lastCopied);  
               }
               
               if (stringQuoteFound)
               {
                  if (lastCopied < mFormulaText.length())
                  {
                     //replace up to that string quote
                     result.append(
                           Util.replaceStringIgnoreCase(
                                 mFormulaText.substring(toCopy, lastCopied), 
                                 "&" + pOld + ";", 
                                 "&" + pNew + ";"
                                 )
                           );
                     
                     //copy the string in between string quotes without replacing
                     toCopy = lastCopied;
                     //find end of string quote
                     lastCopied = quoteStringProcessor.getEndOfString(mFormulaText, lastCopied, 0) + 1;
                     
                     // The literal, including both quotes, is copied verbatim. Adding one to
                     // getEndOfString makes the closing quote part of it.
                     result.append(mFormulaText, toCopy, lastCopied);
                     toCopy = lastCopied;
                  }
                  else
                  {
                     //all the text up to string quote copied
                     break;
                  }
               }
               else
               {
                  //no string quote
                  result.append(
                        Util.replaceStringIgnoreCase(
                              mFormulaText.substring(toCopy, ++lastCopied), 
                              "&" + pOld + ";", 
                              "&" + pNew + ";"
                              )
                        );
                  // With no further literal, the rest of the text has been processed and the loop
                  // ends.
                  break;
               }
              
            }
            // Goes through the setter, so a petrified rule throws, and the changed flag is set
            // only if a name was actually replaced.
            setmFormulaText(result.toString());
         }
         catch (ParseException e)
         {
            //quotes are not equally distributed, do nothing - will result in parse exception
            return;
         }
      }
   }
   
   /**
    * Switches secondary column values between "labels" and database names in
    * the formula text.
    * 
    * @param pSourceType The type of reference that the formula currently holds.
    */
   public synchronized void switchSecondaryColumnLabelsAndDatabaseNames(
         @NotNull SelectionListSource.LookupTableSecondaryColumnDefinitionCache pCache, 
         @NotNull SecondaryColumnReferenceType pSourceType
         )
   {
      // Relies on the stored user columns having been set first. The setter applies petrification
      // and the changed flag.
      setmFormulaText(SecondaryValueHandler.replaceSecondaryColumnReferenceWithLabelOrDatabaseName(mFormulaText, mMyUserColumns, pSourceType, pCache));
   }
}
