package com.mitevik.lui.model.it019;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.dataConversion.ToV47Converter;
import com.mitevik.lui.model.HTMLBinaryUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.function.Function;

/**
 * A page's HTML code plus its binaries, keyed by CID. Two pages are equal only when both the code
 * and the whole binary map are equal.
 */
public class HTMLPage implements Serializable, HTMLBinaryProvider {

	private static final long serialVersionUID = 8813965684139574404L;

	@NotNull
	private String mHTMLCode;
	
	@NotNull
	private Hashtable<String, HTMLBinary> mBinaries;
	
	public HTMLPage() {
		this("");
	}
	
	public HTMLPage(@NotNull final String htmlCode) {
		mHTMLCode = htmlCode;
		mBinaries = new Hashtable<>();
	}

	/**
	 * Gets its own map, so adding or removing binaries on the copy leaves the original unchanged.
	 * The HTMLBinary objects themselves are shared by both pages.
	 */
	public HTMLPage(@NotNull final HTMLPage original) {
		mHTMLCode = original.mHTMLCode;
		mBinaries = new Hashtable<>();
		mBinaries.putAll(original.mBinaries);
	}

	/**
	 * Uses the given map directly, so later changes made through either reference show in both.
	 */
	public HTMLPage(@NotNull final String htmlCode, @NotNull final Hashtable<String, HTMLBinary> binaries) {
		mBinaries = binaries;
		mHTMLCode = htmlCode;
	}
	
	@Override
	public boolean equals(final Object o)
	{
		if(!(o instanceof HTMLPage)) return false;
		return mHTMLCode.equals(((HTMLPage) o).mHTMLCode) && mBinaries.equals(((HTMLPage) o).mBinaries);
	}

	@Override
	public int hashCode()
	{
		return 31 * mHTMLCode.hashCode() + mBinaries.hashCode();
	}

	@Override
	@NotNull
	public synchronized Collection<String> getBinaryCIDs() {
		return Collections.unmodifiableCollection(mBinaries.keySet());
	}

	@Override
	@Nullable
	public synchronized HTMLBinary getBinary(@NotNull final String cid) {
		return mBinaries.get(cid);
	}

	/** @return CID */
	@NotNull
	public synchronized String addBinary(@NotNull final HTMLBinary binary) {
		// Hashtable.contains tests values, not keys. An equal binary that is already stored gets
		// its existing CID back instead of being added a second time under a new one.
		if(mBinaries.contains(binary)) {
			for(final String usedCID: mBinaries.keySet())
				if(mBinaries.get(usedCID).equals(binary)) return usedCID; // binary already in list
		}
		final String newCID = HTMLBinaryUtil.generateCID();
		setBinary(newCID, binary);
		return newCID;
	}
	
	public synchronized void setBinary(@NotNull final String cid, @NotNull final HTMLBinary binary)
	{
		mBinaries.put(cid, binary);
	}

	@NotNull
	public synchronized String getmHTMLCode() {
		return mHTMLCode;
	}
	
	public synchronized void setmHTMLCode(@NotNull final String mHTMLCode) {
		this.mHTMLCode = mHTMLCode;
	}

	/** Removes binaries whose CID is no longer referenced in the HTML code. */
	public synchronized void removeUnnecessaryBinaries() {
		removeUnnecessaryBinaries((String) null);
	}

	/** Removes binaries whose CID is no longer referenced in the HTML code and not contained in "keepText". */
	public synchronized void removeUnnecessaryBinaries(final String keepText) {
		removeUnnecessaryBinaries(s -> !mHTMLCode.contains(s), keepText);
	}

	/** Removes binaries where {@link Function#apply(Object) isUnused.apply("cid:" + cid)} returns {@link Boolean#TRUE true} and whose CID is not contained in "keepText". */
	protected void removeUnnecessaryBinaries(@NotNull final Function<String, Boolean> isUnused, final String keepText) {
		// Removing from keySet removes the map entries. The HTML check is given "cid:" plus the
		// CID, while keepText is searched for the bare CID. A null keepText means only the HTML
		// check decides.
		mBinaries.keySet().removeIf(cid -> isUnused.apply("cid:" + cid) // must be cid-protocol in order to be contained in the HTML code
										&& (keepText == null
											|| !keepText.contains(cid))); // remove image only if its CID isn't contained in "keepText" either
	}
	
	public synchronized void convertToV47(@NotNull final Hashtable<String, PersistentLargeObject> images) throws IOException, ZXObjectStoreException {
		HTMLBinary imageBinary;
		for(final String imageID: images.keySet()) {
			imageBinary = ToV47Converter.getHTMLBinaryFromPLO(images.get(imageID));
			mBinaries.put("L-Soft" + imageID, imageBinary);
		}
		// Must run after the binaries are added and before the cleanup. Image ID "7" is stored as
		// "L-Soft7", and "L-Soft.Hosted.Image:7" becomes "cid:L-Soft7", so only images the code
		// references survive removeUnnecessaryBinaries.
		mHTMLCode = mHTMLCode.replace("L-Soft.Hosted.Image:", "cid:L-Soft");
		removeUnnecessaryBinaries();
	}

	/** Removes META tags that specify a specific charset. */
	@NotNull
	public static String removeCharsetMetaTag(@NotNull final String htmlCode) {
		return removeCharsetMetaTag(new StringBuilder(htmlCode)).toString();
	}

	/** Removes META tags that specify a specific charset. */
	@NotNull
	public static StringBuilder removeCharsetMetaTag(@NotNull final StringBuilder htmlCode) {
		// After a deletion the following text shifts into the deleted range, so meta is stepped
		// back by one. The next search then starts at the same index (delete at 10 → meta 9 →
		// search from 10).
		for(int meta = -1; (meta = Util.indexIn(htmlCode, "<meta", meta + 1, true)) > -1; ) {
			final int metaEnd = htmlCode.indexOf(">", meta);
			// A "<meta" with no later ">" is left in place.
			if(metaEnd > -1) {
				final int charsetIndex = Util.indexIn(htmlCode, "charset=", meta, true);
				// Only a "charset=" before this tag's ">" counts; one found in a later tag is
				// ignored here.
				if(charsetIndex > meta && charsetIndex < metaEnd) { // string "charset=" found inside meta tag -> delete meta tag
					htmlCode.delete(meta, metaEnd + 1);
					meta--;
				}
			}
		}
		return htmlCode;
	}
}
