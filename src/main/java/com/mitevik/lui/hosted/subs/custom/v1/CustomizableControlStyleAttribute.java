/*
 * Enumerates the style attributes a customizable form control can carry. Each constant fixes a
 * language-independent default and four flags, which the constructor stores in order. The methods
 * answer questions asked through CustomizableControlStyleAttributeBase: which enum class lists an
 * attribute's allowed values, which resource bundle key labels it, and which GUI group it joins.
 * The answers for order, align and maxrows depend on the pair of control types passed in. The
 * answers for the row-style and grid-sizing attributes depend on which other attributes appear in
 * the context set. The two group structures are built once in the static initializer, and
 * getAttributeGroups hands out those same shared instances rather than copies.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lib.util.Pair;
import com.mitevik.lui.hosted.subs.model.CustomizableControlStyleAttributeBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlType;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Vector;

/**
 * Constructor arguments for each constant are, in order: language-independent default, advanced,
 * also used for the data admin page, only for the default style attributes GUI, and default
 * attribute within its group.
 */
public enum CustomizableControlStyleAttribute implements CustomizableControlStyleAttributeBase {

	// sizing attributes
	key(null, false, true, false, false),
	type(null, false, true, false, false),
	/**
	 * Only size, cols, rows, maxrows and disabledclass carry a non-null default; every other
	 * constant returns null from getLanguageIndependentDefault.
	 */
	size("60", false, true, false, false),
	cols("60", false, true, false, false),
	rows("6", false, true, false, false),
	select(null, false, true, false, false),
	no(null, false, true, false, false),
	yes(null, false, true, false, false),

	maxrows("6", false, true, false, false),
	maxcols(null, false, true, false, false),
	/**
	 * rowsandcols is the only constant flagged for the default style attributes GUI, and one of
	 * two constants, with rowstyleclass, marked as the default within its attribute group.
	 */
	rowsandcols(null, false, true, true, true),

	// form control related attributes
	order(null, false, true, false, false),
	align(null, false, true, false, false),

	// style class attributes
	styleclass(null, true, false, false, false),
	enabledclass(null, true, false, false, false),
	/**
	 * The default class name matches the .disabledEditField rule that
	 * CustomizableStyleSheet.getStyles emits.
	 */
	disabledclass("disabledEditField", true, false, false, false),

	// PageType related
    mailtext(null, true, true, false, false),
    nomailtext(null, true, true, false, false),
    digesthtmltext(null, true, true, false, false),
    digestmimetext(null, true, true, false, false),
    digestplaintext(null, true, true, false, false),
    indexhtmltext(null, true, true, false, false),
    indexplaintext(null, true, true, false, false),

    normaltext(null, true, true, false, false),
    subjecttext(null, true, true, false, false),
    full822text(null, true, true, false, false),
    short822text(null, true, true, false, false),
    dualtext(null, true, true, false, false),
    ietftext(null, true, true, false, false),
    shorttext(null, true, true, false, false),

    none(null, true, true, false, false),
    shortconfirmation(null, true, true, false, false),
    messagecopy(null, true, true, false, false),
    messagecopyandconfirmation(null, true, true, false, false),
    separator(null, true, true, false, false),
    mandatoryfieldmarker(null, true, true, false, false),

    // FormContainer type attributes
	tablestyleclass(null, true, false, false, false),
	/**
	 * Marked as default within its group; ROW_STYLE_GROUP offers it first, as the genericRowStyle
	 * option.
	 */
	rowstyleclass(null, true, false, false, true),
	evenrowstyleclass(null, true, false, false, false),
	oddrowstyleclass(null, true, false, false, false),
	cellstyleclass(null, true, false, false, false),

	// list box related
	defaultvalueposition(null, true, true, false, false),

	// Buttons
	applytext(null, true, true, false, false),
	changetext(null, true, true, false, false),
	applychangeclass(null, true, false, false, false),

	text(null, true, true, false, false),
	alternative(null, true, true, false, false),
	keepsubscribedtext(null, true, true, false, false),
	unsubscribetext(null, true, true, false, false),

	;

	public final String mLanguageIndependentDefault;

	// Flag that decides if the given property wound not be seen by most users (when not 'advanced')
	public final boolean mAdvanced;

	// Flag that decides if the given property will be used when creating HTML for the Data Administration Page
	public final boolean mAlsoUsedToRenderForDataAdminPage;

