/*
 * Shared base for placeholders bound to a form property. It holds the form, property, forced-value
 * attribute, input type, disabled settings and default attribute list as final fields, plus a
 * mutable used flag. Static helpers read string and integer attributes with fallbacks, choose a
 * style class by disabled state, and append an error-marker span after a control's markup.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlStyleAttributeBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;

public abstract class PropertyPlaceholderBase extends CustomPlaceholderBase {
    protected final String mForm;
    protected final String mProperty;
    protected final String mForceValueAttr;
    protected final UserColumnInputType mInputType;
    protected final boolean mDisabled;
    protected final boolean mVariableDisabledState;
    protected final String mDefaultAttributes;
    /**
     * The only mutable state; it starts false and changes only through setmUsed.
     */
    private boolean mUsed;


    public static final String PROFILE_FIELD_NAME_PREFIX = "profile";
    public static final String FORCE_VALUE_ATTRIBUTE_SUFFIX = "#forceValue";
    /**
     * Size defaults are strings so they can be written directly into an HTML size attribute.
     */
    public static final String DEFAULT_TEXT_SIZE = "60";
    public static final String DEFAULT_NUMBER_SIZE = "10";

    /**
     * Single-entry set holding styleclass; as a LinkedHashSet it iterates in insertion order.
     */
    protected static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_READ_ONLY_VALUE =
            new LinkedHashSet<CustomizableControlStyleAttributeBase>(EnumSet.of(CustomizableControlStyleAttribute.styleclass));

    protected PropertyPlaceholderBase(String name,
                                      String form,
                                      String property,
                                      String forceValueAttr,
                                      boolean mRequired,
                                      UserColumnInputType mInputType,
                                      boolean mDisabled,
                                      boolean mVariableDisabledState,
                                      String mDefaultAttributes,
                                      String mDescriptionKey,
                                      boolean mUseDraft,
                                      BlockTagBase mBlockTag) {
        // The second base argument is fixed to false for all property placeholders.
        super(name, false, mRequired, mDescriptionKey, mUseDraft, mBlockTag);
        mForm = form;
        mProperty = property;
        mForceValueAttr = forceValueAttr;
        this.mInputType = mInputType;
        this.mDisabled = mDisabled;
        this.mVariableDisabledState = mVariableDisabledState;
        this.mDefaultAttributes = mDefaultAttributes;
    }

    public boolean ismUsed() {
        return mUsed;
    }

    public void setmUsed(boolean mUsed) {
        this.mUsed = mUsed;
    }

    /**
     * A property takes priority over error text. With a property the marker is a #errors: block
     * tag for it, with only error text the text itself is used, and with neither nothing is
     * appended.
     */
    public static void appendErrorFieldMarker(StringBuilder mBuffer, boolean mTableBased, String mProperty, String mErrorText) {
        if (mProperty != null)
            appendErrorFieldMarker(mTableBased, mBuffer, BlockTagBase.create("#errors:", mProperty));
        else if (mErrorText != null)
            appendErrorFieldMarker(mTableBased, mBuffer, mErrorText);
    }

    private static void appendErrorFieldMarker(boolean mTableBased, StringBuilder mBuffer, String mMarker) {
        // In a table layout the marker gets its own nowrap cell, e.g. <td nowrap> <span
        // class="error">marker</span></td>; otherwise only the leading space and the span are
        // written.
        if (mTableBased) {
            mBuffer.append("<td nowrap>");
        }
        mBuffer.append(' ');
        mBuffer.append("<span class=\"error\">");
        mBuffer.append(mMarker);
        mBuffer.append("</span>");
        if (mTableBased) {
            mBuffer.append("</td>");
        }
    }

    /**
     * Picks disabledclass or enabledclass using this instance's disabled flag and falls back to
     * styleclass. mAttributes must not be null here, unlike in the static variant.
     */
    protected String getStyleClass(ParsedAttributesBase mAttributes) {
        return getStringAttribute(mAttributes, mDisabled ? CustomizableControlStyleAttribute.disabledclass
                : CustomizableControlStyleAttribute.enabledclass,
                mAttributes.get(CustomizableControlStyleAttribute.styleclass)
                );
    }

    /**
     * Takes the disabled flag as an argument and accepts null attributes, in which case it returns
     * null.
     */
    public static String getStyleClass(ParsedAttributesBase mParsedAttributes, boolean mDisabled) {
        return getStringAttribute(mParsedAttributes, mDisabled ? CustomizableControlStyleAttribute.disabledclass
                : CustomizableControlStyleAttribute.enabledclass,
                mParsedAttributes == null ? null : mParsedAttributes.get(CustomizableControlStyleAttribute.styleclass)
                );
    }

    /**
     * A null map and a missing attribute both return mDefault.
     */
    public static String getStringAttribute(ParsedAttributesBase mAttributes, CustomizableControlStyleAttribute mAttribute, String mDefault) {
        String result = mAttributes == null ? null : mAttributes.get(mAttribute);
        return result != null ? result : mDefault;
    }

    /**
     * Returns the default when the value is missing or cannot be parsed; e.g. "abc" or "12.5" give
     * mDefaultValue, while "-3" gives -3.
     */
    public static int getIntAttribute(EnumMap<CustomizableControlStyleAttribute, String> mAttributes, CustomizableControlStyleAttribute mAttribute, int mDefaultValue) {
        String mResult = mAttributes == null ? null : mAttributes.get(mAttribute);
        int mIntResult = mDefaultValue;
        if (mResult != null) {
            try {
                mIntResult = Integer.parseInt(mResult);
            } catch (NumberFormatException ignored) {
            }
        }
        return mIntResult;
    }

    /**
     * Same lookup and fallback for maps keyed by plain strings.
     */
    public static int getIntAttribute(Map<String, String> mAttributes, String mAttribute, int mDefaultValue) {
        String mResult = mAttributes == null ? null : mAttributes.get(mAttribute);
        int mIntResult = mDefaultValue;
        if (mResult != null) {
            try {
                mIntResult = Integer.parseInt(mResult);
            } catch (NumberFormatException ignored) {
            }
        }
        return mIntResult;
    }
}
