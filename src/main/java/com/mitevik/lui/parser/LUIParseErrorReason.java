/*
 * Lists the parse error reasons specific to merge-field formulas and routes a caught
 * ParseException to one callback per reason. An implementer supplies a handle method for each
 * reason. handleError compares the exception's reason with each constant in turn and passes on the
 * exception's start and end character indexes. Any reason not listed here, such as the generic
 * unexpected-character reason that the optional-field handler throws, falls through to the
 * inherited ParseErrorReason handling. The sequence handlers in this package throw these
 * constants, sometimes with an end index of -1 when only the start of the bad text is known.
 */
package com.mitevik.lui.parser;

import com.mitevik.lib.parser.ParseErrorReason;
import com.mitevik.lib.parser.ParseException;

/**
 * Extending the generic reason interface lets one implementing object answer both the generic
 * reasons and these field-related ones through a single handleError call.
 */
public interface LUIParseErrorReason extends ParseErrorReason
   {
   /**
    * Each constant is its own instance and handleError matches by reference, so a thrower must use
    * these exact objects; a separately constructed Reason with the same text would not be
    * recognised here.
    */
   public static final Reason UNEXPECTED_FIELD_NAME_TOKEN = new Reason("unexpected field name token");
   public static final Reason UNEXPECTED_OPTIONAL_FIELD_TOKEN = new Reason("unexpected optional field token");
   public static final Reason UNEXPECTED_TARGET_GROUP_PARAMETER_TOKEN = new Reason("unexpected target group parameter token");
   public static final Reason FIELD_DOES_NOT_EXIST = new Reason("field does not exist");
   /**
    * Both the merge-field syntax handler and the optional-field handler throw this when no
    * semicolon ends the field name, and they pass an end index of -1.
    */
   public static final Reason FIELD_NAME_NOT_PROPERLY_CLOSED = new Reason("field name not properly closed");
   public static final Reason TARGET_GROUP_PARAMETER_NOT_PROPERLY_CLOSED = new Reason("target group parameter not properly closed");
   public static final Reason UNSUPPORTED_FIELD_TYPE = new Reason("field of unsupported type used in formula");
   public static final Reason OPTIONAL_TEXT_FIELD_NOT_ALLOWED = new Reason("optional text field not allowed");
   public static final Reason OPTIONAL_NUMBER_FIELD_NOT_ALLOWED = new Reason("optional number field not allowed");
   /**
    * The optional-field handler throws this with the span from the opening bracket to just past
    * the closing bracket, so both indexes are real positions for this reason.
    */
   public static final Reason DEFAULT_MISSING_IN_OPTIONAL_CONTEXT = new Reason("default missing in optional context");
   public static final Reason MANDATORY_FIELD_NOT_ALLOWED_IN_OPTIONAL_CONTEXT = new Reason("mandatory field not allowed in optional context");
   public static final Reason WRONG_DEFAULT_TYPE_IN_OPTIONAL_CONTEXT = new Reason("wrong default type in optional context");
   /**
    * The optional-field handler throws this with the opening bracket's position and an end of -1
    * when no matching closing bracket is found.
    */
   public static final Reason OPTIONAL_FIELD_TOKEN_NOT_PROPERLY_CLOSED = new Reason("Optional field token not properly closed");
   public static final Reason FORMULA_WITH_FIELDS_NOT_SUPPORTED_FOR_RECIPIENT_TYPE = new Reason("formula with fields not supported for recipient type");
   public static final Reason INVALID_MERGE_FIELD_NAME = new Reason("invalid merge field name");
   public static final Reason FIELD_MUST_BE_SINGLE_SELECT_OR_MULTIPLE_SELECT = new Reason("field must be single select or multiple select");
   public static final Reason SECONDARY_COLUMN_DOES_NOT_EXIST = new Reason("secondary column does not exist");
   public static final Reason SUBSTIME_FUNCTION_NOT_SUPPORTED_IN_DERIVATION_RULE = new Reason("substimemillis not supported in derivation rule");

   /**
    * Each handler receives the character span of the offending text. The end index can be -1, as
    * when a field name or optional token was never closed, so implementations must not treat it as
    * a valid position. handleError hands the returned object back to its caller unchanged.
    */
   public Object handleInvalidMergeFieldName(int aErrorStartIndex, int aErrorEndIndex);
   public Object handleFieldMustBeSingleSelectOrMultipleSelect(int aErrorStartIndex, int aErrorEndIndex);
   public Object handleSecondaryColumnDoesNotExist(int aErrorStartIndex, int aErrorEndIndex);
   public Object handleUnexpectedFieldNameToken(int aErrorStartIndex, int aErrorEndIndex);
   public Object handleUnexpectedOptionalFieldToken(int aErrorStartIndex, int aErrorEndIndex);
   public Object handleUnexpectedTargetGroupParameterToken(int aErrorStartIndex, int aErrorEndIndex);
   public Object handleFieldDoesNotExist(int aErrorStartIndex, int aErrorEndIndex);
   public Object handleFieldNameNotProperlyClosed(int aErrorStartIndex, int aErrorEndIndex);
   public Object handleTargetGroupParameterNotProperlyClosed(int aErrorStartIndex, int aErrorEndIndex);
   public Object handleUnsupportedFieldType(int aErrorStartIndex, int aErrorEndIndex);
   public Object handleOptionalTextFieldNotAllowed(int aErrorStartIndex, int aErrorEndIndex);
   public Object handleOptionalNumberFieldNotAllowed(int aErrorStartIndex, int aErrorEndIndex);
   public Object handleDefaultMissingInOptionalContext(int aErrorStartIndex, int aErrorEndIndex);
   public Object handleMandatoryFieldNotAllowedInOptionalContext(int aErrorStartIndex, int aErrorEndIndex);
   public Object handleWrongDefaultTypeInOptionalContext(int aErrorStartIndex, int aErrorEndIndex);
   public Object handleOptionalFieldTokenNotProperlyClosed(int aErrorStartIndex, int aErrorEndIndex);
   /**
    * The method name says ByRecipientType while the constant says ForRecipientType; the dispatch
    * below maps the one to the other.
    */
   public Object handleFormulaWithFieldsNotSupportedByRecipientType(int aErrorStartIndex, int aErrorEndIndex);
   public Object handleSubstimeFunctionNotSupportedInDerivationRule(int aErrorStartIndex, int aErrorEndIndex);

   /**
    * Returns whatever the matching handler returns. The order of the chain does not matter because
    * every constant is a distinct object, so at most one branch can match.
    */
   default public Object handleError(ParseException aThrownException)
      {
      // This is an identity comparison rather than equals, so a reason that merely carries equal
      // text does not match. For example, an exception thrown with FIELD_NAME_NOT_PROPERLY_CLOSED,
      // start 4 and end -1 ends up as handleFieldNameNotProperlyClosed(4, -1).
      if (aThrownException.mReason == UNEXPECTED_FIELD_NAME_TOKEN)
         return handleUnexpectedFieldNameToken(aThrownException.mErrorStartIndex, aThrownException.mErrorEndIndex);
      else if (aThrownException.mReason == UNEXPECTED_OPTIONAL_FIELD_TOKEN)
         return handleUnexpectedOptionalFieldToken(aThrownException.mErrorStartIndex, aThrownException.mErrorEndIndex);
      else if (aThrownException.mReason == UNEXPECTED_TARGET_GROUP_PARAMETER_TOKEN)
         return handleUnexpectedTargetGroupParameterToken(aThrownException.mErrorStartIndex, aThrownException.mErrorEndIndex);
      else if (aThrownException.mReason == FIELD_DOES_NOT_EXIST)
         return handleFieldDoesNotExist(aThrownException.mErrorStartIndex, aThrownException.mErrorEndIndex);
      else if (aThrownException.mReason == FIELD_NAME_NOT_PROPERLY_CLOSED)
         return handleFieldNameNotProperlyClosed(aThrownException.mErrorStartIndex, aThrownException.mErrorEndIndex);
      else if (aThrownException.mReason == TARGET_GROUP_PARAMETER_NOT_PROPERLY_CLOSED)
         return handleTargetGroupParameterNotProperlyClosed(aThrownException.mErrorStartIndex, aThrownException.mErrorEndIndex);
      else if (aThrownException.mReason == UNSUPPORTED_FIELD_TYPE)
         return handleUnsupportedFieldType(aThrownException.mErrorStartIndex, aThrownException.mErrorEndIndex);
      else if (aThrownException.mReason == OPTIONAL_TEXT_FIELD_NOT_ALLOWED)
         return handleOptionalTextFieldNotAllowed(aThrownException.mErrorStartIndex, aThrownException.mErrorEndIndex);
      else if (aThrownException.mReason == OPTIONAL_NUMBER_FIELD_NOT_ALLOWED)
         return handleOptionalNumberFieldNotAllowed(aThrownException.mErrorStartIndex, aThrownException.mErrorEndIndex);
      else if (aThrownException.mReason == DEFAULT_MISSING_IN_OPTIONAL_CONTEXT)
         return handleDefaultMissingInOptionalContext(aThrownException.mErrorStartIndex, aThrownException.mErrorEndIndex);
      else if (aThrownException.mReason == MANDATORY_FIELD_NOT_ALLOWED_IN_OPTIONAL_CONTEXT)
         return handleMandatoryFieldNotAllowedInOptionalContext(aThrownException.mErrorStartIndex, aThrownException.mErrorEndIndex);
      else if (aThrownException.mReason == WRONG_DEFAULT_TYPE_IN_OPTIONAL_CONTEXT)
         return handleWrongDefaultTypeInOptionalContext(aThrownException.mErrorStartIndex, aThrownException.mErrorEndIndex);
      else if (aThrownException.mReason == OPTIONAL_FIELD_TOKEN_NOT_PROPERLY_CLOSED)
         return handleOptionalFieldTokenNotProperlyClosed(aThrownException.mErrorStartIndex, aThrownException.mErrorEndIndex);
      else if (aThrownException.mReason == FORMULA_WITH_FIELDS_NOT_SUPPORTED_FOR_RECIPIENT_TYPE)
         return handleFormulaWithFieldsNotSupportedByRecipientType(aThrownException.mErrorStartIndex, aThrownException.mErrorEndIndex);
      else if (aThrownException.mReason == INVALID_MERGE_FIELD_NAME)
         return handleInvalidMergeFieldName(aThrownException.mErrorStartIndex, aThrownException.mErrorEndIndex);
      else if (aThrownException.mReason == FIELD_MUST_BE_SINGLE_SELECT_OR_MULTIPLE_SELECT)
         return handleFieldMustBeSingleSelectOrMultipleSelect(aThrownException.mErrorStartIndex, aThrownException.mErrorEndIndex);
      else if (aThrownException.mReason == SECONDARY_COLUMN_DOES_NOT_EXIST)
         return handleSecondaryColumnDoesNotExist(aThrownException.mErrorStartIndex, aThrownException.mErrorEndIndex);
      else if (aThrownException.mReason == SUBSTIME_FUNCTION_NOT_SUPPORTED_IN_DERIVATION_RULE)
         return handleSubstimeFunctionNotSupportedInDerivationRule(aThrownException.mErrorStartIndex, aThrownException.mErrorEndIndex);
      else
         return ParseErrorReason.super.handleError(aThrownException);
      }
   }
