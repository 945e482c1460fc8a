package com.mitevik.lib.parser;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Formulas with the built-in functions, parsed and calculated as target groups and drop-ins do.
 */
class BasicFunctionProviderTest {

	private final FormulaParser mParser = new FormulaParser(new BasicFunctionProvider(), new StandardQuoteStringProcessor());
	private final FormulaCalculationInfo mInfo = new FormulaCalculationInfo(0L) {};

	private Object calc(String formula) throws Exception {
		return mParser.getResult(formula, mInfo);
	}

	@Test
	void numberAndChoiceFunctions() throws Exception {
		assertEquals(7L, calc("Max(Abs(-7), Min(3, 5), Pow(2, 2))"));
		assertEquals(42L, calc("ToNum(\" 40 \") + 2"));
		assertEquals(false, calc("IsNum(\"4x\")"));
		// only the chosen value is calculated, so the division by zero does no harm
		assertEquals("none", calc("If(0 = 0, \"none\", 10 / 0)"));
	}

	@Test
	void setFunctions() throws Exception {
		assertEquals(true, calc("In(\"Rome\", SetOf(\"Paris\", \"Rome\"))"));
		assertEquals(false, calc("In(7, SetOf(1, 2), 3)"));
		assertEquals(3L, calc("Count(SetOf(\"b\", \"a\", \"b\", \"c\"))"));
	}

	@Test
	void ageCountsFullYears() throws Exception {
		assertEquals(29L, calc("Age(\"1990-06-15\", \"2020-06-14\", \"yyyy-MM-dd\")"));
		assertEquals(30L, calc("Age(\"1990-06-15\", \"2020-06-15\", \"yyyy-MM-dd\")"));
	}

	@Test
	void wrongArgumentsAreParseErrors() {
		assertThrows(ParseException.class, () -> mParser.parse("If(1, 2, 3)"));
		assertThrows(ParseException.class, () -> mParser.parse("Abs(\"x\")"));
	}

	@Test
	void weekStartTakesTheDayInAnyCase() throws Exception {
		// the time of the calculation is 0, a Thursday; the week started on Monday, 29 December 1969
		assertEquals(-3 * 86400000L, calc("ThisWeekStartMillis(\"monday\", \"GMT\")"));
	}

	@Test
	void htmlEncodeOfABooleanIsText() throws Exception {
		assertEquals(true, calc("HTMLEncode(true) = \"true\""));
	}

	@Test
	void unfinishedTermsAreParseErrors() {
		assertThrows(ParseException.class, () -> mParser.parse("1 + tr"));
		assertThrows(ParseException.class, () -> mParser.parse("Max(-, 2)"));
	}
}
