package com.mitevik.lib.ant.win;

import com.mitevik.lib.win.RegistryRootKey;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * <p>Base class for Ant tasks that work on registry keys.
 */
public abstract class RegistryKeyBaseTask extends Task {

	protected RegistryRootKey mRoot;
	protected String mKey;
	
	/**
	 * Does the actual operation.
	 * @throws BuildException
	 */
	public abstract void doExecute() throws BuildException;

	/**
	 * Verifies the attributes, then does the actual operation.
	 * @throws BuildException
	 */
	@Override
	public final void execute() throws BuildException {

		// execute is final, so doExecute never runs before the attributes are checked.
		verifyAttributes();
		doExecute();
	}

	/**
	 * Verifies that values of mandatory attributes have been set.
	 * @throws BuildException
	 */
	protected void verifyAttributes() throws BuildException {

		if ( mRoot == null ) {
			throw new BuildException("'root' attribute missing");
		}
		if ( mKey == null || mKey.isEmpty() ) {
			throw new BuildException("'key' attribute missing");
		}
	}

	public void setRoot( String root ) {
		try {
			// The name must match a RegistryRootKey constant exactly, case included. A bad value
			// fails when the attribute is set, before execute.
			mRoot = Enum.valueOf(RegistryRootKey.class, root);
		} catch ( IllegalArgumentException e ) {
			throw new BuildException("'root' attribute invalid");
		}
	}

	public void setKey( String key ) {
		mKey = key;
	}

}
