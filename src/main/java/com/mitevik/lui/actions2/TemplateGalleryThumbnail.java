package com.mitevik.lui.actions2;

import com.mitevik.lib.io.FileObjectStore;
import com.mitevik.lib.io.FilenameFilterStartsWith;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.templates.model.ZSystemTemplateID;
import com.mitevik.lui.templates.model.it028.SystemTemplate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Gallery entry for one template. Non-click & fill entries found as "Name" and "Name_Logo" merge
 * into one thumbnail holding both logo variants. Ordering is by category ordinal, then by display
 * name.
 */
public class TemplateGalleryThumbnail implements Comparable<TemplateGalleryThumbnail>
{
	public enum LogoOption
	{
		LOGO,
		NO_LOGO;
	}

	public final String mTemplateID;
	private final LogoOption mLogoOption;
	public final TemplateCategory mCategory;
	public final String mDisplayName;
	private final Vector<String> mTemplateLanguages;
	private String mIconPage;
	private EnumMap<LogoOption, String> mLogoVariantIDs = new EnumMap<>(LogoOption.class);

	/**
	 * If a thumbnail has both a variant with a logo and one without a logo, both are stored under the template ID,
	 * which is unique. The templates will then be selectable with or without logo.
	 */
	public static final String FILENAME_LOGO_SUFFIX = "_Logo";

	private TemplateGalleryThumbnail(String entryName, TemplateCategory category)
	{
		super();

		// Example: entry "Spring_Logo" gives LOGO with display name "Spring", and entry "Spring"
		// gives NO_LOGO with the same display name.
		mLogoOption = entryName.endsWith(FILENAME_LOGO_SUFFIX) ? LogoOption.LOGO : LogoOption.NO_LOGO;
		mDisplayName = mLogoOption == LogoOption.LOGO ? entryName.substring(0, entryName.length() - FILENAME_LOGO_SUFFIX.length()) : entryName;
		mCategory = category;
		// The ID format "<category>-<displayName>" is what getTemplateInputStream splits at the
		// first dash. The category part must therefore hold no dash, while the display name may.
		mTemplateID = mCategory + "-" + mDisplayName;
		mLogoVariantIDs.put(mLogoOption, entryName);
		mTemplateLanguages = null;

		mIconPage = "/stationeryThumb/thumbnail.png?id=" + Util.encodeURLString(mTemplateID);
	}

	private TemplateGalleryThumbnail(ZSystemTemplateID templateID)
	{
		super();

		mTemplateID = templateID.mEntryName;
		mDisplayName = templateID.mDisplayName;
		mCategory = TemplateCategory.CLICK_AND_FILL;
		mLogoOption = LogoOption.NO_LOGO;
		mLogoVariantIDs.put(mLogoOption, mTemplateID);
		mTemplateLanguages = SystemTemplate.getAvailableLanguages(templateID.mEntryName);

		mIconPage = "/systemTemplateThumb/thumbnail.png?id=" + Util.encodeURLString(mTemplateID);
	}

	/**
	 * @return The template ID for this thumbnail. The wrapped template may be available in several logo variants or
	 * languages. However, all of them share this thumbnail and the template ID is used to identify it.
	 */
	public String getID()
	{
		return mTemplateID;
	}

	/**
	 * Tells whether this thumbnail wraps templates that are available both with and without logo.
	 *
	 * @return Whether the logo option is selectable
	 */
	public boolean isLogoOptionSelectable()
	{
		// True only when both LOGO and NO_LOGO have an entry, since the EnumMap holds at most
		// these two keys.
		return mLogoVariantIDs.keySet().size() > 1;
	}

	/**
	 * Some templates are available in various languages. So far, applies only to click & fill templates.
	 *
	 * @return A comma-separated list of the languages this template is available in, or null if there is none.
	 */
	public String getLanguages()
	{
		return mTemplateLanguages != null ? Util.collectionToSeparatedList(mTemplateLanguages, ",") : null;
	}

	/**
	 * @return the iconPage
	 */
	public String getIconPage()
	{
		return mIconPage;
	}

