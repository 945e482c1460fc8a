/*
 * Adds nothing of its own; it passes the zip stream and the storage reuse set straight to
 * PLOAwareArchiveOutputStream.
 */
package com.mitevik.lui.model;

import java.io.IOException;
import java.util.TreeSet;
import java.util.zip.ZipOutputStream;

public class CachedEntryOutputStream
        extends PLOAwareArchiveOutputStream
{
	/*****************************************************************************
	*							Instance Constructor Methods					*
	*****************************************************************************/

	public CachedEntryOutputStream(		ZipOutputStream pOutputStream,
									TreeSet<String> pCompleteStorageReuseSet) throws IOException
	{
		super(pOutputStream, pCompleteStorageReuseSet);
	}
}//class CachedEntryOutputStream
