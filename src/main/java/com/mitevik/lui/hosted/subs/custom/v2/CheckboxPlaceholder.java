/*
 * Turns a boolean property placeholder into HTML for one of three controls: a checkbox with an
 * optional label table, a two-button radio grid, or a select list with an optional please-select
 * entry. defineReplacement uses the placeholder's default attribute string when no attributes are
 * given. It then calls getBlockContent with typeChangeable false, so this path always yields a
 * checkbox. getBlockContent picks the renderer, each of which builds its own StringBuilder, and
 * may append an error field marker afterwards. Radio grid and dropdown share getOptions for option
 * order, and the Option enum for posted values and label attributes, while getSupportedAttributes
 * gives CheckboxPlaceholderAttributeValidator the attribute set allowed for each type.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.AttributeValidatorBase;
import com.mitevik.lui.hosted.subs.model.BlockContentBase;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlStyleAttributeBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlType;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.ZXUnableToReplacePlaceholderException;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * Checkbox, Radiobutton HTML control definition block tag processing logic.
 */
public class CheckboxPlaceholder extends PropertyPlaceholderBase {
    /** The default type. */
    public static final CustomizableControlType DEFAULT_TYPE = CustomizableControlType.checkbox;

    /** The default alignment for radiogrid rendering. */
    protected static final Alignment DEFAULT_ALIGNMENT = Alignment.vertical;

    /** The default order for radiogrid rendering. */
    protected static final Order DEFAULT_ORDER = Order.noyes;

    /** The allowed types of rendering in this block tag. */
    public static final EnumSet<CustomizableControlType> ALLOWED_TYPES =
        EnumSet.of(CustomizableControlType.checkbox, CustomizableControlType.radiogrid, CustomizableControlType.dropdown);

    /** The supported attributes for Checkbox/CheckboxLabel rendering. */
    public static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_CHECKBOX =
        new LinkedHashSet<CustomizableControlStyleAttributeBase>(EnumSet.of(
            CustomizableControlStyleAttribute.yes,
            CustomizableControlStyleAttribute.styleid, CustomizableControlStyleAttribute.styleclass));

    /** The supported attributes for type="checkbox" rendering. */
    public static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_TYPE_CHECKBOX =
        new LinkedHashSet<CustomizableControlStyleAttributeBase>(EnumSet.of(
            CustomizableControlStyleAttribute.type, CustomizableControlStyleAttribute.yes,
            CustomizableControlStyleAttribute.styleid, CustomizableControlStyleAttribute.styleclass));

    /** The supported attributes for type="dropdown-2" rendering. */
    public static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_TYPE_2_VALUE_DROPDOWN_LIST =
        new LinkedHashSet<CustomizableControlStyleAttributeBase>(EnumSet.of(
            CustomizableControlStyleAttribute.type, CustomizableControlStyleAttribute.yes,
            CustomizableControlStyleAttribute.no, CustomizableControlStyleAttribute.order,
            CustomizableControlStyleAttribute.styleid, CustomizableControlStyleAttribute.styleclass));

    /** The supported attributes for type="dropdown-3" rendering. */
    public static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_TYPE_3_VALUE_DROPDOWN_LIST =
        new LinkedHashSet<CustomizableControlStyleAttributeBase>(EnumSet.of(
            CustomizableControlStyleAttribute.type, CustomizableControlStyleAttribute.yes,
            CustomizableControlStyleAttribute.no, CustomizableControlStyleAttribute.select, CustomizableControlStyleAttribute.order,
            CustomizableControlStyleAttribute.styleid, CustomizableControlStyleAttribute.styleclass));

    /** The supported attributes for type="radiogrid" rendering. */
    public static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_TYPE_RADIO_GRID =
        new LinkedHashSet<CustomizableControlStyleAttributeBase>(EnumSet.of(
            CustomizableControlStyleAttribute.type,
            CustomizableControlStyleAttribute.yes,
            CustomizableControlStyleAttribute.no,
            CustomizableControlStyleAttribute.order, CustomizableControlStyleAttribute.align,
            CustomizableControlStyleAttribute.styleid, CustomizableControlStyleAttribute.styleclass));

