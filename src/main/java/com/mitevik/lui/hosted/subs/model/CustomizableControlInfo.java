/*
 * Holds the editing state of one customizable control: fixed field metadata given at construction,
 * a display name and subscriber description that record whether they changed, and two layers of
 * style attributes (custom values parsed from the display details, and system defaults per control
 * type). Subclasses supply the validator, the parsed-attribute container and the defaults for each
 * type. The validator is created on first use and is told the chosen type whenever a custom type
 * is parsed or set. The constructor never calls parseCustomAttributesAndType, so custom values and
 * type stay empty until that protected method runs. Type lookups prefer the custom type and fall
 * back to the system default.
 */
package com.mitevik.lui.hosted.subs.model;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.it030.ZCustomizableControlDisplayDetails;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;

/**
 * Represents an editable (customizable) control.
 */
public abstract class CustomizableControlInfo
{
    /**
     * Only stores the raw inputs: nothing is parsed and no validator is created here, so no
     * subclass hook runs during construction.
     */
    protected CustomizableControlInfo(String fieldName,
                                      String fieldDescriptionForAdminResourceKey,
                                      ZCustomizableControlDisplayDetails displayDetails,
                                      ResourceBundle subscriberPagesBundle,
                                      boolean readOnly,
                                      boolean password,
                                      boolean consentField)
    {
        super();

        mSubscriberPagesBundle = subscriberPagesBundle;
        mFieldName = fieldName;
        mFieldDescriptionForAdminResourceKey = fieldDescriptionForAdminResourceKey;
        // A null displayDetails leaves the label, the subscriber description and the custom
        // attribute string null, which makes parseCustomAttributesAndType do nothing.
        mFieldDisplayName = displayDetails == null ? null : displayDetails.mLabel;
        mFieldDescriptionForSubscriber = displayDetails == null ? null : displayDetails.mDescription;
        mConsentField = consentField;
        mCustomAttributes = displayDetails == null ? null : displayDetails.mDefaultStyleAttributes;
        mReadOnly = readOnly;
        mPassword = password;
    }

    /**
     * Parses mCustomAttributes with the validator and copies every parsed entry into a fresh
     * container from createParsedAttributes. It then turns the type attribute, if present, into a
     * CustomizableControlType and passes it to the validator. An AttributeValidationException is
     * swallowed, so fields assigned before the failing step keep their values.
     */
    protected void parseCustomAttributesAndType()
    {
        if (mCustomAttributes != null) {
            try {
                ParsedAttributesBase tmpParsedAttributes = getValidator().parseAttributeList(mFieldName, mCustomAttributes, true);
                mCustomAttributeValues = createParsedAttributes();
                Iterator<CustomizableControlStyleAttributeBase> tmpAttributes = tmpParsedAttributes.getAttributes();
                // getAttributes returns null for an empty parse result, hence the null check.
                while (tmpAttributes != null && tmpAttributes.hasNext()) {
                    CustomizableControlStyleAttributeBase tmpAttribute = tmpAttributes.next();
                    mCustomAttributeValues.put(tmpAttribute, tmpParsedAttributes.get(tmpAttribute));
                }
                String tmpControlType = mCustomAttributeValues == null ? null : mCustomAttributeValues.getTypeAttributeValue();
                // Enum.valueOf matches constant names exactly, so "dropdown" resolves while
                // "Dropdown" throws IllegalArgumentException, which the catch below does not
                // handle.
                mCustomControlType = tmpControlType == null ? null : CustomizableControlType.valueOf(tmpControlType);
                if (mCustomControlType != null) {
                    getValidator().setType(mCustomControlType);
                }
            }
            catch (AttributeValidationException e) {/* ignore */}
        }
    }

    /**
     * Built once through the subclass factory and then reused, so a type set through setType stays
     * in effect for later callers.
     */
    public AttributeValidatorBase getValidator()
    {
        if (mValidator == null) {
            mValidator = defineAndInitValidator();
        }
        return mValidator;
    }

    public HashSet<CustomizableControlStyleAttributeBase> getSupportedAttributes()
    {
        return getValidator().getSupportedAttributes();
    }

    protected abstract AttributeValidatorBase defineAndInitValidator();

    public abstract ParsedAttributesBase createParsedAttributes();

    protected abstract HashMap<CustomizableControlStyleAttributeBase, String> getSystemDefaultAttributesForType(
            CustomizableControlType controlType,
            ResourceBundle bundle,
            boolean customAttributesForEditor);

    public CustomizableControlType getCustomControlType()
    {
        // An explicitly chosen type wins; without one, the value subclasses store in
        // mSystemDefaultControlType is returned, and that may be null.
        return mCustomControlType == null ? mSystemDefaultControlType : mCustomControlType;
    }

