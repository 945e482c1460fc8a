/*
 * Holds one error message's default text and customized text, with a delete mark and a public
 * change flag. Editing the custom text or resetting it to the default clears the delete mark and
 * sets the change flag, while setting the delete mark alone leaves the change flag as it is.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.HostedImagesView;

/**
 * This class has a default and a customized error text.
 */
public class CustomizedErrorTextBean
{
	private String mCustomText;
	private String mDefaultText;
	private boolean mMarkedForDelete;
	public boolean mChanged;

	public CustomizedErrorTextBean(String pDefaultText, String pCustomText, boolean pMarkedForDelete)
	{
		mDefaultText = pDefaultText;
		mCustomText = pCustomText;
		mMarkedForDelete = pMarkedForDelete;
		mChanged = false;
	}

	public String getCustomText()
	{
		return mCustomText;
	}

	public String getDefaultText()
	{
		return mDefaultText;
	}

	public void setCustomText(String pCustomText)
	{
		// Assigning an equal value, null included, keeps the delete mark and the change flag as
		// they were.
		if (!Util.areObjectsEqual(pCustomText, mCustomText))
		{
			mCustomText = pCustomText;
			mMarkedForDelete = false;
			mChanged = true;
		}
	}

	public boolean isMarkedForDelete()
	{
		return mMarkedForDelete;
	}

	public void setMarkedForDelete(boolean pMarkedForDelete)
	{
		mMarkedForDelete = pMarkedForDelete;
	}

	public void postProcessHTMLForHostedImagesAfterGetFromModel(HostedImagesView pHostedImageView, String pContext)
	{
		// Both texts pass through the hosted image view with the same context.
		mDefaultText = pHostedImageView.getProcessedSourceAfterGetFromModel(mDefaultText, pContext);
		mCustomText = pHostedImageView.getProcessedSourceAfterGetFromModel(mCustomText, pContext);
	}

	public void resetToSystemDefault()
	{
		// Sets the change flag even when the custom text already equals the default.
		mCustomText = mDefaultText;
		mChanged = true;
		mMarkedForDelete = false;
	}
}
