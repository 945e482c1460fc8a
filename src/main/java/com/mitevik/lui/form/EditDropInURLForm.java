/*
 * Form bean that holds the URL of a URL DropIn, with the encoding inherited from
 * EditDropInEncodingAwareForm. That base resets the encoding to its default before saving if
 * advanced options are off. Validation runs only for requests with an OK parameter. It joins
 * base-class errors with a missing-URL error and adds URL-specific header and footer messages when
 * any error exists.
 */
package com.mitevik.lui.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

/**
 * Form bean for URLDropIn editing.
 */
public class EditDropInURLForm extends EditDropInEncodingAwareForm
{
    public static final String     NAME    = "editDropInURLForm";

    /**
     * The URL of the DropIn.
     * <p>
     * Initially this is set to the empty string.
     */
    private String mURL = "";

    public EditDropInURLForm()
    {
    }

    public EditDropInURLForm( String strName, String strDescription, boolean bIsEnabled, String strHeader, String strFooter )
    {
        super( strName, strDescription, bIsEnabled, strHeader, strFooter );
    }

    @Override
    public String getFormName()
    {
        return NAME;
    }

    @Override
    public String getForward()
    {
        // Forward key of the URL variant, alongside "file" and "text".
        return "url";
    }

    public String getmURL()
    {
        return mURL;
    }

    public void setmURL( String mURL )
    {
        this.mURL = mURL;
    }

    /**
     * Validates only when OK was pressed; a missing URL is an error.
     */

    @Override
    public ActionErrors validate( ActionMapping mapping, HttpServletRequest request )
    {
        if ( request.getParameter( "OK" ) == null )
            return null;

        ActionErrors errors = super.validate( mapping, request );
        // Example: an empty URL with no base errors yields the noURLSupplied message, the mURL
        // field marker, then header and footer.
        if ( mURL.length() == 0 )
        {
            if ( errors == null )
                errors = new ActionErrors();
            errors.add( "errors", new ActionError( "dropIns/urlDropIn.err.noURLSupplied" ) );
            errors.add( "mURL", new ActionError( "dropIns/urlDropIn.err.fieldMarker" ) );
        }
        if ( errors != null )
        {
            errors.add( "header", new ActionError( "dropIns/urlDropIn.err.header" ) );
            errors.add( "footer", new ActionError( "dropIns/urlDropIn.err.footer" ) );
        }
        return errors;
    }

}
