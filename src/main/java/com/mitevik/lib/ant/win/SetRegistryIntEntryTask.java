/*
 * Writes an integer registry value through RegistryUtil, after the inherited root, key and entry
 * checks and a check that a value was given.
 */
package com.mitevik.lib.ant.win;

import com.mitevik.lib.win.RegistryException;
import com.mitevik.lib.win.RegistryUtil;

import org.apache.tools.ant.BuildException;

/**
 * <p>Sets registry entry as integer.
 */
public class SetRegistryIntEntryTask extends RegistryEntryBaseTask {

	/**
	 * Boxed so that null marks a value attribute that was never given, since every int is a valid
	 * setting.
	 */
	private Integer mValue;

	@Override
	public void doExecute() throws BuildException {

		try {
			RegistryUtil.setIntValue(mRoot, mKey, mEntry, mValue);
		} catch ( RegistryException e ) {
			throw new BuildException(e);
		}
	}

	@Override
	protected void verifyAttributes() throws BuildException {
		super.verifyAttributes();
		if ( mValue == null ) {
			throw new BuildException("'value' attribute missing");
		}
	}

	public void setValue( int value ) {
		mValue = value;
	}

}
