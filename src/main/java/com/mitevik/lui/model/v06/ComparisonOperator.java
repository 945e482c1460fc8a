package com.mitevik.lui.model.v06;

import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionNode;

/** Defines the different comparison operators that may be used in conditions.
 */
public enum ComparisonOperator {
	/** A string attribute contains the given substring. */
	CONTAINS ("*", HostedRecipientConditionNode.OperatorType.CONTAINS_STRING),
	/** A number or date attribute is less than the given value. */
	LESS ("<", HostedRecipientConditionNode.OperatorType.LESS),
	/** A number or date attribute is greater than the given value. */
	GREATER (">", HostedRecipientConditionNode.OperatorType.GREATER),
	/** A number or date attribute is less than or equal to the given value. */
	LESS_OR_EQUAL ("<=", HostedRecipientConditionNode.OperatorType.LESS_OR_EQUAL),
	/** A number or date attribute is greater than or equal to the given value. */
	GREATER_OR_EQUAL (">=", HostedRecipientConditionNode.OperatorType.GREATER_OR_EQUAL),
	/** A number, word or string attribute exactly matches the given value. */
	EQUAL ("=", HostedRecipientConditionNode.OperatorType.EQUAL),
	/** A number, word or string attribute does not exactly match the given value. */
	NOT_EQUAL ("<>", HostedRecipientConditionNode.OperatorType.NOT_EQUAL),
	/** A string attribute begins with the given value. */
	STARTS_WITH (null, HostedRecipientConditionNode.OperatorType.BEGINS_WITH_STRING),
	/** A string attribute ends with the given value. */
	ENDS_WITH (null, HostedRecipientConditionNode.OperatorType.ENDS_WITH_STRING),
	/** A number or date attribute lies between the two given values. */
	BETWEEN (null, null);
	
	/**
	 * The syntax used for use in comparison operators when converting to SQL.
	 * <br>The value is <code>null</code> for operators which are not part of such conversions.
	 */
	public final String mSQLOperator;
	/**
	 * Null for BETWEEN, which has no single operator type to map to.
	 */
	public final HostedRecipientConditionNode.OperatorType mOperatorType;
	
	/**
	 * Either value may be null. STARTS_WITH, ENDS_WITH and BETWEEN have no SQL operator, and
	 * BETWEEN has no operator type, so callers must check before using them.
	 */
	private ComparisonOperator (String pSQLOperator, HostedRecipientConditionNode.OperatorType pOperatorType) {
		mSQLOperator     = pSQLOperator;
		mOperatorType    = pOperatorType;
	}
}
