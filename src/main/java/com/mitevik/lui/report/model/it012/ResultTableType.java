/*
 * Defines three named BaseType constants for result tables: without data, without profile and with
 * profile.
 */
package com.mitevik.lui.report.model.it012;

import com.mitevik.lib.util.BaseType;

public class ResultTableType extends BaseType
{
	static final long serialVersionUID=3554151363923547655L;

	public ResultTableType(String aName)
	{
		super(aName);
	}

	/**
	 * Looks up the registered instance by name and casts it to this class.
	 */
	public static ResultTableType getTypeByName(String aName)
	{
		return (ResultTableType)getTypeByName(ResultTableType.class,aName);
	}

	public static final ResultTableType RESULT_WITHOUT_DATA=new ResultTableType("withoutData");
	public static final ResultTableType RESULT_WITHOUT_PROFILE=new ResultTableType("withoutProfile");  
	public static final ResultTableType RESULT_WITH_PROFILE=new ResultTableType("withProfile");  
}
