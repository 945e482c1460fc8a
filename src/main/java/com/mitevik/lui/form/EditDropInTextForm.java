/*
 * Form bean that holds the literal text of a text DropIn. Unlike the file and URL forms, it
 * extends EditDropInBaseForm directly and so carries no encoding. Validation runs only for
 * requests with an OK parameter. It merges the base-class errors with a missing-text error and,
 * when any error is present, adds text-specific header and footer messages.
 */
package com.mitevik.lui.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

/**
 * Form bean for TextDropIn editing.
 */
public class EditDropInTextForm extends EditDropInBaseForm
{
    public static final String     NAME    = "editDropInTextForm";

    /**
     * The text of the DropIn.
     * <p>
     * Initially this is set to the empty string.
     */
    private String mText = "";

    public EditDropInTextForm()
    {
    }

    public EditDropInTextForm( String strName, String strDescription, boolean bIsEnabled, String strHeader, String strFooter )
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
        // Forward key of the text variant, matching "file" and "url" in the sibling forms.
        return "text";
    }

    public String getmText()
    {
        return mText;
    }

    public void setmText( String mText )
    {
        this.mText = mText;
    }

    /**
     * Validates only when OK was pressed; a missing text is an error.
     */

    @Override
    public ActionErrors validate( ActionMapping mapping, HttpServletRequest request )
    {
        // Without an OK parameter validation is skipped, and Struts reads the null as no errors.
        if ( request.getParameter( "OK" ) == null )
            return null;

        ActionErrors errors = super.validate( mapping, request );
        if ( mText.length() == 0 )
        {
            if ( errors == null )
                errors = new ActionErrors();
            errors.add( "errors", new ActionError( "dropIns/textDropIn.err.noTextSupplied" ) );
            errors.add( "mText", new ActionError( "dropIns/textDropIn.err.fieldMarker" ) );
        }
        if ( errors != null )
        {
            // Header and footer are added whether the errors came from the base class or the text
            // check, so they appear only once per failed submit.
            errors.add( "header", new ActionError( "dropIns/textDropIn.err.header" ) );
            errors.add( "footer", new ActionError( "dropIns/textDropIn.err.footer" ) );
        }
        return errors;
    }

}
