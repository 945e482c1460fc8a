/*
 * Keeps a per-session, filename-keyed set of hosted attachments for an attachments dialog, and
 * copies it in from and back out to either a content form or a notification-mail edit buffer. The
 * static get method creates the instance once per HttpSession, load replaces the map and the
 * upload limits, and save writes the map back to the form. Each stored attachment holds a
 * transient reference. setHostedAttachments locks the incoming references before releasing the old
 * ones, adding or removing an entry releases the one it replaces, and valueUnbound releases them
 * all when the session drops the object.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.ContentBaseForm;
import com.mitevik.lui.hosted.actions2.CustomizationEditBufferNotificationMail;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.HostedAttachment;
import com.mitevik.lui.model.it019.MailAttachment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;

public class HostedAttachmentsViewData
	extends AttachmentsViewData {

	public static final String SESSION_KEY = HostedAttachmentsViewData.class.getSimpleName() + ".sessionKey";

	private String mRemoveFilename;
	/**
	 * Keyed by filename, so a second upload with the same name replaces the first one rather than
	 * adding beside it.
	 */
	private TreeMap<String, HostedAttachment> mHostedAttachments = new TreeMap<>();

	public HostedAttachmentsViewData(@NotNull ResourceBundle bundle) {
		super("content/hostedAttachmentsDialog", bundle);
	}

	public static HostedAttachmentsViewData get(HttpSession session, ResourceBundle bundle) {
		HostedAttachmentsViewData viewData = (HostedAttachmentsViewData)session.getAttribute(SESSION_KEY);
		// The first call in a session binds a new instance built with the given bundle, and later
		// calls return that same instance.
		if (viewData == null) {
			viewData = new HostedAttachmentsViewData(bundle);
			session.setAttribute(SESSION_KEY,viewData);
		}
		return viewData;
	}

	@Override
	public void load(@NotNull ContentBaseForm form) throws InternalServerException {
		setHostedAttachments(form.getmHostedAttachments());
		// Records that the content form, not a notification-mail buffer, is the current source.
		mEditHostedNotificationMail = false;
		mUploadLimits = getUploadLimits(form);
		mRemoveFilename = null;
	}

	@Override
	public void load(@NotNull CustomizationEditBufferNotificationMail form, @NotNull CacheScope scope) throws InternalServerException {
		setHostedAttachments(form.getHostedAttachments());
		mEditHostedNotificationMail = true;
		// Limits here come from the cache scope and the number of regular (non-hosted) attachments
		// in the mail buffer.
		mUploadLimits = new AttachmentUploadLimits(scope, form.getAttachments().size());
		mRemoveFilename = null;
	}

	@Override
	public void save(@NotNull ContentBaseForm form) throws InternalServerException {
		form.setmHostedAttachments(mHostedAttachments);
	}

	@Override
	public void save(@NotNull CustomizationEditBufferNotificationMail form) throws InternalServerException {
		form.setHostedAttachments(mHostedAttachments);
	}

	public void valueBound(HttpSessionBindingEvent event) {
	}

	@Override
	public void valueUnbound(HttpSessionBindingEvent event) {

		// When the session lets go of this object, every held reference is released, and release
		// errors are ignored because no request is left to report them to.
		try (Gatekeeper g = LUIMain.GATEKEEPER.enter()) {
			for (HostedAttachment ma : mHostedAttachments.values()) {
				try {
					ma.releaseTransientRef();
				} catch(ZXObjectStoreException e) {
					// Not interested in an exception under these conditions
				}
			}
		}
	}

	public TreeMap<String, HostedAttachment> getAttachments() {
		return mHostedAttachments;
	}

	@Override
	public boolean hasAttachments() {
		return !mHostedAttachments.isEmpty();
	}

	@Override
	public int getAttachmentsCount() {
		return mHostedAttachments.size();
	}

	@Override
	protected void addAttachment(@NotNull String filename, @NotNull String contentType, @NotNull InputStream attachmentData)
		throws IOException, ZXObjectStoreException, InternalServerException {
		try (Gatekeeper g = LUIMain.GATEKEEPER.enter()) {
			// Releases any entry already stored under this filename before the new one takes its
			// key, so the replaced attachment does not keep its reference.
			removeHostedAttachment(filename);
			mHostedAttachments.put(filename, new HostedAttachment(filename, contentType, attachmentData));
		} catch(ZXObjectStoreException e) {
			throw new InternalServerException("Error releasing hosted attachment PLO-reference in bean", e);
		}

	}

	@Override
	protected void removeAttachmentFromView()
		throws InternalServerException {

		// Does nothing unless setRemoveFilename was called first, and the finally block clears the
		// name so it is used only once, even when the release fails.
		if (mRemoveFilename != null) {
			try (Gatekeeper g = LUIMain.GATEKEEPER.enter()) {
				removeHostedAttachment(mRemoveFilename);
			} catch(ZXObjectStoreException e) {
				throw new InternalServerException("Error releasing hosted attachment PLO-reference in bean", e);
			} finally {
				mRemoveFilename = null;
			}
		}
	}

	/**
	 * Sets the new hosted attachments, releasing old ones
	 *
	 * @param attachments_p the new attachments to be used
	 * @throws InternalServerException
	 */
	private void setHostedAttachments(@NotNull TreeMap<String, HostedAttachment> attachments_p) throws InternalServerException {

		try (Gatekeeper g = LUIMain.GATEKEEPER.enter()) {
			// Locking the incoming attachments before releasing the current ones keeps an
			// attachment that appears in both maps from ever being left without a reference
			// between the two steps.
			MailAttachment.lockTransientRefs(attachments_p.values());
			for (MailAttachment ma : mHostedAttachments.values()) {
				ma.releaseTransientRef();
			}
			// The map is cloned shallowly, so adding or removing keys here does not change the
			// caller's map, but the attachment objects are shared.
			mHostedAttachments = (TreeMap<String, HostedAttachment>)attachments_p.clone();
		} catch(ZXObjectStoreException e) {
			throw new InternalServerException("Error updating mail attachment PLO-reference in bean", e);
		}
	}

	private HostedAttachment getHostedAttachment(@NotNull String attachmentID) {

		return mHostedAttachments.get(attachmentID);
	}

	/**
	 * Tries to remove the specified hosted attachment, releasing it if found
	 *
	 * @param iAttachmentID the id of the hosted attachment
	 * @throws ZXObjectStoreException
	 */
	private void removeHostedAttachment(String iAttachmentID) throws ZXObjectStoreException {

		HostedAttachment hostedAttachment = getHostedAttachment(iAttachmentID);
		// An unknown ID is a no-op, so removing a name that is not stored is harmless.
		if (hostedAttachment != null) {
			hostedAttachment.releaseTransientRef();
			mHostedAttachments.remove(iAttachmentID);
		}
	}

	public void setRemoveFilename(String filename) {
		mRemoveFilename = filename;
	}

	public static AttachmentUploadLimits getUploadLimits(ContentBaseForm form) {
		// Limits depend on the form's owner and how many regular attachments the form already has.
		return new AttachmentUploadLimits (form.getmOwner(),form.getmAttachments().size());
	}
}
