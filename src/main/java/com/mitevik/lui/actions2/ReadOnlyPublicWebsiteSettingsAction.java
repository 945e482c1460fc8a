package com.mitevik.lui.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lui.model.ApplicationPageHistory;

/**
 * View preferences relevant to the public web site.
 */
public class ReadOnlyPublicWebsiteSettingsAction
	extends LUIStruts2ModelDrivenAction<ReadOnlyPublicWebsiteSettingsViewData> {

	/**
	 * The index of the item on which to delete/edit value, or {@code -1} for
	 * add.
	 */
	private int mCustomValueEditIndex = -1;


	/**
	 * This is the session key under which the read-only view data is kept between requests.
	 */
	protected String getModelSessionKey() {
		return ReadOnlyPublicWebsiteSettingsViewData.SESSION_KEY;
	}


	/*
	 * Overridden from LUIStruts2ModelDrivenAction.
	 */
	@Override
	protected ReadOnlyPublicWebsiteSettingsViewData createNewViewData()
		throws InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException, InvalidUsageException {

		// The view data is built for the current user and session. prepare() then fills it from
		// the hosted object.
		return new ReadOnlyPublicWebsiteSettingsViewData(mBundle, mCurrentUser, mSession);
	}


	/**
	 * Converts the model into view data.
	 */
	public String prepare() {
		return execute(() -> {
			mViewData.modelToView(mSession);
			return "redirectToInput";
		});
	}

	/**
	 * Stores the selected custom placeholder for editing.
	 */
	public String prepareForEditCustomValuePlaceholder() {
		return execute(() -> {
			mSession.setAttribute(
				EditWebsitePlaceholderViewData.SESSION_KEY,
				mViewData.getCustomValueForEdit(mCustomValueEditIndex));
			return "editPlaceholder";
		});
	}

	/**
	 * Stores a new custom placeholder for editing.
	 */
	public String prepareForAddCustomValuePlaceholder() {
		return execute(() -> {
			mSession.setAttribute(EditWebsitePlaceholderViewData.SESSION_KEY,
				mViewData.getCustomValueForEdit(-1));
			return "editPlaceholder";
		});
	}

	/**
	 * Deletes the selected custom placeholder.
	 */
	public String deleteCustomValuePlaceholder() {
		return execute(() -> {
			mViewData.deleteCustomValuePlaceholder(mCustomValueEditIndex, mViewData.getHostedObject());
			return "redirectToInput";
		});
	}


	public void setCustomValueEditIndex(int customValueEditIndex) {
		mCustomValueEditIndex = customValueEditIndex;
	}


	/**
	 * If defined, returns the URL of the previous page, as stored in session.
	 */
	public String getReturnURL() {
		// This is null when no previous page has been stored in the session.
		return (String)mSession.getAttribute(ApplicationPageHistory.PREVIOUS_PAGE_SESSION_KEY);
	}
}
