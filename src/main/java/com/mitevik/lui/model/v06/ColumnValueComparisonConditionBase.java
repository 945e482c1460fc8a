package com.mitevik.lui.model.v06;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup;
import com.mitevik.lui.model.it019.CacheScope;

import java.io.Serializable;
import java.util.ResourceBundle;

/**
 * Base class for defining conditions comparing recipient data with certain values.
 */
public abstract class ColumnValueComparisonConditionBase implements ValueRangeComparisonCondition, Serializable {
	/**
	 * Changing this value stops earlier serialized instances from being deserialized.
	 */
	private static final long serialVersionUID = 8343801769311301372L;

	/**
	 * Defines the data types of recipient data.
	 */
	public enum Type {
		/**
		 * recipient data / column content is of type <code>BOOLEAN</code>.
		 */
		BOOLEAN,
		/**
		 * recipient data / column content is of type <code>LONG</code>.
		 */
		LONG,
		/**
		 * recipient data / column content is of type <code>STRING</code>.
		 */
		STRING,
		/**
		 * recipient data / column content is of type <code>SINGLE</code>.
		 */
		SINGLE,
		/**
		 * recipient data / column content is of type <code>MULTI</code>.
		 */
		MULTI,
		
		/**
		 * recipient data / column content is of type <code>DAY_OR_TIME_IN_MINUTES</code>.
		 */
		DAY_OR_TIME_IN_MINUTES,
		
		/**
		 * recipient data / column content is of type <code>TRACKING_PERMISSION</code>.
		 * <br>Treated as boolean by {@link #isBoolean()}.
		 */
		TRACKING_PERMISSION;
		
		/**
		 * is this type {@link Type#BOOLEAN} or {@link Type#TRACKING_PERMISSION}?
		 */
		public boolean isBoolean() {
			return this == BOOLEAN || this == TRACKING_PERMISSION;
		}
	}

	/**
	 * The data type of the recipient data.
	 */
	public final Type mDataType;

	/**
	 * The operator used for comparison of the recipient data with a certain value or a range between two values.
	 */
	protected ComparisonOperator mComparisonOperator;
	/**
	 * The value and pattern that is used for COMPARISON/FILTERING.
	 */
	protected String mComparisonOperand;
	/**
	 * The value and pattern that is used for FOR DISPLAY ONLY.
	 */
	protected String mComparisonOperandForDisplay;
	/**
	 * The value and pattern of the lower boundary of a range that is used for COMPARISON/FILTERING.
	 */
	protected String mLowerBoundaryOperand;
	/**
	 * The value and pattern of the lower boundary of a range that is used for FOR DISPLAY ONLY.
	 */
	protected String mLowerBoundaryOperandForDisplay;
	/**
	 * The value and pattern of the upper boundary of a range that is used for COMPARISON/FILTERING.
	 */
	protected String mUpperBoundaryOperand;
	/**
	 * The value and pattern of the upper boundary of a range that is used for FOR DISPLAY ONLY.
	 */
	protected String mUpperBoundaryOperandForDisplay;

	/**
	 * Sole constructor.
	 * @param pDataType data type of the recipient data
	 */
	protected ColumnValueComparisonConditionBase(Type pDataType) {
		// mDataType is final, so a condition's type cannot change after construction. The copy
		// constructor also goes through here.
		mDataType = pDataType;
	}

	/**
	 * Copies the object state from an already existing instance.
	 * @param pTemplate the object to be copied
	 */
	protected ColumnValueComparisonConditionBase(ColumnValueComparisonConditionBase pTemplate) {
		// The copied fields are Strings and an enum, which are immutable, so the copy shares no
		// mutable state with the template. A new field must also be copied here, or clone() will
		// lose it.
		this (pTemplate.mDataType);
		mComparisonOperator = pTemplate.mComparisonOperator;
		mComparisonOperand = pTemplate.mComparisonOperand;
		mComparisonOperandForDisplay = pTemplate.mComparisonOperandForDisplay;
		mLowerBoundaryOperand = pTemplate.mLowerBoundaryOperand;
		mLowerBoundaryOperandForDisplay = pTemplate.mLowerBoundaryOperandForDisplay;
		mUpperBoundaryOperand = pTemplate.mUpperBoundaryOperand;
		mUpperBoundaryOperandForDisplay = pTemplate.mUpperBoundaryOperandForDisplay;
	}

