/*
 * Builds the pieces of a placeholder whose value is chosen from a list, shown either as a dropdown
 * or as a radio grid. The static helpers pick the style attributes for a control type and input
 * type, give system default values for them, and render a read-only value as an optionally styled
 * span. The radio grid gets a default-value position attribute only when the input is optional.
 * The read-only renderer hands the actual label lookup to a SingleSelectionDescriptor built from
 * the same parsed attributes.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.AttributeValidatorBase;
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
import javax.servlet.jsp.PageContext;

public class SingleSelectPlaceholder extends SelectionTypePropertyPlaceholder {

	/**
	 * Where the default (empty) choice sits relative to the other options; its constant name is
	 * stored as text under the defaultvalueposition attribute.
	 */
	public static enum PositionOfDefaultValue {
		first, last, above, below
	}
	public static final CustomizableControlType DEFAULT_TYPE = CustomizableControlType.dropdown;
	protected static final PositionOfDefaultValue DEFAULT_POSITION_OF_DEFAULT_VALUE = PositionOfDefaultValue.first;
	/**
	 * Only these two control types are listed here for a single selection; DEFAULT_TYPE, dropdown,
	 * is one of them.
	 */
	public static final EnumSet<CustomizableControlType> ALLOWED_TYPES = EnumSet.of(CustomizableControlType.dropdown, CustomizableControlType.radiogrid);

	public SingleSelectPlaceholder(String name, String id, String localName, boolean forList,
			boolean useFormat, String attrName, boolean htmlCellPlaceholder, UserColumnInputType inputType,
			String htmlCellValue, String helpText, boolean inheritValue, BlockTagBase parent) {
		// The superclass takes the same values in a different order: forList and useFormat move
		// after inputType, and helpText comes before htmlCellValue, so reordering the parameters
		// here must keep that mapping.
		super(name, id, localName, attrName, htmlCellPlaceholder, inputType, forList, useFormat, helpText, htmlCellValue, inheritValue, parent);
	}

	@Override
	protected AttributeValidatorBase createAttributeValidator() {
		// The validator is built from the name, input type and disabled state already held by this
		// placeholder.
		return new SingleSelectPlaceholderAttributeValidator(mName, mInputType, mDisabled, mVariableDisabledState);
	}

	@Override
	protected BlockContent defineReplacement(ParsedAttributesBase parsedAttributes, PageBlockContentResolverBase resolver,
			PlaceholderBase placeholder, String readonlyContent, boolean forImport, PlaceholderContainerTag tag, ListContainer listContainer,
			CustomizationInfoProvider customizationInfoProvider, HttpServletRequest request, boolean inheritanceStage, CustomizationId customizationId) throws ZXUnableToReplacePlaceholderException, PageBlockContentResolverBase.PlaceholderReplacementException, PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException {
		throw new UnsupportedOperationException();
	}



	/**
	 * Returns a builder so callers can keep appending markup after the read-only value.
	 */
	public static StringBuilder getContentForReadOnlyValue(ParsedAttributesBase parsedAttributes, boolean disabledSate,
			String value, String label, SelectionValuesProducer selectionProducer, UserColumnInputType inputType, PageContext pageContext) throws InternalServerException {
		String readOnlyStyleClass = parsedAttributes.get(CustomizableControlStyleAttribute.styleclass);
		// An explicit styleclass wins; only when it is absent is the class chosen by state. For
		// example, with no styleclass, disabled true and disabledclass "x", the output starts with
		// <span class="x">.
		if (readOnlyStyleClass == null) {
			if (disabledSate) {
				readOnlyStyleClass = parsedAttributes.get(CustomizableControlStyleAttribute.disabledclass);
			} else {
				readOnlyStyleClass = parsedAttributes.get(CustomizableControlStyleAttribute.enabledclass);
			}
		}
		StringBuilder readOnlyBlock = new StringBuilder();
		// The span is opened only when some class was found, and the same null check at the end
		// closes it, so the tags always pair up.
		if (readOnlyStyleClass != null) {
			readOnlyBlock.append("<span class=\"").append(readOnlyStyleClass).append("\">");
		}

		if (value != null) {
			// The descriptor uses the styleid attribute and the given label to produce the text
			// shown for the stored value.
			SingleSelectionDescriptor descriptor = new SingleSelectionDescriptor(value,
					parsedAttributes.get(CustomizableControlStyleAttribute.styleid), label, parsedAttributes, disabledSate, selectionProducer, inputType);
			readOnlyBlock.append(descriptor.getReadOnlyValue(pageContext));
		} else {
			// A missing value renders as three dashes instead of calling the descriptor.
			readOnlyBlock.append("---");
		}

		if (readOnlyStyleClass != null) {
			readOnlyBlock.append("</span>");
		}
		return readOnlyBlock;
	}


	/**
	 * Copying the EnumSet into a LinkedHashSet keeps the enum's iteration order. This set differs
	 * from the next one only by defaultvalueposition.
	 */
	static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_RADIO_GRID_WITH_DEFAULT_VALUE =
			new LinkedHashSet<CustomizableControlStyleAttributeBase>(EnumSet.of(CustomizableControlStyleAttribute.type,
					CustomizableControlStyleAttribute.responsivecols, CustomizableControlStyleAttribute.tablestyleclass,
					CustomizableControlStyleAttribute.rowstyleclass, CustomizableControlStyleAttribute.cellstyleclass,
					CustomizableControlStyleAttribute.defaultvalueposition,
					CustomizableControlStyleAttribute.applytext, CustomizableControlStyleAttribute.changetext, CustomizableControlStyleAttribute.applychangeclass));

	static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_RADIO_GRID_NO_DEFAULT_VALUE =
			new LinkedHashSet<CustomizableControlStyleAttributeBase>(EnumSet.of(CustomizableControlStyleAttribute.type,
					CustomizableControlStyleAttribute.responsivecols, CustomizableControlStyleAttribute.tablestyleclass,
					CustomizableControlStyleAttribute.rowstyleclass, CustomizableControlStyleAttribute.cellstyleclass,
					CustomizableControlStyleAttribute.applytext, CustomizableControlStyleAttribute.changetext, CustomizableControlStyleAttribute.applychangeclass));

	/**
	 * A dropdown uses the single styleclass in place of the grid's table, row and cell classes.
	 */
	static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_DROPDOWN_LIST =
			new LinkedHashSet<CustomizableControlStyleAttributeBase>(EnumSet.of(CustomizableControlStyleAttribute.type,
					CustomizableControlStyleAttribute.styleclass, CustomizableControlStyleAttribute.applytext,
					CustomizableControlStyleAttribute.changetext, CustomizableControlStyleAttribute.applychangeclass));


	public static HashMap<CustomizableControlStyleAttributeBase, String> getSystemDefaultAttributes(UserColumnInputType inputType, ResourceBundle languageBundle) {
		// Passing a null type makes the general overload fall back to DEFAULT_TYPE, the dropdown.
		return getSystemDefaultAttributes(inputType, null, languageBundle);
	}
	/**
	 * Builds a new map each call. For example, radiogrid with OPTIONAL gives type "radiogrid",
	 * defaultvalueposition "first", the disabled class default, the two localized captions and the
	 * link classes. A REQUIRED or READ_ONLY radio grid, or any dropdown, gets no position entry.
	 * This matches which attribute set getSupportedAttributes returns for those cases.
	 */
	public static HashMap<CustomizableControlStyleAttributeBase, String> getSystemDefaultAttributes(UserColumnInputType inputType, CustomizableControlType type, ResourceBundle languageBundle) {
		if (type == null) {
			type = DEFAULT_TYPE;
		}
		HashMap<CustomizableControlStyleAttributeBase, String> result = new HashMap<CustomizableControlStyleAttributeBase, String>();
		result.put(CustomizableControlStyleAttribute.type, type.toString());
		result.put(CustomizableControlStyleAttribute.disabledclass, CustomizableControlStyleAttribute.disabledclass.mLanguageIndependentDefault);
		if (type == CustomizableControlType.radiogrid && inputType == UserColumnInputType.OPTIONAL) {
			result.put(CustomizableControlStyleAttribute.defaultvalueposition, DEFAULT_POSITION_OF_DEFAULT_VALUE.toString());
		}
		// ResourceBundle.getString throws MissingResourceException if either caption key is absent
		// from the bundle.
		result.put(CustomizableControlStyleAttribute.applytext, languageBundle.getString("hosted/subs.caption.apply"));
		result.put(CustomizableControlStyleAttribute.changetext, languageBundle.getString("hosted/subs.caption.change"));
		result.put(CustomizableControlStyleAttribute.applychangeclass, "mitevik_lma_maestroFakeLink mitevik_lma_small");
		return result;
	}
	/**
	 * The checks run in order: read-only input, which applies only outside the default-style GUI,
	 * then dropdown, then a required radio grid (no default value), else an optional radio grid.
	 */
	public static HashSet<CustomizableControlStyleAttributeBase> getSupportedAttributes(CustomizableControlType type,
			UserColumnInputType inputType, boolean onlyForDefaultStyle) {

		HashSet<CustomizableControlStyleAttributeBase> attributes;
		if (!onlyForDefaultStyle && inputType == UserColumnInputType.READ_ONLY) {
			attributes = ATTRIBUTES_FOR_READ_ONLY_VALUE;
		} else if (type == CustomizableControlType.dropdown) {
			attributes = ATTRIBUTES_FOR_DROPDOWN_LIST;
		} else if (inputType == UserColumnInputType.REQUIRED) {
			attributes = ATTRIBUTES_FOR_RADIO_GRID_NO_DEFAULT_VALUE;
		} else {
			attributes = ATTRIBUTES_FOR_RADIO_GRID_WITH_DEFAULT_VALUE;
		}
		// Outside the default-style GUI, attributes flagged as default-style-only are removed from
		// a copy of the chosen set.
		if (!onlyForDefaultStyle) {
			// The copy keeps the removals below from changing the shared static sets. When
			// onlyForDefaultStyle is true, callers receive the shared constant itself.
			attributes = new LinkedHashSet<CustomizableControlStyleAttributeBase>(attributes);
		}
		// Every attribute constant is checked, and removing one that is not in the set has no
		// effect.
		for (CustomizableControlStyleAttribute attr : CustomizableControlStyleAttribute.values()) {
			if(!onlyForDefaultStyle && attr.mOnlyForDefaultStyleAttributesGUI) {
				attributes.remove(attr);
			}
		}

		return attributes;
	}

}
