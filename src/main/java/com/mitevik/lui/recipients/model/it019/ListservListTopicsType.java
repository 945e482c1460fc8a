/*
 * Defines the three topic-reading choices for a Listserv list as shared constant instances; the
 * private constructor stops other instances being made, so values compare by identity.
 * getTypeByName looks a value up through BaseType by its name, such as "allTopic".
 */
package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.util.BaseType;

public class ListservListTopicsType extends BaseType
{
	static final long serialVersionUID = 5778588788410612338L;
	public static final String SESSION_KEY = ListservListTopicsType.class.toString();

	public static final ListservListTopicsType NO_TOPICS		   = new ListservListTopicsType("noTopics");
	public static final ListservListTopicsType ALL_TOPIC	      = new ListservListTopicsType("allTopic");
	public static final ListservListTopicsType SPECIFIED_TOPICS = new ListservListTopicsType("specifiedTopics");

	private ListservListTopicsType(String pName)
	{
		super(pName);
	}

	public static ListservListTopicsType getTypeByName(String pName)
	{
		return (ListservListTopicsType)getTypeByName(ListservListTopicsType.class, pName);
	}
}
