/*
 * Defines the operators of a formula language. Each constant carries a result type, a precedence
 * level and the operand types it accepts. The getByText overloads map a one-character sign, or a
 * two-character sign or word, to a constant. The eval overloads apply the operator to two operands
 * of the same kind and return null when the operator has no meaning for that kind. The set
 * operators build new sets from a copy of the left operand's TreeSet.
 */
package com.mitevik.lib.parser;

import java.util.TreeSet;

public enum Operator {
	/******* Operations with booleans (higher precedence ) *******/
	NOT(ResultType.BOOLEAN, 6, ResultType.BOOLEAN),
	
	
	/******* Operations with numbers ******/ 
	///** @formatter:off *///
	MULT     (ResultType.NUMBER,5, ResultType.NUMBER, ResultType.RUNTIME_NUMBER_OR_STRING),
	DIV      (ResultType.NUMBER,5, ResultType.NUMBER, ResultType.RUNTIME_NUMBER_OR_STRING),
	MODULO   (ResultType.NUMBER,5, ResultType.NUMBER, ResultType.RUNTIME_NUMBER_OR_STRING),
	
	/******* Operations that work on sets *********/
	INTERSECTION(null,5, ResultType.SET_STRING, ResultType.SET_NUMBER),
	
	/**
	 * The result type is left null because eval returns a number, a string or a set, depending on
	 * the operands.
	 */
	PLUS     (null,4, ResultType.NUMBER, ResultType.STRING, ResultType.SET_STRING, ResultType.SET_NUMBER, ResultType.RUNTIME_NUMBER_OR_STRING),
	MINUS    (null,4, ResultType.NUMBER, ResultType.SET_STRING, ResultType.SET_NUMBER, ResultType.RUNTIME_NUMBER_OR_STRING),
		
	/**
	 * EQUAL and NOT_EQUAL accept BOOLEAN operands, while the ordering comparisons below do not.
	 */
	EQUAL            (ResultType.BOOLEAN,3, ResultType.NUMBER, ResultType.STRING, ResultType.BOOLEAN, ResultType.SET_STRING, ResultType.SET_NUMBER, ResultType.RUNTIME_NUMBER_OR_STRING),
	NOT_EQUAL        (ResultType.BOOLEAN,3, ResultType.NUMBER, ResultType.STRING, ResultType.BOOLEAN, ResultType.SET_STRING, ResultType.SET_NUMBER, ResultType.RUNTIME_NUMBER_OR_STRING),
	LESS             (ResultType.BOOLEAN,3, ResultType.NUMBER, ResultType.STRING, ResultType.SET_STRING, ResultType.SET_NUMBER, ResultType.RUNTIME_NUMBER_OR_STRING),
	GREATER          (ResultType.BOOLEAN,3, ResultType.NUMBER, ResultType.STRING, ResultType.SET_STRING, ResultType.SET_NUMBER, ResultType.RUNTIME_NUMBER_OR_STRING),
	LESS_EQUAL       (ResultType.BOOLEAN,3, ResultType.NUMBER, ResultType.STRING, ResultType.SET_STRING, ResultType.SET_NUMBER, ResultType.RUNTIME_NUMBER_OR_STRING),
	GREATER_EQUAL    (ResultType.BOOLEAN,3, ResultType.NUMBER, ResultType.STRING, ResultType.SET_STRING, ResultType.SET_NUMBER, ResultType.RUNTIME_NUMBER_OR_STRING),
	
	/******* Boolean operations (lowest precedence) *******/
	AND (ResultType.BOOLEAN,2, ResultType.BOOLEAN),
	OR  (ResultType.BOOLEAN,1, ResultType.BOOLEAN),
	
	/******* Lowest precedence is separator sign *******/
	
	SEPARATOR(null,0,ResultType.NUMBER, ResultType.STRING, ResultType.BOOLEAN, ResultType.SET_STRING, ResultType.SET_NUMBER, ResultType.RUNTIME_NUMBER_OR_STRING)
	/**@formatter:on *///
	;

	/**
	 * A higher value means higher precedence, as the group comments state: NOT is 6, AND is 2, OR
	 * is 1 and SEPARATOR is 0.
	 */
	public final int mPrecendenceLevel;
	public final ResultType mOperationResultType;
	/**
	 * This array is read only by isAllowedOperandType.
	 */
	private final ResultType[] mAllowedOperandTypes;
	
	private Operator(ResultType _operationResultType, int _precedenceLevel, ResultType... _allowedOperandTypes){
		mOperationResultType = _operationResultType;
		mPrecendenceLevel = _precedenceLevel;
		mAllowedOperandTypes = _allowedOperandTypes;
	}

	public Object eval(Boolean left, Boolean right){
		switch (this) {
		case EQUAL:
			return left.equals(right);
		case NOT_EQUAL:
			return !left.equals(right);
		case AND:
			return left && right;
		case OR:
			return left || right;
		default:
			return null;
		}
	}
	
	/**
	 * Every case converts both operands with longValue, so fractions are dropped before the
	 * operation: 7.9 / 2 becomes 7 / 2, which is 3. Overflow wraps silently.
	 */
	public Object eval(Number left, Number right){
		switch (this) {
		case EQUAL:
			return (left.longValue()==right.longValue());
		case NOT_EQUAL:
			return (left.longValue()!=right.longValue());
		case MULT:
			return (left.longValue()*right.longValue());
		case DIV:
			// DIV and MODULO with a zero right operand throw ArithmeticException. The sign of %
			// follows the left operand: -7 % 3 gives -1.
			return (left.longValue()/right.longValue());
		case MODULO:
			return (left.longValue()%right.longValue());
		case PLUS:
			return (left.longValue()+right.longValue());
		case MINUS:
			return (left.longValue()-right.longValue());
		case LESS:
			return left.longValue()<right.longValue();
		case GREATER:
			return left.longValue()>right.longValue();	
		case LESS_EQUAL:
			return left.longValue()<=right.longValue();
		case GREATER_EQUAL:
			return left.longValue()>=right.longValue();
		default:
			return null;
		}
	}
	
