/*
 * Base for serializable named constants: each instance carries a name, which is also its toString
 * value. After deserialization, readResolve searches the static fields of the instance's runtime
 * class for a constant with the same name and returns it instead, so the shared constant replaces
 * the freshly read copy.
 */
package com.mitevik.lib.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.lang.reflect.Field;

public abstract class BaseType implements Serializable
{
    private static final long serialVersionUID = -7013035742860639486L;

    protected String mName;

    protected BaseType(@NotNull String name)
    {
        mName = name;
    }

    @NotNull
    @Override
    public String toString()
    {
        return mName;
    }

    protected Object readResolve()
    {
        // getClass is the runtime subclass, so only that class's own declared fields are scanned;
        // with no match the deserialized copy is kept.
        BaseType baseType = getTypeByName(getClass(), mName);
        if (baseType != null)
        {
            return baseType;
        }
        else
        {
            return this;
        }
    }

    @Nullable
    protected static BaseType getTypeByName(@NotNull Class<?> clazz, @Nullable String typeName)
    {
        if (typeName != null)
        {
            try
            {
                Field[] fields = clazz.getDeclaredFields();

                for (Field field : fields)
                {
                    if (field.getType().isAssignableFrom(clazz))
                    {
                        BaseType enumType = (BaseType)field.get(null);
                        if (enumType.mName.equals(typeName))
                        {
                            return enumType;
                        }
                    }
                }
            }
            catch (IllegalAccessException e)
            {
                // field is not accessible
            }
        }
        return null;
    }
}
