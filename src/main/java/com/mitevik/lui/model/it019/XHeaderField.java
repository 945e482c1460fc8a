package com.mitevik.lui.model.it019;

import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lib.util.ChangeAware;
import com.mitevik.lib.util.PetrificationException;

/** 1 x header field */
public class XHeaderField extends PetrifiableModelBean implements ChangeAware
{
	final static long serialVersionUID = -6714938802559335135L;

	/** not <code>null</code> in valid state, a leading lower-case "x" is stored as "X" */
	private String mName = "";
	/** not <code>null</code> in valid state */
	private String mBody = "";
	/** <code>true</code> if <code>mName</code> or <code>mBody</code> assigned */
	private boolean mChanged;

	// cstr ----------------------------------------------------------------

	/** cstr */
	public XHeaderField()
	{
	}

	/** copy cstr */
	public XHeaderField(XHeaderField xhf)
	{
		// Values are copied as stored, already normalised. The changed flag starts false in the
		// copy.
		this(xhf.mName, xhf.mBody);
	}

	/** used by copy cstr */
	private XHeaderField(final String name, final String body)
	{
		// This skips the leading "x" normalisation and does not set the changed flag.
		mName = name;
		mBody = body;
	}

	// operations ----------------------------------------------------------

	/** getter for name property */
	public synchronized String getmName()
	{
		return mName;
	}

	/** setter for name property */
	public synchronized void setmName(String name)
	{
		// A petrified bean rejects every assignment, even one that would change nothing.
		if (ismPetrified())
		{
			throw new PetrificationException();
		}
		assert name != null : "New name may not be null";
		// The comparison is against the stored form, so passing "x-foo" while "X-foo" is stored
		// still sets the changed flag.
		if (mName.equals(name))
		{
			// no change
			return;
		}
		mChanged = true;
		// Only a leading lower-case x is raised, e.g. "x-mailer" becomes "X-mailer". An empty name
		// is stored unchanged.
		if (name.length() > 0 && name.charAt(0) == 'x')
		{
			mName = "X" + name.substring(1);
		}
		else
		{
			mName = name;
		}
	}

	/** getter for body property */
	public synchronized String getmBody()
	{
		return mBody;
	}

	/** setter for body property */
	public synchronized void setmBody(String body)
	{
		if (ismPetrified())
		{
			throw new PetrificationException();
		}
		assert body != null : "New body may not be null";
		if (mBody.equals(body))
		{
			// no change
			return;
		}
		mChanged = true;
		mBody = body;
	}

	/** {@inheritDoc} sets the "changed" flag to the given value */
	@Override
	public synchronized void setChanged(final boolean changed)
	{
		if (ismPetrified())
		{
			throw new PetrificationException();
		}
		// Callers may clear the flag as well as set it.
		mChanged = changed;
	}

	/** @return <code>true</code> if name or body were changed */
	public synchronized boolean isChanged()
	{
		return mChanged;
	}

	/** @return <code>true</code> when name and body equal to <code>""</code> (empty string) */
	public synchronized boolean isEmpty()
	{
		return mName.length() == 0 && mBody.length() == 0;
	}

}
