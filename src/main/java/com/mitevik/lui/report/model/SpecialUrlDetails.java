/*
 * Parses special URLs into a type, an ID and a name, and turns them into link display text.
 * fromURL asks a fixed chain of parsers in turn and returns the first match. The display text
 * methods delegate to the type, adding a count only when it is above one.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.model.sysdropin.SysDropInSubscribeURL;
import com.mitevik.lui.model.sysdropin.SysDropInSubscriberWebsiteURL;
import com.mitevik.lui.model.sysdropin.SysDropInUnsubscribeURL;
import com.mitevik.lui.model.sysdropin.SysDropInViewInBrowserURL;
import com.mitevik.lui.servlet.HostedAttachmentServlet;
import com.mitevik.lui.servlet.HostedImageServlet;
import com.mitevik.lui.servlet.LandingPageServlet;

import java.text.NumberFormat;
import java.util.ResourceBundle;

/**
 * Special URL Details contains the important information from such an URL.<br>
 */
public record SpecialUrlDetails(@NotNull SpecialUrlType type, @NotNull String id, @NotNull String name){
	
	/**
	 * Tries landing page, subscribe, subscriber website, view-in-browser, unsubscribe, hosted
	 * image, and hosted attachment parsers in that order. The first non-null result wins, so if
	 * two parsers could both match, the earlier one decides. Only the attachment parser uses
	 * aCorrectUrlStart. The method returns null if nothing matches.
	 */
	public static SpecialUrlDetails fromURL(@NotNull String anUrl, String aCorrectUrlStart){
		SpecialUrlDetails sd = null;
		sd = LandingPageServlet.parseSpecialUrlDetailsFromURL(anUrl);
		if (sd != null){
			return sd;
		}

    // check for the other URLs
    sd = SysDropInSubscribeURL.parseSpecialUrlDetailsFromURL(anUrl);
    if (sd != null){
      return sd;
    }

    sd = SysDropInSubscriberWebsiteURL.parseSpecialUrlDetailsFromURL(anUrl);
    if (sd != null){
      return sd;
    }

    sd = SysDropInViewInBrowserURL.parseSpecialUrlDetailsFromURL(anUrl);
    if (sd != null){
      return sd;
    }

    sd = SysDropInUnsubscribeURL.parseSpecialUrlDetailsFromURL(anUrl);
    if (sd != null){
      return sd;
    }

    sd = HostedImageServlet.parseSpecialUrlDetailsFromURL(anUrl);
    if (sd != null){
      return sd;
    }

    sd = HostedAttachmentServlet.parseSpecialUrlDetailsFromURL(anUrl, aCorrectUrlStart);
    if (sd != null){
      return sd;
    }

		return null;
	}


	@NotNull
	public String getLinkDisplayText(@NotNull ResourceBundle bundle) {
		// Uses the parsed name as the link text.
		return type.getLinkDisplayText(bundle, name);
	}


	/**
	 * Example: a count of 3 is formatted with aCountFormat and passed to the type; a count of 1, 0
	 * or a negative count gives text without a count.
	 */
	@NotNull
	public String getLinkDisplayText(@NotNull String aText, int aCount, @NotNull NumberFormat aCountFormat, @NotNull ResourceBundle aBundle) {
		// the count is only shown if it is above one
		return (aCount > 1)
				? type.getLinkDisplayText(aBundle, aText, aCount, aCountFormat)
				: type.getLinkDisplayText(aBundle, aText);
	}


	@NotNull
	public String getLinkDisplayText(int aCount, @NotNull NumberFormat aCountFormat, @NotNull ResourceBundle aBundle) {
		// the count is only shown if it is above one
		return (aCount > 1)
				? type.getLinkDisplayText(aBundle, name, aCount, aCountFormat)
				: type.getLinkDisplayText(aBundle, name);
	}
}