    /** The alignmment of radiobuttons within grid. */
    public enum Alignment {
        /**
         * Parsed from the align attribute text; horizontal keeps both radio cells in one table
         * row.
         */
        horizontal,
        /**
         * The default layout, which gives each radio cell its own table row.
         */
        vertical
    }

    /** The order of radiobuttons within grid. */
    public enum Order {
        /**
         * Parsed from the order attribute; noyes lists NO before YES and is the default.
         */
        noyes,
        /**
         * Lists YES first, e.g. SELECT, YES, NO when a select label is present.
         */
        yesno
    }

    /** The selectable option of radiogrid based control. */
    public enum Option {
        /**
         * Posts "true", the same value a checked checkbox sends, and is labelled by the yes
         * attribute.
         */
        YES(String.valueOf(Boolean.TRUE), CustomizableControlStyleAttribute.yes),
        /**
         * Posts "false" and is labelled by the no attribute.
         */
        NO(String.valueOf(Boolean.FALSE), CustomizableControlStyleAttribute.no),
        /**
         * Posts "-1" for the please-select entry, which appears only when a select attribute is
         * present.
         */
        SELECT(String.valueOf(-1L), CustomizableControlStyleAttribute.select);

        /** The value for selected option in post submit data. */
        public final String mValue;

        /** The attribute holding the label for given option. */
        public final CustomizableControlStyleAttribute mLabelAttribute;
        Option(String value, CustomizableControlStyleAttribute labelAttribute) {
            mValue = value;
            mLabelAttribute = labelAttribute;
        }
    }

    /**
     * Forwards every argument to PropertyPlaceholderBase, passing null for the two base parameters
     * that follow the disabled flag.
     */
    public CheckboxPlaceholder(String name, String form, String property, boolean required,
            UserColumnInputType inputType, boolean disabled, boolean variableDisabledState,
            String defaultAttributes, String descriptionKey, boolean isDraftPlaceHolder, BlockTagBase parentBlockTag) {
        super(name, form, property, required, inputType, disabled, null, null, variableDisabledState,
            defaultAttributes, descriptionKey, isDraftPlaceHolder, parentBlockTag);
    }

    /**
     * The validator is built with a fixed display type and with please-select disallowed. As a
     * result getSupportedAttributes returns ATTRIBUTES_FOR_CHECKBOX, which accepts yes, styleid
     * and styleclass but no type attribute.
     */
    @Override
    protected AttributeValidatorBase createAttributeValidator() {
        return new CheckboxPlaceholderAttributeValidator(mName, mInputType, false, false, mDisabled, mVariableDisabledState);
    }

    /**
     * Only the attributes, mProperty and mDisabled shape the output of this override; the other
     * arguments are not referenced.
     */
    @Override
    protected BlockContentBase defineReplacement(ParsedAttributesBase attributes, PageBlockContentResolverBase blockContentResolver, PlaceholderBase placeholder, String placeholderMarkup, boolean editableBlockContent, PlaceholderContainerTag parentCustomTag, ListContainer listPlaceholder, CustomizationInfoProvider provider, HttpServletRequest request, boolean isPreviewPage, CustomizationId customizationId)
    throws ZXUnableToReplacePlaceholderException, PageBlockContentResolverBase.PlaceholderReplacementException, PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException {

        try {
            // Parse default attributes when none are given.
            if (attributes.isEmpty()) {
                // An empty attribute set means the tag carried none, so the placeholder's default
                // attribute string is parsed instead, with default-value attributes included.
                attributes = mAttributeValidator.parseAttributeList(mName, mDefaultAttributes, /*parseDefaultValueAttributes*/ true);
            }
        }
        catch (AttributeValidationException e) {
            // Parsing errors are rethrown with their validation error list, so the caller can
            // report why the placeholder could not be replaced.
            throw new ZXUnableToReplacePlaceholderException(e.mValidationErrors);
        }

        // Check if control should be disabled.
        boolean disabled = mDisabled;

        // The control is named after mProperty and takes its id from the styleid attribute. When
        // that id is null, getContentForCheckbox builds "checkbox_" plus the property name.
        // checked is false, so the box starts unchecked, and the error marker is appended without
        // default text.
        return getBlockContent(
            attributes,
            /*typeChangeable*/ false,
            mProperty,
            attributes.get(CustomizableControlStyleAttribute.styleid),
            disabled,
            /*checked*/ false,
            /*addErrorFieldMarker*/ true,
            /*defaultErrroText*/null,
            /*defaultYesLabel*/null,
            /*defaultNoLabel*/null);
    }

