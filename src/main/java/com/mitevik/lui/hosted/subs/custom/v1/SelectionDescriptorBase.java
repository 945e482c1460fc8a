package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.PetrifiableHashtable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.form.SubscriberBaseForm;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.DependentSelectionLists;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.SubscriberValuesType;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.action.DisplayPageAction;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;

import java.awt.Dimension;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import org.apache.struts.util.RequestUtils;

/**
 * Holds a selection control's settings as a flat string map. Options are kept under value<i>,
 * text<i> and onlySel<i>, with "count" holding their number. The class renders them as a select,
 * grid cells or plain text, filtering dependent fields by a selection list subset.
 */
abstract public class SelectionDescriptorBase {

    //
    // Attributes.
    //
    protected Map<String, String> mParams;
    protected int mOptionCount;

    //
    // Parameter names.
    //

    /**
     * Name of the bean property corresponding to the select (mandatory).<br>
     * Attribute: prop<br>
     * Type: String
     */
    protected final static String SD_PROPERTY = "prop";

    /**
     * Bean name that contains the property (mandatory).<br>
     * Attribute: form<br>
     * Type: String
     */
    protected final static String SD_BEAN_NAME = "form";

    /**
     * Name of an attribute in the page context with a value that is to be
     * used as the selected value. If ommitted and a preselected value for the
     * select is required, the value is retrieved from the <code>form</code>
     * and <code>prop</code> as parameters. This parameter is mandatory if the
     * preselected value is to be retrieved from some other bean than the one
     * present in the <code>form</code> parameter.<br>
     * Attribute: force<br>
     * Type: String
     */
    protected final static String SD_FORCE = "force";

    /**
     * HTML class name for control styling.<br>
     * Attribute: class<br>
     * Type: String
     */
    protected final static String SD_CLASS = "class";

    /**
     * If "true" then the generated control will be disabled.<br>
     * Attribute: dis<br>
     * Type: String
     */
    protected final static String SD_DISABLED = "dis";

    /**
     * Select size; if not provided a single select is produced.<br>
     * Attribute: size<br>
     * Type: String
     */
    protected final static String SD_SIZE = "size";

    /**
     * Maximum number of rows in a grid control (if not provided, the maximum
     * number of columns is used instead).<br>
     * Attribute: rows<br>
     * Type: String
     */
    protected final static String SD_MAXROWS = "rows";

    /**
     * Maximum number of columns in a grid control (<code>rows</code> take
     * precedence over this parameter if both are provided).<br>
     * Attribute: cols<br>
     * Type: String
     */
    protected final static String SD_MAXCOLS = "cols";

    /**
     * Ordering of entries in a grid control (value matches enum
     * SelectionTypePropertyPlaceholder.GridOrder).<br>
     * Attribute: grid<br>
     * Type: String
     */
    protected final static String SD_GRIDORDER = "grid";

    /**
     * HTML class name for table styling when using grids.<br>
     * Attribute: tClass<br>
     * Type: String
     */
    protected final static String SD_TABLECLASS = "tClass";

    /**
     * HTML class name for row (even) styling when using grids.<br>
     * Attribute: erClass<br>
     * Type: String
     */
    protected final static String SD_EVENROWCLASS = "erClass";

    /**
     * HTML class name for row (odd) styling when using grids.<br>
     * Attribute: orClass<br>
     * Type: String
     */
    protected final static String SD_ODDROWCLASS = "orClass";

    /**
     * HTML class name for cell styling when using grids.<br>
     * Attribute: cClass<br>
     * Type: String
     */
    protected final static String SD_CELLCLASS = "cClass";

    /**
     * Sequence number of the selection list from which the select is built.<br>
     * Attribute: list<br>
     * Type: String
     */
    protected final static String SD_SELECTION_LIST_SEQ_NO = "list";

    /**
     * Seq. no. of the used subset if the field is not dependant or "-1" if the
     * field is dependant.<br>
     * Attribute: subset<br>
     * Type: String
     */
    protected final static String SD_SUBSET_SEQ_NO = "subset";

    /**
     * Property name of a dependant field's source field.<br>
     * Attribute: sName<br>
     * Type: String
     */
    protected final static String SD_SUBSET_SOURCE_FIELD_NAME = "sName";

    /**
     * Selection list seq. no. of a dependant field's source field.<br>
     * Attribute: sSeqNo<br>
     * Type: String
     */
    protected final static String SD_SUBSET_SOURCE_FIELD_SEL_LIST_SEQ_NO = "sSeqNo";

    /**
     * The subset source field mapping in String format.<br>
     * Attribute: sMap<br>
     * Type: String
     */
    protected final static String SD_SUBSET_SOURCE_MAPPING = "sMap";

    /**
     * Number of select options<br>
     * Attribute: count<br>
     * Type: String
     */
    protected final static String SD_OPTION_COUNT = "count";

    /**
     * Value of select option n (to be followed by option index)<br>
     * Attribute: value<br>
     * Type: String
     */
    protected final static String SD_PREFIX_VALUE = "value";

    /**
     * Text of select option n (to be followed by option index)<br>
     * Attribute: text<br>
     * Type: String
     */
    protected final static String SD_PREFIX_TEXT = "text";

    /**
     * If "true" then the option is only rendered if it is selected
     * (to be followed by option index)<br>
     * Attribute: onlySel<br>
     * Type: String
     */
    protected final static String SD_PREFIX_SHOW_ONLY_IF_SELECTED = "onlySel";

    /**
     * Link text for the "apply" link when an option is preset for a dependent
     * field.<br>
     * Attribute: apply<br>
     * Type: String
     */
    protected final static String SD_APPLY_LINK_TEXT = "apply";

