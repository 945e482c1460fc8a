/*
 * Collects, for one named JDBC plugin parameter, its label key, its password flag and, if it has
 * any, its select options, mapping each option value to display text resolved through the given
 * resource bundle.
 */
package com.mitevik.lui.model;

import com.mitevik.lui.db.plugin.JDBCPluginParameters;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.ResourceBundle;

public class JDBCPluginParameterInfo
{

    private String mParameterName;
    private String mParameterLabelKey;
    private boolean mPassword;
    /**
     * Null when the parameter has no select options; otherwise it keeps the options in the order
     * the iterator returned them.
     */
    private LinkedHashMap<String, String>   mValueList;


    public JDBCPluginParameterInfo(String iName, JDBCPluginParameters iJDBCPluginParameters, ResourceBundle iResources)
    {
        mParameterName = iName;
        mParameterLabelKey = iJDBCPluginParameters.getParameterLabelKey(iName);
        mPassword = iJDBCPluginParameters.isPasswordValue(iName);

        Iterator    lOptions;
        lOptions = iJDBCPluginParameters.getParameterSelectOptions(iName);
        if (lOptions != null) {
            mValueList = new LinkedHashMap<String, String>();
            while (lOptions.hasNext()) {
                JDBCPluginParameters.SelectOption lOption;

                lOption = (JDBCPluginParameters.SelectOption) lOptions.next();
                // For a repeated option value, the later display text wins while the entry keeps
                // its first position.
                mValueList.put(lOption.mValue, lOption.getDisplayText(iResources));
            }
        }
    }

    public String getParameterName()
    {
        return mParameterName;
    }

    public String getParameterLabelKey()
    {
        return mParameterLabelKey;
    }

    public boolean isPassword()
    {
        return mPassword;
    }

    public LinkedHashMap<String, String> getValueList()
    {
        return mValueList;
    }

}
