package com.mitevik.lui.model.it019;

import com.mitevik.lib.util.Util;

import java.io.Serializable;

/**
 * An immutable class that represents a tracked link of a given job.
 * In addition to the actual URL, tracked links may have an alias that let users identify
 * and select corresponding links more easily in GUI (such as, e.g., {@code Whitepaper 01}).
 */
public class ZAvailableTrackedLink implements Serializable
{

	private static final long serialVersionUID = 7222463269193324515L;

	/** relative (as registered in a ListStore job) or absolute (as indicated by user) URL for the tracked link */
	public final String mURL;
	/** in case of relative URLs, this property stores the absolute URL as it appears in the ML */
	public final String mOriginalURL;
	/** may be <code>null</code> */
	public final String mAlias;

	public ZAvailableTrackedLink(final String url, final String alias)
	{
		// For an absolute URL, the original URL is the URL itself.
		this(url, url, alias);
	}

	public ZAvailableTrackedLink(final String url, final String originalURL, final String alias)
	{
		this.mURL = url;
		this.mOriginalURL = originalURL;
		this.mAlias = alias;
	}

	/** @return a string representation used by "GUI filtering plugins" to represent an instance of this class */
	public String getDisplayRepresentation()
	{
		// A null or empty alias shows the URL alone. Alias "Whitepaper 01" with URL "/wp.pdf"
		// shows "Whitepaper 01 - /wp.pdf".
		return (this.mAlias == null || this.mAlias.isEmpty() ? "" : this.mAlias + " - ") + this.mURL;
	}

	@Override
	public boolean equals(final Object that)
	{
		if (that instanceof ZAvailableTrackedLink)
		{
			final ZAvailableTrackedLink other = (ZAvailableTrackedLink) that;
			return Util.areObjectsEqual(this.mURL, other.mURL)
					&& Util.areObjectsEqual(this.mOriginalURL, other.mOriginalURL)
					&& Util.areObjectsEqual(this.mAlias, other.mAlias);
		}
		else
		{
			return false;
		}
	}

	@Override
	public int hashCode()
	{
		// The hash ignores mOriginalURL, which keeps it consistent with equals. A null and an
		// empty alias hash alike. A null mURL throws here.
		if (this.mAlias == null || this.mAlias.isEmpty())
		{
			return this.mURL.hashCode();
		}
		else
		{
			return 3 * this.mURL.hashCode() + this.mAlias.hashCode();
		}
	}

}
