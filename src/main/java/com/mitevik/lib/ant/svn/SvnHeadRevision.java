package com.mitevik.lib.ant.svn;

import com.mitevik.lib.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * An ant task for determining the head revision of a Subversion repository/directory/file.
 *
 */
public class SvnHeadRevision extends Task
{
	private String mUrl;
	private String mProperty;

	@Override
	public void execute() throws BuildException
	{
		// disable for local folder
		if (!mUrl.startsWith("svn://"))
		{
			// The property is then left unset.
			return;
		}
		
		// svn info prints one "Name: value" line per field, and the reader picks out the Revision
		// field.
		String command =
			getProject().getProperty("svn.home")
				+ "/svn.exe info "
				+ mUrl.replace(" ", "%20");
		log(command);

		final Process proc;
		try
		{
			proc = Runtime.getRuntime().exec(command);
		}
		catch (IOException e)
		{
			throw new BuildException(e);
		}

		// Filled by the reader thread. Every line starting with Revision: is appended, so
		// "Revision: 1234" yields "1234".
		final StringBuilder headRevision = new StringBuilder();

		Thread reader = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					BufferedReader r = new BufferedReader(new InputStreamReader(proc.getInputStream()));
					String line;
					while ((line = r.readLine()) != null)
					{
						if (line.startsWith("Revision:"))
						{
							headRevision.append(line.substring("Revision: ".length()));
						}
					}
					r.close();
				}
				catch (IOException e)
				{
					log("Error while reading output of spawned command:");
					log(Util.getStackTrace(e));
				}
			}
		};
		reader.start();

		try
		{
			proc.waitFor();
			// make sure all output has been read before using the revision
			reader.join();
		}
		catch (InterruptedException e)
		{
			log("Error while waiting for spawned command:");
			throw new BuildException(e);
		}

		// If no revision line was read, the property is set to an empty value.
		getProject().setProperty(mProperty, headRevision.toString());
	}

	/**
	 * Sets the "url" attribute.
	 *
	 * @param url The "url" attribute to set
	 */
	public void setUrl(String url)
	{
		mUrl = url;
	}

	/**
	 * Sets the "property" attribute.
	 *
	 * @param property The "property" attribute to set
	 */
	public void setProperty(String property)
	{
		mProperty = property;
	}
}