    /**
     * Link text for the "change" link when an option is preset for a dependent
     * field.<br>
     * Attribute: change<br>
     * Type: String
     */
    protected final static String SD_CHANGE_LINK_TEXT = "change";

    /**
     * HTML class for the "apply" / "change" links when an option is preset for
     * a dependent field.<br>
     * Attribute: acClass<br>
     * Type: String
     */
    protected final static String SD_APPLY_CHANGE_LINK_CLASS = "acClass";

    /**
     * Default HTML class for the "apply" / "change" links when an option is
     * preset for a dependent field.
     */
    public final static String DEFAULT_APPLY_CHANGE_LINK_CLASSES =
        "maestroFakeLink small";

    //
    // Constructor / initialization.
    //

    /**
     * Creates a descriptor from a parameter string.
     */
    protected SelectionDescriptorBase(String desc) {
        // A "count" entry in the descriptor string must be an integer, or NumberFormatException
        // propagates. Options added later keep counting from it.
        mParams = Util.paramStringToMap(desc);

        String value = mParams.get(SD_OPTION_COUNT);
        if (value != null) {
            mOptionCount = Integer.parseInt(value);
        }
    }

    /**
     * Creates a basic descriptor.
     *
     * @param property  (part of the)  name of the property in the form
     * @param form      the name of the form
     */
    protected SelectionDescriptorBase(String property, String form) {
        // Put property and form on the hash
        mParams = new Hashtable<String, String>();
        if (property != null) {
            mParams.put(SD_PROPERTY, property);
        }
        if (form != null) {
            mParams.put(SD_BEAN_NAME, form);
        }
    }

    /**
     * Creates the descriptor and adds value and text parameters.
     *
     * @param property  (part of the)  name of the property in the form
     * @param form      the name of the form
     * @param preselected name of the page context attribute holding the
     *                  preselected value (can be <code>null</code>)
     * @param attributes parsed style attributes of the control
     * @param disabled  if the field is rendered disabled or not
     * @param svp       producer of the selection values (can be
     *                  <code>null</code>)
     */
    protected SelectionDescriptorBase(String property, String form,
        String preselected, ParsedAttributesBase attributes, boolean disabled,
        SelectionTypePropertyPlaceholder.SelectionValuesProducer svp)
        throws InternalServerException {

        // Put property and form on the hash
        this(property, form);

        // Disabled
        if (disabled) {
            mParams.put(SD_DISABLED, "true");
        }

        // Preselected value attribute
        addParam(SD_FORCE, preselected);

        // Handle style sheet
        String styleClass = PropertyPlaceholderBase.getStyleClass(attributes,
            disabled);
        addParam(SD_CLASS, styleClass);

        // Grid control specifics
        addParam(SD_GRIDORDER,
            attributes.get(CustomizableControlStyleAttribute.order));
        addParam(SD_MAXCOLS,
            attributes.get(CustomizableControlStyleAttribute.maxcols));
        addParam(SD_MAXROWS,
            attributes.get(CustomizableControlStyleAttribute.maxrows));
        addParam(SD_TABLECLASS,
            attributes.get(CustomizableControlStyleAttribute.tablestyleclass));
        addParam(SD_EVENROWCLASS,
            attributes.get(
                CustomizableControlStyleAttribute.evenrowstyleclass));
        addParam(SD_ODDROWCLASS,
            attributes.get(
                CustomizableControlStyleAttribute.oddrowstyleclass));
        addParam(SD_CELLCLASS,
            attributes.get(CustomizableControlStyleAttribute.cellstyleclass));

        // Apply and change links text
        addParam(SD_APPLY_LINK_TEXT,
            attributes.get(CustomizableControlStyleAttribute.applytext));
        addParam(SD_CHANGE_LINK_TEXT,
            attributes.get(CustomizableControlStyleAttribute.changetext));
        addParam(SD_APPLY_CHANGE_LINK_CLASS,
            attributes.get(
                CustomizableControlStyleAttribute.applychangeclass));

        // Store subset source and fill value/text if provided
        if (svp != null) {

            // Store source environment
            SelectionListSource sls = svp.getmSelectionListSource();
            String seqNo = sls.getmSelectionListSeqNo();
            if (seqNo != null) {
                mParams.put(SD_SELECTION_LIST_SEQ_NO, seqNo);
            }

            int subsetSeqNo = sls.getmSubsetSeqNo();
            // The subset sequence number is always stored. -1 marks a dependent field, whose
            // subset is resolved at render time from its source field.
            mParams.put(SD_SUBSET_SEQ_NO, String.valueOf(subsetSeqNo));
            if (subsetSeqNo == -1) {

                // If the field is dependent, store additional info
                mParams.put(SD_SUBSET_SOURCE_FIELD_NAME,
                    sls.getmSubsetSourceFieldName());
                mParams.put(SD_SUBSET_SOURCE_FIELD_SEL_LIST_SEQ_NO,
                    sls.getmSubsetSourceFieldSelectionListSeqNo());
                mParams.put(SD_SUBSET_SOURCE_MAPPING,
                    SelectionListSource.subsetSourceMappingToString(
                        sls.getmSubsetSourceMapping()));
            }

            // Add the available options, indexing them
            Iterator iter = svp.getValues();
            int i = 0;
            while (iter.hasNext()) {
                SelectionTypePropertyPlaceholder.SelectionValue elem =
                    (SelectionTypePropertyPlaceholder.SelectionValue) iter.next();
                addOptionParam(i++, elem.mValue, elem.mDisplayText, false);
            }
        }
    }