	/**
	 * Returns a deep copy of this object.
	 * @return the deep copy.
	 */
	@SuppressWarnings("CloneDoesntCallSuperClone")
    @Override
	public abstract ColumnValueComparisonConditionBase clone();

	/**
	 * Returns the description of this condition, prefixed by the folder name if it is not empty.
	 */
	public String getDescription(String pFolderName, ResourceBundle pTranslations, CacheScope pCacheScope, SubscribersFilterCreateType createType, SubscribersFilterConditionGroup.DescriptionType pDescriptionType, HostedObjectBase pParentFilterCondition, boolean pShowTechnicalNames, String pTimeZoneId)
			throws InternalServerException {
		// determine translationsKeyPrefix
		String translationsKeyPrefix = "filteredResultSetList.msg.plain.";
		// Any description type other than HTML or HTML_SHORT gets the plain prefix. For example,
		// HTML_SHORT with EQUAL on a LONG column looks up
		// "filteredResultSetList.msg.short.valuesEqualsNumber". The pIsHTML argument passed below
		// is false, so real operand values are shown.
		if (pDescriptionType == SubscribersFilterConditionGroup.DescriptionType.HTML) {
			translationsKeyPrefix = "filteredResultSetList.msg.";
		} else if (pDescriptionType == SubscribersFilterConditionGroup.DescriptionType.HTML_SHORT) {
			translationsKeyPrefix = "filteredResultSetList.msg.short.";
		}
		// prepend the name of the filter column if applicable
		return (pFolderName.isEmpty() ? "" : pFolderName + ": ") + getReadOnlyInfo(pTranslations, translationsKeyPrefix, createType, pTimeZoneId, pShowTechnicalNames, false);
	}

