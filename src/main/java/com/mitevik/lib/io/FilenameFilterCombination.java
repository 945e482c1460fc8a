package com.mitevik.lib.io;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collections;
import java.util.Vector;

/**
 * Combines the result of an arbitrary amount of accept()s of filename filters
 * and reports true if any are true.
 */
public class FilenameFilterCombination implements FilenameFilter
{
	private Vector<FilenameFilter> mFilters = new Vector<FilenameFilter>();

	public FilenameFilterCombination( final FilenameFilter... filters )
	{
		Collections.addAll( mFilters, filters );
	}

	/**
	 * Adds a filter to the internal collection.
	 */
	public void addFilter( final FilenameFilter ff )
	{
		mFilters.add( ff );
	}

	/**
	 * Asks all filters for a accept(), and returns true if they do.
	 * Therefore, if at least ONE of the filters returns true,
	 * accept() reports true as well.
	 */
	public boolean accept( final File curdir, final String filename )
	{
		// Stops at the first filter that accepts, so later filters are never asked; order affects
		// only cost and side effects.
		for( int i=0; i<mFilters.size(); i++ )
			if ( mFilters.elementAt( i ).accept( curdir, filename ) )
				return true;

		// With no filters added, every filename is rejected.
		return false;
	}
}
