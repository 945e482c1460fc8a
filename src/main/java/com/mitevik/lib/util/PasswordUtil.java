package com.mitevik.lib.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.jetbrains.annotations.NotNull;

/**
 * The first character of a stored digest selects its format: '$' bcrypt, '*' salted SHA-256, 'S'
 * older SHA-256, anything else unsalted SHA-1 hex. New digests are always bcrypt.
 */
public abstract class PasswordUtil
{
	public static final char OLD_SHA256_FIRST_CHAR = 'S';
	public static final char NEW_SHA256_FIRST_CHAR = '*';
	public static final char BCRYPT_FIRST_CHAR     = '$';
  private static final Pattern ALLOWED_LISTSERV_CHARS_PATTERN = Pattern.compile( "[a-zA-Z0-9!#$%&+\\-.:;<>?@\\[\\]^_{|}~]{6,}" );

    /**
     * bcrypt cost as a log2 value: 12 means 2^12 = 4096 key-expansion rounds. Raising it slows
     * both hashing and checking.
     */
    private static int sBCryptLogRounds = 12;



	/**
	 * Given a plaintext password provides a ONE WAY digested password.
	 *
	 * @param plaintextPassword plaintext password
	 * @return the digested password (for other static methods to use with appropriate implementation)
	 */
	public static String digestPassword( final String plaintextPassword )
    {
        // Empty input is refused rather than hashed.
        if (plaintextPassword == null || plaintextPassword.isEmpty())
        {
            throw new IllegalArgumentException( "Argument may not be empty or null" );
        }

        //Using the BCrypt algorithm with a freshly generated salt.
        return org.mindrot.jbcrypt.BCrypt.hashpw( plaintextPassword, org.mindrot.jbcrypt.BCrypt.gensalt( sBCryptLogRounds ) );
	}


	/**
	 * Checks to determine whether the given password matches the given digest.
     * The algorithm is chosen by the first character of the digest.
	 *
	 * @param candidatePlaintextPassword plaintext password to check
	 * @param digestedPassword digested password, whatever algorithm was in use at the time it was digested
	 * @return returns true if the plaintext matches the digest
	 */
    public static boolean checkIfPasswordMatchesDigest( String candidatePlaintextPassword, String digestedPassword )
    {
        // A null or empty stored digest never matches, whatever the candidate.
        if (digestedPassword == null || digestedPassword.isEmpty()) {
            return false;
        }

        //Check the 1st character of the digest to see which algorithm it was digested with.
        char firstCharacter = digestedPassword.charAt( 0 );

        if ( firstCharacter == BCRYPT_FIRST_CHAR ) {
            return checkBCryptDigest( candidatePlaintextPassword, digestedPassword );
        }
        else if ( firstCharacter == NEW_SHA256_FIRST_CHAR ) {
            return checkNewSha256Digest( candidatePlaintextPassword, digestedPassword );
        }
        else if ( firstCharacter == OLD_SHA256_FIRST_CHAR ) {
            return checkOldSha256Digest( candidatePlaintextPassword, digestedPassword );
        }
        else {
            return checkSha1Digest( candidatePlaintextPassword, digestedPassword );
        }
    }


    private static boolean checkBCryptDigest( String candidatePlaintextPassword, String digestedPassword )
    {
        return org.mindrot.jbcrypt.BCrypt.checkpw( candidatePlaintextPassword, digestedPassword );
    }


    private static boolean checkNewSha256Digest( String candidatePlaintextPassword, String digestedPassword )
    {
        //extract the salt
        BigInteger salt = null;
        // Layout is '*', then 50 digest characters at indexes 1 to 50, then an optional base-36
        // salt from index 51 on. Example: a 60-character digest carries a 9-character salt, and
        // one of exactly 51 characters has none.
        if ( digestedPassword.length() > 51 ) {
            String saltString = digestedPassword.substring( 51 );
            salt = new BigInteger( saltString, 36 );

        }

        try {
            MessageDigest algorithm = java.security.MessageDigest.getInstance( "SHA-256" );
            // Password bytes are fed before salt bytes; swapping the order gives a different
            // digest.
            algorithm.update( candidatePlaintextPassword.getBytes( StandardCharsets.UTF_8 ) );
            if ( salt != null ) {
                algorithm.update( salt.toByteArray() );
            }

            String candidateDigest = Util.digestAsString( algorithm );
            // Shorter results are left-padded with '0' to the fixed width of 50 stored characters.
            if ( candidateDigest.length() < 50 ) {
                candidateDigest = Util.getCharSequence( '0', 50 - candidateDigest.length() ) + candidateDigest;
            }

            return candidateDigest.equals( digestedPassword.substring( 1, 51 ) );
        }
        catch( Exception exception ) {
            exception.printStackTrace();
            return false;
        }
    }