	// Flag that decides if this is only saved in defaults but not under the 'Advanced' heading
	public final boolean mOnlyForDefaultStyleAttributesGUI;

	// Flag that decides if this is the default StyleAttribute inside
	// its 'group'
	public final boolean mDefaultAttributeInAttributeGroup;

	/**
	 * Group strings for selection style groups inside the GUI
	 */
	static final Pair<String, Vector<Pair<String, HashSet<CustomizableControlStyleAttributeBase>>>> GRID_SIZING_GROUP;
	static final Pair<String, Vector<Pair<String, HashSet<CustomizableControlStyleAttributeBase>>>> ROW_STYLE_GROUP;


	static {
		// Runs after all constants are constructed, so the constants referenced here are already
		// set. Grid subgroup labels are the constant names, since toString is not overridden in
		// this enum.
		GRID_SIZING_GROUP = new Pair<>(
			"gridSizing",
			new Vector<Pair<String, HashSet<CustomizableControlStyleAttributeBase>>>()
		);
		GRID_SIZING_GROUP.mSecond.add(
			new Pair<>(
				rowsandcols.toString(),
				new LinkedHashSet<CustomizableControlStyleAttributeBase>(
					EnumSet.<CustomizableControlStyleAttribute>of(rowsandcols)
				)
			)
		);
		GRID_SIZING_GROUP.mSecond.add(
			new Pair<>(
				maxrows.toString(),
				new LinkedHashSet<CustomizableControlStyleAttributeBase>(
					EnumSet.<CustomizableControlStyleAttribute>of(maxrows)
				)
			)
		);
		GRID_SIZING_GROUP.mSecond.add(
			new Pair<>(
				maxcols.toString(),
				new LinkedHashSet<CustomizableControlStyleAttributeBase>(
					EnumSet.<CustomizableControlStyleAttribute>of(maxcols)
				)
			)
		);
		ROW_STYLE_GROUP = new Pair<>(
			"rowstyleclass",
			new Vector<Pair<String, HashSet<CustomizableControlStyleAttributeBase>>>()
		);
		// Unlike the grid group, the row-style subgroup labels are fixed strings rather than
		// attribute names.
		ROW_STYLE_GROUP.mSecond.add(
			new Pair<>(
				"genericRowStyle",
				new LinkedHashSet<CustomizableControlStyleAttributeBase>(
					EnumSet.<CustomizableControlStyleAttribute>of(rowstyleclass)
				)
			)
		);

		// EnumSet iterates in declaration order and the LinkedHashSet keeps that order, so this
		// subgroup yields evenrowstyleclass before oddrowstyleclass.
		ROW_STYLE_GROUP.mSecond.add(
			new Pair<>(
				"alternatingRowStyles",
				new LinkedHashSet<CustomizableControlStyleAttributeBase>(
					EnumSet.<CustomizableControlStyleAttribute>of(evenrowstyleclass, oddrowstyleclass)
				)
			)
		);
	}



	private CustomizableControlStyleAttribute(
		final String aLanguageIndependentDefault,
	    final boolean anAdvanced,
	    final boolean anAlsoUsedToRenderForDataAdminPage,
	    final boolean anOnlyForDefaultStyleAttributesGUI,
	    final boolean aDefaultAttributeInAttributeGroup
	) {
		mLanguageIndependentDefault = aLanguageIndependentDefault;
	    mAdvanced = anAdvanced;
	    mAlsoUsedToRenderForDataAdminPage = anAlsoUsedToRenderForDataAdminPage;
	    mOnlyForDefaultStyleAttributesGUI = anOnlyForDefaultStyleAttributesGUI;
	    mDefaultAttributeInAttributeGroup = aDefaultAttributeInAttributeGroup;
	}

	@Override
	public Class<? extends Enum<?>> getEnumClassForAllowedValues(final CustomizableControlType aControlType, final CustomizableControlType anOtherType) {
		// Null means there is no enum of allowed values for this type combination; only order,
		// align and defaultvalueposition can produce a class.
		Class<? extends Enum<?>> result = null;

		// For order, the first type picks the branch. Checkbox with dropdown or radiogrid yields
		// the checkbox order enum. Any other first type with checkboxgrid or radiogrid yields the
		// grid order enum. Checkbox with list stays null.
		if(this == order) {
			if(aControlType == CustomizableControlType.checkbox){
				if(anOtherType == CustomizableControlType.dropdown
				   || anOtherType == CustomizableControlType.radiogrid) {
					result = CheckboxPlaceholder.Order.class;
				}
			} else {
				if(anOtherType == CustomizableControlType.checkboxgrid
				   || anOtherType == CustomizableControlType.radiogrid) {
					result = SelectionTypePropertyPlaceholder.GridOrder.class;
				}
			}
		} else if(this == align) {
			result = CheckboxPlaceholder.Alignment.class;
		} else if(this == defaultvalueposition) {
			result = SingleSelectPlaceholder.PositionOfDefaultValue.class;
		}

		return result;
	}

