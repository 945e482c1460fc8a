package com.mitevik.lui.model.sender;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.URLProcessingInfo;
import com.mitevik.lui.model.it019.TrackedLinkLocationType;
import com.mitevik.lui.model.sysdropin.SysDropInForwardToFriendURL;
import com.mitevik.lui.model.sysdropin.SysDropInSubscribeURL;
import com.mitevik.lui.model.sysdropin.SysDropInSubscriberWebsiteURL;
import com.mitevik.lui.model.sysdropin.SysDropInUnsubscribeURL;
import com.mitevik.lui.model.sysdropin.SysDropInViewInBrowserURL;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.TextNode;

/**
 * One link in a chain of processors. Each processor receives the link info returned by the one
 * before it.
 */
public abstract class URLProcessor {
	
	/**
	 * The next processor in the chain. Null ends the chain.
	 */
	private URLProcessor mNextProcessor = null;
	
	protected abstract URLProcessingInfo processLink(
			URLProcessingInfo pURLProcessingInfo) 
	throws InternalServerException, MessageForUserException, ContentTransformerBase.DoNotProcessLinkException;

	public abstract void applyQueryParameters(URLProcessingInfo urlProcessingInfo) throws InternalServerException;
	
	/**
	 * A DoNotProcessLinkException from any processor stops the chain and propagates to the caller.
	 */
	public URLProcessingInfo getProcessedLink(
			URLProcessingInfo pURLProcessingInfo) 
	throws InternalServerException, MessageForUserException, ContentTransformerBase.DoNotProcessLinkException {
		URLProcessor urlProcessor = this; 
		URLProcessingInfo temp = pURLProcessingInfo;
		while( urlProcessor != null ){
			URLProcessingInfo temp2 = urlProcessor.processLink(temp);
			// Identity check. A processor shows it changed the link by returning a new instance,
			// and only then are its query parameters applied.
			if( temp2 != temp ){
				urlProcessor.applyQueryParameters(temp2);
			}
			temp = temp2;
			urlProcessor = urlProcessor.getNextProcessor();			
		}
		return temp;
	}
	
	public void replaceSystemDropInPseudoURLs(TextNode mNode) 
	throws InternalServerException, MessageForUserException, ContentTransformerBase.DoNotProcessLinkException {
		String lOldText = mNode.getWholeText();
		StringBuilder lNewText= new StringBuilder(lOldText);
		boolean lTextChanged = false;
		for ( Pattern lURLPattern : new Pattern[] {
			SysDropInForwardToFriendURL.PLACEHOLDER_URL_PATTERN,
			SysDropInSubscriberWebsiteURL.PLACEHOLDER_URL_PATTERN,
			SysDropInSubscribeURL.PLACEHOLDER_LIST_URL_PATTERN,
			SysDropInSubscribeURL.PLACEHOLDER_CONTAINER_URL_PATTERN,
			SysDropInUnsubscribeURL.PLACEHOLDER_URL_PATTERN,
			SysDropInViewInBrowserURL.PLACEHOLDER_URL_PATTERN,
		} ) {
			// The matcher works on a snapshot, so the offset tracks the shift from earlier
			// replacements. Replacing a 20-character placeholder with 35 characters moves later
			// matches by +15.
			int lOffset = 0;
			// Each pattern runs over text that the previous patterns have already rewritten.
			Matcher lPlaceholderURLs = lURLPattern.matcher(lNewText.toString());
			while( lPlaceholderURLs.find() ){
				// we have found a match, thus we have to change the text.
				lTextChanged = true;
				// mark it for conversion
				URLProcessingInfo lURLProcessingInfo = new URLProcessingInfo(
						mNode,
						lPlaceholderURLs.group(),
						null,
						false,
						TrackedLinkLocationType.HTML
				);
				// convert
				URLProcessingInfo lProcessedInfo = getProcessedLink(lURLProcessingInfo);
				// replace it in the new text
				lNewText.replace(
						lPlaceholderURLs.start() + lOffset, 
						lPlaceholderURLs.end() + lOffset, 
						lProcessedInfo.getURLForRecipients());
				// Relies on the aliased source URL having the same length as the matched
				// placeholder.
				lOffset += lProcessedInfo.getURLForRecipients().length() - lURLProcessingInfo.getAliasedSourceURL().length();
			}
		}
		// apply new text only if any conversion was done
		if ( lTextChanged ) {
			// The node is rewritten whenever a placeholder matched, even if the replacement text
			// is identical.
			mNode.text(lNewText.toString());
		}
	}
	