    private static boolean checkOldSha256Digest( String candidatePlaintextPassword, String digestedPassword )
    {
        // 'S' is followed by 64 hex digits for the 32 digest bytes. Byte 0 stays zero so
        // BigInteger reads the value as positive. A digest shorter than 65 characters throws
        // StringIndexOutOfBoundsException to the caller.
        byte[] oldDigestBytes = new byte[33];
        for ( int i = 0; i < 32; i++ ) {
            String oldByteChars = digestedPassword.substring( 1+(2*i), 1+(2*i)+2 );
            oldDigestBytes[i+1] = (byte) Integer.parseInt( oldByteChars, 16 );
        }
        String oldDigest = new BigInteger( oldDigestBytes ).toString( 36 );
        if ( oldDigest.length() < 50 ) {
            oldDigest = Util.getCharSequence( '0', 50 - oldDigest.length() ) + oldDigest;
        }

        // Rewritten into the unsalted '*' form so one comparison path serves both formats.
        String convertedNewDigest = NEW_SHA256_FIRST_CHAR + oldDigest;
        return checkNewSha256Digest( candidatePlaintextPassword, convertedNewDigest );
    }


    private static boolean checkSha1Digest( String candidatePlaintextPassword, String digestedPassword )
    {
        try {
            // "SHA" names SHA-1 in the standard providers. The whole stored string is compared,
            // with no marker character.
            MessageDigest algorithm = MessageDigest.getInstance( "SHA" );
            byte[] digest = algorithm.digest( candidatePlaintextPassword.getBytes( StandardCharsets.UTF_8 ) );

            StringBuilder hexString = new StringBuilder();
            for ( byte b : digest ) {
                if ( (b & 0xff) < 16 ) {
                    hexString.append( '0' );
                }
                hexString.append( Integer.toHexString( b & 0xff ) );
            }

            return digestedPassword.equals( hexString.toString() );
        }
        catch ( Exception exception ) {
            exception.printStackTrace();
            return false;
        }
    }





    /**
     * Returns whether it is recommended to digest the incoming plaintext password again and then write the new digest back to the db.
     * This is the case for every digest that is not a BCrypt digest.
     * @param digestedPassword the stored digest
     * @return true if the digest should be replaced
     */
    public static boolean mustUpdateDigest( String digestedPassword )
    {
        // A null digest throws NullPointerException here and an empty one throws
        // StringIndexOutOfBoundsException, unlike the check method.
        char firstCharacter = digestedPassword.charAt( 0 );
        if ( firstCharacter != BCRYPT_FIRST_CHAR ) {
            //Any hashing algorithm that we no longer support?
            return true;
        }
        return false;
    }


    /**
     * Checks if the given password statisfies the password complexity requirements.
     */
    public static boolean isComplexPassword( String plaintextPassword )
    {
        boolean containsNumber = false;
        boolean containsUppercaseLetter = false;
        boolean containsLowercaseLetter = false;
        boolean containsSymbol = false;

        // Returns as soon as all four character classes have been seen, so an empty password is
        // never complex.
        char[] characters = plaintextPassword.toCharArray();
        for ( char character : characters ) {
            if ( Character.isDigit( character ) )  {
                containsNumber = true;
            }
            else if ( !Character.isLetter( character ) ) {
                //a non-letter and non-digit is obviously a symbol
                containsSymbol = true;
            }
            else if ( Character.isLowerCase( character ) ) {
                containsLowercaseLetter = true;
            }
            else if ( Character.isUpperCase( character ) ) {
                containsUppercaseLetter = true;
            }
            else {
                //a letter that is neither lower nor upper case could be sufficient to be counted as a symbol...
                containsSymbol = true;
            }

            if ( containsNumber &&
                    containsLowercaseLetter &&
                    containsUppercaseLetter &&
                    containsSymbol ) {
                return true;
            }
        }

        return false;
    }

	/**
	 * Validates whether the given plaintext password can be used in Listserv.
	 *
	 * @param plaintextPassword plaintext password to check
	 * @return returns true if the plaintext password is valid based on class method rules.
	 */
    public static boolean isValidListservPassword( @NotNull String plaintextPassword )
    {
        // matches() requires the whole password to fit: at least six characters, all from the
        // listed set, so spaces and non-ASCII letters fail.
        Matcher matcher = ALLOWED_LISTSERV_CHARS_PATTERN.matcher( plaintextPassword );
        return matcher.matches();
    }



}
