/*
 * Holds the mail attachments being edited in the attachments dialog, one instance per session
 * under SESSION_KEY through get. Each load copies the attachments in from either a content form or
 * a hosted notification mail and sets the edit mode and upload limits; each save writes the list
 * back to the same kind of source. Every held attachment carries a transient reference, which
 * setAttachments, removal and session unbinding handle under the global gatekeeper. Removal takes
 * two steps: setRemoveIndex records an index and removeAttachmentFromView acts on it.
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
import com.mitevik.lui.model.it019.MailAttachment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;

public class MailAttachmentsViewData
	extends AttachmentsViewData {
	
	public static final String SESSION_KEY = MailAttachmentsViewData.class.getSimpleName() + ".sessionKey";

	/**
	 * view properties
	 */
	private Vector<MailAttachment>		mAttachments = new Vector<MailAttachment>();

	/**
	 * view status
	 */
	private int							mRemoveAttachmentIndex;


	public MailAttachmentsViewData(@NotNull ResourceBundle pBundle) {
		super("content/mailAttachmentsDialog", pBundle);
	}

	public static MailAttachmentsViewData get(HttpSession vActivityOwner, ResourceBundle pBundle) {
		MailAttachmentsViewData result = (MailAttachmentsViewData)vActivityOwner.getAttribute(SESSION_KEY);
		if (result == null) {
			result = new MailAttachmentsViewData(pBundle);
			vActivityOwner.setAttribute(SESSION_KEY, result);
		}

		return result;
	}

	@Override
	public void load(@NotNull ContentBaseForm pForm) throws InternalServerException {
		setAttachments(pForm.getmAttachments());

		mEditHostedNotificationMail = false;

		// The limits count the hosted attachments of the form, not the mail attachments held here.
		mUploadLimits = new AttachmentUploadLimits(pForm.getmOwner(),
												   pForm.getmHostedAttachments().size());

		// -1 marks that no removal is pending.
		mRemoveAttachmentIndex = -1;
	}

	@Override
	public void load(@NotNull CustomizationEditBufferNotificationMail pNotificationMail, @NotNull CacheScope pScope)
		throws InternalServerException {
		setAttachments(pNotificationMail.getAttachments());

		mEditHostedNotificationMail = true;

		mUploadLimits = new AttachmentUploadLimits(pScope,
												   pNotificationMail.getHostedAttachments().size());

		mRemoveAttachmentIndex = -1;
	}

	@Override
	public void save(@NotNull ContentBaseForm pForm) throws InternalServerException {
		pForm.setmAttachments(mAttachments);
	}

	@Override
	public void save(@NotNull CustomizationEditBufferNotificationMail pNotificationMail) throws InternalServerException {
		pNotificationMail.setAttachments(mAttachments);
	}

	@Override
	public void valueBound(HttpSessionBindingEvent event) {
		// nothing to do
	}
	 
	@Override
	public void valueUnbound(HttpSessionBindingEvent event) {
		// Runs when the bean leaves the session; a failed release of one attachment is ignored so
		// the rest are still released.
		try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
			for(MailAttachment attachment : mAttachments) {
				try {
					attachment.releaseTransientRef();
				} catch (ZXObjectStoreException ignored) { }
			}
		}
	}

	public Vector<MailAttachment> getAttachments() {
		return mAttachments;
	}

	@Override
	public boolean hasAttachments() {
		return !mAttachments.isEmpty();
	}

	@Override
	public int getAttachmentsCount() {
		return mAttachments.size();
	}

	@Override
	protected void addAttachment(@NotNull String pFileName,
								 @NotNull String pContentType,
								 @NotNull InputStream pContent) throws IOException, ZXObjectStoreException {
		// Appended at the end, so indices of existing attachments stay valid for removal.
		mAttachments.add(new MailAttachment(pFileName,
											pContentType,
											pContent));
	}

	@Override
	protected void removeAttachmentFromView() throws InternalServerException {
		if (mRemoveAttachmentIndex > -1) {
			try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
				removeAttachment(mRemoveAttachmentIndex);
			}
			finally {
				// Reset in finally so a failed release does not leave the index pending for the
				// next request.
				mRemoveAttachmentIndex = -1;
			}
		}
	}

	private void removeAttachment(int pRemoveAttachmentIndex) throws InternalServerException {
		// An index out of range is ignored. The reference is released before the element is
		// removed, so a failed release leaves the attachment in the list.
		if (pRemoveAttachmentIndex >= 0 &&
			pRemoveAttachmentIndex < mAttachments.size()) {
			try {
				mAttachments.elementAt(pRemoveAttachmentIndex).releaseTransientRef();
			} catch (ZXObjectStoreException e) {
				throw new InternalServerException("Error releasing mail attachment PLO-reference in bean", e);
			}
			mAttachments.remove(pRemoveAttachmentIndex);
		}
	}

	private void setAttachments(Vector<MailAttachment> pAttachments) throws InternalServerException {
		try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
			// The incoming references are locked before the old ones are released; if either step
			// fails, the exception is thrown before the assignment below, so mAttachments keeps
			// its old vector.
			MailAttachment.lockTransientRefs(pAttachments);
			for(MailAttachment attachment : mAttachments) {
				attachment.releaseTransientRef();
			}
		} catch (ZXObjectStoreException e) {
			throw new InternalServerException("Error updating mail attachment PLO-reference in bean", e);
		}
		// A shallow clone is stored, so later changes to the caller's vector do not change this
		// list, though the attachment objects are shared.
		mAttachments = (Vector<MailAttachment>)pAttachments.clone();
	}

	public void setRemoveIndex(int pIndex) {
		mRemoveAttachmentIndex = pIndex;
	}
}
