/*
 * Formula parser that checks merge-field syntax without any header or column list: its one extra
 * handler turns each &NAME; reference into a merge-field name node, so names are not checked
 * against any list.
 */
package com.mitevik.lui.parser;

import com.mitevik.lib.parser.FormulaParser;
import com.mitevik.lib.parser.FormulaTree;
import com.mitevik.lib.parser.StandardQuoteStringProcessor;

public class MergeFieldSyntaxAwareFormulaParser extends FormulaParser
   {
   public MergeFieldSyntaxAwareFormulaParser()
      {
      // Passes true as the function-provider flag, the same flag the other parser takes as a
      // constructor argument.
      super(new LUIFunctionProvider(true), new StandardQuoteStringProcessor());
      addSequenceHandler(new MergeFieldSyntaxHandler());
      }

   @Override
   protected FormulaTree createTree(
      final int aTokenIndexOffset
      , final int aNumberOfTokens
      , final boolean aHasSyntaxError
      )
      {
      return new LUIFormulaTree(aTokenIndexOffset, aNumberOfTokens, aHasSyntaxError, null, null);
      }
   }
