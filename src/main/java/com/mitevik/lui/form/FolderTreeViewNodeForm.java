/*
 * Form bean holding a folder name that the page may change, plus a forward name fixed at
 * construction.
 */
package com.mitevik.lui.form;

import org.apache.struts.action.ActionForm;

public class FolderTreeViewNodeForm extends ActionForm
{
    public static final String NAME = "folderTreeViewNodeForm";

    private final String mReturnForward;
    private String mFolderName;

    /**
     * The return forward is final, so it must be supplied here; only the folder name has a setter.
     */
    public FolderTreeViewNodeForm(String folderName, String returnForward)
    {
        mFolderName = folderName;
        mReturnForward = returnForward;
    }

    public String getmReturnForward()
    {
        return mReturnForward;
    }

    public String getmFolderName()
    {
        return mFolderName;
    }

    public void setmFolderName( String folderName )
    {
        mFolderName = folderName;
    }
}
