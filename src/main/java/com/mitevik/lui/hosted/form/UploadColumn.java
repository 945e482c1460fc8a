package com.mitevik.lui.hosted.form;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.action.upload.UserColumnDataTypeGuesser;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.hosted.model.it019.SingleValueSelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it019.UserColumnInputValidatorDate;
import com.mitevik.lui.recipients.model.it019.Headers;

import java.util.EnumSet;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Editable settings for one column of an uploaded file; setters raise mChanged only when a value
 * really differs, and the result becomes a UserColumnDefinition.
 */
public class UploadColumn
{
	private static final String		SEPARATOR	= "_";
	/**
	 * Indexed by character code 0 to 255; the static block fills every slot, so a lookup never
	 * yields null, and an empty string drops that character.
	 */
	private static final String[]	REPLACEMENT_CHARACTERS	= new String[256];
	static
	{
		for (int i = 0; i < 32; i++)	REPLACEMENT_CHARACTERS[i] = "";
		REPLACEMENT_CHARACTERS[32] = "_";						// space
		for (int i = 33; i < 44; i++)	REPLACEMENT_CHARACTERS[i] = "";
		REPLACEMENT_CHARACTERS[44] = "_";						// ,
		REPLACEMENT_CHARACTERS[45] = "_";						// -
		REPLACEMENT_CHARACTERS[46] = "_";						// .
		REPLACEMENT_CHARACTERS[47] = "_";						// /
		for (int i = 48; i <= 57; i++ )	REPLACEMENT_CHARACTERS[i] = String.valueOf((char)i);	// 0 to 9
		for (int i = 58; i <= 64; i++)	REPLACEMENT_CHARACTERS[i] = "";
		for (int i = 65; i <= 90; i++)	REPLACEMENT_CHARACTERS[i] = String.valueOf((char)i);	// A to Z
		for (int i = 91; i <= 94; i++)	REPLACEMENT_CHARACTERS[i] = "";
		REPLACEMENT_CHARACTERS[95] = "_";						// _
		REPLACEMENT_CHARACTERS[96] = "";
		// Lowercase maps to uppercase by subtracting 32, e.g. 'a' (97) becomes 'A' (65).
		for (int i = 97; i <= 122; i++)	REPLACEMENT_CHARACTERS[i] = String.valueOf((char)(i-32));// a-z -> A-Z
		for (int i = 123; i <= 191; i++)REPLACEMENT_CHARACTERS[i] = "";

		// replacement for accented characters
		// A
		for (int i = 192; i <= 197; i++)REPLACEMENT_CHARACTERS[i] = "A";
		// Some entries expand to two characters, so the cleaned name can be longer than the input.
		REPLACEMENT_CHARACTERS[198] = "AE";
		// C
		REPLACEMENT_CHARACTERS[199] = "C";
		// E
		for (int i = 200; i <= 203; i++)REPLACEMENT_CHARACTERS[i] = "E";
		// I
		for (int i = 204; i <= 207; i++)REPLACEMENT_CHARACTERS[i] = "I";
		// E
		REPLACEMENT_CHARACTERS[208] = "E";
		// N
		REPLACEMENT_CHARACTERS[209] = "N";
		// O
		for (int i = 210; i <= 214; i++)REPLACEMENT_CHARACTERS[i] = "O";
		REPLACEMENT_CHARACTERS[215] = "";
		REPLACEMENT_CHARACTERS[216] = "O";
		// U
		for (int i = 217; i <= 220; i++)REPLACEMENT_CHARACTERS[i] = "U";
		// Y
		REPLACEMENT_CHARACTERS[221] = "Y";
		// T
		REPLACEMENT_CHARACTERS[222] = "T";
		// SS
		REPLACEMENT_CHARACTERS[223] = "SS";
		// a
		for (int i = 224; i <= 229; i++)REPLACEMENT_CHARACTERS[i] = "A";
		REPLACEMENT_CHARACTERS[230] = "AE";
		// c
		REPLACEMENT_CHARACTERS[231] = "C";
		// e
		for (int i = 232; i <= 235; i++)REPLACEMENT_CHARACTERS[i] = "E";
		// i
		for (int i = 236; i <= 239; i++)REPLACEMENT_CHARACTERS[i] = "I";
		REPLACEMENT_CHARACTERS[240] = "E";
		// n
		REPLACEMENT_CHARACTERS[241] = "N";
		// o
		for (int i = 242; i <= 246; i++)REPLACEMENT_CHARACTERS[i] = "O";
		REPLACEMENT_CHARACTERS[247] = "";
		REPLACEMENT_CHARACTERS[248] = "O";
		// u
		for (int i = 249; i <= 252; i++)REPLACEMENT_CHARACTERS[i] = "U";
		// y
		REPLACEMENT_CHARACTERS[253] = "Y";
		// t
		REPLACEMENT_CHARACTERS[254] = "T";
		// y
		REPLACEMENT_CHARACTERS[255] = "Y";
	}

