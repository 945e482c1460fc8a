/*
 * Builds and edits the style attribute settings of one customizable control for a Struts page,
 * working directly on the CustomizableControlInfo it is given. prepareCustomValueContainers turns
 * the control's supported attributes into rows: a single-value container per ungrouped attribute,
 * and a group list per set of alternative attribute groups, of which one is selected. Page setters
 * change row values, override flags, selected groups and the control type. applyChangedType writes
 * the rows back into the control info and rebuilds them. validateCustomDefaultStyleAttributeValues
 * and getmDefaultAttributes read the same rows to validate or serialize them, and ismChanged
 * merges the change flags of the form, the control info and every row.
 */
package com.mitevik.lui.hosted.form;

import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.ReadOnlyIterator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.form.HTMLSelectOption;
import com.mitevik.lui.hosted.model.it019.PredefinedProfileFieldType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.subs.model.AttributeValidationContext;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.CustomizableControlInfo;
import com.mitevik.lui.hosted.subs.model.CustomizableControlStyleAttributeBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlType;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.struts.action.ActionForm;

/**
 * The control info is kept by reference, so setmCustomControlType and applyChangedType modify the
 * caller's object directly rather than a copy held by the form.
 */
public class CustomizableControlDisplayDetailsForm extends ActionForm
{
    public static final String NAME = "customizableControlDisplayDetailsForm";

    private final CustomizableControlInfo mControlInfo;
    /**
     * Top-level rows, with list position equal to each row's mRowIndex. The whole list is replaced
     * on every rebuild, so containers fetched earlier stop being part of the form.
     */
    private Vector<CustomValueContainerBase> mCustomValues;
    /**
     * Set only by setmCustomControlType when the type really differs; nothing in this class resets
     * it.
     */
    private boolean mChanged;
    /**
     * Chooses which half of the rows the listing methods return: advanced rows when true, standard
     * rows when false. applyChangedType resets it to false.
     */
    private boolean mAdvancedAttributesShown;
    /**
     * True only when at least one non-type attribute is standard and at least one is advanced. It
     * keeps its previous value when the control info reports no supported attributes.
     */
    private boolean mStandardAndAdvancedAttributesAvailable;
    private ResourceBundle mBundle;
    private ResourceBundle mSubscriberPagesBundle;
    private CustomizableObjectForm mModelForm;

    /**
     * Rows are built at once, so the control info must already report its supported attributes and
     * current type. The bundles are used later by the inner classes for labels.
     */
    public CustomizableControlDisplayDetailsForm(
            CustomizableControlInfo fieldInfo,
            CustomizableObjectForm modelForm,
            ResourceBundle bundle,
            ResourceBundle subscriberPagesBundle)
    {
        mControlInfo = fieldInfo;
        mBundle = bundle;
        mSubscriberPagesBundle = subscriberPagesBundle;
        mModelForm = modelForm;
        prepareCustomValueContainers();
    }

    public CustomizableObjectForm getModelForm()
    {
        return mModelForm;
    }

    public CustomizableControlInfo getmFieldInfo()
    {
        return mControlInfo;
    }

    public CustomizableControlType getCustomControlType()
    {
        return mControlInfo.getCustomControlType();
    }

    public String getmCustomControlType()
    {
        return mControlInfo.getCustomControlType().toString();
    }

    /**
     * valueOf throws IllegalArgumentException for an unknown name. Only the type is recorded here;
     * the type attribute value and the rows stay stale until applyChangedType runs.
     */
    public void setmCustomControlType(String customControlType)
    {
        CustomizableControlType csct = CustomizableControlType.valueOf(customControlType);
        if(csct != mControlInfo.getCustomControlType()){
            mControlInfo.setCustomControlType(csct);
            mChanged = true;
        }
    }

