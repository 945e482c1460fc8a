package com.mitevik.lui.model.sender;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.TestSendWrapperBase;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.URLProcessingInfo;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJobPropertiesForURLProcessors;
import com.mitevik.lui.model.sysdropin.SysDropIn;
import com.mitevik.lui.model.sysdropin.SysDropInEditProfileExternallyURL;

import java.util.regex.Matcher;

/**
 * Turns edit-profile placeholder URLs for a list or a container into real URLs, which are marked
 * as untracked.
 */
public class URLProcessorEditProfileExternallyURL  extends URLProcessorJobAware {

	public URLProcessorEditProfileExternallyURL(@NotNull MailJobPropertiesForURLProcessors pMailJob) {
		super(pMailJob);
	}

	/**
	 * Adds no query parameters, although the chain calls this whenever processLink returns a new
	 * instance.
	 */
	@Override
	public void applyQueryParameters(URLProcessingInfo urlProcessingInfo)
			throws InternalServerException {
		// currently does not support anything.
	}

	@Override
	public URLProcessingInfo processLink(URLProcessingInfo pURLProcessingInfo) throws InternalServerException, ContentTransformerBase.DoNotProcessLinkException {

		/* Test if it is a list URL
		 */
		boolean lListSpecificURL;
		Matcher lURLMatcher = SysDropInEditProfileExternallyURL.PLACEHOLDER_LIST_URL_PATTERN.matcher(pURLProcessingInfo.mSourceURL);
		// The list pattern is tried first. lURLMatcher keeps whichever pattern matched, and the
		// named groups are read from it. The "list" group is read only for list URLs.
		if ( ! ( lListSpecificURL = lURLMatcher.find() ) ) {
			/*
			 * this is not an edit profile URL for a list,
			 * test if it is a container URL.
			 */
			lURLMatcher = SysDropInEditProfileExternallyURL.PLACEHOLDER_CONTAINER_URL_PATTERN.matcher(pURLProcessingInfo.mSourceURL);
			// Returning the same instance tells the chain that the link is unchanged.
			if ( ! lURLMatcher.find() ) {
				// still not a list or container URL. return unchanged.
				return pURLProcessingInfo;
			}
		}
		
		// clone it so that we can change the values in it.
		pURLProcessingInfo = new URLProcessingInfo(pURLProcessingInfo);
		// resolve the container to modify
		ListContainer lContainer = LUIMain.getListContainerCache().getEntry(
				CacheScope.decodeCacheScope(lURLMatcher.group("owner")),
				lURLMatcher.group("container")
		);
		// Without a container the URL cannot be built, so the link is left unprocessed.
		if ( lContainer == null ) {
			// if the container cannot be found, we cannot change the URL
			throw new ContentTransformerBase.DoNotProcessLinkException();
		}
		// resolve fields
		String lFields = lURLMatcher.group("fields");
		// Test sends pass null instead of the subscriber sequence number drop-in.
		boolean pInTestSend = this.mJob instanceof TestSendWrapperBase;
		if ( lListSpecificURL ) {
			// now the list we need
			String lList = lURLMatcher.group("list");
			HostedListBase lListDefinition = null;
			try {
				// The list name is URL-decoded first. An invalid list id leaves the link
				// unprocessed.
				lListDefinition = lContainer.getHostedList(new CustomizationId(Util.decodeURLString(lList)).mID);
			} catch (CustomizationId.InvalidFullListIdException e) {
				// if the list cannot be found, we cannot change the URL
				throw new ContentTransformerBase.DoNotProcessLinkException();
			}
			pURLProcessingInfo = pURLProcessingInfo.setURLForRecipients(SysDropInEditProfileExternallyURL.prepareListURL(
					lListDefinition,
					lFields,
					pInTestSend ? null : this.mJob.getContentDropInOpeningTag() + SysDropIn.SUBSCRIBER_SEQ_NO.mName + this.mJob.getContentDropInClosingTag()
					)).setTracked(false);
		} else {
			pURLProcessingInfo = pURLProcessingInfo.setURLForRecipients(SysDropInEditProfileExternallyURL.prepareListContainerURL(
					lContainer,
					lFields,
					pInTestSend ? null : this.mJob.getContentDropInOpeningTag() + SysDropIn.SUBSCRIBER_SEQ_NO.mName + this.mJob.getContentDropInClosingTag()
					)).setTracked(false);
		}
		// return the modified URL
		return pURLProcessingInfo;
	}

}
