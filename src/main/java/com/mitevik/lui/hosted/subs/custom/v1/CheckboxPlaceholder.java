/*
 * Renders a boolean property placeholder as HTML, as a checkbox, a two-row or two-column radio
 * grid, or a select list. When display type change is allowed the parsed "type" attribute picks
 * the form; otherwise it is always a checkbox. defineReplacement falls back to the parsed default
 * attributes when none are given, then calls the static getBlockContent, which dispatches to one
 * of three builders and appends an error field marker. The radio and dropdown builders share
 * getOptions for option order and per-option helpers for the checked state and label. Static
 * helpers report the default attributes and the supported attribute set for each display type and
 * disabled mode.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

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

import javax.servlet.http.HttpServletRequest;

public class CheckboxPlaceholder extends PropertyPlaceholderBase
{
	/**
	 * Fallback type when the "type" attribute cannot be read, and the type used by
	 * getSystemDefaultAttributes when given null.
	 */
	public static final CustomizableControlType DEFAULT_TYPE = CustomizableControlType.checkbox;

	protected static final Alignment DEFAULT_ALIGNMENT	= Alignment.vertical;
	protected static final Order DEFAULT_ORDER = Order.noyes;

	/**
	 * These are the three types getBlockContent can render; any other type reaching it raises an
	 * Error.
	 */
	public static final EnumSet<CustomizableControlType> ALLOWED_TYPES = EnumSet.of(
			CustomizableControlType.checkbox, CustomizableControlType.radiogrid, CustomizableControlType.dropdown);
	public static enum Alignment
	{
		horizontal, vertical;
	}
	public static enum Order
	{
		noyes, yesno;
	}

	/**
	 * mValue is written verbatim into the HTML value attribute ("true", "false" or "-1").
	 * mLabelAttribute names the attribute whose value overrides that option's label text.
	 */
	public static enum Option
	{
		YES(String.valueOf(Boolean.TRUE), CustomizableControlStyleAttribute.yes),
		NO(String.valueOf(Boolean.FALSE), CustomizableControlStyleAttribute.no),
		SELECT(String.valueOf(-1), CustomizableControlStyleAttribute.select);

		public final String mValue;
		public final CustomizableControlStyleAttribute mLabelAttribute;

		Option(String value, CustomizableControlStyleAttribute labelAttribute)
		{
			mValue= value;
			mLabelAttribute = labelAttribute;
		}
	}

	/**
	 * Label texts used when the option's label attribute is absent: the true text for YES, and the
	 * false text for both NO and SELECT.
	 */
	private final String mDefaultTrueChoiceDisplayText;
	private final String mDefaultFalseChoiceDisplayText;

	/**
	 * Passed to getBlockContent as a non-null Boolean, so from this class the forceChecked path
	 * never pre-selects SELECT.
	 */
	private boolean mForceChecked;
	private boolean mValueForNoChoiceAllowed;
	private boolean mDisplayTypeChangeable;

	/**
	 * Attribute sets without "type" serve placeholders whose display type is fixed to checkbox.
	 * FIXED sets carry a single styleclass, while VARIABLE sets carry separate disabledclass and
	 * enabledclass. Each LinkedHashSet copies an EnumSet, so iteration follows enum declaration
	 * order rather than the order listed here.
	 */
	public static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_CHECKBOX_WITH_FIXED_DISABLED_STATE =
			new LinkedHashSet<CustomizableControlStyleAttributeBase>(EnumSet.of(
					CustomizableControlStyleAttribute.styleclass
					));
	public static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_CHECKBOX_WITH_VARIABLE_DISABLED_STATE =
			new LinkedHashSet<CustomizableControlStyleAttributeBase>(EnumSet.of(CustomizableControlStyleAttribute.disabledclass, CustomizableControlStyleAttribute.enabledclass));

	public static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_TYPE_CHECKBOX_WITH_FIXED_DISABLED_STATE =
			new LinkedHashSet<CustomizableControlStyleAttributeBase>(EnumSet.of(CustomizableControlStyleAttribute.type,
					CustomizableControlStyleAttribute.styleclass));
	public static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_TYPE_CHECKBOX_WITH_VARIABLE_DISABLED_STATE =
			new LinkedHashSet<CustomizableControlStyleAttributeBase>(EnumSet.of(CustomizableControlStyleAttribute.type,
					CustomizableControlStyleAttribute.disabledclass,CustomizableControlStyleAttribute.enabledclass));

	/**
	 * The two-value dropdown sets differ from the three-value sets below only by lacking select.
	 * Select is the attribute whose presence makes getOptions add the SELECT option.
	 */
	public static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_TYPE_2_VALUE_DROPDOWN_LIST_WITH_FIXED_DISABLED_STATE =
			new LinkedHashSet<CustomizableControlStyleAttributeBase>(EnumSet.of(CustomizableControlStyleAttribute.type,
					CustomizableControlStyleAttribute.yes, CustomizableControlStyleAttribute.no, CustomizableControlStyleAttribute.order,
					CustomizableControlStyleAttribute.styleclass));
	public static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_TYPE_2_VALUE_DROPDOWN_LIST_WITH_VARIABLE_DISABLED_STATE =
			new LinkedHashSet<CustomizableControlStyleAttributeBase>(EnumSet.of(CustomizableControlStyleAttribute.type,
					CustomizableControlStyleAttribute.yes, CustomizableControlStyleAttribute.no, CustomizableControlStyleAttribute.order
					, CustomizableControlStyleAttribute.disabledclass, CustomizableControlStyleAttribute.enabledclass));

	public static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_TYPE_3_VALUE_DROPDOWN_LIST_WITH_FIXED_DISABLED_STATE =
			new LinkedHashSet<CustomizableControlStyleAttributeBase>(EnumSet.of(CustomizableControlStyleAttribute.type,
					CustomizableControlStyleAttribute.yes, CustomizableControlStyleAttribute.no, CustomizableControlStyleAttribute.select, CustomizableControlStyleAttribute.order,
					CustomizableControlStyleAttribute.styleclass));
	public static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_TYPE_3_VALUE_DROPDOWN_LIST_WITH_VARIABLE_DISABLED_STATE =
			new LinkedHashSet<CustomizableControlStyleAttributeBase>(EnumSet.of(CustomizableControlStyleAttribute.type,
					CustomizableControlStyleAttribute.yes, CustomizableControlStyleAttribute.no, CustomizableControlStyleAttribute.select, CustomizableControlStyleAttribute.order
					, CustomizableControlStyleAttribute.disabledclass, CustomizableControlStyleAttribute.enabledclass));

	/**
	 * The radio grid sets add align but never select, because the grid renders only the first two
	 * options.
	 */
	public static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_TYPE_RADIO_GRID_WITH_FIXED_DISABLED_STATE =
			new LinkedHashSet<CustomizableControlStyleAttributeBase>(EnumSet.of(CustomizableControlStyleAttribute.type,
					CustomizableControlStyleAttribute.yes, CustomizableControlStyleAttribute.no, CustomizableControlStyleAttribute.order
					, CustomizableControlStyleAttribute.align, CustomizableControlStyleAttribute.styleclass));
	public static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_TYPE_RADIO_GRID_WITH_VARIABLE_DISABLED_STATE =
			new LinkedHashSet<CustomizableControlStyleAttributeBase>(EnumSet.of(CustomizableControlStyleAttribute.type,
					CustomizableControlStyleAttribute.yes, CustomizableControlStyleAttribute.no, CustomizableControlStyleAttribute.order
					, CustomizableControlStyleAttribute.align, CustomizableControlStyleAttribute.disabledclass, CustomizableControlStyleAttribute.enabledclass));

	/**
	 * Stores the display-type, no-choice and force-checked flags together with the two default
	 * label texts. Everything else goes to the base constructor, with null as its fourth argument.
	 */
	public CheckboxPlaceholder(
			String paramName,
			String property,
			String form,
			boolean allowDisplayTypeChange,
			boolean allowValueForNoChoice,
			boolean forceChecked,
			boolean disabled,
			UserColumnInputType inputType,
			boolean variableDisabledState,
			boolean hidden,
			String defaultAttributes,
			String defaultValue,
			String displayTrueChoice,
			String displayFalseChoice,
			boolean allowEmptyValue,
			BlockTagBase dependentContentWrapper
			)
	{
		super(
				paramName,
				property,
				form,
				null,
				disabled,
				inputType,
				variableDisabledState,
				hidden,
				defaultAttributes,
				defaultValue,
				allowEmptyValue,
				dependentContentWrapper
				);

		mForceChecked = forceChecked;
		mValueForNoChoiceAllowed = allowValueForNoChoice;
		mDisplayTypeChangeable = allowDisplayTypeChange;

		mDefaultTrueChoiceDisplayText = displayTrueChoice;
		mDefaultFalseChoiceDisplayText = displayFalseChoice;
	}

	/**
	 * The validator receives the same display-type, no-choice and disabled-state flags that shape
	 * rendering, so it checks attributes against the same mode.
	 */
	@Override
	protected AttributeValidatorBase createAttributeValidator()
	{
		return new CheckboxPlaceholderAttributeValidator(
				mName,
				mInputType,
				mDisplayTypeChangeable,
				mValueForNoChoiceAllowed,
				mDisabled,
				mVariableDisabledState);
	}

	@Override
	protected BlockContentBase defineReplacement(
			ParsedAttributesBase attributes,
			PageBlockContentResolverBase resolver,
			PlaceholderBase placeholder,
			String value,
			boolean allowDefault,
			PlaceholderContainerTag tag,
			ListContainer listContainer,
			CustomizationInfoProvider provider,
			HttpServletRequest request,
			boolean isPreview,
			CustomizationId customizationId)
			throws ZXUnableToReplacePlaceholderException,
			PageBlockContentResolverBase.PlaceholderReplacementException,
			PageBlockContentResolverBase.InvalidPlaceholderException,
			InternalServerException

	{

		try
		{
			// Only an empty attribute map is replaced, by parsing mDefaultAttributes. A non-empty
			// map is rendered exactly as given, without merging in the defaults.
			if (attributes.isEmpty())
			{
				attributes = mAttributeValidator.parseAttributeList
				(
						mName,
						mDefaultAttributes,
						true
						);
			}
		}
		catch(AttributeValidationException e)
		{
			// Validation errors in the default attribute string surface as a replacement failure
			// carrying the validator's error list.
			throw new ZXUnableToReplacePlaceholderException(e.mValidationErrors);
		}

		// Passes allowValueForNoChoice as true and markFieldError as true. So whenever mProperty
		// is non-null, the checked state comes from the form tag, and an error marker for
		// mProperty is always appended.
		return getBlockContent(
				attributes,
				mDisplayTypeChangeable,
				mProperty,
				mDisabled,
				mForm,
				true,
				mForceChecked,
				true,
				null,
				mDefaultTrueChoiceDisplayText,
				mDefaultFalseChoiceDisplayText
				);
	}

	public static BlockContent getBlockContent(
			ParsedAttributesBase attributes,
			boolean allowDisplayTypeChange,

			String property,
			boolean disabled,
			String form,
			boolean allowValueForNoChoice,
			Boolean forceChecked,

			// ignored when markFieldError is true
			boolean markFieldError,
			String fieldError,

			String displayTrueChoice,
			String displayFalseChoice
			)
	{
		// Example: with attributes type=dropdown but allowDisplayTypeChange false, the result is
		// still a checkbox. With change allowed and no type attribute, DEFAULT_TYPE is the
		// fallback passed to safeValueOf.
		CustomizableControlType type = allowDisplayTypeChange
				? Util.safeValueOf(CustomizableControlType.class, attributes.get(CustomizableControlStyleAttribute.type), DEFAULT_TYPE)
				: CustomizableControlType.checkbox;

		StringBuilder contentBuilder = null;

		if (type == CustomizableControlType.checkbox)
		{
			contentBuilder = getContentForCheckbox(
					attributes,
					property,
					disabled,
					form,
					allowValueForNoChoice,
					forceChecked);
		}
		else
		if (type == CustomizableControlType.radiogrid)
		{
			contentBuilder = getContentForRadioGrid(
					attributes,
					property,
					disabled,
					form,
					allowValueForNoChoice,
					forceChecked,
					displayTrueChoice,
					displayFalseChoice);
		}
		else
		if (type == CustomizableControlType.dropdown)
		{
			contentBuilder = getContentForDropdownList(
					attributes,
					property,
					disabled,
					form,
					allowValueForNoChoice,
					forceChecked,
					displayTrueChoice,
					displayFalseChoice
					);
		}
		else
		{
			// Reached only for a CustomizableControlType constant outside ALLOWED_TYPES.
			throw new Error();
		}
		// When markFieldError is true the marker is keyed by property and fieldError is ignored.
		// When it is false, a marker is added only if fieldError is non-null.
		if(markFieldError)
		{
			appendErrorFieldMarker(contentBuilder, false, property, null);
		}
		else
		{
			if (fieldError != null)
			{
				appendErrorFieldMarker(contentBuilder, false, null, fieldError);
			}
		}



		return new BlockContent(contentBuilder.toString());

	}
	private static StringBuilder getContentForCheckbox(
			ParsedAttributesBase attributes, String property, boolean disabled, String form, boolean allowValueForNoChoice, Boolean forceChecked)
	{
		// An enabled checkbox writes property into the hidden marker's name, so a missing property
		// is tolerated only when disabled.
		assert property != null || disabled;

		StringBuilder result = new StringBuilder();
		result.append("<input type=\"checkbox\"");
		// A checked box always submits "true", so unchecked is detected through the hidden marker
		// rather than through a false value.
		if (property != null)
			result.append(" name=\"").append(property).append("\" value=\"").append(Option.YES.mValue).append("\" ");
		// When no-choice is allowed, a forced true is written as a literal checked. Otherwise, and
		// only with a property, the tag built from form and property decides. Without no-choice,
		// only forceChecked true checks the box, and null or false leaves it unchecked.
		if (allowValueForNoChoice)
		{
			if  (forceChecked != null && forceChecked)
				result.append(" checked");
			else if (property != null)
				result.append(BlockTagBase.create
						(
								"#checked:",
								form,
								property
								));
		}
		else
		{
			if (forceChecked != null && forceChecked) result.append(" checked");
		}

		// Unlike the radio and dropdown builders, this path tolerates null attributes. The key
		// looked up depends on disabled, and the styleclass value is passed as the third argument.
		String styleClass = getStringAttribute(
				attributes,
				disabled ? CustomizableControlStyleAttribute.disabledclass : CustomizableControlStyleAttribute.enabledclass,
				attributes == null ? null : attributes.get(CustomizableControlStyleAttribute.styleclass));

		if (styleClass != null)
		{
			result.append(" class=\"").append(styleClass).append('"');
		}
		// A disabled box gets the disabled attribute and skips the hidden marker below, so a
		// disabled control submits nothing.
		if (disabled) result.append(" disabled");
		result.append('>');
		// hidden marker lets the server detect an unchecked checkbox
		if (!disabled) result.append("<input name='").append("__checkbox_").append(property).append("' type='hidden' value='true'>");
		return result;
	}

	private static StringBuilder getContentForRadioGrid(
			ParsedAttributesBase attributes, String property, boolean disabled, String form, boolean allowValueForNoChoice, Boolean forceChecked,
			String displayTrueChoice, String displayFalseChoice)
	{

		// Defaults to vertical when the align attribute is absent or unreadable.
		CheckboxPlaceholder.Alignment alignment = Util.safeValueOf(Alignment.class,
				attributes.get(CustomizableControlStyleAttribute.align),
				CheckboxPlaceholder.DEFAULT_ALIGNMENT);

		// Only indices 0 and 1 are rendered. With the default noyes order and no select label the
		// grid shows NO and then YES.
		CheckboxPlaceholder.Option[] order = getOptions(attributes);

		String styleClass = getStringAttribute(
				attributes,
				disabled ? CustomizableControlStyleAttribute.disabledclass : CustomizableControlStyleAttribute.enabledclass,
				attributes.get(CustomizableControlStyleAttribute.styleclass));

		StringBuilder result = new StringBuilder();
		// Horizontal keeps both cells in one row, while vertical closes the row after the first
		// cell to stack them in two rows.
		result.append("<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\r\n");
		result.append("\t<tr>\r\n");
		insertCellWithRadioControl(result, order, 0, attributes, property, styleClass, alignment, disabled, form, allowValueForNoChoice, forceChecked, displayTrueChoice, displayFalseChoice);

		if (alignment == Alignment.vertical)
		{
			result.append("\t</tr>\r\n");
			result.append("\t<tr>\r\n");
		}
		insertCellWithRadioControl(result, order, 1, attributes, property, styleClass, alignment, disabled, form, allowValueForNoChoice, forceChecked, displayTrueChoice, displayFalseChoice);
		result.append("\t</tr>\r\n");
		result.append("</table>\r\n");

		return result;
	}
	private static StringBuilder getContentForDropdownList(
			ParsedAttributesBase attributes, String property, boolean disabled, String form,
			boolean allowValueForNoChoice, Boolean forceChecked,
			String displayTrueChoice, String displayFalseChoice)
	{
		StringBuilder result = new StringBuilder();
		result.append("<select");
		if (property != null)
		{
			result.append(" name=\"").append(property).append('"');
		}
		// getStyleClass is expected to yield the disabled or enabled class according to the
		// disabled flag.
		String styleClass = getStyleClass(attributes, disabled);
		if (styleClass != null) result.append(" class=\"").append(styleClass).append('"');
		if (disabled) result.append(" disabled");
		result.append('>');
		Option[] order = getOptions(attributes);
		// Unlike the radio grid, every option is rendered, giving two or three entries depending
		// on whether a select label is present.
		for (int i = 0; i < order.length; ++i)
			insertDropdownOption(result, order, i, attributes, property, form, allowValueForNoChoice, forceChecked, displayTrueChoice, displayFalseChoice);
		result.append("</select>");
		return result;
	}

	private static void insertCellWithRadioControl(
			StringBuilder result, Option[] order, int optionIndex, ParsedAttributesBase attributes, String property, String styleClass, Alignment alignment, boolean disabled, String form, boolean allowValueForNoChoice, Boolean forceChecked,
			String displayTrueChoice, String displayFalseChoice)
	{
		result.append("<td nowrap ");
		if (styleClass != null)
		{
			result.append(" class=\"").append(styleClass).append('"');
		}
		else
		{
			// With no style class, inline padding separates the cells. The first cell gets 10px on
			// the right when horizontal or 3px at the bottom when vertical, and the second cell
			// gets 0.
			result.append(" style=\"padding:");

			if (optionIndex > 0)
				result.append('0');
			else if (alignment == Alignment.horizontal)
				result.append("0px 10px 0px 0px");
			else
				result.append("0px 0px 3px 0px");
			result.append('"');
		}

		result.append('>');

		String id = null;
		Option option = order[optionIndex];
		result.append("<input type=\"radio\"");
		if (property != null)
		{
			// The id is only built when a property exists, for example property "agree" and YES
			// give radio_agree_option[true]. The name is shared by both radios so they form one
			// group.
			id = "radio_" + property + "_option[" + option.mValue + ']';
			result.append(" id=\"").append(id).append('"');
			result.append(" name=\"").append(property).append('"');
			result.append(" value=\"").append(option.mValue).append("\" ");
		}

		// With no-choice allowed and a property, a tag built from the option value, form and
		// property decides the checked state. Otherwise forceChecked null checks SELECT, false
		// checks NO and true checks YES.
		if (allowValueForNoChoice && property != null)
		{
			result.append(BlockTagBase.create(
					"#checkedRadioButton:",
					option.mValue,
					form,
					property
					));
		}
		else if (option == Option.SELECT && forceChecked == null ||
				option == Option.NO && forceChecked != null && !forceChecked ||
				option == Option.YES && forceChecked != null && forceChecked)
		{
			result.append(" checked");
		}
		if (disabled) result.append(" disabled=\"true\"");
		result.append('>');

		// The label attribute wins over the default texts. Any non-YES option, SELECT included,
		// falls back to displayFalseChoice.
		String label = attributes.get(option.mLabelAttribute);
		if (label == null)
			label = option == Option.YES ? displayTrueChoice : displayFalseChoice;
		// The label element is emitted only when an id exists and the control is enabled, so only
		// then does clicking the text select the radio. The label text is HTML-encoded, but the
		// leading &nbsp; is written raw.
		if (id != null && !disabled)
			result.append("<label for=\"").append(id).append("\">");
		result.append("&nbsp;").append(Util.encodeHTMLString(label));
		if (id != null && !disabled)
			result.append("</label>");
		result.append("</td>\r\n");
	}

	private static void insertDropdownOption(
			StringBuilder result, Option[] order, int optionIndex, ParsedAttributesBase attributes, String property, String form,
			boolean allowValueForNoChoice, Boolean forceChecked,
			String displayTrueChoice, String displayFalseChoice)
	{
		Option option = order[optionIndex];
		// The option value matches the radio value for the same Option, so both forms submit
		// "true", "false" or "-1".
		result.append("<option value=\"").append(option.mValue).append("\" ");

		// Same selection rule as the radio cells, using the single-select tag instead and writing
		// "selected" in place of "checked".
		if (allowValueForNoChoice && property != null)
		{
			result.append(BlockTagBase.create(
					"#checkedSingleSelectedOption:",
					option.mValue,
					form,
					property
					));
		}
		else if (option == Option.SELECT && forceChecked == null ||
				option == Option.NO && forceChecked != null && !forceChecked ||
				option == Option.YES && forceChecked != null && forceChecked)
		{
			result.append("selected");
		}
		result.append('>');

		String label = attributes.get(option.mLabelAttribute);
		if (label == null)
			label = option == Option.YES ? displayTrueChoice : displayFalseChoice;
		result.append(Util.encodeHTMLString(label));
		result.append("</option>\r\n");
	}

	/**
	 * The order attribute defaults to noyes. SELECT is added, always first, whenever the map has a
	 * key for select, even if its value is empty. Example: select present with yesno gives SELECT,
	 * YES, NO.
	 */
	@SuppressWarnings("unchecked")
	private static Option[] getOptions(ParsedAttributesBase attributes)
	{
		CheckboxPlaceholder.Order order = Util.safeValueOf(Order.class,
				attributes.get(CustomizableControlStyleAttribute.order),
				CheckboxPlaceholder.DEFAULT_ORDER);
		if (attributes.containsKey(CheckboxPlaceholder.Option.SELECT.mLabelAttribute))
		{
			if (order == CheckboxPlaceholder.Order.yesno)
				return new Option[] { Option.SELECT, Option.YES, Option.NO };
			else
				return new Option[] { Option.SELECT, Option.NO, Option.YES };
		}
		else
		{
			if (order == CheckboxPlaceholder.Order.yesno)
				return new Option[] { Option.YES, Option.NO };
			else
				return new Option[] { Option.NO, Option.YES };
		}
	}

	/**
	 * Returns a new mutable map on each call, so callers may modify it.
	 */
	public static HashMap<CustomizableControlStyleAttributeBase, String> getSystemDefaultAttributes()
	{
		return getSystemDefaultAttributes(null);
	}
	public static HashMap<CustomizableControlStyleAttributeBase, String> getSystemDefaultAttributes(CustomizableControlType type)
	{
		// A checkbox default holds only type. Other types also get order=noyes and align=vertical,
		// dropdown included, even though the dropdown sets above do not list align.
		if (type == null) type = CheckboxPlaceholder.DEFAULT_TYPE;

		HashMap<CustomizableControlStyleAttributeBase, String> result = new HashMap<CustomizableControlStyleAttributeBase, String>();
		result.put(CustomizableControlStyleAttribute.type, type.toString());
		if (type != CustomizableControlType.checkbox)
		{
			result.put(
					CustomizableControlStyleAttribute.order,
					DEFAULT_ORDER.toString());
			result.put(
					CustomizableControlStyleAttribute.align,
					DEFAULT_ALIGNMENT.toString());
		}

		return result;
	}

	public static HashSet<CustomizableControlStyleAttributeBase> getSupportedAttributes(
			CustomizableControlType type, boolean allowDisplayTypeChange, boolean allowVariableDisabledState, boolean allowSelectOption)
	{

		// Without display type change the type argument is ignored, and the type-less checkbox
		// sets are returned.
		if (!allowDisplayTypeChange)
			return allowVariableDisabledState ? CheckboxPlaceholder.ATTRIBUTES_FOR_CHECKBOX_WITH_VARIABLE_DISABLED_STATE :
				CheckboxPlaceholder.ATTRIBUTES_FOR_CHECKBOX_WITH_FIXED_DISABLED_STATE;

		if (type == CustomizableControlType.checkbox)
		{
			return allowVariableDisabledState ? CheckboxPlaceholder.ATTRIBUTES_FOR_TYPE_CHECKBOX_WITH_VARIABLE_DISABLED_STATE :
				CheckboxPlaceholder.ATTRIBUTES_FOR_TYPE_CHECKBOX_WITH_FIXED_DISABLED_STATE;
		}
		else if (type == CustomizableControlType.radiogrid)
		{
			return allowVariableDisabledState ? CheckboxPlaceholder.ATTRIBUTES_FOR_TYPE_RADIO_GRID_WITH_VARIABLE_DISABLED_STATE :
				CheckboxPlaceholder.ATTRIBUTES_FOR_TYPE_RADIO_GRID_WITH_FIXED_DISABLED_STATE;
		}
		else if (type == CustomizableControlType.dropdown)
		{
			if (allowSelectOption)
			{
				return allowVariableDisabledState ? CheckboxPlaceholder.ATTRIBUTES_FOR_TYPE_3_VALUE_DROPDOWN_LIST_WITH_VARIABLE_DISABLED_STATE :
					CheckboxPlaceholder.ATTRIBUTES_FOR_TYPE_3_VALUE_DROPDOWN_LIST_WITH_FIXED_DISABLED_STATE;

			}
			else
			{
				return allowVariableDisabledState ? CheckboxPlaceholder.ATTRIBUTES_FOR_TYPE_2_VALUE_DROPDOWN_LIST_WITH_VARIABLE_DISABLED_STATE :
					CheckboxPlaceholder.ATTRIBUTES_FOR_TYPE_2_VALUE_DROPDOWN_LIST_WITH_FIXED_DISABLED_STATE;
			}

		}
		// Returns null for any type outside the three handled, including a null type when display
		// type change is allowed. The sets returned elsewhere are the shared static instances, not
		// copies.
		return null;
	}

}
