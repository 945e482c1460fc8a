/*
 * Serves hosted attachment downloads and builds and parses the URLs that point at them. There are
 * two URL forms: a job form carrying j and a, resolved through the job cache, and a list-container
 * form carrying o, lc, mt and a, resolved through the list container cache; writeToResponse picks
 * the form by whether j is present. On both paths the owner may trigger a redirect to its
 * subscriber pages context, and only when it does not is the attachment streamed. The URL builders
 * emit these forms, and parseSpecialUrlDetailsFromURL recognizes the job form through a regex
 * cached per server context.
 */
package com.mitevik.lui.servlet;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.HostedObjectMailData;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.HostedAttachment;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.MailJobPropertiesForURLProcessors;
import com.mitevik.lui.report.model.SpecialUrlDetails;
import com.mitevik.lui.report.model.SpecialUrlType;

import java.io.IOException;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles URLs for downloading hosted attachments.
 */
public class HostedAttachmentServlet extends LUIServletBase
{
	public static final String DOWNLOAD_PATH= "/attachment/download";
	public static final String ATTACHMENT_ID_PARAM= "a";
	public static final String JOB_ID_PARAM= "j";
	private static final String OWNER_PARAM= "o";
	private static final String CONTAINER_SEQ_NO_PARAM= "lc";
	private static final String MAIL_TYPE_PARAM= "mt";

	/**
	 * Compiled download-URL patterns keyed by server context; computeIfAbsent on a concurrent map
	 * lets requests share one pattern per context.
	 */
	private static final ConcurrentHashMap<String,Pattern> CACHED_ATTACHMENT_URL_PATTERNS= new ConcurrentHashMap<>();
	
	public HostedAttachmentServlet()
	{
		super(true,false);
	}

	@Override
	public void init(@NotNull final ServletConfig config) throws ServletException
	{
		super.init(config);

		//if deployed in list context then don't require login
		if(config.getServletContext().getContextPath().equals("/list"))
		{
			// Only the "/list" context drops the login requirement; every other deployment keeps
			// what the base constructor set.
			mRequireLogin= false;
		}
	}

	@Override
	protected void writeToResponse(final HttpServletRequest request, final HttpServletResponse response) throws BadRequestServletException, UnableToWriteServletResponseException,NotFoundServletException,ServiceUnavailableServletException
	{
		
		//if the server is not running don't try and load anything from the raw caches
		if(!LUIMain.isRunning())
		{
			throw new ServiceUnavailableServletException();
		}
		
		final String attachmentID= request.getParameter(ATTACHMENT_ID_PARAM);
		// A missing attachment id is a 404 on both URL forms.
		if(attachmentID == null)
		{
			throw new NotFoundServletException();
		}

		final String jobID= request.getParameter(JOB_ID_PARAM);
		if(jobID != null)
		{
			final MailJob job;
			try
			{
				job= LUIMain.getJobCache().getJob(jobID);
				if(job == null)
				{
					throw new NotFoundServletException();
				}
			}
			catch(InternalServerException e)
			{
				throw new UnableToWriteServletResponseException("Unable to download attachment",e);
			}

			//redirect if not on same hosted instance
			try
			{
				// The attachment is written only when this returns false; otherwise the request is
				// left to the redirect.
				if(!HostedUtil.checkAndRedirectToSubscriberPagesContextForScope(job.getmOwner(),request,response))
				{
					// Try-with-resources closes the attachment after streaming, including when
					// writing fails.
					try(DownloadableAttachment hostedAttachment= DownloadableAttachment.getHostedAttachment(job,attachmentID))
					{
						hostedAttachment.writeToResponse(response);
					}
				}
			}
			catch(IOException | ZXObjectStoreException e)
			{
				throw new UnableToWriteServletResponseException("Unable to download attachment",e);
			}
		}
		else
		{
			final String containerSeqNo= request.getParameter(CONTAINER_SEQ_NO_PARAM);
			final String owner= request.getParameter(OWNER_PARAM);
			final String mailType= request.getParameter(MAIL_TYPE_PARAM);

			// The list form needs all three parameters; any missing one is a 404.
			if(containerSeqNo == null || owner == null || mailType == null)
			{
				throw new NotFoundServletException();
			}

			final ListContainer entry;
			try
			{
				// The owner parameter is the encoded cache scope written by the list-form
				// getDownloadUrl, decoded back here.
				entry= LUIMain.getListContainerCache().getEntry(CacheScope.decodeCacheScope(owner),containerSeqNo);
			}
			catch(InternalServerException e)
			{
				throw new UnableToWriteServletResponseException("Unable to download attachment",e);
			}
			if(entry == null)
			{
				throw new NotFoundServletException();
			}

			//redirect if not on same hosted instance
			try
			{
				if(!HostedUtil.checkAndRedirectToSubscriberPagesContextForScope(entry.getmOwner(),request,response))
				{
					try(DownloadableAttachment hostedAttachment= DownloadableAttachment.getHostedAttachment(entry,mailType,attachmentID))
					{
						hostedAttachment.writeToResponse(response);
					}
				}
			}
			catch(InternalServerException | IOException | ZXObjectStoreException e)
			{
				throw new UnableToWriteServletResponseException("Unable to download attachment",e);
			}
		}
	}

