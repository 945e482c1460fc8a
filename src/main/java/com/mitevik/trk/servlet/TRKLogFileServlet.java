package com.mitevik.trk.servlet;

import com.mitevik.lib.servlet.DownloadLogFileServlet;
import com.mitevik.trk.TRKIni;
import com.mitevik.trk.Tracker;

import java.io.File;
import java.util.Hashtable;

public class TRKLogFileServlet
	extends DownloadLogFileServlet
{


	public String getPassword()
	{
		return Tracker.getRemoteAdminPassword();
	}

	@Override
	public void logMessage(String message)
	{
		Tracker.sLogger.log( message );
	}
	
	/**
	 * Get the path of the TRK application log file for the given date.
	 * 
	 * @return The log file path.
	 */

	@Override
	protected String getApplicationLogFilePath( String applicationLogDate )
	{
		String defaultLogFolder;

		//
		// Use the configured log folder, or the "logs" folder below the Tracker home
		//
		if ( ( defaultLogFolder = Tracker.sIniValues.getIniString( TRKIni.Entry.LOG_FOLDER, null ) ) == null )
			defaultLogFolder = Tracker.getHome().getAbsolutePath() + File.separator + "logs";
		return defaultLogFolder + File.separator + "TRK-" + applicationLogDate + ".log";
	}

	@Override
	protected String getDownloadLogFileName( Hashtable<String, String> parameterTable )
	{
		if ( parameterTable.get( APPLICATION_LOG_DATE.mToName ) != null)
			return "TRK-" + parameterTable.get( APPLICATION_LOG_DATE.mFromName ) + "-" + parameterTable.get( APPLICATION_LOG_DATE.mToName ) + ".log";
		else
			return "TRK-" + parameterTable.get( APPLICATION_LOG_DATE.mFromName ) + ".log";
	}
}
