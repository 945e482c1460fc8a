/*
 * Carries only the subscriber's no-mail flag, which defaults to false; the subscribe time comes
 * from the ExposedUserValues default.
 */
package com.mitevik.lui.hosted.model;

public class ExposedHRLUserValues implements ExposedUserValues {

	//---------------------------------------------------------------------------
	public ExposedHRLUserValues() {
		this(false);
	}

	//  ---------------------------------------------------------------------------
	public ExposedHRLUserValues(
		boolean							pNoMail)
	{
		mNOMAIL = pNoMail;
	}

	//---------------------------------------------------------------------------
	public boolean mNOMAIL;
}
