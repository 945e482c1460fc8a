/*
 * Form bean that holds the filename of a file DropIn, adding it to the name, description, header,
 * footer and encoding state kept by its base classes. Validation runs only when the request
 * carries an OK parameter. It then combines the base-class errors with a missing-filename error
 * and, whenever any error is present, adds file-specific header and footer messages.
 */
package com.mitevik.lui.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

/**
 * Form bean for FileDropIn editing.
 */
public class EditDropInFileForm extends EditDropInEncodingAwareForm
{
    public static final String     NAME    = "editDropInFileForm";

    /**
     * The filename of the DropIn.
     * <p>
     * Initially this is set to the empty string.
     */
    private String mFile = "";

    public EditDropInFileForm()
    {
    }

    public EditDropInFileForm( String strName, String strDescription, boolean bIsEnabled, String strHeader, String strFooter )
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
        // Forward key of the file variant; the text and URL forms return "text" and "url".
        return "file";
    }

    public String getmFile()
    {
        return mFile;
    }

    public void setmFile( String mFile )
    {
        this.mFile = mFile;
    }

    /**
     * Validates only when OK was pressed; a missing filename is an error.
     */

    @Override
    public ActionErrors validate( ActionMapping mapping, HttpServletRequest request )
    {
        // Without an OK parameter nothing is checked, and Struts treats the null result as no
        // errors.
        if ( request.getParameter( "OK" ) == null )
            return null;

        ActionErrors errors = super.validate( mapping, request );
        // Only an empty filename fails here; whitespace alone passes.
        if ( mFile.length() == 0 )
        {
            if ( errors == null )
                errors = new ActionErrors();
            errors.add( "errors", new ActionError( "dropIns/fileDropIn.err.noFilenameSupplied" ) );
            errors.add( "mFile", new ActionError( "dropIns/fileDropIn.err.fieldMarker" ) );
        }
        if ( errors != null )
        {
            // Example: the base returns null and the filename is empty, giving two entries plus
            // header and footer, four in all; with a filename and no base errors, null is
            // returned.
            errors.add( "header", new ActionError( "dropIns/fileDropIn.err.header" ) );
            errors.add( "footer", new ActionError( "dropIns/fileDropIn.err.footer" ) );
        }
        return errors;
    }

}
