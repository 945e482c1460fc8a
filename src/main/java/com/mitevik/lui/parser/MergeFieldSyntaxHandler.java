/*
 * Recognises a merge-field reference written as an ampersand, a name and a semicolon, and adds a
 * name node for it to the tree.
 */
package com.mitevik.lui.parser;

import com.mitevik.lib.parser.FormulaTree;
import com.mitevik.lib.parser.ParseException;
import com.mitevik.lib.parser.SequenceHandler;

public class MergeFieldSyntaxHandler implements SequenceHandler
   {
   @Override
   public int handle(CharSequence aSequence, int aTokenIndex, FormulaTree aTree)
         throws ParseException
      {
      // For any other character the index is returned unchanged and nothing is added.
      if (aSequence.charAt(aTokenIndex) == '&')
         {
         final int start = aTokenIndex;
         aTokenIndex++;
         while (aTokenIndex < aSequence.length() && aSequence.charAt(aTokenIndex) != ';')
            aTokenIndex++;
            
          // if aTokenIndex has reached end of aSequence, throw a parse exception:
         if (aTokenIndex >= aSequence.length())
            throw new ParseException(LUIParseErrorReason.FIELD_NAME_NOT_PROPERLY_CLOSED, start, -1);
            
         // For "&first;" at index 0, the loop stops on the semicolon at 6, the name becomes FIRST
         // (upper-cased, not trimmed), the index moves to 7 just past the semicolon, and the node
         // spans 0 to 7.
         final String fieldName = aSequence.subSequence(start + 1, aTokenIndex).toString().toUpperCase();
         aTokenIndex++;
            
         ((LUIFormulaTree)aTree).addMergeFieldNameNode(fieldName, start, aTokenIndex);
         }
      return aTokenIndex;
      }
   }