    public CustomizableControlType getSystemDefaultControlType()
    {
        return mSystemDefaultControlType;
    }

    public void setCustomControlType(CustomizableControlType customControlType)
    {
        mCustomControlType = customControlType;
        // Changing the type recomputes the system default attributes for the new type, with the
        // editor flag set, and keeps the validator's type in step.
        mSystemDefaultAttributeValues = getSystemDefaultAttributesForType(mCustomControlType, mSubscriberPagesBundle, true);
        getValidator().setType(mCustomControlType);
    }

    public abstract EnumSet<CustomizableControlType> getAllowedTypes();

    /**
     * True as soon as any supported attribute is the type attribute; an empty supported set gives
     * false.
     */
    public boolean isControlTypeChangeable()
    {
        for (CustomizableControlStyleAttributeBase tmpAttribute : getSupportedAttributes()) {
            if (tmpAttribute.isControlTypeAttribute()) {
                return true;
            }
        }
        return false;
    }

    public String getFieldDescriptionForSubscriber()
    {
        return mFieldDescriptionForSubscriber;
    }

    public String getCustomAttributeValue(CustomizableControlStyleAttributeBase attribute)
    {
        // Null both when no custom values exist yet and when this attribute has no entry.
        return mCustomAttributeValues == null ? null : mCustomAttributeValues.get(attribute);
    }

    public String getSystemDefaultAttributeValue(CustomizableControlStyleAttributeBase attribute)
    {
        return mSystemDefaultAttributeValues == null ? null : mSystemDefaultAttributeValues.get(attribute);
    }

    public void setAttributeValue(CustomizableControlStyleAttributeBase attribute, String value)
    {
        // The container is created on first write, using the same factory that parsing uses.
        if (mCustomAttributeValues == null) {
            mCustomAttributeValues = createParsedAttributes();
        }
        mCustomAttributeValues.put(attribute, value);
    }

    public void setTypeAttributeValue(String value)
    {
        if (mCustomAttributeValues == null) {
            mCustomAttributeValues = createParsedAttributes();
        }
        // Throws UnsupportedOperationException when the factory returns
        // ParsedAttributesBase.Simple.
        mCustomAttributeValues.setTypeAttributeValue(value);
    }

    public void removeAttributeValue(CustomizableControlStyleAttributeBase attribute)
    {
        if (mCustomAttributeValues != null) {
            mCustomAttributeValues.getAndRemove(attribute);
        }
    }

    public String getFieldDisplayName()
    {
        return mFieldDisplayName;
    }

    public void setFieldDisplayName(String fieldDisplayName)
    {
        // Only a real change, as judged by Util.areObjectsEqual, marks the control as changed.
        if (!Util.areObjectsEqual(mFieldDisplayName, fieldDisplayName))
        {
            mFieldDisplayName = fieldDisplayName;
            mChanged = true;
        }
    }

    public void setFieldDescriptionForSubscriber(String fieldDescriptionForSubscriber)
    {
        if (!Util.areObjectsEqual(mFieldDescriptionForSubscriber, fieldDescriptionForSubscriber))
        {
            mFieldDescriptionForSubscriber = fieldDescriptionForSubscriber;
            mChanged = true;
        }
    }

    /**
     * Only the display name and subscriber description setters raise this flag; attribute and type
     * changes leave it untouched.
     */
    public boolean isChanged()
    {
        return mChanged;
    }


    public final String mFieldName;
    public final boolean mConsentField;
    public final String mFieldDescriptionForAdminResourceKey;
    public final String mCustomAttributes; // value of ZCustomizableControlDisplayDetails.mDefaultStyleAttributes, possibly null
    public final boolean mReadOnly;
    public final boolean mPassword;

    private String mFieldDisplayName;
    private String mFieldDescriptionForSubscriber;
    private boolean mChanged;

    /**
     * Null until the attributes are parsed or a value is first written.
     */
    private ParsedAttributesBase mCustomAttributeValues;
    /**
     * Defaults for the current type; filled by subclasses or by setCustomControlType.
     */
    protected HashMap<CustomizableControlStyleAttributeBase, String> mSystemDefaultAttributeValues;
    protected CustomizableControlType mSystemDefaultControlType;

    /**
     * Null means no explicit type, and getCustomControlType then falls back to the system default.
     */
    private CustomizableControlType mCustomControlType;

    /**
     * Created lazily; always read it through getValidator.
     */
    private AttributeValidatorBase mValidator;

    protected ResourceBundle mSubscriberPagesBundle;
}
