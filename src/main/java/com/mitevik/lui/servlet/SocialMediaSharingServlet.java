/*
 * Handles requests whose servlet path ends in a numeric sharing-application reference followed by
 * ".shr", and redirects the client to that application's share URL. It reads the job ID and
 * content variant from the jobID parameter, looks up the mail job, and loads the sharing settings
 * of the job's owner. It then rebuilds every request parameter this servlet does not consume into
 * a query string, in name order, and bumps the forward level of any forward-to-friend data found
 * along the way. Unless the job was re-imported, it records the click. The query string is stored
 * as a short URL entry, which prepareShareCode merges with the message subject into the share
 * template; a "test" parameter sends the client to a test page instead.
 */
package com.mitevik.lui.servlet;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.ShortURLTable;
import com.mitevik.lui.db.tables.SocialSharingCountsTable;
import com.mitevik.lui.hosted.model.ForwardToFriendData;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hubplugin.it019.model.SocialMediaSharingApplication;
import com.mitevik.lui.model.ZRecipientID;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.social.it034.SocialMediaSharingApplicationSettings;
import com.mitevik.trk.TrackingReferenceIDs;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.util.RequestUtil;

/**
 * Servlet that generates redirects to Social Media Sharing application URLs.
 */
public class SocialMediaSharingServlet extends LUIServletBase
{
  /**
   * Only the length of this suffix is used: that many characters are cut from the end of the
   * servlet path before the rest is parsed as the application reference, and the suffix text
   * itself is never compared.
   */
  public static final String SHARE_URL_SUFFIX = ".shr";

  /**
   * A parameter value is treated as a URL with embedded forward-to-friend data after "&d=" only
   * when all three markers occur in it.
   */
  private static final String FORWARD_TO_FRIEND_MARKER_1 =
    "/list/forwardToFriend.html";

  private static final String FORWARD_TO_FRIEND_MARKER_2 = "?mContainer=";

  private static final String FORWARD_TO_FRIEND_MARKER_3 = "&mOwner=";

  private static final String FORWARD_TO_FRIEND_DATA_PARAM = "&d=";

  /**
   * These names are consumed by this servlet; any request parameter whose name matches one is left
   * out of the rebuilt long-URL query string.
   */
  public enum ShareUrlParam
  {
    /**
     * The long version of the view in browser URL.
     */
    URL_REF("url"),

    JOB_ID("jobID"),

    RECIPIENT_ID("userID"),

    SCRIPT_ON_OR_OFF("script"),

    NO_DYNAMIC_SHARE("nodyn"),

    BODY_TYPE("bodyType");

    public final String mName;

    ShareUrlParam(String paramName)
    {
      mName = paramName;
    }

    /**
     * Does a linear search over values() and returns null for any other name, which is how the
     * caller recognises pass-through parameters.
     */
    public static ShareUrlParam byName(String name)
    {
      for (ShareUrlParam param : values())
      {
        if (param.mName.equals(name))
        {
          return param;
        }
      }
      return null;
    }
  }

  public SocialMediaSharingServlet()
  {
    super(false, false);
  }