	/**
	 * Appends to the end of the chain recursively. A processor already in the chain must not be
	 * appended again, or the chain loops forever.
	 */
	public void appendProcessor(URLProcessor pURLProcessor) {
		if( this.mNextProcessor != null ){
			this.mNextProcessor.appendProcessor(pURLProcessor);
		} else {
			this.mNextProcessor = pURLProcessor;
		}
	}
	
	private URLProcessor getNextProcessor(){
		return this.mNextProcessor;
	}
	
	/**
	 * Replaces view-in-browser URLs matching pOldURLs with the URLs described by pNewURLs.
	 * 
	 * Includes special case handling for social media sharing URLs.
	 * 
	 * @param pPlainTextBuilder The plain text buffer to replace URLs in.
	 * 
	 * @param pHTMLTextBuilder The HTML text buffer to replace URLs in, may be null. Only used if
	 * pRecipientSpecific is set.
	 * 
	 * @param pOldURLs URLs to be replaced
	 * 
	 * @param pNewURLs New URLs to be written in place of old URLs
	 * 
	 * @param pRecipientSpecific
	 * 		If not set, pPlainTextBuilder is processed in place of the HTML text buffer.
	 */
	public static void applyRecipientSpecificViewInBrowserURLs(
			@NotNull final StringBuilder pPlainTextBuilder, 
			@Nullable final StringBuilder pHTMLTextBuilder,
			@NotNull final MessageBase.ViewInBrowserURLs pOldURLs, 
			@NotNull final MessageBase.ViewInBrowserURLs pNewURLs,
			final boolean pRecipientSpecific) {

		/*
		 * Handle standard view in browser URLs: just apply the function using a few parameters
		 */
		URLProcessorViewInBrowserURL.applyRecipientSpecificViewInBrowserURLs(
				pRecipientSpecific ? pPlainTextBuilder : null,
				pRecipientSpecific ? pHTMLTextBuilder : pPlainTextBuilder, 
				pOldURLs, 
				pNewURLs);

		/*
		 * Handle URLs for social media sharing, which provide slightly different parameter names. 
		 */
		URLProcessorSocialMediaSharingURL.applyRecipientSpecificViewInBrowserURLs(
				pRecipientSpecific ? pPlainTextBuilder : null,
				pRecipientSpecific ? pHTMLTextBuilder : pPlainTextBuilder,
				pOldURLs,
				pNewURLs);
	}

	/**
	 * Replaces view-in-browser URLs in the buffers passed as the first two arguments, looking for ones with
	 * parameters matching the ones in pOldURLs, and replaces them with the parameters of pNewURLs.
	 * 
	 * @param pTextBuilderToUpdate The (non-HTML) text buffer to modify URLs in. If null then no replacement is done.
	 * 
	 * @param pHTMLTextBuilderToUpdate HTML text buffer for URLs to be replaced in. If null then no replacement is done.
	 * 
	 * @param pOldURLs URLs to be replaced.
	 * 
	 * @param pNewURLs New URLs that will replace old URLs.
	 * 
	 * @param pPrefix
	 * 		Regular expression prefix for the string matching the URLs to replace.
	 * 
	 * @param pSuffix
	 * 		Regular expression suffix for the string matching the URLs to replace.
	 * 
	 * @param pRecipientSpecific
	 * 		Passed on when building the URL parameters.
	 */
	protected static void applyRecipientSpecificViewInBrowserURLs(
			@Nullable final StringBuilder pTextBuilderToUpdate,
			@Nullable final StringBuilder pHTMLTextBuilderToUpdate,
			@NotNull final MessageBase.ViewInBrowserURLs pOldURLs,
			@NotNull final MessageBase.ViewInBrowserURLs pNewURLs,
			@NotNull final String pPrefix,
			@NotNull final String pSuffix,
			final boolean pRecipientSpecific) {

		/*
		 *  Apply the replacement to each text buffer that is set
		 */
		if (pTextBuilderToUpdate != null) {
			// The old parameters are quoted so they match literally, while the prefix and suffix
			// are used as regular expressions. Plain text uses the true form of the parameters,
			// HTML the false form.
			Util.replaceStringBuilder(pTextBuilderToUpdate, Pattern.compile(pPrefix + Pattern.quote(pOldURLs.getUrlParameters(true, pRecipientSpecific)) + pSuffix), pNewURLs.getUrlParameters(true, pRecipientSpecific));
		}
		if (pHTMLTextBuilderToUpdate != null) {
			Util.replaceStringBuilder(pHTMLTextBuilderToUpdate, Pattern.compile(pPrefix + Pattern.quote(pOldURLs.getUrlParameters(false, pRecipientSpecific)) + pSuffix), pNewURLs.getUrlParameters(false, pRecipientSpecific));
		}
		
	}
}
