/*
 * Base for model-driven actions that report validation errors through Ajax. The protected overload
 * passes the action itself as the TextProvider that resolves message keys.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.io.DataAjaxResult;

import java.util.TreeSet;

public abstract class AjaxValidatedSettingsAction<T> extends LUIStruts2ModelDrivenAction<T>
	implements AjaxSettingsValidator
{
	protected void completeErrorInfoAndWriteToAjaxResult(DataAjaxResult aAjaxResult,
		StringBuilder pErrorDescription, TreeSet<String> pErrorMarks,
		String errorDescriptionOverallFormat)
	{
		completeErrorInfoAndWriteToAjaxResult(this, aAjaxResult, pErrorDescription, pErrorMarks,
			errorDescriptionOverallFormat);
	}
}