    /**
     * Copies the type name into the type attribute, then writes every row back: a value still
     * using its default is removed from the control info, and any other value is stored.
     * Afterwards the rows are rebuilt from the updated control info and the standard view is
     * shown.
     */
    public void applyChangedType() {
        CustomizableControlType customControlType =
            mControlInfo.getCustomControlType();
        String customControlTypeName =
            (customControlType == null) ? null : customControlType.toString();
        mControlInfo.setTypeAttributeValue(customControlTypeName);
        for (CustomValueContainerBase valueContainerBase0 : mCustomValues) {
            if (valueContainerBase0 instanceof CustomValueContainer) {
                CustomValueContainer valueContainer1 =
                    (CustomValueContainer) valueContainerBase0;
                // Skipping the type attribute keeps its row's old value from overwriting the new
                // type name written just above.
                if (valueContainer1.mAttribute.isControlTypeAttribute()) {
                    continue;
                }
                if (valueContainer1.mDefaultValueUsed) {
                    mControlInfo.removeAttributeValue(valueContainer1.mAttribute);
                } else {
                    mControlInfo.setAttributeValue(valueContainer1.mAttribute,
                                                   valueContainer1.mValue);
                }
            } else {
                // Any row that is not a single-value container is treated as a group list; these
                // are the only two kinds prepareCustomValueContainers creates.
                CustomValueGroupList g = (CustomValueGroupList) valueContainerBase0;
                // Every group is written back, not only the selected one, each nested value
                // according to its own default flag.
                for (Vector<CustomValueContainer> vec : g.mValueGroups) {
                    for (CustomValueContainer valueContainer1 : vec) {
                        if (valueContainer1.mDefaultValueUsed) {
                            mControlInfo.removeAttributeValue(valueContainer1.mAttribute);
                        } else {
                            mControlInfo.setAttributeValue(valueContainer1.mAttribute,
                                                           valueContainer1.mValue);
                        }
                    }
                }
            }
        }

        // Rebuilding re-reads supported attributes, stored values and system defaults so the rows
        // match the control info as just updated.
        prepareCustomValueContainers();// refresh list with new type values
        setmAdvancedAttributesShown(false);
    }

    /**
     * Ungrouped attributes become one container each. An attribute that reports groups becomes one
     * group list holding a vector of containers per group. Each attribute placed in a group is
     * recorded in nestedAttributes. The skip at the later check applies only to grouped attributes
     * met afterwards, so row order depends on HashSet iteration order.
     */
    private void prepareCustomValueContainers()
    {
        HashSet<CustomizableControlStyleAttributeBase> allSupportedAttributes = mControlInfo.getSupportedAttributes();
        // The list is replaced before the null check, so null supported attributes leave the form
        // with no rows.
        mCustomValues = new Vector<CustomValueContainerBase>();
        if(allSupportedAttributes != null)
        {
            boolean hasDeclaredStandardAttribs = false;
            boolean hasDeclaredAdvancedAttribs = false;
            // Counts top-level rows only; nested containers get -1 because they are reached
            // through their group list, not by row index.
            int rowIndex = 0;

            HashSet<CustomizableControlStyleAttributeBase> nestedAttributes = null;

            for(CustomizableControlStyleAttributeBase _next : allSupportedAttributes){
                if(!_next.isControlTypeAttribute())
                {
                    // The type attribute is left out so that it alone never makes both views
                    // available.
                    hasDeclaredStandardAttribs |= !_next.isAdvanced();
                    hasDeclaredAdvancedAttribs |= _next.isAdvanced();
                }

                Pair<String, Vector<Pair<String, HashSet<CustomizableControlStyleAttributeBase>>>> attributeGroups =
                    _next.getAttributeGroups(allSupportedAttributes);
                if(attributeGroups == null){
                    String existingCustomValue = mControlInfo.getCustomAttributeValue(_next);
                    CustomValueContainer scv =
                        new CustomValueContainer(rowIndex++, _next, existingCustomValue,
                                                 mControlInfo.getSystemDefaultAttributeValue(_next));
                    mCustomValues.add(scv);
                }else{
                    if(nestedAttributes != null && nestedAttributes.contains(_next))
                        continue;

                    Vector<Vector<CustomValueContainer>> groupValues = new Vector<Vector<CustomValueContainer>>();
                    Vector<String> labels = new Vector<String>();
                    // Ends as the index of the last group holding a stored custom value. For
                    // example, with groups A (nothing stored), B (one stored value) and C (nothing
                    // stored), it becomes 1 and the list counts as overridden. With no stored
                    // values, group 0 is selected and the default is used.
                    int selectedAttributeGroupIndex = 0;
                    boolean isNonDefaultAttributeSelected = false;
                    int attributeGroupIndex = -1;
                    for(Pair<String, HashSet<CustomizableControlStyleAttributeBase>> nextAttributeOfGroup : attributeGroups.mSecond){

                        labels.add(nextAttributeOfGroup.mFirst);
                        Vector<CustomValueContainer> scvs = new Vector<CustomValueContainer>();
                        ++attributeGroupIndex;
                        boolean attributeGroupHasSetAttribute = false;
                        if(nextAttributeOfGroup.mSecond != null){
                            for(CustomizableControlStyleAttributeBase nestedAttribute: nextAttributeOfGroup.mSecond){
                                if(nestedAttributes == null){
                                    nestedAttributes = new HashSet<CustomizableControlStyleAttributeBase>();
                                }
                                nestedAttributes.add(nestedAttribute);
                                String existingCustomValue = mControlInfo.getCustomAttributeValue(nestedAttribute);
                                scvs.add(
                                        new CustomValueContainer(
                                                -1, nestedAttribute, existingCustomValue,
                                                mControlInfo.getSystemDefaultAttributeValue(nestedAttribute)));
                                // A null stored value means the attribute has no custom value, so
                                // its container falls back to the system default.
                                attributeGroupHasSetAttribute |= existingCustomValue != null;
                            }
                        }
                        if(attributeGroupHasSetAttribute){
                            selectedAttributeGroupIndex = attributeGroupIndex;
                            isNonDefaultAttributeSelected = true;
                        }
                        groupValues.add(scvs);
                    }

                    CustomValueGroupList g = new CustomValueGroupList(rowIndex++, attributeGroups.mFirst, labels, groupValues);
                    g.setSelectedGroupIndex(selectedAttributeGroupIndex);
                    g.mDefaultValueUsed = !isNonDefaultAttributeSelected;
                    mCustomValues.add(g);
                }
            }

            mStandardAndAdvancedAttributesAvailable = hasDeclaredStandardAttribs && hasDeclaredAdvancedAttribs;
        }
    }

