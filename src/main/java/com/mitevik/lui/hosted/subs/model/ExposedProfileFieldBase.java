package com.mitevik.lui.hosted.subs.model;

/**
 * A profile field exposed as a customizable control. Each getValidator call returns a new
 * validator, so state set on one is not shared. The password-related flags stay separate:
 * isLoginPassword, isSubscribePassword and isPasswordConfirmation each mark one role, and
 * isPassword combines them.
 */
public interface ExposedProfileFieldBase
{
	/**
	 * Returns a new validator object for this profile field.
	 * 
	 * @return a new validator object for this profile field.
	 */
	public AttributeValidatorBase getValidator();

	/**
	 * Returns TRUE if the field should be displayed as enablement-status profile field.
	 * 
	 * @return TRUE if the field should be displayed as enablement-status profile field.
	 */
	public boolean isSubscriptionStatus();

	/**
	 * Returns TRUE if the field should be displayed as subscribe address profile field.
	 * 
	 * @return TRUE if the field should be displayed as subscribe address profile field.
	 */
	public boolean isSubscribeAddress();

	/**
	 * Returns TRUE if the field is a full recipient name field (created from firstname and lastname).
	 * 
	 * @return TRUE if the field is a full recipient name field (created from firstname and lastname).
	 */
	public boolean isFullName();

	/**
	 * Returns TRUE if the field should be displayed as login email address profile field.
	 * 
	 * @return TRUE if the field should be displayed as login email address profile field.
	 */
	public boolean isLoginAddress();

	/**
	 * Returns TRUE if the field should be displayed as login password profile field.
	 * 
	 * @return TRUE if the field should be displayed as login password profile field.
	 */
	public boolean isLoginPassword();

	/**
	 * Returns TRUE if the field should be displayed as subscribe password profile field.
	 * 
	 * @return TRUE if the field should be displayed as subscribe password profile field.
	 */
	public boolean isSubscribePassword();

	/**
	 * Returns TRUE if the field should be displayed as confirmation of password or clear password profile field.
	 * 
	 * @return TRUE if the field should be displayed as confirmation of password or clear password profile field.
	 */
	public boolean isPasswordConfirmation();

	/**
	 * Returns the description key for this profile field in resources used to generate data admin UI pages.
	 * 
	 * @return the description key for this profile field in resources used to generate data admin UI pages.
	 */
	public String getAdminDescriptionResourceKey();

	/**
	 * Returns TRUE if the field is either one of the original password fields (login, subscribe) or the confirmation password field (which is internal).
	 * 
	 * @return TRUE if the field is either one of the original password fields (login, subscribe) or the confirmation password field (which is internal).
	 */
	public default boolean isPassword()
	{
		// True if any one of the three password flags is set. Implementers set those flags rather
		// than this method.
		return isLoginPassword() || isSubscribePassword() || isPasswordConfirmation();
	}
}
