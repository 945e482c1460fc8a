package com.mitevik.lui.recipients.model.it019;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.model.it019.CacheScope;

/**
 * Source of recipients for recipients model based on source.
 */
public interface RecipientsSource
{
	/**
	 * Can source be used to deliver message right now, e.g. is source object/memory context enough to get recipient
	 * email addresses
	 * @return just in time state
	 */
	boolean isJustInTime();

	/**
	 * Indicates whether this source is a hosted object.
	 * @return true if the source is a hosted object
	 */
	boolean isHostedObjectSource();

	/**
	 * Indicates whether this source is complete.
	 * @param i_actCacheScope context user cache scope
	 * @return true if the source is complete
	 * @throws InternalServerException
	 */
	boolean isComplete(CacheScope i_actCacheScope)
		throws InternalServerException;

	/**
	 * Generate log line part about recipients correctly for source type.
	 * @param i_logMessageBuilder builder to append to
	 * @param i_actCacheScope context user cache scope
	 * @return the builder
	 */
	StringBuilder appendLogMessagePart(@NotNull StringBuilder i_logMessageBuilder, @NotNull CacheScope i_actCacheScope);
}
