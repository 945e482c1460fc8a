/*
 * Takes a binary file upload for the selected placeholder value. Only the four upload parameters
 * are bound to the action, and then the selected value processes the uploaded file inside an AJAX
 * execution.
 */
package com.mitevik.lui.templates.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.opensymphony.xwork2.interceptor.ParameterNameAware;

import java.io.IOException;

/**
 * Действие, обрабатывающее загрузку сведений о значениях заполнителей пользовательского шаблона,
 * задействованных на бинарных файлах
 */
public class TemplatePlaceholderValuesBinaryUploadAction
    extends TemplatePlaceholderValuesActionBase
    implements ParameterNameAware {

    @Override
    public boolean acceptableParameterName(String pParameterName) {
        // Struts binds a parameter only when this returns true, so a parameter such as
        // "selectedValue.name" is ignored by this action.
        return isFileUploadParameterName(pParameterName);
    }

    public String processBinaryFile() {
        return executeAjax(
            pResult -> {

                try {
                    mViewData.getSelectedValue().processUploadedFile();
                }
                catch (IOException e) {
                    // An IOException from processing the file is rethrown with the original kept
                    // as its cause.
                    throw new InternalServerException("Unable to process binary file", e);
                }
            }
        );
    }
}
