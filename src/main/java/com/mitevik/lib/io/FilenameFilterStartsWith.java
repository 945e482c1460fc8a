package com.mitevik.lib.io;

import java.io.File;
import java.io.FilenameFilter;

/**
 * A filter which accepts all filenames starting with a set string
 * and/or ending with a set extension.
 */
public class FilenameFilterStartsWith implements FilenameFilter
{
	private String mStartString;
	private String mExtension;

	public FilenameFilterStartsWith( final String start, final String ext )
	{
		mStartString = start;
		mExtension = ext;
	}

	public boolean accept( final File curdir, final String filename )
	{
		// A null start or extension switches that check off; a name must pass each one that is
		// set.
		if ( mStartString != null && mExtension != null )
		{
			return filename.startsWith( mStartString ) && filename.endsWith( mExtension );
		}
		else if ( mStartString != null )
		{
			return filename.startsWith( mStartString );
		}
		else if ( mExtension != null )
		{
			return filename.endsWith( mExtension );
		}
		// With both unset, every filename is accepted.
		return true;
	}
}
