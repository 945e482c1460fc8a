/*
 * Parses the formula against a two-field header list, wraps the tree in a provider and asks it for
 * each recipient's value. A count of 4 gives 25. A count of 0 throws a MessageForUserException
 * whose merge values hold the error text, the recipient's address and the formula with its failing
 * part marked.
 */
package com.mitevik.lui.model.sysdropin;

import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lui.parser.LUIFormulaTree;
import com.mitevik.lui.parser.MergeFieldAwareFormulaParser;
import com.mitevik.lui.recipients.form.HeaderFieldType;
import com.mitevik.lui.recipients.model.it019.Headers;
import com.mitevik.lui.recipients.model.it019.ListHeaders;
import com.mitevik.lui.recipients.model.it019.SendableRecipient;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A formula merge field is parsed against the job's merge fields and calculated for each
 * recipient while sending; a calculation error stops the delivery with a message naming the
 * recipient and marking the formula.
 */
class FormulaRecipientSpecificDataProviderTest {

    /**
     * &COUNT; refers to the COUNT merge field; ToNum turns the recipient's string value into a
     * number before the division.
     */
    private static final String FORMULA = "100/ToNum(&COUNT;)";

    @Test
    void formulaIsCalculatedPerRecipientAndErrorsNameTheRecipient() throws Exception {
        Vector<Headers.HeaderField> fields = new Vector<>();
        fields.add(new Headers.HeaderField(HeaderFieldType.STANDARD_MERGE_FIELD, "EMAIL", "EMAIL"));
        fields.add(new Headers.HeaderField(HeaderFieldType.STANDARD_MERGE_FIELD, "COUNT", "COUNT"));
        // The parser resolves COUNT against these headers, so the recipient's second value
        // supplies it.
        LUIFormulaTree tree = (LUIFormulaTree) new MergeFieldAwareFormulaParser(new ListHeaders(fields, null), false, null).parse(FORMULA);
        FormulaRecipientSpecificDataProvider provider = new FormulaRecipientSpecificDataProvider(FORMULA, tree);

        RecipientSpecificData data = provider.getForRecipient(null, 0, recipient("a@example.org", "4"), null, null);
        // 100 / 4 = 25, and the result comes back as the string "25", without decimals.
        assertEquals("25", ((RecipientSpecificDataString) data).mValue);

        MessageForUserException e = assertThrows(MessageForUserException.class,
                () -> provider.getForRecipient(null, 0, recipient("b@example.org", "0"), null, null));
        // The merge values are ordered: the error, then the address, then the marked formula.
        assertEquals(CalculateErrorHandlerDuringSending.MESSAGE_KEY, e.getMessageKey());
        assertEquals("division by zero", e.getMergeValues()[0]);
        assertEquals("b@example.org", e.getMergeValues()[1]);
        // The failing part of the formula is wrapped in a textmarker span in the message.
        assertTrue(e.getMergeValues()[2].contains("<span class=\"textmarker\">"));
    }

    /**
     * The recipient's address is its first value, and its merge values follow the header order
     * EMAIL, COUNT.
     */
    private static SendableRecipient recipient(String... pValues) {
        return new SendableRecipient() {
            @Override
            public String getAddress() {
                return pValues[0];
            }

            @Override
            public Iterator<?> getMergeValues() {
                return Arrays.asList(pValues).iterator();
            }

            @Override
            public Object getMergeValue(int pIndex) {
                return pValues[pIndex];
            }
        };
    }
}
