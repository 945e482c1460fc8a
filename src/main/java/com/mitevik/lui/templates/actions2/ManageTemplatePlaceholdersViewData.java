/*
 * Holds the state of one placeholder dialog between requests: a prepare method binds an
 * EditTemplateForm through init and sets up a working TemplatePlaceholder, the setters change that
 * working copy, and validate followed by save writes it into the form's TemplateSource. Delete and
 * save also set output flags that tell the caller whether to insert a new tag, resend the
 * placeholder list, or resend the editor content. The three cached editor strings set through
 * setmSubject, setmHTMLSource_Page and setmPlainText are pushed into the form at the next init, so
 * editor text sent with a dialog request is not lost. The getters also build select option lists,
 * with labels taken from the resource bundle.
 */
package com.mitevik.lui.templates.actions2;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.actions2.ZErrorInfo;
import com.mitevik.lui.form.HTMLSelectOption;
import com.mitevik.lui.templates.form.EditTemplateForm;
import com.mitevik.lui.templates.model.it028.TemplateContentType;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholder;
import com.mitevik.lui.templates.model.it028.TemplateSource;

import java.util.ResourceBundle;
import java.util.Vector;

/**
 * The prepare and delete methods must run first, because the setters, validate, save and most
 * getters dereference mPlaceholder or mTemplateForm, which stay null until init and a prepare
 * method have set them.
 */
public class ManageTemplatePlaceholdersViewData {

    /**
     * Supplies the copy-ID pattern in prepareForCopy and every option label built below.
     */
    private final ResourceBundle mBundle;

    // Data input
    private EditTemplateForm mTemplateForm;
    /**
     * Null means the placeholder is new (created or copied); non-null means an edit, and save
     * compares it with the current ID to detect a rename.
     */
    private String mOriginalID; // may be null
    /**
     * For edit and copy this is a clone, so dialog changes reach the template source only when
     * save calls setPlaceholder.
     */
    private TemplatePlaceholder mPlaceholder;

    // Data output
    private boolean mMustInsertPlaceholderAfterSave;
    /**
     * Set for delete, for a new placeholder and for a rename, since each of these changes the set
     * of IDs the editor knows.
     */
    private boolean mMustUpdateEditorPlaceholderList;
    /**
     * Set only when a renamed placeholder was used in the content, so the caller resends the
     * rewritten HTML and plain text.
     */
    private boolean mMustUpdateEditorContent;
    /**
     * Non-null only after prepareForCreate received image code; it also switches the value type
     * option lists into their image variant.
     */
    private String mAdditionalImageCode;

    /**
     * Null means no pending value; a non-null value overwrites the form field on the next init.
     */
    private String mTemplateForm_Subject;
    private String mTemplateForm_HTMLSource_Page;
    private String mTemplateForm_PlainText;

    public ManageTemplatePlaceholdersViewData(ResourceBundle pBundle) {
        mBundle = pBundle;
    }

    /**
     * Resets every per-dialog field, so values left from an earlier dialog in the same session
     * cannot leak into this one; only the cached editor strings survive.
     */
    private void init(@NotNull EditTemplateForm pTemplateForm, String pMustInsertPlaceholderAfterSaveCode) {
        // prevent losing unsaved updates...
        if (mTemplateForm_Subject != null) {
            pTemplateForm.setmSubject(mTemplateForm_Subject);
        }
        if (mTemplateForm_HTMLSource_Page != null) {
            pTemplateForm.setmHTMLSource_Page(mTemplateForm_HTMLSource_Page);
        }
        if (mTemplateForm_PlainText != null) {
            pTemplateForm.setmPlainText(mTemplateForm_PlainText);
        }
        mTemplateForm = pTemplateForm;
        mOriginalID = null;
        mPlaceholder = null;
        mMustUpdateEditorPlaceholderList = false;
        mMustUpdateEditorContent = false;
        mMustInsertPlaceholderAfterSave = false;
        mAdditionalImageCode = pMustInsertPlaceholderAfterSaveCode;
    }

    public void setmHTMLSource_Page(String mHTMLSource_Page) {
        mTemplateForm_HTMLSource_Page = mHTMLSource_Page;
    }

    public void setmPlainText(String mPlainText) {
        mTemplateForm_PlainText = mPlainText;
    }

    public void setmSubject(String mSubject) {
        mTemplateForm_Subject = mSubject;
    }

    public boolean mustInsertPlaceholderAfterSave() {
        return mMustInsertPlaceholderAfterSave;
    }

    public boolean mustUpdateEditorPlaceholderList() {
        return mMustUpdateEditorPlaceholderList;
    }

    public boolean mustUpdateEditorContent() {
        return mMustUpdateEditorContent;
    }

