package com.mitevik.lui.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

/**
 * Base for drop-in edit forms. Subclasses supply the form name and the forward.
 */
abstract public class EditDropInBaseForm extends ModelFormBase {

    private String mName;
    private String mDescription;
    private String mType_Page; // page only
    private boolean mContainsHTML;
    private String mOpeningTag;
    private String mClosingTag;

    protected boolean mAdvancedOptionsEnabled_Page; // page only

    /**
     * Opening and closing tags stay null here and must be set before validate runs.
     */
    protected EditDropInBaseForm() {

        mName = "";
        mDescription = "";
        mContainsHTML = true;

        mType_Page = getClass().getName();
    }

    protected EditDropInBaseForm(String name, String description, boolean containsHTML, String openingTag, String closingTag) {

        // Runs first so mType_Page is set before the fields are overwritten.
        this();

        mName = name;
        mDescription = description;
        mContainsHTML = containsHTML;
        mOpeningTag = openingTag;
        mClosingTag = closingTag;
    }

    public abstract String getFormName();
    public abstract String getForward();

    public String getmName() {
        return mName;
    }

    /**
     * A null name throws here.
     */
    public void setmName(String name) {
        mName = name.trim(); // leading/trailing blanks must be suppressed
    }

    public String getmDescription() {
        return mDescription;
    }

    public void setmDescription(String description) {
        mDescription = description;
    }

    public String getmType_Page() {
        return mType_Page;
    }

    public void setmType_Page(String type) { // page only
        mType_Page = type;
    }

    public boolean ismContainsHTML() {
        return mContainsHTML;
    }

    public void setmContainsHTML(boolean containsHTML) {
        mContainsHTML = containsHTML;
    }

    public String getmOpeningTag() {
        return mOpeningTag;
    }

    public void setmOpeningTag(String openingTag) {
        mOpeningTag = (openingTag == null ? null : openingTag.trim()); // leading/trailing blanks must be suppressed
    }

    public String getmClosingTag() {
        return mClosingTag;
    }

    public void setmClosingTag(String closingTag) {
        mClosingTag = (closingTag == null ? null : closingTag.trim()); // leading/trailing blanks must be suppressed
    }

    /**
     * Collects every violated rule rather than stopping at the first. Returns null when all fields
     * are valid. The tags must be non-null at this point.
     */
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {

        /* This method will be called when the user submits this form.
         * If any validation rule is violated, this method will return
         * an ActionErrors object. If an ActionErrors object is returned,
         * it will not be sent to the corresponding Action yet. Instead,
         * the form is returned to the JSP that corresponds to the
         * attribute "input" in the action mapping.
         */
        ActionErrors errors = null;

        if (mName.isEmpty()) {

            errors = new ActionErrors();
            errors.add("errors", new ActionError("dropIns/editDropIn.err.noNameSupplied"));
            errors.add("mName", new ActionError("dropIns/editDropIn.err.fieldMarker")); // this error will flag fields in red
        } else if (mName.charAt(0) == '*') {

            errors = new ActionErrors();
            errors.add("errors", new ActionError("dropIns/editDropIn.err.nameMustNotStartWithAsterisk"));
            errors.add("mName", new ActionError("dropIns/editDropIn.err.fieldMarker")); // this error will flag fields in red
        }

        if (mDescription.isEmpty()) {

            if (errors == null) {
                errors = new ActionErrors();
            }
            errors.add("errors", new ActionError("dropIns/editDropIn.err.noDescriptionSupplied"));
            errors.add("mDescription", new ActionError("dropIns/editDropIn.err.fieldMarker")); // this error will flag fields in red
        }

        if (mOpeningTag.isEmpty()) {

            if (errors == null) {
                errors = new ActionErrors();
            }
            errors.add("errors", new ActionError("dropIns/editDropIn.err.noOpeningTagSupplied"));
            errors.add("mOpeningTag", new ActionError("dropIns/editDropIn.err.fieldMarker")); // this error will flag fields in red
        }

        if (mClosingTag.isEmpty()) {

            if (errors == null) {
                errors = new ActionErrors();
            }
            errors.add("errors", new ActionError("dropIns/editDropIn.err.noClosingTagSupplied"));
            errors.add("mClosingTag", new ActionError("dropIns/editDropIn.err.fieldMarker")); // this error will flag fields in red
        }

        return errors;
    }

    public boolean isAdvancedOptionsEnabled_Page() {
        return mAdvancedOptionsEnabled_Page;
    }

    public void setAdvancedOptionsEnabled_Page(boolean advancedOptionsEnabled) {
        mAdvancedOptionsEnabled_Page = advancedOptionsEnabled;
    }

    /**
     * Advanced options start enabled whenever the tags or the HTML flag differ from the defaults
     * "{{", "}}" and true.
     */
    public void doAfterModelToBean() {
        if ((!"{{".equals(mOpeningTag) || !"}}".equals(mClosingTag)) || !mContainsHTML) {
            mAdvancedOptionsEnabled_Page = true;
        }
    }

    /**
     * Must run before the bean is copied to the model, so that disabling advanced options stores
     * the defaults.
     */
    public void doBeforeBeanToModel() {
        /**
         * In case the user toggled the value of this page-only property to disabled,
         * this means that he wants to reset the advanced options to default values.
         */
        if (!mAdvancedOptionsEnabled_Page) {
            mOpeningTag = "{{";
            mClosingTag = "}}";
            mContainsHTML = true;
        }
    }
}