	private static Pattern getDownloadUrlPattern(@NotNull final String serverContext)
	{
		// Matches "#" or the quoted context, then the download path, a filename up to "?", then j
		// and a in that order; "#/attachment/download/r.pdf?j=42&a=7" yields filename r.pdf, jobid
		// 42 and attachmentid 7. Extra parameters make matches() fail.
		return CACHED_ATTACHMENT_URL_PATTERNS.computeIfAbsent(serverContext,
				c -> Pattern.compile("(#|" + Pattern.quote(c) + ")" + DOWNLOAD_PATH + "/(?<filename>[^?]+)\\?" + JOB_ID_PARAM + "=(?<jobid>[^&]+)&" +
						ATTACHMENT_ID_PARAM + "=(?<attachmentid>[^&]+)"));
	}

	@NotNull
	public static String getDownloadUrl(@NotNull final HostedAttachment attachment,@NotNull final MailJobPropertiesForURLProcessors properties,final boolean internal)
	{
		final StringBuilder replacement= new StringBuilder();
		// Internal links use a "#" prefix in place of the owner's subscriber pages context; the
		// parser accepts either prefix.
		if(internal)
		{
			replacement.append('#');
		}
		else
		{
			replacement.append(HostedUtil.getSubscriberPagesServerContext(properties.getmOwner()));
		}
		replacement.append(DOWNLOAD_PATH);
		replacement.append('/');
		replacement.append(attachment.getmFilename());
		replacement.append('?');
		replacement.append(JOB_ID_PARAM);
		replacement.append('=');
		// The job id is URL-encoded here and decoded again when a URL is parsed.
		replacement.append(Util.encodeURLString(properties.getmID()));
		replacement.append('&');
		replacement.append(ATTACHMENT_ID_PARAM);
		replacement.append('=');
		replacement.append(attachment.mID);

		return replacement.toString();
	}

	@NotNull
	public static String getDownloadUrl(@NotNull final HostedAttachment attachment,@NotNull final HostedObjectMailData<?> mailData)
	{
		// Builds the list-container form, whose parameters writeToResponse reads when no job id is
		// present.
		final StringBuilder replacement= new StringBuilder();
		replacement.append(HostedUtil.getSubscriberPagesServerContext(mailData.getmOwner()));
		replacement.append(DOWNLOAD_PATH);
		replacement.append('/');
		replacement.append(attachment.getmFilename());
		replacement.append('?');
		replacement.append(OWNER_PARAM);
		replacement.append('=');
		replacement.append(mailData.getEncodedCacheScope());
		replacement.append('&');
		replacement.append(CONTAINER_SEQ_NO_PARAM);
		replacement.append('=');
		replacement.append(Util.encodeURLString(mailData.getListContainerSeqNo()));
		replacement.append('&');
		replacement.append(MAIL_TYPE_PARAM);
		replacement.append('=');
		replacement.append(Util.encodeURLString(mailData.getMailType().toString()));
		replacement.append('&');
		replacement.append(ATTACHMENT_ID_PARAM);
		replacement.append('=');
		replacement.append(Util.encodeURLString(attachment.mID));
		return replacement.toString();
	}
	
	/**
	 * Replaces each content attachment's placeholder pattern with its list-form download URL; a
	 * null or empty attachment map leaves the content unchanged.
	 */
	public static void replaceDownloadPlaceholderUrlsWithDownloadUrls(@NotNull final StringBuilder content,@NotNull final HostedObjectMailData<?> mailData)
	{
		
		final TreeMap<String,HostedAttachment> contentHostedAttachments= mailData.getContentHostedAttachments();
		if(contentHostedAttachments == null || contentHostedAttachments.isEmpty())
		{
			return;
		}
		for(final HostedAttachment attachment: contentHostedAttachments.values())
		{
			Util.replaceStringBuilder(content,attachment.getPlaceholderUrlPattern(),getDownloadUrl(attachment,mailData));
		}
	}

	/**
	 * Parse a URL for download containing encoded attachment details.
	 *
	 * @param url the URL to parse
	 * @param serverContext the server context the URL may start with
	 * @return an object with the details if found, or <code>null</code> otherwise
	 */
	@Nullable
	public static SpecialUrlDetails parseSpecialUrlDetailsFromURL(@NotNull final String url,@NotNull final String serverContext)
	{
		// The server context is both part of the pattern and its cache key.
		final Matcher matcher= getDownloadUrlPattern(serverContext).matcher(url);
		if(!matcher.matches())
		{
			return null;
		}
		
		final MailJob job;
		try
		{
			job= LUIMain.getJobCache().getJob(Util.decodeURLString(matcher.group("jobid")));
			if(job == null)
			{
				return null;
			}
		}
		catch(InternalServerException e)
		{
			// A cache failure is treated the same as a URL that does not match.
			return null;
		}
		final TreeMap<String,HostedAttachment> contentHostedAttachments= job.getContentHostedAttachments();
		if(contentHostedAttachments == null)
		{
			return null;
		}
		
		// The attachment is chosen by filename, checking values in the map's key order, so the
		// first attachment with that filename wins.
		final String filename= matcher.group("filename");
		for(HostedAttachment attachment: contentHostedAttachments.values())
		{
			final String attachmentFilename= attachment.getmFilename();
			if(filename.equals(attachmentFilename))
			{
				// The result carries the ATTACHMENT type, the job's id and the matched filename.
				return new SpecialUrlDetails(SpecialUrlType.ATTACHMENT,job.getmID(),attachmentFilename);
			}
		}
		return null;
	}
}