    /**
     * Marks the list for resending, since the ID disappears, and clears the form's view buffers
     * after changing the source.
     */
    public void deletePlaceholder(@NotNull EditTemplateForm pTemplateForm, @NotNull String pID) {
        init(pTemplateForm, null);
        mMustUpdateEditorPlaceholderList = true;
        mTemplateForm.getmTemplateSource().removePlaceholder(pID);
        mTemplateForm.clearContentViewBuffers();
    }

    /**
     * Empty strings rather than nulls let validate call isEmpty on ID, display name and preview
     * text without a NullPointerException, and make an untouched ID fail as missing.
     */
    public void prepareForCreate(@NotNull EditTemplateForm pTemplateForm, String pMustInsertPlaceholderAfterSaveCode) {
        init(pTemplateForm, pMustInsertPlaceholderAfterSaveCode);
        mMustInsertPlaceholderAfterSave = true;
        mPlaceholder = new TemplatePlaceholder();
        mPlaceholder.setmID("");
        mPlaceholder.setmDisplayName("");
        mPlaceholder.setmPreviewUserDefinedText("");
    }

    /**
     * Picks the new ID before init, reading the source straight from the parameter form.
     */
    public void prepareForCopy(@NotNull EditTemplateForm pTemplateForm, @NotNull String sourceID) {
        TemplateSource templateSource = pTemplateForm.getmTemplateSource();
        // get free new name - "{0}" in the template is replaced by a sequence number until the ID is unused
        String idTemplate = mBundle.getString("templates/placeholderSettingsDialog.msg.copyOf") + sourceID;
        // With a pattern such as "copy{0}_" and source "price", the candidates are "copy_price",
        // then "copy2_price", "copy3_price" and so on until one is unused; numbering starts at 2
        // because the unnumbered form counts as the first.
        String newID = idTemplate.replace("{0}", "");
        for (int sequence = 2; templateSource.existsPlaceholderWithID(newID); ++sequence) {
            newID = idTemplate.replace("{0}", String.valueOf(sequence));
        }
        init(pTemplateForm, null);
        // mOriginalID stays null after init, so save treats the copy as a new placeholder and
        // flags the list for update.
        mPlaceholder = templateSource.getPlaceholder(sourceID).clone();
        mPlaceholder.setmID(newID);
    }

    /**
     * The clone keeps the stored placeholder unchanged if the dialog is cancelled or fails
     * validation.
     */
    public void prepareForEdit(@NotNull EditTemplateForm pTemplateForm, @NotNull String pExistingID) {
        init(pTemplateForm, null);
        mOriginalID = pExistingID;
        mPlaceholder = mTemplateForm.getmTemplateSource().getPlaceholder(pExistingID).clone();
    }

    /**
     * Assumes validate has passed; the action calls it first, so the new ID is non-empty and
     * unique.
     */
    public void save() {
        TemplateSource templateSource = mTemplateForm.getmTemplateSource();
        if (mOriginalID == null) {
            mMustUpdateEditorPlaceholderList = true;
        } else
        if (!mOriginalID.equals(mPlaceholder.getmID())) {
            // rename placeholder
            mMustUpdateEditorPlaceholderList = true;
            String openingTag = mTemplateForm.getmOpeningTag_Page();
            String closingTag = mTemplateForm.getmClosingTag_Page();
            String HTMLSource = templateSource.getmHTMLSource();
            String plainText = templateSource.getmPlainText();
            // Run before rewriting so that isPlaceholderUsed reflects the old ID in the current
            // content.
            templateSource.determineUsedPlaceholders(openingTag, closingTag, HTMLSource != null, plainText != null);
            if (templateSource.isPlaceholderUsed(mOriginalID)) {
                mMustUpdateEditorContent = true;
            }
            // HTML and plain text are rewritten separately, and a null body is left untouched.
            if (HTMLSource != null) {
                StringBuilder sb = new StringBuilder(HTMLSource);
                templateSource.renameAllOccurrencesOfPlaceholder(sb, mOriginalID, mPlaceholder.getmID(), openingTag, closingTag);
                templateSource.setmHTMLSource(sb.toString());
            }
            if (plainText != null) {
                StringBuilder sb = new StringBuilder(plainText);
                templateSource.renameAllOccurrencesOfPlaceholder(sb, mOriginalID, mPlaceholder.getmID(), openingTag, closingTag);
                templateSource.setmPlainText(sb.toString());
            }
            // The old entry is removed and usage recomputed against the rewritten text;
            // setPlaceholder below then stores the entry under its new ID.
            templateSource.removePlaceholder(mOriginalID);
            templateSource.determineUsedPlaceholders(openingTag, closingTag, HTMLSource != null, plainText != null);
        }
        // For an edit without rename this replaces the entry with the same ID; for create and copy
        // it adds one.
        templateSource.setPlaceholder(mPlaceholder);
        mTemplateForm.clearContentViewBuffers();
    }

