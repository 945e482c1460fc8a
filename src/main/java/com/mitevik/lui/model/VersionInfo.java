/*
 * Chooses the version status message to show for a given customer version, reading it from a JSON
 * array file in the application home directory. getCustomerInfo passes each array element to the
 * JSON constructor. That constructor reads the entry's version, icon and texts through the
 * getMandatory and getOptional helpers, and fills {placeholder} tokens from a shared merge-value
 * map. Numbered entries are sorted by VersionNumber in a TreeSet. The fallback and current entries
 * are kept aside, and the best match is returned. Any read or format problem is logged and
 * replaced by a built-in yellow info message.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.gui.UIColors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import com.mitevik.lib.struts.IconTag;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.servlet.SvgUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Instances are ordered by version number only, so a TreeSet of them treats two entries with equal
 * major, minor and build as duplicates.
 */
public class VersionInfo implements Comparable<VersionInfo> {

	private static final String FILE_NAME = "versionInfo.json";
	/**
	 * Reserved version values: "default" is used when no numbered entry fits, "current" matches
	 * only LMA_VERSION, and "ignore" elements are skipped before the rest of the entry is read.
	 */
	private static final String DEFAULT_VERSION = "default";
	private static final String LMA_VERSION = "current";
	private static final String IGNORE_VERSION = "ignore";
	/**
	 * Version string carried by the built-in fallback instance that is created when the file can't
	 * be read.
	 */
	private static final String ERROR_VERSION = "error";

