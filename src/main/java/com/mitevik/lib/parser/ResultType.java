/*
 * Classifies parser result types and result values, and works out the common type of two operands.
 * The type-level predicates take a ResultType and count each RUNTIME_ constant as both of its
 * possible kinds. The value-level predicates test a result object with instanceof against Number,
 * String, Boolean, StringSet and NumberSet. getSmallestCommonTypeForTypes combines two declared
 * types and returns null when they cannot be combined.
 */
package com.mitevik.lib.parser;

public enum ResultType
{
    NUMBER,
    BOOLEAN,
    STRING,
	SET_NUMBER,
	SET_STRING,
	RUNTIME_NUMBER_OR_STRING,	// ambiguous type resolved (if at all) at run time
								// potential results are NUMBER and STRING
	RUNTIME_SET_NUMBER_OR_SET_STRING;

    /**
     * This also accepts the ambiguous runtime scalar, so RUNTIME_NUMBER_OR_STRING passes both this
     * check and isStringType.
     */
    public static boolean isNumberType(ResultType inResultType) {
        return inResultType == ResultType.NUMBER || inResultType == ResultType.RUNTIME_NUMBER_OR_STRING;
    }

    public static boolean isStringType(ResultType inResultType) {
        return inResultType == ResultType.STRING || inResultType == ResultType.RUNTIME_NUMBER_OR_STRING;
    }

    public static boolean isBooleanType(ResultType inResultType) {
        return inResultType == ResultType.BOOLEAN;
    }

    public static boolean isSetType(ResultType inResultType) {
        return inResultType == ResultType.SET_NUMBER || inResultType == ResultType.SET_STRING ||
                inResultType == ResultType.RUNTIME_SET_NUMBER_OR_SET_STRING;
    }

    /**
     * Numbers count as string compatible, so this is true for NUMBER, STRING and
     * RUNTIME_NUMBER_OR_STRING, and false for BOOLEAN and every set type.
     */
    public static boolean isStringCompatibleType(ResultType inResultType)
    {
        return isStringType(inResultType) || isNumberType(inResultType);
    }

    /**
     * This is true for all three set constants, which is the same result as isSetType.
     */
    public static boolean isStringCompatibleSetType(ResultType inResultType)
    {
        return isStringSetType(inResultType) || isNumberSetType(inResultType);
    }

    public static boolean isNumberSetType(ResultType inResultType)
    {
        return inResultType == ResultType.SET_NUMBER || inResultType == ResultType.RUNTIME_SET_NUMBER_OR_SET_STRING;
    }

    public static boolean isStringSetType(ResultType inResultType)
    {
        return inResultType == ResultType.SET_STRING || inResultType == ResultType.RUNTIME_SET_NUMBER_OR_SET_STRING;
    }


    /**
     * The value-level checks use instanceof, so a null result fails every one of them.
     */
    public static boolean isNumber(Object inResult) {
        return inResult instanceof Number;
    }

    public static boolean isString(Object inResult)
    {
        return inResult instanceof String;
    }

    public static boolean isStringCompatible(Object inResult)
    {
        return inResult instanceof String || inResult instanceof Number;
    }

    public static boolean isBoolean(Object inResult)
    {
        return inResult instanceof Boolean;
    }

    public static boolean isSet(Object inResult) {
        return isStringSet(inResult) || isNumberSet(inResult);
    }

    public static boolean isStringSet(Object inResult)
    {
        return inResult instanceof StringSet;
    }

    /**
     * This test is identical to isSet, because a number set counts as string compatible in the
     * same way a number does.
     */
    public static boolean isStringCompatibleSet(Object inResult)
    {
        return isStringSet(inResult) || isNumberSet(inResult);
    }

    public static boolean isNumberSet(Object inResult) {
        return inResult instanceof NumberSet;
    }

