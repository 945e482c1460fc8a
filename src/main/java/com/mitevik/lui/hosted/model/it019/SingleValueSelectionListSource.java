/*
 * Concrete selection list source adding nothing of its own, with a no-argument constructor and a
 * copy constructor that copies the base fields.
 */
package com.mitevik.lui.hosted.model.it019;

public class SingleValueSelectionListSource extends SelectionListSource
{
	
	static final long serialVersionUID = 8610405999064665056L;

	public SingleValueSelectionListSource(
			)
	{
		super();
	}
	
	public SingleValueSelectionListSource(
			final SingleValueSelectionListSource pSingleValueSelectionListSource
			)
	{
    	super(pSingleValueSelectionListSource);
	}

}