    /**
     * Adds an entry if not null.
     */
    protected void addParam(String key, String value) {
        // The guard matters because Hashtable.put throws NullPointerException on a null value.
        if (value != null) {
            mParams.put(key, value);
        }
    }

    /**
     * Adds an option definition to the map; the correct text value is found out
     * by looking into the resource bundle.
     *
     * @param index     option order number
     * @param value     option value (usually, id)
     * @param displayText if not null this will be used a the display text
     * @param resources resource bundle
     * @param valueKey  key to lookup in the resource bundle
     * @param onlyShowIfSelected selected if the option is only rendered when
     *                  it is selected (used for dependent fields)
     */
    public void addOptionParam(int index, String value,
        String displayText, ResourceBundle resources, String valueKey,
        boolean onlyShowIfSelected) {

        // The bundle is consulted only when displayText is null. A missing key then raises
        // MissingResourceException.
        addOptionParam(index, value, (displayText != null ? displayText
            : resources.getString(valueKey)), onlyShowIfSelected);
    }

    /**
     * Adds an option definition to the map. If the onlyShowIfSelected flag is
     * set to true the option will only be displayed if the property is
     * currently set to that value.
     *
     * @param index     option order number
     * @param value     option value (usually, id)
     * @param text      option text (can be <code>null</code>)
     * @param onlyShowIfSelected selected if the option is only rendered when
     *                  it is selected (used for dependent fields)
     */
    protected void addOptionParam(int index, String value,
        String text, boolean onlyShowIfSelected) {

        // Store the option
        mParams.put(SD_PREFIX_VALUE + index, value);
        // When mParams was created by the property/form constructors it is a Hashtable. Hashtable
        // rejects null values, so value and text must be non-null there.
        mParams.put(SD_PREFIX_TEXT + index, text);
        // The count is incremented per call and never derived from index. Options must be added
        // once each with indices 0..n-1, because rendering reads value0..value(count-1). Re-adding
        // an index overwrites its entry but still raises the count.
        mOptionCount++;
        mParams.put(SD_OPTION_COUNT, String.valueOf(mOptionCount));

        // Store the onlyShowIfSelected flag
        if (onlyShowIfSelected) {
            mParams.put(SD_PREFIX_SHOW_ONLY_IF_SELECTED + index, "true");
        }
    }

    //
    // Helper methods.
    //