	public static InputStream getTemplateInputStream(String templateID, boolean logoOption) throws FileNotFoundException
	{
		// An ID without a dash gives -1 here, and the substring below then throws
		// StringIndexOutOfBoundsException.
		int dashIndex = templateID.indexOf('-');
		String categoryFolder = templateID.substring(0, dashIndex);
		String baseFileName = templateID.substring(dashIndex + 1);
		// Example: ID "X-Spring" with logoOption true reads the encoded form of "Spring" followed
		// by "_Logo.s" from folder "X".
		String fullFileName = FileObjectStore.encodeKeyToFilename(baseFileName) + (logoOption ? FILENAME_LOGO_SUFFIX : "") + ".s";
		String templatesPath = LUIMain.getContext().getRealPath("/WEB-INF/contentTemplates");
		File categoryFolderFile = new File(templatesPath, categoryFolder);
		File templateFile = new File(categoryFolderFile, fullFileName);
		// Only files below the templates folder after normalizing are opened, so ".." in either ID
		// part ends in FileNotFoundException. If getRealPath returns null, both paths resolve
		// against the working directory.
		if (!isInsideFolder(new File(templatesPath != null ? templatesPath : ""), templateFile))
		{
			throw new FileNotFoundException(templateFile.getPath());
		}
		return new FileInputStream(templateFile);
	}

	private static boolean isInsideFolder(File folder, File file)
	{
		try
		{
			Path folderPath = folder.toPath().toAbsolutePath().normalize();
			Path filePath = file.toPath().toAbsolutePath().normalize();
			// The folder itself does not count as inside. normalize works on the path text only
			// and does not follow symbolic links.
			return filePath.startsWith(folderPath) && !filePath.equals(folderPath);
		}
		catch (InvalidPathException e)
		{
			// A path string the file system cannot represent is treated as outside.
			return false;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(@NotNull TemplateGalleryThumbnail other)
	{
		// If identical, then definitely equal
		if (mTemplateID.equals(other.mTemplateID))
		{
			return 0;
		}

		// Otherwise, first the categories must match
		if (mCategory.ordinal() < other.mCategory.ordinal())
		{
			return -1;
		}
		else if (mCategory.ordinal() > other.mCategory.ordinal())
		{
			return 1;
		}
		else
		{
			// Otherwise, sort alphabetically
			return mDisplayName.compareTo(other.mDisplayName);
		}
	}

	private void addVariantID(LogoOption logoOption, String folderEntryName)
	{
		mLogoVariantIDs.put(logoOption, folderEntryName);
	}

	public static TreeSet<TemplateGalleryThumbnail> getAvailableSystemTemplates()
	{
		Hashtable<String, TemplateGalleryThumbnail> thumbnails = new Hashtable<>();

		for (TemplateCategory category : TemplateCategory.values())
		{
			File categoryFolderFile = new File(LUIMain.getContext().getRealPath("/WEB-INF/contentTemplates"), category.toString());
			// listFiles returns null for a missing or unreadable folder, which the loop condition
			// below tolerates.
			File[] availableTemplates = categoryFolderFile.listFiles(new FilenameFilterStartsWith(null, ".s"));
			for (int i = 0; availableTemplates != null && i < availableTemplates.length; i++)
			{
				String templateID = FileObjectStore.decodeFilenameToKey(availableTemplates[i].getName());
				TemplateGalleryThumbnail newThumbnail;

				if (category == TemplateCategory.CLICK_AND_FILL)
				{
					ZSystemTemplateID zTemplateID = new ZSystemTemplateID(templateID);
					newThumbnail = new TemplateGalleryThumbnail(zTemplateID);

					// Click & fill entries are keyed by their entry name and are never merged into
					// logo variants.
					thumbnails.put(zTemplateID.mEntryName, newThumbnail);
				}
				else
				{
					newThumbnail = new TemplateGalleryThumbnail(templateID, category);

					// Does a thumbnail exist for the given entry?
					TemplateGalleryThumbnail oldThumbnail = thumbnails.get(newThumbnail.getID());
					// Whichever of the pair is listed first is kept, and the other only adds its
					// entry name for its logo option.
					if (oldThumbnail != null)
					{
						// If so, then keep that thumbnail but add the option
						oldThumbnail.addVariantID(newThumbnail.mLogoOption, newThumbnail.mLogoVariantIDs.get(newThumbnail.mLogoOption));
					}
					else
					{
						// Otherwise add the thumbnail for this entry
						thumbnails.put(newThumbnail.getID(), newThumbnail);
					}
				}
			}
		}

		// Iteration order of the result follows compareTo.
		TreeSet<TemplateGalleryThumbnail> freshTree = new TreeSet<>(thumbnails.values());

		return freshTree;
	}
}