	// column metadata
	public final int					mFileColumnIndex;
	private String						mName;
	private String						mDisplayName		= "";
	private boolean						mIgnored;

	// type metadata
	private UploadColumnType			mType;
	/**
	 * Must be set before copying, getIncompatibleTypes or isIncompatibleTypeSelected, since each
	 * reads it without a null check.
	 */
	private EnumSet<UploadColumnType>	mCompatibleTypes;

	// single selection mapping details
	private SelectionListSource			mSelectionListSource;
	
	// date format details
	private String						mDateFormat			= ""; 
	/**
	 * May stay null; the copy constructor checks for that.
	 */
	private EnumSet<UserColumnDataTypeGuesser.DateFormat>	mCompatibleDateFormats;

	// column settings
	private boolean						mRequired;

	private boolean						mChanged;										// use to keep track of changes to the column's settings


	// ===========================================================================
	//	Public interface
	// ===========================================================================

	public UploadColumn(
		int pFileColumnIndex,
		String pName
		)
	{
		mFileColumnIndex = pFileColumnIndex;
		mName = pName;
	}

	// copy constructor
	public UploadColumn(UploadColumn pSource)
	{
		mFileColumnIndex	= pSource.mFileColumnIndex;
		mName				= pSource.mName;
		mDisplayName		= pSource.mDisplayName;

		mType				= pSource.mType;
		// The copy gets its own set, so editing its compatible types leaves the source alone; the
		// selection list source below is shared by reference.
		mCompatibleTypes	= EnumSet.noneOf(UploadColumnType.class);
		mCompatibleTypes.addAll(pSource.mCompatibleTypes);
		mSelectionListSource= pSource.mSelectionListSource;

		mDateFormat			= pSource.mDateFormat;
		if (pSource.mCompatibleDateFormats != null)
		{
			mCompatibleDateFormats = EnumSet.noneOf(UserColumnDataTypeGuesser.DateFormat.class);
			mCompatibleDateFormats.addAll(pSource.mCompatibleDateFormats);
		}

		mRequired			= pSource.mRequired;
		// The copy keeps the source's changed flag rather than starting clean.
		mChanged			= pSource.mChanged;
		mIgnored			= pSource.mIgnored;
	}

	// ---------- getters / setters for column metadata settings ----------
	
	// column name
		
	public String getmName()
	{
		return mName;
	}


	public void setmName(String pName)
	{
		if (!Util.areObjectsEqual(mName, pName))
		{
			mName = pName;
			mChanged = true;
		}
	}

	// column label
	
	public String getmDisplayName()
	{
		return mDisplayName;
	}


	public void setmDisplayName(String pDisplayName)
	{
		// Trimmed before comparing, so adding or removing surrounding spaces does not count as a
		// change; a null argument throws.
		String lDisplayName = pDisplayName.trim();
		if (!mDisplayName.equals(lDisplayName))
		{
			mDisplayName = lDisplayName;
			mChanged = true;
		}
	}

	// column data type
	
	public UploadColumnType getmType()
	{
		return mType;
	}

	
	public EnumSet<UploadColumnType> getCompatibleTypes()
	{
		return mCompatibleTypes;
	}


	public void setCompatibleTypes(EnumSet<UploadColumnType> pCompatibleTypes)
	{
		mCompatibleTypes = pCompatibleTypes;
	}


	public EnumSet<UploadColumnType> getIncompatibleTypes()
	{
		// Complement over every UploadColumnType constant.
		return EnumSet.complementOf(mCompatibleTypes);
	}