    /**
     * Gets the block content.
     *
     * @param attributes the attributes
     * @param typeChangeable the flag to show that block placeholder supports changed display type.
     * @param name the name
     * @param id the id
     * @param disabled the flag to show control should be disabled
     * @param checked the default checked state
     * @param addErrorFieldMarker the add error field marker
     * @return the block content
     */
    public static BlockContent getBlockContent(
        ParsedAttributesBase attributes, boolean typeChangeable, String name, String id, boolean disabled, Boolean checked, boolean addErrorFieldMarker,
        String defaultErrroText, String defaultYesLabel, String defaultNoLabel) {

        // The type attribute is read only when typeChangeable is set, with DEFAULT_TYPE passed to
        // safeValueOf as the fallback. Otherwise checkbox is forced, whatever the attribute says.
        CustomizableControlType type = typeChangeable
            ? Util.safeValueOf(CustomizableControlType.class, attributes.get(CustomizableControlStyleAttribute.type), DEFAULT_TYPE)
            : CustomizableControlType.checkbox;

        StringBuilder ret;

        if (type == CustomizableControlType.checkbox) {
            ret = getContentForCheckbox(attributes, name, id, disabled, checked);
        } else if (type == CustomizableControlType.radiogrid) {
            ret = getContentForRadioGrid(attributes, name, id, disabled, checked, defaultYesLabel, defaultNoLabel);
        } else if (type == CustomizableControlType.dropdown) {
            // The default error text goes to the dropdown's own marker only when no outer marker
            // will be appended below; otherwise the dropdown gets null text.
            ret = getContentForDropdownList(attributes, name, id, disabled, checked, defaultYesLabel, defaultNoLabel, addErrorFieldMarker ? null : defaultErrroText);
        } else {
            // Reached for any control type other than the three handled here.
            throw new Error();
        }

        if (addErrorFieldMarker) {
            // The marker is tied to the control name and follows the full control markup.
            appendErrorFieldMarker(ret, /*labelPlaceholder*/false, name, null);
        }

        return new BlockContent(ret.toString());
    }

