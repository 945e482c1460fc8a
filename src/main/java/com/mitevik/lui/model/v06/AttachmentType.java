package com.mitevik.lui.model.v06;

import com.mitevik.lib.util.NotNull;

import java.util.EnumSet;

/**
 * Enum which defines possible <code>Attachment</code> types.
 */
public enum AttachmentType {

    /**
     * This type describes regular attachment to a message.
     */
    MAIL_ATTACHMENT,

    /**
     * This type describes hosted attachments.
     */
    HOSTED_ATTACHMENT;

	/**
	 * Defines restrictions for showing and sending attachments based on their
	 * <code>AttachmentType</code>.
	 */
	public enum Restriction {

		/**
		 * Each restriction is the set of attachment types it allows. ANY_ATTACHMENT_TYPE uses
		 * allOf, so a type added to AttachmentType is allowed with no change here.
		 */
		ANY_ATTACHMENT_TYPE(EnumSet.allOf(AttachmentType.class)),
		MAIL_ATTACHMENTS_ONLY(EnumSet.of(AttachmentType.MAIL_ATTACHMENT)),
		HOSTED_ATTACHMENTS_ONLY(EnumSet.of(AttachmentType.HOSTED_ATTACHMENT)),
		NO_ATTACHMENTS(EnumSet.noneOf(AttachmentType.class));

		private final EnumSet<AttachmentType> mAllowedAttachmentTypes;

		Restriction(@NotNull EnumSet<AttachmentType> allowedAttachmentTypes) {
			mAllowedAttachmentTypes = allowedAttachmentTypes;
		}

		/**
		 * Checks if an <code>Attachment</code> of a given
		 * <code>AttachmentType</code> is allowed by this restriction.
		 *
		 * @param type Type of an attachment
		 * @return boolean Whether an attachment of the given type is allowed
		 */
		public boolean isAllowed(@NotNull AttachmentType type) {
			// For NO_ATTACHMENTS the set is empty, so this is always false.
			return mAllowedAttachmentTypes.contains(type);
		}

	}

}
