/*
 * Base for Struts actions that edit the set of placeholder values of a user template. It creates
 * the view data from the bundle, the request and the current user, and names the session key under
 * which that model is kept. It also tells subclasses whether a request parameter name is one of
 * the four file-upload fields of the selected value.
 */
package com.mitevik.lui.templates.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lui.actions2.LUIStruts2ModelDrivenAction;

import java.util.Vector;

/**
 * Базовый класс для действий в контексте редактирования набора значений заполнителей пользовательского
 * шаблона
 */
public abstract class TemplatePlaceholderValuesActionBase
    extends LUIStruts2ModelDrivenAction<TemplatePlaceholderValuesViewData> {

    /**
     * Filled once in the static block below and only read afterwards; these are the exact
     * parameter names that a file upload for the selected value sends.
     */
    private static final Vector<String> FILE_UPLOAD_REQUEST_PARAMETER_NAMES;

    static {
        FILE_UPLOAD_REQUEST_PARAMETER_NAMES = new Vector<String>();
        FILE_UPLOAD_REQUEST_PARAMETER_NAMES.add("selectedValue.binaryFile");
        FILE_UPLOAD_REQUEST_PARAMETER_NAMES.add("selectedValue.binaryFileFileName");
        FILE_UPLOAD_REQUEST_PARAMETER_NAMES.add("selectedValue.binaryFileContentType");
        FILE_UPLOAD_REQUEST_PARAMETER_NAMES.add("selectedValue.binaryFileSize");
    }

    protected boolean isFileUploadParameterName(String pName) {
        // The match is exact and case-sensitive, so "selectedValue.binaryFileSize" gives true and
        // "selectedValue.binaryfilesize" gives false.
        return FILE_UPLOAD_REQUEST_PARAMETER_NAMES.contains(pName);
    }

    /**
     * Ключ в сессии, где хранится модель
     */
    protected String getModelSessionKey() {
        return TemplatePlaceholderValuesViewData.SESSION_KEY;
    }

    @Override
    protected TemplatePlaceholderValuesViewData createNewViewData()
        throws InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException {

        // Builds a fresh view data object, which needs the bundle, the request and the current
        // user.
        return new TemplatePlaceholderValuesViewData(
            mBundle,
            mRequest,
            mCurrentUser
        );
    }
}
