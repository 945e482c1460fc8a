/*
 * Tree node for a merge-field reference that reports a string result type and is never constant,
 * but cannot itself be calculated.
 */
package com.mitevik.lui.parser;

import com.mitevik.lib.parser.CalculateException;
import com.mitevik.lib.parser.FormulaCalculationInfo;
import com.mitevik.lib.parser.FormulaNodeBase;
import com.mitevik.lib.parser.FormulaTree;
import com.mitevik.lib.parser.OperandNode;
import com.mitevik.lib.parser.ResultType;

public class MergeFieldNameNode extends OperandNode
   {
   public MergeFieldNameNode(final FormulaTree aTree, final FormulaNodeBase aParent, final int aTokenIndex, final int aEndTokenIndex)
      {
      super(aTree, aParent, aTokenIndex, aEndTokenIndex);
      }

   @Override
   protected Object calculateResult(FormulaCalculationInfo aCalculationInfo)
      throws CalculateException
      {
      // Calculating always throws, so a tree that contains this node can be inspected for types
      // but not evaluated.
      throw new UnsupportedOperationException();
      }

   @Override
   public Object getResultType()
      {
      return ResultType.STRING;
      }

   @Override
   public boolean isConstant()
      {
      // Returning false keeps callers from treating the reference as a fixed value.
      return false;
      }
   }
