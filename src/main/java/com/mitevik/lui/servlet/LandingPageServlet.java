package com.mitevik.lui.servlet;

import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.parser.CalculateException;
import com.mitevik.lib.parser.ParseException;
import com.mitevik.lib.parser.ResultType;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.EmptyIterator;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.OneElementIterator;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.InvalidRecursiveReplacementException;
import com.mitevik.lui.model.ContentTransformerForLandingPageView;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.DropInReplacer;
import com.mitevik.lui.model.SysDropInReplacer;
import com.mitevik.lui.model.ZRecipientID;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;
import com.mitevik.lui.model.it019.HTMLBinary;
import com.mitevik.lui.model.it019.HTMLContent;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.MailJobPropertiesForDropInValidation;
import com.mitevik.lui.model.it019.MailJobPropertiesForURLProcessors;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.sender.ContentTransformerResultInfo;
import com.mitevik.lui.model.sysdropin.RecipientSpecificData;
import com.mitevik.lui.model.sysdropin.RecipientSpecificDataProviderWrapper;
import com.mitevik.lui.model.sysdropin.SysDropIn;
import com.mitevik.lui.model.sysdropin.SysDropInBase;
import com.mitevik.lui.model.transformations.ContentTransformationUtil;
import com.mitevik.lui.model.transformations.ParsedHTMLTag;
import com.mitevik.lui.model.v06.FontList;
import com.mitevik.lui.model.v06.LandingPages;
import com.mitevik.lui.parser.LUIFormulaTree;
import com.mitevik.lui.parser.MergeFieldCalculationInfo;
import com.mitevik.lui.recipients.model.it019.Headers;
import com.mitevik.lui.recipients.model.it019.MergeDataSupplier;
import com.mitevik.lui.report.model.SpecialUrlDetails;
import com.mitevik.lui.report.model.SpecialUrlType;
import com.mitevik.lui.report.model.ZLinkInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.Normalizer;
import java.util.Base64;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jsoup.nodes.Document;

/**
 *
 * Servlet for showing the landing pages of a MailJob and the images on them.
 *
 */
