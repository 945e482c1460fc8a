/*
 * Writes a string registry value through RegistryUtil, after the inherited root, key and entry
 * checks and a check that a value was given.
 */
package com.mitevik.lib.ant.win;

import com.mitevik.lib.win.RegistryException;
import com.mitevik.lib.win.RegistryUtil;

import org.apache.tools.ant.BuildException;

/**
 * <p>Sets registry entry as string.
 */
public class SetRegistryStringEntryTask extends RegistryEntryBaseTask {

	private String mValue;

	@Override
	public void doExecute() throws BuildException {

		try {
			RegistryUtil.setStringValue(mRoot, mKey, mEntry, mValue);
		} catch ( RegistryException e ) {
			throw new BuildException(e);
		}
	}

	@Override
	protected void verifyAttributes() throws BuildException {
		super.verifyAttributes();
		// Unlike the int variant, an empty string counts as missing here, so this task cannot
		// write an empty value.
		if ( mValue == null || mValue.isEmpty() ) {
			throw new BuildException("'value' attribute missing");
		}
	}

	public void setValue( String value ) {
		mValue = value;
	}

}
