package com.mitevik.lui.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lui.LUIMain;
import com.opensymphony.xwork2.validator.annotations.CustomValidator;
import com.opensymphony.xwork2.validator.annotations.Validations;

import org.apache.struts2.interceptor.validation.SkipValidation;

/**
 * Handler for the "Contact data" page.
 */
@Validations
public class CustomDesignContactFieldsAction extends LUIStruts2ModelDrivenAction<CustomDesignContactFieldsViewData> {

	/**
	 * Session key for the view data.
	 */
	protected String getModelSessionKey() {
		return CustomDesignContactFieldsViewData.SESSION_KEY;
	}

	/**
	 * @see com.mitevik.lui.actions2.LUIStruts2ModelDrivenAction#createNewViewData()
	 */
	@Override
	protected CustomDesignContactFieldsViewData createNewViewData() throws InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException {
		return new CustomDesignContactFieldsViewData(LUIMain.getBundle(mSession), mCurrentUser);
	}

	/**
	 * Just to provide acknowledgement.
	 *
	 * @return <code>struts2.xml#success</code>.
	 */
	@SkipValidation
	public String showSuccess() {
		return execute(() -> "success");
	}

	/**
	 * Just prepare for editing when returning from a redirect.
	 *
	 * @return <code>struts2.xml#redirectToInput</code>.
	 */
	@SkipValidation
	public String prepareForEdit() {
		return execute(() -> {
			mViewData.modelToView();

			return "redirectToInput";
		});
	}

	/**
	 * Just to provide input. Necessary step when returning from a redirect.
	 *
	 * @return <code>struts2.xml#input</code>.
	 */
	@SkipValidation
	public String showInput() {
		return execute(() -> "input");
	}

	/**
	 * Save changes.
	 *
	 * @return <code>struts2.xml#corporateIdentity</code>.
	 */
	@Validations(customValidators = {
			@CustomValidator(type = "emailAddress", fieldName = "email", key = "customDesign/editContactFields.err.invalidEmail")
	})
	public String save() {
		return execute(() -> {
			// persist changes
			mViewData.viewToModel();

			return "corporateIdentity";
		});
	}

	/**
	 * Cancel editing - the form content is reloaded from the stored data.
	 *
	 * @return <code>struts2.xml#corporateIdentity</code>.
	 */
	@SkipValidation
	public String cancel() {
		return execute(() -> {
			// discard changes
			mViewData.modelToView();

			return "corporateIdentity";
		});
	}

}
