package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.util.IteratorChain;
import com.mitevik.lib.util.OneElementIterator;
import com.mitevik.lib.util.PetrificationException;

import java.util.Iterator;

import org.apache.struts.action.ActionErrors;

/**
 * Holds at most one topics parameter and its optional group heading. While mTopicsParameterUsed is
 * false, no UI elements or parameters are exposed.
 */
public class TopicsParameterSettings
extends TargetGroupParameterSettings
{
	static final long serialVersionUID = -5553209813008323274L;
	private ParameterGroupHeading mGroupHeading;
	private TopicsParameter mTopicsParameter;
    private boolean mTopicsParameterUsed;

	public TopicsParameterSettings()
	{
		mGroupHeading = new ParameterGroupHeading();
		// New settings start with an empty multiple-select parameter and the used flag false.
		mTopicsParameter = new TopicsParameterMultipleSelect();
	}

	public TopicsParameterSettings(final TopicsParameterSettings src)
	{
		final TopicsParameter parameterSrc = src.getmTopicsParameter();

		// Both parts are cloned, so edits to the copy do not reach src. A null parameter is
		// carried over as null, but src's heading must not be null.
		mTopicsParameter = (parameterSrc == null ? null : (TopicsParameter) parameterSrc.clone());

		mGroupHeading = (ParameterGroupHeading) src.getmGroupHeading().clone();

		mTopicsParameterUsed = src.ismTopicsParameterUsed();
	}

	@Override
	public boolean isChanged()
	{
		// The parameter can be null here when it was copied from a source without one.
		if (mTopicsParameter != null)
		{
			return mTopicsParameter.isChanged()
				|| mGroupHeading.isChanged()
				|| super.isChanged();
		}

		return mGroupHeading.isChanged()
			|| super.isChanged();
	}

	@Override
	public void setChanged(final boolean isChanged)
	{
		// Sets the flag on every contained part, so after clearing it isChanged reports only later
		// edits.
		if (mTopicsParameter != null) mTopicsParameter.setChanged(isChanged);

		mGroupHeading.setChanged(isChanged);

		super.setChanged(isChanged);
	}

	@Override
	public boolean equals(final Object o)
	{
		if (o == this) return true;

		if (!(o instanceof TopicsParameterSettings)) return false;

		final TopicsParameterSettings rhs = (TopicsParameterSettings) o;

		final boolean areEqualGroupHeadings = (mGroupHeading.equals(rhs.mGroupHeading));
		// The used flag is compared as well, so the same parameter counts as unequal when it is
		// enabled on only one side.
		final boolean areEqualTopicsParameterUsedAndParameter =
			mTopicsParameterUsed == rhs.ismTopicsParameterUsed()
            &&
            (mTopicsParameter == null
                ? rhs.mTopicsParameter == null
                : mTopicsParameter.equals(rhs.mTopicsParameter));

        return (
            areEqualGroupHeadings
            &&
            areEqualTopicsParameterUsedAndParameter
		);
	}

	@Override
	public int getUIElementCount()
	{
        // 0 when unused, 1 for the parameter alone, 2 when a heading with a non-empty label comes
        // before it.
        if (!mTopicsParameterUsed)
        {
            return 0;
        }

        int ret = 1;

        if (
            mGroupHeading.getmLabel() != null
            &&
            !mGroupHeading.getmLabel().isEmpty()
        )
        {
            ret = 2;
        }

        return ret;
	}

	/**
	 * return the requested user interface element.
	 *
	 * @param index index
     *
	 */
	@Override
	public UIElement getmUIElement(final int index)
	{
		// Index layout follows getUIElementCount. With a heading, 0 is the heading and 1 the
		// parameter; without one, 0 is the parameter. Any other index gives null.
		final int numUIElements = getUIElementCount();

		UIElement ret;
		if (numUIElements == 2 && index == 0)
		{
			ret = mGroupHeading;
		}
		else if (numUIElements == 1 && index == 0
			||
			numUIElements == 2 && index == 1)
		{
			ret = mTopicsParameter;
		}
		else
		{
			assert false : "Illegal index";
			ret = null;
		}

		return ret;
	}

	/**
	 * The group heading comes first if it has a non-empty label.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Iterator<? extends UIElement> getUIElements()
	{
        // Null rather than an empty iterator when unused, so callers must check for it.
        if (!mTopicsParameterUsed)
        {
            return null;
        }

        final OneElementIterator parameterIterator = new OneElementIterator(mTopicsParameter);

        if (
            mGroupHeading.getmLabel() != null
            &&
            !mGroupHeading.getmLabel().isEmpty()
        )
        {
            // Heading first, then the parameter, which matches the index order of getmUIElement.
            final IteratorChain chain = new IteratorChain(new OneElementIterator(mGroupHeading));
            chain.addToChain(parameterIterator);
            return chain;
        }

        return parameterIterator;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Iterator<UIElement> getParameters()
	{
        return
            !mTopicsParameterUsed
        ?
            null
        :
            new OneElementIterator(mTopicsParameter) ;
	}

    /**
     * Get the number of parameters.
     *
     */
    @Override
    public int getParameterCount()
    {
        return
            !mTopicsParameterUsed
        ?
            0
        :
            1 ;
    }

	/**
	 * Reset the value of each parameter contained in this definition.
	 */
	@Override
	public void resetParameterInput()
	{
		if (ismPetrified())
		{
			throw new PetrificationException();
		}

        if (mTopicsParameterUsed)
        {
            mTopicsParameter.resetValue();
        }
	}

	@Override
	public ActionErrors validateParameterInput(
		ActionErrors pErrors
	)
	{
        // Only a changed parameter is validated, whether or not it is used; otherwise pErrors is
        // returned as passed.
        if (
    		mTopicsParameter != null && mTopicsParameter.isChanged()
        )
        {
			pErrors = mTopicsParameter.validateInput(pErrors);
        }

		return pErrors;
	}

	/**
	 * Set the topics parameter.
     *
     * This is possible only if the topics parameter is used.
     *
	 * @param pTopicsParameter the new parameter
     * 
	 */
	public void setTopicsParameter(
		final TopicsParameter pTopicsParameter
	)
	{
		// These are assertions only; with assertions disabled, neither condition is enforced.
		assert mTopicsParameterUsed : "May only be set if topics parameter is used";

		assert pTopicsParameter != null : "topics parameter may not be set to null";

		// Compared by identity: setting the same instance does not mark a change, but an equal
		// copy does.
		if (pTopicsParameter != mTopicsParameter)
		{
			mTopicsParameter = pTopicsParameter;
			setChanged(true);
		}
	}

	/**
	 * Get the topics parameter object.
     *
	 * @return get the topics parameter object
     *
	 */
	public TopicsParameter getmTopicsParameter()
	{
		return mTopicsParameter;
	}

	/**
	 * get the parameter group heading.
     *
	 * @return get the parameter group heading
     *
	 */
	public ParameterGroupHeading getmGroupHeading()
	{
		return mGroupHeading;
	}

	/**
	 * Check whether the optional topics page and its contained parameter
     * is completely defined.
     *
     * If the topics parameter is not used, the definition is complete.
	 */
	@Override
	public boolean isParameterDefinitionComplete()
	{
        return
            !mTopicsParameterUsed
        ||
            mTopicsParameter.isDefinitionComplete() ;
	}

	@Override
	public boolean areParameterDefinitionsComplete(
		final UIElement pOptionalElement
	)
	{
		// Naming the topics parameter as the optional element makes this true whatever its
		// definition.
		return pOptionalElement == mTopicsParameter
			|| this.isParameterDefinitionComplete();
	}

	/**
	 * Checks whether all parameter values are supplied.
     *
     * If the topics parameter is not used, this method returns true.
     * 
	 *
	 * @return true if and only if all parameter values are supplied.
	 */
	@Override
	public boolean areParameterValuesSupplied()
	{
        return
            !mTopicsParameterUsed
        ||
            mTopicsParameter.isValueSupplied() ;
	}

    /**
     * Return whether the topics parameter is used.
     * 
     * @return true if and only if the topics parameter is used.
     */
	public boolean ismTopicsParameterUsed()
	{
		return mTopicsParameterUsed;
	}

    /**
     * Set whether the topics parameter is used.
     * 
     * @param value true to use the topic parameter, false otherwise.
     */
	public void setmTopicsParameterUsed(
		final boolean value
	)
	{
		// setChanged(true) also marks the parameter and the heading as changed.
		if (mTopicsParameterUsed != value)
		{
			setChanged(true);
			mTopicsParameterUsed = value;
		}
	}
}
