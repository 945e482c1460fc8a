/*
 * Holds a target group's name and description as a model bean that tracks changes and refuses
 * edits once petrified. Each setter first throws PetrificationException if the bean is petrified,
 * then ignores null. It stores the value and raises the changed flag only when the value differs
 * from the current one. isComplete asks for both texts to be present and non-empty.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lib.util.ChangeAware;
import com.mitevik.lib.util.PetrificationException;

/**
 * This class represents general information about target groups structure
 */
public class GeneralInfo extends PetrifiableModelBean implements ChangeAware
{
	static final long serialVersionUID = -7497101417324475527L;

	/** Indicator whether object has been changed. */
	private boolean mChanged;
	
	private String mName;
	
	private String mDescription;

	@Deprecated
	private String mCategorySeqNo;
	
	/**
	 * Constructor
	 */
	public GeneralInfo()
	{
	}
	
	/**
	 * Constructor
	 * @param name
	 * @param description 
	 */
	public GeneralInfo(String name, String description)
	{
		mName = name;
		mDescription = description;
	}

	/**
	 * Creates new <code>GeneralInfo</code> object
	 * @param info
	 */
	public GeneralInfo(GeneralInfo info)
	{
		// Only the name and description are copied; the new object's changed flag starts false and
		// mCategorySeqNo stays null.
		this (info.getmName(), info.getmDescription());
	}
	
	/** {@inheritDoc} */
	public boolean isChanged()
	{
		return(mChanged);
	}

	/** {@inheritDoc} */
	public void setChanged(boolean changed)
	{
		mChanged = changed;
	}

	public boolean isComplete()
	{
		// Both fields must be non-null and non-empty, so a bean built with the no-argument
		// constructor is incomplete until both setters have stored values.
		return mName != null && !mName.isEmpty() && mDescription != null && !mDescription.isEmpty();
	}
	
	/**
	 * @return name
	 */
	public String getmName()
	{
		return(mName);
	}
	
	public void setmName(String name)
	{
		if (ismPetrified())
		{
			throw new PetrificationException();
		}
		// Null arguments are ignored, so this setter can never clear a name back to null; only the
		// constructors can leave it null.
		if ( name != null)
		{
			if (!name.equals(mName))
			{
				this.mName = name;
				setChanged(true);
			}
		}
	}
	
	/**
	 * @return description
	 */
	public String getmDescription()
	{
		return(mDescription);
	}
	
	public void setmDescription(String description)
	{
		if (ismPetrified())
		{
			throw new PetrificationException();
		}
		if ( description != null)
		{
			if (!description.equals(mDescription))
			{
				this.mDescription = description;
				setChanged(true);
			}
		}
	}

	public String getmCategorySeqNo()
	{
		// This class never assigns the field, so a null value is reported as the string "-1".
		if (mCategorySeqNo == null)
			return "-1";
		return mCategorySeqNo;
	}
}
