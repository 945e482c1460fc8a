/*
 * Placeholder row that shows a parameter-group heading among the conditions: it takes its label
 * and description from a UIElement, always counts as supplied, has no value to reset or reload,
 * and yields null instead of a model condition.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterCondition;
import com.mitevik.lui.targetGroups.model.it019.UIElement;

public class SubscribersFilterConditionParameterGroupHeadingViewData extends SubscribersFilterConditionViewData
{
	private String mLabel;

	public SubscribersFilterConditionParameterGroupHeadingViewData(SubscribersFilterConditionGroupViewData parentViewData)
	{
		super(parentViewData);
	}

	@Override
	public boolean isValueSupplied()
	{
		return true;
	}

	@Override
	public void resetValue()
	{
	}

	@Override
	public boolean isParameterGroupHeading()
	{
		return true;
	}

	public void modelToView(UIElement uiElement) throws InternalServerException
	{
		mLabel = uiElement.getmLabel();
		setDescription(uiElement.getmDescription());
	}

	@Override
	public void doAfterSubmitForDialogReload() throws InternalServerException
	{
	}

	/**
	 * Returns null on every call; validateAndApply passes this result on to the group's add.
	 */
	@Override
	public SubscribersFilterCondition viewToModel(int conditionIndex) throws ValidationErrorsException, InternalServerException, ActionException
	{
		return null;
	}

	public String getLabel()
	{
		return mLabel;
	}
}
