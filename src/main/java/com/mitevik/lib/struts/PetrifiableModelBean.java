package com.mitevik.lib.struts;

import com.mitevik.lib.util.Petrifiable;
import com.mitevik.lib.util.Util;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Base class for serializable model beans that can be petrified.
 */
public abstract class PetrifiableModelBean implements Serializable, Petrifiable
{
	private static final long serialVersionUID = -4335078215344436579L;

	private boolean mPetrified;

	/**
	 * Is this model petrified or mutable (default).
	 */
	@Override
	public boolean ismPetrified()
	{
		return mPetrified;
	}

	/**
	 * Sets this model to petrified, which means it can no longer be changed.
	 */
	@Override
	public void petrify()
	{
		mPetrified = true;
	}

	/**
	 * Clones via the subclass's copy constructor.
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone()
	{
		try
		{
			Class<? extends PetrifiableModelBean> clazz = getClass();
			// Each concrete subclass needs a copy constructor taking exactly its own class and
			// reachable by reflection from here; otherwise clone throws a RuntimeException. A
			// clone starts mutable unless that constructor calls petrify(), since the only base
			// constructor leaves the flag false.
			Constructor<? extends PetrifiableModelBean> ctor = clazz.getDeclaredConstructor(clazz);
			return ctor.newInstance(this);
		}
		catch (InvocationTargetException e)
		{
			Throwable t = e.getCause();
			// Runtime exceptions from the copy constructor pass through unchanged, and checked
			// ones are wrapped.
			if (t instanceof RuntimeException)
				throw (RuntimeException)e.getCause();
			else
				throw new RuntimeException(t);
		}
		catch (Exception e)
		{
			throw new RuntimeException("Error during clone: " + Util.getStackTrace(e));
		}

	}
}
