package com.mitevik.lui.templates.model.it028;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lib.util.function.FunctionXA;
import com.mitevik.lui.dataConversion.ToV47Converter;
import com.mitevik.lui.model.HTMLBinaryUtil;
import com.mitevik.lui.model.it019.HTMLBinary;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Iterator;
import java.util.Vector;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

/**
 * Value for placeholder that can contain multiple URL's and binary attachments.
 */
public class TemplateHTMLBinaryPlaceholderMultiValue
	extends TemplateHTMLBinaryPlaceholderValue
	implements MultiValueProvider
{
	/**
	 * URL
	 */
	private Vector<String> mURLs;

	/**
	 * Binary Data for image.
	 */
	private Vector<HTMLBinary> mBinaries;

	/**
	 * ID for binary image to be used in generated Maestro links in MultiBroadcast (used to be null in pre-V47 templates)
	 */
	private Vector<String> mMaestroLinkedImageIds;

	/**
	 * Title
	 */
	private Vector<String> mTitles;

	/**
	 * Image width
	 */
	private transient Vector<Integer> mImageWidths;

	/**
	 * Serialization ID
	 */
	private static final long serialVersionUID = 4379497162743946785L;

	/**
	 * Constructor
	 */
	public TemplateHTMLBinaryPlaceholderMultiValue(
		)
	{
		// Starts with one entry: a null URL, a null binary, a null image ID and an empty title.
		this(null, null, ""); //$NON-NLS-1$
	}

	/**
	 * Constructor
	 *
	 * @param	pURL
	 * 			Initial URL
	 * @param	pBinary
	 * 			Initial Binary Data
	 * @param	pTitle
	 * 			Initial Title
	 */
	public TemplateHTMLBinaryPlaceholderMultiValue(
		String pURL,
		HTMLBinary pBinary,
		String pTitle
		)
	{
		// The four vectors are parallel lists indexed by value position. mURLs.size() defines the
		// value count.
		mURLs = new Vector<String>();
		mURLs.add(pURL);

		mBinaries = new Vector<HTMLBinary>();
		mBinaries.add(pBinary);

		mMaestroLinkedImageIds = new Vector<String>();
		// An image ID exists exactly where the binary is non-null.
		mMaestroLinkedImageIds.add(pBinary != null ? HTMLBinaryUtil.generateImageID() : null);

		mTitles = new Vector<String>();
		mTitles.add(pTitle);
	}

	/**
	 * Copy constructor.
	 */
	private TemplateHTMLBinaryPlaceholderMultiValue(
		TemplateHTMLBinaryPlaceholderMultiValue pSourceVal
	)
	{
		copyFromOther(pSourceVal);
	}

	/**
	 * Deserialization.
	 */
	private void readObject(
		ObjectInputStream in
	)
		throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();

		// In pre V47 templates, mMaestroLinkedImageIds is null
		if (mMaestroLinkedImageIds == null)
		{
			mMaestroLinkedImageIds = new Vector<String>();

			// One ID is added per binary, null for a null binary, so the ID list stays
			// index-aligned with mBinaries.
			for (HTMLBinary binary : mBinaries)
			{
				if (binary == null)
				{
					mMaestroLinkedImageIds.add(null);
				}
				else
				{
					mMaestroLinkedImageIds.add(HTMLBinaryUtil.generateImageID());
				}
			}
		}
	}

	/**
	 * Implements {Value#copyFromOther}.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public
	synchronized
	void copyFromOther(TemplatePlaceholderValue pSourceVal)
	{
		// Copy all values
    	mURLs = (Vector<String>)((TemplateHTMLBinaryPlaceholderMultiValue)pSourceVal).mURLs.clone();
    	mBinaries = (Vector<HTMLBinary>)((TemplateHTMLBinaryPlaceholderMultiValue)pSourceVal).mBinaries.clone();
    	mMaestroLinkedImageIds = (Vector<String>)((TemplateHTMLBinaryPlaceholderMultiValue)pSourceVal).mMaestroLinkedImageIds.clone();
    	mTitles = (Vector<String>)((TemplateHTMLBinaryPlaceholderMultiValue)pSourceVal).mTitles.clone();
    	// The vector clones are shallow, so HTMLBinary elements are shared with the source. Widths
    	// are recomputed lazily for the copied content.
    	mImageWidths = null;
	}

	/**
	 * Implements {@link Cloneable#clone()}.
	 */
	@Override
	public synchronized TemplateHTMLBinaryPlaceholderMultiValue clone()
	{
		return new TemplateHTMLBinaryPlaceholderMultiValue(this);
	}

	@Override
	public synchronized
	String getmTextValue()
	{
		// We don't have a text value
		throw new UnsupportedOperationException();
	}

	@Override
	public synchronized
	HTMLBinary getmBinary()
	{
		// This method is not valid for Multi-Value values.
		throw new UnsupportedOperationException();
	}

	@Override
	public synchronized
	void setmBinary(HTMLBinary pBinary)
	{
		// This method is not valid for Multi-Value values.
		throw new UnsupportedOperationException();
	}

	/**
	 * Gets the URLs.
	 * @return
	 * 			iterator over the URLs
	 */
	public synchronized
	Iterator<String> getURLs(
		)
	{
		// The returned iterator runs over the live vector outside this lock. A concurrent change
		// makes it throw ConcurrentModificationException.
		return mURLs.iterator();
	}

	/**
	 * Sets the URLs.
	 * @param pURLs
	 * 			The new URLs.
	 */
	public synchronized
	void setURLs(
		Vector<String> pURLs
		)
	{
		if (ismPetrified())
		{
			throw new PetrificationException();
		}
		if (!Util.areObjectsEqual(mURLs, pURLs))
		{
			// The argument is cloned, so later changes to the caller's vector do not reach this
			// value.
			mURLs = (Vector<String>)pURLs.clone();
			mChanged = true;
		}
	}

	/**
	 * Gets the URL.
	 * @return
	 * 			{@link String}, URL, or an empty string if there is none
	 */
	public synchronized
	String getURL(
		int pIndex
		)
	{
		// Indexes at or past the end give "", while negative indexes throw.
		return mURLs.size() > pIndex
			? mURLs.get(pIndex)
			: ""; //$NON-NLS-1$
	}

	/**
	 * Get the CID for use in generated Maestro pages in MultiBroadcast.
	 * @param pIndex Value to get
	 * @return The CID
	 */
	public synchronized String getImageCID(int pIndex)
	{
		String imageId = mMaestroLinkedImageIds.size() > pIndex ? mMaestroLinkedImageIds.get(pIndex) : null;
		// For example, ID "abc" gives CID "Vendorabc". A missing or null ID gives null.
		return imageId == null ? null : "Vendor" + imageId; //$NON-NLS-1$
	}

	/**
	 * The single-value accessors throw here. Use the indexed variants instead.
	 */
	@Override
	public synchronized String getImageCID()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public synchronized
	@Nullable
	HTMLBinary getBinaryForImageID(@NotNull String pImageID)
	{
		for (int i = 0 ; i < mMaestroLinkedImageIds.size() ; i++)
		{
			if (pImageID.equals(mMaestroLinkedImageIds.get(i)))
			{
				// This relies on mBinaries being index-aligned with mMaestroLinkedImageIds. The
				// first matching ID wins.
				return mBinaries.get(i);
			}
		}
		return null;
	}

	/**
	 * Sets the Titles.
	 * @param pTitles
	 * 			The new titles.
	 */
	public synchronized
	void setTitles(
		Vector<String> pTitles
		)
	{
		if (ismPetrified())
		{
			throw new PetrificationException();
		}
		if (!Util.areObjectsEqual(mTitles, pTitles))
		{
			mTitles = (Vector<String>)pTitles.clone();
			mChanged = true;
		}
	}

	/**
	 * Gets the Title.
	 * @param pIndex
	 * 			the index to use.
	 *
	 * @return
	 * 			{@link String}, Title
	 */
	public synchronized
	String getTitle(
		int pIndex
		)
	{
		return mTitles.size() > pIndex
			? mTitles.get(pIndex)
			: ""; //$NON-NLS-1$
	}

	/**
	 * Gets the Image Width, determining and caching it when not yet known.
	 * @param pIndex
	 * 			the index of the image
	 */
	public synchronized
	int getImageWidth(
		int pIndex
		)
	{
		if (mImageWidths == null)
		{
			mImageWidths = new Vector<Integer>();
		}
		// The cache grows on demand. With size 2 and pIndex 5, setSize(6) pads slots 2 to 4 with
		// null, and those slots are computed when first asked for.
		if (   mImageWidths.size() <= pIndex
			|| mImageWidths.get(pIndex) == null
			)
		{
			if (mImageWidths.size() <= pIndex)
			{
				mImageWidths.setSize(pIndex + 1);
			}
			mImageWidths.set(pIndex, determineImageWidth(getBinary(pIndex), getURL(pIndex)));
		}
		return mImageWidths.get(pIndex);
	}

	@Override
	public synchronized
	String getValue(int pIndex)
	{
		return getURL(pIndex);
	}

	@Override
	public synchronized
	void moveValue(int pIndex, boolean pShiftingUp)
	{
		if (ismPetrified())
		{
			throw new PetrificationException();
		}
		// Each list is handled on its own because the lists may differ in length. At or past the
		// last index, a blank is inserted at pIndex, pushing the current entry one place right.
		// With size 3 and pIndex 2, the old entry 2 moves to 3. pIndex above the size makes
		// insertElementAt throw.
		if (pShiftingUp)
		{
			/**
			 * Move element with the pIndex to the right
			 */
			/**
			 * Move URL
			 */

			// Move value to the right if it's not currently the rightmost value
			if (pIndex >= mURLs.size() - 1)
			{
				// Insert new string if shifting past real values
				mURLs.insertElementAt("", pIndex);
			}
			else
			{
				// Shift value to the right
				String temp = mURLs.get(pIndex + 1);
				mURLs.set(pIndex + 1, mURLs.get(pIndex));
				mURLs.set(pIndex, temp);
			}

			/**
			 * Move Title
			 */
			// Move value to the right if it's not currently the rightmost value
			if (pIndex >= mTitles.size() - 1)
			{
				// Insert new string if shifting past real values
				mTitles.insertElementAt("", pIndex);
			}
			else
			{
				// Shift value to the right
				String temp = mTitles.get(pIndex + 1);
				mTitles.set(pIndex + 1, mTitles.get(pIndex));
				mTitles.set(pIndex, temp);
			}

			/**
			 * Move CID
			 */

			// Move value to the right if it's not currently the rightmost value
			if (pIndex >= mMaestroLinkedImageIds.size() - 1)
			{
				// Insert empty entry if shifting past real values
				mMaestroLinkedImageIds.insertElementAt(null, pIndex);
			}
			else
			{
				// Shift value to the right
				String temp = mMaestroLinkedImageIds.get(pIndex + 1);
				mMaestroLinkedImageIds.set(pIndex + 1, mMaestroLinkedImageIds.get(pIndex));
				mMaestroLinkedImageIds.set(pIndex, temp);
			}

			/**
			 * Move Binary
			 */
			// Move value to the right if it's not currently the rightmost value
			if (pIndex >= mBinaries.size() - 1)
			{
				// Insert empty entry if shifting past real values
				mBinaries.insertElementAt(null, pIndex);
			}
			else
			{
				// Shift value to the right
				HTMLBinary temp = mBinaries.get(pIndex + 1);
				mBinaries.set(pIndex + 1, mBinaries.get(pIndex));
				mBinaries.set(pIndex, temp);
			}
		}
		else
		{
			/**
			 * Move element with the pIndex to the left
			 */
			assert pIndex > 0 : "Unable to move first element to the left"; //$NON-NLS-1$

			/**
			 * Move URL
			 */

			// Move value to the left if it's not currently the leftmost value
			if (pIndex >= mURLs.size())
			{
				// Insert new string if shifting past real values
				mURLs.insertElementAt("", pIndex - 1);
			}
			else
			{
				// Shift value to the left
				String temp = mURLs.get(pIndex - 1);
				mURLs.set(pIndex - 1, mURLs.get(pIndex));
				mURLs.set(pIndex, temp);
			}

			/**
			 * Move Title
			 */

			// Move value to the left if it's not currently the leftmost value
			if (pIndex >= mTitles.size())
			{
				// Insert new string if shifting past real values
				mTitles.insertElementAt("", pIndex - 1);
			}
			else
			{
				// Shift value to the left
				String temp = mTitles.get(pIndex - 1);
				mTitles.set(pIndex - 1, mTitles.get(pIndex));
				mTitles.set(pIndex, temp);
			}

			/**
			 * Move CID
			 */

			// Move value to the left if it's not currently the leftmost value
			if (pIndex >= mMaestroLinkedImageIds.size())
			{
				// Insert empty entry if shifting past real values
				mMaestroLinkedImageIds.insertElementAt(null, pIndex - 1);
			}
			else
			{
				// Shift value to the left
				String temp = mMaestroLinkedImageIds.get(pIndex - 1);
				mMaestroLinkedImageIds.set(pIndex - 1, mMaestroLinkedImageIds.get(pIndex));
				mMaestroLinkedImageIds.set(pIndex, temp);
			}

			/**
			 * Move Binary
			 */

			// Move value to the left if it's not currently the leftmost value
			if (pIndex >= mBinaries.size())
			{
				// Insert empty entry if shifting past real values
				mBinaries.insertElementAt(null, pIndex - 1);
			}
			else
			{
				// Shift value to the left
				HTMLBinary temp = mBinaries.get(pIndex - 1);
				mBinaries.set(pIndex - 1, mBinaries.get(pIndex));
				mBinaries.set(pIndex, temp);
			}
		}
		// Cached widths are positional, so they are dropped after any reordering.
		mImageWidths = null;
	}

	@Override
	public synchronized
	void deleteValue(int pIndex)
	{
		if (ismPetrified())
		{
			throw new PetrificationException();
		}
		/**
		 * Remove URLs
		 */
		mURLs.remove(pIndex);

		/**
		 * Remove Titles
		 */
		mTitles.remove(pIndex);

		/**
		 * Remove Maestro linked image IDs
		 */
		mMaestroLinkedImageIds.remove(pIndex);

		/**
		 * Remove Binaries
		 */
		mBinaries.remove(pIndex);

		// Widths are positional, so removal invalidates the cache.
		mImageWidths = null;
	}

	@Override
	public synchronized
	void addEmptyValue()
	{
		// The URL is added as null, which isEmpty always treats as blank. The width cache needs no
		// reset because it grows on demand.
		if (ismPetrified())
		{
			throw new PetrificationException();
		}
		/**
		 * Add URLs
		 */
		mURLs.add(null);

		/**
		 * Add Titles
		 */
		mTitles.add(""); //$NON-NLS-1$

		/**
		 * Add Maestro linked image IDs
		 */
		mMaestroLinkedImageIds.add(null);

		/**
		 * Add Binaries
		 */
		mBinaries.add(null);
	}

	@Override
	public
	Iterator<String> getValues()
	{
		return getURLs();
	}

	/**
	 * Gets the Binary Data.
	 * @return
	 * 			{@link HTMLBinary}, Binary
	 */
	public synchronized
	HTMLBinary getBinary(
		int pIndex
		)
	{
		return mBinaries.size() > pIndex
			? mBinaries.get(pIndex)
			: null;
	}

	/**
	 * Sets the Binaries.
	 * @param pBinaries
	 * 			New values for the binaries.
	 */
	public synchronized
	void setBinaries(
		Vector<HTMLBinary> pBinaries
		)
	{
		if (ismPetrified())
		{
			throw new PetrificationException();
		}
		if (!Util.areObjectsEqual(mBinaries, pBinaries))
		{
			mBinaries = (Vector<HTMLBinary>)pBinaries.clone();

			// Replacing the binaries regenerates every image ID. Any CID issued earlier no longer
			// resolves through getBinaryForImageID.
			mMaestroLinkedImageIds = new Vector<String>();
	        for (HTMLBinary binary : mBinaries)
	        {
	        	if (binary == null)
	        	{
	        		mMaestroLinkedImageIds.add(null);
	        	}
	        	else
	        	{
	        		mMaestroLinkedImageIds.add(HTMLBinaryUtil.generateImageID());
	        	}
	        }

			mImageWidths = null;
			mChanged = true;
		}
	}

	/**
	 * Sets the Binary.
	 * @param pIndex
	 * 			the index for the binary.
	 * @param pBinary
	 * 			New value for the binary.
	 */
	public synchronized
	void setBinary(
		int pIndex,
		HTMLBinary pBinary
		)
	{
		if (ismPetrified())
		{
			throw new PetrificationException();
		}
		if (!Util.areObjectsEqual(mBinaries.get(pIndex), pBinary))
		{
			mBinaries.set(pIndex, pBinary);
			// A changed binary gets a fresh ID, so its old CID stops resolving. Unlike getBinary,
			// an out-of-range index throws here.
			mMaestroLinkedImageIds.set(pIndex, pBinary != null ? HTMLBinaryUtil.generateImageID() : null);

	        mImageWidths = null;
			mChanged = true;
		}
	}

	/**
	 * Sets the URL for the specific index.
	 * @param pIndex
	 * 			Index to be set.
	 * @param pURL
	 * 			The new value.
	 */
	public synchronized
	void setURL(
		int pIndex,
		String pURL
		)
	{
		if (ismPetrified())
		{
			throw new PetrificationException();
		}
		if (!Util.areObjectsEqual(mURLs.get(pIndex), pURL))
		{
			mURLs.set(pIndex, pURL);
	        mImageWidths = null;
			mChanged = true;
		}
	}

	/**
	 * Sets the Title for the specific index.
	 * @param pIndex
	 * 			Index to be set.
	 * @param pTitle
	 * 			The new Title.
	 */
	public synchronized
	void setTitle(
		int pIndex,
		String pTitle
		)
	{
		if (ismPetrified())
		{
			throw new PetrificationException();
		}
		if (!Util.areObjectsEqual(mTitles.get(pIndex), pTitle))
		{
			mTitles.set(pIndex, pTitle);
			mChanged = true;
		}
	}

	@Override
	public synchronized
	int getValueCount()
	{
		return mURLs.size();
	}

	@Override
	public synchronized boolean isEmpty(boolean includeValuesAsBlank)
	{
		// A null URL always counts as blank. An empty URL counts as set only when
		// includeValuesAsBlank is true.
		for (String url : mURLs)
		{
			if (url != null)
			{
				if (!includeValuesAsBlank && url.isEmpty())
				{
					continue;
				}

				return false; // One of the values is set.
			}
		}
		// A binary counts only when its size is greater than 0.
		for (HTMLBinary binary : mBinaries)
		{
			if (   binary != null
				&& binary.getSize() > 0)
			{
				return false; // One of the values is not initial.
			}
		}
		return true; // All the values are initial.
	}

	@Override
	public synchronized boolean isComplete(boolean includeValuesAsBlank)
	{
		// Every index needs either a URL counted as set or a binary with size > 0. This assumes
		// mBinaries is at least as long as mURLs, since get(i) throws otherwise.
		for (int i = 0 ; i < mURLs.size() ; i++ )
		{
			String url = mURLs.get(i);
			HTMLBinary binary = mBinaries.get(i);
			if (   !(   url != null
				     && (includeValuesAsBlank || !url.isEmpty())
				     )
				&& !(   binary != null
				     && binary.getSize() > 0
				     )
				)
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public synchronized boolean convertToV47(FunctionXA<String, HTMLBinary> pBinaryLookup, BiConsumer<String, HTMLBinary> pImageStorer, Pattern pImagePattern) throws InternalServerException
	{
		boolean binariesChanged = false;

		// Entries with an image ID get their binary from pBinaryLookup. A binary without an ID
		// gets a new CID. The result is true if any entry was touched, even if the lookup returned
		// the same binary.
		for (int i = 0; i < mMaestroLinkedImageIds.size(); i++)
		{
			String imageID = mMaestroLinkedImageIds.get(i);
			if (imageID != null)
			{
				// Resolve the binary for the linked image ID
				mBinaries.set(i, pBinaryLookup.apply(imageID));
				binariesChanged = true;
			}
			else if (mBinaries.get(i) != null)
			{
				// A binary without an image ID gets a new one
				mMaestroLinkedImageIds.set(i, ToV47Converter.generateCIDWithoutPrefix());
				binariesChanged = true;
			}
		}

		return binariesChanged;
	}
}
