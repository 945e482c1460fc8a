/*
 * Renders the input control for one row of a subscriber profile-edit page, choosing what to emit
 * from the render phase in the repeat info of the current row. For a user column it parses the
 * column's default style attributes, builds an indexed form field name and an element id, and
 * hands off to the text, checkbox, single-select or multi-select helpers according to the column's
 * data type. Columns that subscribers may not edit get read-only output in the text and
 * single-select cases. The built-in controls (subscription status, subscription type, mail header
 * style, acknowledge style, conceal flag and list topics) are rendered from their display details
 * with fixed field names and ids. Subclasses supply the form name and the current value and error
 * flag of each user column.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExPropertyResourceBundle;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it019.ListservListTopic;
import com.mitevik.lui.hosted.model.it019.ListservListTopics;
import com.mitevik.lui.hosted.model.it019.PredefinedProfileFieldType;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.ZCustomizableControlDisplayDetails;
import com.mitevik.lui.hosted.subs.form.SubscriberProfileForm;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.BlockContentBase;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlType;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.struts.util.RequestUtils;

/**
 * Subclasses must implement getFormName and getColumnValue; writeContent calls getColumnValue once
 * per user-column row, and calls getFormName for the fake field and for each built-in control.
 */
public abstract class ProfileEditFieldControlPlaceholder extends ProfileEditFieldPlaceholderBase {

    /**
     * Name of the form bean; it is passed to the control helpers, used as the session attribute
     * key for the topic selection and as the bean name for the conceal lookup.
     */
    protected abstract String getFormName();

    /**
     * form field value wrapper;
     */
    public static class ZColumnValue {
        /**
         * Pairs a field's current value with whether that field failed validation; both are final
         * once constructed.
         */
        public ZColumnValue(Object value, boolean hasError) {
            this.mValue = value;
            this.mHasError = hasError;
        }

        /**
         * May be null; the text branch then passes a null value and the boolean branch passes a
         * null checked state.
         */
        public final Object mValue;
        /**
         * When true, the control gets the localized error marker taken from the subscriber page
         * bundle.
         */
        public final boolean mHasError;
    }

    /**
     * Passes every argument straight through to the base class.
     */
    protected ProfileEditFieldControlPlaceholder(String attr, boolean whateverHearAttr, boolean isInputs, String formName,
                                                 boolean faked, BlockTagBase parentPlaceholder) {
        super(attr, whateverHearAttr, isInputs, formName, faked, parentPlaceholder);
    }

    /**
     * Must return a non-null wrapper, since writeContent dereferences it at once; the value goes
     * through toString for text fields and is compared with the strings "T" and "-1" for boolean
     * fields.
     */
    protected abstract ZColumnValue getColumnValue(PageContext pg, RepeatPlaceholderProfileFields.RepeatInfo repeatInfo, UserColumnDefinition column)
            throws JspException;