    /**
     * Returns the HTML markup for a select.
     *
     * @param multiple  if <code>true</code>, a multi-select is to be returned
     * @param listContainer The first source for selection lists for subsets
     * @param customizationId The id key for the hosted list used on the landing
     *                  page or <code>null</code> if not available
     * @param context   page context
     * @param preselectedValueWrapper A wrapped preselected value not from the
     *                  context that will override the present value; SD_FORCE
     *                  still takes precedence if set
     * @param presetValue For dependent field selections check the dependency
     *                  only for this id if not <code>null</code>
     * @param firstParameter <code>true</code> if the post parameter we append
     *                  is indicating the first parameter appended to the current
     *                  post parameters
     * @return          generated HTML markup
     */
    public String getSelectTag(boolean multiple, ListContainer listContainer,
        CustomizationId customizationId, PageContext context,
        ZPreselectedValueWrapper preselectedValueWrapper,
        Long presetValue, boolean firstParameter)
        throws JspException, InternalServerException {

        if (context == null) {
            assert false;
        }

        // Preliminary work
        ServletRequest request = context.getRequest();
        HttpSession session = context.getSession();
        // When the "testDelivery" parameter is present, subset filtering, dependent-field
        // disabling, onchange handling and apply/change links are all skipped.
        boolean inScope = (request.getParameter("testDelivery") != null);
        String bean = mParams.get(SD_BEAN_NAME);
        String prop = mParams.get(SD_PROPERTY);
        String optionCount = mParams.get(SD_OPTION_COUNT);

        // Dependent-field features apply only when the session attribute named by the bean is a
        // SubscriberBaseForm.
        Object sessionObject = session.getAttribute(bean);

        // A property without a bracketed index gives -1. That turns off all dependent-field
        // handling below.
        int itemIndex = getIndexForIndexedProperty(prop);

        // Result object
        Vector<SelectionTypePropertyPlaceholder.SelectionValue> items =
            new Vector<SelectionTypePropertyPlaceholder.SelectionValue>();

        // Collect the options if there are any
        if (optionCount != null) {

            // Will hold the preselected value
            Object preselected = null;
            Object force = null;
            DBSelectionList.Subset subset = null;
            if (!inScope) {
                subset = getSubset(listContainer, customizationId, context,
                    presetValue);
            }

            // Loop through the provided options
            int oCount = Integer.parseInt(optionCount);
            int excludeSubsetFrom =
                DependentSelectionLists.getSourceIndexFromSubsetUpdateParam(
                    request);
            // This is true for a SubscriberBaseForm unless the request is a subset update fired by
            // this field's own source field. In that case the current selection is no longer
            // force-kept and drops out if it is not in the new subset.
            boolean onlyShowSelectedOptionOnly = (
                sessionObject instanceof SubscriberBaseForm
                && (excludeSubsetFrom == -1
                || !((SubscriberBaseForm)sessionObject).
                    areSourceAndDependantFields(itemIndex, excludeSubsetFrom))
                );
            // Precedence of the selected value: the "force" page attribute, then the wrapper, then
            // the bean property. force wins only when the attribute is non-null.
            String forceName = mParams.get(SD_FORCE);
            if (forceName != null) {
                force = context.getAttribute(forceName);
            }
            if (preselectedValueWrapper != null) {
                preselected = preselectedValueWrapper.mValue;
            }
            else if (prop != null) {
                preselected = RequestUtils.lookup(context, bean, prop, null);
            }
            // Multi-selects start at index 1, so the option stored at index 0 is never rendered
            // for them. Only single selects can show it, e.g. the "-1" entry that
            // isOptionDisplayed keeps.
            for (int i = multiple ? 1 : 0; i < oCount; i++) {
                String value = mParams.get(SD_PREFIX_VALUE + i);
                boolean currentSelected = false;
                if (multiple) {
                    // Multi-select option values must parse as long. force and preselected must
                    // then be long[], or the casts below throw ClassCastException.
                    long param = Long.parseLong(value);
                    if (force != null) {
                        int idx = 0;
                        while (!currentSelected &&
                            idx < ((long[])force).length) {
                            currentSelected = (((long[])force)[idx] == param);
                            idx++;
                        }
                    }
                    else {
                        if (preselected != null) {
                            int idx = 0;
                            while (!currentSelected &&
                                idx < ((long[])preselected).length) {
                                currentSelected =
                                    (((long[])preselected)[idx] == param);
                                idx++;
                            }
                        }
                    }
                }
                else {
                    if (force != null) {
                        // force comes from the page context as an Object. String.equals only
                        // matches when it is a String with the same text.
                        currentSelected = value.equals(force);
                    }
                    else {
                        if (prop != null && preselected != null) {
                            currentSelected = value.equals(preselected.toString());
                        }
                    }
                }

                // Check if the value has to be part of the select
                if (isOptionDisplayed(value, subset, currentSelected,
                    multiple, onlyShowSelectedOptionOnly,
                    mParams.get(SD_PREFIX_SHOW_ONLY_IF_SELECTED + i) != null)) {
                    items.add(new SelectionTypePropertyPlaceholder.SelectionValue(value,
                        mParams.get(SD_PREFIX_TEXT + i), currentSelected));
                }
            }
        }

        // Check if anything exists in the result to be painted
        if (!items.isEmpty()) {

            // Start building the html stream
            StringBuilder buf = new StringBuilder();

            // Handle multi-selects
            buf.append("<select");
            if (multiple) {
                buf.append(" multiple=\"multiple\"");
            }
            if (prop != null) {
                buf.append(" name=\"").append(prop).append('"');
            }
            String cls = mParams.get(SD_CLASS);
            if (cls != null) {
                buf.append(" class=\"").append(cls).append('"');
            }
            // A single select with exactly one remaining option is rendered disabled. That also
            // suppresses the onchange handler, the hidden multiselect marker and the apply/change
            // links.
            boolean disabled = (mParams.get(SD_DISABLED) != null
                || (!multiple && items.size() == 1));
            boolean dependantFieldDisabled = (
                sessionObject instanceof SubscriberBaseForm
                && itemIndex > -1 && !inScope
                && ((SubscriberBaseForm)sessionObject).isDependantFieldDisabled(
                    itemIndex));
            if (disabled || dependantFieldDisabled) {
                buf.append(" disabled");
            }
            String size = mParams.get(SD_SIZE);
            if (size != null) {
                buf.append(" size=\"").append(size).append('"');
            }

            // If applicable, set onchange JavaScript handler
            if (!disabled && !multiple && !inScope
                && itemIndex > -1
                && DisplayPageAction.getCustomizationStatus(request) == null
                && sessionObject instanceof SubscriberBaseForm
                && ((SubscriberBaseForm)sessionObject).
                    isSourceFieldForDependantFields(itemIndex)) {

                // For bean "f", itemIndex 2 and firstParameter true this yields onchange="f.action
                // += '?subsetUpdate2'; f.submit()". firstParameter picks '?' or '&' so the form
                // action URL stays well formed.
                buf.append(" onchange=\"").
                    append(bean).append(".action += '").
                    append((firstParameter) ? "?" : "&");

                // Set customization update parameter
                buf.append("subsetUpdate").
                    append(itemIndex);

                buf.append("'; ").append(bean).append(".submit()\"");
            }

            buf.append('>');

            // Copy the selected items in the result
            Iterator iter = items.iterator();
            while (iter.hasNext()) {
                SelectionTypePropertyPlaceholder.SelectionValue elem =
                    (SelectionTypePropertyPlaceholder.SelectionValue) iter.next();
                buf.append("<option").
                    append(" value =\"").append(elem.mValue).append('"');
                if (elem.mSelected) {
                    buf.append(" selected");
                }
                buf.append('>').
                    append(Util.encodeHTMLString(elem.mDisplayText));

                if (multiple) {
                    buf.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
                }

                buf.append("</option>\r\n");
            }
            buf.append("</select>");

            if (multiple && !disabled) {
                // A multi-select with nothing selected submits no parameter. This hidden
                // "__multiselect_<prop>" field is still sent while the control is enabled.
                String nullValueParamName = "__multiselect_" + prop;
                buf.append("<input name='").append(nullValueParamName).
                    append("' type='hidden' value='true'>");
            }

            // Append apply / change links if applicable
            if (sessionObject instanceof SubscriberBaseForm && !inScope) {
                appendApplyChangeLink(buf, prop, itemIndex, bean,
                    sessionObject, listContainer, disabled,
                    dependantFieldDisabled, false, multiple);
            }

            return buf.toString();
        }

        // Add the single field and return
        String content = Util.encodeHTMLString(mParams.get(SD_PREFIX_TEXT + '0'));
        if (content == null) {
            content = "";
        }
        String cls = mParams.get(SD_CLASS);
        if (cls == null) {
            return content;
        }
        return "<span class=\"" + cls + "\">" + content + "</span>";
    }

