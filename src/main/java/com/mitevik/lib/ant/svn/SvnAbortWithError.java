/*
 * Ant task that halts the build when executed by throwing an Error carrying the message set
 * through setMessage.
 */
package com.mitevik.lib.ant.svn;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class SvnAbortWithError
	extends Task
{
	private String mMessage;
	
	@Override
	public void execute() throws BuildException
	{
		throw new Error(mMessage);
	}

	public void setMessage(String message)
	{
		mMessage = message;
	}
}
