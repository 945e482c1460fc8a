/*
 * Placeholder that renders a single-choice property as a dropdown, as a radio grid, or as plain
 * text for read-only input. defineReplacement falls back to the default attribute list when none
 * is given, then fetches the SelectionValuesProducer from the request. It picks a renderer first
 * by input type, then by the "type" attribute, and each renderer hands off to
 * SingleSelectionDescriptor. The static helpers give the system default attributes and the
 * supported attribute set. The result depends on the control type, the input type and the
 * disabled-state mode, and the validator built here checks attributes against those same inputs.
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
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

public class SingleSelectPlaceholder extends SelectionTypePropertyPlaceholder {

	/**
	 * Fallback in defineReplacement for a missing or unparseable "type" attribute, and the type
	 * used by getSystemDefaultAttributes when none is passed.
	 */
	public static final CustomizableControlType DEFAULT_TYPE = CustomizableControlType.dropdown;

	/**
	 * Written as defaultvalueposition into radio-grid defaults only for OPTIONAL input.
	 */
	protected static final PositionOfDefaultValue DEFAULT_POSITION_OF_DEFAULT_VALUE =
		PositionOfDefaultValue.first;

	public static final EnumSet<CustomizableControlType> ALLOWED_TYPES =
		EnumSet.of(CustomizableControlType.dropdown, CustomizableControlType.radiogrid);

	/**
	 * Differs from ATTRIBUTES_FOR_RADIO_GRID_NO_DEFAULT_VALUE only by defaultvalueposition.
	 * getSupportedAttributes picks it for radio grids whose input is not REQUIRED. EnumSet.of
	 * iterates in enum declaration order, which the LinkedHashSet keeps.
	 */
	static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_RADIO_GRID_WITH_DEFAULT_VALUE =
		new LinkedHashSet<CustomizableControlStyleAttributeBase>(EnumSet.of(CustomizableControlStyleAttribute.type,
				CustomizableControlStyleAttribute.order,
				CustomizableControlStyleAttribute.maxrows,
				CustomizableControlStyleAttribute.maxcols,
				CustomizableControlStyleAttribute.rowsandcols,
				CustomizableControlStyleAttribute.tablestyleclass,
				CustomizableControlStyleAttribute.rowstyleclass,
				CustomizableControlStyleAttribute.evenrowstyleclass,
				CustomizableControlStyleAttribute.oddrowstyleclass,
				CustomizableControlStyleAttribute.cellstyleclass,
				CustomizableControlStyleAttribute.defaultvalueposition,
				CustomizableControlStyleAttribute.applytext,
				CustomizableControlStyleAttribute.changetext,
				CustomizableControlStyleAttribute.applychangeclass));

	/**
	 * Chosen for REQUIRED input, where the grid has no empty choice whose position could be set.
	 */
	static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_RADIO_GRID_NO_DEFAULT_VALUE =
		new LinkedHashSet<CustomizableControlStyleAttributeBase>(EnumSet.of(CustomizableControlStyleAttribute.type,
				CustomizableControlStyleAttribute.order,
				CustomizableControlStyleAttribute.maxrows,
				CustomizableControlStyleAttribute.maxcols,
				CustomizableControlStyleAttribute.rowsandcols,
				CustomizableControlStyleAttribute.tablestyleclass,
				CustomizableControlStyleAttribute.rowstyleclass,
				CustomizableControlStyleAttribute.evenrowstyleclass,
				CustomizableControlStyleAttribute.oddrowstyleclass,
				CustomizableControlStyleAttribute.cellstyleclass,
				CustomizableControlStyleAttribute.applytext,
				CustomizableControlStyleAttribute.changetext,
				CustomizableControlStyleAttribute.applychangeclass));

	/**
	 * A fixed disabled state needs just one styleclass.
	 */
	static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_DROPDOWN_LIST_WITH_FIXED_DISABLED_STATE =
		new LinkedHashSet<CustomizableControlStyleAttributeBase>(EnumSet.of(CustomizableControlStyleAttribute.type,
				CustomizableControlStyleAttribute.styleclass,
				CustomizableControlStyleAttribute.applytext,
				CustomizableControlStyleAttribute.changetext,
				CustomizableControlStyleAttribute.applychangeclass));

	/**
	 * A variable disabled state takes separate disabledclass and enabledclass in place of
	 * styleclass.
	 */
	static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_DROPDOWN_LIST_WITH_VARIABLE_DISABLED_STATE =
		new LinkedHashSet<CustomizableControlStyleAttributeBase>(EnumSet.of(CustomizableControlStyleAttribute.type,
				CustomizableControlStyleAttribute.disabledclass,
				CustomizableControlStyleAttribute.enabledclass,
				CustomizableControlStyleAttribute.applytext,
				CustomizableControlStyleAttribute.changetext,
				CustomizableControlStyleAttribute.applychangeclass));


	//Defines where the option "None"/"No selection"/"..." should be placed.
	//Not used for type-values other than Dropdown or RadioGrid.
	public enum PositionOfDefaultValue {

		first,
		last,
		above,
		below

	}

	public SingleSelectPlaceholder(
		String pName,
		String pCaption, String pToolTip, String pTag, boolean pVariableDisabledState,
		boolean pDefaultStyleGUI,
		String pSelectionTypePropertyPlaceholderAttrName,
		boolean pDisabled,
		UserColumnInputType pInputType,
		String pSuffix, String pPrefix, boolean pSuffixPrefixEditable, BlockTagBase pLabelBlockTag
	) {
		super(
			pName, pCaption, pToolTip, pTag, pSelectionTypePropertyPlaceholderAttrName, pDisabled,
			pInputType, pVariableDisabledState, pDefaultStyleGUI, pPrefix, pSuffix,
			pSuffixPrefixEditable, pLabelBlockTag
		);
	}

	@Override
	protected AttributeValidatorBase createAttributeValidator() {
		// The validator is built from this placeholder's name, input type and disabled flags, so
		// which attributes it accepts follows the same inputs as getSupportedAttributes.
		return new SingleSelectPlaceholderAttributeValidator(mName, mInputType, mDisabled, mVariableDisabledState);
	}

	@Override
	protected BlockContentBase defineReplacement(
		ParsedAttributesBase pParsedAttributes,
		PageBlockContentResolverBase pPageBlockContentResolverBase,
		PlaceholderBase pContainingPlaceholder,
		String pPlaceholderId,
		boolean pEditable,
		PlaceholderContainerTag pContainingTag,
		ListContainer pListContainer,
		CustomizationInfoProvider pCustomizationInfoProvider,
		HttpServletRequest pRequest,
		boolean pIsForChild,
		CustomizationId pCustomizationId
	)
		throws ZXUnableToReplacePlaceholderException, PageBlockContentResolverBase.PlaceholderReplacementException,
			PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException {

		ParsedAttributesBase parsedAttributes = pParsedAttributes;
		// No attributes specified - use defaults
		try {
			// An empty attribute list is replaced by the parsed default list. Any validation
			// errors from that parse are rethrown as ZXUnableToReplacePlaceholderException
			// carrying the errors.
			if (parsedAttributes.isEmpty()) {
				parsedAttributes = mAttributeValidator.parseAttributeList(mName, mDefaultAttributes, true);
			}

		} catch (AttributeValidationException e) {
			throw new ZXUnableToReplacePlaceholderException(e.mValidationErrors);
		}

		// getAttribute returns null if no producer was prepared under mAttrName. A different
		// object type stored there fails this cast.
		SelectionValuesProducer values = (SelectionValuesProducer)pRequest.getAttribute(mAttrName);

		// Read-only input is rendered as plain text
		if (mInputType == UserColumnInputType.READ_ONLY) {
			// Read-only is checked before the type attribute, so a read-only property renders as
			// text even when type says radiogrid.
			return getBlockContentForReadOnlyValue(parsedAttributes, values);
		}

		// Only a type that parses to radiogrid leads to the grid. A missing, unknown or dropdown
		// value falls back through DEFAULT_TYPE to the dropdown list.
		if (
			Util.safeValueOf(
					CustomizableControlType.class,
					parsedAttributes.get(CustomizableControlStyleAttribute.type),
					DEFAULT_TYPE
				) ==
				CustomizableControlType.radiogrid
		) {
			return getBlockContentForRadioGrid(parsedAttributes, values);
		}
		return getBlockContentForDropdownList(parsedAttributes, values);
	}

	private BlockContentBase getBlockContentForReadOnlyValue(
		ParsedAttributesBase pParsedAttributes, SelectionValuesProducer pAttributeValueProducer
	)
		throws InternalServerException {

		StringBuilder result = new StringBuilder();

		// Class precedence is styleclass first, then disabledclass or enabledclass according to
		// mDisabled. When none is set, no span is written.
		String styleClass = pParsedAttributes.get(CustomizableControlStyleAttribute.styleclass);
		if(styleClass == null) {
			if(mDisabled) {
				styleClass = pParsedAttributes.get(CustomizableControlStyleAttribute.disabledclass);
			} else {
				styleClass = pParsedAttributes.get(CustomizableControlStyleAttribute.enabledclass);
			}
		}

		if(styleClass != null) {
			result.append("<span class=\"").append(styleClass).append("\">");
		}

		// Content precedence is a forced value, written as a "#page:" block tag, then the
		// property's text, then "---". The descriptor gets null for the forced value because that
		// case is already handled here.
		if(mForceValueAttr != null ) {
			result.append(BlockTagBase.create("#page:", mForceValueAttr));
		} else if (mProperty != null) {
			result.append(
				new SingleSelectionDescriptor(
					mProperty, mForm, null, pParsedAttributes, mDisabled, pAttributeValueProducer, mInputType
				).getDynamicPlaceholder(false, true)
			);
		} else {
			result.append("---");
		}

		if(styleClass != null) {
			result.append("</span>");
		}

		return new BlockContent(result.toString());
	}

	public BlockContentBase getBlockContentForDropdownList(
		ParsedAttributesBase pParsedAttributes, SelectionValuesProducer pAttributeValueProducer
	)
		throws InternalServerException {

		// Assertions run only with -ea. Otherwise a null property with an enabled control reaches
		// the descriptor unchecked.
		assert mProperty != null || mDisabled; // property may be null for disabled

		// The dropdown passes false as the first flag and the radio grid passes true. The second
		// flag is true only in the read-only branch.
		return new BlockContent(
			new SingleSelectionDescriptor(
				mProperty, mForm, mForceValueAttr, pParsedAttributes, mDisabled, pAttributeValueProducer, mInputType
			).getDynamicPlaceholder(false, false));
	}

	private BlockContentBase getBlockContentForRadioGrid(
		ParsedAttributesBase pParsedAttributes, SelectionValuesProducer pAttributeValueProducer
	)
		throws InternalServerException {

		assert mProperty != null || mDisabled; // property may be null for disabled

		return new BlockContent(
			new SingleSelectionDescriptor(
				mProperty, mForm, mForceValueAttr, pParsedAttributes, mDisabled, pAttributeValueProducer, mInputType
			).getDynamicPlaceholder(true, false));
	}

	/**
	 * A null control type means the dropdown defaults.
	 */
	public static HashMap<CustomizableControlStyleAttributeBase, String> getSystemDefaultAttributes(
		UserColumnInputType pInputType, ResourceBundle pBundle
	) {
		return getSystemDefaultAttributes(pInputType, null, pBundle);
	}

	/**
	 * Example: radiogrid with OPTIONAL input gives type=radiogrid, the default disabledclass,
	 * order=horizontal, defaultvalueposition=first, and the apply and change entries, seven in
	 * all. A dropdown gets five, with no order or position. pBundle must hold both caption keys,
	 * or ResourceBundle.getString throws MissingResourceException.
	 */
	public static HashMap<CustomizableControlStyleAttributeBase, String> getSystemDefaultAttributes(
		UserColumnInputType pInputType, CustomizableControlType pControlType, ResourceBundle pBundle
	) {
		CustomizableControlType controlType = pControlType == null ? DEFAULT_TYPE : pControlType;

		HashMap<CustomizableControlStyleAttributeBase, String> result =
			new HashMap<CustomizableControlStyleAttributeBase, String>();

		// Add type
		result.put(CustomizableControlStyleAttribute.type, controlType.toString());

		// Set default disabled class for all types
		result.put(
			CustomizableControlStyleAttribute.disabledclass,
			CustomizableControlStyleAttribute.disabledclass.mLanguageIndependentDefault
		);

		// Order and position are grid-only. The position is added only when an empty choice is
		// allowed.
		if (controlType == CustomizableControlType.radiogrid) {
			// For radio grids add defaults for order and position of default value
			// (the latter only if an empty value is allowed)
			result.put(CustomizableControlStyleAttribute.order, DEFAULT_GRID_ORDER.toString());
			if (pInputType == UserColumnInputType.OPTIONAL) {
				result.put(
					CustomizableControlStyleAttribute.defaultvalueposition,
					DEFAULT_POSITION_OF_DEFAULT_VALUE.toString()
				);
			}
		}

		result.put(CustomizableControlStyleAttribute.applytext, pBundle.getString("hosted/subs.caption.apply"));
		result.put(CustomizableControlStyleAttribute.changetext, pBundle.getString("hosted/subs.caption.change"));
		// The same link texts and class apply to every control type.
		result.put(CustomizableControlStyleAttribute.applychangeclass, "maestroFakeLink small");

		return result;
	}

	/**
	 * An attribute set is chosen when the default-style GUI is on or the input is not read-only. A
	 * dropdown picks a set by disabled-state mode. Any other pType, including null, picks a
	 * radio-grid set by whether the input is REQUIRED. Otherwise the read-only set is used.
	 * Example: radiogrid, OPTIONAL, GUI off gives the with-default grid set minus every attribute
	 * flagged for the default-style GUI only.
	 */
	public static HashSet<CustomizableControlStyleAttributeBase> getSupportedAttributes(
		CustomizableControlType pType, UserColumnInputType pInputType, boolean pVariableDisabledState,
		boolean pDefaultStyleGUI
	) {
		HashSet<CustomizableControlStyleAttributeBase> attrs;

		if (pDefaultStyleGUI || pInputType != UserColumnInputType.READ_ONLY) {
			if (pType == CustomizableControlType.dropdown) {
				if (pVariableDisabledState) {
					attrs = ATTRIBUTES_FOR_DROPDOWN_LIST_WITH_VARIABLE_DISABLED_STATE;
				} else {
					// Dropdown select with fixed disabled state for the caption
					attrs = ATTRIBUTES_FOR_DROPDOWN_LIST_WITH_FIXED_DISABLED_STATE;
				}
			} else if (pInputType == UserColumnInputType.REQUIRED) {
				// No default value, so no position information required.
				attrs = ATTRIBUTES_FOR_RADIO_GRID_NO_DEFAULT_VALUE;
			} else {
				attrs = ATTRIBUTES_FOR_RADIO_GRID_WITH_DEFAULT_VALUE;
			}
		} else {
			// Read only value
			attrs = ATTRIBUTES_FOR_READ_ONLY_VALUE;
		}

		// Work on a copy so the shared constant sets stay intact
		attrs = new LinkedHashSet<CustomizableControlStyleAttributeBase>(attrs);

		// Removal works on the copy made just above, so the shared constant sets are never
		// changed. Attributes flagged mOnlyForDefaultStyleAttributesGUI are dropped unless
		// pDefaultStyleGUI is set.
		for (CustomizableControlStyleAttribute a : CustomizableControlStyleAttribute.values()) {
			if (! pDefaultStyleGUI && a.mOnlyForDefaultStyleAttributesGUI) {
				attrs.remove(a);
			}
		}
		// Each call returns a fresh set, so callers may change it freely.
		return attrs;
	}

}
