package com.mitevik.lui.parser;

import com.mitevik.lib.parser.ParseException;
import com.mitevik.lui.hosted.model.SecondaryColumnReferenceType;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.hosted.model.it019.SingleValueSelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.recipients.form.HeaderFieldType;
import com.mitevik.lui.recipients.model.it019.Headers;
import com.mitevik.lui.recipients.model.it019.ListHeaders;

import java.util.Vector;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Formulas of merge fields and target group conditions: a mistyped default of an optional field
 * is a parse error, and a secondary column reference keeps its place in the formula text when it
 * is rewritten between label and database name.
 */
class MergeFieldAwareFormulaParserTest {

	@Test
	void optionalFieldWithAMistypedNumberIsAParseError() {
		Vector<Headers.HeaderField> fields = new Vector<>();
		fields.add(new Headers.HeaderField(HeaderFieldType.STANDARD_MERGE_FIELD, "EMAIL", "EMAIL"));
		fields.add(new Headers.HeaderField(HeaderFieldType.STANDARD_MERGE_FIELD, "COUNT", "COUNT"));
		MergeFieldAwareFormulaParser parser = new MergeFieldAwareFormulaParser(new ListHeaders(fields, null), false, null);

		assertThrows(ParseException.class, () -> parser.parse("[&COUNT; 12x]"));
	}

	@Test
	void secondaryColumnAfterASpaceIsRewrittenInPlace() throws Exception {
		UserColumnDefinition city = new UserColumnDefinition("CITY", "City", UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST, UserColumnInputType.OPTIONAL);
		SingleValueSelectionListSource cities = new SingleValueSelectionListSource();
		cities.setmSelectionListSeqNo("7");
		city.setmSelectionListSource(cities);
		UserColumns columns = new UserColumns();
		columns.addElementForEdit(city);
		// the selection list 7 names its secondary column ZIP "Zip code"
		SelectionListSource.LookupTableSecondaryColumnDefinitionCache cache = new SelectionListSource.LookupTableSecondaryColumnDefinitionCache(null, new UserColumns()) {
			@Override
			public String getSecondaryColumnLabel(String pSelectionListSeqNo, String pNameInDatabase) {
				return "7".equals(pSelectionListSeqNo) && "ZIP".equals(pNameInDatabase) ? "Zip code" : null;
			}
		};

		assertEquals("SecondaryValue( &CITY;,\"Zip code\")", SecondaryValueHandler.replaceSecondaryColumnReferenceWithLabelOrDatabaseName(
			"SecondaryValue( &CITY;,ZIP)", columns, SecondaryColumnReferenceType.LABEL_OR_DBNAME, cache));
	}
}
