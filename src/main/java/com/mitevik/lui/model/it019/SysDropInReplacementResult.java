package com.mitevik.lui.model.it019;

import java.io.Serializable;

/**
 * We're returning more than one value if system drop-ins in the html body and the
 * text body of a newsletter job are substituted, as the replacement for the HTML body
 * may differ from the one for the text body.
 */
public class SysDropInReplacementResult implements Serializable, Cloneable
	{
	/** substitution result for the occurrance in HTML code */
	public final String mHTMLReplacement;

	/** substitution result for the occurrance in text */
	public final String mTextReplacement;

	private static final long serialVersionUID = -2612281409697527287L;

	/** Constructor. */
	public SysDropInReplacementResult(String htmlReplacement, String textReplacement)
		{
		mHTMLReplacement = htmlReplacement;
		mTextReplacement = textReplacement;
		}

	/** See {@link Object#clone()}. */
	@Override
	public SysDropInReplacementResult clone()
		{
		// Built through the constructor rather than super.clone(); both fields are immutable
		// strings, so sharing them is enough. Subclasses must override clone() to keep their own
		// type.
		return new SysDropInReplacementResult(mHTMLReplacement, mTextReplacement);
		}
	}
