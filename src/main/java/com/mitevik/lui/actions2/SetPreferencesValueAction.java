/*
 * Ajax action that stores or deletes one entry in the session user's preferences. The request
 * fills key, name, value and type through the setters before execute runs. A null value deletes
 * the entry under that key and name. Otherwise the value string is parsed according to the type
 * and put. The OK response is written in every case that reaches the end, including an ENUM value
 * that was silently not stored.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.preferences.PreferencesUser.Entry;
import com.mitevik.lui.preferences.PreferencesUser.Key;

public class SetPreferencesValueAction
    extends LUIStruts2ActionBase
    {
    /**
     * Chooses how the value string is parsed before it is stored.
     */
    public enum Type { BOOLEAN, INTEGER, STRING, ENUM }

    private String mKey;
    private String mName;
    private String mValue;
    private Type mType;



    @Override
    public String execute()
        {
        return executeAjax(pResult ->
            {
            final PreferencesUser pp = PreferencesUser.getFromSession(mSession);

            // A missing value means delete, and the type is not consulted.
            if (mValue == null)
                {
                pp.deleteEntry(
                    Key.getByName(mKey),
                    Entry.make(mName));
                }
            else
                {
                // The type must be set whenever a value is sent, because switching on a null enum
                // throws NullPointerException.
                switch (mType)
                    {
                    case BOOLEAN:
                        {
                        // Any string other than "true" (ignoring case) stores false.
                        pp.put(
                            Key.getByName(mKey),
                            Entry.make(mName),
                            Boolean.valueOf(mValue));

                        break;
                        }

                    case INTEGER:
                        {
                        // A non-numeric value makes Integer.valueOf throw NumberFormatException.
                        pp.put(
                            Key.getByName(mKey),
                            Entry.make(mName),
                            Integer.valueOf(mValue));

                        break;
                        }

                    case ENUM:
                        {
                        // The value has the form <enum class name>.<constant name>
                        final int separatorIdx = mValue.lastIndexOf('.');
                        // Example: "com.x.Color.RED" splits into class "com.x.Color" and constant
                        // "RED". A value without a dot stores nothing.
                        if (separatorIdx > -1)
                            {
                            final String enumClassName = mValue.substring(0, separatorIdx);
                            final String enumName = mValue.substring(separatorIdx + 1);

                            try
                                {
                                // The false argument loads the class without initializing it. A
                                // nested enum must be named in binary form with '$'.
                                final Class<?> enumClass = Class.forName(
                                    enumClassName,
                                    false,
                                    SetPreferencesValueAction.class.getClassLoader());
                                if (enumClass.isEnum())
                                    {
                                    final Enum<?> enumValue = Util.safeValueOf(
                                        (Class) enumClass,
                                        enumName);
                                    // If the constant is unknown, or the class is missing or is
                                    // not an enum, nothing is stored and no error is reported.
                                    if (enumValue != null)
                                        {
                                        pp.put(Key.getByName(mKey), Entry.make(mName), enumValue);
                                        }
                                    } // if
                                } // try
                            catch (final ClassNotFoundException e)
                                {
                                } // catch
                            } // if
                        break;
                        }

                    case STRING:
                        {
                        pp.put(
                            Key.getByName(mKey),
                            Entry.make(mName),
                            mValue);

                        break;
                        }
                    }
                }

            // Written after every branch, so the caller cannot tell whether an ENUM value was
            // stored.
            pResult.writeOk();
            });
        }



    public void setKey(
        final String pKey)
        {
        mKey = pKey;
        }



    public void setName(
        final String pName)
        {
        mName = pName;
        }



    public void setValue(
        final String pValue)
        {
        mValue = pValue;
        }



    public void setType(
        final Type pType)
        {
        mType = pType;
        }
    }
