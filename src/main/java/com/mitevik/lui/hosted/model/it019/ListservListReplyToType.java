/*
 * Defines a fixed set of reply-to choices registered by name through BaseType and found again with
 * getTypeByName. getReplyToValuesForListHeader builds the header values, first the reply target
 * and then Ignore or Respect.
 */
package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.util.BaseType;

import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

public class ListservListReplyToType extends BaseType
{
	static final long serialVersionUID = -2637502244798425286L;
	public static final ListservListReplyToType LIST = new ListservListReplyToType("LIST", "List");
	public static final ListservListReplyToType SENDER = new ListservListReplyToType("SENDER", "Sender");
	public static final ListservListReplyToType BOTH = new ListservListReplyToType("BOTH", "Both");
	public static final ListservListReplyToType OWNER = new ListservListReplyToType("OWNER", null);

	public static final ListservListReplyToType SPECIFIC_EMAIL = new ListservListReplyToType("SPECIFIC_EMAIL", null);	

	/**
	 * Header text for LIST, SENDER and BOTH, and null for OWNER and SPECIFIC_EMAIL, whose targets
	 * come from the method arguments instead; being transient, it is left out of serialization.
	 */
	private final transient String mValueForHeader;
	
    private ListservListReplyToType(final String aName, final String someValueForHeader)
	{
		super(aName);
		mValueForHeader = someValueForHeader;
	}

	public static ListservListReplyToType getTypeByName(final String aName)
	{
		return (ListservListReplyToType) BaseType.getTypeByName(ListservListReplyToType.class, aName);
	}

	/**
	 * For OWNER the first address of the owner list is used, for SPECIFIC_EMAIL the given address.
	 */
	public synchronized Iterator<String> getReplyToValuesForListHeader(final String ownerEmailList, final String specificEmail, final boolean shouldIgnoreReplies)
	{
		final Vector<String> replyToValues = new Vector<String>();
		if (this == OWNER)
		{
			// Owners are split on commas and spaces, so "a@x, b@y" yields a@x; an empty or
			// separator-only string makes nextToken throw NoSuchElementException.
			final StringTokenizer st = new StringTokenizer(ownerEmailList, ", ");
			replyToValues.add(st.nextToken());
		}
		else if (this == SPECIFIC_EMAIL)
		{
			replyToValues.add(specificEmail);
		}	
		else
		{
			replyToValues.add(mValueForHeader);
		}
		// Always added last, so the iterator yields exactly two strings, for example "List" then
		// "Respect" for LIST when replies are not ignored.
		replyToValues.add (shouldIgnoreReplies ? "Ignore" : "Respect");
		return replyToValues.iterator();
	}
}
