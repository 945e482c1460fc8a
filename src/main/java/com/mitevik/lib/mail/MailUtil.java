package com.mitevik.lib.mail;

import com.mitevik.setup.common.validation.EMailAddressValidator;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

/**
 * Mail helpers: address checks, header encoding that leaves the list server's merge fields (&NAME;)
 * usable, and sending of simple notification mails.
 */
public class MailUtil {

    /**
     * Hands out merge field names that are not in use yet, for the encoded copies of the merge
     * fields in a subject.
     */
    public interface UniqueMergeFieldNameGenerator {
        String getUniqueMergeFieldName(String pMergeFieldNamePrefix);
    }


    /** Longest encoded word that RFC 2047 allows. */
    private static final int MAX_ENCODED_WORD_LENGTH = 75;

    private MailUtil() {
    }

    /**
     * True for a bare Internet mail address (no display name, no blanks), checked by the setup's
     * address rules.
     */
    public static boolean isValidMailAddress(String pAddress) {
        return pAddress != null && EMailAddressValidator.isValidMailAddress(pAddress);
    }

    /**
     * True if every entry is a valid mail address; an empty or null list is valid only if
     * pEmptyAllowed.
     */
    public static boolean isValidMailAddressList(Collection<String> pAddresses, boolean pEmptyAllowed) {
        if (pAddresses == null || pAddresses.isEmpty()) {
            return pEmptyAllowed;
        }
        for (String lAddress : pAddresses) {
            if (!isValidMailAddress(lAddress != null ? lAddress.trim() : null)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Like isValidMailAddressList(Collection, boolean) for addresses given in one string,
     * separated by pSeparator (blanks around each address are ignored).
     */
    public static boolean isValidMailAddressList(String pAddresses, String pSeparator, boolean pEmptyAllowed) {
        if (pAddresses == null || pAddresses.trim().isEmpty()) {
            return pEmptyAllowed;
        }
        for (String lAddress : pAddresses.split(Pattern.quote(pSeparator.trim().isEmpty() ? pSeparator : pSeparator.trim()), -1)) {
            if (!isValidMailAddress(lAddress.trim())) {
                return false;
            }
        }
        return true;
    }

    /**
     * The MIME name of a charset given by its Java or MIME name (e.g. "ISO8859_1" gives
     * "ISO-8859-1").
     */
    static String toMIMECharset(String pCharset) throws UnsupportedEncodingException {
        try {
            return Charset.forName(MimeUtility.javaCharset(pCharset)).name();
        }
        catch (UnsupportedCharsetException | IllegalCharsetNameException e) {
            throw new UnsupportedEncodingException(pCharset);
        }
    }

    private static boolean isPrintableASCII(String pText) {
        for (int i = 0; i < pText.length(); i++) {
            char c = pText.charAt(i);
            if (c < 0x20 || c > 0x7e) {
                return false;
            }
        }
        return true;
    }

    private static String encodePayload(String pText, Charset pCharset, boolean pBase64) {
        byte[] lBytes = pText.getBytes(pCharset);
        if (pBase64) {
            return Base64.getEncoder().encodeToString(lBytes);
        }
        StringBuilder lResult = new StringBuilder();
        for (byte b : lBytes) {
            int c = b & 0xff;
            if (c == ' ') {
                lResult.append('_');
            }
            else if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || "!*+-/".indexOf(c) >= 0) {
                lResult.append((char) c);
            }
            else {
                lResult.append('=').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                    .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
            }
        }
        return lResult.toString();
    }

    /**
     * The text as RFC 2047 encoded words ("B" or "Q"), split into several words separated by a
     * blank where one would be too long. A character is never split between two words.
     */
    private static String encodeWords(String pText, String pMIMECharset, boolean pBase64) {
        Charset lCharset = Charset.forName(pMIMECharset);
        String lPrefix = "=?" + pMIMECharset + "?" + (pBase64 ? "B" : "Q") + "?";
        int lMaxPayload = MAX_ENCODED_WORD_LENGTH - lPrefix.length() - 2;
        StringBuilder lResult = new StringBuilder();
        int lStart = 0;
        while (lStart < pText.length()) {
            int lEnd = pText.offsetByCodePoints(lStart, 1);
            while (lEnd < pText.length()
                    && encodePayload(pText.substring(lStart, pText.offsetByCodePoints(lEnd, 1)), lCharset, pBase64).length() <= lMaxPayload) {
                lEnd = pText.offsetByCodePoints(lEnd, 1);
            }
            if (lResult.length() > 0) {
                lResult.append(' ');
            }
            lResult.append(lPrefix).append(encodePayload(pText.substring(lStart, lEnd), lCharset, pBase64)).append("?=");
            lStart = lEnd;
        }
        return lResult.toString();
    }

    /**
     * The value as RFC 2047 encoded word(s) in the charset, with the shorter of the "Q" and "B"
     * encodings. An empty value gives an empty string.
     */
    public static String encodeWithShortestEncoding(String pValue, String pCharset) {
        if (pValue == null || pValue.isEmpty()) {
            return "";
        }
        String lMIMECharset;
        try {
            lMIMECharset = toMIMECharset(pCharset);
        }
        catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("Unsupported charset " + pCharset, e);
        }
        String lQ = encodeWords(pValue, lMIMECharset, false);
        String lB = encodeWords(pValue, lMIMECharset, true);
        return lB.length() < lQ.length() ? lB : lQ;
    }

    /**
     * A display name for an address header: printable ASCII as a quoted string, anything else as
     * encoded word(s) in the charset.
     */
    public static String encodeAndQuoteName(String pName, String pCharset) throws UnsupportedEncodingException {
        if (isPrintableASCII(pName)) {
            return '"' + pName.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
        }
        toMIMECharset(pCharset);
        return encodeWithShortestEncoding(pName, pCharset);
    }

    /**
     * Sets the subject of a message that the list server merges. Merge fields (&NAME;), special fields
     * (&*TO;) and escaped ampersands (&&) stay as they are; text between them that holds other
     * than printable ASCII is encoded.
     */
    public static HashMap<String, String> setSubjectMergeFieldAware(MimeMessage pMessage, String pSubject, String pCharset) throws MessagingException {
        return setSubjectMergeFieldAware(pMessage, pSubject, pCharset, null);
    }

    /**
     * Like setSubjectMergeFieldAware(MimeMessage, String, String), and, with a name generator,
     * replaces each ordinary merge field by a new merge field whose value must be the encoded
     * value of the original (see encodeWithShortestEncoding).
     *
     * @return the new merge field name by the lower-case name of the original field; null
     * without a generator
     */
    public static HashMap<String, String> setSubjectMergeFieldAware(MimeMessage pMessage, String pSubject, String pCharset,
            UniqueMergeFieldNameGenerator pGenerator) throws MessagingException {
        HashMap<String, String> lMergeFields = pGenerator != null ? new HashMap<String, String>() : null;
        // the subject split into literal text (even indexes) and tokens (odd indexes)
        List<String> lParts = new ArrayList<String>();
        // per token: true if it is replaced by a field whose value is an encoded word
        List<Boolean> lEncodedField = new ArrayList<Boolean>();
        StringBuilder lLiteral = new StringBuilder();
        int i = 0;
        while (i < pSubject.length()) {
            char c = pSubject.charAt(i);
            int lEnd = -1;
            if (c == '&' && i + 1 < pSubject.length()) {
                if (pSubject.charAt(i + 1) == '&') {
                    lEnd = i + 2;
                }
                else {
                    int j = i + 1;
                    while (j < pSubject.length() && (Character.isLetterOrDigit(pSubject.charAt(j)) || pSubject.charAt(j) == '_'
                            || (j == i + 1 && pSubject.charAt(j) == '*'))) {
                        j++;
                    }
                    if (j < pSubject.length() && j > i + 1 && pSubject.charAt(j) == ';') {
                        lEnd = j + 1;
                    }
                }
            }
            if (lEnd == -1) {
                lLiteral.append(c);
                i++;
                continue;
            }
            String lToken = pSubject.substring(i, lEnd);
            boolean lReplace = lMergeFields != null && !lToken.startsWith("&&") && !lToken.startsWith("&*");
            if (lReplace) {
                String lName = lToken.substring(1, lToken.length() - 1);
                String lNewName = lMergeFields.get(lName.toLowerCase());
                if (lNewName == null) {
                    lNewName = pGenerator.getUniqueMergeFieldName(lName);
                    lMergeFields.put(lName.toLowerCase(), lNewName);
                }
                lToken = "&" + lNewName + ";";
            }
            lParts.add(lLiteral.toString());
            lParts.add(lToken);
            lEncodedField.add(lReplace);
            lLiteral.setLength(0);
            i = lEnd;
        }
        lParts.add(lLiteral.toString());

        // the pieces of the header: text, and whether it is (or becomes) an encoded word
        List<String> lPieces = new ArrayList<String>();
        List<Boolean> lPieceEncoded = new ArrayList<Boolean>();
        for (int k = 0; k < lParts.size(); k++) {
            String lPart = lParts.get(k);
            boolean lPreviousIsField = k % 2 == 0 && k > 0 && lEncodedField.get(k / 2 - 1);
            boolean lNextIsField = k % 2 == 0 && k + 1 < lParts.size() && lEncodedField.get(k / 2);
            // Text is encoded if it is other than printable ASCII, or if it is blanks between two
            // fields that become encoded words (blanks between encoded words are not shown).
            if (k % 2 == 1 || (isPrintableASCII(lPart)
                    && !(lPreviousIsField && lNextIsField && !lPart.isEmpty() && lPart.trim().isEmpty()))) {
                lPieces.add(lPart);
                lPieceEncoded.add(k % 2 == 1 && lEncodedField.get(k / 2));
                continue;
            }
            // Blanks next to a field that becomes an encoded word are encoded with the text;
            // other blanks stay plain text.
            int lCoreEnd = lPart.length();
            if (!lNextIsField) {
                while (lCoreEnd > 0 && lPart.charAt(lCoreEnd - 1) == ' ') {
                    lCoreEnd--;
                }
            }
            int lCoreStart = 0;
            if (!lPreviousIsField) {
                while (lCoreStart < lCoreEnd && lPart.charAt(lCoreStart) == ' ') {
                    lCoreStart++;
                }
            }
            lPieces.add(lPart.substring(0, lCoreStart));
            lPieceEncoded.add(false);
            lPieces.add(encodeWithShortestEncoding(lPart.substring(lCoreStart, lCoreEnd), pCharset));
            lPieceEncoded.add(lCoreEnd > lCoreStart);
            lPieces.add(lPart.substring(lCoreEnd));
            lPieceEncoded.add(false);
        }
        // an encoded word must stand apart from what is next to it
        StringBuilder lResult = new StringBuilder();
        boolean lLastEncoded = false;
        for (int k = 0; k < lPieces.size(); k++) {
            String lPiece = lPieces.get(k);
            if (lPiece.isEmpty()) {
                continue;
            }
            if (lResult.length() > 0 && (lLastEncoded || lPieceEncoded.get(k))
                    && lResult.charAt(lResult.length() - 1) != ' ' && lPiece.charAt(0) != ' ') {
                lResult.append(' ');
            }
            lResult.append(lPiece);
            lLastEncoded = lPieceEncoded.get(k);
        }
        pMessage.setHeader("Subject", MimeUtility.fold("Subject: ".length(), lResult.toString()));
        return lMergeFields;
    }

    /**
     * Sends a plain text mail to one or more addresses (given as one string, comma separated)
     * through the SMTP server. Errors are handed to the error handler, not thrown.
     *
     * @param pStrictAddressParsing parse the address strings strictly (RFC 822)
     */
    public static void sendPlainTextMail(String pFromAddress, String pToAddresses, String pSubject, String pSubjectCharset,
            String pText, String pTextCharset, String pSMTPHost, int pSMTPPort, boolean pStrictAddressParsing,
            Consumer<Exception> pErrorHandler) {
        InternetAddress[] lTo;
        try {
            lTo = InternetAddress.parse(pToAddresses, pStrictAddressParsing);
        }
        catch (MessagingException e) {
            pErrorHandler.accept(e);
            return;
        }
        sendPlainTextMail(pFromAddress, lTo, pSubject, pSubjectCharset, pText, pTextCharset, pSMTPHost, pSMTPPort,
            pStrictAddressParsing, pErrorHandler);
    }

    /**
     * Sends a plain text mail to the addresses through the SMTP server. Errors are handed to the
     * error handler, not thrown.
     *
     * @param pStrictAddressParsing parse the sender address strictly (RFC 822)
     */
    public static void sendPlainTextMail(String pFromAddress, InternetAddress[] pToAddresses, String pSubject, String pSubjectCharset,
            String pText, String pTextCharset, String pSMTPHost, int pSMTPPort, boolean pStrictAddressParsing,
            Consumer<Exception> pErrorHandler) {
        try {
            Properties lProperties = new Properties();
            lProperties.put("mail.smtp.host", pSMTPHost);
            lProperties.put("mail.smtp.port", String.valueOf(pSMTPPort));
            MimeMessage lMessage = new MimeMessage(Session.getInstance(lProperties));
            lMessage.setFrom(new InternetAddress(pFromAddress, pStrictAddressParsing));
            lMessage.setRecipients(Message.RecipientType.TO, pToAddresses);
            lMessage.setSubject(pSubject, toMIMECharset(pSubjectCharset));
            lMessage.setText(pText, toMIMECharset(pTextCharset));
            lMessage.setSentDate(new Date());
            Transport.send(lMessage);
        }
        catch (MessagingException | UnsupportedEncodingException | RuntimeException e) {
            pErrorHandler.accept(e);
        }
    }
}
