package com.mitevik.lui.targetGroups.model.it019;

import java.text.SimpleDateFormat;
import java.time.Duration;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

/**
 * The parameters of a database target group's query: their values take the place of the placeholders of the query.
 */
class ExpressionParameterListTest {

    @Test
    void valueHoldingItsOwnPlaceholderIsInsertedOnce() throws Exception {
        SQLSourceDBListParameterList parameters = new SQLSourceDBListParameterList();
        String query = "SELECT email FROM people WHERE city = '{{city}}'";
        parameters.createAttributesFromPlaceholderString(query, true, true, false, false, false);
        ExpressionParameterSingleEditField city = (ExpressionParameterSingleEditField) parameters.getmParameter("city");
        city.setmLabel("City");
        city.setmValue("{{city}}");

        assertEquals(query, assertTimeoutPreemptively(Duration.ofSeconds(10), () -> parameters.substitutePlaceholdersWithAttributeValues(query)));
    }

    @Test
    void timeOnlyParameterTakesAValidTime() {
        ExpressionParameterDate time = new ExpressionParameterDate(new SQLSourceDBListParameterList(), "time", "Time", "", null,
            "", "", "", "10", "30", "", "", ExpressionParameterDate.HOURS_MINUTES, new SimpleDateFormat("HH:mm"),
            UserParameterValueType.SINGLE_STRING);

        assertNull(time.validateInput(null));
        assertEquals("10:30", time.getmValueForReplacement());
    }
}
