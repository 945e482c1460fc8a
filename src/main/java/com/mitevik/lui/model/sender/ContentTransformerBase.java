/*
 * Rewrites links in a message body, either as an HTML document or as plain text with marked URLs,
 * by sending each link through the optional URLProcessor. processSource walks the body, replaces
 * each link with the processor's result and collects the tracked links. Subclasses hook in through
 * processImageSrc, addAdditionalChildren and createResultInfo. Exceptions caught inside the
 * traversal are stored in fields and thrown once the walk ends, so one failing link does not stop
 * the others. A caller sets the document or plain source and the processor before calling
 * processSource.
 */
package com.mitevik.lui.model.sender;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.model.URLProcessingInfo;
import com.mitevik.lui.model.it019.Content;
import com.mitevik.lui.model.it019.TrackedLinkLocationType;
import com.mitevik.lui.model.transformations.ContentTransformationUtil;
import com.mitevik.lui.report.model.ZLinkInfo;
import com.mitevik.trk.TrackingReferenceIDs;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

/**
 * Works on mJSoupDocument or mPlainSource. Exceptions that happen during URL processing are saved
 * and rethrown by processSource().
 */
public abstract class ContentTransformerBase <T extends ContentTransformerResultInfo>
{

    /**
     * Passed into every URLProcessingInfo and ZLinkInfo so the processor and tracking know where
     * the link sits.
     */
    protected final TrackedLinkLocationType mTrackedLinkLocationType;
    protected final TrackingReferenceIDs.BodyType mBodyType;
    @Nullable
    protected URLProcessor mURLProcessor;
    /**
     * When set, it takes priority over mPlainSource in processSource.
     */
    protected Document mJSoupDocument;
    protected PlainTextWithTrackedLinks mPlainSource;
    /**
     * Only the last exception of each kind is kept, since each later catch overwrites it.
     */
    private InternalServerException mInternalServerExceptionWhileProcessing;
    private MessageForUserException mMessageForUserExceptionWhileProcessing;
    
    protected T mResultInfo;

    
    protected ContentTransformerBase(@NotNull TrackedLinkLocationType locationType, @NotNull TrackingReferenceIDs.BodyType bodyType)
    {
        mTrackedLinkLocationType = locationType;
        mBodyType = bodyType;
        // createResultInfo runs inside this constructor, before subclass fields are initialized,
        // so implementations must not read their own fields.
        mResultInfo = createResultInfo();
    }
    
    /**
     * @return Invoke new T() and return result.
     */
    protected abstract @NotNull T createResultInfo();
    
    public T processSource() throws InternalServerException, MessageForUserException
    {
        // Filled by both paths and stored on mResultInfo only when no exception was captured.
        Vector<ZLinkInfo> trackedLinks = new Vector<>();
        if (mJSoupDocument != null)
        {
            NodeTraversor.traverse(
                new NodeVisitor()
                {
        
                    public void head(@NotNull org.jsoup.nodes.Node node, int depth)
                    {
                        if (node instanceof TextNode)
                        {
                            TextNode textNode = (TextNode)node;
                            if (!textNode.isBlank())
                            {
                                // Without a processor, text nodes are left unchanged.
                                if (mURLProcessor != null)
                                {
                                    // DoNotProcessLinkException just leaves that text node as it
                                    // is.
                                    try { mURLProcessor.replaceSystemDropInPseudoURLs(textNode); }
                                    catch (InternalServerException e) { mInternalServerExceptionWhileProcessing = e; }
                                    catch (MessageForUserException e) { mMessageForUserExceptionWhileProcessing = e; }
                                    catch (DoNotProcessLinkException e) { /* NOP */ }
                                }
                            }
                        }
                        else if (node instanceof Element)
                        {
                            String nodeName = node.nodeName();
                            // Tag names are compared ignoring case, so A and AREA are handled too.
                            if ("a".equalsIgnoreCase(nodeName) || "area".equalsIgnoreCase(nodeName))
                            {
                                processLinkHref(node, trackedLinks);
                            }
                            else if ("img".equalsIgnoreCase(nodeName))
                            {
                                processImageSrc(node);
                            }
                            // Called for every element, after any link or image handling on it.
                            addAdditionalChildren((Element)node, nodeName);
                        }
                    }
        
                    public void tail(@NotNull org.jsoup.nodes.Node node, int depth)
                    {
                    }
                    
                },
                mJSoupDocument);
        }
        else
        {
            for (PlainTextWithTrackedLinks.Snippet snippet : mPlainSource)
            {
                if (snippet instanceof PlainTextWithTrackedLinks.URLSnippet)
                {
                    // The plain-text path expects a processor whenever URL snippets exist, unlike
                    // the HTML path which checks for null.
                    assert mURLProcessor != null;
                    PlainTextWithTrackedLinks.URLSnippet urlSnippet = ((PlainTextWithTrackedLinks.URLSnippet)snippet);
                    try
                    {
                        URLProcessingInfo br = new URLProcessingInfo(null, urlSnippet.getReplacement(), null, urlSnippet.mTracked, mTrackedLinkLocationType);
                        URLProcessingInfo br2 = mURLProcessor.getProcessedLink(br);
                        // The processor returns the same instance when nothing changes; only a new
                        // instance rewrites the snippet.
                        if (br2 != br)
                        {
                            urlSnippet.setReplacement(br2.getURLForRecipients());
                            // The aliased source URL is stored wrapped in double quotes.
                            urlSnippet.setURL("\"" + br2.getAliasedSourceURL() + "\"");
                        }
                        // Here tracked links are recorded even when the processor returned the
                        // same instance.
                        if (br2.isTracked())
                        {
                            trackedLinks.add(new ZLinkInfo(br2.getURLToRegisterForTracking(), br2.getAlias(), br2.getText(), mTrackedLinkLocationType, -1));
                        }
                    }
                    catch (InternalServerException e)
                    {
                        mInternalServerExceptionWhileProcessing = e;
                    }
                    catch (MessageForUserException e)
                    {
                        mMessageForUserExceptionWhileProcessing = e;
                    }
                    catch (DoNotProcessLinkException e)
                    {
                        // NOP
                    }
                }
            }
        }
        // The internal server error wins when both kinds were captured; no result is set in that
        // case.
        if (mInternalServerExceptionWhileProcessing != null)
        {
            throw mInternalServerExceptionWhileProcessing;
        }
        if (mMessageForUserExceptionWhileProcessing != null)
        {
            throw mMessageForUserExceptionWhileProcessing;
        }
        mResultInfo.setTrackedLinks(trackedLinks);
        return mResultInfo;
    }