    /**
     * Each matching branch writes one block of markup to out; a render phase that matches none of
     * the branches writes nothing.
     */
    @Override
    public void writeContent(
                             JspWriter out,
                             PageBlockContentResolverBase blockContentResolver,
                             ListContainer contentDefinition, //we can get list definition from here
                             CustomizationId customizationId,
                             PageContext pg
    ) throws JspException, IOException {
        // Every branch reads its render phase and row data from this object, looked up through the
        // page context.
        RepeatPlaceholderProfileFields.RepeatInfo repeatInfo = getRepeatInfo(pg);

        // Loaded before the try block so the error marker, the mail-format labels, the fallback
        // topic label and the built-in control texts all come from this list's bundle.
        ExPropertyResourceBundle mResource = HostedUtil.getSubscriberPageBundle(contentDefinition);
        try {
            /*
             * at RenderPhase.USER_COLUMNS we will have a current UserColumn whose index is repeatInfo.getmCurrentColumnIndex();
             * if a field is not editable for subscribers we still create a field, but a readonly one
             */
            RepeatPlaceholderProfileFields.RenderPhase rp = repeatInfo.getRenderPhase();

            // A fake phase renders a placeholder text input with no id, name or value, carrying
            // only whether it should appear mandatory; no user column is read.
            if (rp.mFake) {
                out.write(new BlockContent(TextPlaceholder.getContentForText(
                    null,
                    getFormName(),
                    null, //attrId
                    null,  //attrName
                    null, //attr value
                    true,     //faked
                    null,     //default text
                    null, null,
                    false,
                    null,     //show error
                    false, false,
                    rp.mFakeMandatory
                ).toString()).getmContent());
            }
            else if (rp == RepeatPlaceholderProfileFields.RenderPhase.USER_COLUMNS) {
                UserColumnDefinition column = repeatInfo.getUserColumn();
                UserColumnDataType svaType = column.getmType();

                // Fetched once and used by every data-type branch, both for the value and for the
                // error flag.
                ZColumnValue columnValue = getColumnValue(pg, repeatInfo, column);

                // Looked up for every user column, whether or not the field is flagged.
                final String errFieldMarker = mResource.getString("app.err.fieldMarker");

                //get field style
                ParsedAttributesBase pa = mAttributeValidator.parseAttributeList(
                    column.getmName(),
                    column.getmDefaultAttributes(),
                    true
                );
                // For example, a column named EMAIL gets the id controlProfileFieldEMAIL.
                String realControlId = "controlProfileField" + column.getmName();
                BlockContentBase block;
                // STRING and LONG columns share one text input; whether the column is LONG is
                // passed to the helper as a separate flag.
                if (svaType == UserColumnDataType.STRING || svaType == UserColumnDataType.LONG) {
                    // Indexed by the column's position so the submitted values bind into an array;
                    // for the column at index 3 the name is mUserColumnValue_String[3].
                    String realInputName = "mUserColumnValue_String[" + repeatInfo.getmCurrentColumnIndex() + "]";
                    String initialStatus = null;
                    // Only the column named exactly EMAIL is treated as an email address, and only
                    // that column gets the initial status username.
                    boolean isEmailAddress = "EMAIL".equals(column.getmName());
                    if (isEmailAddress) {
                        initialStatus = "username";
                    }

                    // An editable column gets a text input with its current value, a placeholder
                    // text built from the display name, the error marker if flagged, and a
                    // mandatory flag when its input type is REQUIRED.
                    if (column.isEditableForSubscriber()) {
                        block = new BlockContent(TextPlaceholder.getContentForText(
                            pa,
                            null,
                            realControlId, //attr id
                            realInputName,    // form field name
                            columnValue.mValue == null ? null : columnValue.mValue.toString(), //mValue,
                            false, //not faked
                            Util.format(mResource, "hosted/subs.msg.fieldEmptyPlaceholderText", new Object[]{column.getmDisplayName()}), //default value
                            initialStatus, null,
                            false,
                            columnValue.mHasError ? errFieldMarker : null,     //show error
                            column.getmType() == UserColumnDataType.LONG,
                            isEmailAddress,
                            column.getmInputType() == UserColumnInputType.REQUIRED
                        ).toString());
                    }
                    else {
                        //not editable for subscribers
                        String text = TextPlaceholder.getContentForReadOnlyValue(
                            realControlId, //id
                            pa.get(CustomizableControlStyleAttribute.styleclass), // classId
                            realInputName, //attName
                            getFormName(), // formName
                            pg    // pg
                        ).toString();
                        // The read-only helper receives no value; it gets the field name, the form
                        // name and the page context instead.
                        block = new BlockContent(text);
                    }

                }
                else if (svaType.isBoolean()) {   //bool
                    // The control kind is read from the type style attribute, with
                    // CheckboxPlaceholder.DEFAULT_TYPE passed as the fallback.
                    CustomizableControlType type = 
                    Util.safeValueOf(
                        CustomizableControlType.class,
                        pa.get(CustomizableControlStyleAttribute.type),
                        CheckboxPlaceholder.DEFAULT_TYPE
                    );
                    final boolean checkbox = (type == CustomizableControlType.checkbox);
                    // A dropdown for a boolean column posts into the string array; every other
                    // kind posts into the boolean array, both at the same column index.
                    boolean isSVADropdown = 
                        !checkbox 
                        && type == CustomizableControlType.dropdown;
                    // mUserColumnValue_String[] is used for SVADropdown value;
                    String realInputName = isSVADropdown
                        ? "mUserColumnValue_String[" + repeatInfo.getmCurrentColumnIndex() + "]"
                        : "mUserColumnValue_Boolean[" + repeatInfo.getmCurrentColumnIndex() + "]";
                    // Maps the stored value to three states: "T" gives true, null or "-1" gives
                    // null, and any other non-null value, such as "F", gives false.
                    Boolean checkedValue = null;
                    if ("T".equals(columnValue.mValue)) {
                        checkedValue = Boolean.TRUE;
                    }
                    else if (
                        columnValue.mValue != null
                        && !(String.valueOf(-1).equals(columnValue.mValue)))
                    {
                        checkedValue = Boolean.FALSE;
                    }

                    String fLeft = null;
                    String fRignt = null;
                    // Only TEXT_ONLY predefined columns get the plain and HTML mail-format labels
                    // for the two sides of the control; other boolean columns pass null for both.
                    if (column.getmPredefinedType() == PredefinedProfileFieldType.TEXT_ONLY) {
                        String text = "hosted/subs.msg.mailFormatPlain";
                        fLeft = mResource.getString(text);
                        text = "hosted/subs.msg.mailFormatHTML";
                        fRignt = mResource.getString(text);
                    }

                    // One call serves every control kind chosen above, using the field name and
                    // the three-state value worked out above.
                    block = CheckboxPlaceholder.getBlockContent(
                        pa,
                        true,
                        realInputName, //field name
                        realControlId, //id
                        false,
                        checkedValue,
                        false,
                        columnValue.mHasError ? errFieldMarker : null,
                        fLeft,
                        fRignt
                    );

                    // Only checkboxes get the hidden flag; for the column at index 2 its name is
                    // __checkbox_mUserColumnValue_Boolean[2].
                    if (checkbox) {
                        /* an unchecked checkbox is not submitted,
                         * so supply a hidden flag field whose name is always set
                         * and whose value is always 'true'
                         */
                        block = new BlockContent(
                            block.getmContent()
                            + "<input "
                            + "name='" + "__checkbox_" + realInputName + "' "
                            + "type='hidden' "
                            + "value='true'>"
                        );
                    }
                }
                else if (svaType == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
                    // Single-value lists post into the same string array as text fields, at the
                    // column's index.
                    String realInputName =
                        "mUserColumnValue_String[" + repeatInfo.getmCurrentColumnIndex() + "]";

                    // Values are produced from this column and the owner of the list definition,
                    // and are shared by the editable and read-only paths.
                    final SelectionTypePropertyPlaceholder.SelectionValuesProducer vp =
                    SelectionTypePropertyPlaceholder.createDBValuesProducer(
                        column,
                        contentDefinition.getmOwner()
                    );

                    // Editable columns become a dropdown or a radio grid; both paths build the
                    // same descriptor and differ only in the markup method called between the
                    // wrapper start and end.
                    if (column.isEditableForSubscriber()) {
                        StringBuilder content = new StringBuilder();
                        CustomizableControlType type =
                        Util.safeValueOf(
                            CustomizableControlType.class,
                            pa.get(CustomizableControlStyleAttribute.type),
                            SingleSelectPlaceholder.DEFAULT_TYPE
                        );
                        boolean dropdown = (type == CustomizableControlType.dropdown);

                        if (dropdown) {
                            // The dropdown passes column.getmInputType(), as the radio grid
                            // below does.
                            SingleSelectionDescriptor ssd =
                            new SingleSelectionDescriptor(
                                realInputName,
                                realControlId,
                                getFormName(),
                                pa,
                                false,
                                vp,
                                column.getmInputType()
                            );
                            // The wrapper start must come before the control and the wrapper end
                            // after it; the end call is also where the error marker is placed when
                            // the column is flagged.
                            ssd.appendWrapperStart(content);
                            content.append(
                                ssd
                                .getSelectTag(
                                    false,
                                    contentDefinition,
                                    customizationId,
                                    pg,
                                    null,
                                    null,
                                    false
                            )
                            );
                            ssd.appendWrapperEnd(content, null, columnValue.mHasError ? errFieldMarker : null);
                        } // if
                        else {
                            SingleSelectionDescriptor ssd =
                            new SingleSelectionDescriptor(
                                realInputName,
                                realControlId,
                                getFormName(),
                                pa,
                                false,
                                vp,
                                column.getmInputType()
                            );
                            ssd.appendWrapperStart(content);

                            content.append(
                                ssd
                                .getRadioGrid(
                                    contentDefinition,
                                    customizationId,
                                    pg,
                                    null,
                                    null,
                                    false
                                )
                            );
                            ssd.appendWrapperEnd(content, null, columnValue.mHasError ? errFieldMarker : null);
                        } // else
                        // Both paths fill one buffer, which is wrapped as a single block.
                        block = new BlockContent(content.toString());
                    }
                    else {

                        //not editable for subscribers
                        block =
                        new BlockContent(
                            SingleSelectPlaceholder.getContentForReadOnlyValue(
                                pa,
                                false,
                                realInputName,
                                getFormName(),
                                vp,
                                column.getmInputType(),
                                pg
                            ).toString()
                        );
                    } // else
                }
                else if (svaType == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
                    // Multi-value lists post into their own array, for example
                    // mUserColumnValue_Multi[5]; this branch does not check
                    // isEditableForSubscriber and always renders an editable control.
                    String realInputName =
                        "mUserColumnValue_Multi[" + repeatInfo.getmCurrentColumnIndex() + "]";

                    final SelectionTypePropertyPlaceholder.SelectionValuesProducer vp =
                    SelectionTypePropertyPlaceholder.createDBValuesProducer(
                        column,
                        contentDefinition.getmOwner()
                    );


                    StringBuilder content = new StringBuilder();
                    // The type attribute picks between a list and a checkbox grid, with
                    // MultiSelectPlaceholder.DEFAULT_TYPE passed as the fallback.
                    CustomizableControlType type =
                    Util.safeValueOf(
                        CustomizableControlType.class,
                        pa.get(CustomizableControlStyleAttribute.type),
                        MultiSelectPlaceholder.DEFAULT_TYPE
                    );
                    boolean list = (type == CustomizableControlType.list);

                    // Only an explicit list type renders a select tag; any other type renders a
                    // checkbox grid inside the same wrapper.
                    if (list) {
                        MultiSelectionDescriptor msd =
                        new MultiSelectionDescriptor(
                            realInputName,
                            realControlId,
                            getFormName(),
                            pa,
                            false,
                            vp
                        );
                        msd.appendWrapperStart(content);
                        content.append(
                            msd
                            .getSelectTag(
                                true,
                                contentDefinition,
                                customizationId,
                                pg,
                                null,
                                null,
                                false
                        )
                        );
                        msd.appendWrapperEnd(content, null, columnValue.mHasError ? errFieldMarker : null);
                    } // if
                    else {
                        MultiSelectionDescriptor msd =
                        new MultiSelectionDescriptor(
                            realInputName,
                            realControlId,
                            getFormName(),
                            pa,
                            false,
                            vp
                        );
                        msd.appendWrapperStart(content);
                        content.append(
                            msd
                            .getCheckboxGrid(
                                contentDefinition,
                                customizationId,
                                pg,
                                null,
                                null
                            )
                        );
                        msd.appendWrapperEnd(content, null, columnValue.mHasError ? errFieldMarker : null);
                    } // else
                    //always supply a flag field, also when nothing is selected
                    content.append(
                        "<input "
                        + "name='"
                        + "__multiselect_"
                        + realInputName
                        + "' "
                        + "type='hidden' value='true'>"
                    );
                    // The select or grid markup and the hidden flag field end up in one block.
                    block = new BlockContent(content.toString());
                }
                else {
                    // Any other data type ends rendering with an Error, which neither catch clause
                    // below intercepts.
                    throw new Error("unsupported type");
                }

                // Every user-column branch that returns leaves block set, so this single write
                // covers all of them.
                out.write(block.getmContent());
            } //if

            else if (rp == RepeatPlaceholderProfileFields.RenderPhase.SUBSCRIPTION_STATUS_CONTROL) {
                // The built-in controls follow one pattern: parse the control's default style
                // attributes under an empty name, set a fixed element id, and let the control's
                // helper render it bound to a fixed form property, here mMailReceiptDisabled.
                ZCustomizableControlDisplayDetails subscriptionStatusCtrl = repeatInfo.getSubscriptionStatusControlDisplayDetails();

                //get field style
                ParsedAttributesBase pa =
                mAttributeValidator.parseAttributeList(
                    "",
                    subscriptionStatusCtrl.mDefaultStyleAttributes,
                    true
                );
                // Put after parsing, so the fixed id is the styleid value the helper receives.
                pa.put(CustomizableControlStyleAttribute.styleid, "controlSubscriptionStatusField");
                BlockContentBase block =
                SubscriptionStatusControlPlaceholder.getContent(
                    getFormName(),
                    "mMailReceiptDisabled",
                    pa,
                    mResource,
                    contentDefinition,
                    pg
                );

                out.write(block.getmContent());
            } //if

            else if (rp == RepeatPlaceholderProfileFields.RenderPhase.SUBSCRIPTION_TYPE_CONTROL) {
                // Same pattern as the status control, bound to mSubscriptionType_String with the
                // id controlSubscriptionTypeField.
                ZCustomizableControlDisplayDetails subsTypeCtrl = repeatInfo.getSubscriptionTypeControlDisplayDetails();

                //get field style
                ParsedAttributesBase pa =
                mAttributeValidator.parseAttributeList(
                    "",
                    subsTypeCtrl.mDefaultStyleAttributes,
                    true
                );
                pa.put(CustomizableControlStyleAttribute.styleid, "controlSubscriptionTypeField");

                BlockContentBase block =
                SubscriptionTypeControlPlaceholder.getContent(
                    getFormName(),
                    "mSubscriptionType_String",
                    contentDefinition,
                    false,
                    pa,
                    mResource,
                    pg,
                    null
                );

                out.write(block.getmContent());
            } //if

            else if (rp == RepeatPlaceholderProfileFields.RenderPhase.MAIL_HEADER_STYLE_CONTROL) {
                // Same pattern, bound to mMailHeaderStyle_String with the id
                // controlMailHeaderStyleField.
                ZCustomizableControlDisplayDetails mhlCtrl = repeatInfo.getMailHeaderStyleControlDisplayDetails();

                //get field style
                ParsedAttributesBase pa =
                mAttributeValidator.parseAttributeList(
                    "",
                    mhlCtrl.mDefaultStyleAttributes,
                    true
                );

                pa.put(CustomizableControlStyleAttribute.styleid, "controlMailHeaderStyleField");

                BlockContentBase block =
                MailHeaderStyleControlPlaceholder.getContent(
                    getFormName(),
                    "mMailHeaderStyle_String",
                    contentDefinition,
                    pa,
                    mResource,
                    pg,
                    null
                );

                out.write(block.getmContent());
            } //if

            else if (rp == RepeatPlaceholderProfileFields.RenderPhase.ACKNOWLEDGE_STYLE_CONTROL) {
                // Same pattern, bound to mAcknowledgeStyle_String with the id
                // controlAcknowledgeStyleField.
                ZCustomizableControlDisplayDetails acknowladge = repeatInfo.getAcknowledgeStyleControlDisplayDetails();

                //get field style
                ParsedAttributesBase pa =
                mAttributeValidator.parseAttributeList(
                    "",
                    acknowladge.mDefaultStyleAttributes,
                    true
                );

                pa.put(CustomizableControlStyleAttribute.styleid, "controlAcknowledgeStyleField");

                BlockContentBase block =
                AcknowledgeStyleControlPlaceholder.getContent(
                    getFormName(),
                    "mAcknowledgeStyle_String",
                    contentDefinition,
                    pa,
                    mResource,
                    pg,
                    null
                );

                out.write(block.getmContent());
            } //if

            else if (rp == RepeatPlaceholderProfileFields.RenderPhase.CONCEAL_CONTROL) {
                // The conceal checkbox puts no styleid into the attributes; its id
                // controlConcealField is passed to the checkbox helper directly.
                ZCustomizableControlDisplayDetails cd = repeatInfo.getConcealControlDisplayDetails();

                //get field style
                ParsedAttributesBase pa =
                mAttributeValidator.parseAttributeList(
                    "",
                    cd.mDefaultStyleAttributes,
                    true
                );

                // The checked state comes from the mConceal property of the form bean; the cast
                // needs that property to hold a Boolean or null, and no error marker is ever
                // shown.
                BlockContentBase block =
                CheckboxPlaceholder.getBlockContent(
                    pa,
                    true,
                    "mConceal", //field name
                    "controlConcealField", //id
                    false,
                    (Boolean) RequestUtils.lookup(pg, getFormName(), "mConceal", null), //checked value
                    false,
                    null, //showError
                    null, null
                );

                out.write(block.getmContent());
            }

            else if (rp == RepeatPlaceholderProfileFields.RenderPhase.LISTSERV_LIST_TOPICS) {
                // Topics come from the repeat info; the current selection comes from the form
                // object stored in the session under the form name.
                final ListservListTopics topics = repeatInfo.getListservListTopics();
                final String topicFormField = "mSelectedTopics_Multi";
                // If that session attribute is missing or is not a SubscriberProfileForm, no topic
                // is marked as selected.
                final Object formObj = pg.getSession().getAttribute(getFormName());

                ZCustomizableControlDisplayDetails topicsCtrl = repeatInfo.getTopicsControlDisplayDetails();

                //get field style
                ParsedAttributesBase pa =
                mAttributeValidator.parseAttributeList(
                    "",
                    topicsCtrl.mDefaultStyleAttributes,
                    true
                );
                // A checkbox grid is the fallback when the type attribute gives no usable type.
                CustomizableControlType topicCtrlType = Util.safeValueOf(
                    CustomizableControlType.class,
                    pa.get(CustomizableControlStyleAttribute.type),
                    CustomizableControlType.checkboxgrid
                );
                // An explicit responsivecols attribute is kept; only a checkbox grid without one
                // gets 3 columns.
                if (topicCtrlType == CustomizableControlType.checkboxgrid && pa.get(CustomizableControlStyleAttribute.responsivecols) == null) {
                    //we will append columns to check grid
                    pa.put(CustomizableControlStyleAttribute.responsivecols, "3");
                }

                StringBuilder content = new StringBuilder();

                // The values are built in defineValues, which reads topics, formObj, pa and the
                // bundle from the enclosing method, so those locals must stay final or effectively
                // final.
                MultiSelectionDescriptor msd =
                new MultiSelectionDescriptor(
                    topicFormField,
                    "controlListTopicsField",
                    getFormName(),
                    pa,
                    false,
                    new SelectionTypePropertyPlaceholder.SelectionValuesProducerBase() {

                    @Override
                    public void defineValues() {
                        // A fresh vector is made on each call, so a repeated call does not add the
                        // options twice.
                        mValues = new Vector<>();
                        mValues.add(
                            new SelectionTypePropertyPlaceholder.SelectionValue(
                                String.valueOf(-1),
                                "<none>",
                                false
                        )
                        );

                        // topic ids start at 1, id 0 is the 'other' topic
                        int i = 0;
                        // Topic ids are the list position plus one, so with two topics the option
                        // values are -1 for none, then 1 and 2 for the topics, then 0 for the
                        // other option last.
                        for (int c = topics.size(); i < c; i++) {
                            int topicId = i + 1;
                            boolean topicSelected =
                            formObj instanceof SubscriberProfileForm
                                && ((SubscriberProfileForm) formObj).getmTopicSelected(topicId);
                            ListservListTopic topic = topics.get(i);
                            mValues.add(new SelectionTypePropertyPlaceholder.SelectionValue(String.valueOf(topicId), topic.getmName(), topicSelected));
                        }

                        // add 'other text' option
                        boolean otherTextSelected =
                        formObj instanceof SubscriberProfileForm
                            && ((SubscriberProfileForm) formObj).getmTopicSelected(0);
                        // An othertopictext style attribute overrides the localized default label
                        // for the other option.
                        String otherTopicText = pa.get(CustomizableControlStyleAttribute.othertopictext);
                        if (otherTopicText == null) {
                            otherTopicText = mResource.getString("hosted/subs/list.msg.otherTopic");
                        } //if
                        mValues.add(new SelectionTypePropertyPlaceholder.SelectionValue(
                            String.valueOf(0),
                            otherTopicText,
                            otherTextSelected));
                    }
                }
                );


                // Each appendWrapperStart is matched by an appendWrapperEnd. The outer pair
                // encloses both control types.
                msd.appendWrapperStart(content);
                // Only an explicit list type renders a select tag; any other type, including the
                // default, renders a checkbox grid.
                if (topicCtrlType == CustomizableControlType.list) {
                    content.append(
                        msd
                        .getSelectTag(
                            true,
                            contentDefinition,
                            customizationId,
                            pg,
                            null,
                            null,
                            false
                    )
                    );
                } else {
                    content.append(msd.getCheckboxGrid(
                        contentDefinition,
                        customizationId,
                        pg,
                        null,
                        null
                ));
                }
                // No error marker is passed for the topics control.
                msd.appendWrapperEnd(content, null, null);

                //always supply a flag field, also when nothing is selected
                content.append(
                    "<input "
                    + "name='"
                    + "__multiselect_"
                    + topicFormField
                    + "' "
                    + "type='hidden' value='true'>"
                );


                // The whole topics block, including the hidden flag, is written in one call.
                out.write(content.toString());
            } //else if
        } catch (AttributeValidationException e) {
            // A failure to parse style attributes becomes an Error here, not a JspException.
            throw new Error("not suppose to happen");
        } catch (InternalServerException e) {
            // Other server errors are logged with their stack trace and sent as a notification,
            // then rethrown wrapped in a JspException.
            LUIMain.sLogger.logAndNotify("Unable to write content for external edit profile page: " + Util.getStackTrace(e));
            throw new JspException(e);
        } //catch

    }
}