    /**
     * Builds a parsed attribute set for the validator. Each single row contributes its value if
     * overridden, otherwise its default, or "" when there is no default. A group list contributes
     * only its selected group, and every entry there follows the list's flag rather than its own.
     * An AttributeValidationException from the validator propagates to the caller.
     */
    public void validateCustomDefaultStyleAttributeValues(UserColumnDefinition userColumnDefinition) throws AttributeValidationException
    {
        ParsedAttributesBase parsedAttributesToValidate = mControlInfo.createParsedAttributes();
        for(CustomValueContainerBase cvcb: mCustomValues){
            if(cvcb instanceof CustomValueContainer){
                CustomValueContainer cvc = (CustomValueContainer) cvcb;
                if(!cvc.mDefaultValueUsed){ //use only redefined default values
                    parsedAttributesToValidate.put(cvc.mAttribute, cvc.mValue);
                }else{
                    if(cvc.mDefaultValue == null){
                        parsedAttributesToValidate.put(cvc.mAttribute, "");
                    }else{
                        parsedAttributesToValidate.put(cvc.mAttribute, cvc.mDefaultValue);
                    }
                }
            }else{
                CustomValueGroupList g = (CustomValueGroupList) cvcb;
                // The selected index must lie within the group vector, or elementAt throws;
                // setSelectedGroupIndex does not check the range.
                Vector<CustomValueContainer> selectedGroup = g.mValueGroups.elementAt(g.getSelectedGroupIndex());
                for(CustomValueContainer cvc: selectedGroup){
                    if(!g.mDefaultValueUsed){ //use only redefined default values
                        parsedAttributesToValidate.put(cvc.mAttribute, cvc.mValue);
                    }else{
                        if(cvc.mDefaultValue == null){
                            parsedAttributesToValidate.put(cvc.mAttribute,"");
                        }else{
                            parsedAttributesToValidate.put(cvc.mAttribute, cvc.mDefaultValue);
                        }
                    }
                }
            }
        }
        // The set is empty only when there are no single rows and every selected group has no
        // attributes. Only then does a TEXT_ONLY column get its description from the subscriber
        // bundle, and validation is skipped.
        if(! parsedAttributesToValidate.isEmpty())
            mControlInfo.getValidator().validate(parsedAttributesToValidate, AttributeValidationContext.DEFINE_DEFAULT_ATTRIBUTES, mBundle);
        else
        if(userColumnDefinition != null && userColumnDefinition.getmPredefinedType() == PredefinedProfileFieldType.TEXT_ONLY)
        {
            userColumnDefinition.setmDescription(mSubscriberPagesBundle.getString("hosted/subs.msg.textOnlyFieldDescription"));
        }
    }

