package com.mitevik.lui.templates.actions2;

import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.IconTag;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.LUIStruts2ModelDrivenAction;
import com.mitevik.lui.actions2.ZErrorInfo;
import com.mitevik.lui.templates.form.EditTemplateForm;

import java.util.Vector;

public class ManageTemplatePlaceholdersAction extends LUIStruts2ModelDrivenAction<ManageTemplatePlaceholdersViewData> {

    /**
     * Resolves to "ManageTemplatePlaceholdersAction.sessionKey"; the same key is removed after a
     * finished delete or save.
     */
    private static final String VIEW_DATA_SESSION_KEY = ManageTemplatePlaceholdersAction.class.getSimpleName() + ".sessionKey";

    public static final String DIALOG_ID = "placeholderDialog";
    public static final String DIALOG_BODY_ID = "placeholderDialogBody";
    public static final String PLACEHOLDER_SECTION_ID = "templatePlaceholders";
    public static final String PLACEHOLDER_CONTENT_ID = "templatePlaceholdersPanelContent";
    public static final String PLACEHOLDER_CONTENT_PAGE = "/JSP/templates/templateEditorPlaceholderPanelEntries.jsp";

    public static final String PLACEHOLDER_SETTING_FORM_NAME = "placeholderSettingsForm";

    public static final String PARAM_PLACEHOLDER_ID = "id";
    public static final String PARAM_FOR_ADDITIONAL_IMAGE_CODE = "image";

    public static final String RESULT_PLACEHOLDER_CODE = "placeholderID";
    public static final String RESULT_SHOW_DIALOG = "showDialog";
    public static final String RESULT_DIALOG_BODY = "dialogBody";
    public static final String RESULT_PLACEHOLDER_SECTION_CONTENT_ID = "placeholderSectionContentID";
    public static final String RESULT_PLACEHOLDER_SECTION_CONTENT = "placeholderSectionEntries";
    public static final String RESULT_PLACEHOLDER_LIST = "placeholderList";
    public static final String RESULT_CONTENT_HTML = "contentHTML";
    public static final String RESULT_CONTENT_PLAIN = "contentPlain";

    @Override
    protected ManageTemplatePlaceholdersViewData createNewViewData() {
        return new ManageTemplatePlaceholdersViewData(mBundle);
    }

    protected String getModelSessionKey() {
        return VIEW_DATA_SESSION_KEY;
    }

    /**
     * <p>Renders an AJAX response to delete a template placeholder.
     * Expects the following parameters:</p>
     * <ol>
     *        <li>placeholder ID to delete</li>
     * </ol>
     * @return SUCCESS or ERROR
     */
    public String delete() {
        return executeAjax(ajaxResult -> {
            mViewData.deletePlaceholder(
                    (EditTemplateForm) LUIMain.getFromSessionSafely(mSession, "templateForm"),
                    LUIMain.getFromRequestSafely(mRequest, PARAM_PLACEHOLDER_ID));
            prepareResultForEditorUpdate(ajaxResult);
        });
    }

    /**
     * <p>Renders an AJAX response to prepare for placeholder creation (prefilling with default
     * values) and inserting the placeholder directly into page/SMS content.</p>
     * <p>Expects the following parameters:</p>
     * <ol>
     *        <li>HTML code for image placeholder, for any additional code - null.</li>
     * </ol>
     * @return SUCCESS or ERROR
     */
    public String prepareForCreateAndInsert() {
        return executeAjax(ajaxResult -> {
            mViewData.prepareForCreate(
                    (EditTemplateForm) LUIMain.getFromSessionSafely(mSession, "templateForm"),
                    mRequest.getParameter(PARAM_FOR_ADDITIONAL_IMAGE_CODE));
            prepareResultForDialogDisplay(ajaxResult);
        });
    }

    /**
     * <p>Renders an AJAX response to prepare for editing an existing placeholder (prefilling with
     * its current values).</p>
     * <p>Expects the following parameters:</p>
     * <ol>
     *        <li>placeholder ID to edit</li>
     * </ol>
     * @return SUCCESS or ERROR
     */
    public String prepareForEdit() {
        return executeAjax(ajaxResult -> {
            mViewData.prepareForEdit(
                    (EditTemplateForm) LUIMain.getFromSessionSafely(mSession, "templateForm"),
                    LUIMain.getFromRequestSafely(mRequest, PARAM_PLACEHOLDER_ID));
            prepareResultForDialogDisplay(ajaxResult);
        });
    }

    /**
     * <p>Renders an AJAX response to prepare for creating a copy of an existing placeholder
     * (prefilling with the values of the source placeholder).</p>
     * <p>Expects the following parameters:</p>
     * <ol>
     *        <li>placeholder ID to copy (source placeholder)</li>
     * </ol>
     * @return SUCCESS or ERROR
     */
    public String prepareForCopy() {
        return executeAjax(ajaxResult -> {
            mViewData.prepareForCopy(
                    (EditTemplateForm) LUIMain.getFromSessionSafely(mSession, "templateForm"),
                    LUIMain.getFromRequestSafely(mRequest, PARAM_PLACEHOLDER_ID));
            prepareResultForDialogDisplay(ajaxResult);
        });
    }