    public String getPlaceholderID() {
        return mPlaceholder.getmID();
    }
    public void setPlaceholderID(String pID) {
        mPlaceholder.setmID(pID);
    }

    public String getDisplayName() {
        return mPlaceholder.getmDisplayName();
    }
    public void setDisplayName(String pDisplayName) {
        mPlaceholder.setmDisplayName(pDisplayName);
    }

    public boolean isInputRequired() {
        return mPlaceholder.ismRequired();
    }
    public void setInputRequired(boolean pInputRequired) {
        mPlaceholder.setmRequired(pInputRequired);
    }

    public String getValueType() {
        return mPlaceholder.getmValueType().toString();
    }
    public void setValueType(String pValueType) {
        // Enum valueOf throws IllegalArgumentException for a name that matches no constant; the
        // same holds for the two setters below.
        mPlaceholder.setmValueType(TemplatePlaceholder.ValueType.valueOf(pValueType));
    }

    public String getPreviewAutoImage() {
        return mPlaceholder.getmPreviewAutoImage().toString();
    }
    public void setPreviewAutoImage(String pPreviewAutoImage) {
        mPlaceholder.setmPreviewAutoImage(TemplatePlaceholder.PreviewAutoImage.valueOf(pPreviewAutoImage));
    }

    public String getPreviewAutoText() {
        return mPlaceholder.getmPreviewAutoText().toString();
    }
    public void setPreviewAutoText(String pPreviewAutoText) {
        mPlaceholder.setmPreviewAutoText(TemplatePlaceholder.PreviewAutoText.valueOf(pPreviewAutoText));
    }

    public String getPreviewUserDefinedText() {
        return mPlaceholder.getmPreviewUserDefinedText();
    }
    public void setPreviewUserDefinedText(String pPreviewUserDefinedText) {
        mPlaceholder.setmPreviewUserDefinedText(pPreviewUserDefinedText);
    }

    public boolean isPlaceholderHighlightingDisabled() {
        return mPlaceholder.ismPlaceholderHighlightingDisabled();
    }
    public void setPlaceholderHighlightingDisabled(boolean disabled) {
        mPlaceholder.setmPlaceholderHighlightingDisabled(disabled);
    }

    public int getPreviewMultiCount() {
        return mPlaceholder.getmPreviewMultiCount();
    }
    public void setPreviewMultiCount(int pPreviewMultiCount) {
        mPlaceholder.setmPreviewMultiCount(pPreviewMultiCount);
    }

    public boolean isBinaryPlaceholder() {
        return mPlaceholder.getmValueType().mBinary;
    }
    public boolean isMultiPlaceholder() {
        return mPlaceholder.getmValueType().mMulti;
    }
    /**
     * True for every auto-text choice except USER_DEFINED, whose preview text comes from the user.
     */
    public boolean isSystemAutoText() {
        return mPlaceholder.getmPreviewAutoText() != TemplatePlaceholder.PreviewAutoText.USER_DEFINED;
    }
    /**
     * Reads the page content type of the bound form, so init must already have run.
     */
    public boolean isForHTML() {
        return mTemplateForm.getmContentType_Page() == TemplateContentType.HTML;
    }

    /**
     * Returns a new, empty list on every call.
     */
    public Vector<HTMLSelectOption> getEmptyList() {
        return new Vector<HTMLSelectOption>();
    }

    public Vector<HTMLSelectOption> getValueTypeOptionsSingle() {
        Vector<HTMLSelectOption> result = new Vector<HTMLSelectOption>();
        // The flag tells orderedSelectOptionsSingle whether this dialog was opened with image code
        // for insertion.
        for (TemplatePlaceholder.ValueType vt : TemplatePlaceholder.ValueType.orderedSelectOptionsSingle(mAdditionalImageCode != null)) {
            String label = mBundle.getString("templates/placeholderSettingsDialog.option.valueType." + vt.mResourceKeySuffix);
            result.add(new HTMLSelectOption(vt.toString(), label));
        }
        return result;
    }

    public Vector<HTMLSelectOption> getValueTypeOptionsMulti() {
        Vector<HTMLSelectOption> result = new Vector<HTMLSelectOption>();
        for (TemplatePlaceholder.ValueType vt : TemplatePlaceholder.ValueType.orderedSelectOptionsMulti(mAdditionalImageCode != null)) {
            String label = mBundle.getString("templates/placeholderSettingsDialog.option.valueType." + vt.mResourceKeySuffix);
            result.add(new HTMLSelectOption(vt.toString(), label));
        }
        return result;
    }

