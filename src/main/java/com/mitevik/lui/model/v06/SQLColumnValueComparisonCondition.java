/*
 * Turns a column comparison condition into an SQL WHERE fragment for the main database plugin. The
 * public overloads are synchronized and fill in defaults before calling the protected builder. The
 * builder picks a shape for each comparison operator: a plain comparison, a null test, a LIKE
 * pattern or an inclusive range. Operand text is re-encoded, its quote characters are escaped and
 * the plugin then escapes it, while LONG and SINGLE values become unquoted numeric literals.
 */
package com.mitevik.lui.model.v06;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;

public abstract class SQLColumnValueComparisonCondition extends ColumnValueComparisonConditionBase
{
	private static final long serialVersionUID = 9045966522202000937L;

	// ************************************************
	// * Constructors
	// ************************************************
	/**
	 * For sub-classes only.
	 */
	protected SQLColumnValueComparisonCondition(Type p_type)
	{
		super(p_type);
	}

	/**
	 * copy constructor
	 */
	protected SQLColumnValueComparisonCondition(SQLColumnValueComparisonCondition to)
	{
		super(to);
	}

	@Override
	public SQLColumnValueComparisonCondition clone()
	{
		throw new UnsupportedOperationException();
	}

	public synchronized String getSQLClause(String p_fullQualifiedColumnName, String p_textEncoding)
	{
		// Uses no upper-case conversion, "GMT" as the client time zone, and treats the clause as a
		// filter condition.
		return getSQLClause(p_fullQualifiedColumnName, p_textEncoding, false, "GMT", true);
	}

	public synchronized String getSQLClause(String p_fullQualifiedColumnName, String p_textEncoding, String p_clientTimeZone,
		boolean p_isFilterCondition)
	{
		return (getSQLClause(p_fullQualifiedColumnName, p_textEncoding, false, p_clientTimeZone, p_isFilterCondition));
	}

	public synchronized String getSQLClause(String p_fullQualifiedColumnName, String p_textEncoding, boolean bUpperCaseConvert,
		String p_clientTimeZone, boolean p_isFilterCondition)
	{
		// The text encoding goes in the fourth position, which the builder uses as the charset for
		// re-encoding operands. The quote character and the plugin come from the main database
		// plugin.
		return (getSQLClause(bUpperCaseConvert, p_fullQualifiedColumnName, LUIMain.getMainDBPlugin().getQuote(), p_textEncoding,
				LUIMain.getMainDBPlugin(), p_clientTimeZone, p_isFilterCondition));
	}

	protected String getSQLClause(boolean p_bUppercaseConversion, String p_fullQualifiedColumnName, char quote, String p_selectionTimeZone,
		SystemDatabasePlugin dbPlugin, String p_clientTimeZone, boolean p_isFilterCondition)
	{
		switch (mComparisonOperator)
		{
			case EQUAL:
				// A null or empty operand turns EQUAL into a null test; for example, column T.A
				// yields "T.A is null".
				if (mComparisonOperand != null && mComparisonOperand.isEmpty() == false) // Else compare with null
				{
					return getSQL(mDataType, p_fullQualifiedColumnName, mComparisonOperator, mComparisonOperand, quote, p_selectionTimeZone,
						p_bUppercaseConversion, dbPlugin);
				}
				else
				{
					return p_fullQualifiedColumnName + " is null";
				}
			case LESS:
			case LESS_OR_EQUAL:
				// LESS variants compare against the upper boundary operand and GREATER variants
				// against the lower boundary operand, not the main comparison operand.
				return getSQL(mDataType, p_fullQualifiedColumnName, mComparisonOperator, mUpperBoundaryOperand, quote, p_selectionTimeZone,
					p_bUppercaseConversion, dbPlugin);
			case GREATER:
			case GREATER_OR_EQUAL:
				return getSQL(mDataType, p_fullQualifiedColumnName, mComparisonOperator, mLowerBoundaryOperand, quote, p_selectionTimeZone,
					p_bUppercaseConversion, dbPlugin);
			case NOT_EQUAL:
				// In SQL a comparison with NULL is never true, so rows with a null column are
				// added explicitly to keep them in the not-equal result. An empty operand instead
				// selects every non-null row.
				if (mComparisonOperand != null && mComparisonOperand.isEmpty() == false) // Else compare with not null
				{
					return "("
						+ getSQL(mDataType, p_fullQualifiedColumnName, mComparisonOperator, mComparisonOperand, quote, p_selectionTimeZone,
							p_bUppercaseConversion, dbPlugin)
						+ " or " + p_fullQualifiedColumnName + " is null" + ")";
				}
				else
				{
					return p_fullQualifiedColumnName + " is not null";
				}
			case STARTS_WITH:
				// The LIKE branches escape quotes first, then pass the text to the plugin's
				// pattern escaping with true. They place % after, before or on both sides of the
				// operand, and the plugin's LIKE escape suffix follows the closing quote.
				return p_fullQualifiedColumnName + " LIKE " + quote
					+ dbPlugin.escapeSearchPatternString(convertSearchPatternToISO1AndEscapeQuotes(
							(p_bUppercaseConversion ? mComparisonOperand.toUpperCase() : mComparisonOperand), p_selectionTimeZone), true) + "%"
					+ quote + dbPlugin.getEscapeWithBackslashStringForLIKE();
			case ENDS_WITH:
				return p_fullQualifiedColumnName + " LIKE " + quote + "%"
					+ dbPlugin.escapeSearchPatternString(convertSearchPatternToISO1AndEscapeQuotes(
							(p_bUppercaseConversion ? mComparisonOperand.toUpperCase() : mComparisonOperand), p_selectionTimeZone), true) + quote
					+ dbPlugin.getEscapeWithBackslashStringForLIKE();
			case CONTAINS:
				return p_fullQualifiedColumnName + " LIKE " + quote + "%"
					+ dbPlugin.escapeSearchPatternString(convertSearchPatternToISO1AndEscapeQuotes(
							(p_bUppercaseConversion ? mComparisonOperand.toUpperCase() : mComparisonOperand), p_selectionTimeZone), true) + "%"
					+ quote + dbPlugin.getEscapeWithBackslashStringForLIKE();
			case BETWEEN:
				// Both bounds are inclusive: the upper with LESS_OR_EQUAL and the lower with
				// GREATER_OR_EQUAL, joined by AND.
				return getSQL(mDataType, p_fullQualifiedColumnName, ComparisonOperator.LESS_OR_EQUAL, mUpperBoundaryOperand, quote,
					p_selectionTimeZone, p_bUppercaseConversion, dbPlugin)
					+ " AND "
					+ getSQL(mDataType, p_fullQualifiedColumnName, ComparisonOperator.GREATER_OR_EQUAL, mLowerBoundaryOperand, quote,
						p_selectionTimeZone, p_bUppercaseConversion, dbPlugin);
			default:
			{
				throw new Error("Invalid / unsupported operator: " + mComparisonOperator);
			}
		}
	}