	/**
	 * Formatted as day, abbreviated month and year in GMT, for the currentReleaseDate placeholder.
	 */
	private static final String LMA_RELEASE_DATE;
	static {
		SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy"); //$NON-NLS-1$
		sdf.setTimeZone(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$
		LMA_RELEASE_DATE = sdf.format(new Date(1_710_374_400_000L)); // 14 Mar 2024
	}

	/**
	 * Used for ordering; the reserved words map to VersionNumber.DEFAULT and LMA_VERSION, and the
	 * fallback instance uses ERROR.
	 */
	@NotNull
	private final VersionNumber mVersionNumber;
	@NotNull
	private final String mVersionNumberString;

	/**
	 * SVG markup of the icon in the chosen color, loaded once at construction.
	 */
	@NotNull
	public final String mIconSvgData;
	@NotNull
	public final String mIconTitle;
	@NotNull
	public final String mMessage;
	/**
	 * Read from the messageNoLAK key; the fallback instance reuses mMessage here.
	 */
	@NotNull
	public final String mMessageNoLAK;
	/**
	 * Null when the entry has no warning, or only whitespace.
	 */
	@Nullable
	public final String mWarning;

	/**
	 * Returns the current entry when customerVersion equals LMA_VERSION exactly. Otherwise it
	 * returns the lowest numbered entry not older than customerVersion, and otherwise the default
	 * entry. An IOException from opening the file or loading an icon is not caught and reaches the
	 * caller.
	 */
	@NotNull
	public static VersionInfo getCustomerInfo(@NotNull VersionNumber customerVersion)
		throws InternalServerException, IOException {
		// Each value is wrapped in a no-wrap span, so the merged texts contain HTML.
		EnumMap<MergeValue, String> mergeValues = new EnumMap<>(MergeValue.class);
			mergeValues.put(MergeValue.APPLICATION_NAME, "<span style=\'white-space:nowrap\'>LISTSERV Maestro</span>"); //$NON-NLS-1$
			mergeValues.put(MergeValue.CLIENT_VERSION, "<span style=\'white-space:nowrap\'>" + customerVersion + "</span>"); //$NON-NLS-1$ //$NON-NLS-2$
			mergeValues.put(MergeValue.CURRENT_VERSION, "<span style=\'white-space:nowrap\'>" + VersionNumber.LMA_VERSION + "</span>"); //$NON-NLS-1$ //$NON-NLS-2$
			mergeValues.put(MergeValue.CURRENT_RELEASE_DATE, "<span style=\'white-space:nowrap\'>" + LMA_RELEASE_DATE + "</span>"); //$NON-NLS-1$ //$NON-NLS-2$
		// Every MergeValue needs a value, because getOptionalString substitutes all of them into
		// each merged string.
		assert mergeValues.values().size()==MergeValue.values().length : "Missing merge value"; //$NON-NLS-1$
		
		VersionInfo versionInfoCurrent; 
		try {
			// Uses the mitevik.lui.home system property, or the working directory when that
			// property is unset.
			final String versionInfoPath =
					System.getProperty("mitevik.lui.home", System.getProperty("user.dir")) //$NON-NLS-1$ //$NON-NLS-2$
					+ "/" + FILE_NAME; //$NON-NLS-1$
			File versionInfoFile = new File(versionInfoPath);
			// A missing path or a directory is handled like any other read error, so it ends in
			// the fallback message.
			if (!versionInfoFile.exists() || !versionInfoFile.isFile()) {
				throw new VersionInfoReadException("File not found."); //$NON-NLS-1$
			}
			VersionInfo versionInfoLMA = null;
			VersionInfo versionInfoDefault = null;
			TreeSet<VersionInfo> versionInfos = new TreeSet<>();
			try (
				InputStream is = new FileInputStream(versionInfoFile);
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
			) {
				JSONArray jsonArray;
				JSONTokener xjt = new JSONTokener(br);
				// Only a top-level JSON array is accepted; an object or scalar at the top is
				// rejected.
				Object jx = xjt.nextValue();
				if (jx instanceof JSONArray) {
					jsonArray = (JSONArray) jx;
				} else {
					throw new VersionInfoReadException("Not a valid JSONArray."); //$NON-NLS-1$
				}
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonEntry = jsonArray.getJSONObject(i);
					// Read without merging; an element without a version throws
					// MissingEntryException and aborts the whole file.
					String version = getMandatoryString(Entry.VERSION, jsonEntry, null);
					// Skipped before construction, so the other keys of an ignored element need
					// not be valid.
					if (IGNORE_VERSION.equals(version)) {
						continue;
					}
					VersionInfo versionInfo = new VersionInfo(jsonEntry, mergeValues);
					// A later default or current entry replaces an earlier one; only numbered
					// entries are checked for duplicates.
					if (DEFAULT_VERSION.equals(version)) {
						versionInfoDefault = versionInfo;
					} else if (LMA_VERSION.equals(version)) {
						versionInfoLMA = versionInfo;
					} else if (!versionInfos.add(versionInfo)) {
						throw new VersionInfoReadException(
								"Duplicate entry for version number " + versionInfo.mVersionNumber); //$NON-NLS-1$
					}
				}
			} catch (SecurityException | JSONException ex) {
				throw new VersionInfoReadException(ex.getMessage());
			}

			// Both reserved entries must be present, even when a numbered entry would match.
			if (versionInfoDefault == null) {
				throw new VersionInfoReadException(
						"Missing fallback entry with \"" + Entry.VERSION.mKey + "\": \"" + DEFAULT_VERSION + "\"."); //$NON-NLS-1$
			}
			if (versionInfoLMA == null) {
				throw new VersionInfoReadException(
						"Missing current entry with \"" + Entry.VERSION.mKey + "\": \"" + LMA_VERSION + "\"."); //$NON-NLS-1$
			}
			versionInfoCurrent = versionInfoDefault;
			// On an exact match with LMA_VERSION the current entry wins, and the numbered entries
			// are not consulted.
			if (customerVersion.compareTo(versionInfoLMA.mVersionNumber) == 0) {
				versionInfoCurrent = versionInfoLMA;
			} else {
				// the first entry (in ascending order) that is not older than the customer version
				for (VersionInfo versionInfo : versionInfos) {
					// Example: for customer 10.2-5 with entries 10.1-0, 10.3-0 and 11.0-0, 10.1-0
					// is skipped (compareTo 1) and 10.3-0 is picked (compareTo -1). A customer
					// newer than all entries keeps the default.
					if (customerVersion.compareTo(versionInfo.mVersionNumber) <= 0) {
						versionInfoCurrent = versionInfo;
						break;
					}
				}
			}
		} catch (VersionInfoReadException ex) {
			LUIMain.sLogger.logAndNotify("Error reading \"" + FILE_NAME + "\": " + Util.getStackTrace(ex)); //$NON-NLS-1$
			versionInfoCurrent = new VersionInfo(mergeValues);
		}
		return versionInfoCurrent;
	}

	/**
	 * Built-in fallback: ERROR version, a yellow info icon, and a message assembled directly from
	 * the merge values.
	 */
	private VersionInfo(@NotNull EnumMap<MergeValue, String> mergedValues) throws IOException {
		mVersionNumber = VersionNumber.ERROR;
		mVersionNumberString = ERROR_VERSION;
		mIconSvgData = getIconSvgData(IconType.INFO, IconColor.YELLOW);
		mIconTitle = "Status Info"; //$NON-NLS-1$
		mMessage = "You are running " + mergedValues.get(MergeValue.APPLICATION_NAME) //$NON-NLS-1$
				+ " version " + mergedValues.get(MergeValue.CLIENT_VERSION) //$NON-NLS-1$
				+ ". The latest version " + mergedValues.get(MergeValue.CURRENT_VERSION) //$NON-NLS-1$
				+ " was released on " + mergedValues.get(MergeValue.CURRENT_RELEASE_DATE) //$NON-NLS-1$
				+ "."; //$NON-NLS-1$
		mMessageNoLAK = mMessage;
		mWarning = null;
	}

