/*
 * Supplies mail data for forwarding published content to a friend. It keeps the source job, the
 * user's message, the forward level and a content variant reference. Content, attachment and
 * recipient queries are passed on to the source job. processContent rewrites the HTML page and the
 * plain body in place. It inserts a forward-to-friend preamble and then resolves view-in-browser
 * placeholders through a getter. That getter maps "a0" to the encoded recipient ID and maps the
 * job's stored placeholder to the forward data's encrypted data.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.ForwardToFriendData;
import com.mitevik.lui.hosted.model.ForwardToFriendUserMessageProvider;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.HTMLBinary;
import com.mitevik.lui.model.it019.HTMLContent;
import com.mitevik.lui.model.it019.HTMLPage;
import com.mitevik.lui.model.it019.HostedAttachment;
import com.mitevik.lui.model.it019.MailAttachment;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.sender.MessageBase;
import com.mitevik.lui.servlet.ViewInBrowserServlet;
import com.mitevik.trk.TrackingReferenceIDs;

import java.util.Collection;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;

/**
 * A simple HTMLMailData implementation for forward-to-friend.
 * Content related properties are proxied from the source MailJob; in addition it provides
 * the user message through getUserMessage().
 */
public class SimpleForwardToFriendHTMLMailData extends HTMLMailData implements ForwardToFriendUserMessageProvider
{
    
    /**
     * Receives almost every content and recipient query; it is also changed and stored by
     * processContent when no placeholder is recorded yet.
     */
    private final MailJob mSourceJob;
    private final String mForwardToFriendUserMessage;
    private final int mForwardLevel;
    /**
     * Selects the drop-in checker and the preamble; it is boxed, so it can be null.
     */
    private final Integer mContentVariantRef;
    
    public SimpleForwardToFriendHTMLMailData(
        String senderAddress, 
        HTMLPage htmlPage,
        String charset,
        String subject,
        String sourceJobID, 
        MailJob sourceJob,
        String forwardToFriendUserMessage,
        int forwardLevel, 
        Integer contentVariantRef
        )
    {
        super(
            senderAddress,
            htmlPage,
            charset,
            subject,
            sourceJobID
            );
        mSourceJob = sourceJob;
        mForwardToFriendUserMessage = forwardToFriendUserMessage;
        mForwardLevel = forwardLevel;
        mContentVariantRef = contentVariantRef;
    }

    
    @Override
    public String getViewInBrowserPath(Integer contentVariantRef)
    {
        // Passes on the caller's variant reference, not mContentVariantRef.
        return mSourceJob.getViewInBrowserPath(contentVariantRef);
    }


    /**
     * Use log-message part. Take the source job's log message part, add log message for F2F.
     */
    @Override
    public StringBuilder appendLogMessagePart(StringBuilder sb)
    {
        // The source job writes its part first, so the marker always ends up after it in the same
        // builder.
        mSourceJob.appendLogMessagePart(sb);
        sb.append(" [F2F after social media publish]");
        return sb;
    }

    public MailJob getSourceJob()
    {
        return mSourceJob;
    }

    /**
     * Get the HTML binaries for replaced drop-ins of the source job's content.
     */
    public Hashtable<String, HTMLBinary> getDropInHtmlBinariesOfSourceJob()
    {
        // Casts the source content to HTMLContent; a source job with any other content type raises
        // ClassCastException here.
        return (((HTMLContent)mSourceJob.getmContent()).getmHTMLBinariesForReplacedDropIns());
    }

    @Override
    public DropInReplacer.DropInNotEmptyChecker getContentDropInNotEmptyChecker()
    {
        // Uses the variant fixed at construction, not one chosen by the caller.
        return mSourceJob.getContentVariants().getDropInNotEmptyChecker(mContentVariantRef);
    }

    @Override
    public Collection<String> getContentBinaryCIDs()
    {
        return mSourceJob.getContentBinaryCIDs();
    }

    /**
     * Return the HTMLBinary of the original job's content.
     */
    @Override
    public HTMLBinary getContentHTMLBinary(String contentID)
    {
        return mSourceJob.getContentHTMLBinary(contentID);
    }

    @Override
    public String getContentDropInOpeningTag()
    {
        return mSourceJob.getContentDropInOpeningTag();
    }

    @Override
    public String getContentDropInClosingTag()
    {
        return mSourceJob.getContentDropInClosingTag();
    }

    @Override
    @Nullable
    public Vector<MailAttachment> getContentMailAttachments()
    {
        return mSourceJob.getContentMailAttachments();
    }

