/*
 * Maps each subscription mode to the option keywords stored in a list's default options, and
 * rebuilds a mode from such keywords. getOptionValue joins the keywords with spaces, and
 * parseFromValues reverses this by noting which positive keywords appear.
 */
package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.util.CaseIgnoringStringList;
import com.mitevik.lib.util.Util;

import java.io.Serializable;
import java.util.Vector;

public enum ListservListSubscriptionType implements Serializable, ListservListDefaultOptionsSetting {
	NORMAL,
	DIGEST_TEXT,
	DIGEST_MIME,
	DIGEST_HTML,
	INDEX_TEXT,
	INDEX_HTML;

	/**
	 * Appends this mode's keywords in a fixed order without clearing the vector first; for
	 * example, DIGEST_MIME adds Digests, NoIndex, MIME and NoHTML.
	 */
	public void addToValues(Vector<String> pVector) {
		switch (this) {
			case NORMAL: pVector.add("NoDigests"); pVector.add("NoIndex"); break;
			case DIGEST_TEXT: pVector.add("Digests"); pVector.add("NoIndex"); pVector.add("NoMIME"); pVector.add("NoHTML"); break;
			case DIGEST_MIME: pVector.add("Digests"); pVector.add("NoIndex"); pVector.add("MIME"); pVector.add("NoHTML"); break;
			case DIGEST_HTML: pVector.add("Digests"); pVector.add("NoIndex"); pVector.add("MIME"); pVector.add("HTML"); break;
			case INDEX_TEXT: pVector.add("Index"); pVector.add("NoDigests"); pVector.add("NoHTML"); break;
			case INDEX_HTML: pVector.add("Index"); pVector.add("NoDigests"); pVector.add("MIME"); pVector.add("HTML"); break;
		}
	}

	public String getOptionValue() {
		final Vector<String> vec = new Vector<String>();
		addToValues(vec);
		return Util.collectionToSeparatedList(vec, " ");
	}

	/**
	 * Matching ignores case, and only the positive keywords count, so negated ones such as NoHTML
	 * have no effect. Index takes precedence over digest, and HTML over MIME. For example,
	 * {Digests, MIME} gives DIGEST_MIME, while {Index, MIME} gives INDEX_TEXT because MIME alone
	 * does not affect index modes. An empty list gives NORMAL.
	 */
	public static ListservListSubscriptionType parseFromValues(final CaseIgnoringStringList pValues) {
		boolean htmlRequired = false;
		boolean mimeRequired = false;
		boolean indexRequired = false;
		boolean digestRequired = false;
		for (String value : pValues) {
			if ("DIGESTS".equalsIgnoreCase(value)) {
				digestRequired = true;
			} else if ("INDEX".equalsIgnoreCase(value)) {
				indexRequired = true;
			} else if ("MIME".equalsIgnoreCase(value)) {
				mimeRequired = true;
			} else if ("HTML".equalsIgnoreCase(value)) {
				htmlRequired = true;
			}
		}
		if (indexRequired) {
			if (htmlRequired) {
				return INDEX_HTML;
			} else {
				return INDEX_TEXT;
			}
		} else if (digestRequired) {
			if (htmlRequired) {
				return DIGEST_HTML;
			} else if (mimeRequired) {
				return DIGEST_MIME;
			} else {
				return DIGEST_TEXT;
			}
		} else {
			return NORMAL;
		}
	}
}
