package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;

/**
 * This class defines a common base for all elements of the user interface.
 *
 */
public abstract class UIElement
extends PetrifiableModelBean
{
    static final long serialVersionUID = -5261674694785078158L;
	protected String mLabel;
	protected String mDescription;
	
	/**
	 * Indicates whether the state of this object has changed since it
	 * has been marked as unchanged.
	 */
	private boolean mChanged;

	/**
	 * Default construction.
	 */
	protected UIElement()
	{
	}
	
	/**
	 * Construction.
     * 
	 * @param pLabel this element's label.
	 * @param pDescription this element's description.
	 */
	protected UIElement(
		final String pLabel,
		final String pDescription
	)
	{
		mLabel = pLabel;
		mDescription = pDescription;
	}

	/**
	 * Copy construction.
	 */
	protected UIElement(final UIElement pSource)
	{
		this(
			pSource.mLabel,
			pSource.mDescription
		);
	}

	@Override
	public boolean equals(final Object pRhs)
	{
		// Only label and description are compared. The changed flag and the concrete subclass are
		// ignored.
		if (!(pRhs instanceof UIElement))
		{
			return false;
		}

		final UIElement arhs = (UIElement) pRhs;
		
		// Null-safe: two null labels are equal, but a null and a non-null label are not.
		final boolean labelsAreEqual = mLabel == null ? arhs.mLabel == null : mLabel.equals(arhs.mLabel);
		final boolean descriptionsAreEqual = mDescription == null ? arhs.mDescription == null : mDescription.equals(arhs.mDescription);
		
		return labelsAreEqual && descriptionsAreEqual;
	}

	@Override
	public int hashCode()
	{
		// Consistent with equals: only label and description contribute.
		final int labelHash = mLabel == null ? 0 : mLabel.hashCode();
		final int descriptionHash = mDescription == null ? 0 : mDescription.hashCode();
		return 31 * labelHash + descriptionHash;
	}

	public void setChanged(final boolean isChanged)
	{
		mChanged = isChanged;
	}

	public boolean isChanged()
	{
		return mChanged;
	}
	
	/**
	 * checks whether this element is completely and consistently defined.
	 */
	public boolean isDefinitionComplete()
	{
		// The constructors do not trim, so a label of spaces is complete only if it bypassed
		// setmLabel.
		return	mLabel != null && !mLabel.isEmpty();
	}

	/**
	 * Get the label.
	 *
	 * @return the label
	 */
	public String getmLabel()
	{
		return mLabel;
	}

	/**
	 * set the label.
	 *
	 * @param aLabel the label to set
	 * 
	 * @throws PetrificationException if the object is already petrified
	 */
	public void setmLabel(String aLabel)
	{
		// A petrified element rejects every change.
		if (ismPetrified())
		{
			throw	new PetrificationException();
		}
		
		if (aLabel != null)
		{
			// The label is trimmed before the comparison, so " Name " after "Name" does not mark a
			// change.
			aLabel = aLabel.trim();
		}

		if (!Util.areObjectsEqual(mLabel, aLabel))
		{
			mLabel = aLabel;
			setChanged(true);
		}
	}

	/**
	 * Get the description.
	 *
	 * @return the description.
	 */
	public String getmDescription()
	{
		return mDescription;
	}

	/**
	 * set the description.
     * 
	 * @param pDescription the description to set
     * 
	 * @throws PetrificationException if the object is already petrified
	 */
	public void setmDescription(final String pDescription)
	{
		if (ismPetrified())
		{
			throw	new PetrificationException();
		}

		// Unlike the label, the description is stored untrimmed.
		if (!Util.areObjectsEqual(mDescription, pDescription))
		{
			mDescription = pDescription;
			setChanged(true);
		}
	}
}