    public boolean ismAdvancedAttributesShown() {
        return mAdvancedAttributesShown;
    }

    public void setmAdvancedAttributesShown(boolean mAdvancedAttributesShown) {
        this.mAdvancedAttributesShown = mAdvancedAttributesShown;
    }

    public boolean ismStandardAndAdvancedAttributesAvailable() {
        return mStandardAndAdvancedAttributesAvailable;
    }

    /**
     * Counts all rows, including the type attribute row and both standard and advanced rows,
     * unlike getCountOfShownCustomValues.
     */
    public int getCountOfCustomValues()
    {
        return mCustomValues.size();
    }

    public int getCountOfShownCustomValues()
    {
        return determineCustomValues().size();
    }

    public Iterator<CustomValueContainerBase> getCustomValues()
    {
        return new ReadOnlyIterator<CustomValueContainerBase>(determineCustomValues().iterator());
    }

    /**
     * Keeps the rows whose advanced flag matches the current view and drops the type attribute
     * row. A group list counts as advanced when any nested attribute in any of its groups is
     * advanced.
     */
    private Vector<CustomValueContainerBase> determineCustomValues() {
        Vector<CustomValueContainerBase> customValues = new Vector<CustomValueContainerBase>();
        for(CustomValueContainerBase valueBase: mCustomValues) {
            if(valueBase.isAdvanced() == mAdvancedAttributesShown) {
                if(valueBase instanceof CustomValueGroupList ||
                   !((CustomValueContainer)valueBase).mAttribute.isControlTypeAttribute())
                {
                    customValues.add(valueBase);
                }
            }
        }
        return customValues;
    }

    /**
     * Because row indices equal list positions, the index maps straight to a row. An index past
     * the end yields a fresh container with no attribute, so a stale index from a page built
     * before a rebuild does not throw. A negative index still throws.
     */
    public CustomValueContainerBase getCustomValue(int index)
    {
        return ((mCustomValues.size() <= index) ?
                new CustomValueContainer(index, null, null, null) :
                mCustomValues.elementAt(index));
    }

    /**
     * True if the type changed, the control info reports a change, or any row, including nested
     * values of any group, changed.
     */
    public boolean ismChanged() {
        if(mChanged || mControlInfo.isChanged())
            return true;
        for(CustomValueContainerBase customValueContainerBase: mCustomValues){
            if(customValueContainerBase.isChanged())
                return true;
        }
        return false;
    }

    public String getFieldLabel()
    {
        return mControlInfo.getFieldDisplayName();
    }

    public String getFieldDescription()
    {
        return mControlInfo.getFieldDescriptionForSubscriber();
    }

