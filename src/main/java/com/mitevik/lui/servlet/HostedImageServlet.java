package com.mitevik.lui.servlet;

import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.CustomDesignLogoAction;
import com.mitevik.lui.actions2.CustomDesignUtil;
import com.mitevik.lui.hosted.form.MemberAreaCustomizationStatus;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.ListContainerCache;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MemberAreaLayoutCustomization;
import com.mitevik.lui.hosted.subs.action.DisplayPageAction;
import com.mitevik.lui.model.HTMLBinaryUtil;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.Content;
import com.mitevik.lui.model.it019.HTMLBinary;
import com.mitevik.lui.model.it019.HTMLContent;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.SendableMailData;
import com.mitevik.lui.report.model.SpecialUrlDetails;
import com.mitevik.lui.report.model.SpecialUrlType;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholderValues;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.ClientAbortException;

public class HostedImageServlet extends LUIServletBase
{
	public static final String	IMAGE_TYPE_PARAM	= "t";
	public static final String	SCOPE_PARAM						  = "s";
	public	static final String	JOB_ID_PARAM		= "j";
	public	static final String	CONTAINER_PARAM					  = "ds";
	public	static final String	IMAGE_ID_PARAM		= "i";
	public static final String	IMAGE_NAME_PARAM	= "name";

	public	static final String	HOSTED_IMAGE_PLACEHOLDER_ID_PREFIX	= "L-Soft.Hosted.Image:";

	/**
	 * This is the internal name of the servlet.
	 */
	public	static final String	SERVLET_PATH	= "/img/pic";

	public enum ImageType
	{
		LOGO, LOGO_NEW, HTML_IMAGE, SUBSCRIBER_PAGE_IMAGE, SUBSCRIBER_PAGE_EDIT_IMAGE;
	}

	/**
	 * Consists of #/img/pic?t=HTML_IMAGE&j=JOBID&i=IMG_ID for preview.
	 */
	public static final Pattern	IMAGE_URL_PATTERN	= Pattern.compile("#" + HostedImageServlet.SERVLET_PATH + "\\?" + IMAGE_TYPE_PARAM + "=" + ImageType.HTML_IMAGE + "&" + JOB_ID_PARAM + "=(?<jobId>[^/]+)&" + IMAGE_ID_PARAM + "=(?<imageId>[^/]+)");

	public static final String	CID_GROUP_NAME		= "cid";
	/**
	 * The cid group takes everything after "cid:" up to the first '/'.
	 */
	public static final Pattern	CID_URL_PATTERN	= Pattern.compile("(?:cid:)(?<" + CID_GROUP_NAME + ">[^/]+)");


	public static String getPreviewBaseUrl(CacheScope isHosted, HttpServletResponse response)
	{
		// Unlike getBaseUrl, the servlet path here goes through response.encodeURL before the '?'
		// is appended.
		return HostedUtil.getSubscriberPagesServerContext(isHosted)
				+ response.encodeURL(HostedImageServlet.SERVLET_PATH + "?");
	}

	public static String getImageUrlPlaceholder(String imageID)
	{
		return HOSTED_IMAGE_PLACEHOLDER_ID_PREFIX + imageID;
	}

	/**
	 * Get filename from PLO.
	 * 
	 * @param image
	 * @return filename
	 */
	public static String getFileNameFromImagePLO(PersistentLargeObject image)
	{
		String[] ct_fn = HostedImageServlet.getContentTypeAndFileNameFromImagePLO(image);
		// Null when the content description carries no file name after a semicolon.
		return ct_fn == null ? null : ct_fn[1];
	}
	
	/**
	 * Get Content-Type and filename from PLO.
	 * 
	 * @param image
	 * @return content type and filename, or null
	 */
	public static String[] getContentTypeAndFileNameFromImagePLO(PersistentLargeObject image)
	{
		String ct = image.getContentDescription();
		if (ct != null)
		{
			int index = ct.indexOf(';');
			// The semicolon must exist and must not be the last character, so "image/png;logo.png"
			// gives {"image/png", "logo.png"}, while "image/png" or "image/png;" gives null.
			if (index > -1 && index < ct.length() - 1) {
				return new String[] { 
						ct.substring(0, index),
						ct.substring(index + 1)
				};
			}
		}
		return null;
	}