	public Object eval(String left, String right){
		switch (this) {
		case EQUAL:
			return left.equals(right);
		case NOT_EQUAL:
			return !left.equals(right);
		case PLUS:
			return left+right;
		case LESS:
			// compareTo orders strings lexicographically by UTF-16 code unit, so "B" < "a" and
			// "10" < "9" are both true.
			return left.compareTo(right)<0;
		case GREATER:
			return left.compareTo(right)>0;
		case LESS_EQUAL:
			return left.compareTo(right)<=0;
		case GREATER_EQUAL:
			return left.compareTo(right)>=0;
		default:
			return null;
		}
	}
	
	public Object eval(StringSet left, StringSet right){
		switch (this) {
			case PLUS :
				// Each lambda clones l and modifies only the clone, so the TreeSet passed in is
				// not changed by union, difference or intersection.
				return new StringSet(left, right, (l,r)->{
					@SuppressWarnings("unchecked")
					TreeSet<String> res=(TreeSet<String>) l.clone();
					res.addAll(r);
					return res;
				});
			case MINUS:
				return new StringSet(left, right, (l,r)->{
					@SuppressWarnings("unchecked")
					TreeSet<String> res=(TreeSet<String>) l.clone();
					res.removeAll(r);
					return res;
				});
			case INTERSECTION:
				return new StringSet(left, right, (l,r)->{
					@SuppressWarnings("unchecked")
					TreeSet<String> res=(TreeSet<String>) l.clone();
					res.retainAll(r);
					return res;
				});
			default:
				// The comparison operators fall through to evalComparison. Any other operator,
				// such as MULT, ends up returning null there.
				return evalComparison(left, right);
		}
	}
	
	public Object eval(NumberSet left, NumberSet right){
		switch (this) {
			case PLUS :
				return new NumberSet(left, right, (l,r)->{
					@SuppressWarnings({"unchecked", "rawtypes"})
					TreeSet res=(TreeSet) l.clone();
					res.addAll(r);
					return res;
				});
			case MINUS:
				return new NumberSet(left, right, (l,r)->{
					@SuppressWarnings({"unchecked", "rawtypes"})
					TreeSet res=(TreeSet) l.clone();
					res.removeAll(r);
					return res;
				});
			case INTERSECTION:
				return new NumberSet(left, right, (l,r)->{
					@SuppressWarnings({"unchecked", "rawtypes"})
					TreeSet res=(TreeSet) l.clone();
					res.retainAll(r);
					return res;
				});
			default:
				return evalComparison(left, right);
		}
	}
	
	/** Compares two sets by equality or inclusion, according to this operator */
	private Object evalComparison(SetBase<?> left, SetBase<?> right) {
		// LESS and GREATER add a strict size test to the isSubset check, so two equal sets give
		// false for LESS, while LESS_EQUAL returns just the isSubset result.
		switch (this) {
			case EQUAL:
				return left.equals(right);
			case NOT_EQUAL:
				return !left.equals(right);
			case LESS:
				return left.size()<right.size() && right.isSubset(left);
			case GREATER:
				return left.size()>right.size() && left.isSubset(right);
			case LESS_EQUAL:
				return right.isSubset(left);
			case GREATER_EQUAL:
				return left.isSubset(right);
			default:
				return null;
		}
	}
	
	/**
	 * This is a linear scan with identity comparison, which works for enum constants. No constant
	 * passes null as an allowed type, so a null argument returns false.
	 */
	public boolean isAllowedOperandType(ResultType operandType){
		for(ResultType allowedResultType : mAllowedOperandTypes){
			if(allowedResultType == operandType){
				return true;
			}
		}
		return false;
	}
	
	
	/**	Gets an operation if operation sign corresponding to given input is allowed; null otherwise */
	static public Operator getByText(CharSequence input) {
		// String.equals is true only for a String argument with the same characters. Any other
		// CharSequence type, or a different letter case such as "AND", therefore yields null.
		if ("and".equals(input)) {
			return AND;
		}
		if ("or".equals(input)) {
			return OR;
		}
		if ("not".equals(input)) {
			return NOT;
		}
		// Two spellings map to NOT_EQUAL.
		if ("<>".equals(input) || "^=".equals(input)) {
			return NOT_EQUAL;
		}
		if ("<=".equals(input)) {
			return LESS_EQUAL;
		}
		if (">=".equals(input)) {
			return GREATER_EQUAL;
		}
		return null;
	}
	
	/**	Gets an operation if operation sign corresponding to given input is right; null otherwise */
	static public Operator getByText(char input) {
		// '<' and '>' return only LESS and GREATER here. Their two-character forms need the
		// CharSequence overload, and the word operators and '^' return null.
		switch (input) {
		case '+':
			return PLUS;
		case '-':
			return MINUS;
		case '*':
			return MULT;
		case '%':
			return MODULO;
		case '/':
			return DIV;
		case '=':
			return EQUAL;
		case '<':
			return LESS;
		case '>':
			return GREATER;
		case ',':
			return SEPARATOR;
		case '#':
			return INTERSECTION;
		default:
			return null;
		}
	}

}