    /**
     * Appends an apply or change link to the passed html stream buffer if this
     * is required according to the passed information.
     *
     * @param buf   the buffer to which the link should be appended
     * @param fieldName the name of the field as an array or a simple field
     * @param itemIndex the index of the field in the containing form or
     *                  <code>-1</code>
     * @param form  the name of the form bean
     * @param sessionObject the form bean
     * @param listContainer The first source for selection lists for subsets
     * @param disabled  if <code>true</code>, the field is disabled - corresponds
     *                  to the disabled flag in the generated tag
     * @param dependantFieldDisabled if <code>true</code>, the dependant field
     *                  is disabled
     * @param isFieldArray if <code>true</code>, the field name corresponds to
     *                       an array in the form
     * @param handleMultiselect if <code>true</code>, the multi-selection list
     *                  issue is handled (avoiding multi-selection lists with
     *                  no hidden parameter with the same name)
     */
    protected void appendApplyChangeLink(StringBuilder buf, String fieldName,
        int itemIndex, String form, Object sessionObject,
        ListContainer listContainer, boolean disabled,
        boolean dependantFieldDisabled, boolean isFieldArray,
        boolean handleMultiselect) {

        if (!disabled && itemIndex > -1) {

            boolean hasDependency = false;
            if (sessionObject instanceof SubscriberBaseForm) {
                hasDependency =
                    ((SubscriberBaseForm)sessionObject).isDependingOnEnabledField(
                    itemIndex);
            }

            boolean isSourceListForDependantField = false;
            if (sessionObject instanceof SubscriberBaseForm) {
                isSourceListForDependantField = ((SubscriberBaseForm)sessionObject).
                    isSourceFieldForDependantFields(itemIndex);
            }
            // The no-script submit button appears only for single-value source fields that do not
            // themselves depend on an enabled field. It uses the same "subsetUpdate<index>" name
            // as the onchange handler appends to the action.
            if (!handleMultiselect && !hasDependency
                && isSourceListForDependantField) {

                // Append apply / change button for no-JavaScript browsers
                buf.append("<noscript>").
                    append("<input type=\"submit\" name=\"").
                    append("subsetUpdate").
                    append(itemIndex).append("\" value=\"");
                if (dependantFieldDisabled) {
                    
                    String label = mParams.get(SD_CHANGE_LINK_TEXT);
                    if (label == null) {
                        label = HostedUtil.getSubscriberPageBundle(listContainer).
                            getString("hosted/subs.caption.change");
                    }
                    buf.append(label);
                }
                else {
                    
                    String label = mParams.get(SD_APPLY_LINK_TEXT);
                    if (label == null) {
                        label = HostedUtil.getSubscriberPageBundle(listContainer).
                            getString("hosted/subs.caption.apply");
                    }
                    buf.append(label);
                }
                String str = mParams.get(SD_APPLY_CHANGE_LINK_CLASS);
                if (str == null) {
                    str = DEFAULT_APPLY_CHANGE_LINK_CLASSES;
                }
                buf.append("\" class=\"").append(str).append("\">").
                    append("</noscript>");
            }

            // Append script with dependency-specific code if applicable
            if (dependantFieldDisabled) {

                // For multiselect, set up a hidden parameter to ensure the
                // no-reset issue is correctly handled
                if (handleMultiselect) {
                    // It is posted as "true" without JavaScript. The script below rewrites it to
                    // "false", so the posted value shows whether the script ran.
                    buf.append(
                        "<input type=\"hidden\" name=\"").
                        append("doNoReset").
                        append(itemIndex).
                        append("\" value=\"true\"").
                        append(">");
                }

                // Open script tag
                buf.append("<script>");

                // If isFieldArray is true, enable a single field directly or
                // all elements of the field array otherwise
                if (isFieldArray) {
                    // Together with the next block this forms a single statement. For form "f" and
                    // field "x" it reads: if (document.f.elements["x"].length==null)
                    // document.f.elements["x"].disabled=false; else for (...) each element's
                    // disabled=false. A lone element has no length, while a same-named group does.
                    buf.append("if (document.").
                        append(form).append(".elements[\"").
                        append(fieldName).append("\"].length==null)");
                }
                if (isFieldArray) {

                    // Set the single element or all elements of the array
                    buf.append("document.").
                        append(form).append(".elements[\"").
                        append(fieldName).append("\"].disabled=false;");
                    buf.append("else ");
                    buf.append("for (var i_AJDKA__SJDH_08DDUI_4 = 0; i_AJDKA__SJDH_08DDUI_4 < ").
                        append("document.").
                        append(form).append(".elements[\"").
                        append(fieldName).append("\"].length; i_AJDKA__SJDH_08DDUI_4++)");
                    buf.append("document.").
                        append(form).append(".elements[\"").
                        append(fieldName).append("\"][i_AJDKA__SJDH_08DDUI_4].disabled=false;");
                }
                else {

                    // Set the field itself
                    buf.append("document.").
                        append(form).append(".elements[\"").
                        append(fieldName).append("\"].disabled=false;");
                }

                // For multiselect, reset the hidden no-reset parameter
                if (handleMultiselect) {
                    buf.append("document.").
                        append(form).append(".elements[\"").
                        append("doNoReset").
                        append(itemIndex).
                        append("\"].value=\"false\";");
                }

                // Close script tag
                buf.append("</script>");
            }
        }
    }

