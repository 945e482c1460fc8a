package com.mitevik.lui.model.it019;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.HTMLBinaryUtil;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An attachment that mail text refers to through a placeholder URL built from its filename. Its
 * mID is generated once, at construction.
 */
public class HostedAttachment extends MailAttachment
{

	private static final long serialVersionUID = -8322522731465514768L;
	
	public final String mID;

	public HostedAttachment(@NotNull final String filename, @NotNull final String mimeType, @NotNull final InputStream data) throws IOException, ZXObjectStoreException
	{
		super(filename, mimeType, data);
		mID = HTMLBinaryUtil.generateImageID();
	}

	@Override
	public boolean equals(final Object o)
	{
		// Compares classes exactly, so a subclass instance is never equal to this class. Both the
		// filename and mID must match.
		return o != null
				&& this.getClass() == o.getClass()
				&& this.getmFilename().equals(((HostedAttachment) o).getmFilename())
				&& this.mID.equals(((HostedAttachment) o).mID);
	}

	public String getInsertPlaceholderScript(@NotNull final ResourceBundle bundle) {
		final String fileName = this.getmFilename();
		final String text = MessageFormat.format(getDownloadLinkDefaultDisplayText(bundle), fileName);
		// String.replace inserts the filename literally; MessageFormat is not applied to the URL.
		final String url = GENERIC_PLACEHOLDER_URL.replace("{0}", fileName);
		return "insertHostedLink('" + Util.encodeStringForJavaScriptInHTMLAttribute(text + ": <\"" + url + "\">") + "', '"
				+ Util.encodeStringForJavaScriptInHTMLAttribute("<a href=\"" + url + "\">" + text + "</a>") + "', '"
				+ Util.encodeStringForJavaScriptInHTMLAttribute(url) + "', CodeMirrorDataEncoder.getEncodedAttachmentURLDetectionRegExp());";
	}

	public static final String GENERIC_PLACEHOLDER_URL = "http://download/?L-Soft.Hosted.Attachment:{0}/";

	/**
	 * Null and empty texts are skipped. Returns true at the first text containing this
	 * attachment's placeholder.
	 */
	public boolean isUsed(@NotNull final String... htmlAndPlainTexts) {
		final Pattern placeholderPattern = getPlaceholderUrlPattern();
		for(final String text: htmlAndPlainTexts)
			if(text != null
				&& !text.isEmpty()
				&& placeholderPattern.matcher(text).find()) return true;
		return false;
	}

	/**
	 * Accepts http or https, with or without the "/" before "?".
	 */
	private static final String PLACEHOLDER_URL_START_REGEX = "https?://download/?\\?L-Soft\\.Hosted\\.Attachment:";
	private static final String PLACEHOLDER_URL_END_REGEX = "/";

	@NotNull
	public Pattern getPlaceholderUrlPattern() {
		// The filename is quoted so characters like "." match literally, and the trailing "/" is
		// required.
		return Pattern.compile(PLACEHOLDER_URL_START_REGEX + Pattern.quote(this.getmFilename()) + PLACEHOLDER_URL_END_REGEX);
	}
	
	/**
	 * Checks the texts for {@link #GENERIC_PLACEHOLDER_URL download link placeholder URLs} that aren't matched by one of the collection elements.
	 * @param attachments {@link Collection} of the existing {@link HostedAttachment}s
	 * @param htmlAndPlainTexts HTML and plain texts
	 * @return Returns whether any texts contain {@link #GENERIC_PLACEHOLDER_URL download link placeholder URLs} not matched by the collection elements.
	 */
	public static boolean containsInvalidPlaceholderUrl(@Nullable final Collection<HostedAttachment> attachments, @NotNull final String... htmlAndPlainTexts) {
		final Vector<String> attachmentNames = new Vector<>();
		// With a null or empty collection, every placeholder found counts as invalid.
		if(attachments != null && !attachments.isEmpty()) {
			for(final HostedAttachment attachment: attachments) attachmentNames.add(attachment.getmFilename());
		}
		Matcher placeholderUrlMatcher;
		for(final String text: htmlAndPlainTexts)
			if(text != null && !text.isEmpty()) {
				placeholderUrlMatcher = PLACEHOLDER_URL_PATTERN.matcher(text);
				int position = 0;
				// check if placeholder has unknown file name
				while(placeholderUrlMatcher.find(position)) {
					// The captured name must equal a filename exactly, character for character.
					if(!attachmentNames.contains(placeholderUrlMatcher.group(FILENAME_GROUP_NAME_IN_PATTERN))) return true;
					// The next search starts after the current match, so each placeholder is
					// checked once.
					position = placeholderUrlMatcher.end();
				}
			}
		return false;
	}

	/** Group name (any chars up to next '/' and optional previous '/') of filenames in {@link #PLACEHOLDER_URL_PATTERN} */
	public static final String FILENAME_GROUP_NAME_IN_PATTERN = "name";

	/** Matches any {@link #GENERIC_PLACEHOLDER_URL download link placeholder URLs} in HTML and plain text. */
	public static final Pattern PLACEHOLDER_URL_PATTERN = Pattern.compile(PLACEHOLDER_URL_START_REGEX + "(?<" + FILENAME_GROUP_NAME_IN_PATTERN + ">.[^/]*)" + PLACEHOLDER_URL_END_REGEX);
	
	@NotNull
	public static String getDownloadLinkDefaultDisplayText(@NotNull final ResourceBundle bundle) {
		return bundle.getString("content/contentEditorHostedAttachmentsPanel.msg.downloadLinkDefaultDisplayText");
	}

}
