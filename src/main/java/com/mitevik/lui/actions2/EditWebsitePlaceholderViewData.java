/*
 * Holds the form state for adding a new placeholder or editing an existing one, and the
 * constructor used decides which. A null original key marks a new placeholder, and editing
 * additionally gets the inherit/custom options and the group-level default. validatePlaceholderKey
 * checks the edited key against the set of existing keys before the edit is applied.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.form.HTMLSelectOption;
import com.mitevik.lui.hosted.subs.custom.CustomValuePlaceholderBase;

import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class EditWebsitePlaceholderViewData extends Struts2ViewData {
    /**
     * The key is derived from the class's simple name.
     */
    public static final String SESSION_KEY = EditWebsitePlaceholderViewData.class.getSimpleName() + ".sessionKey";
    /**
     * Null for new placeholders and for placeholders without a group default;
     * isPlaceholderWithGroupDefault tests this.
     */
    private final String mGroupLevelDefaultValue;
    private boolean mGroupDefaultUsed;
    private String mPlaceholderKey;
    /**
     * Null marks a new placeholder. When set, validatePlaceholderKey ignores this key in the
     * duplicate check.
     */
    private final String mOriginalPlaceholderKey;
    private String mCustomValue;
    /**
     * Stays empty for new placeholders, because only the editing constructor fills it.
     */
    private Vector<HTMLSelectOption> mInheritOptions = new Vector<HTMLSelectOption>();
    
    /** constructor for new placeholders */
    public EditWebsitePlaceholderViewData(ResourceBundle bundle) {
        super(bundle);
        mGroupLevelDefaultValue = null;
        mGroupDefaultUsed = false;
        mOriginalPlaceholderKey = null;
    }

    /** constructor for editing existing placeholders **/
    public EditWebsitePlaceholderViewData(ResourceBundle bundle, ZPlaceholderValueInfo placeholderValueInfo, String presentation) {
        super(bundle);
        mPlaceholderKey = placeholderValueInfo.getKey();
        mOriginalPlaceholderKey = placeholderValueInfo.getKey();
        mCustomValue = presentation;
        mGroupLevelDefaultValue = placeholderValueInfo.getGroupLevelDefaultValue();
        // The group default counts as used exactly when the placeholder is not customized.
        mGroupDefaultUsed = !placeholderValueInfo.isCustomized();

        mInheritOptions.add(new HTMLSelectOption("true", mBundle.getString("hosted/editPublicWebsitePlaceholder.msg.optionInherit")));
        mInheritOptions.add(new HTMLSelectOption("false", mBundle.getString("hosted/editPublicWebsitePlaceholder.msg.optionCustom")));
    }
    
    /**
     * The checks run in order: an empty or null key is an error; otherwise the first invalid
     * character is reported with the key and that character HTML-encoded; otherwise duplicates are
     * checked. The original key is removed from the caller's set itself. For example, keeping the
     * key "greeting" while editing passes, but renaming it to an existing "footer" is a duplicate.
     */
    public void validatePlaceholderKey(@NotNull ActionErrors errors, @NotNull TreeSet<String> validationPlaceholderKeys) {
        if (mPlaceholderKey != null && !mPlaceholderKey.isEmpty()) {
            int pos = CustomValuePlaceholderBase.indexOfFirstInvalidValueKeyChar(mPlaceholderKey);
            if (pos >= 0) {
                errors.add("errors", new ActionError("hosted/editPublicWebsitePlaceholder.err.illegalPlaceholderKey", 
                        Util.encodeHTMLString(mPlaceholderKey),
                        Util.encodeHTMLString(String.valueOf(mPlaceholderKey.charAt(pos)))));
            } else {
                if (getOriginalPlaceholderKey() != null) {
                    // editation, we cannot have a name conflict with our own original name:
                    validationPlaceholderKeys.remove(getOriginalPlaceholderKey());
                } // else: new, so the old existing placeholder keys can be considered to avoid duplicates
                
                if (validationPlaceholderKeys.contains(mPlaceholderKey)) {
                    errors.add("errors", new ActionError("hosted/editPublicWebsitePlaceholder.err.duplicatePlaceholderKey", mPlaceholderKey));
                } 
            }
        } else {
            errors.add("errors", new ActionError("hosted/editPublicWebsitePlaceholder.err.emptyPlaceholderKey"));
        }
    }

    public void setCustomValue(String customValue) {
        mCustomValue = customValue;
    }

    /** 
     * returns true if the placeholder has a group default setting to fall back.
     */
    public boolean isPlaceholderWithGroupDefault() {
        return mGroupLevelDefaultValue != null;
    }
    
    public Vector<HTMLSelectOption> getInheritOptions() {
        return mInheritOptions;
    }

    /**
     * Starts as true for an uncustomized existing placeholder and false for a new one.
     */
    public boolean isGroupDefaultUsed() {
        return mGroupDefaultUsed;
    }

    public void setGroupDefaultUsed(boolean groupDefaultUsed) {
        mGroupDefaultUsed = groupDefaultUsed;
    }

    public String getCustomValue() {
        return mCustomValue;
    }

    public String getGroupLevelDefaultValue() {
        return mGroupLevelDefaultValue;
    }

    public String getOriginalPlaceholderKey() {
        return mOriginalPlaceholderKey;
    }

    public void setPlaceholderKey(String placeholderKey) {
        mPlaceholderKey = placeholderKey;
    }

    public String getPlaceholderKey() {
        return mPlaceholderKey;
    }

}
