/*
 * An ObjectStreamException that can carry a detail text, an underlying exception, or both. The
 * cause is set through initCause, and a null cause is accepted.
 */
package com.mitevik.lui.model;

import java.io.ObjectStreamException;

public class ComponentReadException
		extends ObjectStreamException
{
	/*****************************************************************************
	*							Instance Constructor Methods					*
	*****************************************************************************/

	public ComponentReadException(String pDetail)
	{
		this(pDetail, null);
	}

	public ComponentReadException(Exception pExcCreated)
	{
		this(null, pExcCreated);
	}

	public ComponentReadException(String pDetail, Exception pExcCreated)
	{
		super(pDetail);
		initCause(pExcCreated);
	}
}
