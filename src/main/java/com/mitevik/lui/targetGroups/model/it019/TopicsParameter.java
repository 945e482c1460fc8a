/*
 * Abstract multi-value user parameter whose values are chosen from a selection list of topics. It
 * keeps its own SelectionList instance and serves list entries from it as a ListEntryProvider. An
 * empty replacement value is rejected during validation, and subclasses report which topics are
 * selected.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.it019.ListEntry;
import com.mitevik.lui.model.it019.ListEntryProvider;
import com.mitevik.lui.model.it019.SelectionList;
import com.mitevik.lui.model.it019.SelectionListEntry;

import java.util.Iterator;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public abstract class TopicsParameter
    extends UserParameter
    implements ListEntryProvider
{
    static final long serialVersionUID = -2641554193389874501L;

    //= Instance variables =====================================================

    protected SelectionList mSelectionList;

    //= Lifecycle ==============================================================

    protected TopicsParameter(TopicsParameter other)
    {
        // The copy constructor passes the other parameter's name, label, description and list
        // through the main constructor, so the list is again wrapped in a new SelectionList.
        this(other.getmName(),
             other.getmLabel(),
             other.getmDescription(),
             other.getmSelectionList());
    }

    protected TopicsParameter(
        String name,
        String label,
        String description,
        SelectionList selectionList)
    {
        super(
            name,
            label,
            description,
            UserParameterValueType.MULTIPLE_STRINGS);

        // Builds a new SelectionList from the given one instead of keeping the caller's reference.
        mSelectionList = new SelectionList(selectionList);
    }

    //= Interface implementation (UserParameter) ===============================

    @Override
    public ActionErrors validateInput(ActionErrors errors)
    {
        // A null or empty replacement value adds one illegalEmptyInput error naming the
        // HTML-encoded label, and the errors object is created on demand. When a value is present,
        // the passed errors object is returned unchanged, possibly null.
        String value = getmValueForReplacement();
        if (value == null || value.length() == 0)
        {
            if (errors == null)
            {
                errors = new ActionErrors();
            }
            errors.add("errors", new ActionError(
                "targetGroups.err.illegalEmptyInput",
                Util.encodeHTMLString(getmLabel())));
        }
        return errors;
    }

    //= Interface implementation (ListEntryProvider) ===========================
    public SelectionList getmSelectionList()
    {
        return this.mSelectionList;
    }

    @Override
    public Iterator<SelectionListEntry> getEntries()
    {
        return this.mSelectionList.getEntries();
    }
    @Override
    public ListEntry getEntry(long id)
    {
        return this.mSelectionList.getEntry(id);
    }

    public abstract String[] getSelectedTopics();
}
