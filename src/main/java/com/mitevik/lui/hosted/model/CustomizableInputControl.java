/*
 * Base for input controls that always report themselves petrified; petrify does nothing and clone
 * returns the same instance, so copies are shared.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.util.Petrifiable;

public abstract class CustomizableInputControl
	implements Petrifiable
{
	@Override
	public boolean ismPetrified()
	{
		return true;
	}

	@Override
	public void petrify()
	{
	}

	@Override
	public Object clone()
	{
		return this;
	}
}
