/*
 * Defines the checked exceptions an attribute-list parser reports: one abstract base and five
 * concrete kinds, for a missing opening quote, missing closing quote, missing equals sign, a
 * repeated attribute and a missing value. Each exception carries a ParseErrorDetails, so a handler
 * that catches only the base type can still report the parsed text and where parsing stood.
 */
package com.mitevik.lib.util;

import org.jetbrains.annotations.NotNull;

public abstract class AttributeParseUtil
{
    public abstract static class ParseException extends Exception
    {
        @NotNull
        public final ParseErrorDetails mErrorDetails;

        protected ParseException(@NotNull ParseErrorDetails errorDetails)
        {
            mErrorDetails = errorDetails;
        }
    }

    public static class OpeningQuoteMissingException extends ParseException
    {
        public OpeningQuoteMissingException(ParseErrorDetails errorDetails)
        {
            super(errorDetails);
        }
    }

    public static class ClosingQuoteMissingException extends ParseException
    {
        public ClosingQuoteMissingException(ParseErrorDetails errorDetails)
        {
            super(errorDetails);
        }
    }

    public static class EqualsSignMissingException extends ParseException
    {
        public EqualsSignMissingException(ParseErrorDetails errorDetails)
        {
            super(errorDetails);
        }
    }

    public static class DuplicateAttributeException extends ParseException
    {
        public DuplicateAttributeException(ParseErrorDetails errorDetails)
        {
            super(errorDetails);
        }
    }

    public static class MissingValueException extends ParseException
    {
        public MissingValueException(ParseErrorDetails errorDetails)
        {
            super(errorDetails);
        }
    }

    /**
     * Immutable record of a failure: the full attribute list text plus a start index and a current
     * index into it, all final and set once by the constructor.
     */
    public static class ParseErrorDetails
    {
        public final String mAttributeList;
        public final int mStartIndex;
        public final int mCurrentIndex;

        public ParseErrorDetails(String attributeList, int startIndex, int currentIndex)
        {
            mAttributeList = attributeList;
            mStartIndex = startIndex;
            mCurrentIndex = currentIndex;
        }
    }
}