	@Override
	public String getResourceBundleKey(final CustomizableControlType aControlType, final CustomizableControlType anOtherType) {
		String result = null;
		// Special keys follow the same type rules as the enum-class lookup for order, apply
		// unconditionally for align, and apply for maxrows only when the other type is list.
		if(this == order) {
			if(aControlType == CustomizableControlType.checkbox){
				if(anOtherType == CustomizableControlType.dropdown || anOtherType == CustomizableControlType.radiogrid) {
					result = "hosted/customization.msg.attribute.yesNoOrder";
				}
			} else {
				if(anOtherType == CustomizableControlType.checkboxgrid || anOtherType == CustomizableControlType.radiogrid) {
					result = "hosted/customization.msg.attribute.gridOrder";
				}
			}
		} else if(this == align) {
			result = "hosted/customization.msg.attribute.yesNoAlignment";
		} else if(this == maxrows && anOtherType == CustomizableControlType.list) {
			result = "hosted/customization.msg.attribute.multiSelectSize";
		}

		// Every other case falls back to the prefix plus the constant name, so the result is never
		// null. For example, size gives hosted/customization.msg.attribute.size, and order with
		// checkbox and list gives hosted/customization.msg.attribute.order.
		if(result == null){
			result = "hosted/customization.msg.attribute." + this;
		}

		return result;
	}

	@Override
	public Pair<String, Vector<Pair<String, HashSet<CustomizableControlStyleAttributeBase>>>> getAttributeGroups(
		final HashSet<CustomizableControlStyleAttributeBase> contextAttributes
	) {
		Pair<String, Vector<Pair<String, HashSet<CustomizableControlStyleAttributeBase>>>> result = null;
		// maxrows and maxcols join grid sizing only when the other one is also in context;
		// rowsandcols joins when the context contains rowsandcols itself. For these constants and
		// the row-style ones, a null context set throws NullPointerException.
		if(
			(
				this == maxrows
				&& contextAttributes.contains(maxcols)
			)
			||(
				this == maxcols
				&& contextAttributes.contains(maxrows)
			)
			||(
				this == rowsandcols
				&& contextAttributes.contains(rowsandcols)
			)
		) {
			// This is the shared static instance, so a caller that modifies it changes the group
			// for every later call.
			result = GRID_SIZING_GROUP;
		} else if(
			(
				this == rowstyleclass
				&& (
					contextAttributes.contains(evenrowstyleclass)
					|| contextAttributes.contains(oddrowstyleclass)
				)
			)
			||(
				this == evenrowstyleclass
				&& (
					contextAttributes.contains(rowstyleclass)
					|| contextAttributes.contains(oddrowstyleclass)
				)
			)
			||(
				this == oddrowstyleclass
				&& (
					contextAttributes.contains(rowstyleclass)
					|| contextAttributes.contains(evenrowstyleclass)
				)
			)
		) {
			// A row-style class joins this group when at least one of the other two row-style
			// classes is present. For example, evenrowstyleclass with only oddrowstyleclass in
			// context qualifies, while rowstyleclass alone returns null.
			result = ROW_STYLE_GROUP;
		}
		// Null for every attribute outside these two groups.
		return result;
	}

	@Override
	public boolean isUsedToRenderForDataAdminPage() {
		return mAlsoUsedToRenderForDataAdminPage;
	}

	@Override
	public boolean isControlTypeAttribute() {
		// Only the type constant reports itself as the control-type attribute.
		return this == type;
	}

	@Override
	public boolean isAdvanced() { return mAdvanced; }

	@Override
	public boolean isDefaultAttributeInAttributeGroup() { return mDefaultAttributeInAttributeGroup; }

	@Override
	public String getLanguageIndependentDefault() { return mLanguageIndependentDefault; }
}
