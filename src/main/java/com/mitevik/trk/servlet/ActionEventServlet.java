package com.mitevik.trk.servlet;

import com.mitevik.lib.util.Util;
import com.mitevik.trk.Tracker;
import com.mitevik.trk.store.ActionEvent;
import com.mitevik.trk.store.EventDeviceType;
import com.mitevik.trk.store.EventQueue;
import com.mitevik.trk.store.JobRefInfo;
import com.mitevik.trk.store.ZJobTableRow;

import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet tracking action events.
 * Example for action tracking image request parameters:<br>
 * <br>
 * <code>instance=xxx&job=yyy&variant=zzz&user=ve&id=aa</code> with<br>
 * xxx: The instance ID of the instance in which the job that the user came from was sent.
 * yyy: The job reference number for the task, as used in the VE job.
 * zzz: The content variant reference number. May be not given (=0)
 * ve:  The VE user identification
 * aa:  The action ID
 */
public class ActionEventServlet 
	extends EventServletBase
{
	
	// === Constants ================================================================================

	/**
	 * Request parameter for VE user ID, mandatory; it's original value is a Java-String.
	 * This value is encoded with {@link Util#encodeURLString(String)}.
	 */
	public static final String USER_ID_PARAM = "user";

	/**
	 * Request parameter for the action ID, mandatory; it's original value is an integer.
	 * This value is encoded with {@link Integer#toString(int, int)} with radix 36.
	 */
	public static final String ACTION_ID_PARAM = "id";

	/**
	 * Request parameter for the tracking cookie ID, ID of the cookie to be written by the tracking servlet.
	 * If the request does not carry instance, job and user, the action is tracked from the cookie
	 * with this name (prefixed with "ATC.").
	 */
	public static final String COOKIE_NAME_PARAM = "name";

    /**
     * Parameter storing the instance ID across servlets.
     */
    public static final String INSTANCE_ID_PARAM = "instance";
    
    /**
     * Parameter storing the Job reference across servlets.
     */
    public static final String JOB_REF_PARAM = "job";
   
   /**
    * Parameter storing the content variant reference no. across servlets.
    */
   public static final String VARIANT_REF_PARAM = "variant";
       
   
	// === Methods ==================================================================================
	
   /**
    * Get the action event data from the parameters of the request and queue it 
    * for storing when the job arrives.
    * @throws IOException 
    */
	@Override
	protected void processEvent(HttpServletRequest req, HttpServletResponse resp) 
		throws IOException
	{
	   String instanceID = req.getParameter(INSTANCE_ID_PARAM);
	   String jobRefS = req.getParameter(JOB_REF_PARAM);
	   String contentVariantRefS = req.getParameter(VARIANT_REF_PARAM);
	   String userIDEnc = req.getParameter(USER_ID_PARAM);
      String contextVariable = req.getParameter(COOKIE_NAME_PARAM);

      Integer actionID;
      String actionIDEnc = req.getParameter(ACTION_ID_PARAM);
      try
      {
         // Radix 36 with a long parse, e.g. "zz" = 35*36+35 = 1295. Values beyond int range wrap
         // on the cast. A missing or unparsable value leaves actionID null, which disables both
         // branches below.
         actionID = (int)Long.parseLong(actionIDEnc, 36);            
      }
      catch(NumberFormatException e)
      {
         actionID = null;
      }

      // A non-numeric job parameter raises NumberFormatException here. The event is then silently
      // skipped and the GIF is still returned.
      try
      {
         // There seem to be two different ways to acquire the data, determined by the parameters passed
         if(instanceID != null && jobRefS != null && userIDEnc != null && actionID != null)
         {
            // Remap instance ID if necessary. It may refer to an instance that had been migrated to another instance ID
            instanceID = Tracker.mapInstanceIDToCurrent(instanceID);

            // to avoid collisions between instance IDs or between instance IDs and mapped job refs *for the same instance*
            // we need to verify the found mapped job ref is really for the mapped instance ID
            JobRefInfo jobRef = Tracker.getMappedJobRefAndCheckInstanceID(instanceID, Integer.parseInt(jobRefS));
            // Null when the mapped job ref cannot be confirmed for this instance ID; nothing is
            // tracked.
            if(jobRef != null)
            {
               // Stays 0 when the variant is missing or cannot be parsed.
               int contentVariantRef = 0;
               ZJobTableRow jobTitle = getJobAndMapRefIfNecessary(jobRef, instanceID);
               // Content variant is not necessary in some applications, so it is allowed to be invalid
               if(contentVariantRefS != null)
               {
                  // Catches Throwable so that a bad variant never drops the event itself.
                  try
                  {
                     contentVariantRef = Integer.parseInt(contentVariantRefS); 
                  }
                  catch(Throwable t)
                  {
                     Tracker.sLogger.log("Invalid variant ref, defaulting to 0. Encoded value was '"+
                                         contentVariantRefS + "'. Error was: " + Util.getStackTrace(t));
                  }
               }
               // The event is queued only when the job row exists and the sender's address passes
               // the do-not-track filter; otherwise the request is ignored without error.
               if(jobTitle != null && Tracker.sDoNotTrackFilter.isEventFromAllowedAddress(req))
               {                  
                  EventQueue.getInstance().addToMemoryQueue(new ActionEvent(
                     System.currentTimeMillis(), jobRef.getmJobRef(), contentVariantRef, 
                     userIDEnc,
                     getIPAddress(jobTitle, req), 
                     EventDeviceType.OTHER, 
                     (int)actionID), req.getHeader("User-Agent"));               
               }
            }
         }
         else if(contextVariable != null && actionID != null)
         {
            // try cookie tracking
            Cookie[] cookies = req.getCookies();
            // getCookies returns null when the request carries no cookies.
            if(cookies != null)
            {
               // For name=promo the cookie looked for is "ATC.promo", matching the name
               // ActionTrackingCookie is created with.
               String cookieName = "ATC." + contextVariable;
               for(Cookie c : cookies)
               {
                  if(cookieName.equals(c.getName()))
                  {
                     // Cookie value: <instance ID>-<encoded job and content variant ref>-<URL-encoded user ID>
                     String value = c.getValue();
                     int dragPos1, dragPos2;
                     // The value needs two '-' separators, so the instance ID cannot contain '-'.
                     // Everything after the second '-' is the user part, even if it contains more
                     // dashes.
                     if((dragPos1 = value.indexOf('-')) > -1
                        && (dragPos2 = value.indexOf('-', dragPos1+1)) > -1)
                     {
                        instanceID = Tracker.mapInstanceIDToCurrent(value.substring(0, dragPos1));
                        // Cookie tracking only counts events whose mapped instance is the current
                        // one. Cookies written by other instances are ignored.
                        if(instanceID.equals(Tracker.getInstanceID()))
                        {
                           JobAndContentVariantRef jobAndContentVariantRef = 
                              new JobAndContentVariantRef(value.substring(dragPos1+1, dragPos2));
                           JobRefInfo jobRef = new JobRefInfo(jobAndContentVariantRef.mJobRef, null);
                           // ActionTrackingCookie encodes the already encoded user ID once more,
                           // so one decode yields the same form the "user" parameter carries.
                           userIDEnc = Util.decodeURLString(value.substring(dragPos2+1));
                           ZJobTableRow jobTitle = getJobAndMapRefIfNecessary(jobRef, instanceID);
                           if(jobTitle != null && Tracker.sDoNotTrackFilter.isEventFromAllowedAddress(req))
                           {                  
                              EventQueue.getInstance().addToMemoryQueue(new ActionEvent(
                                 System.currentTimeMillis(), jobRef.getmJobRef(), 
                                 jobAndContentVariantRef.mContentVariantRef, 
                                 userIDEnc,
                                 getIPAddress(jobTitle, req), 
                                 EventDeviceType.OTHER, 
                                 (int)actionID), req.getHeader("User-Agent"));               
                           }
                        }
                     }
                     // Only the first cookie with the matching name is used, even if its value is
                     // malformed.
                     break;
                  }
               }
            }
         }
      }
      catch(NumberFormatException nfe)
      {
         // Do nothing, allow an empty gif to be returned
      }
      
		// The GIF is written whether or not an event was queued.
		writeGifToResponse(resp);
	}
}
