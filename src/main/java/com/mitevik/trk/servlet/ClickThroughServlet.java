package com.mitevik.trk.servlet;

import org.json.JSONException;
import org.json.JSONObject;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.trk.TRKIni;
import com.mitevik.trk.Tracker;
import com.mitevik.trk.store.ClickEvent;
import com.mitevik.trk.store.EventDeviceType;
import com.mitevik.trk.store.EventQueue;
import com.mitevik.trk.store.JobRefInfo;
import com.mitevik.trk.store.ZJobTableRow;
import com.mitevik.trk.store.ZURLTableRow;
import com.mitevik.trk.store.ZXTableException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * ClickThroughServlet counts click-through events and redirects the client to the clicked URL.
 */

public class ClickThroughServlet
	extends EventServletBase
{
	private boolean											mEnhancedParameterPassingOn;

	private static TreeSet<Integer>							sURLBlacklist;

	/**
	 * Request parameter name for request parameter values passed as a JSON Map.
	 */
	public static final String								PASS_THROUGH_JSON_MAP	= "passMap";



	/**
	 * Initialize this servlet.
	 */
	@Override
	public void init()
		throws ServletException
	{
		super.init();

		// Read the parameterPassing flag
		mEnhancedParameterPassingOn = "true".equalsIgnoreCase( getInitParameter( "enhancedParameterPassing" ) );
	}



	/**
	 * Count the click-through event described by the "ref" parameter and redirect the client
	 * to the tracked URL.
	 * 
	 * @param request The servlet request object.
	 * @param response The servlet response object. The response has not yet
	 *            been committed.
	 */
	@Override
	public void processEvent( HttpServletRequest request,
														HttpServletResponse response )
		throws IOException
	{
		String refValue;
		byte eventType;
		int URLRef;
		int firstXIndex, midDashIndex, idAndCookieXIndex;
		String userID;
		ZJobTableRow jobRow;
		ZURLTableRow URLRow;
		ActionTrackingCookie cookie;
		JobRefInfo jobRefInfo;

		if ( ( refValue = request.getParameter( "ref" ) ) != null )
		{
			cookie = null;
			URLRow = null;
			URLRef = -1;

			//
			// The ref value has the form
			//    <instance ID>[-<cookie name>-<cookie lifetime>]-<job ref>[_<variant ref>]x<event type><URL ref>x<user ID part>
			// The first x separates the job ref from the event type and the URL ref.
			//
			firstXIndex = refValue.indexOf( 'x' );
			if ( firstXIndex > -1 && firstXIndex < refValue.length() - 1 )
			{
				idAndCookieXIndex = refValue.indexOf( 'x', firstXIndex + 1 );
				if ( idAndCookieXIndex > firstXIndex + 2 )
				{
					try
					{
						//
						// The last dash before the first x separates the instance ID and cookie info from the job ref
						//
						midDashIndex = refValue.lastIndexOf( '-', firstXIndex );

						if ( midDashIndex > -1 )
						{
							ZInstanceIDAndActionTrackingCookieInfo cookieInfo;
							
							cookieInfo = new ZInstanceIDAndActionTrackingCookieInfo( refValue, midDashIndex );
							JobAndContentVariantRef jobAndVariant;
							jobAndVariant = new JobAndContentVariantRef( refValue.substring( midDashIndex + 1, firstXIndex ));
							jobRefInfo = Tracker.getMappedJobRefAndCheckInstanceID( cookieInfo.mEventInstanceID, jobAndVariant.mJobRef );
							if (jobRefInfo == null)
							{
								Tracker.sLogger.log( "Event for different instance, not counted \"" + refValue + "\"" );
								response.sendError( HttpServletResponse.SC_NOT_FOUND );
								return;
							}

							if ( idAndCookieXIndex < refValue.length() - 2 )
							{
								userID = parseUserID( refValue, idAndCookieXIndex );
							} else {
								//
								// No user ID given, use the default
								//
								userID = "DEF";
							}

							eventType = Byte.parseByte( refValue.substring( firstXIndex + 1, firstXIndex + 2 ));
							URLRef = Integer.parseInt( refValue.substring( firstXIndex + 2, idAndCookieXIndex ), 16 );

							cookie = ActionTrackingCookie.create( cookieInfo, jobRefInfo, userID, jobAndVariant.mContentVariantRef, request.isSecure() );
							jobRow = getJobAndMapRefIfNecessary( jobRefInfo, cookieInfo.mEventInstanceID );
							if (jobRefInfo.getmBaseInstanceID() != null)
							{
								int mappedRef;
								
								if ((mappedRef = Tracker.sUrlMappingsTable.getMappedRef( URLRef, jobRefInfo.getmBaseInstanceID() )) > -1)
									URLRef = mappedRef;
							}
							try
							{
								URLRow = Tracker.sURLsTable.readRow( URLRef );
							} catch ( ZXTableException ex )
							{
								// An unreadable URL row is treated as missing
							}
							if ( (jobRow != null) && (URLRow != null) && Tracker.sDoNotTrackFilter.isEventFromAllowedAddress( request ))
							{
								//
								// Put the event in the queue
								//
								EventQueue.getInstance().addToMemoryQueue(
									new ClickEvent(
										System.currentTimeMillis(), //timestamp
										jobRefInfo.getmJobRef(), //job ref
										jobAndVariant.mContentVariantRef, //variant ref
										userID, //user ID
										getIPAddress( jobRow, request ), //raw IP address
										EventDeviceType.OTHER, //execution environment
										URLRef, //URL ref
										eventType ), //event type
									request.getHeader( "User-Agent" )
								);
							}
						} else {
							Tracker.sLogger.log( "Old event-type, not counted \"" + refValue + "\"" );
							response.sendError( HttpServletResponse.SC_NOT_FOUND );
							return;
						}
					} catch ( NumberFormatException ex )
					{
						Tracker.sLogger.log( "Could not decode parameter, event not counted \"" + refValue + "\"" );
						response.sendError( HttpServletResponse.SC_NOT_FOUND );
						return;
					}
				}
			}

			if ( URLRow == null )
			{
				Tracker.sLogger.log( "Could not read URL - no redirect possible! ("+refValue+")" );
				response.sendError( HttpServletResponse.SC_NOT_FOUND );
				return;
			}
			//
			// Check if the URL has been blacklisted; if so then just return back a 404 page instead of redirecting
			//
			if (sURLBlacklist != null && sURLBlacklist.contains( URLRef ))
			{
				response.sendError( HttpServletResponse.SC_NOT_FOUND );
				return;
			}
			if (cookie != null)
				cookie.addToResponse( response );

			if (!mEnhancedParameterPassingOn)
			{
				String		targetURL;

				//
				// Server-side parameter passing
				//
				if ( ( targetURL = getRedirectUrl( URLRow.mURL ) ) != null )
				{
					String jsonString;
					//
					// If there are no parameters to pass, then just redirect here
					//
					if (( jsonString = request.getParameter( PASS_THROUGH_JSON_MAP ) ) != null)
					{
						try
						{
							StringBuilder strBuilder;
							String[] keys;
							String currentKey;
							JSONObject jsonParams;
		
							jsonParams = new JSONObject( jsonString );
							//
							// Append the parameters to the target URL
							//
							if ( ( keys = JSONObject.getNames( jsonParams ) ) == null )
							{
								throw ( new JSONException( "Missing parameter keys" ) );
							}
							strBuilder = new StringBuilder( targetURL );
							for (int iKey = 0; iKey < keys.length; iKey++)
							{
								currentKey = keys[iKey];
								strBuilder.append( '&' )
													.append( Util.encodeURLString( currentKey ) )
													.append( '=' )
													.append( Util.encodeURLString( jsonParams.get( currentKey ).toString() ) );
							}
							response.sendRedirect( strBuilder.toString() );
						} catch (JSONException x)
						{
							Tracker.sLogger.log( "Unable to parse given json parameters in URL " + targetURL + ", parameters were: " + jsonString );
							response.sendError( HttpServletResponse.SC_SERVICE_UNAVAILABLE );
						}
					} else {
						response.sendRedirect( targetURL );
					}
				} else {
					response.sendError( HttpServletResponse.SC_SERVICE_UNAVAILABLE );
				}
			} else {
				StringBuilder strBuilder;
				String targetURL;
				
				//
				// Use client-side parameter chaining - reuse the original encoded query string...
				//
				if ( ( targetURL = getRedirectUrl( URLRow.mBareURL ) ) != null )
				{
					strBuilder = new StringBuilder( targetURL );
					//
					// If the query string starts with the ref parameter, drop it and pass on
					// only what follows the first '&'.
					//
					String queryString;
					//
					// The query string is passed on as is, without decoding.
					//
					if ((queryString = request.getQueryString()).startsWith( "ref=" ))
					{
						int ampIndex;
						
						if ((ampIndex = queryString.indexOf( '&' )) > -1)
							strBuilder.append( '?' ).append( queryString, ampIndex + 1, queryString.length() );
					} else {
						strBuilder.append( '?' ).append( queryString );
					}
					response.sendRedirect( strBuilder.toString() );
				} else {
					response.sendError( HttpServletResponse.SC_SERVICE_UNAVAILABLE );
				}				
			}
		} else {
			Tracker.sLogger.log( "Could not read URL - no redirect possible! (null)" );
			response.sendError( HttpServletResponse.SC_NOT_FOUND );
		}
	}



	/**
	 * Get the redirect URL; this usually is simply the original URL as read
	 * from the URLs table, but if the URL starts with a '#' then
	 * it's presumed the URL starts with the subscriber pages server indicator, so it is
	 * replaced with the mSubscriberPagesServerContext of the communication socket manager.
	 * A null return value means no redirect is possible!
	 * 
	 * @param originalURL The original URL
	 * @return The redirect string, possibly modified to contain the
	 *         subscriber pages server context, or null if no redirect is possible
	 *         (subscriber pages server context is not defined)
	 */
	@Nullable
	private static String getRedirectUrl( @NotNull String originalURL )
	{
		String subscriberPagesURL;

		if ( originalURL.charAt( 0 ) == '#' )
		{
			if ( ( subscriberPagesURL = Tracker.getCommSocketManager().getmSubscriberPagesServerContext() ) == null )
			{
				return null;
			}
			originalURL = subscriberPagesURL + originalURL.substring( 1 );
		}

		// Convert the URL string from UTF-8 to ISO_8859_1...
		return new String( originalURL.getBytes( StandardCharsets.UTF_8 ), StandardCharsets.ISO_8859_1 );
	}



	/**
	 * Read the comma-separated URL blacklist from the ini values; each entry is a one-character
	 * prefix followed by the hex URL ref. Only refs of existing URLs are blacklisted.
	 */
	public static void initURLBlacklist()
		throws ZXTableException
	{
		String URLBlacklistString;
		String URLBlacklistEntry;

		if ( ( URLBlacklistString = Tracker.sIniValues.getIniString( TRKIni.Entry.URL_BLACKLIST, null ) ) != null )
		{
			StringTokenizer st;
			ZURLTableRow URLRow;

			st = new StringTokenizer( URLBlacklistString, "," );
			while (st.hasMoreTokens())
			{
				URLBlacklistEntry = st.nextToken().trim();
				if (URLBlacklistEntry.length() > 1)
				{
					int URLRef;
					
					URLRef = Integer.parseInt( URLBlacklistEntry.substring(1), 16 );
					URLRow = Tracker.sURLsTable.readRow( URLRef );
					if (URLRow != null)
					{
						if (sURLBlacklist == null)
							sURLBlacklist = new TreeSet<Integer>();
						sURLBlacklist.add( URLRef );
						Tracker.sLogger.log( "TRK: URL blacklisted: " + URLRow.mURL );
					}
				}
			}
		}
	}

}
