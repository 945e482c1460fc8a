/*
 * Renews download security tokens and adds HTML mail bodies for every list container in the list
 * container cache. Before the loop it calls PreferencesUser.getPreferences(-2) and deletes the
 * deprecated DASHBOARDS registry entry under subkey "-2". For each container it renews the token,
 * rewrites notification mails in the member area customization, and stores the container. Only
 * then does it renew and store each hosted list of that container.
 */
package com.mitevik.lui.dataConversion;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.NotificationMailPlaceholder;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.ListContainerNotificationMailType;
import com.mitevik.lui.hosted.model.it030.MemberAreaLayoutCustomization;
import com.mitevik.lui.hosted.model.it030.NotificationMailContent;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.preferences.PreferencesUser;

import java.sql.SQLException;
import java.util.Iterator;

public class ToV21Converter extends ConverterBase
{

	public ToV21Converter()
	{

	}

	@Override
	public void performConversion() throws ZXObjectStoreException, InternalServerException, ExceptionAwareIterator.IteratorException, SQLException
	{
		PreferencesUser.getPreferences(-2);
		// The subkey is the string form of the same -2 passed to getPreferences, so it names that
		// entry under the deprecated key.
		String subkeyName = String.valueOf(-2);

		LUIMain.getRegistry().delete(LUIReg.DeprecatedKey.DASHBOARDS, LUIReg.Entry.make(subkeyName));

		// re-sign all list members with changed key (this means actually invalidating existing signatures)
		final ExceptionAwareIterator i = LUIMain.getListContainerCache().getEntryList();
		while (i.hasNext())
		{
			final ListContainer lc = (ListContainer) ((CacheBase.EntryInfo) i.next()).mEntry;

			// The container token is renewed before any store, so the container store below
			// persists it together with the mail changes.
			lc.initDownloadSecurityToken();
			MemberAreaLayoutCustomization memberAreaCustomization = lc.getmMemberAreaCustomization();
			if (memberAreaCustomization != null)
			{
				for (ListContainerNotificationMailType lcnmt : ListContainerNotificationMailType.values())
				{
					if (lcnmt == ListContainerNotificationMailType.CONFIRM_EXTERNAL_PROFILE_EDIT)
					{
						// nothing known must be done here
						continue;
					}
					for (CustomizationVersion v : CustomizationVersion.values())
					{
						NotificationMailContent nmc = memberAreaCustomization.getMailContent(lcnmt, v);
						if (nmc == null)
						{
							// not defined, well, that's not a miracle
							continue;
						}

						// create the HTML part from the plain body and wrap confirm and login
						// link placeholders with "a href" tags
						nmc = (NotificationMailContent) nmc.clone();

						// The clone, not the instance from getMailContent, is edited; the edited
						// copy only takes effect when handed back below.
						String text = Util.makeWhitespaceViewable(nmc.getmBody());

						String confirmPlaceholder = "{{maestro:" + NotificationMailPlaceholder.CONFIRM_LINK.mName + "}}";
						String loginPlaceholder = "{{maestro:" + NotificationMailPlaceholder.LOGIN_LINK.mName + "}}";

						// For example, "{{maestro:X}}" in the text becomes "<a
						// href='{{maestro:X}}'>{{maestro:X}}</a>", so the placeholder stays in
						// both the href and the link text.
						text = text.replace(confirmPlaceholder, "<a href='" + confirmPlaceholder + "'>" + confirmPlaceholder + "</a>");
						text = text.replace(loginPlaceholder, "<a href='" + loginPlaceholder + "'>" + loginPlaceholder + "</a>");

						nmc.setmHTMLBody(text);
						nmc.setmDifferentHTMLAndPlainPartsUsed(true);

						// Runs before the container store, so every rewritten mail for each type
						// and version is saved in one store.
						memberAreaCustomization.modifyMailContentForDataConversion(lcnmt, v, nmc);
					}
				}
			}

			lc.store(lc.getmOwner());

			// re-sign all list definitions
			Iterator<HostedListBase> hostedListIt = lc.getHostedLists();
			while (hostedListIt.hasNext())
			{
				HostedListBase hostedList = hostedListIt.next();

				hostedList.initDownloadSecurityToken();
				// Each hosted list is stored with the container's owner, sequence number and
				// container-level user columns.
				hostedList.store(lc.getmOwner(), lc.getmSeqNo(), lc.getmUserColumns());
			}

		}
	}

}