    public static StringBuilder getContentForCheckbox(
        ParsedAttributesBase attributes, String name, String id, boolean disabled, Boolean checked) {

        // A null name is allowed only for disabled controls, because the hidden field added for
        // enabled ones embeds the name.
        assert(name != null || disabled);

        StringBuilder ret = new StringBuilder();
        // The yes attribute serves as the checkbox's text. When it is present, the box and its
        // text are laid out as two cells of a single-row table.
        String label = getStringAttribute(attributes, CustomizableControlStyleAttribute.yes, null);

        if (label != null) {
            ret.append("<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\r\n");
            ret.append("\t<tr>\r\n");
            ret.append("<td style=\"vertical-align:top\">");
        }

        // Add checkbox control.
        String cbElementId = id != null? id : (name != null? "checkbox_" + name : null);

        // The id is the explicit id if one is given, else "checkbox_" plus the name, else none.
        // For example, name optin with no id gives checkbox_optin.
        ret.append("<input type=\"checkbox\"");

        if (cbElementId != null) {
            ret.append(" id=\"").append(cbElementId).append('\"');
        }

        if (name != null) {
            ret.append(" name=\"").append(name).append('\"');
            // A checked box posts "true" under its name; an unchecked one posts nothing.
            ret.append(" value=\"").append(Option.YES.mValue).append("\" ");
        }

        // A null checked state renders unchecked, the same as false.
        if (checked != null && checked) {
            ret.append(" checked");
        }

        // Disabled and enabled boxes read different class attributes, with the styleclass value
        // passed as the third argument. The null check lets this run with no attribute set.
        String style = getStringAttribute(attributes,
            // disabled checkbox uses its own style class.
            disabled? CustomizableControlStyleAttribute.disabledclass : CustomizableControlStyleAttribute.enabledclass,
            attributes == null? null : attributes.get(CustomizableControlStyleAttribute.styleclass));

        if (style != null) {
            ret.append(" class=\"").append(style).append('\"');
        }

        if (disabled) {
            ret.append(" disabled");
        }

        ret.append('>');

        if (label != null) {
            ret.append("</td>\r\n");
            ret.append("<td class=\"mitevik_lma_checkBoxDisplayText\">");
            // The text is wrapped in a label element only when the box has an id and is enabled,
            // so clicking the text toggles the box; disabled boxes get plain text.
            if (cbElementId != null && !disabled) {
                ret.append( "<label for=\"" ).append( cbElementId ).append( "\">" );
            }
            ret.append(' ').append(label);
            if (cbElementId != null && !disabled) {
                ret.append( "</label>" );
            }
            ret.append("</td>\r\n");
            ret.append("\t</tr>\r\n");
            ret.append("</table>\r\n");
        }

        if (!disabled) {
        	// Enabled boxes are followed by a hidden __checkbox_ field with value true, so every
        	// submit carries this field's name even when the unchecked box sends nothing.
        	ret.append(" <input name='").append("__checkbox_").append(name).append("' type='hidden' value='true'>");
        }

        return ret;
    }

    /**
     * Generates html with radiobuttons which implements radiogrid render type.
     */
    private static StringBuilder getContentForRadioGrid(
        ParsedAttributesBase attributes, String name, String id, boolean disabled, Boolean checked, String defaultYesLabel, String defaultNoLabel) {

        // The align attribute, with vertical passed as the fallback, decides whether the two cells
        // share a row.
        Alignment alignment = Util.safeValueOf(Alignment.class, attributes.get(CustomizableControlStyleAttribute.align), DEFAULT_ALIGNMENT);
        // Only the first two entries are rendered, at indices 0 and 1. With the default noyes
        // order and no select attribute, those are NO and then YES.
        Option[] list = getOptions(attributes);
        // Classes are chosen as for the checkbox: the state-specific class attribute, with
        // styleclass passed as the third argument. A non-null result replaces the inline padding
        // in each cell.
        String style = getStringAttribute(attributes,
            disabled? CustomizableControlStyleAttribute.disabledclass : CustomizableControlStyleAttribute.enabledclass,
            attributes.get(CustomizableControlStyleAttribute.styleclass));

        StringBuilder ret = new StringBuilder();

        ret.append("<table");
        // The id goes on the table rather than on the radios, which build their own ids from the
        // name.
        if (id != null) {
            ret.append(" id=\"").append(id).append('\"');
        }
        ret.append(" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\r\n");
        ret.append("\t<tr>\r\n");

        insertCellWithRadioControl(ret, list, 0, attributes, name, style, alignment, disabled, checked, defaultYesLabel, defaultNoLabel);

        // Vertical layout closes the first row and opens a second, so each radio gets its own row;
        // horizontal layout leaves both cells in the same row.
        if (alignment == Alignment.vertical) {
            ret.append("\t</tr>\r\n");
            ret.append("\t<tr>\r\n");
        }

        insertCellWithRadioControl(ret, list, 1, attributes, name, style, alignment, disabled, checked, defaultYesLabel, defaultNoLabel);

        ret.append("\t</tr>\r\n");
        ret.append("</table>\r\n");

        return ret;
    }

