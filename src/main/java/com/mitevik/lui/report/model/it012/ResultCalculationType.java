/*
 * A closed set of result calculation types, each a singleton BaseType built from a string value.
 * The private constructor prevents other instances, and getTypeByName turns a stored name back
 * into its constant through BaseType's lookup by class.
 */
package com.mitevik.lui.report.model.it012;

import com.mitevik.lib.util.BaseType;

/**
 * Result calculation types
 */
public class ResultCalculationType extends BaseType {
	static final long serialVersionUID = -6613586444521641617L;

	public final static ResultCalculationType TOTAL = new ResultCalculationType("total");

	public final static ResultCalculationType PERCENTAGE_OF_SENT = new ResultCalculationType("percentage_sent");

	public final static ResultCalculationType PERCENTAGE_OF_UNBOUNCED = new ResultCalculationType("percentage_unbounced");

	private ResultCalculationType(String fieldValue) {
		super(fieldValue);
	}

	public static ResultCalculationType getTypeByName(String name) {
		return (ResultCalculationType)getTypeByName(ResultCalculationType.class, name);
	}
}