    /**
     * <p>Renders an AJAX response to save changes to a template placeholder or save a new template
     * placeholder.</p>
     * <p>Expects the following parameters:</p>
     * <ul>
     *        <li>placeholder ID</li>
     *        <li>Display name</li>
     *        <li>Input required?</li>
     *        <li>Value type</li>
     *        <li>Preview auto image</li>
     *        <li>Preview auto text</li>
     *        <li>User-defined preview text</li>
     *        <li>Number of multi-previews</li>
     * </ul>
     * @return SUCCESS or ERROR
     */
    public String save() {
        return executeAjax(ajaxResult -> {
            // Save runs only when validation returns no errors. Otherwise the dialog is rendered
            // again from the unchanged view data, so the user's input is kept.
            Vector<ZErrorInfo> validationResult = mViewData.validate();
            if (validationResult.isEmpty()) {
                mViewData.save();
                prepareResultForEditorUpdate(ajaxResult);
            } else {
                for (ZErrorInfo errorInfo : validationResult) {
                    // The markers must be attached before the dialog JSP is rendered below, or it
                    // cannot show them.
                    errorInfo.addErrorAndInputFieldMarkers(ManageTemplatePlaceholdersAction.this);
                }
                prepareResultForDialogDisplay(ajaxResult);
            }
        });
    }

    /**
     * Keeps the dialog open and replaces its body with the freshly rendered settings dialog.
     */
    private void prepareResultForDialogDisplay(DataAjaxResult ajaxResult) throws InternalServerException {
        ajaxResult.writeBoolean(RESULT_SHOW_DIALOG, true);
        ajaxResult.writeCData(RESULT_DIALOG_BODY, NetUtil.getResultFromJSP("/JSP/templates/placeholderSettingsDialog.jsp", null, mRequest, LUIMain.getContext(), IconTag.SVGWriter.SPRITE));
        ajaxResult.writeOk();
    }

    /**
     * Closes the dialog and re-renders the placeholder panel. The content ID is sent so the client
     * knows which element receives the new entries.
     */
    private void prepareResultForEditorUpdate(DataAjaxResult ajaxResult) throws InternalServerException {
        // close dialog
        ajaxResult.writeBoolean(RESULT_SHOW_DIALOG, false);
        // update placeholder section
        ajaxResult.writeCData(RESULT_PLACEHOLDER_SECTION_CONTENT_ID, PLACEHOLDER_CONTENT_ID);
        ajaxResult.writeCData(RESULT_PLACEHOLDER_SECTION_CONTENT, NetUtil.getResultFromJSP(PLACEHOLDER_CONTENT_PAGE, null, mRequest, LUIMain.getContext(), IconTag.SVGWriter.SPRITE));
        // tell if we need to insert a tag into the editor
        if (mViewData.mustInsertPlaceholderAfterSave()) {
            String additionalImageCode = mViewData.getmAdditionalImageCode();
            if (additionalImageCode != null) {
                // The image code holds "{0}" where the ID goes. For example, "a{0}b" with ID
                // "logo" gives "alogob".
                ajaxResult.writeString(RESULT_PLACEHOLDER_CODE, additionalImageCode.replace("{0}", mViewData.getPlaceholderID()));
            } else {
                // With no image code, a plain tag is built. For example, opening tag "[[", ID
                // "name" and closing tag "]]" give "[[#name]]".
                ajaxResult.writeString(RESULT_PLACEHOLDER_CODE,
                        mViewData.getOpeningTag() + "#" + mViewData.getPlaceholderID() + mViewData.getClosingTag());
            }
        } else if (mViewData.mustUpdateEditorPlaceholderList()) {
            ajaxResult.writeStringArray(RESULT_PLACEHOLDER_LIST, mViewData.getEditorPlaceholders());
            // maybe content has been updated by replacing a placeholder?
            if (mViewData.mustUpdateEditorContent()) {
                String content = mViewData.getEditorContentHTML();
                if (content != null) {
                    ajaxResult.writeCData(RESULT_CONTENT_HTML, content);
                }
                content = mViewData.getEditorContentPlain();
                if (content != null) {
                    ajaxResult.writeCData(RESULT_CONTENT_PLAIN, content);
                }
            }
        }
        ajaxResult.writeOk();
        // Only a finished delete or save drops the session view data. The dialog paths keep it, so
        // a later save works on the same placeholder and flags that the prepare call set up.
        mSession.removeAttribute(VIEW_DATA_SESSION_KEY);
    }

}
