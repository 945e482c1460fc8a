/*
 * Holds the classic lists the session's user may import and the names of the lists ticked for
 * import. The constructor fetches the User from the session, asks it for the importable lists and
 * preselects every one of them by name. The form then replaces that selection through
 * setSelectedLists, and getListsSelectedForImport keeps only the available lists whose names are
 * still selected.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZListservListNameAndTitle;

import java.util.ResourceBundle;
import java.util.TreeSet;

import javax.servlet.http.HttpSession;

public class SelectListservListsForConversionViewData
    extends Struts2ViewData
    {
    public static final String SESSION_KEY = SelectListservListsForConversionViewData.class.getSimpleName()+".sessionKey";

    private final TreeSet<ZListservListNameAndTitle> mListsAvailableForImport;
    private String[] mSelectedLists;



    public SelectListservListsForConversionViewData(
        final ResourceBundle pBundle,
        final HttpSession pSession)
        throws InvalidUsageException, InternalServerException
        {
        super(pBundle);

        // If the user has no importable lists this is null, and the selection below stays null
        // too.
        mListsAvailableForImport = (
            (User) LUIMain.getFromSessionSafely(pSession, User.SESSION_KEY))
                .getClassicListsAvailableForImport(pSession);

        if (mListsAvailableForImport != null)
        {
            // Every available list starts selected, so an untouched form imports all of them.
            mSelectedLists = new String[mListsAvailableForImport.size()];

            int i = 0;
            for (ZListservListNameAndTitle list : mListsAvailableForImport)
            {
            mSelectedLists[i++] = list.mName;
            } // for
        } // if
        }



    public TreeSet<ZListservListNameAndTitle> getListsAvailableForImport()
        {
        return mListsAvailableForImport;
        }



    public String[] getSelectedLists()
        {
        return mSelectedLists;
        }



    public void setSelectedLists(
        final String[] pSelectedLists)
        {
        mSelectedLists = pSelectedLists;
        }



    /**
     * Matches by name only, with a linear scan over the selected names.
     */
    public boolean isListSelected(
        final ZListservListNameAndTitle pList)
        {
        if (mSelectedLists != null)
            {
            for (String list : mSelectedLists)
                {
                if (pList.mName.equals(list))
                    {
                    return true;
                    }
                }
            }

        return false;
        }



    /**
     * Example: available {a, b, c} and selected ["c", "x"] give {c}, because "x" names no
     * available list. The result is a new set.
     */
    public TreeSet<ZListservListNameAndTitle> getListsSelectedForImport()
        {
        final TreeSet<ZListservListNameAndTitle> r = new TreeSet<ZListservListNameAndTitle>();

        // With no selection at all, the result is an empty set.
        if (mSelectedLists != null)
            {
            for (ZListservListNameAndTitle list : mListsAvailableForImport)
                {
                if (isListSelected(list))
                    {
                    r.add(list);
                    }
                }
            }

        return r;
        }
    }