    /**
     * Serializes overridden values with non-null values, one name="value" line per value. A group
     * list contributes its selected group only. Returns null when the type equals the system
     * default and only the type attribute, or nothing, is overridden. For example, overriding
     * attributes A with 5 and B with x gives A="5" followed by CRLF and B="x".
     */
    public String getmDefaultAttributes()
    {
        boolean developerIsDefininingNonDefaultStyle = false;
        StringBuilder builder = new StringBuilder();
        for(CustomValueContainerBase cvcb: mCustomValues){
            if(cvcb instanceof CustomValueContainer){
                CustomValueContainer cvc = (CustomValueContainer) cvcb;
                if((!cvc.mDefaultValueUsed) && cvc.mValue != null){
                    if(!cvc.mAttribute.isControlTypeAttribute()){
                        developerIsDefininingNonDefaultStyle = true;
                    }
                    appendAttributeValue(builder, cvc.mAttribute, cvc.mValue);
                }
            }else{
                CustomValueGroupList g = (CustomValueGroupList) cvcb;
                Vector<CustomValueContainer> selectedGroup = g.mValueGroups.elementAt(g.getSelectedGroupIndex());
                for(CustomValueContainer cvc: selectedGroup){
                    if((!g.mDefaultValueUsed) && cvc.mValue != null){
                        developerIsDefininingNonDefaultStyle = true;
                        appendAttributeValue(builder, cvc.mAttribute, cvc.mValue);
                    }
                }
            }
        }
        // An overridden type attribute alone does not set the flag, so a control left at its
        // default type with no other overrides serializes to null, not to a type line.
        if(mControlInfo.getCustomControlType() == mControlInfo.getSystemDefaultControlType() && !developerIsDefininingNonDefaultStyle){
                return null;
        }
        return builder.toString();
    }

    /**
     * Separates entries with CRLF only after the first one and writes the attribute's toString and
     * the value as they are, without escaping.
     */
    public static void appendAttributeValue(StringBuilder builder, CustomizableControlStyleAttributeBase attr, String value) {
        if(builder.length() > 0){
            builder.append("\r\n");
        }
        builder.append(attr);
        builder.append("=\"");
        builder.append(value);
        builder.append('"');
    }

    /**
     * For every group list, clears each value in the group selected at the time of the call and
     * marks it as using its default again.
     */
    public void prepareSelectedAttributeGroups()
    {
        for(CustomValueContainerBase cvcb: mCustomValues) {
            if(cvcb instanceof CustomValueGroupList){
                CustomValueGroupList g = (CustomValueGroupList) cvcb;
                for(CustomValueContainerBase cvcbSelectedGroupElement: g.getNestedValues()) {
                    cvcbSelectedGroupElement.setAttributeValue(null);
                    cvcbSelectedGroupElement.setDefaultValueOverridden(false);
                }
            }
        }
    }

    /**
     * Clears the selected group's values the same way, but only for group lists whose
     * isDefaultValueOverridden reports false after the checkbox change.
     */
    public void doAfterToggleOverrideCheckbox()
    {
        for(CustomValueContainerBase cvcb: mCustomValues) {
            if(cvcb instanceof CustomValueGroupList){
                CustomValueGroupList g = (CustomValueGroupList) cvcb;
                if(!g.isDefaultValueOverridden()){
                    for(CustomValueContainerBase cvcbSelectedGroupElement: g.getNestedValues()) {
                        cvcbSelectedGroupElement.setAttributeValue(null);
                        cvcbSelectedGroupElement.setDefaultValueOverridden(false);
                    }
                }
            }
        }
    }

    /**
     * One option per allowed type, in EnumSet order, which is the enum's declaration order.
     * Returns an empty vector when the control info allows none.
     */
    public Vector<InputControlTypeOption> getAllowedInputTypes()
    {
        EnumSet<CustomizableControlType> allowedTypes = mControlInfo.getAllowedTypes();
        Vector<InputControlTypeOption> options = new Vector<InputControlTypeOption>();
        if(allowedTypes != null){
            for(CustomizableControlType ict: allowedTypes){
                options.add(new InputControlTypeOption(ict));
            }
        }
        return options;
    }

    /**
     * Applies the same filter as determineCustomValues, so the answer concerns only the rows
     * currently shown. Group lists inherit the base implementation and never contribute true.
     */
    public boolean isAnyCustomAttributeWithLanguageDependentDefault()
    {
        boolean languageDependentDefaultPresent = false;
        for(CustomValueContainerBase cvcb: mCustomValues) {
            if((cvcb instanceof CustomValueContainer &&
                ((CustomValueContainer)cvcb).mAttribute.isControlTypeAttribute()) ||
               mAdvancedAttributesShown != cvcb.isAdvanced())
            {
                continue;
            }

            languageDependentDefaultPresent |= cvcb.isWithLanguageDependentDefault();
        }
        return languageDependentDefaultPresent;
    }