  @Override
  protected void writeToResponse(HttpServletRequest request,
    HttpServletResponse response) throws BadRequestServletException,
      NotFoundServletException, UnableToWriteServletResponseException
  {
    if (!LUIMain.isRunning())
      throw new NotFoundServletException();

    // The jobID value holds both the job ID and a content variant reference, which
    // ViewInBrowserServlet's decoder splits; a malformed value is reported as not found.
    String jobIDPlusContentVarRef = request.getParameter(ShareUrlParam.JOB_ID.
      mName);
    if (jobIDPlusContentVarRef == null)
      throw new NotFoundServletException();

    Pair<String, Integer> decodeJobIDAndContentVariantRef;
    try
    {
      decodeJobIDAndContentVariantRef = ViewInBrowserServlet.RequestData.
        decodeJobIDAndContentVariantRef(jobIDPlusContentVarRef);
    }
    catch (ViewInBrowserServlet.InvalidVIBRequestDataException e1)
    {
      throw new NotFoundServletException();
    }
    String jobID = decodeJobIDAndContentVariantRef.mFirst;
    int contentVariantRef = decodeJobIDAndContentVariantRef.mSecond;

    String longURL = request.getParameter(ShareUrlParam.URL_REF.mName);
    if (longURL == null)
      throw new NotFoundServletException();

    TrackingReferenceIDs.BodyType bodyType =
      TrackingReferenceIDs.BodyType.HTML;

    // A bodyType value that is not an integer is ignored, so the HTML default stays.
    String bodyTypeParam = request.getParameter(ShareUrlParam.BODY_TYPE.mName);
    if (bodyTypeParam != null)
    {
      try
      {
        bodyType = TrackingReferenceIDs.BodyType.byTypeCode(Integer.parseInt(
          bodyTypeParam));
      }
      catch (NumberFormatException e)
      {
      }
    }

    String socServletURLCode = request.getServletPath();
    // Drops the first path segment, so "/soc/12.shr" becomes "/12.shr"; a path with no second
    // slash is kept whole.
    int slashPos = socServletURLCode.indexOf('/', 1);
    if (slashPos > -1)
      socServletURLCode = socServletURLCode.substring(slashPos);

    int socialMediaSharingApplicationRef;
    try
    {
      // Cuts the leading slash and the suffix length, so "/12.shr" yields 12; a path too short for
      // the suffix throws IndexOutOfBoundsException and is reported as not found.
      socialMediaSharingApplicationRef = Integer.parseInt(socServletURLCode.
        substring(1, socServletURLCode.length() - SHARE_URL_SUFFIX.length()));
    }
    catch (NumberFormatException | IndexOutOfBoundsException e)
    {
      throw new NotFoundServletException();
    }

    try
    {
      MailJob mailJob = LUIMain.getJobCache().getJob(jobID);
      if (mailJob == null)
        throw new NotFoundServletException();

      User user = mailJob.getmOwner();
      SocialMediaSharingApplicationSettings smApp =
        LUIMain.getSocialMediaSettingsCache().getEntry(user).
          getSettingsBySharingApplicationRef(
            socialMediaSharingApplicationRef);
      // Forward-to-friend applications are not shared through this servlet.
      if (smApp == null || smApp.isForwardToFriend())
        throw new UnableToPerformSocialMediaSharingException();

      String shareURL = smApp.getShareURL();
      if (shareURL == null)
        throw new NotFoundServletException();

      String recipientIDString = request.getParameter(ShareUrlParam.RECIPIENT_ID.
        mName);
      ZRecipientID recipientID = null;
      if (recipientIDString != null)
      {
        // The first character of the userID value is dropped before the rest is URL-decoded into a
        // raw recipient ID.
        recipientID = ZRecipientID.fromRawID(URLDecoder.decode(
          recipientIDString.substring(1), StandardCharsets.UTF_8));
      }

      String charsetName = mailJob.getViewInBrowserCharset();
      if (charsetName == null)
        charsetName = LUIMain.Encoding.ISO1.mCharsetName;

      // Note that we don't use HttpServletRequest.getParameterMap(), because
      // we need parameters values in the original form, with & escaped
      // if necessary.
      HashMap parameterMap = new HashMap();
      // The raw query string is decoded in the job's view-in-browser charset, or ISO-1 when the
      // job has none; each map value is a String[] and only its first element is used below.
      RequestUtil.parseParameters(parameterMap, request.getQueryString(),
        charsetName);

      // Note that we process request parameters in the natural order of
      // parameter names.
      TreeSet<String> requestParamNames = new TreeSet<>();
      Enumeration<String> inputParameterNames = request.getParameterNames();
      while (inputParameterNames.hasMoreElements())
      {
        String paramName = inputParameterNames.nextElement();

        if (ShareUrlParam.byName(paramName) == null)
          requestParamNames.add(paramName);
      }

      StringBuilder longURLQueryString = new StringBuilder();
      // Stays -1 unless some parameter held decodable forward-to-friend data; when several do, the
      // last one in name order wins.
      int forwardLevel = -1;
      for (String paramName : requestParamNames)
      {
        if (!longURLQueryString.isEmpty())
          longURLQueryString.append('&');

        longURLQueryString.append(paramName);
        longURLQueryString.append('=');

        if ("a0".equals(paramName))
        {
          // We expect to find the recipient ID in the parameter named "a0"...
          if (recipientID == null)
            throw new NotFoundServletException();

          // The a0 value is always replaced by the recipient ID, URL-encoded twice.
          longURLQueryString.append(Util.encodeURLString(Util.encodeURLString(
            recipientID.mID)));
          continue;
        }

        String paramValue;

        // Names come from the request but values come from the raw-query map; a name missing from
        // the map gets an empty value.
        if (parameterMap.containsKey(paramName))
          paramValue = ((String[]) parameterMap.get(paramName))[0];
        else
          paramValue = "";

        if (paramValue.contains(FORWARD_TO_FRIEND_MARKER_1) &&
          paramValue.contains(FORWARD_TO_FRIEND_MARKER_2) &&
          paramValue.contains(FORWARD_TO_FRIEND_MARKER_3))
        {
          // It's likely that the long URL contains forward to friend data
          // preceded by &d=:
          int pos = paramValue.lastIndexOf(FORWARD_TO_FRIEND_DATA_PARAM);
          if (pos > -1)
          {
            pos += FORWARD_TO_FRIEND_DATA_PARAM.length();
            int endPos = paramValue.indexOf('&', pos);
            if (endPos == -1)
              endPos = paramValue.length();

            try
            {
              ForwardToFriendData ftfData = new ForwardToFriendData(
                paramValue.substring(pos, endPos));

              // The level read before the increment is the one used for the short URL and the
              // click record.
              forwardLevel = ftfData.getmForwardLevel();
              ftfData.incrementForwardLevel();

              paramValue = paramValue.substring(0, pos) + ftfData.
                getmEncryptedData() + paramValue.substring(endPos);
            }
            catch (ForwardToFriendData.IllegalDataException e)
            {
              // Unable to process the data; the value is passed on unchanged.
            }
          }
        }
        else
        {
          // Perhaps this is a forward to friend URL where forward to friend data
          // is in its own query string parameter:
          if (paramValue.length() >= 32)
          {
            // A value of 32 or more characters is tried as standalone forward-to-friend data;
            // shorter values pass through unchanged.
            try
            {
              ForwardToFriendData ftfData = new ForwardToFriendData(
                paramValue);

              forwardLevel = ftfData.getmForwardLevel();
              ftfData.incrementForwardLevel();

              paramValue = ftfData.getmEncryptedData();
            }
            catch (ForwardToFriendData.IllegalDataException e)
            {
              // Unable to process the data; the value is passed on unchanged.
            }
          }
        }

        // Every value, rewritten or not, is URL-encoded once more as it is appended.
        longURLQueryString.append(Util.encodeURLString(paramValue));
      }

      // The request must identify either a recipient or a forward-to-friend chain, otherwise it is
      // rejected.
      if (forwardLevel == -1 && recipientID == null)
        throw new NotFoundServletException();

      String redirectDestination;

      if (request.getParameter("test") != null)
      {
        redirectDestination = LUIMain.getServerContext(user) +
          "/JSP/socialMediaSharingTest.jsp?socialMediaApplication=" +
            smApp.getHTMLSafeDisplayName();
      }
      else
      {
        // The gatekeeper stays held while the click is recorded, the short URL is created and the
        // share code is built, and try-with-resources releases it.
        try (Gatekeeper gpr = LUIMain.GATEKEEPER.enter())
        {
          if (!mailJob.ismReImportedJob())
          {
            // "m" is appended after the sorted parameters and only for jobs that were not
            // re-imported; it also makes the query string non-empty.
            longURLQueryString.append('&').append("m").append('=').append(
              socialMediaSharingApplicationRef);

            // Clicks with no recipient are recorded under a "DEF" recipient carrying the forward
            // level read from the data.
            SocialSharingCountsTable.registerShareIconClickAsynchronously(mailJob,
              contentVariantRef, recipientID == null ? new ZRecipientID(
              "DEF", forwardLevel) : recipientID,
              socialMediaSharingApplicationRef, bodyType, request.getRemoteAddr(),
              request.getHeader("User-Agent"),
              System.currentTimeMillis());
          }

          StringBuilder shortURL = new StringBuilder();
          shortURL.append(HostedUtil.getSubscriberPagesServerContext(user)).
            append('/').append(longURL);

          // The query string is empty only for a re-imported job that has no pass-through
          // parameters; in that case the short URL carries no id.
          if (!longURLQueryString.isEmpty())
          {
            String shortURLEntryID = ShortURLTable.get().
              createAndGetIDForViewInBrowserParams(
                longURLQueryString.toString(), jobID,
                socialMediaSharingApplicationRef);

            shortURL.append('?').append("id").append('=');
            // The level is the recipient's level plus one when a recipient is known, for example 0
            // becomes 1; otherwise it is the level found in the forward-to-friend data.
            shortURL.append(ShortURLTable.encodeForwardLevel(
              recipientID != null ? recipientID.mForwardLevel + 1 : forwardLevel));
            shortURL.append(Util.encodeHTMLString(shortURLEntryID));
          }

          redirectDestination = prepareShareCode(smApp.getShareURL(),
            shortURL.toString(), mailJob.getmContent().getmSubject());
        }
      }
      response.sendRedirect(redirectDestination);
    }
    catch (IOException | ZXObjectStoreException | InternalServerException |
      SQLException | ZXRemoteException e)
    {
      throw new UnableToWriteServletResponseException(
        "Unable to redirect to social network url. Long URL: " + longURL, e);
    }
    catch (ShortURLTable.ParamsTooLongException e)
    {
      // A query string too long to store is reported as a sharing failure, not as a write error.
      throw new UnableToPerformSocialMediaSharingException();
    }
  }

  /**
   * Replaces the URL and SUBJECT merge tokens in the template with the URL-encoded short URL and
   * subject, and replaces the HostName token with an empty string.
   */
  public static String prepareShareCode(String shareURLTemplate, String url,
    String mSubject)
  {
    StringBuilder shareCode = new StringBuilder(shareURLTemplate);
    Util.replaceStringBuilder(shareCode, SocialMediaSharingApplication.ShareURLMergeToken.URL.
      getAsFullMergeToken(), Util.encodeURLString(url));
    Util.replaceStringBuilder(shareCode, SocialMediaSharingApplication.ShareURLMergeToken.SUBJECT.
      getAsFullMergeToken(), Util.encodeURLString(mSubject));
    Util.replaceStringBuilder(shareCode, "{{HostName}}", "");

    return shareCode.toString();
  }
}
