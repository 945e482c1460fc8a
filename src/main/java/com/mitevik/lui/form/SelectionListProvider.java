package com.mitevik.lui.form;

import com.mitevik.lui.model.it019.SelectionList;

/**
 * Allows an object to be used as backing form for a page with a selection list.
 *
 */
public interface SelectionListProvider
{
    /**
     * Called on every SelectionListForm access; the list is never cached.
     */
    public SelectionList getmSelectionList();
}