	/**
	 * Replaces all URL occurences for previewing inline images with an internal placeholder: {@value #HOSTED_IMAGE_PLACEHOLDER_ID_PREFIX}+&lt;imageid&gt;.
	 * Structure of the replaced value: [baseUrl]?t=[imagetype]&i=[imageid][&amp;...]
	 * @param message
	 * @param baseUrl
	 * @param inlineHostedImages
	 * @param cst CST for checking permissions for images
	 */
	public static void replaceImagePreviewUrlsWithPlaceholders(
			StringBuilder message, 
			String baseUrl, 
			Hashtable<String, PersistentLargeObject> inlineHostedImages,
			ImageType imagetype,
			String cst)
	{
		// A null map leaves the message untouched.
		if (inlineHostedImages == null) return;

		for (String imageID : inlineHostedImages.keySet()) {
			// The URL is rebuilt exactly as getImageUrlForPreview builds it. If any of baseUrl,
			// file name, image type or cst differ from what was emitted, nothing matches and
			// nothing is replaced.
			String fullDownloadUrl = getImageUrlForPreview(baseUrl, 
					imageID, getFileNameFromImagePLO(inlineHostedImages.get(imageID)), imagetype, cst);
			String placeholder = getImageUrlPlaceholder(imageID);

			int fullDownloadUrlLen = fullDownloadUrl.length();

			// replace all occurences of the URL with the placeholder, continue searching behind the inserted placeholder
			int pos = -1, found;
			// Each search starts behind the previously inserted placeholder, so replacement text
			// is never scanned again.
			while ((found = Util.indexIn(message, fullDownloadUrl, pos+1)) > -1) {
				message.replace(found, found+fullDownloadUrlLen, placeholder);

				pos = found + placeholder.length() - 1;
			}
		}
	}

	/**
	 * Replaces all occurrences of <code>cid:&lt;cid&gt;</code> URLs in message with a correct
	 * HTTP download URL.
	 * @param cids		  Collection of CIDs to replace, might be null. Matches must be case-<b>sensitive</b>!
	 * @param jobID
	 * @param scope defines the scope to use for getting the appropriate URL base
	 * @param msg
	 * 
	 * @see #getDeliveryUrl
	 */
	@SuppressWarnings("null") 
	public static void replaceCidURLsWithDeliveryUrls(
			@Nullable Collection<String> cids,
			@NotNull String jobID, 
			@NotNull CacheScope scope, 
			@NotNull StringBuilder msg)
	{
		// For null or empty CIDs the message is left as is, and no base URL is computed.
		if(cids == null || cids.isEmpty()) return;

		final String baseUrl = getBaseUrl(scope);

		for (String cid : cids)
		{
			// The prefix test is case-sensitive. The short CID is what getHTMLBinary later
			// prefixes again with "L-Soft" or "CompactL-Soft".
			final String shortCID = cid.startsWith("CompactL-Soft")
					? cid.substring(HTMLBinaryUtil.COMPACT_PREFIX_LENGTH)		// CompactL-Soft.0 --> 0
					: cid.substring(HTMLBinaryUtil.CID_PREFIX_LENGTH);			// L-Soft.0 --> 0

			String url = getDeliveryUrl(baseUrl, jobID, shortCID);
			Util.replaceStringBuilder(msg, "cid:"+cid, url);
		}
	}


	/**
	 * Generates the delivery URL for an image in the HTML content.
	 * @param baseURL			The baseUrl from {@link #getBaseUrl}
	 * @param jobID				The ID of the MailJob to construct the url for
	 * @param contentCID			The ID of the image without the CID prefix
	 * @return					The url
	 */
	public static String getDeliveryUrl(String baseURL, String jobID, String contentCID)
	{
		// Job ID and CID are URL-encoded, and parameters are joined with a raw '&', unlike the
		// "&amp;" used by getImageUrlForPreview.
		String deliveryUrl = baseURL + Util.format(IMAGE_TYPE_PARAM+"={0}&"+
				JOB_ID_PARAM+"={1}&"+IMAGE_ID_PARAM+"={2}", 
				new Object[] { 
				ImageType.HTML_IMAGE, 
				Util.encodeURLString(jobID),
				Util.encodeURLString(contentCID)
		});
		return deliveryUrl;
	}

	@NotNull
	public static String getBaseUrl(@Nullable CacheScope isHosted)
	{
		// The result ends with '?', so callers append parameters directly.
		return HostedUtil.getSubscriberPagesServerContext(isHosted) + SERVLET_PATH + '?';
	}

