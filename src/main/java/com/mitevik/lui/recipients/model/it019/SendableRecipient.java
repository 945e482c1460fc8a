package com.mitevik.lui.recipients.model.it019;

/**
 * Recipient data passed to a classic on-premise UI mailing job,
 * for document merge, mail merge, etc.
 *
 */
public interface SendableRecipient
    extends MergeDataSupplier
{
    /**
     * @return this recipient's address
     */
    String getAddress();
}
