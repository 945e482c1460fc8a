/*
 * Parses a yyyy-MM-dd date at midnight GMT and stores its epoch time in milliseconds, as a decimal
 * string, in the named property; an unparsable date fails the build.
 */
package com.mitevik.lib.ant.taskdef;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class MaestroBuildDateTask extends Task {
	
	private String mDate;
	private String mProperty;

	@Override
	public void execute() throws BuildException {
		
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date date = sdf.parse(mDate);
			// For example, 2000-01-01 gives 946684800000.
			getProject().setProperty(mProperty, String.valueOf(date.getTime()));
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
