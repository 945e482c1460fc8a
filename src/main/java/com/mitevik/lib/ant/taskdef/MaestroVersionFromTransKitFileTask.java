/*
 * Splits a transkit file name into a build version and a release-folder name and stores both in
 * properties named by attributes.
 */
package com.mitevik.lib.ant.taskdef;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class MaestroVersionFromTransKitFileTask extends Task {
	
	private String mTransKitFile;
	private String mLmaVersionBuildProperty;
	private String mLmaReleaseFolderProperty;

	@Override
	public void execute() throws BuildException {

		String tmpVersion = mTransKitFile;
		String transkitPrefix = "LISTSERVMaestro";
		// The prefix is skipped by its length and is not checked, and everything up to the last
		// dash is kept: the prefix followed by "11.0-19-win" yields "11.0-19".
		tmpVersion = tmpVersion.substring(
				transkitPrefix.length(),
				tmpVersion.lastIndexOf("-"));

		// The release folder takes the digits before the first dot, so "11.0-19" gives "LMA11.0";
		// a version without a dot makes substring throw.
		String version =
				"LMA" +
				tmpVersion.substring(0, tmpVersion.indexOf('.')) +
				".0";
		
		getProject().setProperty(mLmaVersionBuildProperty, tmpVersion);
		getProject().setProperty(mLmaReleaseFolderProperty, version);

	}
	
	public void setTransKitFile( String transKitFile ) {
		mTransKitFile = transKitFile;
	}

	public void setLmaVersionBuildProperty( String lmaVersionBuildProperty ) {
		mLmaVersionBuildProperty = lmaVersionBuildProperty;
	}

	public void setLmaReleaseFolderProperty( String lmaReleaseFolderProperty ) {
		mLmaReleaseFolderProperty = lmaReleaseFolderProperty;
	}

}
