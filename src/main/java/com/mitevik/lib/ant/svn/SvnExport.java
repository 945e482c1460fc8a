package com.mitevik.lib.ant.svn;

import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * An ant task for exporting files and folders from Subversion repositories.
 *
 */
public class SvnExport extends Task
{
	private String mUrl;
	private String mPath;
	private String mRevision;
	private String mOptions;

	@Override
	public void execute() throws BuildException
	{
		// The literal revision "workingcopy" treats url as a local path and copies it directly
		// instead of running svn.
		if ("workingcopy".equals(mRevision))
		{
			exportFromWorkingCopy();
		}
		else
		{
			exportFromSvn();
		}
	}

	private void exportFromWorkingCopy()
	{
		try
		{
			File from = new File(mUrl);
			File to = new File(mPath);

			log("Copying from " + from.getAbsolutePath() + " to " + to.getAbsolutePath() + (mOptions != null ? " with " + mOptions : ""));
			if (from.isDirectory())
			{
				// Options are matched by substring: recursion is on unless they contain
				// --non-recursive, and overwriting is on only with --force.
				int cnt = IOUtil.copyDir(from, to, mOptions == null || !mOptions.contains("--non-recursive"), mOptions != null && mOptions.contains("--force"), ".svn");
				log(cnt + " directories and files copied");

			}
			else
			{
				IOUtil.copyFile(from, to);
				log("file copied");
			}
		}
		catch (IOException e)
		{
			throw new BuildException(e);
		}

	}

	private void exportFromSvn()
	{
		// The command is split on whitespace, as Runtime.exec splits it, so spaces in the url are
		// sent as %20. The target path is quoted and its slashes become backslashes.
		String command =
			getProject().getProperty("svn.home")
				+ "/svn.exe export "
				+ "" + ((mOptions == null || mOptions.isEmpty()) ? "" : (mOptions + " "))
				+ "" + ((mRevision == null || mRevision.isEmpty()) ? "" : ("-r " + mRevision + " "))
				+ "" + mUrl.replace(" ", "%20")
				+ " "
				+ "\"" + mPath.replace("/", "\\") + "\""
		;
		log(command);

		final Process proc;
		try
		{
			// The error output is merged into the output read below.
			proc = new ProcessBuilder(command.split("\\s+")).redirectErrorStream(true).start();
		}
		catch (IOException e)
		{
			throw new BuildException(e);
		}

		// Reads the process output into the build log so svn cannot stall on a full output pipe.
		new Thread()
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
						log(line);
					}
					r.close();
				}
				catch (IOException e)
				{
					log("Error while reading output of spawned command:");
					log(Util.getStackTrace(e));
				}
			}
		}.start();

		try
		{
			int exit = proc.waitFor();
			if (exit != 0)
			{
				throw new BuildException("svn export failed with exit status " + exit);
			}
		}
		catch (InterruptedException e)
		{
			log("Error while waiting for spawned command:");
			throw new BuildException(e);
		}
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
	 * Sets the "path" attribute.
	 *
	 * @param path The "path" attribute to set
	 */
	public void setPath(String path)
	{
		mPath = path;
	}

	/**
	 * Sets the "revision" attribute.
	 *
	 * @param revision The "revision" attribute to set
	 */
	public void setRevision(String revision)
	{
		mRevision = revision;
	}

	/**
	 * Sets the "options" attribute.
	 *
	 * @param options The "options" attribute to set
	 */
	public void setOptions(String options)
	{
		mOptions = options;
	}
}
