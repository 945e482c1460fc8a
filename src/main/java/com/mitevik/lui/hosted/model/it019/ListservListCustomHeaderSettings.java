/*
 * Holds custom list-header values as a list of strings per header keyword. Every mutator throws
 * PetrificationException once the bean is petrified and otherwise marks it changed. petrify passes
 * the freeze on to each stored value list as well as the bean itself.
 */
package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.struts.PetrifiableModelBean;
import com.mitevik.lib.util.ChangeAware;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lib.util.PetrificationException;

import java.util.Hashtable;
import java.util.Iterator;

public class ListservListCustomHeaderSettings extends PetrifiableModelBean implements ChangeAware {
	/**
	 * A keyword present with an empty list differs from an absent one: containsKeyword and
	 * getValuesForKeyword tell them apart.
	 */
	private Hashtable<ListservListHeaderKeyword, PetrifiableVector<String>> mCustomValues = new Hashtable<ListservListHeaderKeyword, PetrifiableVector<String>>();
	private boolean mChanged;

    public ListservListCustomHeaderSettings() {}
    
    /**
     * Gives the copy its own clone of each value list rather than sharing the source's; the
     * changed flag is not copied and starts false.
     */
    public ListservListCustomHeaderSettings(final ListservListCustomHeaderSettings settings) {
    	super();
    	for (ListservListHeaderKeyword key : settings.mCustomValues.keySet())
    	{
    		mCustomValues.put(key, (PetrifiableVector<String>)settings.mCustomValues.get(key).clone());
    	}
    }
    
    /**
     * Petrifies this bean and also every value vector it holds.
     */
    @Override
    public void petrify(){
        super.petrify();

        for (final PetrifiableVector<String> mCustomValue : mCustomValues.values()) {
            mCustomValue.petrify();
        }
    }

	@Override
	public void setChanged(boolean changed) {
		mChanged = changed;
	}
	
	public boolean isChanged() {
		return mChanged; }

	public void initEmptyValuesForKeyword(ListservListHeaderKeyword keyword)
	{
        if( ismPetrified() ) {
            throw new PetrificationException();
        }
		// Replaces any values already stored for the keyword with an empty list.
		mCustomValues.put(keyword, new PetrifiableVector<String>(String.class));
		setChanged(true);
	}
	
	public void addValueForKeyword(ListservListHeaderKeyword keyword, String value)
	{
        if( ismPetrified() ) {
            throw new PetrificationException();
        }
		// Creates the keyword's list on first use; a null keyword makes Hashtable throw
		// NullPointerException here.
		PetrifiableVector<String> list = mCustomValues.get(keyword);
		if (list == null)
		{
			list = new PetrifiableVector<String>(String.class);
			mCustomValues.put(keyword, list);
		}
		list.add(value);
		setChanged(true);
	}

	public void removeKeyword(ListservListHeaderKeyword keyword)
	{
        if( ismPetrified() ) {
            throw new PetrificationException();
        }
		// Marks the bean changed even when the keyword was not present.
		mCustomValues.remove(keyword);
		setChanged(true);
	}
	
	public Iterator<String> getValuesForKeyword(ListservListHeaderKeyword keyword)
	{
		PetrifiableVector<String> list = mCustomValues.get(keyword);
		// Returns null for an absent keyword, but an empty iterator for one set up by
		// initEmptyValuesForKeyword.
		return list == null ? null : list.iterator();
	}
    
    public boolean containsKeyword(ListservListHeaderKeyword keyword)
    {
        return mCustomValues.containsKey(keyword);
    }

	public int size() {
		return mCustomValues.size();
	}
}
