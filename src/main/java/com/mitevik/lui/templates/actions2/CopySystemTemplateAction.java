package com.mitevik.lui.templates.actions2;

import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lui.actions2.LUIStruts2ModelDrivenAction;

import org.apache.struts2.interceptor.validation.SkipValidation;

/**
 * Struts 2 actions of the copy-system-template dialog. All state lives in the view data found
 * under getModelSessionKey, so the calls after prepareForCopy rely on it having run first.
 */
public class CopySystemTemplateAction extends LUIStruts2ModelDrivenAction<CopySystemTemplateViewData> {

	private static final String PARAM_TARGET_FOLDER_NODE_SEQ_NO = "targetFolderNodeSeqNo";

	private static final String PARAM_TEMPLATE_NODE_SEQ_NO = "templateNodeSeqNo";

	@Override
	protected CopySystemTemplateViewData createNewViewData() throws InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException, InvalidUsageException {
		return new CopySystemTemplateViewData(mBundle);
	}

	protected String getModelSessionKey() {
		return CopySystemTemplateViewData.SESSION_KEY;
	}

	public String prepareForCopy() {

		return execute(() -> {

			// Either parameter may be absent. Null values make the view data fall back to the
			// explorer's selected or marked node.
			mViewData.prepareForCopy(
					mRequest.getParameter(PARAM_TARGET_FOLDER_NODE_SEQ_NO),
					mRequest.getParameter(PARAM_TEMPLATE_NODE_SEQ_NO),
					mCurrentUser,
					mSession);

			//remaining members of view data are initialized throughout callbacks from preview pane

			return "redirectToInput";

		});

	}

	@SkipValidation
	public String refreshPreview() {

		// The view data rebuilds the preview only if the language or logo option changed since the
		// last call.
		return executeAjax((DataAjaxResult ajaxResult) ->

			mViewData.refreshPreview(mCurrentUser));

	}

	@SkipValidation
	public String copy() {

		return execute(() -> {

			mViewData.copy(mCurrentUser, mSession);
			return "editCopy";

		});

	}

	@SkipValidation
	public String cancel() {

		return execute(() -> "explorer");

	}

	/**
	 * Builds the URL of the "copySystemTemplate_prepareForCopy" action.
	 *
	 * @param targetFolderNodeSeqNo to "preset" target folder - if null, the user templates folder is used and the selected explorer node is copied
	 * @param templateNodeSeqNo to "preset" template for copy - only used together with a target folder; if null, the marked explorer node is copied
	 */
	public static String getPrepareForCopyURL(
			String targetFolderNodeSeqNo,
			String templateNodeSeqNo
			) {

		// Example: getPrepareForCopyURL("12", "34") gives
		// "/templates/copySystemTemplate_prepareForCopy.action?targetFolderNodeSeqNo=12&templateNodeSeqNo=34".
		// Values are appended as given, so they must already be URL-safe.
		String url = "/templates/copySystemTemplate_prepareForCopy.action";

		if (targetFolderNodeSeqNo != null) {
			url += "?" + PARAM_TARGET_FOLDER_NODE_SEQ_NO + "=" + targetFolderNodeSeqNo;

			// The template parameter is dropped without a target folder, matching prepareForCopy,
			// which ignores it in that case.
			if (templateNodeSeqNo != null) {
				url += "&" + PARAM_TEMPLATE_NODE_SEQ_NO + "=" + templateNodeSeqNo;
			}
		}

		return url;

	}

}
