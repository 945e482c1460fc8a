/*
 * Defines the workflow links offered on the customization page, each carrying a function name, a
 * resource key suffix, a confirm flag, optional click JavaScript and an icon name. isVisible
 * decides from the selected object type and the edit mode whether a link shows. The page and
 * title-key methods combine the function name or key suffix with lookups in CustomizationSettings,
 * and getOnClick builds the client-side click handler.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.actions2.CustomizationSettings.SelectedObjectType;

import java.util.ResourceBundle;

public enum CustomizationWorkflowAction
{
	COMPARE_DRAFT_WITH_PRODUCTION("compareDraftWithProduction",
								  "link.compareDraftWithProduction",
								  false,
								  "return hostedObjectCustomizer.openComparePage();",
								  "customization.compareWithPublic"),
	REVERT_EDIT_SOURCE("resetEditSource", "link.resetEditSource", false, "return hostedObjectCustomizer.openRevertPage();", "customization.resetEditSource"),
	;

	private final String mFunction;
	private final String mResourceKeySuffix;
	private final boolean mRequiresConfirm;
	private final String mCustomActionJavaScript;
	public final String mSVGIconName;

	private CustomizationWorkflowAction(String pFunction,
										String pResourceKeySuffix,
										boolean pRequiresConfirm,
										String pCustomActionJavaScript,
										String pSVGIconName)
	{
		mFunction = pFunction;
		mResourceKeySuffix = pResourceKeySuffix;
		mRequiresConfirm = pRequiresConfirm;
		mCustomActionJavaScript = pCustomActionJavaScript;
		mSVGIconName = pSVGIconName;
	}

	public boolean isVisible(CustomizationSettings pSettings)
	{
		SelectedObjectType selectedObjectType = pSettings.getSelectedObjectType();
		// Page templates show both links even outside edit mode, which is why this check comes
		// before the edit-mode test.
		if (selectedObjectType == SelectedObjectType.PAGE_TEMPLATE)
		{
			return (this == REVERT_EDIT_SOURCE) || (this == COMPARE_DRAFT_WITH_PRODUCTION);
		}
		if (!pSettings.isEditMode())
		{
			return false;
		}
		// In edit mode an error group offers only the comparison, and every other type offers both
		// links.
		if (selectedObjectType == SelectedObjectType.ERROR_GROUP)
		{
			return this == COMPARE_DRAFT_WITH_PRODUCTION;
		}
		else
		{
			return (this == REVERT_EDIT_SOURCE) || (this == COMPARE_DRAFT_WITH_PRODUCTION);
		}
	}

	public String getPage(CustomizationSettings pSettings)
	{
		// Always asks for the list-container default; getPageForType lets the caller choose.
		return CustomizationSettings.getPageForType(pSettings.getSelectedObjectType(), mFunction, true);
	}

	public String getPageForType(SelectedObjectType pType, boolean pDefaultIsListContainer)
	{
		return CustomizationSettings.getPageForType(pType, mFunction, pDefaultIsListContainer);
	}

	public String getTitleKey(CustomizationSettings pSettings)
	{
		return getTitleKey(pSettings, pSettings.getSelectedObjectType());
	}

	public String getTitleKey(CustomizationSettings pSettings, SelectedObjectType pType)
	{
		// Example: with a prefix P from getMessageKeyPrefix, COMPARE_DRAFT_WITH_PRODUCTION yields
		// "P.link.compareDraftWithProduction".
		return CustomizationSettings.getMessageKeyPrefix(pSettings.isEditMode(), pType) + '.' + mResourceKeySuffix;
	}

	public String getOnClick(CustomizationSettings pSettings, ResourceBundle pBundle)
	{
		return getOnClick(pSettings, pBundle, pSettings.getSelectedObjectType());
	}

	public String getOnClick(CustomizationSettings pSettings, ResourceBundle pBundle, SelectedObjectType pType)
	{
		// Custom JavaScript takes precedence over the confirm flag; both constants supply it, so
		// both return from here.
		if (mCustomActionJavaScript != null)
		{
			return mCustomActionJavaScript;
		}
		else if (mRequiresConfirm)
		{
			// The confirm text is looked up under prefix + ".confirm." + function name and encoded
			// for a single-quoted JavaScript string, and the handler returns showBusyIf applied to
			// the confirm result.
			return "return showBusyIf(confirm('" +
				   Util.encodeStringForJavaScript(pBundle.getString(CustomizationSettings.getMessageKeyPrefix(pSettings.isEditMode(),
																											  pType) +
																	".confirm." + mFunction)) +
				   "'));";
		}
		else
		{
			// With neither custom script nor confirmation, the handler only calls showBusy.
			return "showBusy();";
		}
	}
}
