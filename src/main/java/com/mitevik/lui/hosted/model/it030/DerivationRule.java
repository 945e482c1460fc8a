package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.parser.DerivedFieldCalculationInfo;

import java.util.Iterator;
import java.util.Stack;

import org.apache.struts.action.ActionError;

public abstract class DerivationRule extends PetrifiableModelBean
{
   private static final long serialVersionUID = -8304743209806669981L;

   /**
    * This exception is thrown when an invalid result type is supplied.
    * 
    */
   public static class InvalidResultTypeException extends Exception
   {
   }
   
   /**
    * Carries the detected cycle as text in mReferenceChain.
    */
   public static class CircularReferenceException extends Exception
   {
      public final String mReferenceChain;
      
      public CircularReferenceException(
            String pLastReference,
            Stack<String> pReferences
            )
      {
         // The chain starts at the first occurrence of pLastReference on the stack and ends with
         // it again. For a stack a, b, c and last reference b, the text is "b -> c -> b".
         // pLastReference has to be on the stack, since indexOf returns -1 otherwise and
         // elementAt(-1) throws.
         StringBuilder builder = new StringBuilder();
         int i = pReferences.indexOf(pLastReference);
         for (; i < pReferences.size(); i++)
         {
            builder.append(pReferences.elementAt(i) + " -> ");
         }
         builder.append(pLastReference);
         mReferenceChain = builder.toString();
      }
   }

   /**
    * Returns the result type if this {@link DerivationRule} definition is complete.
    * <code>null</code> is returned if the definition is not complete.
    * 
    * @throws InternalServerException 
    */
   public abstract UserColumnDataType getResultDataType() throws InternalServerException;
   
   /**
    * Returns the referenced derived user columns. The result is undefined if the {@link DerivationRule}
    * is invalid.
    * 
    * @return An iterator or <code>null</code> if the definition is not complete.
    * @throws InternalServerException 
    */
   public abstract Iterator<UserColumnDefinition> getReferencedDerivedUserColumns() throws InternalServerException;
   
   /**
    * Returns the names of the referenced user columns. The result is undefined if the {@link DerivationRule}
    * is invalid.
    * 
    * @return An iterator or <code>null</code> if the definition is not complete.
    * @throws InternalServerException 
    */
   public abstract Iterator<String> getNamesOfReferencedUserColumns() throws InternalServerException;
   
   /**
    * Returns true if the supplied user column name is referenced by this {@link DerivationRule}.
    * 
    * @param pFieldName
    * @throws InternalServerException 
    */
   public synchronized boolean isFieldReferenced(
         @NotNull String pFieldName
         ) throws InternalServerException
   {
      // An incomplete rule yields no iterator and therefore references nothing. The match is
      // case-sensitive through String.equals.
      Iterator<String> it = getNamesOfReferencedUserColumns();
      if (it == null)
      {
         return false;
      }
      for (; it.hasNext(); )
      {
         String userColumn = it.next();
         if (pFieldName.equals(userColumn))
         {
            return true;
         }
      }
      return false;
   }
   
   /**
    * Whether this rule was modified.
    */
   private boolean mChanged;
   
   /**
    * Only records the flag and does not check petrification.
    */
   public synchronized void setChanged(
         boolean pChanged
         )
   {
      mChanged = pChanged;
   }
   
   public synchronized boolean isChanged()
   {
      return mChanged;
   }
   
   /**
    * Checks the completeness of this {@link DerivationRule}.
    * @return <code>true</code> if the {@link DerivationRule} is complete.
    */
   public abstract boolean isComplete();
   
   
   /**
    * Validates this {@link DerivationRule}. Returns the error if there is
    * any error.
    * <br><br>
    * Also initializes the result field, if possible.
    *  
    * @param pMyUserColumns 
    * @param pMyFieldName The name of the field being validated.
    * @param pCacheScope cache scope. 
    * @throws InternalServerException 
    */
   public abstract ActionError validateAndInit(
         @NotNull UserColumns pMyUserColumns, 
         @NotNull String pMyFieldName, 
         @NotNull CacheScope pCacheScope
         ) throws InternalServerException;
   
   /**
    * Sets the {@link UserColumns}.
    * 
    * @param pUserColumns
    */
   public abstract void setUserColumns(
         UserColumns pUserColumns
         );
   
   /**
    * Returns the calculated result. 
    * 
    * @param pDerivedFieldCalculationInfo calculation info for derived field evaluation 
    * @throws InternalServerException 
    */
   public abstract Object getResult(
         DerivedFieldCalculationInfo pDerivedFieldCalculationInfo
         ) throws InternalServerException;
   
   /**
    * Replaces the value of a fieldName once it is modified
    * 
    * @param pOld Field to be replaced
    * @param pNew New field name to replace Old field name with
    */
   public abstract void replaceFieldName(
      @NotNull String pOld, @NotNull String pNew
      );
   
}
