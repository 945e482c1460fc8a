package com.mitevik.lui.recipients.action;

import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.net.InternalJSPRequest;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.IconTag;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.HeaderFieldsEditForm;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.recipients.form.HeaderFieldBean;
import com.mitevik.lui.recipients.form.HeaderFieldType;

import javax.servlet.http.HttpServletRequest;

/**
 * Contains constants and methods specific for the header fields edit page.
 */
public interface HeaderFieldsEditPage {

	/**
	 * This request parameter comes from a link on a server-side status icon in the
	 * header fields list. Its value is the index of the header field which has
	 * been edited.
	 *
	 * Its value comes to the server side via an Ajax request and is intended to
	 * generate and answer Ajax request with a fragment of HTML code which
	 * is displayed in a popup window for editing the header's popup.
	 */
	public static final String SELECT_HEADER_FOR_EDIT = "selectHeaderForEdit";

	/**
	 * This request parameter comes from the button in the popup displayed by
	 * {@link #SELECT_HEADER_FOR_EDIT} request and comes to the server side via
	 * Ajax request. Its presence indicates that the header fields should be
	 * updated in the {@link HeaderFieldsEditForm}form from the current values
	 * of the Editor Fields.
	 */
	public static final String APPLY_HEADER_EDIT = "applyHeaderEdit";

	/**
	 * The name of the Ajax widget used to display the popup content.
	 */
	public static final String HEADER_EDIT_POPUP_CONTENT = "headerEditPopupContent";


	/**
	 * Gets the result for an Ajax request to edit a single header field.
	 */
	default DataAjaxResult getResultForHeaderFieldEditRequest(HttpServletRequest rq, WizardForm form)
            throws InternalServerException {
		DataAjaxResult ajaxResult = null;

		// If both parameters are present, the apply request wins and the select parameter is
		// ignored.
		if (rq.getParameter(APPLY_HEADER_EDIT) != null) {
			rq.setAttribute("doAjax", "true");
			HeaderFieldsEditForm headerFieldsForm = (HeaderFieldsEditForm)form;

			// Note that the Edit fields have already got their values in the
			// validation phase. We can now simply copy the editable values
			// to the header fields list.

			// For standard field type, there may be constraints which allow for
			// one field at most and which probably have to be changed.
			// In this case, we will set the corresponding constraints field type
			// to standard field.
			HeaderFieldBean editField = headerFieldsForm.getSelectedHeaderField();
			HeaderFieldBean[] fields = headerFieldsForm.getHeaderFields();

			// Only EMAIL and NAME are limited to one field. Example: if field 2 is set to EMAIL
			// while field 0 is already EMAIL, field 0 becomes STANDARD_MERGE_FIELD.
			if (editField.getFieldType() == HeaderFieldType.EMAIL
					|| editField.getFieldType() == HeaderFieldType.NAME) {
				for (int i = 0; i < fields.length; ++i) {
			    	// The edited field itself is skipped so it keeps its new type.
			    	if (i != headerFieldsForm.getSelectedHeaderFieldIndex()) {
			    		if (fields[i].getFieldType() == editField.getFieldType()) {
			    			fields[i].setFieldType(HeaderFieldType.STANDARD_MERGE_FIELD);
			    		}
			    	}
				}
			}

			// Everything else is done automatically.
			ajaxResult = new DataAjaxResult();
			ajaxResult.writeOk();

		} else {
			String selectedIndex = rq.getParameter(SELECT_HEADER_FOR_EDIT);
			if (selectedIndex != null) {
				rq.setAttribute("doAjax", "true");
				// The form is put into the session before the JSP is rendered.
				rq.getSession().setAttribute("editHeaderForm", form);
				HeaderFieldsEditForm headerFieldsForm = (HeaderFieldsEditForm)form;

				ajaxResult = new DataAjaxResult();
				// The index must be set before the JSP renders. A non-numeric parameter throws
				// NumberFormatException.
				headerFieldsForm.setSelectedHeaderFieldIndex(Integer.parseInt(selectedIndex));
				String dataString = NetUtil.getResultFromJSP(
						"/JSP/recipients/headerFieldSettings.jsp",
						new InternalJSPRequest.Parameters(
								"formName", form.getFormName()),
								rq,
								LUIMain.getContext(),
								IconTag.SVGWriter.SPRITE
						);

				ajaxResult.writeString(HEADER_EDIT_POPUP_CONTENT, dataString);
				ajaxResult.writeOk();
	        }
		}

		// null when neither parameter is present.
		return ajaxResult;
	}
}