    protected void processImageSrc(org.jsoup.nodes.Node node)
    {
        // default impl does nothing
    }


    protected void processLinkHref(org.jsoup.nodes.Node node, Vector<ZLinkInfo> trackedLinks)
    {
        // Without a processor the link stays untouched and is not recorded.
        if (mURLProcessor == null)
        {
            return;
        }
        String href = node.attr("href");
        if (!(Util.startsWithIgnoreCase(href, "https://") || Util.startsWithIgnoreCase(href, "http://") || Util.startsWithIgnoreCase(href, "mailto:") || Util.startsWithIgnoreCase(href, "tel:")))
        {
            // only http(s), mailto and tel links are processed
            return;
        }
        
        List<org.jsoup.nodes.Node> childs = node.childNodes();
        Iterator<org.jsoup.nodes.Node> i2 = childs.iterator();
        org.jsoup.nodes.Node child = i2.hasNext() ? i2.next() : null;
        // True when the link has two or more child nodes; zero or one child leaves it false.
        boolean hasOneElementsChild = child != null && i2.hasNext();
        
        i2 = childs.iterator();
        StringBuilder containedHTML = new StringBuilder();
        while (i2.hasNext())
        {
            containedHTML.append(i2.next().outerHtml()); // w/o preceding tag
        }
        // ".replaceAll("\\s+", " ")" handles potentially running newline characters on the text mode output of convertHTMLToText()
        String containedText = Util.createShortTextVersion(ContentTransformationUtil.convertHTMLToText(containedHTML.toString(), false, true).replaceAll("\\s+", " "), 80, 15);
        try
        {
            // Only data-mitevik-do-not-track="true" (exact and case-sensitive) marks a link as
            // untracked. Such links are still processed.
            URLProcessingInfo br = new URLProcessingInfo(node, href, containedText, !"true".equals(node.attr("data-mitevik-do-not-track")), mTrackedLinkLocationType);
            URLProcessingInfo br2 = mURLProcessor.getProcessedLink(br);
            // Links the processor leaves as the same instance keep their href and are not added to
            // trackedLinks.
            if (br2 != br) // not equal instances
            {
                node.attr("href", br2.getURLForRecipients());
                // data-mitevik-aliased-original-url always carries the alias. When getURLAndAlias
                // finds none in the aliased URL, the alias is added with getHrefURLWithAlias.
                if (Content.getURLAndAlias(br2.getAliasedSourceURL()) == null)
                {
                    node.attr("data-mitevik-aliased-original-url", Content.getHrefURLWithAlias(br2.getAliasedSourceURL(), br2.getAlias()));
                }
                else
                {
                    node.attr("data-mitevik-aliased-original-url", br2.getAliasedSourceURL());
                }
                // Only a single text child is replaced: <a>Buy</a> gets the new text, while
                // <a><b>Buy</b> now</a> keeps its markup.
                if (!hasOneElementsChild)
                {
                    // we can do a one-textnode replacement only
                    if (child instanceof TextNode && br2.getText() != null)
                    {
                        ((TextNode)child).text(br2.getText());
                    }
                }
                if (br2.isTracked())
                {
                    trackedLinks.add(new ZLinkInfo(br2.getURLToRegisterForTracking(), br2.getAlias(), br2.getText(), mTrackedLinkLocationType, -1));
                }
            }
        }
        catch (InternalServerException e)
        {
            mInternalServerExceptionWhileProcessing = e;
        }
        catch (MessageForUserException e)
        {
            mMessageForUserExceptionWhileProcessing = e;
        }
        catch (DoNotProcessLinkException e)
        {
            // NOP
        }
    }
    
    protected void addAdditionalChildren(org.jsoup.nodes.Element node, String nodeName)
    {
        // default impl does nothing
    }
    
    
    /**
     * Thrown from URLProcessor calls to leave a link or text node unchanged; every catch here
     * ignores it.
     */
    public static class DoNotProcessLinkException
            extends Exception
    {
        
    }
    
}
