package com.mitevik.lib.mail;

import java.util.concurrent.atomic.AtomicLong;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * A message whose Message-ID starts with a given prefix (which may hold merge fields such as
 * &*INDEX;, so that each recipient's copy gets its own ID).
 */
public class IdPrefixedMimeMessage extends MimeMessage {

    private static final AtomicLong sCounter = new AtomicLong();

    private final String mIdPrefix;

    public IdPrefixedMimeMessage(String pIdPrefix) {
        super((Session) null);
        mIdPrefix = pIdPrefix;
    }

    /**
     * Message-ID: &lt;prefix + time.counter@host&gt;.
     */
    @Override
    protected void updateMessageID() throws MessagingException {
        InternetAddress lLocalAddress = InternetAddress.getLocalAddress(session);
        String lHost = "localhost";
        if (lLocalAddress != null && lLocalAddress.getAddress().indexOf('@') > -1) {
            lHost = lLocalAddress.getAddress().substring(lLocalAddress.getAddress().indexOf('@') + 1);
        }
        setHeader("Message-ID", "<" + mIdPrefix + System.currentTimeMillis() + "." + sCounter.incrementAndGet() + "@" + lHost + ">");
    }
}