    public Vector<HTMLSelectOption> getPreviewAutoImageOptions() {
        Vector<HTMLSelectOption> result = new Vector<HTMLSelectOption>();
        for (TemplatePlaceholder.PreviewAutoImage pai : TemplatePlaceholder.PreviewAutoImage.orderedSelectOptions()) {
            String label = mBundle.getString("templates/placeholderSettingsDialog.option.previewAutoImage." + pai.mResourceKeySuffix);
            result.add(new HTMLSelectOption(pai.toString(), label));
        }
        return result;
    }

    public Vector<HTMLSelectOption> getPreviewAutoTextOptions() {
        Vector<HTMLSelectOption> result = new Vector<HTMLSelectOption>();
        for (TemplatePlaceholder.PreviewAutoText pai : TemplatePlaceholder.PreviewAutoText.orderedSelectOptions()) {
            String label = mBundle.getString("templates/placeholderSettingsDialog.option.previewAutoText." + pai.mResourceKeySuffix);
            result.add(new HTMLSelectOption(pai.toString(), label));
        }
        return result;
    }

    /**
     * Fixed choices 1 to 10, with the number used as both value and label.
     */
    public Vector<HTMLSelectOption> getPreviewMultiCountOptions() {
        Vector<HTMLSelectOption> result = new Vector<HTMLSelectOption>();
        for (int i=1; i<=10; ++i) {
            String label = String.valueOf(i);
            result.add(new HTMLSelectOption(label, label));
        }
        return result;
    }

    /**
     * The ID checks form one chain, so at most one ID error is reported: invalid characters first,
     * then empty, then not unique. Display name and preview text are checked on their own, giving
     * up to three errors.
     */
    public Vector<ZErrorInfo> validate() {
        Vector<ZErrorInfo> result = new Vector<ZErrorInfo>();
        if (TemplatePlaceholder.containsInvalidPlaceholderNameChars(mPlaceholder.getmID())) {
            // The ID is HTML-encoded because it is echoed back inside the error message; the last
            // argument names the input field to mark.
            result.add(new ZErrorInfo("templates/placeholderSettingsDialog.err.invalidPlaceholderName", Util.encodeHTMLString(mPlaceholder.getmID()), "placeholderID"));
        } else
        if (mPlaceholder.getmID().isEmpty()) {
            result.add(new ZErrorInfo("templates/placeholderSettingsDialog.err.placeholderNameMissing", null, "placeholderID"));
        } else
        if ((mOriginalID == null || !mOriginalID.equals(mPlaceholder.getmID())) && mTemplateForm.getmTemplateSource().existsPlaceholderWithID(mPlaceholder.getmID())) {
            result.add(new ZErrorInfo("templates/placeholderSettingsDialog.err.nameIsNotUnique", Util.encodeHTMLString(mPlaceholder.getmID()), "placeholderID"));
        }
        if (mPlaceholder.getmDisplayName().isEmpty()) {
            result.add(new ZErrorInfo("templates/placeholderSettingsDialog.err.placeholderTitleMissing", null, "displayName"));
        }
        // Preview text is required only for text value types whose auto text is USER_DEFINED.
        if (mPlaceholder.getmValueType().isTypeText()
                && mPlaceholder.getmPreviewAutoText() == TemplatePlaceholder.PreviewAutoText.USER_DEFINED
                && mPlaceholder.getmPreviewUserDefinedText().isEmpty()) {
            result.add(new ZErrorInfo("templates/placeholderSettingsDialog.err.userDefinedPreviewMissing", null, "previewUserDefinedText"));
        }
        return result;
    }

    @NotNull
    public String[] getEditorPlaceholders() {
        // Converts the source's placeholder list to an array for the response.
        return mTemplateForm.getmTemplateSource().getPlaceholderList().toArray(new String[0]);
    }

    @Nullable
    public String getEditorContentHTML() {
        // HTML content is returned only for HTML pages; otherwise null, and the caller then writes
        // no HTML entry.
        if (mTemplateForm.getmContentType_Page() == TemplateContentType.HTML) {
            return mTemplateForm.getmHTMLSource_Page();
        }
        return null;
    }

    @Nullable
    public String getEditorContentPlain() {
        // Plain text is returned for plain pages and for HTML pages that carry alternative text.
        if (mTemplateForm.getmContentType_Page() == TemplateContentType.PLAIN || mTemplateForm.ismHasAltText_Page()) {
            return mTemplateForm.getmPlainText();
        }
        return null;
    }

    /**
     * Null unless the dialog was opened for create with image code.
     */
    public String getmAdditionalImageCode() {
        return mAdditionalImageCode;
    }

    /**
     * The caller wraps "#" plus the ID between this tag and the closing tag when no image code is
     * present.
     */
    @NotNull
    public String getOpeningTag() {
        return mTemplateForm.getmOpeningTag_Page();
    }

    @NotNull
    public String getClosingTag() {
        return mTemplateForm.getmClosingTag_Page();
    }

}
