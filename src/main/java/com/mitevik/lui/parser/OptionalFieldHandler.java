/*
 * Parses an optional-field token of the form "[&NAME; default]" inside a formula and records it on
 * the formula tree. handle first checks for '[' and locates the matching ']' through the shared
 * string processor. It then reads a field name up to ';' and a default that is a quoted string,
 * true/false, or a whole number. The node is attached with whichever of the headers or user
 * columns the constructor supplied, and parsing resumes just past the closing bracket.
 */
package com.mitevik.lui.parser;

import com.mitevik.lib.parser.FormulaTree;
import com.mitevik.lib.parser.ParseErrorReason;
import com.mitevik.lib.parser.ParseException;
import com.mitevik.lib.parser.SequenceHandler;
import com.mitevik.lib.parser.StringProcessor;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.recipients.model.it019.Headers;

public class OptionalFieldHandler implements SequenceHandler
   {
   /**
    * Only one of mHeaders and mUserColumns is set, depending on which constructor ran; handle
    * tests mHeaders for null to choose which one the new node receives.
    */
   private Headers mHeaders;
   private UserColumns mUserColumns;
   private StringProcessor mStringProcessor;

   public OptionalFieldHandler(Headers aHeaders, StringProcessor aStringProcessor)
      {
      mHeaders = aHeaders;
      mStringProcessor = aStringProcessor;
      }

   public OptionalFieldHandler(UserColumns aUserColumns, StringProcessor aStringProcessor)
      {
      mUserColumns = aUserColumns;
      mStringProcessor = aStringProcessor;
      }

   @Override
   public int handle(CharSequence aSequence, int aTokenIndex, FormulaTree aTree)
         throws ParseException
      {
      // Returning the index unchanged tells the caller that this handler consumed nothing at this
      // position.
      if (aSequence.charAt(aTokenIndex) != '[')
         return aTokenIndex;
      // The tree's offset is added to every reported error position, so positions refer to the
      // whole formula rather than to this sequence.
      final int offset = aTree.getmTokenIndexOffset();
      final int closingBraceIndex = SequenceHandler.getIndexOfMatchingClosingBrace(
            aSequence
            , aTokenIndex
            , offset
            , '['
            , ']'
            , mStringProcessor
            );
      if (closingBraceIndex == -1)
         throw new ParseException(LUIParseErrorReason.OPTIONAL_FIELD_TOKEN_NOT_PROPERLY_CLOSED, aTokenIndex + offset, -1);
            
      final int openingBraceIndex = aTokenIndex;
      final int tokenIndex = openingBraceIndex + 1;

      final String rawSnip = aSequence.subSequence(tokenIndex, closingBraceIndex).toString();
      final String snip = rawSnip.trim();
      // Number of characters trim removed from the front; adding it to tokenIndex turns an index
      // within snip back into a position in aSequence.
      final int leadingSpace = rawSnip.indexOf(snip);
      if (snip.isEmpty() || snip.charAt(0) != '&')
         throw new ParseException(ParseErrorReason.UNEXPECTED_CHAR, tokenIndex + offset, tokenIndex + 1 + offset);
            
      // parse field name
      int indexInSnip;
      for (indexInSnip = 1; indexInSnip < snip.length() && snip.charAt(indexInSnip) != ';'; indexInSnip++)
         {
         }
            
      // if indexInSnip has reached end of snip, throw a parse exception:
      if (indexInSnip >= snip.length())
         throw new ParseException(LUIParseErrorReason.FIELD_NAME_NOT_PROPERLY_CLOSED, tokenIndex + offset, -1);
            
      // Field names are stored uppercased, so "[&name;1]" and "[&NAME;1]" name the same field. For
      // "[&name; 5]" at index 0, snip is "&name; 5" with the semicolon at 5, so fieldName is
      // "NAME" and the default scan starts at 6.
      String fieldName = snip.substring(1, indexInSnip).toUpperCase();
      indexInSnip++; // past the semicolon

      // find default
      while (indexInSnip < snip.length() && Character.isWhitespace(snip.charAt(indexInSnip)))
         indexInSnip++;
      // just after the semicolon or whitespace, we must have the default value:
      if (indexInSnip >= snip.length())
         throw new ParseException(LUIParseErrorReason.DEFAULT_MISSING_IN_OPTIONAL_CONTEXT, openingBraceIndex + offset, closingBraceIndex+1 +offset);
      char startDefaultChar = snip.charAt(indexInSnip);

      Object defaultValue;
      if (startDefaultChar == '"')
         {
         // parse string
         int stringEnd = mStringProcessor.getEndOfString(snip, indexInSnip, tokenIndex);
         // A string default must close on the last character of the trimmed snip; any other text
         // after the closing quote is reported as an unexpected character.
         if (stringEnd != snip.length() - 1)
            {
            // error, no tokens allowed after the string.
            stringEnd++; // start at the next char
            while (Character.isWhitespace(snip.charAt(stringEnd)))
               stringEnd++;

            throw new ParseException(ParseErrorReason.UNEXPECTED_CHAR, tokenIndex+leadingSpace+stringEnd + offset, tokenIndex+leadingSpace+stringEnd+1 + offset);
            }
         defaultValue = mStringProcessor.getUnescapedString(snip, indexInSnip + 1, stringEnd);
         }
      else if ("true".equalsIgnoreCase(snip.substring(indexInSnip)))
         defaultValue = Boolean.TRUE;
      else if ("false".equalsIgnoreCase(snip.substring(indexInSnip)))
         defaultValue = Boolean.FALSE;
      else
         {
         // Any other default must be an optional leading minus followed only by digits; the first
         // character that is not a digit is reported as unexpected.
         int intEnd = indexInSnip;
         // check for negative number
         if (snip.charAt(indexInSnip) == '-') intEnd++; 
         boolean numericFound = false;
         for (;intEnd < snip.length(); intEnd++)
            {
            char ic = snip.charAt(intEnd);
            if (ic >= '0' && ic <= '9')
               numericFound = true;
            else
               {
               if (numericFound)
                  {
                  if (Character.isWhitespace(ic))
                     intEnd++;
                  while (Character.isWhitespace(snip.charAt(intEnd)))
                     intEnd++;
                  throw new ParseException(ParseErrorReason.UNEXPECTED_CHAR, tokenIndex+leadingSpace+intEnd + offset, tokenIndex+leadingSpace+intEnd+1 + offset);
                  }
               else
                  throw new ParseException(ParseErrorReason.UNEXPECTED_CHAR, tokenIndex+leadingSpace+intEnd + offset, tokenIndex+leadingSpace+intEnd+1 + offset);
               }
            }
         // the whole int string was just numbers:
         try
            {
            // A lone "-" or digits beyond the range of long pass the scan but make Long.valueOf
            // throw, and then the span from the default's start to its end is reported.
            defaultValue = Long.valueOf(snip.substring(indexInSnip));
            }
         catch (NumberFormatException e)
            {
            throw new ParseException(ParseErrorReason.UNEXPECTED_CHAR, tokenIndex+leadingSpace+indexInSnip + offset, tokenIndex+leadingSpace+intEnd + offset);
            }
         }

      if (mHeaders != null)
         ((LUIFormulaTree)aTree).addOptionalFieldNode(fieldName, defaultValue, mHeaders, tokenIndex, closingBraceIndex);
      else
         ((LUIFormulaTree)aTree).addOptionalFieldNode(fieldName, defaultValue, mUserColumns, tokenIndex, closingBraceIndex);
      // For "[&name; 5]" at index 0 the closing bracket is at 9, so parsing continues at 10.
      return closingBraceIndex + 1;
      }
   }