	/**
	 * Reads one array element; a missing or invalid mandatory key throws VersionInfoReadException
	 * naming its dotted path.
	 */
	private VersionInfo(@NotNull JSONObject versionInfoJSON, @NotNull EnumMap<MergeValue, String> mergedValues)
		throws IOException, VersionInfoReadException {
		mVersionNumberString = getMandatoryString(Entry.VERSION, versionInfoJSON, null);
		JSONObject infoJSON = getMandatoryJSON(Entry.INFO, versionInfoJSON);
		JSONObject iconJSON = getMandatoryJSON(Entry.ICON, infoJSON);
		// Reserved words are matched ignoring case; any other value must parse as
		// Major.Minor-Build.
		if (DEFAULT_VERSION.equalsIgnoreCase(mVersionNumberString)) {
			mVersionNumber = VersionNumber.DEFAULT;
		} else if (LMA_VERSION.equalsIgnoreCase(mVersionNumberString)) {
			mVersionNumber = VersionNumber.LMA_VERSION;
		} else {
			try {
				mVersionNumber = VersionNumber.parse(mVersionNumberString);
			} catch (ParseException ex) {
				throw new VersionInfoReadException(Entry.VERSION,
						"Valid format is: Major.Minor-Build or " + DEFAULT_VERSION + ", " + //$NON-NLS-1$ //$NON-NLS-2$
								IGNORE_VERSION + ", or " + LMA_VERSION); //$NON-NLS-1$
			}
		}
		// Type and color must each name one of the enum constants, compared ignoring case.
		mIconSvgData = getIconSvgData(
				getMandatoryEnum(Entry.ICON_TYPE, iconJSON, EnumSet.allOf(IconType.class)),
				getMandatoryEnum(Entry.ICON_COLOR, iconJSON, EnumSet.allOf(IconColor.class)));
		// The title and both messages get merge values substituted; the warning is optional.
		mIconTitle = getMandatoryString(Entry.ICON_TITLE, iconJSON, mergedValues);
		mMessage = getMandatoryString(Entry.MESSAGE, infoJSON, mergedValues);
		mMessageNoLAK = getMandatoryString(Entry.MESSAGE_NO_LAK, infoJSON, mergedValues);
		mWarning = getOptionalString(Entry.WARNING, infoJSON, mergedValues);
	}

	@NotNull
	private static JSONObject getMandatoryJSON(
			@NotNull Entry entry,
			@NotNull JSONObject jsonEntry)
		throws VersionInfoReadException {
		// opt returns null for an absent key, which is reported as missing; a present value that
		// is not an object is reported as invalid.
		Object jx = jsonEntry.opt(entry.mKey);
		if (jx == null) {
			throw new MissingEntryException(entry);
		}
		if (!(jx instanceof JSONObject)) {
			throw new VersionInfoReadException(entry, "Must be a valid JSONObject."); //$NON-NLS-1$
		}
		return (JSONObject) jx;
	}

