package com.mitevik.setup.common.validation;

/**
 * Wrapper for other validators, possibly disabled if the data to be validated is optional. If validation
 * is not active, isValid will always be true. Otherwise, the result of the wrapped validator will be returned.
 *
 */
public class OptionalValidatorWrapper implements FieldInputValidator
{
	private FieldInputValidator mWrappedValidator;
	private boolean mWrappedValidatorEnabled;

	public OptionalValidatorWrapper(final FieldInputValidator wrappedValidator, final boolean wrappedValidatorEnabled)
	{
		mWrappedValidator = wrappedValidator;
		mWrappedValidatorEnabled = wrappedValidatorEnabled;
	}

	/* (non-Javadoc)
	 * @see com.mitevik.setup.common.validation.FieldInputValidator#isValid()
	 */
	public boolean isValid()
	{
		// The wrapped validator is not called while validation is disabled, so its result matters
		// only once it is enabled.
		return !mWrappedValidatorEnabled || mWrappedValidator.isValid();
	}

	/**
	 * This does not re-run validation by itself. The page result changes on the next key release
	 * handled by PageInputValidator.
	 */
	public void setEnabled(final boolean wrappedValidatorEnabled)
	{
		mWrappedValidatorEnabled = wrappedValidatorEnabled;
	}
}
