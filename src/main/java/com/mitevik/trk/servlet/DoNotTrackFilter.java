package com.mitevik.trk.servlet;

import com.mitevik.lib.logging.EMailNotifyLogger;
import com.mitevik.lib.servlet.SourceIPAddressMatcher;
import com.mitevik.lib.util.MitevikProperties;

import java.net.UnknownHostException;
import java.util.Set;

import javax.servlet.ServletRequest;

/**
 * This class looks at the source IP address, and determines if Events from that IP address should be counted or not.
 * The filter is only active if the settings contain keys starting with the "DoNotTrack." prefix;
 * otherwise Events from all IP addresses are allowed.
 */
public class DoNotTrackFilter
	extends SourceIPAddressMatcher
{
	/**
	 * Key prefix for entries describing IP addresses whose events should not be counted
	 */
	public static final String		DO_NOT_TRACK_PREFIX = "DoNotTrack";

	/**
	 * Character that separates the key prefix from the rest of the key
	 */
	public static final char		KEY_SEPARATOR_CHAR	= '.';

	private boolean					mActive;



	/**
	 * @param filterSpecificSettings These are ini file values to use in configuring this filter.
	 */
	public DoNotTrackFilter( MitevikProperties filterSpecificSettings, EMailNotifyLogger logger, String callingModuleName )
	{
		super( "matched:", logger );
		String			prefixClause;
		Set<String> 	keys;

		prefixClause = DO_NOT_TRACK_PREFIX + KEY_SEPARATOR_CHAR;
		mActive = false;
		keys = (Set<String>) (Set) filterSpecificSettings.keySet();
		for (String aKey : keys)
		{
			if (aKey.startsWith( prefixClause ))
			{
				logger.log( callingModuleName + ": Initializing \"" + DO_NOT_TRACK_PREFIX + "\" settings..." );
				mActive = true;
				break;
			}
		}
		if (mActive)
			parseSettings( callingModuleName, prefixClause, filterSpecificSettings );
	}



	/**
	 * Check whether an event from the given servlet request source IP address may be counted.
	 * 
	 * @param request The client request
	 * @return True if the filter is inactive or the client's IP address does not match the "do not track" list
	 */
	public boolean isEventFromAllowedAddress( ServletRequest request )
		throws UnknownHostException
	{
		return !mActive || !isRequestFromMatchedAddress( request, false );
	}
}