    /**
     * Option value is the enum constant name, and its label comes from the main bundle; getString
     * throws MissingResourceException when the key is absent.
     */
    public class InputControlTypeOption extends HTMLSelectOption
    {
        public InputControlTypeOption(CustomizableControlType ict)
        {
            super(ict.toString(), mBundle.getString("hosted/customization.msg.type." + ict));
        }
    }

    /**
     * Shared row state: change flag, row index and default-in-use flag. The methods here are no-op
     * or neutral defaults that the subclasses override.
     */
    public abstract static class CustomValueContainerBase
    {

        public boolean isChanged()
        {
            return mValueInContainerChanged;
        }

        public abstract String getLabel();
        public int getRowIndex()
        {
            return mRowIndex;
        }

        public abstract boolean isAdvanced();
        public abstract boolean isValueBasedOnEnum();
        public abstract Iterator<AllowedEnumValue> getAllowedEnumValues();

        protected CustomValueContainerBase(int rowIndex)
        {
            mRowIndex = rowIndex;
        }

        protected boolean mValueInContainerChanged;
        public final int mRowIndex;
        /**
         * True while the row shows its default, meaning the user has not overridden it.
         */
        protected boolean mDefaultValueUsed;

        public boolean isWithLanguageDependentDefault()
        {
            return false;
        }

        public boolean isGroupedValue()
        {
            return this instanceof CustomValueGroupList;
        }

        public String getAttributeName()
        {
            return "";
        }

        public String getAttributeValue()
        {
            return "";
        }

        public void setAttributeValue(String value)
        {
        }

        public void setSelectedGroupIndex(int index)
        {
        }

        /**
         * A single row returns itself whatever the index; only a group list resolves the index
         * against its selected group.
         */
        public CustomValueContainer getNestedValue(int nestedValueIndex)
        {
            return (CustomValueContainer) this;
        }

        /**
         * Flips the flag and marks the row changed only when the request differs from the current
         * state. For example, a true request with the default in use sets mDefaultValueUsed to
         * false; a repeated true request does nothing.
         */
        public void setDefaultValueOverridden(boolean value) {
            if(mDefaultValueUsed == value) {
                mDefaultValueUsed = !value;
                mValueInContainerChanged = true;
            }
        }

        public boolean isDefaultValueOverridden() {
            return !mDefaultValueUsed;
        }
    }

    /**
     * Option value is the group's position as a string, which matches the index that
     * setSelectedGroupIndex expects.
     */
    public class GroupListLabel extends HTMLSelectOption
    {
        public GroupListLabel(int index, String label)
        {
            super(String.valueOf(index),
                  mBundle.getString("hosted/customization.msg.attribute." + label));
        }
    }

    public class CustomValueContainer extends CustomValueContainerBase
    {
        public final CustomizableControlStyleAttributeBase mAttribute;
        public final String mDefaultValue;

        private String mValue;
        private final Vector<AllowedEnumValue> mAllowedEnumValues;

        /**
         * A null value falls back to the default and marks the default as used. For an enum
         * attribute whose default is in use, the stored value becomes "", while getAttributeValue
         * still shows the default. The enum class is looked up for the types current at
         * construction, so a type change needs a rebuild.
         */
        public CustomValueContainer(
                int rowIndex,
                CustomizableControlStyleAttributeBase attribute,
                String value,
                String defaultValue)
        {
            super(rowIndex);
            mAttribute = attribute;
            mValue = value;
            mValueInContainerChanged = false;
            mDefaultValue = defaultValue;
            if(mValue == null) {
                mValue = mDefaultValue;
                mDefaultValueUsed = true;
            }

            if(mAttribute != null) {
                Class<? extends Enum> enumClass =
                        mAttribute.getEnumClassForAllowedValues(CustomizableControlDisplayDetailsForm.this.mControlInfo.getSystemDefaultControlType(), CustomizableControlDisplayDetailsForm.this.mControlInfo.getCustomControlType());
                if(enumClass != null) {
                    mAllowedEnumValues = new Vector<AllowedEnumValue>();
                    if(mDefaultValue != null && this.mDefaultValueUsed) {
                        mValue = "";
                    }
                    for(Enum enumVal : (EnumSet<? extends Enum>) EnumSet.allOf(enumClass)) {
                        mAllowedEnumValues.add(new AllowedEnumValue(enumClass, enumVal));
                    }
                }else{
                    mAllowedEnumValues = null;
                }
            }else{
                mAllowedEnumValues = null;
            }

        }

