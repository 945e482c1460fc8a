/*
 * Reads an integer registry value through RegistryUtil and stores it as a decimal string in the
 * named property, falling back to the default attribute. The inherited execute runs
 * verifyAttributes first, checking root, key, entry and then property, and only then calls
 * doExecute.
 */
package com.mitevik.lib.ant.win;

import com.mitevik.lib.win.RegistryException;
import com.mitevik.lib.win.RegistryUtil;

import org.apache.tools.ant.BuildException;

/**
 * <p>Gets registry entry as integer (represented as Ant property).
 */
public class GetRegistryIntEntryTask extends RegistryEntryBaseTask {

	private String mProperty;
	/**
	 * Stays null unless setDefault is called, so a missing entry with no default leaves the
	 * property unset.
	 */
	private Integer mDefault;

	@Override
	public void doExecute() throws BuildException {

		try {
			Integer result =
					RegistryUtil.getIntValue(mRoot, mKey, mEntry);
			if ( result == null ) {
				result = mDefault;
			}
			if ( result != null ) {
				getProject().setProperty(mProperty, result.toString());
			}
		} catch ( RegistryException e ) {
			// Registry failures become build failures, with the cause attached.
			throw new BuildException(e);
		}
	}

	@Override
	protected void verifyAttributes() throws BuildException {
		super.verifyAttributes();
		if ( mProperty == null || mProperty.isEmpty() ) {
			throw new BuildException("'property' attribute missing");
		}
	}

	public void setProperty( String property ) {
		mProperty = property;
	}

	public void setDefault( int defaultValue ) {
		mDefault = defaultValue;
	}

}
