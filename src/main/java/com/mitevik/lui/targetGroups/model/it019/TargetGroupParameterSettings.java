/*
 * Abstract model bean holding a target group's UI elements, some of which are parameters.
 * Subclasses supply the elements along with the completeness and validation rules. The base class
 * filters the parameter elements out of the element iterator, counts them and keeps a changed
 * flag. Completeness of the settings is defined as completeness of the parameter definitions.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lib.util.FilteredIterator;

import java.util.Iterator;

import org.apache.struts.action.ActionErrors;

/**
 * Base class for objects holding the UI elements of a TargetGroup with Parameters.
 */
public abstract class TargetGroupParameterSettings
    extends PetrifiableModelBean
{
    static final long serialVersionUID = 7203597626540311192L;

    //= Instance variables =================================================

    private boolean mChanged;

    public abstract Iterator<? extends UIElement> getUIElements();
    public abstract int getUIElementCount();

    /**
     * Returns null when the subclass provides no element iterator. Otherwise it wraps the iterator
     * in a filter that keeps UserParameter and SubscribersFilterConditionChangeInfo elements.
     */
    public Iterator<? extends UIElement> getParameters()
    {
        Iterator<? extends UIElement> uiElements = getUIElements();
        if (uiElements == null)
        {
            return null;
        }
        /* Filter the list according to the type */
        return new FilteredIterator(
            uiElements,
            element -> ((element instanceof UserParameter) ||
                        (element instanceof SubscribersFilterConditionChangeInfo == true))
        );
    }
    /**
     * Walks a fresh element iterator and counts the UserParameter instances; a null iterator
     * counts as zero.
     */
    public int getParameterCount()
    {
        int result = 0;
        Iterator<? extends UIElement> uiElements = getUIElements();
        if (uiElements == null)
        {
            return 0;
        }
        while (uiElements.hasNext() == true)
        {
            UIElement element = uiElements.next();
            if (element instanceof UserParameter)
            {
                result++;
            }
        }
        return result;
    }

    public abstract UIElement getmUIElement(int idx);

    public abstract void resetParameterInput();
    public abstract ActionErrors validateParameterInput(ActionErrors errors)
      throws ActionException,
             InternalServerException;
    public abstract boolean isParameterDefinitionComplete();
    public abstract boolean areParameterDefinitionsComplete(UIElement element);
    public abstract boolean areParameterValuesSupplied();

    /**
     * TargetGroupWithParameters combines this flag with the target group's own changed flag.
     */
    public void setChanged(boolean changed)
    {
        this.mChanged = changed;
    }
    public boolean isChanged()
    {
        return mChanged;
    }

    public boolean isComplete()
    {
        return isParameterDefinitionComplete();
    }
}
