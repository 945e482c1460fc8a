package com.mitevik.lui.model;

import com.mitevik.lib.util.Util;

public class ZRecipientID
{
	/** #ID -- single-byte separator between ID and count == 0x11 */
	public final String mID;
	public final String mProfileID;

	/** forward level of user. originals have level 0. increased with each forward */
	public final int mForwardLevel;

	public static final String SEPARATOR = String.valueOf((char)0x11); // single-byte separator between ID and count == 0x11
	public static final String PROFILE_ID_SEPARATOR = String.valueOf((char)0x12);
	private static final String SEPARATOR_URL_ENCODED = Util.encodeURLString(SEPARATOR);

	public ZRecipientID(String id, int forwardLevel)
	{
		mID = id;
		mForwardLevel = forwardLevel;
		// The profile ID is whatever follows the first 0x12 character, or "DEF" when nothing
		// follows it. Without that character it is the whole id. mID always keeps the full string.
		int idxProfileIndicator = id.indexOf(PROFILE_ID_SEPARATOR);
		if (idxProfileIndicator > -1)
		{
			String profileID = id.substring(idxProfileIndicator + 1);
			if (profileID.isEmpty())
			{
				mProfileID = "DEF";
			}
			else
			{
				mProfileID = profileID;
			}
		}
		else
		{
			mProfileID = id;
		}
	}

	/**
	 * @param id raw string representation of IT026:ID -> ID#String value stored on the server and encoded on the clients
	 * @return a ZRecipientID object that is based on the specified id
	 * @see #toIDString()
	 */
	public static ZRecipientID fromRawID(String id)
	{
		// Input is cut to 100 characters before parsing, so a longer ID loses its tail.
		if (id.length() > 100)
		{
			id = id.substring(0, 100);
		}

		int idNumberSeparator = -1;
		int forwardLevel = 0;
		String idString = id;
		// Raw form is separator, level, separator, id, where the separator is 0x11 or '\0'. For
		// example 0x11 "2" 0x11 "abc" gives level 2 and id "abc". Strings shorter than 3
		// characters, a missing second separator or a non-numeric level leave the whole string as
		// id with level 0. An empty id part becomes "DEF".
		if (id.length() >= 3)
		{
			if (id.charAt(0) == SEPARATOR.charAt(0))
			{
				idNumberSeparator = id.indexOf(SEPARATOR, 1);
			}
			else if (id.charAt(0) == '\0')
			{
				idNumberSeparator = id.indexOf('\0', 1);
			}

			if (idNumberSeparator > 0 && id.length() > idNumberSeparator)
			{
				try
				{
					forwardLevel = Integer.parseInt(id.substring(1, idNumberSeparator));
					idString = id.substring(idNumberSeparator + 1);
					if( idString.isEmpty() ){
						idString = "DEF";
					}
					
				}
				catch (NumberFormatException nfe)
				{
					// unsurprisingly, the original ID was some special MSRS recipient ID...
					// reset "parse results"
					forwardLevel = 0;
					idString = id;
				}
			}
		}

		return new ZRecipientID(idString, forwardLevel);
	}

	/**
	 * @return string representation that is simple but sufficient for storing on server. IMPORTANT: since this
	 * is also the raw ID String specified by MSR_Gateway, this is not the same as the ID encoded on the clients!
	 * @see #fromRawID(String)
	 */
	public String toIDString()
	{
		return toIDString(mID, mForwardLevel);
	}

	public static String toIDString(String id, int forwardLevel)
	{
		// Inverse of fromRawID. For example id "abc" at level 2 gives 0x11 "2" 0x11 "abc".
		return SEPARATOR + forwardLevel + SEPARATOR + id;
	}

	public static String toEncodedIDString(String id, int forwardLevel)
	{
		// Same layout as toIDString, but with the separator URL-encoded as on the clients.
		return SEPARATOR_URL_ENCODED + forwardLevel + SEPARATOR_URL_ENCODED + id;
	}
}