public class LandingPageServlet
	extends LUIServletBase
{
	public static final String PAGE_FOLDER_NAME="/lp/";
	private static final String IMAGE_FOLDER_NAME="/lpimg/";
	public static final String RECIPIENT_ID_PARAM="x";
	private static final String RECIPIENT_ADDRESS_INDEX_PARAM="y";
	public static final String HASH_OR_CID_PARAM="z";
	public static final String CONTENT_VARIANT_REF="v";

	/**
	 * Placeholder URL for a landing page; {0} is replaced by the page ID.
	 */
	public static final String GENERIC_PLACEHOLDER_URL="http://download/?L-Soft.Landing.Page:{0}/";
	/**
	 * Group name for the LandingPages' Page.id() value inside {@link #PLACEHOLDER_URL_PATTERN}
	 */
	public static final String PAGE_ID_GROUP_NAME_IN_PATTERN="pageid";
	public static final Pattern PLACEHOLDER_URL_PATTERN=
		Pattern.compile("http://download/\\?L-Soft\\.Landing\\.Page:(?<pageid>\\d+)/");
	/**
	 * Name of the merge field that holds the Recipient ID
	 */
	public static final String RECIPIENT_ID_MERGE_FIELD="_ID";

	private static final String SOCIAL_MEDIA_IMAGES_SESSION_KEY="SocialMediaImages";
	/**
	 * Pattern to find widgets with condition formulas.
	 */
	private static final Pattern WIDGET_CONDITION_FORMULA_PATTERN=Pattern.compile("data-widget-condition-formula=\"(?<formula>[^\"]+)\"");

	/**
	 * The job ID can't contain '/', the page index is digits only, and anything after the
	 * extension, such as query parameters, is allowed.
	 */
	public static final Pattern LANDING_PAGE_URL_PATTERN=Pattern.compile("#/lp/(?<jobid>[^/]+)/(?<pageid>\\d+)\\.(html|pdf).*");

	/*
	 * Small 20x20 PNG used in place of images that can't be referenced by URL, such as missing images in PDF output.
	 */
	public static final String BROKEN_IMAGE_PLACEHOLDER="data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAABQAAAAUCAYAAACNiR0NAAAAB3RJTUUH4wUYDRIcZWSMQwAAAAlwSFlzAAALEgAACxIB0t1+/AAAAARnQU1BAACxjwv8YQUAAAEwSURBVHja1VQ7boQwFAQayqRLgHZzD86Q7AGgZldCWjqo4R6bSEnOwfcCiIpDIA7w4olsBJHBS6pkpCfZnnmDH8+2pv133LNwWZx4uHxtNx5ZvLOglfjkmpvw5DgOmaZJQRBQ3/ckgDHWwEEDrcrMsm2bEG3b0hrACR1ytgzfDMOgPM9JhaIoCFqW87pmdqfrOnmeNyWlaUpRFE1zjLMsm+a+7xNykCszfMYPr+t6Sojj+LsJSZIsxgLQ8ia9yAwvIIdhWJSGXYnuhmG44KDl3EVmGIEcx3HVcF4+AC3nIpnhcW/JTdMIw+NNTUED5mX+bAq0W00BrhCUZak8NlVVCbOr8mBblkVd162agZsd7AfVbTnsuHoHlZkAvvqhbT8Oyp3JIJ6vMw9X++Xz9XfwBVdpzBMnibTbAAAAAElFTkSuQmCC";

	public static final EnumSet<SysDropIn> SYS_DROP_INS_VISIBLE_IN_EDITOR=
		EnumSet.of(
			SysDropIn.JOB_ID,
			SysDropIn.FROM_ADDRESS,
			SysDropIn.REPLY_TO_ADDRESS,
			SysDropIn.MY_COLOR,
			SysDropIn.LIST_NAME,
			SysDropIn.LIST_DESCRIPTION,
			SysDropIn.SUBSCRIBE_URL,
			SysDropIn.SUBSCRIBER_WEBSITE_URL,
			SysDropIn.CALCULATE
		);

	public static final SysDropIn.SysDropInFilter ALLOWED_SYS_DROP_INS;

	static
	{
		// This copies the editor set so that set itself stays unchanged.
		EnumSet<SysDropIn> sysDropIns=EnumSet.copyOf(SYS_DROP_INS_VISIBLE_IN_EDITOR);
		sysDropIns.addAll(EnumSet.of(SysDropIn.MY_ADDRESS,SysDropIn.MY_EMAIL,SysDropIn.MY_LEGAL,SysDropIn.MY_NAME,SysDropIn.MY_PHONE,SysDropIn.MY_WEBSITE_URL,
			SysDropIn.LANDING_PAGE_PARAMS_HASH));
		ALLOWED_SYS_DROP_INS=new SysDropIn.SysDropInFilter(sysDropIns,true,false);
	}

	public LandingPageServlet()
	{
		super(false,false);
	}

	@Override
	protected void writeToResponse(
		@NotNull
		HttpServletRequest request,
		@NotNull
		HttpServletResponse response)
		throws BadRequestServletException, NotFoundServletException, UnableToWriteServletResponseException, ServiceUnavailableServletException
	{
		if (LUIMain.isRunning())
		{
			MailJob job;
			// -1 marks an image request; only .html or .pdf paths set a page index.
			int pageIndex=-1;
			/* 1. the path info is either /{jobid}/{pageindex}.html|.pdf (for a page) or /{jobid}/... (for an image).
			 */
			try
			{
				String pathInfo=request.getPathInfo();
				// The search starts at 1 to skip the leading slash. For "/J1/2.html", indexOf is
				// 3, jobID is "J1" and the page index is 2.
				int indexOf=pathInfo.indexOf('/',1);
				if (indexOf == -1)
				{
					throw new NotFoundServletException();
				}
				String jobID=pathInfo.substring(1,indexOf);
				job=LUIMain.getJobCache().getJob(jobID);
				if (job == null || job.getmOwner() == null)
				{
					throw new NotFoundServletException();
				}
				if (pathInfo.endsWith(".html") || pathInfo.endsWith(".pdf"))
				{
					try
					{
						// The page index is the text between the slash after the job ID and the
						// last dot. Anything non-numeric, such as "/J1/a/2.html", gives not found.
						pageIndex=Integer.parseInt(pathInfo.substring(indexOf+1,pathInfo.lastIndexOf('.')));
					}
					catch (NumberFormatException ex)
					{
						throw new NotFoundServletException();
					}
					// Once a redirect has been sent, nothing more is written.
					if (HostedUtil.checkAndRedirectToSubscriberPagesContextForScope(job.getmOwner(),request,response))
					{
						return;
					}
				}
			}
			catch (InternalServerException | IOException ex)
			{
				throw new UnableToWriteServletResponseException("Unable to show landing page",ex);
			}
			/* 2. the job should exist, and should have a non-null getmContent().getmLandingPages()
			 */
			LandingPages landingPages=job.getmContent().getmLandingPages();
			if (landingPages == null)
			{
				throw new NotFoundServletException();
			}
			/* Depending on which of the two paths above we're dealing with, we either process a page
			 * or a single image from one of the pages.
			 */
			if (pageIndex >= 0)
			{
				LandingPages.Page theLandingPage=landingPages.getPage(pageIndex);
				if (theLandingPage == null)
				{
					throw new NotFoundServletException();
				}
				/* 3a. The request parameters should also include:
				 * v=some content variant (a non-negative integer <= the most recent content variant ref)
				 */
				int contentVariantRef;
				try
				{
					contentVariantRef=Integer.parseInt(request.getParameter(CONTENT_VARIANT_REF));
				}
				catch (NumberFormatException ex)
				{
					throw new NotFoundServletException();
				}
				// Variant refs outside 0 up to the job's most recent ref give not found.
				if (contentVariantRef < 0 || contentVariantRef > job.getMostRecentContentVariantRef())
				{
					throw new NotFoundServletException();
				}
				/* x=the raw recipient ID.
				 */
				String x=request.getParameter(RECIPIENT_ID_PARAM);
				if (x == null)
				{
					throw new NotFoundServletException();
				}
				ZRecipientID recipientID=ZRecipientID.fromRawID(x);
				/*
				 * z=the hash of the request parameters. (But for a PUB... recipient ID, "..." is accepted
				 * instead of the hash when all merge field parameters are "..." too.)
				 */
				String z=request.getParameter(HASH_OR_CID_PARAM);
				if (z == null)
				{
					throw new NotFoundServletException();
				}
				// Merge field parameters are the ones whose names start with a digit;
				// getLandingPageParameters writes them keyed by header index. The stream is
				// consumed by exactly one of the branches below.
				Stream<String> mergeFieldsStream=request.getParameterMap().keySet().stream().filter(key -> Character.isDigit(key.charAt(0)));
				// The "..." shortcut applies only to recipient IDs starting with "PUB". Every
				// other recipient must present the hash computed over job, page, recipient and
				// merge values.
				if ("...".equals(z) && recipientID.mID.startsWith("PUB"))
				{
					// Only accepted if all merge fields are just "..."
					if (!mergeFieldsStream.allMatch(key -> "...".equals(request.getParameter(key))))
					{
						throw new NotFoundServletException();
					}
				}
				else if (!z.equals(landingPages.getParameterHash(pageIndex,job.getmID(),recipientID.mID,mergeFieldsStream,request::getParameter)))
				{
					throw new NotFoundServletException();
				}
				processPageRequest(pageIndex,landingPages,job,contentVariantRef,recipientID,request,response);
			}
			else
			{
				// image
				String cid=request.getParameter(HASH_OR_CID_PARAM);
				if (cid == null)
				{
					throw new NotFoundServletException();
				}
				// getSession() creates a session when none exists.
				processImageRequest(landingPages,cid,request.getSession(),response);
			}
		}
		else
		{
			throw new ServiceUnavailableServletException();
		}
	}

	private static void processPageRequest(
		int pageIndex,
		@NotNull
		LandingPages landingPages,
		@NotNull
		MailJob job,
		int contentVariantRef,
		@NotNull
		ZRecipientID recipientID,
		@NotNull
		HttpServletRequest request,
		@NotNull
		HttpServletResponse response)
		throws NotFoundServletException, UnableToWriteServletResponseException
	{
		LandingPages.Page theLandingPage=landingPages.getPage(pageIndex);
		if (theLandingPage == null)
		{
			throw new NotFoundServletException();
		}
		Vector<ZLinkInfo> newLinks=new Vector<>();
		String content;
		// Content is built under the read lock, and the job is re-checked for deletion while
		// holding it. New links are collected meanwhile and added afterwards under a separate
		// write lock, after the read lock has been released.
		try (Gatekeeper ignored=LUIMain.GATEKEEPER.enter())
		{
			try (Sync.Lock ignored2= Sync.getReadLock(job))
			{
				// hold the job's read lock while processing its content
				if (job.getmState() == StateType.DELETED)
				{
					throw new NotFoundServletException();
				}
				content=processHtmlForView(theLandingPage,landingPages,job,contentVariantRef,newLinks,false,recipientID,request);
			}
			// any new tracked links found on the landing page are added to all variants of the job's content
			if (!newLinks.isEmpty())
			{
				try (Sync.Lock ignored2=Sync.getWriteLock(job))
				{
					job.addTrackedLinksToAllVariants(newLinks);
					job.store();
				}
				catch (ZXObjectStoreException ex)
				{
					LUIMain.sLogger.logAndNotify("Error storing new links from landing page: "+Util.getStackTrace(ex));
				}
			}
		}
		try
		{
			if (theLandingPage.pdfFormat())
			{
				writeLandingPagePdfToResponse(content,response,theLandingPage.name(),theLandingPage.name());
			}
			else
			{
				// The charset matches the UTF-8 meta tag inserted into the head in
				// processHtmlForView.
				response.setContentType("text/html; charset="+StandardCharsets.UTF_8.name());
				response.getOutputStream().write(content.getBytes(StandardCharsets.UTF_8));
			}
		}
		catch (IOException ex)
		{
			throw new UnableToWriteServletResponseException("Error writing landing page",ex);
		}
	}

	/**
	 * Method to process a landing page's content and output it as a PDF file.
	 * @param content
	 * 		Content to output as PDF.
	 * @param httpServletResponse
	 * 		Response to write PDF to.
	 * @param filename
	 * 		PDF filename that may include accented characters. Will attempt to strip any accents. May be {@code null}.
	 * @param defaultPdfMetadataTitle
	 * 		Default title for the PDF metadata.
	 */
	public static void writeLandingPagePdfToResponse(
			@NotNull
			String content,
			@NotNull
			HttpServletResponse httpServletResponse,
			@Nullable
			String filename,
			@NotNull
			String defaultPdfMetadataTitle)
		throws UnableToWriteServletResponseException
	{
		Document jSoupedContent=ContentTransformationUtil.parseHtmlAsJSoup(content);
		//want xHTML output
		jSoupedContent.outputSettings(new Document.OutputSettings().syntax(Document.OutputSettings.Syntax.xml));
		String contentAsXhtml=jSoupedContent.outerHtml();

		//drop the existing DOCTYPE line; it is replaced below
		if (contentAsXhtml.startsWith("<!DOCTYPE"))
		{
			// This removes everything up to and including the first newline, which is the
			// serializer's DOCTYPE line.
			contentAsXhtml=contentAsXhtml.substring(contentAsXhtml.indexOf('\n')+1);
		}

		// The XHTML string passed to DownloadServlet.writePdfToResponse begins with this DOCTYPE.
		contentAsXhtml="<!DOCTYPE html PUBLIC \"-//OPENHTMLTOPDF//DOC XHTML Character Entities Only 1.0//EN\" \"\">\n"+contentAsXhtml;

		//strip accents and other non-ASCII characters from the file name
		if (filename != null)
		{
			// NFKD splits accented letters into a base letter plus combining marks, and the marks
			// are then removed as non-ASCII. "Café" becomes "Cafe.pdf"; a name with no ASCII
			// characters becomes just ".pdf".
			filename=Normalizer.normalize(filename,Normalizer.Form.NFKD).replaceAll("\\P{ASCII}","")+".pdf";
		}

		DownloadServlet.writePdfToResponse(contentAsXhtml,httpServletResponse,filename,defaultPdfMetadataTitle);
	}

	@NotNull
	private static String processHtmlForView(
		@NotNull
		LandingPages.Page page,
		@NotNull
		LandingPages landingPages,
		@NotNull
		MailJob job,
		int contentVariantRef,
		@NotNull Vector<ZLinkInfo> newLinks,
		boolean processingLinksOnly,
		@Nullable
		ZRecipientID pageLoadTrackingRecipientID,
		@Nullable
		HttpServletRequest request)
	{
		StringBuilder newContent=new StringBuilder(page.htmlCode());
		// need to ensure that the page is processed as UTF-8
		ContentTransformationUtil.insertIntoHead(newContent,"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
		User owner=job.getmOwner();
		// This map is passed to DropInReplacer and, when non-empty afterwards, stored in the
		// session and used for c.i.d. conversion.
		final Hashtable<String,HTMLBinary> socialMediaImages=new Hashtable<>();
		DropInReplacer dropInReplacer=new DropInReplacer(
			job.getContentDropInOpeningTag(),job.getContentDropInClosingTag(),socialMediaImages,owner,null,true);
		try
		{
			dropInReplacer.doReplace(newContent,"dropIns/dropInReplacement.err.replacement.landingPage");
		}
		catch (DropInElementCache.DropInReplacementException ignored)
		{
			/*
			 * Replacement errors are ignored; processing goes on.
			 */
		}
		DropInReplacer.DropInNotEmptyChecker dropInNotEmptyChecker=dropInReplacer.getDropInNotEmptyChecker();
		// wraps the job so that drop-ins are processed against this landing page
		JobWrapperForLandingPage wrapper=new JobWrapperForLandingPage(page.id(),landingPages,job);
		SysDropInReplacer sysDropInReplacer=SysDropInReplacer.createForSysDropInsOnLandingPage(wrapper,dropInNotEmptyChecker,owner);
		// Process non-recipient-specific sys drop-ins (recipient-specific ones are processed later)
		try
		{
			sysDropInReplacer.replaceStandardDropIns(newContent,null,"dropIns/dropInReplacement.err.replacement.landingPage");
		}
		catch (InvalidRecursiveReplacementException | DropInElementCache.DropInReplacementException | InternalServerException | MessageForUserException ignored)
		{
			/*
			 * Replacement errors are ignored; processing goes on.
			 */
		}
		catch (ZXObjectStoreException ex)
		{
			LUIMain.sLogger.logAndNotify("Error processing system drop-ins on landing page: "+Util.getStackTrace(ex));
		}
		Headers headersFromJob=wrapper.getRecipientsHeaders();
		Vector<Headers.HeaderField> headerFields=headersFromJob.getHeaderFields().getFields();
		// With tracking off the connection is null; try-with-resources skips closing a null
		// resource.
		try (Connection connection=job.isTrackingOn() ? LUIMain.getMainDBConnection() : null)
		{
			String interimContent=newContent.toString();
			ContentTransformerForLandingPageView transformer=new ContentTransformerForLandingPageView(page.name(),interimContent,job,contentVariantRef,connection,
				() -> Stream.concat(Stream.of(RECIPIENT_ID_MERGE_FIELD,"*TO"),
					headerFields.stream().map(Headers.HeaderField::mergeFieldName)).collect(Collectors.toList()));
			ContentTransformerResultInfo resultInfo=transformer.processSource();
			Vector<ZLinkInfo> linksFoundInTrackedContent=resultInfo.getTrackedLinks();
			// This flag is only ever set here, never cleared.
			if (!job.isAnyLandingPageContainsSubscribeURL() && resultInfo.isSubscribeURLFound())
			{
				job.setAnyLandingPageContainsSubscribeURL(true);
			}
			// All links found are added as soon as any one of them is new to the job's content
			// variants.
			if (job.getContentVariants().isAnyCandidateTrackedLinkNew(linksFoundInTrackedContent))
			{
				newLinks.addAll(linksFoundInTrackedContent);
			}
			if (connection != null)
			{
				// The commit happens only when tracking provided a connection.
				connection.commit();
			}
			// The transformed text replaces the builder's whole content before recipient-specific
			// drop-ins are processed.
			newContent.replace(0,newContent.length(),transformer.getContent());
			// Recipient-specific sys drop-ins get field names from getNextSysDropInFieldName.
			// Their values are filled in by the fourth step below.
			sysDropInReplacer.replaceRecipientSpecificDropIns(newContent,null,null,"dropIns/dropInReplacement.err.replacement.landingPage",wrapper::getNextSysDropInFieldName);
		}
		catch (InvalidRecursiveReplacementException | DropInElementCache.DropInReplacementException | InternalServerException | MessageForUserException ignored)
		{
		}
		catch (SQLException | ZXRemoteException | ZXObjectStoreException ex)
		{
			LUIMain.sLogger.logAndNotify("Error processing links on landing page: "+Util.getStackTrace(ex));
		}
		// processingLinksOnly is true only when called from addAllTrackedLinksOnLandingPagesToJob,
		// which passes null recipient and request. Every other caller must pass both.
		if (!processingLinksOnly)
		{
			assert pageLoadTrackingRecipientID != null;
			assert request != null;
			ViewInBrowserServlet.QueryParamsPlaceholderValueGetter placeholderValueGetter=
				new ViewInBrowserServlet.QueryParamsPlaceholderValueGetter(request.getQueryString(),job.getViewInBrowserCharset());
			/*
				 * first, replace merge fields values
				 */
			Vector<String> mergeValues=new Vector<>();
			for (int index=0;index < headersFromJob.getMergeFieldsCount();index++)
			{
				// Merge values arrive in query parameters named by header index ("0", "1", ...).
				// Missing ones become "" so that position N in mergeValues always belongs to
				// header N, which LandingPageMergeDataSupplier.getMergeValue relies on.
				String value=placeholderValueGetter.getValue(String.valueOf(index));
				if (value == null)
				{
					value="";
				}
				mergeValues.add(value);
				String mergeFieldName=headerFields.get(index).mergeFieldName();
				replaceMergeValue(newContent,mergeFieldName,value);
			}
			LandingPageMergeDataSupplier mergeDataSupplier=new LandingPageMergeDataSupplier(mergeValues);
			// second, replace the to address (if given)
			String toAddrKey=request.getParameter(RECIPIENT_ADDRESS_INDEX_PARAM);
			if (toAddrKey != null)
			{
				String toAddr=request.getParameter(toAddrKey);
				if (toAddr != null)
				{
					replaceMergeValue(newContent,"*TO",toAddr);
				}
			}
			// third, replace the _ID merge field with the current recipientID.
			replaceMergeValue(newContent,RECIPIENT_ID_MERGE_FIELD,pageLoadTrackingRecipientID.toIDString());
			Hashtable<String,RecipientSpecificDataProviderWrapper> recipientSpecificDataProviders=sysDropInReplacer.getmRecipientSpecificDataProviders();
			// fourth, replace any additional merge fields
			if (!recipientSpecificDataProviders.isEmpty())
			{
				try (Connection connection=LUIMain.getMainDBConnection())
				{
					for (RecipientSpecificDataProviderWrapper dataProvider : recipientSpecificDataProviders.values())
					{
						RecipientSpecificData recipientData=null;
						try
						{
							recipientData=dataProvider.getForRecipient(job,contentVariantRef,mergeDataSupplier,pageLoadTrackingRecipientID.mID,connection);
						}
						catch (MessageForUserException | InternalServerException ignored)
						{
							/*
								 * Without data, this provider's fields are filled with #ERR# below.
								 */
						}
						for (Iterator<String> it=dataProvider.getFieldNames();it.hasNext();)
						{
							String field=it.next();
							boolean hasError=recipientData == null;
							// When the provider returned no data, each of its fields shows
							// "#ERR#".
							String urls=(hasError ? "#ERR#" : dataProvider.getMergeValueForField(field,recipientData));
							replaceMergeValue(newContent,field,urls);
						}
					}
				}
				catch (SQLException ex)
				{
					LUIMain.sLogger.logAndNotify("Error processing additional merge fields on landing page: "+Util.getStackTrace(ex));
				}
			}
			// fifth, replace any c.i.d: values with usable URLs
			HttpSession session=request.getSession();

			try
			{
				// The session ID goes into the image URL path, so image requests reach the session
				// holding the social media images even without a session cookie.
				String urlParams=";jsessionid="+session.getId()+"?"+HASH_OR_CID_PARAM+'=';
				String lpImagePrefix="/list"+IMAGE_FOLDER_NAME+job.getmID()+'/';
				// The lambda looks the binary up by cid itself and ignores the passed
				// contentBinary.
				ContentTransformationUtil.convertCIDsToViewableURLs(landingPages.getBinaryCIDs(),lpImagePrefix,
					null,newContent,((urlPrefix,basePath,cid,contentBinary) -> getImageUrl(urlPrefix,cid,landingPages.getBinary(cid),urlParams,page.pdfFormat())));
				if (!socialMediaImages.isEmpty())
				{
					// External images referenced by social media sys drop-ins, save in session and allow lookup by c.i.d.
					session.setAttribute(SOCIAL_MEDIA_IMAGES_SESSION_KEY,socialMediaImages);
					ContentTransformationUtil.convertCIDsToViewableURLs(socialMediaImages.keySet(),lpImagePrefix,
						null,newContent,((urlPrefix,basePath,cid,contentBinary) -> getImageUrl(urlPrefix,cid,socialMediaImages.get(cid),urlParams,page.pdfFormat())));
				}
			}
			catch (InternalServerException ignored)
			{
				/* A failing c.i.d. conversion is ignored; the page is shown as is.
					*/
			}
			/*
				 * Process any conditional HTML widgets. Switch boxes are skipped.
				 */
			Matcher conditionsMatcher=WIDGET_CONDITION_FORMULA_PATTERN.matcher(newContent);
			int oldContentLengthAfterPreviousMatch;
			// The next search start is shifted by how much the content grew during this pass. A
			// hidden widget inserts text before the match end, so the old end offset would land
			// too early. For example, a match ending at 100 in 1000 chars, followed by an insert
			// of ";display:none;" (14 chars), resumes the search at 114.
			for (int prevStarting=0;conditionsMatcher.find(prevStarting);prevStarting=conditionsMatcher.end()+newContent.length()-oldContentLengthAfterPreviousMatch)
			{
				oldContentLengthAfterPreviousMatch=newContent.length();
				ParsedHTMLTag tag=ParsedHTMLTag.getTagAtPosition(newContent,conditionsMatcher.start());
				// Only tags with a class attribute are evaluated, and switch boxes are excluded;
				// tags without a class keep their widget unchanged.
				if (tag != null && tag.getAttributeValue("class") != null && !"fluid-switchBox".equals(tag.getAttributeValue("class").mValue))
				{
					String conditionFormula=conditionsMatcher.group("formula");
					// Formulas are stored URL-encoded inside the attribute value.
					conditionFormula=Util.decodeURLString(conditionFormula);
					try
					{
						LUIFormulaTree tree=SysDropInBase.getLUIFormulaTree(job,owner,conditionFormula,dropInNotEmptyChecker);
						ResultType resultType=(ResultType) tree.getResultType();
						boolean result;
						if (tree.ismConstant())
						{
							// constant, no need to waste time doing a calculation.
							if (ResultType.isStringType(resultType))
							{
								// Boolean.parseBoolean gives true only for "true", ignoring case;
								// any other constant string hides the widget.
								result=Boolean.parseBoolean(tree.getResultAsString(null));
							}
							else if (ResultType.isNumberType(resultType))
							{
								// A constant number counts as true when non-zero.
								result=tree.getResultAsLong(null) != 0;
							}
							else
							{
								result=tree.getResultAsBoolean(null);
							}
						}
						else
						{
							if (!ResultType.isBooleanType(resultType))
							{
								// turn into bool and then calculate
								tree=SysDropInBase.getLUIFormulaTree(job,owner,"ToBool("+conditionFormula+")",dropInNotEmptyChecker);
							}
							// Non-constant formulas are calculated against the merge values taken
							// from the query string.
							result=tree.getResultAsBoolean(new MergeFieldCalculationInfo(mergeDataSupplier));
						}
						if (!result)
						{
							// if the result is false, then we don't want to show the element. We'll try to use the inline "style" attribute for this whenever
							// one exists, but otherwise we'll just add a style attribute.
							ParsedHTMLTag.ZTagAttributeValue style=tag.getAttributeValue("style");
							if (style == null)
							{
								// The attribute is inserted at the match start, ahead of the
								// condition attribute. The loop's length correction accounts for
								// the shift.
								newContent.insert(conditionsMatcher.start(),"style='display:none;'");
							}
							else
							{
								// The rule is inserted one position before mIndexAfterValueEnd, so
								// it is appended to the end of the existing style value.
								newContent.insert(style.mIndexAfterValueEnd-1,";display:none;");
							}
						}
					}
					catch (ParseException | CalculateException | ListContainer.DatasetNotFoundException | HostedListBase.ListNotFoundException | InternalServerException ex)
					{
						/* A condition that can't be calculated leaves the widget visible.
								*/
					}
					catch (ZXObjectStoreException ex)
					{
						LUIMain.sLogger.logAndNotify("Error processing conditional widgets on landing page: "+Util.getStackTrace(ex));
					}
				}
			}
			// Widget data is removed only after the condition pass, because that pass reads the
			// condition attributes.
			HTMLContent.removeWidgetDataForDelivery(newContent);	// We don't want the widget data to show up in the content.
			// last, make sure any webfonts are referenced
			FontList.insertWebFontTagsIntoHead(newContent,page.webFonts(),false);
		}
		return newContent.toString();
	}

	private static void processImageRequest(
		@NotNull
		LandingPages landingPages,
		@NotNull
		String cid,
		@NotNull
		HttpSession session,
		@NotNull
		HttpServletResponse response)
		throws UnableToWriteServletResponseException, NotFoundServletException
	{
		HTMLBinary binary=landingPages.getBinary(cid);
		if (binary == null)
		{
			// Images not found on the landing pages fall back to the social media images stored in
			// the session by an earlier page view.
			Hashtable<String,HTMLBinary> sessionBinaries=(Hashtable<String,HTMLBinary>) session.getAttribute(SOCIAL_MEDIA_IMAGES_SESSION_KEY);
			if (sessionBinaries != null)
			{
				binary=sessionBinaries.get(cid);
			}
			if (binary == null)
			{
				throw new NotFoundServletException();
			}
		}
		response.setHeader("content-type",binary.getmContentType());
		response.setHeader("content-encoding","binary");
		try
		{
			IOUtil.copyStreams(binary.getInputStream(),response.getOutputStream());
		}
		catch (IOException ex)
		{
			throw new UnableToWriteServletResponseException("Error writing landing page image to output stream",ex);
		}
	}

	/**
	 * Method to helps replace all merge fields with specified values in specified HTML.
	 *
	 * @param builder
	 * 		Builder containing HTML in which to replace merge field values. The builder will be modified.
	 * @param mergeField
	 * 		Merge field name whose values will be replaced.
	 * @param replacementValue
	 * 		Replacement value. It will be inserted specially for both the URLENCODE merge field function and regular merge fields.
	 */
	private static void replaceMergeValue(
		@NotNull
		StringBuilder builder,
		@NotNull
		String mergeField,
		@NotNull
		String replacementValue)
	{
		// Merge field names are quoted so names with regex metacharacters, such as "*TO", match
		// literally.
		String escapedMergeField=Pattern.quote(mergeField);
		// First do URLENCODED fields with reg.ex. to cover variations due to delimiting ;'s being potentially inserted or removed during editing
		Util.replaceStringBuilder(builder,Pattern.compile("&\\*URLENCODE\\(&"+escapedMergeField+";?\\);",Pattern.CASE_INSENSITIVE),Util.encodeURLString(replacementValue));
		// HTML-encoded value for the regular merge fields
		String mergeValue=Util.encodeHTMLStringNotNull(replacementValue);
		int mergeValLength=mergeValue.length();
		// Look for merge fields not inside condition formulas
		Matcher searchMatcher=Pattern.compile("(?<formula>data-widget-condition-formula=\"[^\"]*)?(?<field>&"+escapedMergeField+";)",Pattern.CASE_INSENSITIVE).matcher(builder);
		int prevStarting=0;
		while (searchMatcher.find(prevStarting))
		{
			if (searchMatcher.group("formula") == null)
			{
				int startingIndex=searchMatcher.start("field");
				builder.replace(startingIndex,searchMatcher.end("field"),mergeValue);
				searchMatcher.reset(builder); // Replacing may have invalidated previous find.
				// The search resumes after the inserted value, so a replacement value that itself
				// contains "&NAME;" is not replaced again in an endless loop.
				prevStarting=startingIndex+mergeValLength;
			}
			else
			{
				// Skip this formula
				prevStarting=searchMatcher.end("field");
			}
		}
	}

	/**
	 * @return "URL" to a landing page image, which may be pointing to image found by query with {url}+{cid} or a broken image placeholder.
	 */
	@NotNull
	private static String getImageUrl(
		@NotNull
		String urlPrefix,
		@NotNull
		String cid,
		@Nullable
		HTMLBinary binary,
		@NotNull
		String params,
		boolean pdfFormat)
	{
		if (binary != null)
		{
			if (pdfFormat)
			{
				// If landing page is used to generate a PDF, inline the content as a data URI
				return "data:"+binary.getmContentType()+";base64,"+Base64.getEncoder().encodeToString(binary.getmData());
			}
			String filename=binary.getmFilename();
			// A backslash path separator is looked for first; forward slashes count only when
			// there is no backslash. "C:\img\a.png" and "dir/a.png" both give "a.png".
			int lastSlash=filename.lastIndexOf('\\');
			if (lastSlash == -1)
			{
				lastSlash=filename.lastIndexOf('/');
			}
			if (lastSlash > -1)
			{
				filename=filename.substring(lastSlash+1);
			}
			return urlPrefix+Util.encodeURLString(filename)+params+cid;
		}
		else
		{
			if (pdfFormat)
			{
				return BROKEN_IMAGE_PLACEHOLDER;
			}
			return urlPrefix+"notfound.jpg";
		}
	}

	/**
	 * Helper method for use in delivery where we want to add all links on all landing pages to the job.
	 */
	public static void addAllTrackedLinksOnLandingPagesToJobDuringDelivery(
		@NotNull
		MailJob job)
		throws ZXObjectStoreException
	{
		addAllTrackedLinksOnLandingPagesToJob(job,LandingPages::getPagesSorted);
	}

	/**
	 * Helper method for use after a page edit, where we want to add all links on a SINGLE landing page to their MailJob's URLs.
	 */
	public static void addAllTrackedLinksOnLandingPageToJobAfterPageEdit(
		int pageIndex,
		@NotNull
		MailJob job)
		throws ZXObjectStoreException
	{
		addAllTrackedLinksOnLandingPagesToJob(job,lp -> {
			LandingPages.Page page=lp.getPage(pageIndex);
			// An invalid page index yields an empty iterator, so nothing is processed or stored.
			return page != null ? new OneElementIterator<>(page) : new EmptyIterator<>();
		});
	}

	private static void addAllTrackedLinksOnLandingPagesToJob(
		@NotNull
		MailJob job,
		@NotNull
		Function<LandingPages,Iterator<LandingPages.Page>> pageIterator)
		throws ZXObjectStoreException
	{
		// The write lock is held across processing and store, so links from all pages are added in
		// one update.
		try (Sync.Lock ignored=Sync.getWriteLock(job))
		{
			LandingPages landingPages=job.getmContent().getmLandingPages();
			if (landingPages != null && !landingPages.isEmpty())
			{
				Vector<ZLinkInfo> newTrackedLinks=new Vector<>();
				for (Iterator<LandingPages.Page> it=pageIterator.apply(landingPages);it.hasNext();)
				{
					LandingPages.Page page=it.next();
					// Link collection always uses content variant 0 and no request.
					processHtmlForView(page,landingPages,job,0,newTrackedLinks,true,null,null);
				}
				if (!newTrackedLinks.isEmpty())
				{
					job.addTrackedLinksToAllVariants(newTrackedLinks);
					job.store();
				}
			}
		}
	}

	@NotNull
	public static String getPlaceholderLandingPageUrl(LandingPages.Page page)
	{
		return GENERIC_PLACEHOLDER_URL.replace("{0}",String.valueOf(page.id()));
	}

	/**
	 * A helper method that returns just the URL part up to but not including the parameters for the landing page
	 * corresponding to a page index.
	 *
	 * @param pageIndex
	 * 		The page's index.
	 * @param pdfFormat
	 * 		{@code true} if URLs should point to PDFs. {@code false} for HTML.
	 * @return the URL without any parameters for a given Landing Page page, with relative url "/lp/{jobid}/#.{pdf|html}".
	 */
	@NotNull
	public static String getLandingPageUrlWithoutParametersForRecipients(int pageIndex,boolean pdfFormat,
		@NotNull
		MailJobPropertiesForURLProcessors job)
	{
		return HostedUtil.getSubscriberPagesServerContext(job.getmOwner())+PAGE_FOLDER_NAME+
			Util.encodeURLString(job.getmID())+'/'+pageIndex+(pdfFormat ? ".pdf" : ".html");
	}

	/**
	 * A helper method that returns just the URL part up to but not including the parameters for the landing page
	 * corresponding to a page index.
	 *
	 * @param pdfFormat
	 * 		{@code true} if URLs should point to PDFs. {@code false} for HTML.
	 * @param jobID
	 * 		ID of MailJob from which the landing page originates.
	 * @param pageIndex
	 * 		The page's index.
	 * @return the URL without any parameters for a given Landing Page page, of the form "#/lp/{jobid}/#.{pdf|html}".
	 */
	@NotNull
	public static String getLandingPageUrlWithoutParametersForTracking(int pageIndex, boolean pdfFormat,
		@NotNull
		String jobID)
	{
		// The "#" prefix makes the result match LANDING_PAGE_URL_PATTERN. Job "J1", page 3 gives
		// "#/lp/J1/3.html".
		return "#"+ PAGE_FOLDER_NAME+Util.encodeURLString(jobID)+'/'+pageIndex+(pdfFormat ? ".pdf" : ".html");
	}

	/**
	 * Generates parameters for landing page URLs containing hash value for said parameters as well.
	 *
	 * @param pageIndex
	 * 		The page's index.
	 * @param job
	 * 		Job for which ID and landing pages contents to be used will be taken.
	 * @param recipientID
	 * 		ID of recipient for whom the hash (and parameters) are to be generated.
	 * @param contentVariantRef
	 * 		Content variant index.
	 * @return the parameters for a given Landing Page page, with the hash and merge fields as drop-ins to be replaced.
	 */
	@NotNull
	public static String getLandingPageParameters(int pageIndex,
		@NotNull
		MailJobPropertiesForURLProcessors job,
		@NotNull
		String recipientID, Integer contentVariantRef)
	{
		StringBuilder returnValue=new StringBuilder();
		returnValue.append(RECIPIENT_ID_PARAM).append('=').append(recipientID);
		// z is written as the LANDING_PAGE_PARAMS_HASH sys drop-in with the page index, for
		// example opening tag + name + " 3" + closing tag, and is replaced by the hash later.
		returnValue.append('&').append(HASH_OR_CID_PARAM).append('=').append(job.getContentDropInOpeningTag()).append(SysDropIn.LANDING_PAGE_PARAMS_HASH.mName)
				.append(' ').append(pageIndex).append(job.getContentDropInClosingTag());
		// the content variant
		returnValue.append('&').append(CONTENT_VARIANT_REF).append('=').append(contentVariantRef);
		LandingPages landingPages=job.getContentLandingPages();
		assert landingPages != null;
		// Next, the index of the email address header, if the to field is used.
		LandingPages.MergeFieldsInUse usedMergeFields=landingPages.getMergeFieldsInUse(job);
		if (usedMergeFields.toFieldUsed())
		{
			// This writes y as the email header index; writeToResponse uses it to find the "*TO"
			// value.
			returnValue.append('&').append(RECIPIENT_ADDRESS_INDEX_PARAM).append('=').append(job.getRecipientsHeaders().getmEMailHeaderIndex());
		}
		// Finally, the merge fields in use
		for (Integer key : usedMergeFields.mergeFields().keySet())
		{
			// Keys are integer header indices, so writeToResponse recognises these parameters by
			// their leading digit. Their values are URLENCODE merge fields.
			returnValue.append('&').append(key).append("=&*URLENCODE(&").append(usedMergeFields.mergeFields().get(key)).append(";);");
		}
		return returnValue.toString();
	}

	/**
	 * If the passed {@code url} is a landing page URL generated by LUI detailing things about a page/job,
	 * this method returns those as a {@link SpecialUrlDetails}.
	 *
	 * @param url
	 * 		The URL to parse.
	 * @return the details, as specified above.
	 */
	@Nullable
	public static SpecialUrlDetails parseSpecialUrlDetailsFromURL(
		@NotNull
		String url)
	{
		SpecialUrlDetails returnValue=null;
		Matcher matcher;
		if ((matcher=LANDING_PAGE_URL_PATTERN.matcher(url)).matches())
		{
			// It's a landing page!
			MailJob job;
			try
			{
				// The job ID was URL-encoded when the tracking URL was built, so it is decoded
				// here.
				job=LUIMain.getJobCache().getJob(Util.decodeURLString(matcher.group("jobid")));
				if (job == null)
				{
					return null;    // bogus job
				}
			}
			catch (InternalServerException ignored)
			{
				return null;
			}
			LandingPages landingPages=job.getmContent().getmLandingPages();
			if (landingPages == null)
			{
				return null;
			}
			LandingPages.Page page=landingPages.getPage(Integer.parseInt(matcher.group("pageid")));
			if (page == null)
			{
				// bogus page
				return null;
			}
			returnValue=new SpecialUrlDetails(SpecialUrlType.LANDING_PAGE,job.getmID(),page.name());
		}
		return returnValue;
	}

	/**
	 * {@link MailJobPropertiesForDropInValidation} implementation that wraps a job, but takes its HTML content and binaries
	 * from a landing page instead of the job.
	 */
	public static class JobWrapperForLandingPage
		implements MailJobPropertiesForDropInValidation
	{
		private final int mPageID;
		@NotNull
		private final LandingPages mLandingPages;
		@NotNull
		private final MailJob mJob;
		/** For generating unique names for our sys drop-ins that start with "UNKNOWN" **/
		private int mSysDropInFieldNameCounter;

		private JobWrapperForLandingPage(
			int pageID,
			@NotNull
			LandingPages landingPages,
			@NotNull
			MailJob job)
		{
			mPageID=pageID;
			mLandingPages=landingPages;
			mJob=job;
		}

		@NotNull
		public String getNextSysDropInFieldName()
		{
			Vector<String> fieldNames=getRecipientsHeaders().getHeaderFields().getMergeFieldNames();
			String returnValue;
			do
			{
				// The counter keeps increasing for the wrapper's lifetime and skips names already
				// used by header merge fields. If UNKNOWN0 is a header field, the first name
				// returned is UNKNOWN1.
				returnValue="UNKNOWN"+mSysDropInFieldNameCounter++;
			}
			while (fieldNames.contains(returnValue));
			return returnValue;
		}

		@Override
		@Nullable
		public CacheScope getmOwner()
		{
			return mJob.getmOwner();
		}

		@Override
		public String getmID()
		{
			return mJob.getmID();
		}

		@Override
		public StateType getJobState()
		{
			return mJob.getJobState();
		}

		@Override
		public String getContentDropInOpeningTag()
		{
			return mJob.getContentDropInOpeningTag();
		}

		@Override
		public String getContentDropInClosingTag()
		{
			return mJob.getContentDropInClosingTag();
		}

		/**
		 * Landing page content is always treated as HTML, so the plain-text and replaced-binary
		 * getters below throw.
		 */
		@Override
		public boolean isContentHTML()
		{
			return true;
		}

		@Override
		public String getContentHTMLCode()
		{
			LandingPages.Page page=mLandingPages.getPage(mPageID);
			assert page != null;
			return page.htmlCode();
		}

		@Override
		public HTMLBinary getContentHTMLBinary(String cid)
		{
			return mLandingPages.getBinary(cid);
		}

		@Override
		public Collection<String> getContentBinaryCIDs()
		{
			return mLandingPages.getBinaryCIDs();
		}

		@Override
		public String getContentAltText()
		{
			return null;
		}

		@Override
		public String getContentPlainText()
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public Hashtable<String, HTMLBinary> getContentHTMLBinariesForReplacedDropIns()
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public Integer getContentUnsubscribeLinkRef()
		{
			return mJob.getContentUnsubscribeLinkRef();
		}

		@Override
		public LandingPages getContentLandingPages()
		{
			return mJob.getContentLandingPages();
		}

		@Override
		public Headers getRecipientsHeaders()
		{
			return mJob.getRecipientsHeaders();
		}

		@Override
		public ListContainer getRecipientsDataset() throws InternalServerException, ListContainer.DatasetNotFoundException, ZXObjectStoreException
		{
			return mJob.getRecipientsDataset();
		}

		@Override
		public CustomizationInfoProvider getListInfoProvider()
		{
			return mJob.getListInfoProvider();
		}

		@Override
		public HostedListBase getRecipientsHostedList() throws ZXObjectStoreException, HostedListBase.ListNotFoundException, InternalServerException
		{
			return mJob.getRecipientsHostedList();
		}

		@Override
		public String getRecipientsListservListName()
		{
			return mJob.getRecipientsListservListName();
		}

		@Override
		public String getSenderAddress()
		{
			return mJob.getSenderAddress();
		}

		@Override
		public String getSenderReplyToAddress()
		{
			return mJob.getSenderReplyToAddress();
		}
	}

	/**
	 * Implementation that takes a simple vector containing merge fields' values.
	 */
	private static class LandingPageMergeDataSupplier
		implements MergeDataSupplier
	{
		private final Vector<String> mMergeValues;

		private LandingPageMergeDataSupplier(Vector<String> mergeValues)
		{
			mMergeValues=mergeValues;
		}

		@Override
		public Iterator<String> getMergeValues()
		{
			return mMergeValues.iterator();
		}

		@Override
		public Object getMergeValue(int index)
		{
			// Index N is header N's value, because missing parameters were stored as "".
			return mMergeValues.get(index);
		}
	}
}