	/**
	 * converts a search pattern to ISO8859_1 if needed and escape any quotes inside the criterion
	 */
	private String convertSearchPatternToISO1AndEscapeQuotes(String p_criteria, String textEncoding)
	{
		try
		{
			// Encodes the text with the given charset and reads the bytes back as ISO8859_1, one
			// character per byte. Each quote character is then replaced with the plugin's escaped
			// quote.
			StringBuilder whereClause = new StringBuilder(new String(p_criteria.getBytes(textEncoding), "ISO8859_1"));
			SystemDatabasePlugin dbPlugin = LUIMain.getMainDBPlugin();
			Util.replaceStringBuilder(whereClause, dbPlugin.getQuote() + "", dbPlugin.getEscapedQuote());
			return (whereClause.toString());
		}
		catch (UnsupportedEncodingException eIgnored)
		// That should never happen
		{
			// An unknown charset name is raised as an Error rather than a checked exception.
			throw new Error(eIgnored);
		}
	}

	/**
	 * Returns the SQL comparison of the expression with the criterion value;
	 * values of types other than LONG and SINGLE are quoted.
	 */
	private String getSQL(Type p_expressionType, String p_expression, ComparisonOperator p_operator, String p_criterionValue, char quote,
		String p_selectionTimeZone, boolean p_isUpperCase, SystemDatabasePlugin dbPlugin)
	{
		// Numeric types skip quoting and escaping, so the operand must parse as a decimal number.
		if (p_expressionType == Type.LONG || p_expressionType == Type.SINGLE)
		{
			return p_expression + p_operator.mSQLOperator + toNumericLiteral(p_criterionValue);
		}
		else // all other types are compared as quoted strings
		{
			// Plain comparisons pass false to the plugin's escaping, where the LIKE branches pass
			// true.
			String criteria = dbPlugin.escapeSearchPatternString(
					convertSearchPatternToISO1AndEscapeQuotes((p_isUpperCase ? p_criterionValue.toUpperCase() : p_criterionValue),
						p_selectionTimeZone), false);
			return (p_expression + p_operator.mSQLOperator + quote + criteria + quote);
		}
	}

	/**
	 * Returns the criterion value as a plain numeric SQL literal.
	 */
	private static String toNumericLiteral(String p_criterionValue)
	{
		if (p_criterionValue == null)
			return "null";
		// Trims surrounding whitespace and expands scientific notation; for example, " 1E+3 "
		// becomes "1000". A null value becomes the SQL keyword null, and text that is not a number
		// throws NumberFormatException.
		return new BigDecimal(p_criterionValue.trim()).toPlainString();
	}
}