    /**
     * Check for an option if it should be part of the select.<br>
     * Note: option is displayed if one is selected and
     * <code>forceSelectedOption</code> flag is set.
     *
     * @param value     option value (id)
     * @param subset    the subset used to check value inclusion
     * @param selected  whether the option is the selected one
     * @param multiple  whether the select is a multi-select
     * @param forceSelectedOption whether the selected option is to be included
     *                  even if it is not in the subset
     * @param onlyShowIfSelected if <code>true</code>, the respective item is
     *                  only rendered if it is selected
     */
    protected boolean isOptionDisplayed(String value, DBSelectionList.Subset subset,
        boolean selected, boolean multiple, boolean forceSelectedOption,
        boolean onlyShowIfSelected) {

        // No work required if the item is selected and forceSelectedOption
        // is <code>true</code>
        if (selected) {
            // A selected option with forceSelectedOption set bypasses both the subset check and
            // the onlyShowIfSelected flag.
            if (forceSelectedOption) {
                return true;
            }
        }

        // Check if it is in the subset (the "-1" option of a single select is
        // always kept)
        boolean displayed;
        // A null subset means no filtering, which is the result whenever getSubset cannot resolve
        // one.
        if (subset == null) {
            displayed = true;
        }
        else {
            // With a subset, values must parse as long. A single select keeps its "-1" option even
            // for EMPTY_SUBSET. All other options must be contained in a non-empty subset.
            long valueAsLong = Long.parseLong(value);
            displayed =
                ((!multiple && valueAsLong == -1)
                || (subset != DBSelectionList.EMPTY_SUBSET
                && subset.containsEntry(valueAsLong)));
        }

        // Check if it is selected for onlyShowIfSelected flag and return
        return (displayed && (selected || !onlyShowIfSelected));
    }

    /**
     * Retrieves the designated selection list subset to be used for a dependent
     * property.<br>
     * If the subset cannot be determined, <code>null</code> is returned.
     *
     * @param listContainer The first source for selection lists for subsets
     * @param cId       The id key for the hosted list used on the landing
     *                  page or <code>null</code> if not available
     * @param context   page context
     * @param presetValue For dependent field selections check the dependency
     *                  only for this id if not <code>null</code>
     * @return subset object or <code>null</code>
     */
    protected DBSelectionList.Subset getSubset(ListContainer listContainer,
        CustomizationId cId, PageContext context, Long presetValue)
        throws InternalServerException {

        // Retrieve selection list sequence number
        String listId = mParams.get(SD_SELECTION_LIST_SEQ_NO);
        if (listId == null) {
            return null;
        }

        // Retrieve subset sequence number
        String sequenceNoAsString = mParams.get(SD_SUBSET_SEQ_NO);
        if (sequenceNoAsString == null) {
            return null;
        }

        // Retrieve selection list
        DBSelectionList list = LUIMain.getSelectionListCache().getEntry(listContainer.getmOwner(), listId);
        if (list == null) {
            return null;
        }

        // Retrieve the directly referenced subset if it is no dependant subset
        int sequenceNo = Integer.parseInt(sequenceNoAsString);
        // Any value other than -1 names a fixed subset of the list. Only -1 goes on to resolve a
        // subset from the source field's value.
        if (sequenceNo != -1) {
            return list.getSubset(sequenceNo);
        }

        // Retrieve source property name
        String sfn = mParams.get(SD_SUBSET_SOURCE_FIELD_NAME);

        // Retrieve source selection list field sequence number
        String sfs = mParams.get(SD_SUBSET_SOURCE_FIELD_SEL_LIST_SEQ_NO);

        // Retrieve mapping
        PetrifiableHashtable mapping = SelectionListSource.stringToSubsetSourceMapping(
            mParams.get(SD_SUBSET_SOURCE_MAPPING));
        if (sfn == null || sfs == null || mapping == null) {
            return null;
        }

        // Try to retrieve the suggestion list to which the source field
        // belongs
        HostedListBase listBase = null;
        String displayedCollectionName =
            context.getRequest().getParameter("list");
        UserColumnDefinition columnDefinition = null;
        boolean profileField = true;

        UserColumns uc = listContainer.getmUserColumns();
        // The source column is looked up first among the profile columns. Only if it is absent
        // there is the hosted list consulted, named by the customization id or else the "list"
        // request parameter.
        int columnIndex = uc.indexOfAll(sfn);
        if (columnIndex > -1) {
            columnDefinition = uc.getFromAll(columnIndex);
        }
        else {
            if (cId != null || displayedCollectionName != null) {
                profileField = false;
                String cName = (cId != null)
                    ? cId.mID : displayedCollectionName;
                listBase = listContainer.getHostedList(cName);
                if (listBase != null) {
                    uc = listBase.getmUserColumns();
                    columnIndex = uc.indexOfAll(sfn);
                    if (columnIndex > -1) {
                        columnDefinition = uc.getFromAll(columnIndex);
                    }
                }
            }
        }

        // Check property found and the selection list is a method on that
        // property
        if (columnDefinition != null
            && columnDefinition.getmType() ==
                    UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST
            && columnDefinition.getmSelectionListSource().
                getmSelectionListSeqNo().equals(sfs)) {

            try {

                // Retrieve the source property value if possible
                Long value = null;
                // Order of source value lookup: presetValue, then the on-page column index, then a
                // profile force value, then the stored subscriber values.
                if (presetValue != null) {
                    value = presetValue;
                }
                else {
                    // For sfn "region" and attribute value 3, the bean property read is
                    // "mUserColumnValue_String[3]".
                    Integer columnIndexInstance = (Integer)context.
                        getAttribute("columnIndexOnPage#" + sfn);
                    if (columnIndexInstance != null) {
                        String bean = mParams.get(SD_BEAN_NAME);
                        if (bean != null) {
                            String v = (String)RequestUtils.lookup(
                                context, bean,
                                "mUserColumnValue_String[" + columnIndexInstance + ']', null);

                            if (v != null) {
                                value = Long.valueOf(v);
                            }
                        }
                    }
                    else {
                        if (profileField) {

                            // Try for a value prevailing from an earlier multi-
                            // selection
                            Object tmp = context.getAttribute(
                                "profile" + sfn + "#forceValue");

                            if (tmp instanceof String) {
                                value = Long.valueOf((String)tmp);
                            }
                            else {

                                // Try to retrieve it from the current subscriber
                                // values
                                String bean = mParams.get(SD_BEAN_NAME);
                                if (bean != null) {
                                    Object[] oarr =
                                        listContainer.getSubscriberValues(
                                        (Long)RequestUtils.lookup(context,
                                        bean, "mSubscriberSeqNo", null),
                                        SubscriberValuesType.USER_ALL,
                                        DummyConnection.GET_INTERNAL_CONNECTION);

                                    if (oarr != null) {
                                        // columnIndex indexes the full profile column list,
                                        // matching the USER_ALL value array.
                                        value = Long.valueOf((String)oarr[
                                            columnIndex]);
                                    }
                                }
                            }
                        }
                        else {

                            // Retrieve value from subscriber page form
                            String bean = mParams.get(SD_BEAN_NAME);
                            if (bean != null) {
                                // listBase is non-null here, because profileField is false only
                                // when the column was found in the hosted list.
                                Object[] oarr = listBase.getSubscriberValues(
                                    (Long)RequestUtils.
                                    lookup(context, bean, "mSubscriberSeqNo",
                                    null),
                                    SubscriberValuesType.USER_ALL,
                                    listContainer.getmUserColumns(),
                                    listContainer.getmCharset(),
                                    listContainer.getmOwner(),
                                    DummyConnection.GET_INTERNAL_CONNECTION);
                                if (oarr != null) {
                                    value = Long.valueOf((String)oarr[
                                        columnIndex]);
                                }
                            }
                        }
                    }
                }
                // value stays null when no source value was found and is passed on as is.
                return DBSelectionList.getDependantSubset(
                    value, mapping, list);
            }
            catch (NumberFormatException nfe) {
                // Unparseable values and failed bean lookups give null, which means no subset
                // filtering. Database errors are propagated instead.
                return null;
            }
            catch (SQLException sqe) {
                throw new InternalServerException("Error determining subset", sqe);
            }
            catch (JspException jse) {
                return null;
            }
        }

        return null;
    }