	/**
	 * @param smd SenableMailData for the job
	 * @param passedCIDs additional CIDs to include, might be null
	 * @return The sorted set of all CIDs
	 */
	@NotNull
	public static Set<String> getAllCIDsInJob(@NotNull final SendableMailData smd, @Nullable Collection<String> passedCIDs)
	{
		// The TreeSet sorts the CIDs and drops duplicates coming from the different sources.
		final TreeSet<String> cids = new TreeSet<String>();

		// from message content
		Collection<String> messageCIDs = smd.getContentBinaryCIDs();
		if (messageCIDs != null)
			cids.addAll(messageCIDs);

		// passed cids...
		if (passedCIDs != null)
			cids.addAll(passedCIDs);

		// from the template placeholder values
		final TemplatePlaceholderValues tph = smd.getContentTemplatePlaceholderValues();
		if (tph != null){
			Collection<String> tphAdditionalInlineBinaryCids = tph.getAdditionalInlineBinaryCIDs();
			if(tphAdditionalInlineBinaryCids != null)
				cids.addAll(tphAdditionalInlineBinaryCids);

			cids.addAll(tph.getAllBinaryCIDs());
		}

		return cids;
	}

	public static String getImageUrlForPreview(String baseUrl, String imageID, String altText, ImageType imagetype, String cst)
	{
		// Parameters are joined with "&amp;", and the result always ends with a trailing "&amp;".
		// Only the alt text is URL-encoded, and it becomes an empty value when null.
		String downloadURL = baseUrl + Util.format(IMAGE_TYPE_PARAM+"={0}&amp;"+
							IMAGE_ID_PARAM+"={1}&amp;"+IMAGE_NAME_PARAM+"={2}&amp;{3}={4}&amp;", 
					new Object[] 
							{ 
								imagetype,
								imageID,
								altText == null ? "" : Util.encodeURLString(altText),
								"CST",
								cst
							});

		return downloadURL;
	}
	
	/**
	 * Returns download URL for Social Media images.
	 * @param VIBRequestIndex Request index corresponding to image number from VIBRequest
	 * @param request Request
	 * @return Download URL for Social Media images
	 * @throws InternalServerException Thrown if invalid data in View-In-Browser request
	 */
	public static String getHostedImageURLFromVIBRequest(int VIBRequestIndex, HttpServletRequest request) throws InternalServerException
	{
		try
		{
			ViewInBrowserServlet.RequestData vibData = new ViewInBrowserServlet.RequestData(request);
			
			// The image ID is "SocialMedia" followed by the index, so index 2 gives
			// "i=SocialMedia2".
			return request.getContextPath()+ 
					SERVLET_PATH + "?"+
					IMAGE_TYPE_PARAM + "=" + ImageType.HTML_IMAGE +
					"&" +
					JOB_ID_PARAM + "=" + vibData.mJobID +
					"&" +
					IMAGE_ID_PARAM + "=" + "SocialMedia" + VIBRequestIndex;
		}
		catch (ViewInBrowserServlet.InvalidVIBRequestDataException e)
		{
			throw new InternalServerException("Invalid data in View-In-Browser request", e);
		}
	}

	public HostedImageServlet()
	{
		super(true, false);
	}
	
	@Override
	public void init(ServletConfig sc) throws ServletException
	{
		super.init(sc);

		// images in the list context are served without login
		ServletContext servletContext = sc.getServletContext();
		// The context path is checked once at init, so the login requirement is lifted for every
		// request this instance serves under "/list".
		if (servletContext.getContextPath().equals("/list")) this.mRequireLogin = false;
	}


	
	
	@Override
	protected void writeToResponse(HttpServletRequest request,	HttpServletResponse response) throws BadRequestServletException,
																UnableToWriteServletResponseException,
																NotFoundServletException,
																ServiceUnavailableServletException
	{
		// While LUIMain is not running, the request is refused before any parameter is read.
		if (!LUIMain.isRunning())
			throw new ServiceUnavailableServletException();

		// An absent or unknown type gives null and ends in the not-found exception below.
		ImageType imageType = Util.safeValueOf(ImageType.class, request.getParameter(IMAGE_TYPE_PARAM));
		
		if(imageType != null)
		{
			// ClientAbortException is an IOException, so its catch has to come before the
			// multi-catch. An aborted client ends the request silently, while other I/O and
			// internal errors become UnableToWriteServletResponseException.
			try
			{
				switch (imageType)
				{
						case LOGO:
							sendCustomDesignLogo(request, response);
							return;
							
						case LOGO_NEW:
							sendNewCustomDesignLogo(request, response);
							return;
							
						case HTML_IMAGE:
							sendJobImage(request, response);
							return;

						case SUBSCRIBER_PAGE_IMAGE:
							sendDatasetSessionImage(request, response);
							return;

						case SUBSCRIBER_PAGE_EDIT_IMAGE:
							sendDatasetEditSourceImage(request, response);
							return;
				}
			}
			catch (ClientAbortException e)
			{
				// client has aborted request - ignore
				return;
			}
			catch (IOException | InternalServerException e)
			{
				throw new UnableToWriteServletResponseException("Unable to write image to response", e);
			}
		}

		throw new NotFoundServletException();
	}