    @Override
    @Nullable
    public TreeMap<String, HostedAttachment> getContentHostedAttachments()
    {
        return mSourceJob.getContentHostedAttachments();
    }

    public int getForwardLevel()
    {
        return mForwardLevel;
    }


    public Integer getContentVariantRef()
    {
        return mContentVariantRef;
    }

    @Override
    public HostedListBase getRecipientsHostedList()
        throws HostedListBase.ListNotFoundException,
            InternalServerException
    {
        return mSourceJob.getRecipientsHostedList();
    }
    
    @Override
    public String getRecipientsListservListName()
    {
        return mSourceJob.getRecipientsListservListName();
    }

    @Override
    public ListContainer getRecipientsDataset() throws InternalServerException, ListContainer.DatasetNotFoundException
    {
        return mSourceJob.getRecipientsDataset();
    }

    public void processContent(ForwardToFriendData data, String viewInBrowserPlaceholder) throws InternalServerException
    {
    	try
    	{
            StringBuilder sb = new StringBuilder(mHTMLPage.getmHTMLCode());
            
            // Key "a0" yields the recipient ID encoded together with the forward level. Any other
            // key yields the encrypted data only if it equals the job's recorded placeholder, and
            // null otherwise.
            ViewInBrowserServlet.PlaceholderValueGetter getter = (key) ->
            {
                if ("a0".equals(key))
                {
                    return ZRecipientID.toEncodedIDString(data.getmRecipientID(), data.getmForwardLevel());
                }
                else
                {
                    try
                    {
                        // The first placeholder seen is recorded on the source job and stored, so
                        // later forwards of the same job match the same key. A store failure
                        // surfaces as InternalServerException.
                        if (mSourceJob.getmForwardToFriendVIBPlaceholder() == null && viewInBrowserPlaceholder != null)
                        {
                            mSourceJob.setmForwardToFriendVIBPlaceholder(viewInBrowserPlaceholder);
                            mSourceJob.store();
                        }
                        if (mSourceJob.getmForwardToFriendVIBPlaceholder() != null && mSourceJob.getmForwardToFriendVIBPlaceholder().equals(key))
                        {
                            return data.getmEncryptedData();
                        }
                        else
                        {
                            return null;
                        }
                    }
                    catch (ZXObjectStoreException e)
                    {
                        throw new InternalServerException("Unable to assemble f2f url", e);
                    }
                }
            };
            
            // The preamble goes right after the opening body tag, or after the html tag if there
            // is no body tag. For "<html><body class=x>", "<body" is found at 6 and its '>' at 19,
            // so the insert happens at 20. If neither tag is found, the position stays -1 and the
            // preamble is inserted at 0.
            int preamblePlacement = Util.indexIn(sb, "<body", 0, true);
            if (preamblePlacement == -1)
            {
                preamblePlacement = Util.indexIn(sb, "<html", 0, true);
            }
            if (preamblePlacement > -1)
            {
                preamblePlacement = Util.indexIn(sb, '>', preamblePlacement);
            }
            // A null preamble disables the HTML insert and also the text insert further down.
            final String preamble = MessageBase.getForwardToFriendPreamble(this, mContentVariantRef, TrackingReferenceIDs.BodyType.HTML, null);
            boolean usePreamble = preamble != null;
            if (usePreamble)
            {
                sb.insert(preamblePlacement + 1, preamble);
            }

            // This pass resolves placeholders with the variant reference carried by the forward
            // data.
            ViewInBrowserServlet.processContent(getter, mCharset, sb, mSourceJob, data.getContentVariantRef());
           
            mHTMLPage.setmHTMLCode(sb.toString());
            
            // The plain-text alternative is optional. When it is present, it gets the text-type
            // preamble at its very start and goes through the same getter.
            if (mBody != null)
            {
                final StringBuilder sb2 = new StringBuilder(mBody);
                
                if (usePreamble)
                {
                    sb2.insert(0, MessageBase.getForwardToFriendPreamble(this, mContentVariantRef, TrackingReferenceIDs.BodyType.TEXT_ALT, null));
                }
                
                ViewInBrowserServlet.processContent(getter, mCharset, sb2, mSourceJob, mContentVariantRef);
                mBody = sb2.toString();
            }
    	}
    	catch (ViewInBrowserServlet.ScNotFoundException | ViewInBrowserServlet.ScInternalServerErrorException e)
    	{
    		// Both servlet failures are reported as one InternalServerException that keeps the
    		// cause.
    		throw new InternalServerException("Unable to forward published content", e);
    	}
    }


    @Override
    public String getUserMessage()
    {
        // Returned exactly as passed to the constructor, including null.
        return mForwardToFriendUserMessage;
    }
    
}