	/**
	 * @param pTranslations locale-specific strings to be used to create the text descriptions
	 * @param pTranslationsKeyPrefix prefix to be prepended to the keys of translatable strings
	 * @param createType 
	 * @param pTimeZoneId id of the time zone
	 * @param pShowTechnicalNames if {@code true}, then column names instead of column labels are displayed
	 * @param pIsHTML if {@code true}, the operand values are replaced by a placeholder marker
	 * @return an info string describing this condition, or {@code null} if the data type and operator are not handled
	 */
	protected String getReadOnlyInfo(ResourceBundle pTranslations, String pTranslationsKeyPrefix, SubscribersFilterCreateType createType, String pTimeZoneId, boolean pShowTechnicalNames, boolean pIsHTML) {
		// an empty operand compared for (in)equality means (non-)null values
		if ((mComparisonOperator == ComparisonOperator.EQUAL) && (mComparisonOperand == null || mComparisonOperand.isEmpty())) {
			return pTranslations.getString(pTranslationsKeyPrefix + "onlyNullValues");
		}
		// The two empty-operand checks run before any type branch. They therefore apply to every
		// data type, including BOOLEAN and MULTI, which would otherwise get null.
		if ((mComparisonOperator == ComparisonOperator.NOT_EQUAL) && (mComparisonOperand == null || mComparisonOperand.isEmpty())) {
			return pTranslations.getString(pTranslationsKeyPrefix + "onlyNonNullValues");
		}

		// Local copies, so hiding values in HTML mode never changes the fields.
		String tmpComparisonOperandForDisplay = mComparisonOperandForDisplay;
		String tmpUpperBoundaryOperandForDisplay = mUpperBoundaryOperandForDisplay;
		String tmpLowerBoundaryOperandForDisplay = mLowerBoundaryOperandForDisplay;
		// Only non-null values become the marker. A null boundary stays null, so it still formats
		// the same way as without pIsHTML.
		if (pIsHTML) {
			// hide the values
			tmpComparisonOperandForDisplay = tmpComparisonOperandForDisplay == null ? null : "<span class='textmarker'>?</span>";
			tmpUpperBoundaryOperandForDisplay = tmpUpperBoundaryOperandForDisplay == null ? null : "<span class='textmarker'>?</span>";
			tmpLowerBoundaryOperandForDisplay = tmpLowerBoundaryOperandForDisplay == null ? null : "<span class='textmarker'>?</span>";
		}

		// LESS and LESS_OR_EQUAL show the upper boundary, GREATER and GREATER_OR_EQUAL show the
		// lower one, and BETWEEN shows both in lower, upper order. Number values are not
		// HTML-encoded. The string search operators are not handled for LONG and fall through to
		// null.
		if (mDataType == Type.LONG) {
			if (mComparisonOperator == ComparisonOperator.NOT_EQUAL) {
				return Util.format(pTranslations, pTranslationsKeyPrefix + "valuesNotThisNumber", new Object[] { tmpComparisonOperandForDisplay });
			}
			if (mComparisonOperator == ComparisonOperator.LESS_OR_EQUAL) {
				return Util.format(pTranslations, pTranslationsKeyPrefix + "valuesLessOrEqualToNumber", new Object[] { tmpUpperBoundaryOperandForDisplay });
			}
			if (mComparisonOperator == ComparisonOperator.LESS) {
				return Util.format(pTranslations, pTranslationsKeyPrefix + "valuesLessThanNumber", new Object[] { tmpUpperBoundaryOperandForDisplay });
			}
			if (mComparisonOperator == ComparisonOperator.GREATER_OR_EQUAL) {
				return Util.format(pTranslations, pTranslationsKeyPrefix + "valuesGreaterOrEqualToNumber", new Object[] { tmpLowerBoundaryOperandForDisplay });
			}
			if (mComparisonOperator == ComparisonOperator.GREATER) {
				return Util.format(pTranslations, pTranslationsKeyPrefix + "valuesGreaterThanNumber", new Object[] { tmpLowerBoundaryOperandForDisplay });
			}
			if (mComparisonOperator == ComparisonOperator.EQUAL) {
				return Util.format(pTranslations, pTranslationsKeyPrefix + "valuesEqualsNumber", new Object[] { tmpComparisonOperandForDisplay });
			}
			if (mComparisonOperator == ComparisonOperator.BETWEEN) {
				return Util.format(pTranslations, pTranslationsKeyPrefix + "valuesBetweenNumbers", new Object[] { tmpLowerBoundaryOperandForDisplay, tmpUpperBoundaryOperandForDisplay });
			}
		}

		// SINGLE is described like STRING. The boundary mapping is the same as for LONG, plus the
		// three search operators. Every value goes through Util.encodeHTMLString before
		// formatting.
		if (mDataType == Type.STRING || mDataType == Type.SINGLE) {
			if (mComparisonOperator == ComparisonOperator.NOT_EQUAL) {
				return Util.format(pTranslations, pTranslationsKeyPrefix + "valuesNotThisString", new Object[] { Util.encodeHTMLString(tmpComparisonOperandForDisplay) });
			}
			if (mComparisonOperator == ComparisonOperator.LESS_OR_EQUAL) {
				return Util.format(pTranslations, pTranslationsKeyPrefix + "valuesUpToAndIncludingThisString", new Object[] { Util.encodeHTMLString(tmpUpperBoundaryOperandForDisplay) });
			}
			if (mComparisonOperator == ComparisonOperator.LESS) {
				return Util.format(pTranslations, pTranslationsKeyPrefix + "valuesUpToThisString", new Object[] { Util.encodeHTMLString(tmpUpperBoundaryOperandForDisplay) });
			}
			if (mComparisonOperator == ComparisonOperator.GREATER_OR_EQUAL) {
				return Util.format(pTranslations, pTranslationsKeyPrefix + "valuesAfterAndIncludingThisString", new Object[] { Util.encodeHTMLString(tmpLowerBoundaryOperandForDisplay) });
			}
			if (mComparisonOperator == ComparisonOperator.GREATER) {
				return Util.format(pTranslations, pTranslationsKeyPrefix + "valuesAfterThisString", new Object[] { Util.encodeHTMLString(tmpLowerBoundaryOperandForDisplay) });
			}
			if (mComparisonOperator == ComparisonOperator.EQUAL) {
				return Util.format(pTranslations, pTranslationsKeyPrefix + "valuesEqualToString", new Object[] { Util.encodeHTMLString(tmpComparisonOperandForDisplay) });
			}
			if (mComparisonOperator == ComparisonOperator.BETWEEN) {
				return Util.format(pTranslations, pTranslationsKeyPrefix + "valuesBetweenStrings", new Object[] { Util.encodeHTMLString(tmpLowerBoundaryOperandForDisplay), Util.encodeHTMLString(tmpUpperBoundaryOperandForDisplay) });
			}
			if (mComparisonOperator == ComparisonOperator.STARTS_WITH) {
				return Util.format(pTranslations, pTranslationsKeyPrefix + "valuesStartWithSearchString", new Object[] { Util.encodeHTMLString(tmpComparisonOperandForDisplay) });
			}
			if (mComparisonOperator == ComparisonOperator.ENDS_WITH) {
				return Util.format(pTranslations, pTranslationsKeyPrefix + "valuesEndWithSearchString", new Object[] { Util.encodeHTMLString(tmpComparisonOperandForDisplay) });
			}
			if (mComparisonOperator == ComparisonOperator.CONTAINS) {
				return Util.format(pTranslations, pTranslationsKeyPrefix + "valuesContainSearchString", new Object[] { Util.encodeHTMLString(tmpComparisonOperandForDisplay) });
			}
		}
		
		// Reached for BOOLEAN, MULTI, DAY_OR_TIME_IN_MINUTES and TRACKING_PERMISSION, for a null
		// operator, and for an operator not listed for the type. The empty-operand EQUAL and
		// NOT_EQUAL cases are the exception.
		return null;
	}

