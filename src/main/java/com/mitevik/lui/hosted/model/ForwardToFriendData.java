/*
 * Packs a job reference, content variant, recipient ID, subscriber sequence number and forward
 * level into a DES-encrypted hex token, and parses such tokens back. A token may carry a suffix of
 * on-demand values, which are hidden by a character substitution rather than encrypted. The
 * parsing constructor splits off that suffix and decrypts the hex part with the primary cipher,
 * retrying with a fallback cipher keyed from the registry, then reads the comma-separated fields.
 * The other constructors and incrementForwardLevel rebuild the token through encryptData, so
 * mEncryptedData follows the fields. The ciphers are shared statics, so each use locks on its
 * cipher.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.servlet.ViewInBrowserServlet;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.SecretKeySpec;

public class ForwardToFriendData {

	/**
	 * This class is responsible for checking the integrity of a
	 * forward-to-friend request and to know the public URL by which
	 * it was initialize (i.e. which jobID was used).
	 */

	//===========================================================================
	public static class IllegalDataException extends Exception {

		//-----------------------------------------------------------------------
		public IllegalDataException(String pMsg) {
			super(pMsg);
		}

		//-----------------------------------------------------------------------
		public IllegalDataException(
			String		pMsg,
			Throwable	pCause)
		{
			super(pMsg, pCause);
		}
	}

	//===========================================================================
	public ForwardToFriendData(
		String		pForwardToFriendData
	) throws IllegalDataException {
		super();

		// Null or empty input is rejected before any parsing, with the input itself, null
		// included, as the message.
		if (pForwardToFriendData == null || pForwardToFriendData.isEmpty()) {
			throw new IllegalDataException(pForwardToFriendData);
		}
		try {

			// split on demand values

			final String	lForwardToFriendData;
			// Hex output holds only 0-9 and a-f, so the first '-' can only be the separator that
			// encryptData puts in front of the on-demand suffix; the suffix proper starts one
			// character after it.
			final int		lOnDemandValuesStart = pForwardToFriendData.indexOf( ON_DEMAND_VALUE_SEPARATOR );
			if( lOnDemandValuesStart > -1 ) {
				final String	lOnDemandValuesString = pForwardToFriendData.substring(lOnDemandValuesStart + 1);
				// The suffix goes back through the substitution with the tables swapped, undoing
				// encryptData, and is then split on '-' with '_' as the quote character.
				mOnDemandValues = Util.splitQuoted( replaceChars(
					lOnDemandValuesString,
					SHIFTED_CHARS,
					ORGINAL_CHARS ),
					ON_DEMAND_VALUE_QUOTE,
					ON_DEMAND_VALUE_SEPARATOR );
				lForwardToFriendData = pForwardToFriendData.substring(0, lOnDemandValuesStart);
			} else {
				mOnDemandValues = null;
				lForwardToFriendData = pForwardToFriendData;
			}

			byte[]	lPlainText;
			// Only a block-size or padding failure from the primary cipher triggers the fallback;
			// failures of the fallback itself reach the outer catch.
			try {
				// Cipher objects are shared statics that keep state between calls, so each doFinal
				// runs while holding a lock on that cipher.
				synchronized (FORWARD_TO_FRIEND_DECRYPT_CIPHER) {
					lPlainText = FORWARD_TO_FRIEND_DECRYPT_CIPHER.doFinal(
						decodeHexString(lForwardToFriendData));
				}
			} catch( IllegalBlockSizeException | BadPaddingException x ) {

				// try decrypting in previous encryption format
				synchronized (FORWARD_TO_FRIEND_FALLBACK_DECRYPT_CIPHER) {
					lPlainText = FORWARD_TO_FRIEND_FALLBACK_DECRYPT_CIPHER.doFinal(
						decodeHexString(lForwardToFriendData));
				}
			}
			// The plain text is expected as version,level,jobref,recipient,seqno; for example
			// 1,2,<jobref>,42,7 yields forward level 2, recipient 42 and sequence number 7.
			final StringTokenizer	lTokenizer = new StringTokenizer(new String(lPlainText, StandardCharsets.UTF_8), ",");

			// version (currently, not used)
			lTokenizer.nextToken();
			mForwardLevel = Integer.parseInt( lTokenizer.nextToken() );
			final Pair<String, Integer>	lPair =
				ViewInBrowserServlet.RequestData.decodeJobIDAndContentVariantRef(lTokenizer.nextToken());
			mJobID = lPair.mFirst;
			mContentVariantRef = lPair.mSecond;
			mRecipientID = lTokenizer.nextToken();
			// The placeholder written for a missing recipient is turned back into null.
			if (mRecipientID.equals(NULL_RECIPIENT_ID)) {
				mRecipientID = null;
			}
			mSubscriberSeqNo = Long.parseLong( lTokenizer.nextToken() );

		} catch(
			Error |
			RuntimeException	|
			ViewInBrowserServlet.InvalidVIBRequestDataException	|
			IllegalBlockSizeException	|
			BadPaddingException	|
			ParseException	x)
		{
			// Too few tokens, non-numeric fields, a bad job reference or a decryption failure all
			// end here and are wrapped together with the raw input; an IllegalDataException from
			// decodeHexString passes through unwrapped.
			throw new IllegalDataException(pForwardToFriendData, x);
		}
		// The stored token is the whole input, including any on-demand suffix, not only the hex
		// part.
		mEncryptedData = pForwardToFriendData;

	}

	//---------------------------------------------------------------------------
	public ForwardToFriendData(
		String				pJobID,
		int					pContentVariantRef,
		String				pRecipientID,
		long				pSubscriberSeqNo,
		int					pForwardLevel,
		Vector<String>		pOnDemandValues)
	throws InternalServerException
	{
		super();

		mJobID = pJobID;
		mContentVariantRef = pContentVariantRef;
		mRecipientID = pRecipientID == null ? NULL_RECIPIENT_ID : pRecipientID;
		mSubscriberSeqNo = pSubscriberSeqNo;
		mForwardLevel = pForwardLevel;
		// The list is copied, so later changes to the caller's Vector do not reach this object.
		mOnDemandValues = pOnDemandValues != null ? new Vector<>(pOnDemandValues) : null;
		// The token is built last, once every field that encryptData reads has been set.
		mEncryptedData = encryptData();
	}

	//---------------------------------------------------------------------------
	public ForwardToFriendData(ForwardToFriendData pSource, int pContentVariantRef)
		throws InternalServerException
	{
		super();

		// Every field is taken from pSource except the content variant, which is replaced, and a
		// new token is built for it.
		mJobID = pSource.mJobID;
		mContentVariantRef = pContentVariantRef;
		mRecipientID = pSource.mRecipientID;
		mSubscriberSeqNo = pSource.mSubscriberSeqNo;
		mForwardLevel = pSource.mForwardLevel;
		mOnDemandValues = pSource.mOnDemandValues != null ? new Vector<>(pSource.mOnDemandValues) : null;
		mEncryptedData = encryptData();
	}

	//---------------------------------------------------------------------------
	private String encryptData(
	) throws InternalServerException {
		try {
			// A null recipient is written as a one-character placeholder because StringTokenizer
			// drops empty tokens, and an empty field would shift the later fields when parsed.
			final String	lData =
				String.valueOf(VERSION) + "," +
				mForwardLevel + "," +
				ViewInBrowserServlet.RequestData.encodeJobIDForURL(mJobID, mContentVariantRef) + "," +
				(mRecipientID == null ? NULL_RECIPIENT_ID : mRecipientID) + "," +
				mSubscriberSeqNo;
			final byte[]	lPlainText = lData.getBytes(StandardCharsets.UTF_8);

			final byte[]	lCipherText;
			synchronized (FORWARD_TO_FRIEND_ENCRYPT_CIPHER) {
				lCipherText = FORWARD_TO_FRIEND_ENCRYPT_CIPHER.doFinal(lPlainText);
			}
			// The cipher output becomes two lowercase hex digits per byte.
			String	lResult =
				encodeInHexString(lCipherText);

			// add any ondemand values
			if( mOnDemandValues != null ) {
				// The leading separator stays outside the substitution so the parser can find it;
				// the values are joined with '-' and quoted with '_', substituted, then
				// URL-encoded together with that separator.
				lResult +=
					Util.encodeURLString(
						ON_DEMAND_VALUE_SEPARATOR + replaceChars(
							Util.collectionToSeparatedList(
								mOnDemandValues,
								ON_DEMAND_VALUE_SEPARATOR,
								ON_DEMAND_VALUE_QUOTE ),
							ORGINAL_CHARS,SHIFTED_CHARS));

			}
			return lResult;
		} catch( IllegalBlockSizeException | BadPaddingException x ) {
			// Failures keep their cause and are reported as an InternalServerException.
			throw new InternalServerException(
				"Unable to encrypt forward-to-friend data",
				x);
		}
	}

	//  ---------------------------------------------------------------------
	// replace string of characters with another, essentially one-to-one
	private static String replaceChars(
		String pString,
		String pFrom,
		String pTo
	) {
		// Each character found in pFrom is replaced by the character at the same index in pTo, and
		// any other character, such as '!' or a space, is copied unchanged.
		final StringBuilder	lResult = new StringBuilder();
		for( char c : pString.toCharArray() ) {
			final int lIndex = pFrom.indexOf(c);
			if( lIndex < 0 ) {
				lResult.append(c);
			} else {
				// When assertions are enabled, this fails if the target character also occurs
				// earlier in pTo, which would break the one-to-one mapping.
				assert pTo.indexOf(pTo.charAt(lIndex)) == lIndex;
				lResult.append( pTo.charAt(lIndex) );		}
		}
		return lResult.toString();
	}

	//---------------------------------------------------------------------------
	public String getmJobID() {
		return mJobID;
	}

	//---------------------------------------------------------------------------
	public int getContentVariantRef() {
		return mContentVariantRef;
	}

	//---------------------------------------------------------------------------
	public String getmRecipientID() {
		return mRecipientID;
	}

	//---------------------------------------------------------------------------
	public long getmSubscriberSeqNo() {
		return mSubscriberSeqNo;
	}

	//---------------------------------------------------------------------------
	public int getmForwardLevel() {
		return mForwardLevel;
	}

	//---------------------------------------------------------------------------
	public Vector<String> getmOnDemandValues() {
		// The internal Vector is returned as is, not copied, and is null when the token had no
		// suffix.
		return mOnDemandValues;
	}

	//---------------------------------------------------------------------------
	public void incrementForwardLevel(
	) throws InternalServerException {
		mForwardLevel++;
		// The token is rebuilt so that mEncryptedData carries the new level.
		mEncryptedData = encryptData();
	}

	//---------------------------------------------------------------------------
	public String getmEncryptedData() {
		return mEncryptedData;
	}

	//---------------------------------------------------------------------------
	private String mJobID;

	//---------------------------------------------------------------------------
	private final int mContentVariantRef;

	//---------------------------------------------------------------------------
	private String mRecipientID;

	//---------------------------------------------------------------------------
	private final long mSubscriberSeqNo;

	//---------------------------------------------------------------------------
	private int mForwardLevel;

	//---------------------------------------------------------------------------
	private String mEncryptedData;

	//---------------------------------------------------------------------------
	private final Vector<String>	mOnDemandValues;

	//---------------------------------------------------------------------------
	// quote and separator characters, for onDemand values concorded in the encoded string
	private static final char ON_DEMAND_VALUE_QUOTE = '_';
	private static final char ON_DEMAND_VALUE_SEPARATOR = '-';

	//---------------------------------------------------------------------------
	// orginial and shifted letters used to disguise onDemand values
	private static final String	ORGINAL_CHARS =
		"ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
		ON_DEMAND_VALUE_QUOTE +
		"1234567890" +
		ON_DEMAND_VALUE_SEPARATOR +
		"abcdefghijklmnopqrstuvwxyz";
	/**
	 * The character at index i here stands in for index i of ORGINAL_CHARS; both tables hold 64
	 * characters.
	 */
	private static final String	SHIFTED_CHARS =
		"8iHs0YOgZIFdueXhtr" +
		ON_DEMAND_VALUE_SEPARATOR +
		"4T7W2VLaCNnSKExJv3oyc56kRpqfD9Q" +
		ON_DEMAND_VALUE_QUOTE +
		"BzPAwblMj1UmG";

	//---------------------------------------------------------------------------
	// encryption is currently DES, essentially open
	private static final Cipher FORWARD_TO_FRIEND_ENCRYPT_CIPHER;
	private static final Cipher FORWARD_TO_FRIEND_DECRYPT_CIPHER;
	static {
		// If any setup step throws, the error is printed and both cipher fields stay null.
		Cipher	lEncryptCipher = null;
		Cipher	lDecryptCipher = null;
		try {
			// The key bytes come from ISO-8859-1, one byte per character.
			final SecretKeySpec	lKey = new SecretKeySpec(
				"CHANGEME".getBytes("ISO8859_1"),
				"DES");
			// There is one instance per direction because each Cipher is initialised for a single
			// mode.
			lEncryptCipher = Cipher.getInstance("DES");
			lDecryptCipher = Cipher.getInstance("DES");
			lEncryptCipher.init(Cipher.ENCRYPT_MODE, lKey);
			lDecryptCipher.init(Cipher.DECRYPT_MODE, lKey);
		} catch( Exception x ) {
			System.out.println("Could not initialize crypto cipher: " + Util.getStackTrace(x));
		}
		FORWARD_TO_FRIEND_ENCRYPT_CIPHER = lEncryptCipher;
		FORWARD_TO_FRIEND_DECRYPT_CIPHER = lDecryptCipher;
	}

	//---------------------------------------------------------------------------
	// this is a decrypt-only DES encrypter for backwards compatibility,
	// to test data that was formatted per the old scheme
	private static final Cipher FORWARD_TO_FRIEND_FALLBACK_DECRYPT_CIPHER;
	static {
		Cipher	lDecryptCipher = null;
		try {
			final String	lDecryptKeyString;
            // The fallback key comes from the registry; if there is no entry, the fallback cipher
            // stays null.
            lDecryptKeyString = (String) LUIMain.getRegistry().get( LUIReg.DeprecatedKey.HOSTED_UTIL, LUIReg.Entry.make("entry") );
			if( lDecryptKeyString != null ){
				final SecretKeySpec	lKey = new SecretKeySpec(lDecryptKeyString.getBytes("ISO8859_1"), "DES");
				lDecryptCipher = Cipher.getInstance("DES");
				lDecryptCipher.init(Cipher.DECRYPT_MODE, lKey);
			}
		} catch( Exception x ) {
			System.out.println("Could not initialize crypto cipher: " + Util.getStackTrace(x));
		}
		FORWARD_TO_FRIEND_FALLBACK_DECRYPT_CIPHER = lDecryptCipher;
	}

	//---------------------------------------------------------------------------
	// data format version, currently not enforced
	private static final int VERSION = 1;

	//---------------------------------------------------------------------------
	private static final String NULL_RECIPIENT_ID = String.valueOf( (char) 0 );

	//---------------------------------------------------------------------------
	public static final int ENCRYPTED_DATA_MIN_LENGTH = 32;

	//---------------------------------------------------------------------------
	private static String encodeInHexString(
		byte[] pData
	) {
		final StringBuilder	lResult = new StringBuilder();
		for( byte lByte : pData ) {
			// Masking with 0xff maps a negative byte into 0-255, and values up to 0xF get a
			// leading zero so each byte gives two digits: byte -1 gives "ff", byte 10 gives "0a".
			final int lIntByte = lByte & 0xff;
			if( lIntByte <= 0xF ) {
				// '0' prefix needed
				lResult.append('0');
			}
			lResult.append( Integer.toHexString(lIntByte) );
		}
		return lResult.toString();
	}

	//---------------------------------------------------------------------------
	private static byte[] decodeHexString(
		String		pHexString
	) throws IllegalDataException {
		// An odd length such as "abc" cannot form whole bytes, so it is rejected.
		if( pHexString.length() % 2 != 0 ) {
			throw new IllegalDataException(pHexString);
		}
		try {
			final byte[]		lResult = new byte[ pHexString.length() / 2 ];
			for( int i = 0; i < lResult.length; i++ ) {
				// Each pair of digits becomes one byte, so "0aff" gives {10, -1}; a pair such as
				// "zz" throws NumberFormatException, which is rewrapped below.
				final int lIntByte = Integer.parseInt( pHexString.substring(i * 2, i * 2 + 2), 16);
				lResult[i] = (byte) (lIntByte & 0xff);
			}
			return lResult;
		} catch( NumberFormatException x ) {
			throw new IllegalDataException(pHexString, x);
		}
	}
}
