/*
 * Keeps a single cache of users' design stationery on top of CacheBase, and loads system
 * stationery from a template stream. New seq numbers come from the registry entry NEXT_SEQ_NO
 * under USER_DESIGN_STATIONERY. The cache shares TemplateCache's multi-template lock, so work on
 * templates and on stationery is guarded by the same lock.
 */
package com.mitevik.lui.templates.model;

import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.actions2.TemplateGalleryThumbnail;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.templates.model.it028.DesignStationery;
import com.mitevik.lui.templates.model.it028.UserDesignStationery;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class DesignStationeryCache
	extends CacheBase<UserDesignStationery>
{

	////////////////////////////////////////////////////////////////////////////
	// static part
	////////////////////////////////////////////////////////////////////////////
	private static DesignStationeryCache sSingleton = null;

	/**
	 * Synchronized lazy creation, so concurrent first callers all receive the same instance.
	 */
	public static synchronized DesignStationeryCache getInstance()
	{
		if (sSingleton == null)
			sSingleton = new DesignStationeryCache();
		return sSingleton;
	}

	////////////////////////////////////////////////////////////////////////////
	// member part
	////////////////////////////////////////////////////////////////////////////
	protected DesignStationeryCache()
	{
		super(
			new CacheBase.SeqNoSynchronizer(LUIReg.Key.USER_DESIGN_STATIONERY, LUIReg.Entry.NEXT_SEQ_NO),
			TemplateCache.MULTI_TEMPLATE_LOCK, UserDesignStationery.class);
		// Note: take care that TemplateCache uses the SAME LOCK to ensure stable behaviour!!
	}

	@NotNull
	protected LUIReg.Key getBaseKey()
	{
		// The same registry key that the seq number synchronizer in the constructor uses.
		return LUIReg.Key.USER_DESIGN_STATIONERY;
	}

	@NotNull
	protected String getMyName()
	{
		return "stationery";
	}


	/**
	 * The stream starts with an int holding a byte count, followed by that many bytes to skip,
	 * followed by a serialized DesignStationery. For example, a leading value of 1200 skips 1200
	 * bytes before deserializing.
	 */
	public static DesignStationery
		getSystemDesignStationery(String templateID, boolean readOnly)
		throws InternalServerException
	{
		try
		{
			try (InputStream istr = TemplateGalleryThumbnail.getTemplateInputStream(templateID, readOnly))
			{
				long nSkip = IOUtil.readInt(istr);
				// skipNBytes throws EOFException when the stream ends early, and that exception is
				// wrapped below like any other IOException.
				istr.skipNBytes(nSkip);
				try (
					ObjectInputStream oistr = new ObjectInputStream(istr))
				{
					DesignStationery stationery = (DesignStationery)oistr.readObject();

					return stationery;
				}
			}
		}
		catch (IOException | ClassNotFoundException ioe)
		{
			// Both streams are closed by try-with-resources before the wrapped exception
			// propagates.
			throw new InternalServerException("Unable to prepare template node for view", ioe);
		}
	}

}
