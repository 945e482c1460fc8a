/*
 * Declares release, which takes a vector of ReleaseDemander objects and may throw
 * InternalServerException.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.struts.InternalServerException;

import java.util.Vector;

public interface ReleaseDemander
{
	public void release(Vector<ReleaseDemander> pVector)
		throws InternalServerException;
}
