/*
 * Defines four shared named constants for kinds of input validation, each built through the
 * BaseType name constructor. getTypeByName resolves a name back to an instance by calling the
 * inherited lookup with this class and casting the result.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.util.BaseType;

public class UserParameterInputValidationType
extends BaseType
{
	static final long serialVersionUID = -4138291405990843952L;
	public static final UserParameterInputValidationType FREE = new UserParameterInputValidationType("free");
	public static final UserParameterInputValidationType INTEGER_VALIDATION = new UserParameterInputValidationType("integer");
	public static final UserParameterInputValidationType FLOATING_POINT_VALIDATION = new UserParameterInputValidationType("float");
	public static final UserParameterInputValidationType DATETIME_VALIDATION = new UserParameterInputValidationType("dateTime");

    public UserParameterInputValidationType(final String pName)
    {
        super(pName);
    }

    public static UserParameterInputValidationType getTypeByName(final String pName)
    {
        return (UserParameterInputValidationType) (getTypeByName(UserParameterInputValidationType.class, pName));
    }
}
