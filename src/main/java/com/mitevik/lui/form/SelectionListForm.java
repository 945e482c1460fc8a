package com.mitevik.lui.form;

import com.mitevik.lui.model.it019.SelectionList;
import com.mitevik.lui.model.it019.SelectionListEntry;

/**
 * Form providing edit capabilities for the entries of a selection list, using an edit buffer.
 */
public class SelectionListForm
{
    private SelectionListProvider mSelectionListProvider;

    /**
     * @param aSelectionListProvider supplies the selection list to edit
     */
    public SelectionListForm(SelectionListProvider aSelectionListProvider)
    {
        mSelectionListProvider = aSelectionListProvider;
    }

    /**
     * go through to the selection list entries
     *
     * @return
     */
    public boolean isChanged()
    {
        // The changed flag lives on the entries, not on this form.
        return getmSelectionList().getValues().isChanged();
    }

    /**
     * go through to the selection list entries
     *
     * @param aChanged
     */
    public void setChanged(boolean aChanged)
    {
       getmSelectionList().getValues().setChanged(aChanged);
    }

    /**
     * select the first entry and reset the edit buffer from the list
     */
    public void reset()
    {
        // The index is moved before the edit buffer is reset.
        setmCurrentEntryIndex(0);
        initCurrentEntryFromList();
    }

    public SelectionList getmSelectionList()
    {
        return mSelectionListProvider.getmSelectionList();
    }

    /**
     * Adds the given entry to the list (as a new entry).
     *
     * @throws SelectionList.TooManySelectionListEntriesException if there are too many selection list entries
     */
    public void addNewEntry(SelectionListEntry aNewEntry) throws SelectionList.TooManySelectionListEntriesException
    {
        // Unsaved edits to the current entry are discarded before the new entry is added.
        initCurrentEntryFromList();
        SelectionList.Entries entries = getmSelectionList().getValues();

        // A list at exactly the maximum size counts as full.
        if (entries.size() >= getmSelectionList().getMaxSelectionListSize())
        {
            throw new SelectionList.TooManySelectionListEntriesException();
        }
        entries.addElementForEdit(aNewEntry);
    }

    /**
     * Adds the current entry to the list by replacing in the list.
     *
     * @throws SelectionList.TooManySelectionListEntriesException if there are too many selection list entries
     * @throws SelectionList.AmbiguousSelectionListEntryException
     */
    public void saveCurrentEntryInList() throws SelectionList.TooManySelectionListEntriesException,
                                        SelectionList.AmbiguousSelectionListEntryException
    {
        SelectionList.Entries entries = getmSelectionList().getValues();

        // Defensive check: the index of the current entry must be less than the max size.
        if (getmCurrentEntryIndex() >= getmSelectionList().getMaxSelectionListSize())
        {
            throw new SelectionList.TooManySelectionListEntriesException();
        }

        // Ambiguity is checked before applying, so a rejected entry leaves the list unchanged.
        entries.checkIfEntryIsAmbiguous(entries.getmEditBuffer(), entries.getmListEditIndex());

        entries.applyEditBuffer();
    }

    /**
     * Initializes the entry to be edited by updating the edit buffer to be the initial state of the current entry.
     */
    public void initCurrentEntryFromList()
    {
        getmSelectionList().getValues().resetEditBuffer();
    }

    /**
     * Deletes the current entry.
     */
    public void deleteCurrentEntry()
    {
        getmSelectionList().getValues().deleteCurrentEntry();
    }

    /**
     * Moves the current entry up or down.
     */
    public void moveCurrentEntry(boolean aUpOtherwiseDown)
    {
        // The entries take the opposite sense, so the flag is inverted.
        getmSelectionList().getValues().moveCurrentEntry(!aUpOtherwiseDown);
    }

    /**
     * @return the current index
     */
    public int getmCurrentEntryIndex()
    {
        return getmSelectionList().getValues().getmListEditIndex();
    }

    /**
     * @param aIndex the index value to set
     */
    public void setmCurrentEntryIndex(int aIndex)
    {
        getmSelectionList().getValues().setmListEditIndex(aIndex);
    }

    /**
     * @return current entry - from edit buffer
     */
    public SelectionListEntry getmCurrentEntry()
    {
        // This is the edit buffer, not the list element. Its edits reach the list only through
        // saveCurrentEntryInList.
        return getmSelectionList().getValues().getmEditBuffer();
    }
}