	public boolean isIncompatibleTypeSelected()
	{
		return !mCompatibleTypes.contains(mType);
	}

	// column date format
	
	public EnumSet<UserColumnDataTypeGuesser.DateFormat> getCompatibleDateFormats()
	{
		return mCompatibleDateFormats;
	}


	public void setCompatibleDateFormats(EnumSet<UserColumnDataTypeGuesser.DateFormat> pCompatibleDateFormats)
	{
		mCompatibleDateFormats = pCompatibleDateFormats;
	}

	// column type as text, for use on pages
	public String getmType_Page()
	{
		return mType.toString();
	}


	public void setmType_Page(String pType)
	{
		setType(Util.safeValueOf(UploadColumnType.class, pType, UploadColumnType.STRING));	// defaults to STRING
	}


	public void setType(
		@NotNull UploadColumnType pType
		)
	{
		if (mType != pType)
		{
			mType = pType;
			// Choosing an always-required type forces the flag on; switching to another type later
			// leaves it on.
			if (mType.mAlwaysRequired)
			{
				mRequired = true;
			}

			mChanged = true;
		}
	}
	
	// column required flag

	public boolean ismRequired()
	{
		return mRequired;
	}


	public void setmRequired(boolean pRequired)
	{
		// if column type must be required, this flag cannot be unset
		if (mType.mAlwaysRequired)
		{
			pRequired = true;
		}

		if (mRequired != pRequired)
		{
			mRequired = pRequired;
			mChanged = true;
		}
	}

	// column ignored flag

	public boolean isIgnored()
	{
		return mIgnored;
	}


	public void setIgnored(boolean pIgnored)
	{
		if (mIgnored != pIgnored)
		{
			mIgnored = pIgnored;
			mChanged = true;
		}
	}


	// validation of user input
	// returns empty string (no errors) or list of error messages
	public StringBuilder validateInput(
		TreeSet<String> pReservedWordSet,
		ResourceBundle pResourceBundle
		)
	{
		StringBuilder lErrorMessages = new StringBuilder();

		// do we have a column name, and if so is it valid?
		if (mName.isEmpty())
		{
			lErrorMessages.append(pResourceBundle.getString("hosted/upload/importColumnSettings.err.columNameMissing"));
		}
		else
		{
			// reserved characters
			if (Headers.indexOfFirstInvalidMergeFieldChar(mName.toUpperCase()) > -1)
			{
				lErrorMessages.append(Util.format(pResourceBundle, "hosted.err.columnNameContainsIllegalChars", mName));
			}

			// limit size of column names
			if (mName.length() > 20)
			{
				lErrorMessages.append(Util.format(pResourceBundle, "hosted.err.columnNameTooLong", mName));
			}
		}

		// do we have a column label
		if (mDisplayName.isEmpty())
		{
			lErrorMessages.append(pResourceBundle.getString("hosted/upload/importColumnSettings.err.columLabelMissing"));
		}

		// is column name allowed? (only check if column name typed in correctly)
		if (lErrorMessages.isEmpty() && pReservedWordSet.contains(mName))
		{
			lErrorMessages.append(Util.format(pResourceBundle, "hosted.err.columnNameIsReservedWord", mName));
		}

		return lErrorMessages;
	}

	// date format
	
	public String getmDateFormat()
	{
		return mDateFormat;
	}


	public void setmDateFormat(String pDateFormat)
	{
		String lDateFormat = pDateFormat.trim();
		if (!mDateFormat.equals(lDateFormat))
		{
			mDateFormat = lDateFormat;
			mChanged = true;
		}
	}

	// selection list details
	
	public SelectionListSource getmSelectionListSource()
	{
		return mSelectionListSource;
	}


	public void setmSelectionListSource(SingleValueSelectionListSource pSelectionList)
	{
		if (!Util.areObjectsEqual(mSelectionListSource, pSelectionList))
		{
			mSelectionListSource = pSelectionList;
			mChanged = true;
		}
	}


	public boolean ismChanged()
	{
		return mChanged;
	}


	public void setmChanged(boolean pChanged)
	{
		mChanged = pChanged;
	}


