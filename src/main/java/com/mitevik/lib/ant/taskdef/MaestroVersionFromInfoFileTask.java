/*
 * Derives a version, a branch name and a branch repository URL from an info-file name and
 * publishes them as three project properties whose names come from attributes. The exact name "LMA
 * Trunk" maps to fixed trunk values, and any other name is parsed.
 */
package com.mitevik.lib.ant.taskdef;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class MaestroVersionFromInfoFileTask extends Task {
	
	private String mInfoFile;
	private String mSvnBaseUrl;
	private String mLmaVersionBuildProperty;
	private String mLmaVersionProperty;
	private String mSvnLmaUrlProperty;
	
	

	@Override
	public void execute() throws BuildException {
		String version = null, branch = null, svnBranchUrl = null;
		String url = mSvnBaseUrl;
		if ( "LMA Trunk".equals(mInfoFile) ) {
			version = "11.0"; 
			branch = "11.0-19";
			svnBranchUrl = url + "/LMA/Trunk";
		} else {
			String infoFileName = mInfoFile;
			
			// The text after the first space is the branch, and the part of it before the first
			// dash is the version: "LMA 12.5-3" gives branch "12.5-3", version "12.5" and URL base
			// + "/LMA/Branches/12.5-3". Without a space the whole name is used; without a dash,
			// substring throws.
			String strToCheck =
					infoFileName.substring(infoFileName.indexOf(' ') + 1);
			version = strToCheck.substring(0, strToCheck.indexOf('-'));
			branch = strToCheck;
			svnBranchUrl = url + "/LMA/Branches/" + branch;
		}

		getProject().setProperty(mLmaVersionBuildProperty, branch);
		getProject().setProperty(mLmaVersionProperty, version);
		// The URL property is written only when it is not yet defined, so a value supplied earlier
		// in the build wins.
		if (getProject().getProperty(mSvnLmaUrlProperty) == null) {
			getProject().setProperty(mSvnLmaUrlProperty, svnBranchUrl);
		}

	}
	
	public void setInfoFile( String infoFile ) {
		mInfoFile = infoFile;
	}

	public void setSvnBaseUrl( String svnBaseUrl ) {
		mSvnBaseUrl = svnBaseUrl;
	}

	public void setLmaVersionBuildProperty( String lmaVersionBuildProperty ) {
		mLmaVersionBuildProperty = lmaVersionBuildProperty;
	}

	public void setLmaVersionProperty( String lmaVersionProperty ) {
		mLmaVersionProperty = lmaVersionProperty;
	}

	public void setSvnLmaUrlProperty( String svnLmaUrlProperty ) {
		mSvnLmaUrlProperty = svnLmaUrlProperty;
	}

}
