/*
 * Maps each mail-header layout to the option token stored in a list's default options, and maps
 * tokens back to layouts. addToValues appends the token that getOptionValue picks, and
 * parseFromValues scans a case-insensitive list of tokens for the first one it recognises.
 */
package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.util.CaseIgnoringStringList;

import java.io.Serializable;
import java.util.Vector;

/*
 *	Format options for email headers. Default is NORMAL.
 */

public enum ListservListMailHeaderLayout implements Serializable, ListservListDefaultOptionsSetting {

	NORMAL,
	WITH_SUBJECT_TAG, 
	IETF,
	ADDITIONAL_IN_MAILBODY,
	INDIVIDUAL_TO_FULL,
	SHORT,
	INDIVIDUAL_TO_SHORT;
	
	@Override
	public void addToValues(final Vector<String> values)
	{
		// Appends exactly one token, and parseFromValues maps that token back to the same
		// constant, so the two round-trip.
		values.add(getOptionValue());
	}

	public String getOptionValue() {
		switch (this) {
		case NORMAL:
			return "FullHDR";
		case WITH_SUBJECT_TAG:
			return "SubjectHDR";
		case IETF:
			return "IETFHDR";
		case ADDITIONAL_IN_MAILBODY:
			return "DualHDR";
		case INDIVIDUAL_TO_FULL:
			return "Full822";
		case SHORT:
			return "ShortHDR";
		case INDIVIDUAL_TO_SHORT:
			return "Short822";
		}
		// Reached only if a constant has no case above, so adding a layout without a case makes
		// this method and addToValues throw.
		throw new Error("invalid/missing value");
	}

	/* The first recognised header option wins; NORMAL if none is present. */
	public static ListservListMailHeaderLayout parseFromValues(final CaseIgnoringStringList values) 
	{
		for ( String aValue : values)
		{
			// Matching ignores case, and order in the list decides: for {"ShortHDR", "IETFHDR"}
			// the loop returns SHORT at the first element.
			if ("FULLHDR".equalsIgnoreCase(aValue)) return NORMAL;
			if ("SUBJECTHDR".equalsIgnoreCase(aValue)) return WITH_SUBJECT_TAG;
			if ("IETFHDR".equalsIgnoreCase(aValue)) return IETF;
			if ("DUALHDR".equalsIgnoreCase(aValue)) return ADDITIONAL_IN_MAILBODY;
			if ("FULL822".equalsIgnoreCase(aValue)) return INDIVIDUAL_TO_FULL;
			if ("SHORTHDR".equalsIgnoreCase(aValue)) return SHORT;
			if ("SHORT822".equalsIgnoreCase(aValue)) return INDIVIDUAL_TO_SHORT;
		}

		return NORMAL;
	}
	
}
