package com.mitevik.lui.model.it019;

import com.mitevik.lib.logging.LoggingAwareObject;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.HUBRegLocal;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.MailJobArchiveOutputStream;

import java.io.IOException;

/**
 * "Archivable" means
 * <ul>
 *     <li>things can be written to them (as in "implements {@link LoggingAwareObject}"),
 *     <li>they contain binary data that needs to be written to an archive, and
 *     <li>they can themselves be written to an archive (but typically don't contain enough
 *         information to also be read from one).
 * </ul>
 * Most but not all implementors of this interface are recipient-based (have optional "permanent"
 * and "for-delivery" recipient lists).
 */
public interface ArchivableJob
	extends LoggingAwareObject
{
	void writeToArchive(/*NotNull*/ MailJobArchiveOutputStream archive)
		throws IOException;

	boolean canBeArchivedByThisUser(/*NotNull*/ User user);

	/**
	 * auto archive after this number of days <i>without activity</i>.
	 * config 'AutoArchiveAge' is set of days. 0 means never but that is encoded as
	 * INT.MAX
	 *
	 * @param cacheScope object needs to be in that scope
	 */
	static int getDefaultAutoArchiveAge(@Nullable CacheScope cacheScope)
	{
		// Lookup order is the entry for the given scope's key, then the application-wide entry,
		// then "0". A stored 0 is turned into Integer.MAX_VALUE so that no age reaches the limit.
		// A non-numeric entry throws NumberFormatException.
		HUBRegLocal hubRegistry = LUIMain.getHubRegistry();
		String rawValue = (String)hubRegistry.get(LUIMain.getHubRegKey(cacheScope),HUBReg.Entry.AUTO_ARCHIVE_AGE);
		if (null == rawValue)
		{
			rawValue = (String)hubRegistry.get(HUBReg.Key.APPLICATION,HUBReg.Entry.AUTO_ARCHIVE_AGE);
		}
		if (null == rawValue)
		{
			rawValue = "0";
		}
		int value = Integer.parseInt(rawValue);
		if (0 == value)
		{
			value = Integer.MAX_VALUE;
		}
		return value;
	}
}
