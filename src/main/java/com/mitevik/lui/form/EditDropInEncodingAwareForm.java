package com.mitevik.lui.form;

/**
 * Base class for DropIn forms which have an encoding property.
 */
public abstract class EditDropInEncodingAwareForm extends EditDropInBaseForm
{
    /**
     * The encoding of the DropIn content.
     * <p>
     * Defaults to "ISO-8859-1".
     */
    private String mEncoding = "ISO-8859-1";

    protected EditDropInEncodingAwareForm()
    {
    }

    protected EditDropInEncodingAwareForm( String strSymName, String strDescription, boolean bIsEnabled, String strHeader, String strFooter )
    {
        super( strSymName, strDescription, bIsEnabled, strHeader, strFooter );
    }

    public String getmEncoding()
    {
        return mEncoding;
    }

    public void setmEncoding( String mEncoding )
    {
        this.mEncoding = mEncoding;
    }

    @Override
    public void doAfterModelToBean()
    {
        // The base step runs first, and this method only ever switches advanced options on, never
        // off, so a flag the base already set is kept.
        super.doAfterModelToBean();

        // a non-default encoding is an advanced option, so show those
        if(!"ISO-8859-1".equals(mEncoding)) mAdvancedOptionsEnabled_Page = true;
    }

    @Override
    public void doBeforeBeanToModel()
    {
        // without advanced options the encoding falls back to the default
        if(!mAdvancedOptionsEnabled_Page)
        {
            // Any encoding entered while advanced options are off is dropped, so the stored value
            // stays the default.
            mEncoding = "ISO-8859-1";
        }
    }
}
