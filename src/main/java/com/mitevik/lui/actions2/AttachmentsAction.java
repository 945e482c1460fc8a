/*
 * Loads and saves attachment view data from one of two session sources. isEditMailJobContent
 * chooses between them the same way in both directions. One source is the mail job content form
 * that SetContentAction keeps in the session. The other is the notification mail edit buffer held
 * by the CustomizationSettings session attribute.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.SetContentAction;
import com.mitevik.lui.hosted.actions2.CustomizationEditBufferNotificationMail;
import com.mitevik.lui.hosted.actions2.CustomizationSettings;

import java.util.Objects;

public abstract class AttachmentsAction<T extends AttachmentsViewData> extends ContentDialogAction<T>
{
	protected AttachmentsAction(String pActionMappingKey, String pPublicTitleMessageKey,
		String pHelpPopupKey)
	{
		super(pActionMappingKey, pPublicTitleMessageKey, pHelpPopupKey);
	}

	@Override
	protected void loadData() throws InternalServerException
	{
		if (mViewData.isEditMailJobContent())
		{
			// requireNonNull fails fast with a NullPointerException when the session holds no
			// content form.
			mViewData.load(Objects.requireNonNull(SetContentAction.getContentForm(mSession)));
		}
		else
		{
			CustomizationSettings settings =
				(CustomizationSettings)mSession.getAttribute(CustomizationSettings.SETTINGS_SESSION_KEY);
			// The edit buffer must be a notification mail buffer for the cast to succeed, and the
			// current user is passed as the CacheScope argument.
			mViewData.load(
				(CustomizationEditBufferNotificationMail)settings.getEditBuffer(),
				mCurrentUser);
		}
	}

	@Override
	protected void saveData() throws InternalServerException
	{
		if (mViewData.isEditMailJobContent())
		{
			mViewData.save(Objects.requireNonNull(SetContentAction.getContentForm(mSession)));
		}
		else
		{
			CustomizationSettings settings =
				(CustomizationSettings)mSession.getAttribute(CustomizationSettings.SETTINGS_SESSION_KEY);
			mViewData.save((CustomizationEditBufferNotificationMail)settings.getEditBuffer());
		}
	}
}
