/*
 * Checks MailUtil's address checks, for single addresses and lists, and how
 * setSubjectMergeFieldAware rewrites a subject's merge fields so that they survive MIME encoding
 * and a later substitution.
 */
package com.mitevik.lib.mail;

import java.util.HashMap;
import java.util.List;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MailUtilTest {

	@Test
	void addressChecks() {
		// Only a bare address passes: a display name, a space, a missing domain or null all fail.
		assertTrue(MailUtil.isValidMailAddress("jane.doe+news@mail.example.com"));
		assertFalse(MailUtil.isValidMailAddress("Jane <jane@example.com>"));
		assertFalse(MailUtil.isValidMailAddress("jane doe@example.com"));
		assertFalse(MailUtil.isValidMailAddress("jane@"));
		assertFalse(MailUtil.isValidMailAddress(null));
		// The list is split on the given separator and one bad part fails the whole list; for an
		// empty list the boolean argument alone decides the result.
		assertTrue(MailUtil.isValidMailAddressList("a@example.com, b@example.org", ", ", false));
		assertFalse(MailUtil.isValidMailAddressList("a@example.com, b", ", ", false));
		assertTrue(MailUtil.isValidMailAddressList(List.of(), true));
		assertFalse(MailUtil.isValidMailAddressList(List.of(), false));
	}

	/**
	 * The merge fields of a subject stay usable for the list server: a field becomes a new field whose
	 * value is the encoded original, and the text around it is encoded.
	 */
	@Test
	void subjectMergeFieldsStayOutsideTheEncodedText() throws Exception {
		MimeMessage message = new MimeMessage((Session) null);
		// The lambda bumps a one-element array it captures, so the generated names come out as
		// SUBJ0, SUBJ1 in call order.
		int[] counter = {0};
		HashMap<String, String> fields = MailUtil.setSubjectMergeFieldAware(message, "Grüße, &First; &Last; &&*TO;", "UTF-8",
				prefix -> "SUBJ" + counter[0]++);

		// The map's key is the lower-cased field name, so &First; is found under "first".
		assertEquals("SUBJ0", fields.get("first"));
		String subject = message.getHeader("Subject", null);
		// The double-ampersand field &&*TO; is left as it stands.
		assertTrue(subject.endsWith(" &SUBJ1; &&*TO;"), subject);
		// Putting encoded words in place of the generated fields and then unfolding and decoding
		// the header must give back the plain subject.
		String merged = subject.replace("&SUBJ0;", MailUtil.encodeWithShortestEncoding("Jürgen", "UTF-8"))
				.replace("&SUBJ1;", MailUtil.encodeWithShortestEncoding("Doe", "UTF-8"));
		assertEquals("Grüße, Jürgen Doe &&*TO;", MimeUtility.decodeText(MimeUtility.unfold(merged)));
	}
}