        public String getLabel()
        {
            return mBundle.getString(mAttribute.getResourceBundleKey(
                                    CustomizableControlDisplayDetailsForm.this.mControlInfo.getSystemDefaultControlType(), CustomizableControlDisplayDetailsForm.this.mControlInfo.getCustomControlType()));
        }

        public String getAttributeName()
        {
            return mAttribute.toString();
        }

        /**
         * While the default is in use, returns the default when it exists, otherwise the stored
         * value. Null becomes "".
         */
        public String getAttributeValue()
        {
            String value = mValue;
            if(this.mDefaultValueUsed){
                if(mDefaultValue != null){
                    value = mDefaultValue;
                }
            }
            return (value == null) ? "" : value;
        }

        /**
         * Marks a change only when the value really differs; the override flag is left alone and
         * must be set separately.
         */
        public void setAttributeValue(String newValue)
        {
            if(!Util.areObjectsEqual(mValue, newValue)) {
                mValue = newValue;
                mValueInContainerChanged = true;
            }
        }

        public boolean isAdvanced()
        {
            return mAttribute.isAdvanced();
        }

        public boolean isValueBasedOnEnum()
        {
            return mAllowedEnumValues != null;
        }

        public Iterator<AllowedEnumValue> getAllowedEnumValues()
        {
            // Throws NullPointerException for a non-enum attribute; check isValueBasedOnEnum
            // first.
            return new ReadOnlyIterator<AllowedEnumValue>(mAllowedEnumValues.iterator());
        }

        /**
         * True only for an attribute that has a default, has no enum choices and has no
         * language-independent default.
         */
        public boolean isWithLanguageDependentDefault()
        {
            Class<? extends Enum> enumClass =
                    mAttribute.getEnumClassForAllowedValues(CustomizableControlDisplayDetailsForm.this.mControlInfo.getSystemDefaultControlType(), CustomizableControlDisplayDetailsForm.this.mControlInfo.getCustomControlType());
            return mDefaultValue != null && enumClass == null && mAttribute.getLanguageIndependentDefault() == null;
        }
    }

    /**
     * Row for alternative attribute groups: one group is selected at a time, and only that group
     * is validated and serialized.
     */
    public class CustomValueGroupList extends CustomValueContainerBase
    {

        public final String mSummaryLabel;

        private Vector<GroupListLabel> mGroupLabels;
        private Vector<Vector<CustomValueContainer>> mValueGroups;
        private int mSelectedGroupIndex;

        public CustomValueGroupList(
                int rowIndex,
                String summaryLabel,
                Vector<String> groupedValueLabels,
                Vector<Vector<CustomValueContainer>> attibuteGroupValues)
        {
            super(rowIndex);
            mSummaryLabel = summaryLabel;
            mGroupLabels = new Vector<GroupListLabel>();
            for(int i = 0; i < groupedValueLabels.size(); ++i) {
                mGroupLabels.add(new GroupListLabel(i, groupedValueLabels.elementAt(i)));
            }
            mValueGroups = attibuteGroupValues;
        }

        /**
         * Number of attributes in the selected group; the selected index must be in range.
         */
        public int getSelectedGroupCount()
        {
            return mValueGroups.elementAt(mSelectedGroupIndex).size();
        }

        public int getSelectedGroupIndex()
        {
            return mSelectedGroupIndex;
        }

        public void setSelectedGroupIndex(int selectedGroupIndex)
        {
            if(mSelectedGroupIndex != selectedGroupIndex) {
                mSelectedGroupIndex = selectedGroupIndex;
                mValueInContainerChanged = true;
            }
        }