	// ============================================================================
	//		CREATE / UPDATE USER COLUMN OBJECTS
	// ============================================================================

	// create user column definition object from our details
	public UserColumnDefinition createUserColumn()
	{
		UserColumnInputType lType;
		// The required flag becomes REQUIRED or OPTIONAL input.
		if (mRequired)
		{
			lType = UserColumnInputType.REQUIRED;
		}
		else
		{
			lType = UserColumnInputType.OPTIONAL;
		}

		UserColumnDataType lDataType = mType.getInternalDataType();
		UserColumnDefinition lColumnDefinition = new UserColumnDefinition(mName, mDisplayName, lDataType, lType);
		
		lColumnDefinition.setmPredefinedType(mType.mPredefinedType);
		// Set for every type here, whereas updateUserColumn relinks it only for suggestion lists.
		lColumnDefinition.setmSelectionListSource(mSelectionListSource);

		// Date types get a validator using mDateFormat even when that format is still empty.
		if (mType.isDate())
		{
			// additional date validation
			UserColumnInputValidatorDate lInputValidator = new UserColumnInputValidatorDate();
			lInputValidator.setmFormatPattern(mDateFormat);
			lColumnDefinition.setmInputValidator(lInputValidator);
		}

		return lColumnDefinition;
	}


	// update existing column definition to reflect any changes made since it was first created
	public void updateUserColumn(
		UserColumnDefinition pColumnDefinition
		)
	{
		pColumnDefinition.setmName(mName);
		pColumnDefinition.setmDisplayName(mDisplayName);
		pColumnDefinition.setmInputType(mRequired ? UserColumnInputType.REQUIRED : UserColumnInputType.OPTIONAL);
		pColumnDefinition.setmPredefinedType(mType.mPredefinedType);
		// Must run before the check below, which reads the type just written.
		pColumnDefinition.setmType(mType.getInternalDataType());

		// if it's a select list, relink the list
		if (pColumnDefinition.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST)
		{
			pColumnDefinition.setmSelectionListSource(mSelectionListSource);
		}

		// any input validation?
		if (mType.isDate())
		{
			// additional date validation
			UserColumnInputValidatorDate lInputValidator = new UserColumnInputValidatorDate();
			lInputValidator.setmFormatPattern(mDateFormat);
			pColumnDefinition.setmInputValidator(lInputValidator);
		}
		else
		{
			// Clears any validator left from when the column was a date type.
			pColumnDefinition.setmInputValidator(null);
		}
	}

	// create a new field/column name that is valid in the database, takes any accented characters stored in REPLACEMENT_CHARACTERS and converts to uppercase "normal" characters
	public void createDBSafeColumnName(
		TreeSet<String> pReservedWords,
		final int pMaxLength
		)
	{
		String lCleanColumnName = mName;

		StringBuilder lColumnName = new StringBuilder();
		for (char l_char : lCleanColumnName.toCharArray())
		{
			// Characters at 256 and above are dropped entirely.
			if (l_char < 256)
			{
				lColumnName.append(REPLACEMENT_CHARACTERS[l_char]);
			}
		}

		// remove any leading underscores
		while (!lColumnName.isEmpty() && lColumnName.charAt(0) == SEPARATOR.charAt(0))
		{
			lColumnName.deleteCharAt(0);
		}

		// limit consecutive underscores to one
		while (lColumnName.indexOf(SEPARATOR + SEPARATOR) > -1)
		{
			Util.replaceStringBuilder(lColumnName, SEPARATOR + SEPARATOR, SEPARATOR);
		}

		// name must begin with alpha character
		if (lColumnName.isEmpty())
		{
			// A name left empty after cleaning becomes "A".
			lColumnName.append("A");
		}
		else if ('0' <= lColumnName.charAt(0) && lColumnName.charAt(0) <= '9')
		{
			lColumnName.insert(0, 'A');
		}

		// check length of name
		if (lColumnName.length() > pMaxLength  )
		{
			// StringBuilder.delete treats an end past the length as the length, so this cuts to
			// exactly pMaxLength.
			lColumnName.delete(pMaxLength, Integer.MAX_VALUE);
		}

		// is column name unique in all assigned/existing field names
		int nextChar = 0;				// numeric suffix appended on clashes, counting up from 0
		String lGeneratedColumnName = lColumnName.toString();
		// Suffixes count 0, 1, 2 and so on, each tried on the base name, not on the previous
		// candidate; the loop ends only on an unused name.
		while (pReservedWords.contains(lGeneratedColumnName))
		{
			String lClashChar = String.valueOf(nextChar++);

			// if appending the clash character to requested column name would take us over max length
			if (lColumnName.length() + lClashChar.length() > pMaxLength)
			{
				// Room for a longer suffix is taken from the end of the base, e.g. suffix "10"
				// with max 8 keeps 6 base characters.
				int zStartIndex = pMaxLength - lClashChar.length();

				lGeneratedColumnName = lColumnName.substring(0, zStartIndex) + lClashChar;		// unfortunately we can lose characters with this approach, as we discard from end
			}
			else
			{
				lGeneratedColumnName = lColumnName + lClashChar;
			}
		}

		// store unique column name in list of reserved names 
		pReservedWords.add(lGeneratedColumnName);
		
		mName = lGeneratedColumnName;
	}

