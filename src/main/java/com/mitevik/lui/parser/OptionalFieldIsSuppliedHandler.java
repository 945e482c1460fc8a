/*
 * Parses a call of the IsSupplied function whose argument is a merge field and adds an is-supplied
 * node for that field to the tree. The base class parses the function name and the field argument.
 * This handler only decides where parsing resumes and which node variant to add, depending on
 * whether it was built with headers or with user columns.
 */
package com.mitevik.lui.parser;

import com.mitevik.lib.parser.FormulaTree;
import com.mitevik.lib.parser.ParseException;
import com.mitevik.lib.parser.StringProcessor;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.recipients.model.it019.Headers;

public class OptionalFieldIsSuppliedHandler extends SpecialFunctionWithMergeFieldArgumentHandlerBase
   {
   // at most one of mHeaders and mUserColumns can be non-null
   @Nullable private Headers mHeaders;
   @Nullable private UserColumns mUserColumns;
   /**
    * Always false with headers; the user-column constructor takes it from the caller.
    */
   private boolean mAllowMultiSelectFields;
   
   public static final String FUNCTION_NAME = "IsSupplied";
   
   public OptionalFieldIsSuppliedHandler(
      @Nullable final Headers aHeaders
      ,@NotNull final StringProcessor aStringProcessor
      )
      {
      super(aStringProcessor);
      mHeaders = aHeaders;
      mAllowMultiSelectFields = false;
      }

   public OptionalFieldIsSuppliedHandler(
      @Nullable final UserColumns aUserColumns
      ,@NotNull final StringProcessor aStringProcessor
      ,final boolean aAllowMultiSelectFields
      )
      {
      super(aStringProcessor);
      mUserColumns = aUserColumns;
      mAllowMultiSelectFields = aAllowMultiSelectFields;
      }

   @Override
   public int handle(@NotNull final CharSequence aSequence, final int aTokenIndex, @NotNull FormulaTree aTree)
      throws ParseException
      {
      int tokenIndex = aTokenIndex;
      // Only a letter can start the function name, so for any other character the index is
      // returned untouched without calling the base class.
      if (Character.isLetter(aSequence.charAt(tokenIndex)))
         {
         final ZFunctionAndMergeFieldInfo info = parseFunctionAndMergeFieldInfo(FUNCTION_NAME, aSequence, tokenIndex, aTree);
         if (info == null)
            {
            // no function and field found, return:
            return tokenIndex;
            }
         
         // The node's span runs from the start reported by the base class to just past ')', and
         // parsing resumes at that same position.
         tokenIndex = info.mClosingParenthesisIndex + 1; // skip the closing parenthesis
         if (mHeaders != null)
            {
            ((LUIFormulaTree)aTree).addOptionalFieldIsSuppliedNode(info.mFieldName, mHeaders, info.mStartIndex, tokenIndex);
            }
         else
            {
            ((LUIFormulaTree)aTree).addOptionalFieldIsSuppliedNode(info.mFieldName, mUserColumns, info.mStartIndex, tokenIndex, mAllowMultiSelectFields); 
            }
         }
      return tokenIndex;
      }
   }
