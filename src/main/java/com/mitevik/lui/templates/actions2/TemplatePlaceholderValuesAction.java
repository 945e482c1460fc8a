package com.mitevik.lui.templates.actions2;

import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.net.InternalJSPRequest;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.IconTag;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.templates.model.TemplatePlaceholdersList;
import com.opensymphony.xwork2.interceptor.ParameterNameAware;

/** Controller for TemplatePlaceholderValuesViewData page. */
public class TemplatePlaceholderValuesAction
		extends TemplatePlaceholderValuesActionBase
		implements ParameterNameAware {

	/** Boolean depending whether binary validation has failed. */
	public static final String BINARY_VALIDATION_FAILED = "binaryValidationFailed";
	/** URL to preview image. */
	public static final String NEW_PREVIEW_IMAGE_URL = "newPreviewImageURL";
	/** CDATA result -- rendered placeholders panel. */
	public static final String CDATA_PLACEHOLDERS_LIST = "placeholdersList";

	/** Index of edited multi value. */
	private int mNavigationIndex;


	/** Within this action, the parameters used to process file upload, are not interpreted. */
	@Override
	public boolean acceptableParameterName(String aParameterName) {
		// Upload fields are left out of parameter injection so the upload handling can set them
		// through the bean's setters.
		return !isFileUploadParameterName(aParameterName);
	}

	/**
	 * Fills view data from the model and returns editor form.
	 */
	public String prepareForEditPlaceholderValue() {
		return execute(() -> {
			mViewData.modelToView(mSession);
			return "editValue";
		});
	}

	/** Returns editor form as response to AJAX request. */
	public String showInput() {
		return execute(() -> "editValue");
	}

	/** Returns backend form of single binary placeholder popup as response to AJAX request. */
	public String showBinaryPlaceholderPopupContents() {
		return execute(() -> "binaryPlaceholderPopupContents");
	}

	/** Resets binary value properties of currently-selected placeholder, and
	 * returns backend form of single binary placeholder popup as response to AJAX request. */
	public String prepareEditBeanAndShowBinaryPlaceholderPopupContents() {
		return execute(() -> {
			mViewData.getSelectedValue().prepareBeanFromSelectedBinaryPlaceholder();
			return "binaryPlaceholderPopupContents";
		});
	}

	/** Saves changes of edited placeholder and re-displays itself in AJAX mode. */
	public String applyChanges() {
		return executeAjax(this::applyToViewData);
	}

	/** Displays another placeholder for editing. */
	public String selectNewPlaceholder() {
		return executeAjax(result -> {
			// The current placeholder is saved before the selection moves, otherwise its unsaved
			// edits would be lost.
			applyToViewData(result);
			mViewData.selectNewPlaceholder();
			mViewData.prepareForEdit();
		});
	}

	/** Adds new value to multi-value placeholder in edit panel, and re-displays itself in AJAX mode. */
	public String addMultiValue() {
		// The new value is added before the form is applied, so the applied view data already
		// includes the added item.
		return executeAjax(result -> {
			mViewData.addMultiValue();
			applyToViewData(result);
			mViewData.prepareForEdit();
		});
	}

	/** Moves item of multi-value placeholder up. Re-displays itself in AJAX mode. */
	public String moveMultiValueUp() {
		// Moving does not apply the form first, so unsaved edits of the current item are not
		// written here.
		return executeAjax(result -> {
			mViewData.moveMultiValue(mNavigationIndex, true);
			mViewData.prepareForEdit();
		});
	}

	/** Moves item of multi-value placeholder down. Re-displays itself in AJAX mode. */
	public String moveMultiValueDown() {
		return executeAjax(result -> {
			mViewData.moveMultiValue(mNavigationIndex, false);
			mViewData.prepareForEdit();
		});
	}

	/** Deletes item of multi-value placeholder. Re-displays itself in AJAX mode. */
	public String deleteMultiValue() {
		return executeAjax(result -> {
			mViewData.deleteMultiValue(mNavigationIndex);
			// The item is removed before the form is applied, so the deleted entry is not written
			// back to the model.
			applyToViewData(result);
			mViewData.prepareForEdit();
		});
	}

	/**
	 * Applies binary settings to placeholder bean and model.
	 *
	 * @return
	 * 		Result flow.
	 */
	public String applyBinarySettings() {
		return executeAjax(result -> {
			// On success, posts back URL of the preview image.
			// Check and apply settings.
			if (mViewData.getSelectedValue().checkAndApplyBinarySettings()) {
				mViewData.cleanupBinaryValue();
				// Force re-drawing of result.
				result.writeString(NEW_PREVIEW_IMAGE_URL, mViewData.getSelectedValue().getBinaryPreviewURL());
				// The preview URL is read after cleanupBinaryValue so it matches the stored state.
				// The false flag tells the client to redraw.
				result.writeBoolean(BINARY_VALIDATION_FAILED, false);
			} else {
				result.writeBoolean(BINARY_VALIDATION_FAILED, true);
			}
		});
	}

	/**
	 * Cancels binary settings.
	 *
	 * @return
	 * 		Result flow.
	 */
	public String cancelBinarySettings() {
		return executeAjax(result -> {
			// Restore original values.
			mViewData.getSelectedValue().restoreOriginalBinaryPlaceholderValues();
			// The restored value is written back to the model right away, and the placeholders
			// panel is re-rendered.
			applyToViewData(result);
			result.writeBoolean(BINARY_VALIDATION_FAILED, false);
		});
	}

	/**
	 * Sets index of the multi value to navigate.
	 */
	public void setNavigationIndex(int aIndex) {
		// Used by the move and delete operations as the index of the multi value they act on.
		mNavigationIndex = aIndex;
	}

	/** Applies changes to view data. Refreshes placeholders list. */
	private void applyToViewData(DataAjaxResult aResult)
			throws InternalServerException, InvalidUsageException {
		mViewData.viewToModel(mRequest);
		((TemplatePlaceholdersList) LUIMain.getFromSessionSafely(mSession, TemplatePlaceholdersList.SESSION_KEY))
				.refresh(mSession);
		// Return placeholder list which might have changed.
		aResult.writeCData(CDATA_PLACEHOLDERS_LIST, NetUtil.getResultFromJSP(
				"/JSP/content/contentEditorTemplatePlaceholdersPanel.jsp",
				new InternalJSPRequest.Parameters("contentOnly", "true"),
				mRequest,
				LUIMain.getContext(),
				IconTag.SVGWriter.SPRITE
		));
	}
}
