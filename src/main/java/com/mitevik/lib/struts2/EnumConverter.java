/*
 * Struts type converter between request strings and enum constants of the target type.
 */
package com.mitevik.lib.struts2;

import java.util.Map;

import org.apache.struts2.util.StrutsTypeConverter;

/**
 * Converter for enum types.
 */
@SuppressWarnings("unused, unchecked")
public class EnumConverter extends StrutsTypeConverter {
    @Override
    public Object convertFromString(Map context, String[] values, Class toClass) {
		// Only values[0] is used; an unknown name makes Enum.valueOf throw
		// IllegalArgumentException.
		return Enum.valueOf(toClass, values[0]);
    }

    @Override
    public String convertToString(Map context, Object o) {
        return o == null ? null : o.toString();
    }
}