	// build default display name from mapped column name
	public void createDefaultDisplayName()
	{
		StringBuilder lDisplayName = new StringBuilder(mName.trim().toLowerCase());
		
		// remove any multi-underscores (so they map to single spaces), and leading or trailing underscores
		while (lDisplayName.indexOf(SEPARATOR + SEPARATOR) > -1)
		{
			Util.replaceStringBuilder(lDisplayName, SEPARATOR + SEPARATOR, SEPARATOR);
		}
		// After collapsing, at most one underscore can remain at each end.
		if (lDisplayName.charAt(0) == SEPARATOR.charAt(0))
		{
			lDisplayName.deleteCharAt(0);
		}
		if (lDisplayName.charAt(lDisplayName.length() - 1) == SEPARATOR.charAt(0))
		{
			lDisplayName.deleteCharAt(lDisplayName.length() - 1);
		}

		Util.replaceStringBuilder(lDisplayName, SEPARATOR, " ");

		// remove any multi-spaces
		while (lDisplayName.indexOf("  ") > -1)
		{
			Util.replaceStringBuilder(lDisplayName, "  ", " ");
		}

		// use uppercase letters for first characters after spaces and hyphens
		lDisplayName.setCharAt(0, String.valueOf(lDisplayName.charAt(0)).toUpperCase().charAt(0));
		int zIndex = 0;
		while (true)
		{
			zIndex = lDisplayName.indexOf(" ", zIndex);
			if (zIndex > -1)
			{
				// Steps past the space so the next search starts after the letter just
				// capitalised.
				zIndex++;
				lDisplayName.setCharAt(zIndex, String.valueOf(lDisplayName.charAt(zIndex)).toUpperCase().charAt(0));
			}
			else
			{
				break;
			}
		}
		zIndex = 0;
		while (true)
		{
			zIndex = lDisplayName.indexOf("-", zIndex);
			if (zIndex > -1)
			{
				zIndex++;
				lDisplayName.setCharAt(zIndex, String.valueOf(lDisplayName.charAt(zIndex)).toUpperCase().charAt(0));
			}
			else
			{
				break;
			}
		}

		mDisplayName = lDisplayName.toString();
	}


	// clear details of previous mappings (e.g. before changing column type)
	public void clearMappingDetails()
	{
		// nothing to do here
	}


	// refreshes details required for type
	// and returns any associated selection list entries for later insertion
	public Vector<DBSelectionList.SelectionListEntryForUpdate> refreshMappingDetailsAndGetPredefinedEntries(
		final ResourceBundle pResourceBundle
		)
	{
		// all new mapping details so mark as changed
		mChanged = true;

		mSelectionListSource = null;

		if (mType.isSingleSelect())
		{
			mSelectionListSource = new SingleValueSelectionListSource();
			// The new source is keyed by the type's constant name.
			mSelectionListSource.setmSelectionListSeqNo(mType.toString());

			if (mType.isPredefinedSingleSelect())
			{
				// Only predefined single-select types return entries; every other type returns
				// null, which callers must handle.
				return mType.mPredefinedType.getSelectionListEntries(pResourceBundle);
			}
		}

		return null;
	}
}