        /**
         * Any group after the first counts as an override. In the first group, it counts only when
         * the group holds exactly one attribute marked as the group's default and that container
         * is overridden. The list's own default flag is not consulted.
         */
        public boolean isDefaultValueOverridden()
        {
            //need to answer if select any non-default attribute group or set any input control from default attribute group

            if(mSelectedGroupIndex > 0){
                return true;
            }
            Vector<CustomValueContainer> selectedGroup = getNestedValues();
            if(selectedGroup.size() == 1){
                CustomValueContainer cvc = selectedGroup.elementAt(0);
                if(cvc.mAttribute.isDefaultAttributeInAttributeGroup()){
                    return cvc.isDefaultValueOverridden();
                }
            }
            return false;
        }

        /**
         * For a selected group made of one default-in-group attribute, the value becomes "" when
         * overriding or null when reverting, and the nested flag is updated before the list's own
         * flag.
         */
        public void setDefaultValueOverridden(boolean value) {
            Vector<CustomValueContainer> selectedGroup = getNestedValues();
            if(selectedGroup.size() == 1){
                CustomValueContainer cvc = selectedGroup.elementAt(0);
                if(cvc.mAttribute.isDefaultAttributeInAttributeGroup()){
                    if(value){
                        cvc.setAttributeValue("");
                    }else{
                        cvc.setAttributeValue(null);
                    }
                    cvc.setDefaultValueOverridden(value);
                }
            }
            super.setDefaultValueOverridden(value);
        }

        public String getLabel()
        {
            return mBundle.getString("hosted/customization.msg.attribute." + mSummaryLabel);
        }

        public boolean isValueBasedOnEnum()
        {
            return false;
        }

        public Iterator<AllowedEnumValue> getAllowedEnumValues()
        {
            return null;
        }

        public CustomValueContainer getNestedValue(int nestedValueIndex)
        {
            return getNestedValues().elementAt(nestedValueIndex);
        }

        public int getNestedValuesCount()
        {
            return getNestedValues().size();
        }

        public Vector<CustomValueContainer> getNestedValues()
        {
            return mValueGroups.elementAt(mSelectedGroupIndex);
        }

        /**
         * Returns "" for an empty selected group instead of failing on lastElement.
         */
        public String getNameOfLastAttributeInSelectedGroup()
        {
            Vector<CustomValueContainer> selectedGroup = mValueGroups.elementAt(mSelectedGroupIndex);
            return selectedGroup.isEmpty() ? "" : selectedGroup.lastElement().getAttributeName();
        }

        public Iterator<GroupListLabel> getGroupLabels()
        {
            return new ReadOnlyIterator<GroupListLabel>(mGroupLabels.iterator());
        }

        /**
         * Changed if the list itself changed or any nested container in any group changed, not
         * only in the selected group.
         */
        public boolean isChanged()
        {
            if(mValueInContainerChanged)
                return true;

            boolean changed = false;
            for(Vector<CustomValueContainer> vcvc: mValueGroups){
                for(CustomValueContainer cvc: vcvc){
                    if(cvc.isChanged()){
                        changed = true;
                        break;
                    }
                }
            }
            return changed;
        }

        /**
         * Any advanced attribute in any group makes the whole list advanced, so it then appears
         * only in the advanced view.
         */
        public boolean isAdvanced()
        {
            boolean advanced = false;
            for(Vector<CustomValueContainer> vcvc: mValueGroups){
                for(CustomValueContainer cvc: vcvc){
                    if(cvc.isAdvanced()){
                        advanced = true;
                        break;
                    }
                }
            }
            return advanced;
        }
    }

    /**
     * The label key combines the enum's simple class name with the constant's toString; the option
     * value is that toString.
     */
    public class AllowedEnumValue extends HTMLSelectOption
    {
        public AllowedEnumValue(Class<? extends Enum> enumClass, Enum e)
        {
            super(e.toString(), mBundle.getString("hosted/customization.msg.attributeEnumValue." + enumClass.getSimpleName() + "." + e));
        }
    }
}
