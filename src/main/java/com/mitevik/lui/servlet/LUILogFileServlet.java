package com.mitevik.lui.servlet;

import com.mitevik.lib.servlet.DownloadLogFileServlet;
import com.mitevik.lui.LUIIni;
import com.mitevik.lui.LUIMain;

import java.io.File;
import java.util.Hashtable;

public class LUILogFileServlet extends DownloadLogFileServlet
{
	public String getPassword()
	{
		return LUIMain.getRemoteAdminPassword();
	}

	public void logMessage(String message)
	{
		LUIMain.sLogger.log(message);
	}

	/**
	 * Construct path for the application log file for a given day.
	 * 
	 * @param day Day part of the log file name
	 * @return Path for application log file
	 */
	protected String getApplicationLogFilePath(String day)
	{
		String	logHomeFolder	= LUIMain.sIniValues.getIniString(LUIIni.Entry.LOG_FOLDER, null);
		
		// When no LOG_FOLDER entry is configured, the folder falls back to "logs" under the home
		// directory.
		if (logHomeFolder == null)
			logHomeFolder = LUIMain.getHome().getPath() + File.separator + "logs";
		
		// The file name is "LUI-" + day + ".log", inside the log folder.
		return logHomeFolder + File.separator + "LUI-" + day + ".log";
	}
	
	/**
	 * Get name of the log file to return.
	 * 
	 * @param parameters Request parameters
	 * @return Log file name to return
	 */
	protected String getDownloadLogFileName(Hashtable<String, String> parameters)
	{
		// Without a "to" value the name is "LUI-<from>.log"; with one it is "LUI-<from>-<to>.log".
		return  parameters.get(APPLICATION_LOG_DATE.mToName) == null ?
				"LUI-" + parameters.get(APPLICATION_LOG_DATE.mFromName) + ".log" :
				"LUI-" + parameters.get(APPLICATION_LOG_DATE.mFromName) + "-" + parameters.get(APPLICATION_LOG_DATE.mToName) + ".log";
	}
}
