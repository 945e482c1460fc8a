/*
 * Named constants, NONE, FREE, SINGLE and LIST, for how a user's job ID prefix is chosen, each
 * built through BaseType with its name. getTypeByName looks a constant up by name. The private
 * constructor keeps these four the only instances this class creates.
 */
package com.mitevik.lui.model.it019;

import com.mitevik.lib.util.BaseType;

public class JobIDPrefixType extends BaseType {
	static final long serialVersionUID = -4046233484526518162L;
	public static final JobIDPrefixType NONE = new JobIDPrefixType("none");
	public static final JobIDPrefixType FREE = new JobIDPrefixType("free");
	public static final JobIDPrefixType SINGLE = new JobIDPrefixType("single");
	public static final JobIDPrefixType LIST = new JobIDPrefixType("list");
	
	private JobIDPrefixType(String name) {
		super(name);
	}

	public static JobIDPrefixType getTypeByName(String typeName) {
		return (JobIDPrefixType)BaseType.getTypeByName(JobIDPrefixType.class,typeName);
	}
	

}