	private void sendJobImage(HttpServletRequest request, HttpServletResponse response) throws IOException, InternalServerException, NotFoundServletException
	{
		String	jobID = request.getParameter(JOB_ID_PARAM);

		if (jobID == null) throw new NotFoundServletException();

		String	imageID = request.getParameter(IMAGE_ID_PARAM);

		if (imageID == null)	throw new NotFoundServletException();
		
		MailJob job = LUIMain.getJobCache().getJob(jobID);
		
		if (job == null)	throw new NotFoundServletException();

		HTMLBinary htmlBinary = getHTMLBinary(imageID, job);
		if (htmlBinary == null)
			throw new NotFoundServletException();

		writeImageToResponse(htmlBinary, response);
	}

	@Nullable
	private static HTMLBinary getHTMLBinary(String imageID, MailJob job) throws NotFoundServletException
	{
		// Content that is not HTML throws not-found here rather than returning null. Callers treat
		// both outcomes as not found.
		Content cont = job.getmContent();
		
		if (!(cont instanceof HTMLContent))
			throw new NotFoundServletException();
		
		HTMLContent	content = (HTMLContent)cont;
		
		// first try to find a binary with <code>imageID</code>
		// in content binaries
		HTMLBinary htmlBinary = content.getBinary("L-Soft" + imageID);
		if (htmlBinary == null) {
			//If not found, try to find the compact version
			htmlBinary = content.getBinary("Compact" + "L-Soft" + imageID);
		}
		if (htmlBinary == null) {
			//If not found, try to find in content binaries replaced CIDs
			htmlBinary = content.getHTMLBinaryForReplacedDropIn("L-Soft" + imageID);
		}
		if (htmlBinary == null) {
			// not found in content binary, look in TPH
			TemplatePlaceholderValues tph = content.getmPlaceholderValues();
			if (tph != null) 
			{
				// first try to find a binary with <code>imageID</code>
				// in template placeholder values
				htmlBinary = tph.getAdditionalInlineBinary("L-Soft" + imageID);
				
				if (htmlBinary == null) {
					// Only this last lookup uses the image ID without the "L-Soft" prefix.
					htmlBinary = tph.getBinaryForImageID(imageID);
				}
			}
		}
		return htmlBinary;
	}
	
	private void sendDatasetSessionImage(HttpServletRequest request, HttpServletResponse response) throws IOException, NotFoundServletException
	{
		String	imageID = request.getParameter(IMAGE_ID_PARAM);

		if (imageID == null)	throw new NotFoundServletException();
		
		String scope = request.getParameter(SCOPE_PARAM);

		if (scope == null)	throw new NotFoundServletException();

		String containerID = request.getParameter(CONTAINER_PARAM);

		if (containerID == null)	throw new NotFoundServletException();

		ListContainerCache	cache	= LUIMain.getListContainerCache();
		ListContainer	listContainer;

		try
		{
			// InternalServerException is rethrown as IOException, so the dispatcher reports it as
			// a write failure.
			listContainer = cache.getEntry(CacheScope.decodeCacheScope(scope), containerID);
		}
		catch (InternalServerException e)
		{
			throw new IOException("Unable to get list container", e);
		}
		
		// A missing container, customization or image all result in not-found.
		MemberAreaLayoutCustomization	customization	= listContainer == null ? null : listContainer.getmMemberAreaCustomization();
		PersistentLargeObject			plo				= customization == null ? null : customization.getImage(imageID);
		
		if (plo == null)	throw new NotFoundServletException();
		
		writeImageToResponse(plo, response);
	}
	
