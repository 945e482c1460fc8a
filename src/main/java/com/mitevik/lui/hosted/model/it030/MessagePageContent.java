/*
 * Holds the title and text of a message page as a customizable layout part, with the text serving
 * as its default body. Both strings start non-null, and the setters throw PetrificationException
 * once the part is petrified. The part can be built from the it019 customization's message page,
 * cloned, and checked or rewritten for image references in both strings. Equality and hash code
 * use the title and text.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.CustomizableLayoutPartWithDefaultBody;
import com.mitevik.lui.servlet.HostedImageServlet;

import java.util.Hashtable;
import java.util.Objects;

public class MessagePageContent
extends CustomizableLayoutPart
implements CustomizableLayoutPartWithDefaultBody {

	static final long serialVersionUID = 1940643997393926332L;

	@NotNull
	private String mTitle;
	@NotNull
	private String mText;

	public MessagePageContent() {
		// Empty strings keep the fields non-null for the contains checks and the image
		// replacement.
		mTitle = "";
		mText = "";
	}

	public MessagePageContent(final @NotNull String pTitle, final @NotNull String pText) {
		mTitle = pTitle;
		mText = pText;
	}

	public static Object createFromOld(final com.mitevik.lui.hosted.model.it019.MemberAreaLayoutCustomization.MessagePageContent pOld) {
		MessagePageContent content = new MessagePageContent();
		content.mTitle = pOld.getmTitle();
		content.mText = pOld.getmText();
		// The inherited state is taken from the old object after the title and text have been set.
		initFromOld(content, pOld);
		return content;
	}

	@Override
	public CustomizableLayoutPart cloneInternal() {
		return new MessagePageContent(mTitle, mText);
	}

	@Override
	public String getDefaultBody() {
		return mText;
	}

	@Override
	public boolean isImageReferenced(final String pImagePreviewUrl, final String pImagePlaceholder) {
		// The preview URL is only looked for when it is non-null, while the placeholder is always
		// searched in both title and text.
		return (pImagePreviewUrl != null && (mTitle.contains(pImagePreviewUrl) || mText.contains(pImagePreviewUrl))) ||
				mTitle.contains(pImagePlaceholder) || mText.contains(pImagePlaceholder);
	}

	@Override
	public void replaceImagePreviewUrlsWithPlaceholders(final String pPathPrefix, final Hashtable<String, PersistentLargeObject> pLargeObjects, final HostedImageServlet.ImageType pImageType, final String pImagePlaceholderPrefix) {
		// Title and text are rewritten the same way, so an image may be referenced from either
		// one.
		mTitle = getWithPreviewURLsReplacedWithPlaceholders(mTitle, pPathPrefix, pLargeObjects, pImageType, pImagePlaceholderPrefix);
		mText = getWithPreviewURLsReplacedWithPlaceholders(mText, pPathPrefix, pLargeObjects, pImageType, pImagePlaceholderPrefix);
	}

	public String getmTitle() {
		return mTitle;
	}

	public void setmTitle(final String pValue) {
		// Once petrified, the part refuses changes; the constructors and createFromOld set fields
		// directly and skip this check.
		if (ismPetrified()) {
			throw new PetrificationException();
		}
		mTitle = pValue;
	}

	public String getmText() {
		return mText;
	}

	public void setmText(final String pValue) {
		if (ismPetrified()) {
			throw new PetrificationException();
		}
		mText = pValue;
	}

	@Override
	public boolean equals(final Object pOther) {
		return pOther instanceof MessagePageContent &&
				Util.areObjectsEqual(mTitle, ((MessagePageContent)pOther).mTitle) &&
				Util.areObjectsEqual(mText, ((MessagePageContent)pOther).mText);
	}

	@Override
	public int hashCode() {
		return Objects.hash(mTitle, mText);
	}

}
