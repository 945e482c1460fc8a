/*
 * Collects the input errors for one pass of validation. An EnumSet of types answers contains and
 * isEmpty, and a TreeSet keeps the full errors sorted and deduplicated by their ordering. The
 * errors are then written out in sorted order as a new ActionErrors framed by header and footer,
 * appended to an existing ActionErrors, or added to an xwork action.
 */
package com.mitevik.hub.adminui;

import com.mitevik.lib.util.Util;
import com.opensymphony.xwork2.ActionSupport;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.TreeSet;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class UserDataInputErrors implements Serializable
{
	private static final long serialVersionUID = -966262922969011176L;
	
	
	private final EnumSet<UserDataInputError.Type> mErrorTypes = EnumSet.noneOf(UserDataInputError.Type.class);
	private final TreeSet<UserDataInputError> mInputErrors = new TreeSet<UserDataInputError>();

	
	public void add(UserDataInputError.Type type, String... mergeValues)
	{
		// The type is recorded even when an equal error is already in the set. So getErrorCount
		// counts distinct errors, while contains only looks at types.
		mErrorTypes.add(type);
		mInputErrors.add(new UserDataInputError(type, mergeValues));
	}

	public boolean isEmpty()
	{
		return mErrorTypes.isEmpty();
	}

	
	public boolean contains(UserDataInputError.Type type)
	{
		return mErrorTypes.contains(type);
	}

	
	public String getErrorTypes()
	{
		return Util.collectionToSeparatedList(mErrorTypes, ", ");
	}

	
	public int getErrorCount()
	{
		return mInputErrors.size();
	}

	
	/**
	 * Returns null, not an empty object, when nothing was added.
	 */
	public ActionErrors getActionErrors(String keyPrefix)
	{
		if(isEmpty())
			return null;

		ActionErrors result = new ActionErrors();
		result.add("header", new ActionError(keyPrefix + ".err.header"));
		for(UserDataInputError error: mInputErrors)
			error.addActionError(result, keyPrefix);
		result.add("footer", new ActionError(keyPrefix + ".err.footer"));
		return result;
	}


	/**
	 * Unlike getActionErrors, this adds no header or footer and works on an empty collection.
	 */
	public void addToErrors(ActionErrors result, String keyPrefix)
	{
		for(UserDataInputError error: mInputErrors)
			error.addActionError(result, keyPrefix);
	}


	public void addActionErrors(ActionSupport actionSupport, String keyPrefix)
	{
		if(isEmpty())
			return;

		for(UserDataInputError error: mInputErrors)
			error.addActionError(actionSupport, keyPrefix);
	}

}
