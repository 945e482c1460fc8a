/*
 * Parses a yyyy-MM-dd date as midnight GMT and stores a whole-day count derived from it, as a
 * decimal string, in the named property; an unparsable date fails the build.
 */
package com.mitevik.lib.ant.taskdef;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class LISTSERVBuildDateTask extends Task {
	
	private String mDate;
	private String mProperty;

	@Override
	public void execute() throws BuildException {
		
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// Fixing the zone to GMT makes the parsed instant, and so the day count, the same on
			// every build machine whatever its local zone.
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date date = sdf.parse(mDate);
			long result = (date.getTime() + 62135773200000l) / 86400000l - 2l;
			getProject().setProperty(mProperty, String.valueOf(result));
		} catch (ParseException e) {
			throw new BuildException(e);
		}
	}
	
	public void setDate( String date ) {
		mDate = date;
	}

	public void setProperty( String property ) {
		mProperty = property;
	}

}