	@NotNull
	private static <T extends Enum<T>> T getMandatoryEnum(
			@NotNull Entry entry,
			@NotNull JSONObject jsonEntry,
			@NotNull EnumSet<T> allowed)
		throws VersionInfoReadException {
		// Example: "warning" selects IconType.WARNING, because the trimmed value is compared with
		// each constant's name ignoring case.
		String value = getMandatoryString(entry, jsonEntry, null);
		for (T a : allowed) {
			if (a.toString().equalsIgnoreCase(value.trim())) {
				return a;
			}
		}
		// The error message lists all allowed constants, quoted and comma-separated.
		throw new VersionInfoReadException(entry, "Allowed values are: " + //$NON-NLS-1$
				Util.collectionToSeparatedList(allowed, ", ", "\"")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@NotNull
	private static String getMandatoryString(
			@NotNull Entry entry,
			@NotNull JSONObject jsonEntry,
			@Nullable EnumMap<MergeValue, String> mergedValues)
		throws MissingEntryException {
		// Absent, empty and whitespace-only values all count as missing.
		String value = getOptionalString(entry, jsonEntry, mergedValues);
		if (value == null) {
			throw new MissingEntryException(entry);
		}
		return value;
	}

	@Nullable
	private static String getOptionalString(
			@NotNull Entry entry,
			@NotNull JSONObject jsonEntry,
			@Nullable EnumMap<MergeValue, String> mergedValues) {
		// Trimmed before the empty check, so " " yields null.
		String stringValue = jsonEntry.optString(entry.mKey, "").trim(); //$NON-NLS-1$
		if (stringValue.isEmpty()) {
			return null;
		}
		// Each {key} placeholder, e.g. {clientVersion}, is replaced wherever it occurs. When
		// mergedValues is null, the braces stay in the text.
		if (mergedValues != null) {
			for (MergeValue mergeValue : MergeValue.values()) {
				stringValue = stringValue.replaceAll(mergeValue.mRegEx, mergedValues.get(mergeValue));
			}
		}
		return stringValue;
	}

	@SuppressWarnings("null")
	@Override
	public int compareTo(VersionInfo foo) {
		return mVersionNumber.compareTo(foo.mVersionNumber);
	}

	@NotNull
	private static String getIconSvgData(@NotNull IconType type, @NotNull IconColor color) throws IOException {
		return SvgUtil.getSvgDataFromIconsFile(type.mIconName, color.mHTMLColor, IconTag.Size.XXLARGE);
	}

	/**
	 * Keys of an array element; mParent records the enclosing object so error messages can show
	 * the full path.
	 */
	private enum Entry {
		VERSION("version"), //$NON-NLS-1$
		INFO("info"), //$NON-NLS-1$
			ICON(INFO, "icon"), //$NON-NLS-1$
				ICON_TYPE(ICON, "type"), //$NON-NLS-1$
				ICON_COLOR(ICON, "color"), //$NON-NLS-1$
				ICON_TITLE(ICON, "title"), //$NON-NLS-1$
			MESSAGE(INFO, "message"), //$NON-NLS-1$
			MESSAGE_NO_LAK(INFO, "messageNoLAK"), //$NON-NLS-1$
			WARNING(INFO, "warning"); //$NON-NLS-1$
		@NotNull
		private final String mKey;
		@Nullable
		private final Entry mParent;
		Entry(@NotNull String key) {
			this(null, key);
		}
		Entry(@Nullable Entry parent, @NotNull String key) {
			mParent = parent;
			mKey = key;
		}
		/**
		 * Example: ICON_TYPE gives "info.icon.type" by prefixing the keys of its parent chain.
		 */
		public String getKeyForLogging() {
			return (mParent != null ? mParent.getKeyForLogging() + "." : "") + mKey; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private enum MergeValue {
		APPLICATION_NAME("applicationName"), //$NON-NLS-1$
		CLIENT_VERSION("clientVersion"), //$NON-NLS-1$
		CURRENT_VERSION("currentVersion"), //$NON-NLS-1$
		CURRENT_RELEASE_DATE("currentReleaseDate"); //$NON-NLS-1$
		private final String mRegEx;
		MergeValue(@NotNull String key) {
			// The braces are escaped because replaceAll treats this string as a regular
			// expression.
			mRegEx = "\\{" + key + "\\}"; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private enum IconType {
		CHECKMARK("dashboard.versionOk"), //$NON-NLS-1$
		INFO("dashboard.versionInfo"), //$NON-NLS-1$
		WARNING("dashboard.versionWarning"); //$NON-NLS-1$
		private final String mIconName;
		IconType(String resourceBundleKey) {
			// Resolved once, when the enum is first initialised, from the application's default
			// resource bundle.
			mIconName = IconTag.getResolvedIconName(LUIMain.getDefaultBundle(), resourceBundleKey);
			}
	}

	private enum IconColor {
		BLUE(UIColors.Main.Text.INFO),
		GREEN(UIColors.Main.Text.POSITIVE),
		RED(UIColors.Main.Text.NEGATIVE),
		YELLOW(UIColors.Main.Text.PENDING);
		private final String mHTMLColor;
		IconColor(UIColors.UIColorOpaque uiColor) {
			mHTMLColor = uiColor.mHTMLColor;
		}
	}

	/**
	 * Every message is prefixed with the file name; the entry form also names the dotted key path.
	 */
	public static class VersionInfoReadException extends Exception {
		private VersionInfoReadException(@NotNull String localizedMessage) {
			super("Error reading file \"" + FILE_NAME + "\": " + localizedMessage); //$NON-NLS-1$ //$NON-NLS-2$
		}
		private VersionInfoReadException(@NotNull Entry entry, @NotNull String localizedMessage) {
			this("The entry \"" + entry.getKeyForLogging() + "\" is invalid. " + localizedMessage); //$NON-NLS-1$
		}
	}

	public static class MissingEntryException extends VersionInfoReadException {
		private MissingEntryException(@NotNull Entry entry) {
			super("The entry \"" + entry.getKeyForLogging() + "\" is missing."); //$NON-NLS-1$
		}
	}

}