    /**
     * Calculates the actual grid dimension depending on the number of elements
     * and the providded sizes by the attributes.
     *
     * @param elements  number of elements
     */
    protected Dimension calculateDimension(int elements) {
        // Zero or negative element counts give an empty 0 x 0 grid.
        if (elements < 1) {
            return new Dimension(0, 0);
        }

        int r, c;

        // Take over intended row or column count if provided
        int rows = PropertyPlaceholderBase.getIntAttribute(mParams, SD_MAXROWS, -1);
        // -1 means no row count was given. Rows take precedence over columns.
        if (rows != -1) {
            if (rows > elements) {
                rows = elements;
            }
            r = rows;
            // Columns are the ceiling of elements / rows. For 7 elements and 3 rows: 7/3 = 2, and
            // 7 > 6, so 3 columns.
            c = elements / rows;
            if (elements > rows * c) {
                c++;
            }
        }
        else {
            int cols = PropertyPlaceholderBase.getIntAttribute(mParams, SD_MAXCOLS, -1);
            if (cols == -1) {
                // The default is 3 columns, except exactly 4 elements give a 2 x 2 grid. For 5
                // elements: 3 columns, 2 rows.
                cols = (elements == 4) ? 2 : 3;
            }
            c = cols;
            if (c > elements) {
                c = elements;
            }
            r = elements / c;
            if (elements > r * c) {
                r++;
            }
        }

        // width is the column count and height is the row count.
        return new Dimension(c, r);
    }

    /**
     * Adds a table row and data cell as surrounding markup.
     */
    public void appendSurroundingTableStart(StringBuilder buf) {

        // Variable cell width
        buf.append("<table style=\"width:100%\">\r\n");
        buf.append("<tr valign=\"top\">");

        // Date field cell
        buf.append("<td>");
    }

    /**
     * Outputs the ending of the table surrounding markup as well as an error
     * marker.
     *
     * @param buf   the buffer to append to
     * @param prop  the name of the field
     * @param formName the name of the form handling the property
     */
    public void appendSurroundingTableEnd(StringBuilder buf, String prop,
        String formName) {
        buf.append("</td>");

        // Add error marker
        PropertyPlaceholderBase.appendErrorFieldMarker(buf, true, prop, formName);

        buf.append("</tr>\r\n");
        buf.append("</table>");
    }

    /**
     * Adds the basic table markup for a grid.
     */
    protected void appendGridTableStart(StringBuilder buf) {
        buf.append("\t\t\t<table cellspacing=\"0\"");
        String tClass = mParams.get(SD_TABLECLASS);
        if (tClass != null) {
            buf.append(" class=\"").append(tClass).append('"');
        }
        else {
            // Without a table class the grid falls back to border="0".
            buf.append(" border=\"0\"");
        }
        buf.append(">\r\n");
    }

    /**
     * Adds the basic table markup for a grid.
     */
    protected void appendGridTableEnd(StringBuilder buf) {
        buf.append("\t\t\t</table>\r\n");
    }

    /**
     * Adds row markup for a grid.
     * @param even  <code>true></code> if an even row with respect to the visible (indexed) rows (1, 3, 5, ...) is currently to be written, <code>false</code> if an odd row is to be written.
     */
    protected void appendGridRowStart(StringBuilder buf, boolean even) {
        buf.append("\t\t\t\t<tr");
        String rClass = mParams.get(even ? SD_EVENROWCLASS : SD_ODDROWCLASS);
        if (rClass != null) {
            buf.append(" class=\"").append(rClass).append('"');
        }
        buf.append(">\r\n");
    }