    /**
     * Render content for custom dropdown.
     *
     * @param attributes the list of attributes
     * @param name the HTML element name
     * @param id the HTML element id
     * @param disabled the flag to specify that control should be rendered as disabled
     * @param checked the flag which defines what option will be pre-selected
     */
    private static StringBuilder getContentForDropdownList(
        ParsedAttributesBase attributes, String name, String id, boolean disabled,
        Boolean checked, String defaultYesLabel, String defaultNoLabel, String defaultErrroText) {

        StringBuilder ret = new StringBuilder();

        // The select is wrapped in a div that also holds the error marker appended after it.
        ret.append("<div class='mitevik_lma_inputWrapperSelect'>\r\n");

        ret.append("<select");

        if (id != null) {
            ret.append(" id=\"").append(id).append('\"');
        }

        if (name != null) {
            ret.append(" name=\"").append(name).append('\"');
        }

        String style = getStyleClass(attributes, disabled);
        if (style != null) {
            ret.append(" class=\"").append(style).append('\"');
        }

        if (disabled) {
            ret.append(" disabled");
        }

        ret.append('>');

        Option[] list = getOptions(attributes);

        // SELECT is in the list only when a select attribute is present; see getOptions.
        boolean allowSelectDefaultValue = false;
        for (Option o : list) {
            if (o == Option.SELECT) {
                allowSelectDefaultValue = true;
                break;
            }
        }

        for (int i = 0; i < list.length; i++) {
            Option option = list[i];
            boolean selected;
            // With a please-select entry, a null checked state selects it, false selects NO and
            // true selects YES. Without it, null and false both select NO, so exactly one entry is
            // selected. For example, checked null with options NO, YES marks NO.
            if (allowSelectDefaultValue) {
                selected =
                    (option == Option.SELECT && checked == null) ||
                    (option == Option.NO && (checked != null && !checked)) ||
                    (option == Option.YES && (checked != null && checked));
            }
            else {
                selected =
                    (option == Option.NO && (checked == null || !checked)) ||
                    (option == Option.YES && (checked != null && checked));
            }

            insertDropdownOption(ret, list, i, attributes, selected, defaultYesLabel, defaultNoLabel);
        }

        ret.append("</select>");

        // The marker sits inside the wrapper without an element id, and carries defaultErrroText
        // when one was passed.
        appendErrorFieldMarker(ret, /*labelPlaceholder*/false, /*error id*/null, defaultErrroText);

        ret.append("</div>");

        return ret;
    }

