package com.mitevik.trk.servlet;

import com.mitevik.trk.Tracker;
import com.mitevik.trk.store.EventDeviceType;
import com.mitevik.trk.store.EventQueue;
import com.mitevik.trk.store.JobRefInfo;
import com.mitevik.trk.store.OpenUpEvent;
import com.mitevik.trk.store.ZJobTableRow;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * OpenUpServlet reports the event that a particular subscriber has
 * opened a job. This is done by "phoning home" for a one pixel GIF
 * image.
 */

public class OpenUpServlet
	extends EventServletBase
{
	/**
	 * Count the open-up event described by the "ref" parameter and answer with
	 * a transparent one pixel GIF image.
	 * 
	 * @param request The servlet request object.
	 * @param response The servlet response object. The response has not yet
	 *            been committed.
	 * @exception IOException Thrown if an exception occured writing to the
	 *                response's output stream.
	 */
	@Override
	protected void processEvent( HttpServletRequest request, HttpServletResponse response )
		throws IOException
	{
		String refValue;
		String userID;
		int firstXIndex, cookieDashIndex;
		ZJobTableRow jobRow;
		ActionTrackingCookie cookie;

		cookie = null;
		
		if ( ( refValue = request.getParameter( "ref" ) ) != null )
		{
			//
			// Find the first x, that will separate the job ref for now
			//
			if ( ( firstXIndex = refValue.indexOf( 'x' ) ) > -1 )
			{
				try
				{
					//
					// Find the dash before the job ref. We use this to catch old-format
					// URLs and ignore them.
					//
					cookieDashIndex = refValue.lastIndexOf( '-', firstXIndex );
					if ( cookieDashIndex > -1 )
					{
						JobAndContentVariantRef jobAndVariant;
						ZInstanceIDAndActionTrackingCookieInfo cookieInfo;
						JobRefInfo jobRefInfo;
						
						cookieInfo= new ZInstanceIDAndActionTrackingCookieInfo(refValue, cookieDashIndex);
						jobAndVariant = new JobAndContentVariantRef(refValue.substring( cookieDashIndex + 1, firstXIndex ));
						jobRefInfo = Tracker.getMappedJobRefAndCheckInstanceID( cookieInfo.mEventInstanceID, jobAndVariant.mJobRef );
						if (jobRefInfo != null)
						{
							if (firstXIndex < refValue.length() - 2)
								userID = parseUserID( refValue, firstXIndex );
							else
								userID = "DEF";
							cookie = ActionTrackingCookie.create( cookieInfo, jobRefInfo, userID, jobAndVariant.mContentVariantRef, request.isSecure() );
							jobRow = getJobAndMapRefIfNecessary( jobRefInfo, cookieInfo.mEventInstanceID );
							if ( (jobRow != null) && Tracker.sDoNotTrackFilter.isEventFromAllowedAddress( request ))
							{
								//
								// Put the event in the queue
								//
								EventQueue.getInstance().addToMemoryQueue(
									new OpenUpEvent(
										System.currentTimeMillis(), //timestamp
										jobRefInfo.getmJobRef(), //job ref
										jobAndVariant.mContentVariantRef, //variant ref
										userID, //user ID
										getIPAddress( jobRow, request ), //raw IP address
										EventDeviceType.OTHER //execution environment
									),
									request.getHeader( "User-Agent" )
								);
							}
						}
					}
				} catch ( NumberFormatException ex )
				{
					// Malformed parameter - not counted
				}
			}
		}

		//
		// If we have an action-tracking cookie assigned to the current event and the HTTP request, set the cookie in the response
		//
		if (cookie != null)
			cookie.addToResponse( response );

		writeGifToResponse( response );
	}

}
