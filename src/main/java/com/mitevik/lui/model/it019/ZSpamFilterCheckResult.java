/*
 * Immutable, serializable result of a spam filter check: a flag telling whether the content was
 * flagged as spam, plus the report as plain text and as HTML.
 */
package com.mitevik.lui.model.it019;

import java.io.Serializable;

public class ZSpamFilterCheckResult implements Serializable
{

	private static final long serialVersionUID = 6091036786050215154L;

	public final boolean mFlaggedAsSpam;
	public final String mPlainTextReport;
	public final String mHTMLReport;

	public ZSpamFilterCheckResult(final boolean flaggedAsSpam, final String reportText, final String reportHTML)
	{
		this.mFlaggedAsSpam = flaggedAsSpam;
		this.mPlainTextReport = reportText;
		this.mHTMLReport = reportHTML;
	}

	/**
	 * Copies field by field, so both instances share the same report strings.
	 */
	public ZSpamFilterCheckResult(final ZSpamFilterCheckResult that)
	{
		this(that.mFlaggedAsSpam, that.mPlainTextReport, that.mHTMLReport);
	}

}