    /**
     * Adds row end markup for a grid.
     */
    protected void appendGridRowEnd(StringBuilder buf) {
        buf.append("\t\t\t\t</tr>\r\n");
    }

    /**
     * Returns the index of a value in the source array in <code>mParams</code> for a given grid position.
     *
     * @param d     grid dimension
     * @param go    grid order
     * @param r     row
     * @param c     column
     * @param isSelect  whether a select has to be rendered
     */
    protected int getValueIndexForGridPosition(Dimension d, SelectionTypePropertyPlaceholder.GridOrder go,
        int r, int c, boolean isSelect) {
        int v;

        if (go == SelectionTypePropertyPlaceholder.GridOrder.horizontal) {
            // Horizontal order fills row by row and vertical order column by column. For width 3
            // and height 2, cell r=1, c=0 maps to index 3 horizontally and 1 vertically.
            v = c + d.width * r;
        }
        else {
            v = r + d.height * c;
        }

        // If there is a (single) select, we are retrieving keys from the same source as the number of elements
        return (isSelect ? (v + 1) : v);
    }

    /**
     * Adds cell markup for a grid.
     */
    protected void appendGridControl(StringBuilder buf, SelectionTypePropertyPlaceholder.GridType type,
        String property, int itemIndex, String value, String displayText, boolean selected, boolean isDisabled,
        boolean abspan, boolean handleSubsetUpdate, Dimension d, boolean firstParameter) {
        buf.append("\t\t\t\t\t<td nowrap ");

        // If allowed, give the cell a colspan in order to fill the rest of an incomplete row
        if (abspan) {
            // An abspan cell spans the full grid width.
            buf.append(" colspan=\"").append(d.width).append('"');
        }

        String cClass = mParams.get(SD_CELLCLASS);
        if (cClass != null) {
            buf.append(" class=\"").append(cClass).append('"');
        }
        else {
            // Without a cell class, a fixed vertical padding is applied instead.
            buf.append(" style=\"padding:2px 0px 2px 0px\"");
        }
        buf.append('>');

        // For a checkbox on property "p" with value "5" this is "checkbox_p_option[5]". The
        // label's for attribute refers to it.
        String controlID = ((type == SelectionTypePropertyPlaceholder.GridType.CHECKBOX) ? "checkbox" : "radio")
            + '_' + property + "_option[" + value + ']';
        buf.append("<input type=\"");
        if (type == SelectionTypePropertyPlaceholder.GridType.CHECKBOX) {
            buf.append("checkbox");
        }
        else {
            buf.append("radio");
        }
        buf.append('"');
        buf.append(" id=\"").append(controlID).append('"');
        buf.append(" name=\"").append(property).append('"');
        buf.append(" value=\"").append(value).append('"');
        if (isDisabled) {
            buf.append(" disabled");
        }
        if (selected) {
            buf.append(" checked");
        }

        // If applicable, set onclick JavaScript handler
        if (handleSubsetUpdate) {
            String form = mParams.get(SD_BEAN_NAME);
            // This is the same action/submit pattern as the select's onchange handler, so a click
            // posts "subsetUpdate<itemIndex>".
            buf.append(" onclick=\"").
                append(form).append(".action += '").
                append((firstParameter) ? "?" : "&");

            // Set customization update parameter
            buf.append("subsetUpdate").
                append(itemIndex);

            buf.append("'; ").append(form).append(".submit()\"");
        }

        buf.append('>');

        // Wrap the text in a label if not disabled
        if (!isDisabled) {
            buf.append("<label for=\"").append(controlID).append("\">");
        }
        buf.append("&nbsp;").
            append(Util.encodeHTMLString(displayText)).append("&nbsp;");
        if (!isDisabled) {
            buf.append("</label>");
        }

        buf.append("</td>\r\n");
    }

    /**
     * Adds a colspan-filler cell if the number of used cells is below a maximum.
     */
    protected void appendGridEmptyCell(StringBuilder buf, int columnsUsed, Dimension d,
        SelectionTypePropertyPlaceholder.GridOrder go) {
        buf.append("\t\t\t\t\t<td");

        // In case of horizontal arrangement and an incomplete row, add an empty cell
        if (go == SelectionTypePropertyPlaceholder.GridOrder.horizontal && d.width - columnsUsed > 1) {
            buf.append(" colspan=\"").append(d.width - columnsUsed).append('"');
        }
        buf.append(" style=\"padding:0px\">&nbsp;</td>\r\n");
    }

    /**
     * Returns the index of a Struts indexed property or <code>-1</code> if not existing.
     *
     * @param property  property name
     */
    protected int getIndexForIndexedProperty(String property) {

        // Sanity
        if (property == null) {
            return -1;
        }

        // Parse out the value
        int lb = property.indexOf('[');
        if (lb > -1) {
            // Only the first bracket pair is used: "a[12].b" gives 12, while "a[]" or no bracket
            // gives -1. Non-numeric content throws NumberFormatException.
            int rb = property.indexOf(']', lb + 1);
            if (rb > lb + 1) {
                return Integer.parseInt(property.substring(lb + 1, rb));
            }
        }
        return -1;
    }

    //
    // Helper class(es).
    //
    public static class ZPreselectedValueWrapper {

        /** The preselected value to be wrapped */
        public final Object mValue;

        /**
         * Creates a wrapper.
         * @param v the preselected value that is to be wrapped
         */
        public ZPreselectedValueWrapper(Object v) {
            mValue = v;
        }

    }

}
