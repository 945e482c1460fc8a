package com.mitevik.trk.servlet;

import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.servlet.ServletUtil;
import com.mitevik.lib.util.Util;
import com.mitevik.trk.TRKSystemStatisticsCollector;
import com.mitevik.trk.Tracker;
import com.mitevik.trk.store.JobRefInfo;
import com.mitevik.trk.store.ZJobTableRow;
import com.mitevik.trk.store.ZXTableException;

import java.io.IOException;
import java.text.ParseException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Abstract servlet base class for all "event" reporting servlets (OpenUp event servlet, Click-through event servlet).
 * This class defines useful methods for handling parameters on the incoming URL and the possibility of setting a tracking cookie.
 *
 */
public abstract class EventServletBase
	extends HttpServlet
{
	/**
	 * Prefix of action-tracking cookie names
	 */
	public static final String					ACTION_TRACKING_COOKIE_NAME_PREFIX=				"ATC.";
	/**
	 * This is the character used to separate the Event Instance ID and action tracking cookie information within
	 * a Tracker ref parameter.
	 */
	protected static final char					ACTION_TRACKING_COOKIE_VALUE_SEPARATOR=		'-';
	/**
	 * Class that represents a pair of job ref and content variant ref; can also parse an encoded
	 * string (hex job ref, optionally followed by '_' and the decimal variant ref).
	 */
	public static class											JobAndContentVariantRef
	{
		/**
		 * Character that separates Tracker job ref and variant ref in encoded form
		 */
		private static final char	SEPARATOR							= '_';
		/**
		 * The content variant ref; <code>0</code> if none was encoded, <code>-1</code> if it could not be parsed
		 */
		public final int									mContentVariantRef;
		/**
		 * The Tracker job ref
		 */
		public final int										mJobRef;

		public JobAndContentVariantRef(
			String encodedRef
		)
		{
			int		contentVariantRef;
			int		encodingSeparatorIndex;

			//
			// Job ref in hex, optionally followed by _ and the decimal content variant ref
			//
			if ((encodingSeparatorIndex = encodedRef.indexOf( SEPARATOR )) > -1)
			{
				String	encodedVariant;

				encodedVariant = encodedRef.substring( encodingSeparatorIndex + 1 );
				try
				{
					contentVariantRef = Integer.parseInt( encodedVariant );
				} catch (Throwable t)
				{
					contentVariantRef = -1;
					Tracker.sLogger.log( "Invalid variant ref, defaulting to " + contentVariantRef + " (newest). Encoded value was '" + encodedVariant + "'. Error was: " + Util.getStackTrace( t ));
				}
				encodedRef = encodedRef.substring( 0, encodingSeparatorIndex );
			} else {
				//
				// No content variant ref encoded
				//
				contentVariantRef = 0;
			}
			mJobRef = Integer.parseInt( encodedRef, 16 );
			mContentVariantRef = contentVariantRef;
		}

		public static String encode( int jobRef, int variantRef )
		{
			StringBuilder	strBuilder;

			strBuilder = new StringBuilder( Integer.toHexString( jobRef ));

			strBuilder.append( SEPARATOR ).append( variantRef );
			return strBuilder.toString();
		}
	}

	/**
	 * Shared user-agent parser; provides a method for extracting the name, version, and type of client's user agent.
	 */
	public static final ServletUtil.UserAgentParser			USER_AGENT_PARSER=								new ServletUtil.UserAgentParser();

	/**
	 * Process event implemented by specialized servlet. The processEvent method
	 * should return after it has written its response to the servlet output
	 * stream.
	 * 
	 * @param request The servlet request object.
	 * @param response The servlet response object. The response has not yet
	 *            been committed.
	 * @throws ServletException Thrown if an exception occured in a request
	 *             handler method.
	 * @throws IOException Thrown if an exception occured writing to the
	 *             response's output stream.
	 */
	protected abstract void processEvent( HttpServletRequest request, HttpServletResponse response )
		throws ServletException, IOException;

	/**
	 * The one-pixel transparent GIF image data stream
	 */
	private static final byte[] GIF_DATA =
	{
		( byte ) 0x47, ( byte ) 0x49, ( byte ) 0x46, ( byte ) 0x38, ( byte ) 0x39, ( byte ) 0x61, //GIF89a
		( byte ) 0x01, ( byte ) 0x00, ( byte ) 0x01, ( byte ) 0x00, ( byte ) 0x80, ( byte ) 0x00, ( byte ) 0x00, //1x1
		( byte ) 0x00, ( byte ) 0x00, ( byte ) 0x00, ( byte ) 0xFF, ( byte ) 0xFF, ( byte ) 0xFF, ( byte ) 0x21,
		( byte ) 0xF9, ( byte ) 0x04, ( byte ) 0x01, ( byte ) 0x00, ( byte ) 0x00, ( byte ) 0x01, ( byte ) 0x00,
		( byte ) 0x2C, ( byte ) 0x00, ( byte ) 0x00, ( byte ) 0x00, ( byte ) 0x00, ( byte ) 0x01, ( byte ) 0x00,
		( byte ) 0x01, ( byte ) 0x00, ( byte ) 0x00, ( byte ) 0x02, ( byte ) 0x01, ( byte ) 0x4C, ( byte ) 0x00,
		( byte ) 0x3B
	};



	/**
	 * Initialize this servlet and the shared user-agent parser.
	 */
	@Override
	public void init()
		throws ServletException
	{
		super.init();
		//
		// Initialize the one utility user-agent parser instance
		//
		USER_AGENT_PARSER.getAndInitParser( Tracker.sLogger );
	}



	/**
	 * Handle a GET request: pass it to <code>processEvent</code> and record the
	 * request time in the system statistics.
	 * 
	 * @param request The servlet request object.
	 * @param response The servlet response object. The response has not yet
	 *            been committed.
	 * @exception IOException Thrown if an exception occured writing to the
	 *                response's output stream.
	 */

	public void doGet( HttpServletRequest request, HttpServletResponse response )
		throws ServletException, IOException
	{
		long startTime;

		if ( Tracker.sIsRunning == false)
		{
			response.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
			return;
		}

		startTime = System.currentTimeMillis();

		try
		{
			processEvent( request, response );
		} finally
		{
			TRKSystemStatisticsCollector statisticsCollector;

			if (( statisticsCollector = Tracker.getSystemStatisticsCollector() ) != null)
				statisticsCollector.addRequest( System.currentTimeMillis() - startTime );
		}
	}



	/**
	 * Write a transparent GIF image byte sequence to the HTTP response.
	 * 
	 * @param response The HttpServletResponse object for the current request
	 * @throws IOException If the response data cannot be piped to the network
	 *             socket
	 */
	protected void writeGifToResponse( HttpServletResponse response )
		throws IOException
	{
		response.setStatus( HttpServletResponse.SC_OK ); // 200 - success
		response.setHeader( "Pragma", "no-cache" );
		response.setHeader( "Cache-control", "no-cache" );
		response.setIntHeader( "Expires", -1 );
		response.setHeader( "Content-type", "image/gif" );
		response.setHeader( "Content-encoding", "binary" );
		response.getOutputStream().write( GIF_DATA );
	}



	/**
	 * Extract the user ID from the ref value; it starts two characters after the given separator index.
	 * 
	 * @param refValue The ref parameter value
	 * @param idAndCookieSeparatorIndex Index of the 'x' that precedes the user ID part
	 * @return The user ID
	 */
	protected String parseUserID( String refValue, int idAndCookieSeparatorIndex )
	{
		return refValue.substring( idAndCookieSeparatorIndex + 2 );
	}

	/**
	 * Search Tracker for a job row with the given ref.
	 * 
	 * @param jobRefInfo The job ref info with the job ref to look for. 
	 * @param EventInstanceID The event instance ID associated with this job ref.
	 * 
	 * @return <code>ZJobTableRow</code> instance, or <code>null</code> if the given job ref refers to an invalid job, or
	 * the current job ref points to a job in a previous instance (and we don't have a corresponding mapped ref)
	 */
	protected ZJobTableRow getJobAndMapRefIfNecessary( JobRefInfo jobRefInfo, String EventInstanceID )
	{
		try
		{
			ZJobTableRow jobRow;

			jobRow = Tracker.sJobsTable.readRow( jobRefInfo.getmJobRef() );
			if (jobRow == null)
			{
				if (EventInstanceID.equals( Tracker.getInstanceID() ) || Tracker.sPreviousInstanceIDJobRefMaximums.get( EventInstanceID ) != null)
				{
					int newJobRef;
					String baseInstanceID;

					baseInstanceID = Tracker.getBaseInstanceID();
					if ((newJobRef = Tracker.sJobMappingsTable.getMappedRef( jobRefInfo.getmJobRef(), baseInstanceID )) > -1)
					{
						jobRefInfo.setmJobRef( newJobRef );
						jobRefInfo.setmBaseInstanceID( baseInstanceID );

						jobRow = Tracker.sJobsTable.readRow( jobRefInfo.getmJobRef() );
					}
				}
			}
			return jobRow;
		} catch (ZXTableException | IOException ex)
		{
			Tracker.sLogger.log( "Error reading job row for job ref " + jobRefInfo.getmJobRef() + ". Error was: " + Util.getStackTrace( ex ));
			return null;
		}
	}



	/**
	 * Determines the IP address to store with the Event object based on the job row settings and the client's URL request
	 * object.
	 *
	 * @param jobRow The row from the jobs table for the job that is targeted by the current URL or Open Up event.
	 * @param request The servlet request for the current URL or Open Up event.
	 * @return The IP address to store with the the current URL or Open Up event.
	 */
	protected byte[] getIPAddress( ZJobTableRow jobRow, HttpServletRequest request )
	{
		byte[] result;

		result = new byte[4];
		if (jobRow.mTrackIPAddress)
		{
			try
			{
				result = NetUtil.textIpAddressToBytes( request.getRemoteAddr() );
			} catch (ParseException x)
			{
			}
		}
		return result;
	}
	/**
	 * Holds the event instance ID and the optional action tracking cookie information encoded
	 * in the leading part of a ref value.
	 */
	public static class ZInstanceIDAndActionTrackingCookieInfo
	{
		/**
		 * The lifetime of the Action Tracking Cookie, or <code>null</code>
		 */
		public final Integer mCookieLifetime;
		/**
		 * This string is the name of the Action Tracking Cookie, or <code>null</code>
		 */
		public final String mCookieName;

		/**
		 * This string is the Event Instance ID from the passed in ref value
		 */
		public final String mEventInstanceID;



		protected ZInstanceIDAndActionTrackingCookieInfo( String refValue, int idAndCookieSeparatorIndex )
		{
			String eventInstanceID;
			String cookieNameAndLifetime;
			String cookieName = null;
			Integer cookieLifetime = null;

			if ( refValue.charAt( 0 ) == 'z' )
			{
				//
				// Ref starting with 'z'
				//
				eventInstanceID = refValue.substring( 1, idAndCookieSeparatorIndex );
			} else {
				if ( refValue.startsWith( "3Dz" ) )
				{
					//
					// Ref starting with "3Dz"
					//
					eventInstanceID= refValue.substring( 3, idAndCookieSeparatorIndex );
				} else {
					eventInstanceID = refValue.substring( 0, idAndCookieSeparatorIndex );
				}
			}
			if ((idAndCookieSeparatorIndex= eventInstanceID.indexOf( ACTION_TRACKING_COOKIE_VALUE_SEPARATOR )) > -1)
			{
				//
				// Instance ID is followed by the cookie name and lifetime
				//
				cookieNameAndLifetime = eventInstanceID.substring( idAndCookieSeparatorIndex + 1 );
				eventInstanceID = eventInstanceID.substring( 0, idAndCookieSeparatorIndex );
				if ( (idAndCookieSeparatorIndex = cookieNameAndLifetime.indexOf( ACTION_TRACKING_COOKIE_VALUE_SEPARATOR )) > -1 )
				{
					cookieName = ACTION_TRACKING_COOKIE_NAME_PREFIX + cookieNameAndLifetime.substring( 0, idAndCookieSeparatorIndex );
					//
					// In case of error parsing the lifetime, make sure to consistently not have a cookie name
					//
					try
					{
						cookieLifetime = Integer.parseInt( cookieNameAndLifetime.substring( idAndCookieSeparatorIndex + 1 ));
					} catch (NumberFormatException ex)
					{
						cookieName = null;
					}
				}
			}
			//
			// Map instance IDs to current instance ID if necessary
			//
			mEventInstanceID = Tracker.mapInstanceIDToCurrent( eventInstanceID );
			mCookieName = cookieName;
			mCookieLifetime = cookieLifetime;
		}
	}
}
