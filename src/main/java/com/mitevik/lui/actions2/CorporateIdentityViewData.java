/*
 * Reports whether the logo placeholder "{{maestro:logoURL}}" appears in the user's layout
 * customizations. Each cached list container is scanned in sequence-number order under a read
 * lock. The member-area layout is checked first, then the page layout of each hosted list, and the
 * scan stops at the first hit. The public checks look at the production version only, or at
 * production and edit together.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.ListContainerCache;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListLayoutCustomization;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MemberAreaLayoutCustomization;
import com.mitevik.lui.model.it019.User;

import java.util.Iterator;

public class CorporateIdentityViewData
{
	/**
	 * Resolves to "CorporateIdentityViewData.sessionKey"; the action stores this model in the
	 * session under it.
	 */
	public static final String SESSION_KEY = CorporateIdentityViewData.class.getSimpleName() + ".sessionKey";

	private User mCurrentUser;

	public CorporateIdentityViewData(User pCurrentUser)
	{
		mCurrentUser = pCurrentUser;
	}

	/**
	 * Returns false when no container matches, including when the user has no containers.
	 */
	private boolean isLogoUsed(CustomizationVersion pCustomizationVersion) throws InternalServerException
	{
		ListContainerCache listContainerCache = LUIMain.getListContainerCache();
		for (Iterator it = listContainerCache.getEntrySeqNosOrdered(mCurrentUser); it.hasNext();)
		{
			ListContainer listContainer = listContainerCache.getEntry(mCurrentUser, (String) it.next());
			// Sequence numbers with no cached entry are skipped instead of failing the scan.
			if (listContainer == null)
				continue;
			// Try-with-resources releases the read lock even when a match returns from inside the
			// block.
			try (Sync.Lock lock = Sync.getReadLock(listContainer))
			{
				MemberAreaLayoutCustomization memberAreaLayoutCustomization = listContainer.getmMemberAreaCustomization();
				if (memberAreaLayoutCustomization != null && memberAreaLayoutCustomization.checkIfCustomizationContainsTextInHTML(pCustomizationVersion, "{{maestro:logoURL}}"))
					return true;
				for (Iterator it2 = listContainer.getHostedLists(); it2.hasNext();)
				{
					HostedListLayoutCustomization hostedListLayoutCustomization = ((HostedListBase) it2.next()).getmListPagesLayout();
					// Hosted lists without a page layout customization cannot contain the
					// placeholder.
					if (hostedListLayoutCustomization == null)
						continue;
					if (hostedListLayoutCustomization.checkIfCustomizationContainsTextInHTML(pCustomizationVersion, "{{maestro:logoURL}}"))
						return true;
				}
			}
		}
		return false;
	}

	public boolean isLogoUsedInProduction() throws InternalServerException
	{
		return isLogoUsed(CustomizationVersion.PRODUCTION);
	}

	public boolean isLogoUsed() throws InternalServerException
	{
		// The || short-circuits, so the edit version is scanned only when production has no
		// placeholder.
		return isLogoUsed(CustomizationVersion.PRODUCTION) || isLogoUsed(CustomizationVersion.EDIT);
	}
}
