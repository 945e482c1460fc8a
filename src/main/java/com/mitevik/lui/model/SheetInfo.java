/*
 * Holds a sheet's index, its name and optional preview rows. A null preview marks the sheet as
 * empty. Preview rows are handed out as a new vector of cloned rows, either all of them or at most
 * the first ten.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.struts.VectorBean;

import java.util.Vector;

public class SheetInfo
{
    private int mIndex;
    private String mName;
    private Vector<VectorBean<String>> mPreview;

    
    public SheetInfo(
        int index, 
        String name,
        Vector<VectorBean<String>> preview
        )
    {
        mIndex = index;
        mName = name;
        mPreview = preview;
    }

    
    public SheetInfo(SheetInfo copy)
    {
        // An empty source has a null preview, so the copy is empty as well.
        this(copy.getIndex(), copy.getName(), copy.getPreview(true)); // copy with cloned preview rows
    }
    
    
    public int getIndex()
    {
        return mIndex;
    }

    
    public String getName()
    {
        return mName;
    }

    
    public Vector<VectorBean<String>> getPreview(boolean getAll)
    {
        if(this.isEmpty())
        {
            return null;
        }
        
        int previewSize;
        
        if(getAll)
        {
            previewSize = mPreview.size();
        }
        else
        {
            // For example, 25 stored rows yield 10 and 4 stored rows yield 4.
            previewSize = Math.min(10, mPreview.size());
        }

        final Vector<VectorBean<String>> retval = new Vector<VectorBean<String>>();
        for (int i = 0; i < previewSize; i++)
        {
            // Each row is cloned, so edits to a returned row do not reach mPreview.
            retval.add((VectorBean<String>) mPreview.get(i).clone());
        }

        return retval;
    }
    
    
    public boolean isEmpty()
    {
        return (mPreview == null);
    }

}
