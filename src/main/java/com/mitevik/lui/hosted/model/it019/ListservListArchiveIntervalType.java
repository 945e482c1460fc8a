package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.util.BaseType;

import java.util.Vector;

/**
 * Archive interval constants, each carrying the frequency word written into the Notebook header
 * keyword.
 */
public class ListservListArchiveIntervalType extends BaseType {

	static final long serialVersionUID = -4819898387000672364L;
	
	/**
	 * NONE has no frequency word; getNotebookValueForListHeader never reads it, since NONE yields
	 * only "No".
	 */
	public static final ListservListArchiveIntervalType NONE = new ListservListArchiveIntervalType("NONE", null); //$NON-NLS-1$
	public static final ListservListArchiveIntervalType SINGLE_FILE = new ListservListArchiveIntervalType("SINGLE_FILE", "Single"); //$NON-NLS-1$ //$NON-NLS-2$
	
	public static final ListservListArchiveIntervalType YEARLY = new ListservListArchiveIntervalType("YEARLY", "Yearly"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final ListservListArchiveIntervalType MONTHLY = new ListservListArchiveIntervalType("MONTHLY", "Monthly"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final ListservListArchiveIntervalType WEEKLY = new ListservListArchiveIntervalType("WEEKLY", "Weekly"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final ListservListArchiveIntervalType ONE_PER_MAILING = new ListservListArchiveIntervalType("ONE_PER_MAILING", "Separate"); //$NON-NLS-1$ //$NON-NLS-2$
	
	public final String mNotebookFrequencyForListHeader;

    public ListservListArchiveIntervalType(final String name, final String notebookFrequencyForListHeader) {
        super(name);
        mNotebookFrequencyForListHeader = notebookFrequencyForListHeader;
    }

    public static ListservListArchiveIntervalType getTypeByName(final String theName) {
        return (ListservListArchiveIntervalType) BaseType.getTypeByName(ListservListArchiveIntervalType.class, theName); 
    }

    /** 
     * Returns the Notebook keyword values for this archive interval 
     * @param rootArchiveFolder  The root archive folder, used when <code>listArchiveFolder</code> is <code>null</code>
     * @param listName  The name of the list
     * @param listArchiveFolder  The folder where this list's archive files are stored, or <code>null</code>
     * @return <code>Vector</code> of <code>String</code> for insertion into the list header
     */
    public synchronized Vector<String> getNotebookValueForListHeader(final String rootArchiveFolder, final String listName, final String listArchiveFolder)
    {
        final Vector<String> result = new Vector<String>();
        // Compared by identity, so only the NONE constant itself yields the single "No" value.
        if (this == NONE) {
            result.add("No"); //$NON-NLS-1$
        }
        else {
	        result.add("Yes"); //$NON-NLS-1$
	        // The order is fixed: "Yes", location, then frequency, for example "Yes", "/arch/lst",
	        // "Monthly".
	        result.add(getArchiveLocationForListHeader(rootArchiveFolder, listName, listArchiveFolder));
	        result.add(mNotebookFrequencyForListHeader);
        }
        return result;
    }
    
    public String getArchiveLocationForListHeader(final String rootArchiveFolder, final String listName, final String listArchiveFolder)
    {
	    // A non-null list folder is used as given; rootArchiveFolder must then be non-null, or
	    // endsWith throws NullPointerException.
	    return listArchiveFolder != null ? listArchiveFolder : getArchiveFolderNameForList(rootArchiveFolder, listName);
    }
    
	/**
	 * Examples with list "lst": "DISK:[ARCH]" gives "DISK:[ARCH.lst]", "/arch/" gives "/arch/lst",
	 * "C:\arch" gives "C:\arch\lst", "/arch" gives "/arch/lst".
	 */
	public static String getArchiveFolderNameForList(final String rootArchiveFolder, final String listName) {
		String archiveFolderNameForList;
		if (rootArchiveFolder.endsWith("]")) //$NON-NLS-1$
		{
		    archiveFolderNameForList = rootArchiveFolder.replace("]", "." + listName + "]"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else if (rootArchiveFolder.endsWith("\\") || rootArchiveFolder.endsWith("/")) //$NON-NLS-1$ //$NON-NLS-2$
		{
		    archiveFolderNameForList = rootArchiveFolder + listName;
		}
		else if (rootArchiveFolder.contains("\\")) //$NON-NLS-1$
		{
			archiveFolderNameForList = rootArchiveFolder + "\\" + listName; //$NON-NLS-1$
		}
		else
		{
		    archiveFolderNameForList = rootArchiveFolder + "/" + listName; //$NON-NLS-1$
		}
		return archiveFolderNameForList;
	}
}
