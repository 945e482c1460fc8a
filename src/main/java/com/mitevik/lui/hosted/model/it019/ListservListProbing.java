/*
 * Turns a probing choice into a Probe(n) header value, where NONE gives Probe(0) and DEFAULT
 * writes no header.
 */
package com.mitevik.lui.hosted.model.it019;

public enum ListservListProbing
{
	DEFAULT,
	NONE,
	YES;

	/* Returns null when no probe header should be written. */
	public String getValueForHeader(int someInterval)
	{
		switch (this)
		{
			case DEFAULT : 
				return null;
			case NONE : 
				// NONE ignores someInterval and always writes zero.
				return "Probe(" + 0 + ")";
			case YES : 
				assert someInterval > 0 : "Illegal probe interval";
				return "Probe(" + someInterval + ")";
		}
		assert false : "Unknown automation type";
		return null;
	}

}
