/*
 * Describes the list-type options an administrator can expose on a customizable control, and ties
 * each one to the resource key for its admin description. For a given option, getAllowedTypes
 * names the control types it may be shown as. getAllowedAttributes picks one of the fixed
 * style-attribute sets by option and control type, and getValidator builds a new validator for
 * that option. getSupportedAttributes is the interface entry point and always asks for the sets
 * without the index attributes. The attribute sets are static fields, so every caller receives the
 * same set instances.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.subs.model.AttributeValidatorBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlStyleAttributeBase;
import com.mitevik.lui.hosted.subs.model.CustomizableControlType;
import com.mitevik.lui.hosted.subs.model.ExposedListOptionBase;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;

public enum ExposedListOption implements ExposedListOptionBase {
	SUBSCRIPTION_STATUS("hosted/editCustomizableControlDisplayDetails.msg.subscriptionStatus"),
	SUBSCRIPTION_TYPE("hosted/editCustomizableControlDisplayDetails.msg.subscriptionType"),
	ACKNOWLEDGE_STYLE("hosted/editCustomizableControlDisplayDetails.msg.acknowledgeStyle"),
	MAIL_HEADER_LAYOUT("hosted/editCustomizableControlDisplayDetails.msg.mailHeaderLayout"),
	CONCEAL("hosted/editCustomizableControlDisplayDetails.msg.conceal");

	/**
	 * Set once from each constant's argument and returned unchanged by
	 * getAdminDescriptionResourceKey.
	 */
	public final String mAdminDescriptionResourceKey;

	ExposedListOption(
		String value
		) {
		mAdminDescriptionResourceKey = value;
	}

	/**
	 * Delegates with the flag false, so callers going through the interface get only the NO_INDEX
	 * sets for SUBSCRIPTION_TYPE and never see indexhtmltext or indexplaintext.
	 */
	@Override
	public HashSet<CustomizableControlStyleAttributeBase> getSupportedAttributes(CustomizableControlType controlType) {
		return getAllowedAttributes(controlType, false);
	}

	/**
	 * Each option reuses the ALLOWED_TYPES set of its placeholder class, and CONCEAL borrows the
	 * checkbox placeholder's types; the default branch can only be reached by a constant that has
	 * no case here.
	 */
	@Override
	public EnumSet<CustomizableControlType> getAllowedTypes() {

		switch(this) {

			case SUBSCRIPTION_STATUS:
				return SubscriptionStatusControlPlaceholder.ALLOWED_TYPES;

			case SUBSCRIPTION_TYPE:
				return SubscriptionTypeControlPlaceholder.ALLOWED_TYPES;

			case ACKNOWLEDGE_STYLE:
				return AcknowledgeStyleControlPlaceholder.ALLOWED_TYPES;

			case MAIL_HEADER_LAYOUT:
				return MailHeaderStyleControlPlaceholder.ALLOWED_TYPES;

			case CONCEAL:
				return CheckboxPlaceholder.ALLOWED_TYPES;

			default:
				throw new Error("Invalid enum value");
		}
	}

	/**
	 * Each set is a LinkedHashSet copied from an EnumSet, so it iterates in the declaration order
	 * of CustomizableControlStyleAttribute rather than the order listed here; every set starts
	 * from type, and each RADIO set equals its DROPDOWN twin plus separator.
	 */
	public static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_ACKNOWLEDGE_STYLE_DROPDOWN =
		new LinkedHashSet<CustomizableControlStyleAttributeBase>(
				EnumSet.of(
						CustomizableControlStyleAttribute.type,
						CustomizableControlStyleAttribute.none,
						CustomizableControlStyleAttribute.shortconfirmation,
						CustomizableControlStyleAttribute.messagecopy,
						CustomizableControlStyleAttribute.messagecopyandconfirmation
				)
		);

	public static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_ACKNOWLEDGE_STYLE_RADIO =
		new LinkedHashSet<CustomizableControlStyleAttributeBase>(
				EnumSet.of(
						CustomizableControlStyleAttribute.type,
						CustomizableControlStyleAttribute.none,
						CustomizableControlStyleAttribute.shortconfirmation,
						CustomizableControlStyleAttribute.messagecopy,
						CustomizableControlStyleAttribute.messagecopyandconfirmation,
						CustomizableControlStyleAttribute.separator
				)
		);

	public static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_MAIL_HEADER_STYLE_DROPDOWN =
		new LinkedHashSet<CustomizableControlStyleAttributeBase>(
				EnumSet.of(
						CustomizableControlStyleAttribute.type,
						CustomizableControlStyleAttribute.normaltext,
						CustomizableControlStyleAttribute.subjecttext,
						CustomizableControlStyleAttribute.ietftext,
						CustomizableControlStyleAttribute.dualtext,
						CustomizableControlStyleAttribute.shorttext,
						CustomizableControlStyleAttribute.full822text,
						CustomizableControlStyleAttribute.short822text
				)
		);

	public static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_MAIL_HEADER_STYLE_RADIO =
		new LinkedHashSet<CustomizableControlStyleAttributeBase>(
				EnumSet.of(
						CustomizableControlStyleAttribute.type,
						CustomizableControlStyleAttribute.normaltext,
						CustomizableControlStyleAttribute.subjecttext,
						CustomizableControlStyleAttribute.ietftext,
						CustomizableControlStyleAttribute.dualtext,
						CustomizableControlStyleAttribute.shorttext,
						CustomizableControlStyleAttribute.full822text,
						CustomizableControlStyleAttribute.short822text,
						CustomizableControlStyleAttribute.separator
				)
		);

	public static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_SUBSCRIPTION_STATUS_DROPDOWN =
		new LinkedHashSet<CustomizableControlStyleAttributeBase>(
				EnumSet.of(
						CustomizableControlStyleAttribute.type,
						CustomizableControlStyleAttribute.mailtext,
						CustomizableControlStyleAttribute.nomailtext
				)
		);

	public static final HashSet<CustomizableControlStyleAttributeBase> ATTRIBUTES_FOR_SUBSCRIPTION_STATUS_RADIO =
		new LinkedHashSet<CustomizableControlStyleAttributeBase>(
				EnumSet.of(
						CustomizableControlStyleAttribute.type,
						CustomizableControlStyleAttribute.mailtext,
						CustomizableControlStyleAttribute.nomailtext,
						CustomizableControlStyleAttribute.separator
				)
		);

	/**
	 * The WITH_INDEX and NO_INDEX sets differ only by indexhtmltext and indexplaintext, giving 7
	 * against 5 members for the dropdown sets and 8 against 6 for the radio sets.
	 */
	public static final HashSet<CustomizableControlStyleAttributeBase>
		ATTRIBUTES_FOR_SUBSCRIPTION_TYPE_WITH_INDEX_FOR_DROPDOWN =
			new LinkedHashSet<CustomizableControlStyleAttributeBase>(
					EnumSet.of(
							CustomizableControlStyleAttribute.type,
							CustomizableControlStyleAttribute.normaltext,
							CustomizableControlStyleAttribute.digesthtmltext,
							CustomizableControlStyleAttribute.digestmimetext,
							CustomizableControlStyleAttribute.digestplaintext,
							CustomizableControlStyleAttribute.indexhtmltext,
							CustomizableControlStyleAttribute.indexplaintext
					)
			);

	public static final HashSet<CustomizableControlStyleAttributeBase>
		ATTRIBUTES_FOR_SUBSCRIPTION_TYPE_NO_INDEX_FOR_DROPDOWN =
			new LinkedHashSet<CustomizableControlStyleAttributeBase>(
					EnumSet.of(
							CustomizableControlStyleAttribute.type,
							CustomizableControlStyleAttribute.normaltext,
							CustomizableControlStyleAttribute.digesthtmltext,
							CustomizableControlStyleAttribute.digestmimetext,
							CustomizableControlStyleAttribute.digestplaintext
					)
			);

	public static final HashSet<CustomizableControlStyleAttributeBase>
		ATTRIBUTES_FOR_SUBSCRIPTION_TYPE_WITH_INDEX_FOR_RADIO =
			new LinkedHashSet<CustomizableControlStyleAttributeBase>(
					EnumSet.of(
							CustomizableControlStyleAttribute.type,
							CustomizableControlStyleAttribute.normaltext,
							CustomizableControlStyleAttribute.digesthtmltext,
							CustomizableControlStyleAttribute.digestmimetext,
							CustomizableControlStyleAttribute.digestplaintext,
							CustomizableControlStyleAttribute.indexhtmltext,
							CustomizableControlStyleAttribute.indexplaintext,
							CustomizableControlStyleAttribute.separator
					)
			);


	public static final HashSet<CustomizableControlStyleAttributeBase>
		ATTRIBUTES_FOR_SUBSCRIPTION_TYPE_NO_INDEX_FOR_RADIO =
			new LinkedHashSet<CustomizableControlStyleAttributeBase>(
					EnumSet.of(
							CustomizableControlStyleAttribute.type,
							CustomizableControlStyleAttribute.normaltext,
							CustomizableControlStyleAttribute.digesthtmltext,
							CustomizableControlStyleAttribute.digestmimetext,
							CustomizableControlStyleAttribute.digestplaintext,
							CustomizableControlStyleAttribute.separator
					)
			);


	/**
	 * Returns one of the shared static sets rather than a copy, so changing the result changes it
	 * for every later caller; any control type other than dropdown, null included since == is
	 * false for it, selects the RADIO set, or the checkbox set for CONCEAL.
	 */
	public HashSet<CustomizableControlStyleAttributeBase> getAllowedAttributes(
		CustomizableControlType controlType,
		boolean sortFlag
		) {

		switch (this) {

			case SUBSCRIPTION_STATUS:
				return (controlType == CustomizableControlType.dropdown)
					? ATTRIBUTES_FOR_SUBSCRIPTION_STATUS_DROPDOWN
					: ATTRIBUTES_FOR_SUBSCRIPTION_STATUS_RADIO;

			// Four-way choice on control type and flag; for example, radiogrid with the flag true
			// is not dropdown, so it gets the 8-member WITH_INDEX radio set.
			case SUBSCRIPTION_TYPE:
				// the flag selects the variants that include the index attributes
				return (controlType == CustomizableControlType.dropdown)
					? ((sortFlag)
						? ATTRIBUTES_FOR_SUBSCRIPTION_TYPE_WITH_INDEX_FOR_DROPDOWN
						: ATTRIBUTES_FOR_SUBSCRIPTION_TYPE_NO_INDEX_FOR_DROPDOWN)

					: ((sortFlag)
						? ATTRIBUTES_FOR_SUBSCRIPTION_TYPE_WITH_INDEX_FOR_RADIO
						: ATTRIBUTES_FOR_SUBSCRIPTION_TYPE_NO_INDEX_FOR_RADIO)

				;

			case ACKNOWLEDGE_STYLE:
				return (controlType == CustomizableControlType.dropdown)
					? ATTRIBUTES_FOR_ACKNOWLEDGE_STYLE_DROPDOWN
					: ATTRIBUTES_FOR_ACKNOWLEDGE_STYLE_RADIO;

			case MAIL_HEADER_LAYOUT:
				return (controlType == CustomizableControlType.dropdown)
					? ATTRIBUTES_FOR_MAIL_HEADER_STYLE_DROPDOWN
					: ATTRIBUTES_FOR_MAIL_HEADER_STYLE_RADIO;

			// CONCEAL takes its sets from CheckboxPlaceholder, testing radiogrid first, then
			// dropdown, and giving every other type the checkbox set.
			case CONCEAL:
				return (controlType == CustomizableControlType.radiogrid)
					? CheckboxPlaceholder.ATTRIBUTES_FOR_TYPE_RADIO_GRID_WITH_VARIABLE_DISABLED_STATE
					: (controlType == CustomizableControlType.dropdown)
						? CheckboxPlaceholder.ATTRIBUTES_FOR_TYPE_2_VALUE_DROPDOWN_LIST_WITH_VARIABLE_DISABLED_STATE
						:CheckboxPlaceholder.ATTRIBUTES_FOR_TYPE_CHECKBOX_WITH_VARIABLE_DISABLED_STATE;

			default:
				throw new Error("Invalid enum value");

		}

	}

	/**
	 * Every constant returns false, whether it reaches one of the listed cases or the default.
	 */
	@Override
	public boolean isTopics() {

		switch(this) {

			case SUBSCRIPTION_STATUS:
			case SUBSCRIPTION_TYPE:
			case MAIL_HEADER_LAYOUT:

				return false;

			default:

				return false;

		}
	}

	/**
	 * Each of these five predicates is an identity check against one constant, so exactly one of
	 * them is true for any option.
	 */
	@Override
	public boolean isSubscriptionStatus() {
		return this==SUBSCRIPTION_STATUS;
	}

	@Override
	public boolean isSubscriptionType() {
		return this==SUBSCRIPTION_TYPE;
	}

	@Override
	public boolean isAcknowledgeStyle() {
		return this==ACKNOWLEDGE_STYLE;
	}

	@Override
	public boolean isMailHeaderLayout() {
		return this==MAIL_HEADER_LAYOUT;
	}

	@Override
	public boolean isConceal() {
		return this==CONCEAL;
	}

	/**
	 * Builds a new validator on every call, choosing it through the predicates in declaration
	 * order; each option gets the validator matching the placeholder used in getAllowedTypes, and
	 * CONCEAL uses the six-argument checkbox validator.
	 */
	@Override
	public AttributeValidatorBase getValidator(boolean isForJsp) {

		if (this.isSubscriptionStatus()) {
			return new SubscriptionStatusControlPlaceholderAttributeValidator(
				null,
				UserColumnInputType.OPTIONAL,
				false,
				true
				);
		}
		else if (this.isSubscriptionType()) {
			return new SubscriptionTypeControlPlaceholderAttributeValidator(
				null,
				UserColumnInputType.OPTIONAL,
				false,
				true,
				true
				);
		}
		else if (this.isAcknowledgeStyle()) {
			return new AcknowledgeStyleControlPlaceholderAttributeValidator(
				null,
				UserColumnInputType.OPTIONAL,
				false,
				true
				);
		}
		else if (this.isMailHeaderLayout()) {
			return new MailHeaderStyleControlPlaceholderAttributeValidator(
				null,
				UserColumnInputType.OPTIONAL,
				false,
				true
				);
		}
		else if (this.isConceal()) {
			return new CheckboxPlaceholderAttributeValidator(
				null,
				UserColumnInputType.OPTIONAL,
				false,
				false,
				false,
				true
				);
		}
		else {
			throw new Error("missing / invalid list option type");
		}
	}

	@Override
	public String getAdminDescriptionResourceKey() {
		return mAdminDescriptionResourceKey;
	}
}