	/** Returns the data type of the recipient data. */
	public Type getDataType() {
		return mDataType;
	}

	/** {@inheritDoc} */
	@Override
	public ComparisonOperator getComparisonOperator() {
		return mComparisonOperator;
	}

	/** {@inheritDoc} */
	@Override
	public void setComparisonOperator(ComparisonOperator pOperator) {
		mComparisonOperator = pOperator;
	}

	/** {@inheritDoc} */
	@Override
	public String getComparisonOperand() {
		return mComparisonOperand;
	}

	/** {@inheritDoc} */
	@Override
	public void setComparisonOperand(String pOperand) {
		// Only the filtering operand changes. The display operand is separate and must be set on
		// its own, or descriptions show the old value.
		mComparisonOperand = pOperand;
	}
	
	/** {@inheritDoc} */
	@Override
	public void setComparisonOperandForDisplay(String pOperandForDisplay) {
		// Used only in descriptions. Filtering reads mComparisonOperand, which this does not
		// change.
		mComparisonOperandForDisplay = pOperandForDisplay;
	}
	
	/** {@inheritDoc} */
	@Override
	public void setLowerBoundaryOperandForDisplay(String pLowerBoundaryOperandForDisplay) {
		mLowerBoundaryOperandForDisplay = pLowerBoundaryOperandForDisplay;
	}
	
	/** {@inheritDoc} */
	@Override
	public void setUpperBoundaryOperandForDisplay(String pUpperBoundaryOperandForDisplay) {
		mUpperBoundaryOperandForDisplay = pUpperBoundaryOperandForDisplay;
	}

	/** {@inheritDoc} */
	@Override
	public String getLowerBoundaryOperand() {
		return mLowerBoundaryOperand;
	}

	/** {@inheritDoc} */
	@Override
	public void setLowerBoundaryOperand(String pLowerBoundaryOperand) {
		mLowerBoundaryOperand = pLowerBoundaryOperand;
	}

	/** {@inheritDoc} */
	@Override
	public String getUpperBoundaryOperand() {
		return mUpperBoundaryOperand;
	}

	/** {@inheritDoc} */
	@Override
	public void setUpperBoundaryOperand(String pUpperBoundaryOperand) {
		mUpperBoundaryOperand = pUpperBoundaryOperand;
	}
}
