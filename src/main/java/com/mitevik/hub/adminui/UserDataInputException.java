/*
 * A checked exception carrying a collection of input errors. Its message is the list of type
 * names, and its methods hand the errors to the collection's output methods.
 */
package com.mitevik.hub.adminui;

import com.opensymphony.xwork2.ActionSupport;

import org.apache.struts.action.ActionErrors;

public class UserDataInputException extends Exception
{
	private static final long serialVersionUID = -3475589452718930014L;
	
	
	private final UserDataInputErrors mErrors;


	public UserDataInputException(UserDataInputErrors errors)
	{
		super(errors.getErrorTypes());
		mErrors = errors;
	}


	/**
	 * A shortcut for a single error, whose message is just that type's name.
	 */
	public UserDataInputException(UserDataInputError.Type type, String... mergeValues)
	{
		super(type.toString());
		mErrors = new UserDataInputErrors();
		mErrors.add(type, mergeValues);
	}


	public boolean containsError(UserDataInputError.Type type)
	{
		return mErrors.contains(type);
	}

	
	public ActionErrors getActionErrors(String keyPrefix)
	{
		return mErrors.getActionErrors(keyPrefix);
	}


	public void addActionErrors(ActionSupport actionSupport, String keyPrefix)
	{
		mErrors.addActionErrors(actionSupport, keyPrefix);
	}


	public void addToErrors(ActionErrors result, String keyPrefix)
	{
		mErrors.addToErrors(result, keyPrefix);
	}
}