    /**
     * Inserts table cell with radio control and specific attributes.
     */
    private static void insertCellWithRadioControl(
        StringBuilder ret, Option[] list, final int index, ParsedAttributesBase attributes,
        String name, String style, Alignment alignment, boolean disabled, Boolean checked, String defaultYesLabel, String defaultNoLabel) {

        ret.append("<td nowrap ");

        // When a class is found, it takes over the cell layout. Otherwise inline padding is
        // written: in horizontal layout the first cell gets 10px right padding, in vertical layout
        // it gets 3px bottom padding, and the second cell gets none.
        if (style != null) {
            ret.append(" class=\"").append(style).append('\"');
        }
        else {
            ret.append(" style=\"padding:");
            if (index > 0) {
                ret.append('0');
            }
            else {
                if (alignment == Alignment.horizontal) {
                    ret.append("0px 10px 0px 0px");
                }
                else {
                    ret.append("0px 0px 3px 0px");
                }
            }
            ret.append('\"');
        }

        ret.append('>');

        String elementId = null;
        Option option = list[index];

        ret.append("<input type=\"radio\"");

        // Without a name the radio has no id, name or value, and therefore no label element
        // either.
        if (name != null) {
            // Each option gets its own id from the name and its posted value, which the label's
            // for attribute then points at. For example, name optin with YES gives
            // radio_optin_option[true].
            elementId = "radio_" + name + "_option[" + option.mValue + "]";
            ret.append(" id=\"").append(elementId).append('\"');
            ret.append(" name=\"").append(name).append('\"');
            ret.append(" value=\"").append(option.mValue).append("\" ");
        }

        // The rule matches the two-option dropdown: null or false checks NO, true checks YES, and
        // SELECT is never checked.
        boolean selected =
            (option == Option.NO && (checked == null || !checked)) ||
            (option == Option.YES && (checked != null && checked));

        if (selected) {
            ret.append(" checked");
        }

        if (disabled) {
            ret.append(" disabled=\"true\"");
        }

        ret.append('>');

        // The label comes from the option's own attribute. When that is absent, YES uses
        // defaultYesLabel and every other option, SELECT included, uses defaultNoLabel. The label
        // is HTML-encoded before output.
        String optionValue = attributes.get(option.mLabelAttribute);
        if (optionValue == null) {
            optionValue = (option == Option.YES? defaultYesLabel : defaultNoLabel);
        }

        if (elementId != null && !disabled) {
            ret.append("<label for=\"").append(elementId).append("\">");
        }
        ret.append("&nbsp;").append(Util.encodeHTMLString(optionValue));
        if (elementId != null && !disabled) {
            ret.append("</label>");
        }

        ret.append("</td>\r\n");
    }

    /**
     * Inserts option into dropdown.
     */
    private static void insertDropdownOption(
        StringBuilder ret, Option[] list, int index, ParsedAttributesBase attributes, boolean selected, String defaultYesLabel, String defaultNoLabel) {

        Option option = list[index];
        // The posted value is the option's fixed value ("true", "false" or "-1"), not its label.
        ret.append("<option value=\"").append(option.mValue).append("\" ");

        if (selected) {
            ret.append("selected");
        }

        ret.append('>');

        // Label lookup and fallback match the radio grid: the option's own attribute first, then
        // defaultYesLabel for YES and defaultNoLabel otherwise, HTML-encoded.
        String optionValue = attributes.get(option.mLabelAttribute);
        if (optionValue == null) {
            optionValue = (option == Option.YES? defaultYesLabel : defaultNoLabel);
        }
        ret.append(Util.encodeHTMLString(optionValue));

        ret.append("</option>\r\n");
    }

    /**
     * Based on current order generates list of dropdown variants.
     */
    private static Option[] getOptions(ParsedAttributesBase attributes) {
        // The order attribute, with noyes passed as the fallback, decides only whether YES or NO
        // comes first.
        Order order = Util.safeValueOf(Order.class, attributes.get(CustomizableControlStyleAttribute.order), DEFAULT_ORDER);
        // The presence of the select key alone puts SELECT at the front; its value is not checked
        // here. For example, order yesno with a select key gives SELECT, YES, NO, while no select
        // key and the default order gives NO, YES.
        boolean allowPleaseSelectOption = attributes.containsKey(CheckboxPlaceholder.Option.SELECT.mLabelAttribute);
        Option[] options = null;
        if (allowPleaseSelectOption) {
            options =
                order == Order.yesno?
                    new Option[] { Option.SELECT, Option.YES, Option.NO } :
                        new Option[] { Option.SELECT, Option.NO, Option.YES };
        }
        else {
            options = order == Order.yesno?
                new Option[] { Option.YES, Option.NO } : new Option[] { Option.NO, Option.YES };

        }
        return options;
    }

