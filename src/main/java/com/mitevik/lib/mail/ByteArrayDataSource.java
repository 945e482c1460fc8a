package com.mitevik.lib.mail;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.MimeUtility;

/**
 * A data source holding a text, encoded in the given charset, with that charset in its content
 * type.
 */
public class ByteArrayDataSource extends javax.mail.util.ByteArrayDataSource {

    /**
     * The text in javax.mail's default charset; the content type is taken as given.
     */
    public ByteArrayDataSource(String pData, String pMimeType) {
        super(pData.getBytes(java.nio.charset.Charset.forName(MimeUtility.getDefaultJavaCharset())), pMimeType);
    }

    public ByteArrayDataSource(String pData, String pCharset, String pMimeType) throws UnsupportedEncodingException {
        super(pData.getBytes(MimeUtility.javaCharset(pCharset)), pMimeType + "; charset=" + MailUtil.toMIMECharset(pCharset));
    }

    /**
     * @param pName the file name of the data
     */
    public ByteArrayDataSource(String pData, String pCharset, String pMimeType, String pName) throws UnsupportedEncodingException {
        this(pData, pCharset, pMimeType);
        setName(pName);
    }
}
