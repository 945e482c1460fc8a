package com.mitevik.lui.form;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.struts.action.ActionForm;
import org.apache.struts.upload.FormFile;

/**
 * File upload form.<br>
 * Holds one or more uploaded files by index. A single upload uses index 0;
 * {@link #getUploadedFileIndexes()} gives access to all uploaded files.
 */
public class FileUploadForm extends ActionForm
{
    public static final String NAME = "fileUploadForm";

    /**
     * Hashtable rejects null keys and values, so storing a null file throws NullPointerException
     * rather than clearing the slot.
     */
    private Hashtable<Integer, FormFile> mUploadedFiles = new Hashtable<Integer, FormFile>();

    /**
     * The encoding of the uploaded files.
     */
    private String mEncoding = "iso-8859-1";

    public FileUploadForm()
    {
    }

    /**
     * Returns the form itself, so a page can reach it under the property name mUploadForm.
     */
    public FileUploadForm getmUploadForm()
    {
        return this;
    }

    /**
     * @return the {@link FormFile} in the first slot
     */
    public FormFile getmUploadedFile()
    {
        return getmMultiFile( 0 );
    }

    /**
     * @param file
     *            to be set in the first slot.
     */
    public void setmUploadedFile( FormFile file )
    {
        setmMultiFile( 0, file );
    }

    /**
     * @param index
     *            the index
     *
     * @return the FormFile corresponding to this index or null
     */
    public FormFile getmMultiFile( int index )
    {
        return mUploadedFiles.get( index );
    }

    /**
     * @param index
     *            Index of the uploaded file.
     *
     * @param file
     *            the FormFile to be stored
     *
     */
    public void setmMultiFile( int index, FormFile file )
    {
        mUploadedFiles.put( index, file );
    }

    /**
     * @return the indexes of the uploaded files
     */
    public Iterator<Integer> getUploadedFileIndexes()
    {
        // Hashtable key order is not index order; sort the indexes if the order of files matters.
        return mUploadedFiles.keySet().iterator();
    }

    /**
     * Destroys all uploaded files and forgets them.
     */
    public void destroyAllUploadedFiles()
    {
        // Each file is destroyed before the map is cleared, so its upload data is released and not
        // merely forgotten.
        for ( FormFile file : mUploadedFiles.values() )
        {
            file.destroy();
        }
        mUploadedFiles.clear();
    }

    public String getmEncoding()
    {
        return mEncoding;
    }

    public void setmEncoding( String mEncoding )
    {
        this.mEncoding = mEncoding;
    }

    /**
     * It is NOT allowed to serialize an ActionForm. They are not safe for
     * version changes.
     *
     * @param stream
     *            the stream
     * @throws IOException
     *             always
     */
    private void writeObject( ObjectOutputStream stream ) throws IOException
    {
        throw new NotSerializableException( "Do not serialize an ActionForm bean! (Not save for versioning.)" );
    }
}
