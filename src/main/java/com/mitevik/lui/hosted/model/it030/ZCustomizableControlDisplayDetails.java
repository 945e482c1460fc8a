package com.mitevik.lui.hosted.model.it030;

import java.io.Serializable;

/**
	This defines how a control on a particular customizable page looks like.
*/
public class ZCustomizableControlDisplayDetails
implements Serializable, Cloneable
{	// definition data
	private static final long	serialVersionUID = 3599644278041675563L;
	
	/**
		Label of the control
	*/
	public final String			mLabel;
	
	/**
		Description of the control
	*/
	public final String			mDescription;
	
	/**
		Style definitions in CSS form. Must be NEVER null: if no style attributes exist, this will be an empty string
	*/
	public final String			mDefaultStyleAttributes;
	
	/**
		Creates a new ZCustomizableControlDisplayDetails with the specified values.
		
		@param label The String to be used as the control's label.
		
		@param description The control's description.
		
		@param defaultStyleAttributes The control's CSS style attributes; null is stored as an empty string.
	*/
	public ZCustomizableControlDisplayDetails(final String label, final String description, final String defaultStyleAttributes)
	{	mLabel = label;
		mDescription = description;
		
		// Null is stored as an empty string to keep the never-null rule on
		// mDefaultStyleAttributes. clone() passes through this constructor, so copies keep that
		// rule too.
		mDefaultStyleAttributes = defaultStyleAttributes != null ? defaultStyleAttributes : "";			
	}

// Cloneable
	@SuppressWarnings("CloneDoesntCallSuperClone")
	@Override
	public ZCustomizableControlDisplayDetails clone()
	{ return new ZCustomizableControlDisplayDetails(mLabel, mDescription, mDefaultStyleAttributes); }
	
// data methods
	public boolean isEmpty()
	{ return mLabel == null || mLabel.isEmpty(); }
}