	/**
	 * Formular images are taken from the customization status of the session.
	 * 
	 * @param request
	 * @param response
	 * @throws IOException
	 * @throws NotFoundServletException
	 */
	private void sendDatasetEditSourceImage(HttpServletRequest request, HttpServletResponse response) throws IOException, NotFoundServletException
	{
		String	imageID = request.getParameter(IMAGE_ID_PARAM);

		if (imageID == null)	throw new NotFoundServletException();
		
		MemberAreaCustomizationStatus	customizationStatus	= (MemberAreaCustomizationStatus)DisplayPageAction.getCustomizationStatus(request);
		PersistentLargeObject			plo					= customizationStatus == null ? null : customizationStatus.getHostedImages().getPLO(imageID);
		
		if (plo == null)	throw new NotFoundServletException();
		
		writeImageToResponse(plo, response);
	}
	
	private void sendCustomDesignLogo(HttpServletRequest request, HttpServletResponse response) throws IOException, NotFoundServletException, InternalServerException, BadRequestServletException
	{
		String scope = request.getParameter(SCOPE_PARAM);

		// A missing or undecodable scope is a bad request, while a missing logo is not found.
		if (scope == null)
			throw new BadRequestServletException("Missing request parameter "+SCOPE_PARAM);

		CacheScope decodeCacheScope = CacheScope.decodeCacheScope(scope);
		if (decodeCacheScope == null)
			throw new BadRequestServletException("Invalid request parameter "+SCOPE_PARAM);

		PersistentLargeObject			plo = CustomDesignUtil.getCustomLogo(decodeCacheScope);
		
		if (plo == null)
			throw new NotFoundServletException();
		
		writeImageToResponse(plo, response);
	}
	
	private void sendNewCustomDesignLogo(HttpServletRequest request, HttpServletResponse response) throws NotFoundServletException, IOException
	{
		// The logo comes only from the current session's attribute. Without it the response is
		// not-found.
		CustomDesignLogoAction.LogoContainer	logoContainer	= (CustomDesignLogoAction.LogoContainer)request.getSession().getAttribute(CustomDesignLogoAction.LOGO_SESSION_KEY);
		
		if (logoContainer == null)
			throw new NotFoundServletException();

		writeImageToResponse(logoContainer.getmPLO(), response);
	}
	
	private void writeImageToResponse(PersistentLargeObject image, HttpServletResponse response) throws IOException
	{
		try (InputStream is = image.getInputStream())
		{
			String contentType = image.getContentDescription();
			
			if (contentType != null)
			{
				// Only the part before ';' is used as content type, so "image/png;logo.png" sends
				// "image/png". Without ';' the whole description is used.
				int	comma = contentType.indexOf(';');
				
				if (comma > -1)	contentType = contentType.substring(0, comma);
			}
			
			writeImageToResponse(is, contentType, response);
		}
		catch (ZXObjectStoreException ex)
		{
			// Object store failures are rethrown as IOException.
			throw new IOException(ex);
		}
	}
	
	private void writeImageToResponse(HTMLBinary htmlBinary, HttpServletResponse response) throws IOException
	{
		try (InputStream is = htmlBinary.getInputStream())
		{
			writeImageToResponse(is, htmlBinary.getmContentType(), response);
		}
	}
	
	private void writeImageToResponse(InputStream inputStream, String contentType, HttpServletResponse response) throws IOException 
	{
		// The content-type header is set only when a type is known.
		if (contentType != null)
			response.setHeader("content-type", contentType);
		
		response.setHeader("content-encoding", "binary");
		
		// The input stream is closed by the caller's try-with-resources, and the response output
		// stream is not closed here.
		IOUtil.copyStreams(inputStream, response.getOutputStream());
	}

	@Nullable
	public static SpecialUrlDetails parseSpecialUrlDetailsFromURL(@NotNull String trackingUrlProcessed)
	{
		// only preview URLs of HTML images are recognized
		Matcher m = IMAGE_URL_PATTERN.matcher(trackingUrlProcessed);
		if (m.matches()) {
			MailJob			mj			= null;
			HTMLBinary		image		= null;
			try
			{
				// The job ID is URL-decoded before lookup, while the image ID is passed exactly as
				// matched.
				mj = LUIMain.getJobCache().getJob(Util.decodeURLString(m.group("jobId")));
				if (mj == null) {
					return null;
				}
			}
			catch (InternalServerException e)
			{
				// Every lookup failure yields null rather than an exception.
				return null;
			}
			
			try
			{
				image = getHTMLBinary(m.group("imageId"), mj);
				if (image == null) {
					return null;
				}
			} catch (NotFoundServletException e) {
				return null;
			}

			return new SpecialUrlDetails(
					SpecialUrlType.HTML_IMAGE_DOWNLOAD, 
					mj.getmID(), 
					image.getmFilename());
		} 

		return null;
	}
	

}
