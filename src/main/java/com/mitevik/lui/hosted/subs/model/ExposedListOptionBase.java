package com.mitevik.lui.hosted.subs.model;

import java.util.EnumSet;
import java.util.HashSet;

/**
 * A list option exposed as a customizable control. The is* flags are independent, and nothing here
 * stops several from being true at once. getSupportedAttributes depends on the control type passed
 * in. Each getValidator call returns a new validator, so a type set on one validator is not seen
 * by another. CustomizableControlInfo, by contrast, keeps one validator per control.
 */
public interface ExposedListOptionBase
{
	/**
	 * Returns TRUE if the option should be displayed as subject area option.
	 * 
	 * @return TRUE if the option should be displayed as subject area option.
	 */
	public boolean isTopics();

	/**
	 * Returns TRUE if the option should be displayed as enablement option.
	 * 
	 * @return TRUE if the option should be displayed as enablement option.
	 */
	public boolean isSubscriptionStatus();

	/**
	 * Returns TRUE if the option should be displayed as conceal option.
	 * 
	 * @return TRUE if the option should be displayed as conceal option.
	 */
	public boolean isConceal();

	/**
	 * Returns TRUE if the option should be displayed as acknowledge style option.
	 * 
	 * @return TRUE if the option should be displayed as acknowledge style option.
	 */
	public boolean isAcknowledgeStyle();

	/**
	 * Returns TRUE if the option should be displayed as mail header layout option.
	 * 
	 * @return TRUE if the option should be displayed as mail header layout option.
	 */
	public boolean isMailHeaderLayout();

	/**
	 * This method returns TRUE if the option requires localized options for UserSettings pages.
	 *
	 * @return TRUE if the option requires localized options for UserSettings pages.
	 */
	public boolean isSubscriptionType();

	/**
	 * Returns a new validator object for this option. If withConfigInfo is given it defines the allowed attribute values.
	 * 
	 * @param withConfigInfo
	 *            If TRUE the attribute values allowed here can contain configuration settings.
	 * @return a new validator object for this option.
	 */
	public AttributeValidatorBase getValidator(boolean withConfigInfo);

	/**
	 * Returns the description key for this list option in resources used to generate data admin UI pages.
	 * 
	 * @return the description key for this list option in resources used to generate data admin UI pages.
	 */
	public String getAdminDescriptionResourceKey();

	/**
	 * Returns a enum set with the allowed control types for this list option.
	 * 
	 * @return a enum set with the allowed control types for this list option.
	 */
	public EnumSet<CustomizableControlType> getAllowedTypes();

	/**
	 * Returns the set of attributes that are relevant for the given allowed control type.
	 * 
	 * @return the set of attributes that are relevant for the given allowed control type.
	 */
	public HashSet<CustomizableControlStyleAttributeBase> getSupportedAttributes(CustomizableControlType controlTypeSetting);
}
