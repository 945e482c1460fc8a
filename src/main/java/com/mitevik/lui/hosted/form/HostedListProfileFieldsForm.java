/*
 * Profile field operations a hosted list form provides: column access, input validation reset and
 * checks, and the selected column type as text.
 */
package com.mitevik.lui.hosted.form;

import com.mitevik.lui.hosted.model.it019.UserColumns;

import org.apache.struts.action.ActionErrors;

public interface HostedListProfileFieldsForm extends HostedListProfileFieldsFormBase {
    UserColumns getmUserColumns();

    void resetInputValidation();

    void validateFields(ActionErrors errors);

    String getmSelectedColumnType_String();

    void setmSelectedColumnType_String(String string);
}