    /**
     * Returns list of system default option for this block tag.
     *
     * @return the system default attributes
     */
    public static HashMap<CustomizableControlStyleAttributeBase, String> getSystemDefaultAttributes() {
        // A null type resolves to the checkbox defaults, a map holding only the type.
        return getSystemDefaultAttributes(/*type*/null);
    }

    /**
     * Returns list of system default option for this block tag.
     *
     * @param resourceBundle ResourceBundle
     *
     * @return the system default attributes for Consent field.
     */
    public static HashMap<CustomizableControlStyleAttributeBase, String> getDefaultAttributesForConsentField(final ResourceBundle resourceBundle)
    {
        // The consent field is a dropdown whose two labels come from the given bundle. With no
        // order entry, getOptions uses noyes, so NO is listed first. ResourceBundle.getString
        // throws MissingResourceException if a key is absent.
        HashMap<CustomizableControlStyleAttributeBase, String> attributes = new HashMap<CustomizableControlStyleAttributeBase, String>();
        attributes.put(CustomizableControlStyleAttribute.type, CustomizableControlType.dropdown.toString());
        attributes.put(CustomizableControlStyleAttribute.yes, resourceBundle.getString("hosted/subs.msg.yesConsent"));
        attributes.put(CustomizableControlStyleAttribute.no, resourceBundle.getString("hosted/subs.msg.noConsent"));
        return attributes;
    }

    /**
     * Returns list of system default option for this block tag.
     *
     * @param type the type to get default attributes for
     * @return the system default attributes
     */
    public static HashMap<CustomizableControlStyleAttributeBase, String> getSystemDefaultAttributes(CustomizableControlType type) {
        // Null means the default type, checkbox.
        if (type == null) {
            type = DEFAULT_TYPE;
        }
        HashMap<CustomizableControlStyleAttributeBase, String> attributes = new HashMap<CustomizableControlStyleAttributeBase, String>();
        attributes.put(CustomizableControlStyleAttribute.type, type.toString());
        // Only non-checkbox types get order and align. For example, radiogrid yields
        // type=radiogrid, order=noyes, align=vertical, while checkbox yields just type=checkbox.
        if (type != CustomizableControlType.checkbox) {
            attributes.put(CustomizableControlStyleAttribute.order, DEFAULT_ORDER.toString());
            attributes.put(CustomizableControlStyleAttribute.align, DEFAULT_ALIGNMENT.toString());
        }
        return attributes;
    }

    /**
     * Returns set of supported attributes for the specified type of block content rendering.
     *
     * @param type the type
     * @param displayTypeChangeable the flag to show that block placeholder supports changed display type.
     * @param pleaseSelectValueAllowed the flag to allow the "please select" option
     *
     * @return the supported attributes for type
     */
    public static HashSet<CustomizableControlStyleAttributeBase> getSupportedAttributes(
        CustomizableControlType type, boolean displayTypeChangeable, boolean pleaseSelectValueAllowed) {

        // A placeholder with a fixed display type accepts only yes, styleid and styleclass,
        // whatever type is passed. The sets returned here are the shared static instances, not
        // copies.
        if (!displayTypeChangeable) {
            return ATTRIBUTES_FOR_CHECKBOX;
        }

        // Radio grid adds no, order and align to the checkbox set, plus type.
        if (type == CustomizableControlType.radiogrid) {
            return ATTRIBUTES_FOR_TYPE_RADIO_GRID;
        }
        else if (type == CustomizableControlType.dropdown) {
            // The three-value list differs from the two-value list only by the select attribute.
            if (pleaseSelectValueAllowed) {
                return ATTRIBUTES_FOR_TYPE_3_VALUE_DROPDOWN_LIST;
            }
            else {
                return ATTRIBUTES_FOR_TYPE_2_VALUE_DROPDOWN_LIST;
            }
        }
        else {
            // Checkbox, and any other type, gets the checkbox set plus type.
            return ATTRIBUTES_FOR_TYPE_CHECKBOX;
        }
    }
}
