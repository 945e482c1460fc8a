/*
 * Struts form bean carrying a token, an uploaded file and an encoding name for an externally
 * triggered action; it only stores the values it is given.
 */
package com.mitevik.lui.form;

import org.apache.struts.action.ActionForm;
import org.apache.struts.upload.FormFile;

public class ExternallyTriggeredActionForm extends ActionForm
{
    public static final String NAME = "externallyTriggeredActionForm";

    private String             mToken;
    private FormFile           mData;
    private String             mEncoding;

    public String getToken()
    {
        return mToken;
    }

    public void setToken( String token )
    {
    	// Leading and trailing whitespace is removed from the token; null stays null.
    	this.mToken = token != null ? token.trim() : token;
    }

    public FormFile getData()
    {
        return mData;
    }

    public void setData( FormFile data )
    {
        mData = data;
    }

    public String getEncoding()
    {
        return mEncoding;
    }

    public void setEncoding( String encoding )
    {
        this.mEncoding = encoding;
    }
}