    /**
     * Returns the narrowest type that both operands can be widened to, or null if they cannot be
     * combined. The checks go from the most general partner to the most specific: the ambiguous
     * set, then STRING, then the ambiguous scalar, then NUMBER, then BOOLEAN, and finally the two
     * concrete set types.
     */
    public static ResultType getSmallestCommonTypeForTypes(ResultType et1, ResultType et2) {
        // This runs before every other check, so the ambiguous set type wins against any partner
        // type except BOOLEAN.
        if (et1 == ResultType.RUNTIME_SET_NUMBER_OR_SET_STRING || et2 == ResultType.RUNTIME_SET_NUMBER_OR_SET_STRING)
            return (et1 == ResultType.BOOLEAN || et2 == ResultType.BOOLEAN) ? null : ResultType.RUNTIME_SET_NUMBER_OR_SET_STRING;
        if (et1 == ResultType.STRING) {
            // STRING vs. other
            if (et2 == ResultType.STRING || et2 == ResultType.NUMBER || et2 == ResultType.RUNTIME_NUMBER_OR_STRING)
                return ResultType.STRING;
            // A scalar string combined with a set of either kind gives a string set. For example,
            // STRING with SET_NUMBER gives SET_STRING.
            if (et2 == ResultType.SET_STRING || et2 == ResultType.SET_NUMBER)
                return ResultType.SET_STRING;
            return null;
        }

        if (et2 == ResultType.STRING) {
            // other vs. STRING
            if (et1 == ResultType.NUMBER || et1 == ResultType.RUNTIME_NUMBER_OR_STRING)
                return ResultType.STRING;
            if (et1 == ResultType.SET_STRING || et1 == ResultType.SET_NUMBER)
                return ResultType.SET_STRING;
            return null;
        }

        // At this point neither side is STRING or the ambiguous set.
        if (et1 == ResultType.RUNTIME_NUMBER_OR_STRING) {
            if (et2 == ResultType.NUMBER || et2 == ResultType.RUNTIME_NUMBER_OR_STRING)
                return ResultType.RUNTIME_NUMBER_OR_STRING;
            if (et2 == ResultType.SET_STRING)
                return ResultType.SET_STRING;
            // The result stays ambiguous because the scalar may turn out to be a string at run
            // time. For example, RUNTIME_NUMBER_OR_STRING with SET_NUMBER gives
            // RUNTIME_SET_NUMBER_OR_SET_STRING.
            if (et2 == ResultType.SET_NUMBER)
                return ResultType.RUNTIME_SET_NUMBER_OR_SET_STRING;

            // RUNTIME_NUMBER_OR_STRING vs. BOOLEAN
            return null;
        }

        if (et2 == ResultType.RUNTIME_NUMBER_OR_STRING) {
            // NUMBER vs. RUNTIME_NUMBER_OR_STRING
            if (et1 == ResultType.NUMBER)
                return ResultType.RUNTIME_NUMBER_OR_STRING;
            if (et1 == ResultType.SET_STRING)
                return ResultType.SET_STRING;
            if (et1 == ResultType.SET_NUMBER)
                return ResultType.RUNTIME_SET_NUMBER_OR_SET_STRING;

            // BOOLEAN vs. RUNTIME_NUMBER_OR_STRING
            return null;
        }

        // Here neither side is string-related, so et2 can only be NUMBER, BOOLEAN or a concrete
        // set. Of these, only BOOLEAN gives null.
        if (et1 == ResultType.NUMBER) {
            // NUMBER vs. <not string-related>
            if (et2 == ResultType.NUMBER)
                return ResultType.NUMBER;
            if (et2 == ResultType.SET_STRING)
                return ResultType.SET_STRING;
            if (et2 == ResultType.SET_NUMBER)
                return ResultType.SET_NUMBER;
            return null;
        }

        if (et2 == ResultType.NUMBER) {
            if (et1 == ResultType.SET_STRING)
                return ResultType.SET_STRING;
            if (et1 == ResultType.SET_NUMBER)
                return ResultType.SET_NUMBER;
            return null;
        }

        // BOOLEAN combines only with itself.
        if (et1 == ResultType.BOOLEAN) {
            // BOOLEAN vs. <not number related>
            if (et2 == ResultType.BOOLEAN)
                return ResultType.BOOLEAN;
            return null;
        }

        if (et2 == ResultType.BOOLEAN)
            return null;

        // everything pushed us into the set_string/set_number selection
        if (et1 == ResultType.SET_STRING || et2 == ResultType.SET_STRING)
            return ResultType.SET_STRING;

        // Among the enum constants, only SET_NUMBER paired with SET_NUMBER reaches this line,
        // because every other pairing has already returned.
        return ResultType.SET_NUMBER;
    }
}
