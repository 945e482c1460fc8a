package com.mitevik.trk.servlet;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.trk.TRKIni;
import com.mitevik.trk.Tracker;
import com.mitevik.trk.store.JobRefInfo;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;

public class ActionTrackingCookie
   extends Cookie
{
   private ActionTrackingCookie(@NotNull String name, @NotNull String value, int lifetimeInDays, boolean isSecure, boolean forRootPath)
   {
      super(name, value);
      // A lifetime of 0 makes a session cookie (-1). Otherwise days are converted to seconds, e.g.
      // 30 gives 2592000. Above 24855 days the int product overflows.
      setMaxAge(lifetimeInDays == 0 ? -1 : lifetimeInDays * 24 * 3600);
      setSecure(isSecure);
      // Without this flag the cookie path is left to the servlet container's default.
      if(forRootPath)
         setPath("/");
   }
   
   public void addToResponse(@NotNull HttpServletResponse resp)
   {
	   resp.addCookie(this);
	   // Browsers accept SameSite=None only on Secure cookies, so the attribute is added only in
	   // that case.
	   if (this.getSecure()) {
		   List<String> headers = new ArrayList<>(resp.getHeaders("Set-Cookie"));
		   int last = headers.size() - 1;
		   headers.set(last, headers.get(last) + "; SameSite=None");
		   resp.setHeader("Set-Cookie", headers.get(0));
		   for (int i = 1; i < headers.size(); i++)
			   resp.addHeader("Set-Cookie", headers.get(i));
	   }
   }
   
   /**
    * Create a tracking cookie from the given parameters. Returns <code>null</code> if the <code>infoFromReq</code>
    * has no cookie name or cookie lifetime.
    * @param infoFromReq Tracking cookie info
    * @param jobRef Job ref no. as known to the client, without encoded migration info, i.e. in the clients (migrated) instance.
    * @param userIDEnc user ID of the recipient
    * @param contentVariantRef the reference number of the content variant that was used for sending the message
    * @param isCookieForSecureURLs true if the cookie being written is to be used for URLs that use the "https" protocol, false for plain "http" URLs.
    * @return ActionTrackingCookie - Cookie that needs to be written to the response of this request, or <code>null</code>.
    */
   public static ActionTrackingCookie create(
         @NotNull EventServletBase.ZInstanceIDAndActionTrackingCookieInfo infoFromReq,
         @NotNull JobRefInfo jobRef, 
         @NotNull String userIDEnc,
         int contentVariantRef,
         boolean isCookieForSecureURLs)
   {
      // Callers must handle null; no cookie is produced without both a name and a lifetime.
      if(infoFromReq.mCookieName == null || infoFromReq.mCookieLifetime == null)
      {
         // No valid tracking cookie can be written without name and lifetime
         return null;
      }
      
      // create a valid tracking cookie
      // Value is prefixed with the instance ID of the creating instance, to map it to the correct target instance
      // upon tracking for renamed instances
      String valueToWrite = Tracker.getInstanceID() + "-" +
                           EventServletBase.JobAndContentVariantRef.encode(jobRef.getmJobRef(), contentVariantRef) + "-" +
                           Util.encodeURLString(userIDEnc);
      
      // The value has the form <instance ID>-<encoded job and variant ref>-<URL-encoded user ID>,
      // the layout ActionEventServlet parses. The root path flag defaults to false when the ini
      // entry is absent.
      return new ActionTrackingCookie(infoFromReq.mCookieName, valueToWrite, infoFromReq.mCookieLifetime, 
    		                          isCookieForSecureURLs, Tracker.sIniValues.getIniBoolean(TRKIni.Entry.COOKIES_FOR_ROOT_PATH, false));
   }   
}
