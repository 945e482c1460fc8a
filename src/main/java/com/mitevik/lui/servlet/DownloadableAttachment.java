package com.mitevik.lui.servlet;

import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.ContentBaseForm;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.ListContainerNotificationMailType;
import com.mitevik.lui.hosted.model.it030.MemberAreaLayoutCustomization;
import com.mitevik.lui.hosted.model.it030.NotificationMailContent;
import com.mitevik.lui.model.it019.HostedAttachment;
import com.mitevik.lui.model.it019.MailAttachment;
import com.mitevik.lui.model.it019.MailJob;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.ClientAbortException;

/**
 * Provides access to a locked attachment.  The attachment has a transient ref, so the attachment is guaranteed to not be
 * recycled until this DownloadableAttachment is closed.  Downloadable attachments are typically used in a try-with-resources
 * block.
 * 
 *
 */
public class DownloadableAttachment implements AutoCloseable {
	private final MailAttachment mAttachment;

	/**
	 * Locks a transient ref on the given attachment until this object is closed.
	 */
	private DownloadableAttachment(@NotNull MailAttachment inAttachment) throws ZXObjectStoreException {
		mAttachment = inAttachment;
		// If locking throws, no object is returned, so close() is never called for an unlocked
		// attachment.
		mAttachment.lockTransientRef();
	}

	@Override
	public void close() {
		// Release failures are logged, not thrown, so closing in try-with-resources never hides
		// the exception from the block.
		try {
			mAttachment.releaseTransientRef();
		} catch (ZXObjectStoreException e) {
			//Not much we can do to protect anything, so continue on
			LUIMain.sLogger.logAndNotify("Unable to release attachment ref: " + Util.getStackTrace(e));
		}
	}

	/**
	 * Writes the downloadable attachment to the given response.
	 */
	public void writeToResponse(@NotNull HttpServletResponse inResponse) throws IOException {
		// Headers are set only after the stream opens, so a failed open leaves the response
		// untouched.
		try (InputStream in = mAttachment.getInputStream()) {
			inResponse.setHeader("content-type", mAttachment.getmContentType());
			inResponse.setHeader("content-encoding", "binary");
			inResponse.setHeader("Content-Disposition", getInlineDisposition(mAttachment.getmFilename()));
			// nosniff makes the browser keep the stored content type. The sandbox policy keeps
			// inline content, such as an HTML attachment, from running scripts in the site's
			// origin.
			inResponse.setHeader("X-Content-Type-Options", "nosniff");
			inResponse.setHeader("Content-Security-Policy", "sandbox");

			IOUtil.copyStreams(in, inResponse.getOutputStream());
		} catch (ClientAbortException e) {
			//do nothing
		} catch (ZXObjectStoreException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Builds an inline Content-Disposition header value for the given file name, with a quoted ASCII name and an
	 * RFC 5987 encoded name.
	 */
	private static String getInlineDisposition(String inFilename) throws IOException {
		// A null file name becomes the literal name "null".
		String name = String.valueOf(inFilename);
		StringBuilder ascii = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// The quoted fallback keeps printable ASCII only. For example, "résumé \"v2\".pdf"
			// becomes "r_sum_ _v2_.pdf".
			ascii.append(c < 0x20 || c > 0x7E || c == '"' || c == '\\' ? '_' : c);
		}
		// URLEncoder writes spaces as '+', which RFC 5987 does not decode as a space. A literal
		// '+' is already "%2B", so only spaces change. The example above encodes as
		// "r%C3%A9sum%C3%A9%20%22v2%22.pdf".
		String encoded = URLEncoder.encode(name, "UTF-8").replace("+", "%20");
		return "inline; filename=\"" + ascii + "\"; filename*=UTF-8''" + encoded;
	}

	/**
	 * Obtains a downloadable attachment for a mail attachment identified by a request that references a mail attachment
	 * in the given form.
	 *
	 * @throws BadRequestServletException if a invalid mail attachment is referenced (in which case the error message will include
	 *                                    whether it was an invalid mail attachment reference, or a reference to a mail
	 *                                    attachment that no longer exists)
	 * @throws ZXObjectStoreException if an error occurs accessing attachment information
	 */
	@NotNull
	public static DownloadableAttachment getMailAttachment(@NotNull ContentBaseForm inForm, @NotNull String inAttachIDParam) throws BadRequestServletException, ZXObjectStoreException {
		int attachId;
		try {
			// A non-numeric id is a client error, not a lookup failure.
			attachId = Integer.parseInt(inAttachIDParam);
		} catch (NumberFormatException e) {
			throw new BadRequestServletException("invalid value for attach");
		}
		MailAttachment attachment = inForm.getMailAttachment(attachId, false);
		if (attachment == null) {
			throw new BadRequestServletException("mail attachment does not exist");
		}

		return new DownloadableAttachment(attachment);
	}

	/**
	 * Obtains a downloadable attachment for a hosted attachment identified by a request that references a hosted attachment
	 * in the given form.
	 *
	 * @throws BadRequestServletException if the referenced hosted attachment does not exist
	 * @throws ZXObjectStoreException if an error occurs accessing attachment information
	 */
	@NotNull
	public static DownloadableAttachment getHostedAttachment(@NotNull ContentBaseForm inForm, @NotNull String inAttachmentID) throws BadRequestServletException, ZXObjectStoreException {
		HostedAttachment attachment = inForm.getHostedAttachment(inAttachmentID);
		if (attachment == null) {
			throw new BadRequestServletException("hosted attachment does not exist");
		}

		return new DownloadableAttachment(attachment);
	}

	/**
	 * Obtains a downloadable attachment for a hosted attachment identified by a request that references a hosted attachment
	 * in the given scheduled job.
	 *
	 * @throws NotFoundServletException if the requested hosted attachment does not exist for the job
	 * @throws ZXObjectStoreException if an error occurs accessing attachment information
	 */
	@NotNull
	public static DownloadableAttachment getHostedAttachment(@NotNull MailJob inJob, @NotNull String inAttachmentID) throws ZXObjectStoreException, NotFoundServletException {
		HostedAttachment attachment = inJob.getmContent().getHostedAttachment(inAttachmentID);
		if (attachment == null) {
			throw new NotFoundServletException();
		}

		return new DownloadableAttachment(attachment);
	}

	/**
	 * Obtains a downloadable attachment for a hosted attachment in the production notification mail content of the
	 * given list container's member area customization.
	 *
	 * @throws NotFoundServletException if the requested hosted attachment does not exist
	 * @throws ZXObjectStoreException if an error occurs accessing attachment information
	 */
	@NotNull
	public static DownloadableAttachment getHostedAttachment(@NotNull ListContainer inListContainer, @NotNull String inNotificationTypeParam, @NotNull String inAttachmentID) throws NotFoundServletException, InternalServerException, ZXObjectStoreException {
		MemberAreaLayoutCustomization customization = inListContainer.getmMemberAreaCustomization();
      // A missing customization or mail content is reported as not found. Only the production
      // version is searched.
      ListContainerNotificationMailType notificationType;
      try {
         notificationType = ListContainerNotificationMailType.valueOf(inNotificationTypeParam);
      } catch (IllegalArgumentException e) {
         throw new NotFoundServletException();
      }
      NotificationMailContent mailContent = customization==null ? null : customization.getMailContent(notificationType, CustomizationVersion.PRODUCTION);
      HostedAttachment attachment = mailContent==null ? null : mailContent.getHostedAttachment(inAttachmentID);
      if (attachment == null) {
			throw new NotFoundServletException();
		}

		return new DownloadableAttachment(attachment);
	}
}
