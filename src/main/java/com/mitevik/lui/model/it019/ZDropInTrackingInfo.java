package com.mitevik.lui.model.it019;

import java.io.Serializable;

/** public tracking inline dialog tracking data */
public class ZDropInTrackingInfo implements Serializable
{
	final static long serialVersionUID = -7434463124901253167L;

	/** ddown selected, not <code>null</code> */
	public final DropInTrackingType mDropInTrackingType;
	/** alpha text box content, may be <code>null</code> */
	public final String mDropInTrackingAlias;

	// cstrs ---------------------------------------------------------------

	/** cstr */
	public ZDropInTrackingInfo(final DropInTrackingType dropInTrackingType, final String dropInTrackingAlias)
	{
		mDropInTrackingType = dropInTrackingType;
		mDropInTrackingAlias = dropInTrackingAlias;
	}

	/** copy cstr */
	public ZDropInTrackingInfo(final ZDropInTrackingInfo that)
	{
		// Both references are shared with the source. The alias is a String and so cannot change.
		this(that.mDropInTrackingType, that.mDropInTrackingAlias);
	}

}
