package com.mitevik.lib.ant.win;

import org.apache.tools.ant.BuildException;

/**
 * <p>Base class for Ant tasks that work on registry entries.
 * These tasks have the additional mandatory attribute <code>entry</code>,
 * which must not be empty.
 */
public abstract class RegistryEntryBaseTask extends RegistryKeyBaseTask {
	protected String mEntry;

	@Override
	protected void verifyAttributes() throws BuildException {
		// The superclass checks run first, so a missing root or key is reported before a missing
		// entry.
		super.verifyAttributes();
		if ( mEntry == null || mEntry.isEmpty() ) {
			throw new BuildException("'entry' attribute missing");
		}
	}

	public void setEntry( String entry ) {
		mEntry = entry;
	}

}
