package com.mitevik.lib.mail;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicLong;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

/**
 * The body of an HTML mail: the HTML text with its embedded binaries (multipart/related), and,
 * where an alternative text is added first, both in a multipart/alternative.
 */
public class HTMLMimeMultipart extends MimeMultipart {

    private static final AtomicLong sBoundaryCounter = new AtomicLong();

    private final String mTextCharset;
    private final String mHTMLCharset;
    private boolean mAlwaysUseQuotedPrintable;
    /** The multipart that takes the HTML and the binaries: this one, or the related part inside it. */
    private MimeMultipart mRelated = this;

    /**
     * @param pTextCharset charset of the alternative text
     * @param pHTMLCharset charset of the HTML text
     * @param pHostName host name that makes the part boundaries unique
     */
    public HTMLMimeMultipart(String pTextCharset, String pHTMLCharset, String pHostName) throws MessagingException {
        super("related");
        mTextCharset = pTextCharset;
        mHTMLCharset = pHTMLCharset;
        ContentType lType = new ContentType(contentType);
        lType.setParameter("boundary", "----=_Part_" + sBoundaryCounter.incrementAndGet() + "_" + System.currentTimeMillis() + "." + pHostName);
        contentType = lType.toString();
    }

    /** Text parts are sent quoted-printable even where 7bit would do. */
    public void setAlwaysUseQuotedPrintable(boolean pAlwaysUseQuotedPrintable) {
        mAlwaysUseQuotedPrintable = pAlwaysUseQuotedPrintable;
    }

    private MimeBodyPart createTextPart(String pText, String pMimeType, String pCharset) throws MessagingException {
        MimeBodyPart lPart = new MimeBodyPart();
        try {
            lPart.setContent(pText, pMimeType + "; charset=" + MailUtil.toMIMECharset(pCharset));
        }
        catch (UnsupportedEncodingException e) {
            throw new MessagingException("Unsupported charset " + pCharset, e);
        }
        if (mAlwaysUseQuotedPrintable) {
            lPart.setHeader("Content-Transfer-Encoding", "quoted-printable");
        }
        return lPart;
    }

    /**
     * Adds the text that mail readers without HTML show; must come before the HTML text.
     */
    public void addAlternativeText(String pText, String pMimeType) throws MessagingException {
        setSubType("alternative");
        addBodyPart(createTextPart(pText, pMimeType, mTextCharset));
        mRelated = new MimeMultipart("related");
        MimeBodyPart lRelatedPart = new MimeBodyPart();
        lRelatedPart.setContent(mRelated);
        addBodyPart(lRelatedPart);
    }

    public void addHTMLText(String pHTML) throws MessagingException {
        mRelated.addBodyPart(createTextPart(pHTML, "text/html", mHTMLCharset));
    }

    /**
     * Adds an inline binary that the HTML refers to as "cid:" + pContentID.
     */
    public void addBinary(String pContentID, byte[] pData, String pContentType, String pFileName) throws MessagingException {
        MimeBodyPart lPart = new MimeBodyPart();
        lPart.setDataHandler(new DataHandler(new javax.mail.util.ByteArrayDataSource(pData, pContentType)));
        lPart.setContentID("<" + pContentID + ">");
        lPart.setDisposition(MimeBodyPart.INLINE);
        if (pFileName != null) {
            lPart.setFileName(pFileName);
        }
        mRelated.addBodyPart(lPart);
    }
}
