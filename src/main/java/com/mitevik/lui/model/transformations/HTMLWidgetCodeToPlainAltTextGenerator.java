/*
 * Converts a jsoup DOM of widget HTML into plain alternative text as a NodeVisitor: head runs when
 * traversal enters a node and tail when it leaves it, and both turn elements into typed Snippets
 * that append collects in mSnippets. Headings, lists, paragraphs, links, images, videos, buttons
 * and banners become framed or bracketed text. Widget elements that carry a condition attribute
 * are wrapped in .BB, .ELSE and .EB directive lines. head and tail share a stack of list counters
 * that numbers and indents nested list items, and two internal attributes written onto link
 * elements carry facts from a link's children to the link's own tail. getResult then joins the
 * snippets and drops paragraph and heading markers that would produce redundant blank lines.
 */
package com.mitevik.lui.model.transformations;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;

import java.util.Base64;
import java.util.Stack;
import java.util.Vector;
import java.util.regex.Pattern;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeVisitor;

/**
 * One instance collects output for one traversal: nothing clears mSnippets or the list stack, so
 * visiting a second document with the same instance adds to the first result. The visitor also
 * writes internal attributes into the visited document, so the caller's DOM is changed by the
 * traversal.
 */
public
class HTMLWidgetCodeToPlainAltTextGenerator implements NodeVisitor {

    /**
     * Tags each snippet so getResult can recognise and collapse structural markers; RAW_TEXT and
     * BB_CONDITION_START snippets are always printed as they are.
     */
    private enum SectionType {

        HEADING_OPENING,
        HEADING_CLOSING,
        RAW_TEXT,
        PARAGRAPH_START,
        PARAGRAPH_END,

        BB_CONDITION_START, //for .BB condition
        BB_CONDITION_ELSE, //for .ELSE
        BB_CONDITION_END //for .EB
    }

    private static final
    String WIDGET_BUTTON = "widget-button";

    private static final
    String WIDGET_IMAGEBOX = "widget-imageBox";
    private static final
    String WIDGET_IMAGECONTENTBOX_IMAGE = "widget-imageContentBox-image";

    private static final
    String WIDGET_VIDEBOX = "widget-videoBox";
    private static final
    String WIDGET_VIDEOCONTENTBOX_VIDEO = "widget-videoContentBox-video";
    private static final
    String WIDGET_YOUTUBE = "youtube";

    /**
     * Printed before an element with the bottom-banner class and after one with the top-banner
     * class; the surrounding newlines put the rule on its own line.
     */
    private static final
    String BANNER_SEPARATOR = "\n+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+\n";

    /**
     * Same text as the banner separator; it is emitted when an hr element is left.
     */
    private static final
    String HR_SEPARATOR = "\n+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+\n";


    /**
     * Each heading prefix and suffix pair frames the heading text between two rules, with one to
     * four hash marks before the text; an h2 reading Title gives a newline, a dashed rule, a line
     * reading ## Title and a closing dashed rule.
     */
    private static final
    String HEADING1_PREFIX = "\n=================================================================\n# ";
    private static final
    String HEADING1_SUFFIX = "\n=================================================================\n";

    private static final
    String HEADING2_PREFIX = "\n-----------------------------------------------------------------\n## ";
    private static final
    String HEADING2_SUFFIX = "\n-----------------------------------------------------------------\n";

    private static final
    String HEADING3_PREFIX = "\n-----------------------------------------------------------------\n### ";
    private static final
    String HEADING3_SUFFIX = "\n-----------------------------------------------------------------\n";

    private static final
    String HEADING4_PREFIX = "\n-----------------------------------------------------------------\n#### ";
    private static final
    String HEADING4_SUFFIX = "\n-----------------------------------------------------------------\n";

    /**
     * An element whose class attribute contains this text, or that has an ancestor whose class
     * does, is left out of the output together with its whole subtree; the test is a substring
     * match on the whole class attribute.
     */
    public static final
    String NO_ALT_TEXT_CLASS = "mitevik-noPlainAltText";

    /**
     * The banner and heading classes below are matched the same way by substring, so any element
     * can act as a banner or a heading.
     */
    public static final
    String BOTTOM_BANNER_CLASS = "mitevik-plainBottomBanner";

    public static final
    String TOP_BANNER_CLASS = "mitevik-plainTopBanner";

    public static final
    String HEADING1_CLASS = "mitevik-plainHeading1";

    public static final
    String HEADING2_CLASS = "mitevik-plainHeading2";

    public static final
    String HEADING3_CLASS = "mitevik-plainHeading3";

    public static final
    String HEADING4_CLASS = "mitevik-plainHeading4";

    /**
     * Set on an a element when its text equals its href, so the link's tail prints the href
     * without the leading colon hint.
     */
    private static final
    String INTERNAL_HREF_SKIPPED_ATTRIBUTE = "mitevik:hrefTextSkipped";

    /**
     * Set on an a element from the title of an img inside it; the link's tail falls back to this
     * value when the link has no title of its own.
     */
    private static final
    String INTERNAL_LINK_DESCRIPTION_FROM_IMAGE_ATTRIBUTE = "mitevik:linkDescriptionFromImage";

    /**
     * One piece of output; getResult looks only at the types of neighbouring snippets to decide
     * whether a marker's text is printed.
     */
    private record Snippet(SectionType type, String text) {
    }

    /**
     * Output in emission order; only append adds to it.
     */
    private final Vector<Snippet> mSnippets = new Vector<>();
    /**
     * One entry per open ul or ol: -1 marks a bulleted list, and a positive value is the number
     * the next item of an ordered list gets. head pushes on entering a list, tail pops on leaving
     * it, and the stack size sets item indentation.
     */
    private final Stack<Integer> mCurrentListNumber = new Stack<>();

    /**
     * When true, images and videos that have both src and alt print only their alt text inline
     * instead of a captioned line with the source.
     */
    private boolean
        mReplaceImagesWithAltTextIfDefined;

    /**
     * Images and videos get the full captioned form with their source.
     */
    public HTMLWidgetCodeToPlainAltTextGenerator() {
        this(false);
    }

    public HTMLWidgetCodeToPlainAltTextGenerator(boolean replaceImagesWithAltTextIfDefined) {
        this.mReplaceImagesWithAltTextIfDefined = replaceImagesWithAltTextIfDefined;
    }

    /**
     * Called on entering a node, before its children. Emits the opening parts: the bottom banner
     * separator, the .BB line of a conditional widget, the text of text nodes, heading prefixes,
     * list bullets or numbers, and paragraph-start markers.
     */
    @Override
    public
    void head(Node node, int depth) {
        // The bottom banner check runs before the suppression check, so the separator is printed
        // even when the banner itself is excluded from the output.
        if (node.attr("class").contains(BOTTOM_BANNER_CLASS)) {
            this.append(
                    new Snippet(SectionType.RAW_TEXT, BANNER_SEPARATOR)
            );
        }

        // Suppressed nodes produce nothing more. tail applies the same test, so list pushes and
        // pops inside an excluded subtree are both skipped and the counter stack stays balanced.
        if (isNodeWithoutAltText(node)) {
            return;
        }

        String
                tagName = node.nodeName(),
                condition = node.attr("condition")
        ;


        // Only widget elements open a conditional block; text nodes are named #text and never
        // qualify.
        if (
                tagName.startsWith("widget-")
                && !condition.isEmpty())
        {
            // A wrapped condition has its markers stripped, the middle Base64-decoded into a
            // String with the platform default charset, and the result passed through
            // Util.decodeURLString; an unwrapped condition is used as written. Malformed Base64
            // makes the decoder throw IllegalArgumentException out of head.
            if (condition.startsWith("condition:::")
                    && condition.endsWith(":::condition"))
            {
                condition
                        = Util.decodeURLString(
                                new String(
                                    Base64.getDecoder().decode(
                                        condition
                                                .substring("condition:::".length(), condition.length() - ":::condition".length())
                                    )
                                )
                )
                ;
            }
            // For condition x>1 the snippet text is a newline followed by .BB {{*Calc x>1}}; tail
            // emits the matching .EB, or .ELSE for a widget-switchBox-content-true element.
            this.append(
                    new Snippet(SectionType.BB_CONDITION_START, "\n" + ".BB" + " {{*Calc " + condition + "}}")
            );
        }

        if (node instanceof TextNode textNode) {
            // Whitespace-only text nodes, such as the line breaks between tags in source HTML, add
            // nothing.
            if (!textNode.isBlank()) {
                String
                        nodeText = textNode.getWholeText(),
                        tempTrimmedNodeText,
                        trailingSpace,
                        leadingSpace
                ;

                {
                    // Only a literal space at either end is remembered and restored as one space
                    // after trimming; other whitespace is dropped. For two spaces, Hello and a
                    // newline, the result is one space followed by Hello.
                    boolean
                        _trailingSpace = nodeText.endsWith(" "),
                        _leadingSpace = nodeText.startsWith(" ")
                    ;

                    tempTrimmedNodeText = nodeText.trim();

                    trailingSpace = _trailingSpace ? " " : "";
                    leadingSpace = _leadingSpace ? " " : "";
                }

                // Text starting with a dot directive (.*, .BB, .ELSE or .EB, in any case) is
                // copied trimmed and without restored spaces, so directives written in the content
                // pass straight through.
                if (Pattern.matches("(?i)\\.(\\*|BB|ELSE|EB)(?s).*", (tempTrimmedNodeText))) {
                    this.append(
                            new Snippet(SectionType.RAW_TEXT, tempTrimmedNodeText)
                    );

                } else {

                    boolean
                            isChildHrefAsNode = false
                    ;

                    var parent = node.parentNode();

                    assert parent != null;

                    // When a link's text is its own href, ignoring case and surrounding
                    // whitespace, the text is not printed, because the link's tail prints the href
                    // anyway.
                    if ("a".equals(parent.nodeName())) {
                        isChildHrefAsNode = tempTrimmedNodeText.equalsIgnoreCase(
                                parent.attr("href").trim()
                        );
                    }

                    if (!isChildHrefAsNode) {
                        // parentIndex is the position of the parent among its own siblings; the
                        // check asks whether a non-blank text node comes right before the parent
                        // element.
                        int
                                parentIndex = parent.siblingIndex();


                        boolean
                                previousSiblingIsText = (parentIndex > 0) &&
                                (parent.siblingNodes().get(parentIndex - 1) instanceof TextNode previousSiblingTextNode)
                                        && !previousSiblingTextNode.isBlank();

                        // Inside a link that follows running text, the link text is printed
                        // trimmed and the link's tail adds the href in parentheses. For Visit <a
                        // href="p.html">site</a> the output is Visit site (<"p.html">).
                        if ("a".equals(parent.nodeName()) && previousSiblingIsText) {
                            this.append(
                                    new Snippet(SectionType.RAW_TEXT, tempTrimmedNodeText)
                            );
                        } else {
                            this.append(
                                    new Snippet(SectionType.RAW_TEXT, leadingSpace + tempTrimmedNodeText + trailingSpace)
                            );
                        }
                    } else {
                        // Link text repeats the href: skip it and mark the link so its href is rendered without a hint
                        parent.attr(INTERNAL_HREF_SKIPPED_ATTRIBUTE, "");
                    }
                }

            }
        } else {
            Snippet
                    headingStartSnippet;

            // Heading detection comes first, so an element with a heading class is treated as a
            // heading even if it is a p or li, and gets no paragraph marker or bullet.
            if ((headingStartSnippet = getSnippetForHeading(node, true)) != null) {
                this.append(
                        headingStartSnippet
                );
            } else if ("li".equals(tagName)) {

                // -1 stands for a bullet both when the innermost list is a ul and when no list is
                // open, so a stray li still gets a bullet.
                int
                        tempCurrentListNumber = mCurrentListNumber.isEmpty() ? -1 : mCurrentListNumber.peek();

                String
                        snippetToInsert
                ;

                if (tempCurrentListNumber < 0) {
                    snippetToInsert = " * ";
                } else {
                    // An ordered item takes the current number and advances the counter in place
                    // on top of the stack.
                    snippetToInsert = " " + tempCurrentListNumber + ". ";

                    mCurrentListNumber.pop();
                    mCurrentListNumber.push(tempCurrentListNumber + 1);
                }

                // Each nesting level beyond the first adds three spaces: an ol inside a ul has
                // stack [-1, 1], so its first item prints four spaces, 1, a dot and a space, and
                // the counter becomes 2.
                if (mCurrentListNumber.size() > 1) {
                    snippetToInsert = "   ".repeat(mCurrentListNumber.size() - 1) + snippetToInsert;
                }

                this.append(
                        new Snippet(SectionType.RAW_TEXT, snippetToInsert)
                );

            } else if ("ul".equals(tagName)) {
                // Lists open with a paragraph start and push their counter: ul pushes -1 so its
                // items get bullets, ol pushes 1.
                this.append(
                        new Snippet(SectionType.PARAGRAPH_START, "\n")
                );

                mCurrentListNumber.push(-1);
            } else if ("ol".equals(tagName)) {
                this.append(
                        new Snippet(SectionType.PARAGRAPH_START, "\n")
                );

                mCurrentListNumber.push(1);
            } else if (
                    WIDGET_BUTTON.equals(tagName)
                            || StringUtil.in(tagName,
                            "p",                            // Text
                            WIDGET_IMAGEBOX,                // Image via box
                            WIDGET_IMAGECONTENTBOX_IMAGE,   // Image via box
                            "h5",
                            "tr",                           // Table row
                            "ul",                           // Unordered list
                            "ol"                            // Ordered list
                    )
            ) {
                // Button, paragraph, image box, h5 and table row elements open a paragraph;
                // repeated or empty paragraph markers from nested elements are collapsed later by
                // getResult.
                this.append(
                        new Snippet(SectionType.PARAGRAPH_START, "\n")
                );
            } else {
                // No special processing for any other tag
            }

        }
    }


    /**
     * Walks from the node up through each ancestor and returns true as soon as a class attribute
     * contains the no-alt-text class; the root's missing parent ends the walk.
     */
    private static boolean isNodeWithoutAltText(Node node) {
        boolean
                result = node.attr("class").contains(NO_ALT_TEXT_CLASS)
        ;

        var tempNode = node.parentNode();

        while (!result && tempNode != null) {
            result = tempNode.attr("class").contains(NO_ALT_TEXT_CLASS);
            tempNode = tempNode.parentNode();
        }
        return result;
    }



    /**
     * Called on leaving a node, after all its children, so their output and any attributes they
     * set on this node are already in place. Emits the closing parts: heading suffixes, paragraph
     * ends, line breaks, media captions, link targets, the top banner separator and the .ELSE or
     * .EB directive lines.
     */
    @Override
    public
    void tail(@NotNull Node node, int depth) {

        if (isNodeWithoutAltText(node)) {
            return;
        }

        String
                tagName = node.nodeName()
        ;

        Snippet
                headingClosingSnippet;

        // Heading elements close with their suffix instead of a paragraph end, mirroring the
        // choice made in head.
        if ((headingClosingSnippet = this.getSnippetForHeading(node, false)) != null) {
            this.append(headingClosingSnippet);
        } else if (StringUtil.in(tagName, "ul", "ol")) {

            // Pop the counter of the list being closed, if any
            if (!mCurrentListNumber.isEmpty()) {
                mCurrentListNumber.pop();
            }

            this.append(
                    new Snippet(SectionType.PARAGRAPH_END, "\n")
            );
        } else if (StringUtil.in(tagName, "p", "h5", "tr", "li")) {
            // li ends are paragraph ends too; the ends of a last item and of its list form a run
            // that getResult collapses to one newline.
            this.append(
                    new Snippet(SectionType.PARAGRAPH_END, "\n")
            );
        } else if ("br".equals(tagName)) {
            // A br becomes a plain newline, not a paragraph marker, so getResult never merges it
            // away.
            this.append(
                    new Snippet(SectionType.RAW_TEXT, "\n")
            );
        } else if ("hr".equals(tagName)) {
            this.append(
                    new Snippet(SectionType.RAW_TEXT, HR_SEPARATOR)
            );
        } else if (WIDGET_IMAGEBOX.equals(tagName)
                || WIDGET_IMAGECONTENTBOX_IMAGE.equals(tagName))
        {
            String
                src = node.attr("src"),
                alt = node.attr("alt")
            ;

            // Images print nothing unless both src and alt are set. With the replace flag only the
            // alt text is printed inline, and data-mitevik-no-alt-text-link="true" suppresses all
            // output.
            if (!src.isEmpty()
                && !alt.isEmpty()
            ) {
                if (mReplaceImagesWithAltTextIfDefined) {
                    this.append(
                            new Snippet(SectionType.RAW_TEXT, alt)
                    );
                } else if (!"true".equals(node.attr("data-mitevik-no-alt-text-link"))) {
                    // With alt Logo and src a.png the caption is a paragraph holding Logo:
                    // <"a.png">.
                    this.append(
                            new Snippet(SectionType.PARAGRAPH_START, "\n")
                    );
                    this.append(
                            new Snippet(SectionType.RAW_TEXT, String.format("%s: <\"%s\">", alt, src))
                    );
                    this.append(
                            new Snippet(SectionType.PARAGRAPH_END, "\n")
                    );

                    String
                        link = node.attr("link")
                    ;

                    // The optional link goes on its own line after the caption: link p.html with
                    // title Home adds a line reading (Home: <"p.html">) with a leading space.
                    if (isHRefToRender(link)) {
                        String
                            title = node.attr("title")
                        ;

                        // Any data-mitevik-do-not-track attribute, whatever its value, leaves the
                        // URL unquoted: <x> instead of <"x">.
                        String
                            hrefTemplate = node.hasAttr("data-mitevik-do-not-track") ? "%s" : "\"%s\""
                        ;

                        if (!title.isEmpty()) {
                            this.append(
                                    new Snippet(SectionType.RAW_TEXT, String.format(" (%s: <" + hrefTemplate + ">)", title, link))
                            );
                        } else {
                            this.append(
                                    new Snippet(SectionType.RAW_TEXT, String.format(" (<" + hrefTemplate + ">)", link))
                            );
                        }

                        this.append(
                                new Snippet(SectionType.PARAGRAPH_END, "\n")
                        );
                    }
                }
            }

        } else if (WIDGET_VIDEBOX.equals(tagName)
                || WIDGET_VIDEOCONTENTBOX_VIDEO.equals(tagName)
                || WIDGET_YOUTUBE.equals(tagName)
        ) {
            // Video widgets use src as a video identifier inside a fixed short-link template: alt
            // Intro with src abc prints Intro, a colon, and that link in quotes inside angle
            // brackets.
            String
                    src = node.attr("src"),
                    alt = node.attr("alt")
            ;

            if (!src.isEmpty()
                    && !alt.isEmpty()
            ) {
                if (mReplaceImagesWithAltTextIfDefined) {
                    this.append(
                            new Snippet(SectionType.RAW_TEXT, alt)
                    );
                } else if (!"true".equals(node.attr("data-mitevik-no-alt-text-link"))) {
                    this.append(
                            new Snippet(SectionType.PARAGRAPH_START, "\n")
                    );
                    this.append(
                            new Snippet(SectionType.RAW_TEXT, alt + String.format(": <\"https://youtu.be/%s\">", src))
                    );
                    this.append(
                            new Snippet(SectionType.PARAGRAPH_END, "\n")
                    );
                }
            }
        } else if ("img".equals(tagName)) {
            // An img inside a link hands its title to the link; this works because jsoup calls the
            // img's tail before the link's tail. A title on the link itself still takes precedence
            // there.
            var parent = node.parentNode();
            assert parent != null;

            if (
                    "a".equals(parent.nodeName())
            ) {
                String
                    title = node.attr("title")
                    ;
                if (!title.isEmpty()) {
                    parent.attr(INTERNAL_LINK_DESCRIPTION_FROM_IMAGE_ATTRIBUTE, title);
                }
            }


            // The img caption follows the image widget rules but never prints a separate link
            // line; an enclosing a element prints its href in its own tail.
            String
                    src = node.attr("src"),
                    alt = node.attr("alt")
            ;

            if (!src.isEmpty()
                    && !alt.isEmpty()
            ) {
                if (mReplaceImagesWithAltTextIfDefined) {
                    this.append(
                            new Snippet(SectionType.RAW_TEXT, alt)
                    );
                } else if (!"true".equals(node.attr("data-mitevik-no-alt-text-link"))) {
                    this.append(
                            new Snippet(SectionType.PARAGRAPH_START, "\n")
                    );
                    this.append(
                            new Snippet(SectionType.RAW_TEXT, String.format("%s: <\"%s\">", alt, src))
                    );
                    this.append(
                            new Snippet(SectionType.PARAGRAPH_END, "\n")
                    );
                }
            }
        } else if ("a".equals(tagName)) {
            String
                href = node.attr("href")
            ;

            // Empty, tel:, mailto:, fragment-only and javascript: hrefs print nothing for the
            // link; its text has already been printed from its text nodes.
            if (isHRefToRender(href)) {

                // Here parentIndex is the link's own position, and the test asks whether non-blank
                // text comes right before the link.
                int
                        parentIndex = node.siblingIndex();


                boolean
                        previousSiblingIsText = (parentIndex > 0)
                        && (node.siblingNodes().get(parentIndex - 1) instanceof TextNode  previousSiblingTextNode)
                                && !previousSiblingTextNode.isBlank();

                String
                    title = node.attr("title")
                ;

                // Without its own title the link uses a title handed up by an img child, if there
                // is one.
                if (title.isEmpty()) {
                    title = node.attr(INTERNAL_LINK_DESCRIPTION_FROM_IMAGE_ATTRIBUTE);
                }

                String
                        hrefTemplate =
                            node.hasAttr("data-mitevik-do-not-track")
                            ? "%s"
                            : "\"%s\""
                ;

                // With a title, a standalone link prints Home: <"p.html">, and a link after
                // running text prints the same in parentheses with a leading space.
                if (!title.isEmpty()) {
                    if (!previousSiblingIsText)
                    {
                        this.append(
                                new Snippet(SectionType.RAW_TEXT, String.format("%s: <" + hrefTemplate + ">", title, href))
                        );
                    } else {
                        this.append(
                                new Snippet(SectionType.RAW_TEXT, String.format(" (%s: <" + hrefTemplate + ">)", title, href))
                        );
                    }
                } else {
                    // Empty description
                    if (
                            parentIndex == 0 ||
                            !previousSiblingIsText
                    ) {
                        // A standalone link without a title prints a colon and the href as a hint
                        // after its text; when the text was skipped for matching the href the
                        // colon is dropped, so <a href="p.html">p.html</a> prints only <"p.html">.
                        if (!node.hasAttr(INTERNAL_HREF_SKIPPED_ATTRIBUTE)) {
                            // Hint
                            this.append(
                                    new Snippet(SectionType.RAW_TEXT, String.format(": <" + hrefTemplate + ">", href))
                            );
                        } else {
                            // No hint needed
                            this.append(
                                    new Snippet(SectionType.RAW_TEXT, String.format("<" + hrefTemplate + ">", href))
                            );
                        }
                    } else {
                        // After running text the untitled href goes in parentheses with a leading
                        // space.
                        this.append(
                                new Snippet(SectionType.RAW_TEXT, String.format(" (<" + hrefTemplate + ">)", href))
                        );
                    }
                }

            }
        } else if (WIDGET_BUTTON.equals(tagName)) {

            String
                href = node.attr("href")
            ;

            // Buttons always end their paragraph, whether or not the href is printed, and the href
            // is always quoted here.
            if (isHRefToRender(href)) {
                this.append(
                        new Snippet(SectionType.RAW_TEXT, String.format(": <\"%s\">", href))
                );
            }

            this.append(
                    new Snippet(SectionType.PARAGRAPH_END, "\n")
            );
        }

        // The top banner separator follows the banner's content, since tail runs after its
        // children.
        if (node.attr("class").contains(TOP_BANNER_CLASS)) {
            this.append(
                    new Snippet(SectionType.RAW_TEXT, BANNER_SEPARATOR)
            );
        }

        // The true branch of a switch box ends with .ELSE and the switch box itself with .EB;
        // because of the else-if chain a switch box gets one .EB from here even if it also carries
        // a condition.
        if ("widget-switchBox-content-true".equals(tagName)) {
            this.append(
                    new Snippet(SectionType.BB_CONDITION_ELSE, ".ELSE" + "\n")
            );
        } else if ("widget-switchBox".equals(tagName)) {
            this.append(
                    new Snippet(SectionType.BB_CONDITION_END, ".EB" + "\n")
            );
        } else {
            String
                    condition = node.attr("condition")
            ;

            // Any other widget with a condition closes the block opened for it in head.
            if (tagName.startsWith("widget-") && !condition.isEmpty()) {
                this.append(
                        new Snippet(SectionType.BB_CONDITION_END, ".EB" + "\n")
                );
            }
        }
    }

    /**
     * Decides whether a link target is printed: null, empty, tel:, mailto:, fragment-only and
     * javascript: targets are not.
     */
    private boolean isHRefToRender(String href) {
        return !(
                href == null
                        || href.isEmpty()
                        || href.startsWith("tel:")
                        || href.startsWith("mailto:")
                        || href.startsWith("#")
                        || href.startsWith("javascript:")
        );
    }

    /**
     * Returns the heading prefix when opening, the suffix when closing, or null when the node is
     * not a heading. Levels are tested from 1 to 4, so an element matching several, such as an h3
     * with the heading-1 class, gets the lowest level.
     */
    private Snippet getSnippetForHeading(Node node, boolean tagOpening){
        Snippet result;
        String
                className = node.attr("class");

        // header1
        if("h1".equals(node.nodeName())
                || className.contains(HEADING1_CLASS)) {
            if (tagOpening) {
                result = new Snippet(
                        SectionType.HEADING_OPENING,
                        HEADING1_PREFIX
                );
            } else {
                result = new Snippet(
                        SectionType.HEADING_CLOSING,
                        HEADING1_SUFFIX
                );
            }
        }

        // header2
        else if("h2".equals(node.nodeName())
                || className.contains(HEADING2_CLASS)) {
            if (tagOpening) {
                result = new Snippet(
                        SectionType.HEADING_OPENING,
                        HEADING2_PREFIX
                );
            } else {
                result = new Snippet(
                        SectionType.HEADING_CLOSING,
                        HEADING2_SUFFIX
                );
            }
        }

        // header3
        else if("h3".equals(node.nodeName())
                || className.contains(HEADING3_CLASS)) {
            if (tagOpening) {
                result = new Snippet(
                        SectionType.HEADING_OPENING,
                        HEADING3_PREFIX
                );
            } else {
                result = new Snippet(
                        SectionType.HEADING_CLOSING,
                        HEADING3_SUFFIX
                );
            }
        }

        // header4
        else if("h4".equals(node.nodeName())
                || className.contains(HEADING4_CLASS)) {
            if (tagOpening) {
                result = new Snippet(
                        SectionType.HEADING_OPENING,
                        HEADING4_PREFIX
                );
            } else {
                result = new Snippet(
                        SectionType.HEADING_CLOSING,
                        HEADING4_SUFFIX
                );
            }
        }

        // do nothing
        else{
            return null;
        }

        return result;
    }

    /**
     * Adds a snippet, keeping directive lines apart and avoiding doubled spaces.
     */
    private void append(Snippet newSnippet) {
        // A .BB line directly after .ELSE or .EB gets an extra newline before it, and a newline
        // follows the .BB line unless it is the first snippet of the output.
        if (newSnippet.type == SectionType.BB_CONDITION_START) {
            if (!mSnippets.isEmpty()
                    && (mSnippets.lastElement().type == SectionType.BB_CONDITION_ELSE
                    || mSnippets.lastElement().type == SectionType.BB_CONDITION_END)
            ) {
                mSnippets.add(new Snippet(SectionType.RAW_TEXT, "\n"));
            }
            mSnippets.add(newSnippet);
            if (mSnippets.size() > 1) {
                mSnippets.add(new Snippet(SectionType.RAW_TEXT, "\n"));
            }
        } else if (!newSnippet.text.isEmpty()) {
            // Empty texts are dropped. A snippet that is exactly one space is dropped at the start
            // of the output or right after a snippet that is exactly a space or a newline, so
            // adjacent text nodes don't produce double spaces or lines that begin with a stray
            // space.
            if ((" ").equals(newSnippet.text) &&
                    (
                            mSnippets.isEmpty() || StringUtil.in(mSnippets.lastElement().text, " ", "\n")
                    )
            ) {
                return;
            }

            mSnippets.add( newSnippet);
        }
    }

    /**
     * Получение результата накопленного преобразования в виде огромной аккумулирующей строки
     */
    public
    StringBuilder getResult() {

        // Rebuilds the text from the snippets on every call without clearing them, so repeated
        // calls return the same text.
        StringBuilder
                rv = new StringBuilder()
        ;

        Snippet
                previous, current, next;

        // Each snippet is judged against its raw neighbours in the list, not against what was
        // actually printed.
        for (int i = 0; i < mSnippets.size(); ++i) {

            previous = i == 0 ? null : mSnippets.get(i - 1);
            current = mSnippets.get(i);
            next = i == mSnippets.size() - 1 ? null : mSnippets.get(i + 1);

            // Besides the two heading rules, a paragraph start or end is dropped when the next
            // snippet has the same type, so runs collapse to their last marker. A start directly
            // followed by an end is dropped, and so is an end directly after a start, and a
            // heading opening or closing followed by the same type is dropped. So <p></p> prints
            // nothing, and </li></ul> prints one newline.
            if (!((
                    // Skip PARAGRAPH_START or HEADING_OPENING right after HEADING_OPENING
                    (current.type == SectionType.PARAGRAPH_START || current.type == SectionType.HEADING_OPENING) &&
                            previous != null &&
                            previous.type == SectionType.HEADING_OPENING
            ) ||
                    (
                            // Skip PARAGRAPH_END right before HEADING_CLOSING
                            current.type == SectionType.PARAGRAPH_END &&
                                    next != null &&
                                    next.type == SectionType.HEADING_CLOSING
                    ) ||
                    (
                            (current.type == SectionType.PARAGRAPH_START || current.type == SectionType.PARAGRAPH_END) &&
                                    next != null &&
                                    next.type == current.type
                    ) ||
                    (
                            (current.type == SectionType.PARAGRAPH_START &&
                                    next != null &&
                                    next.type == SectionType.PARAGRAPH_END)
                    ) ||
                    (
                            current.type == SectionType.PARAGRAPH_END &&
                            previous != null &&
                            previous.type == SectionType.PARAGRAPH_START
                    ) ||
                    (
                            (current.type == SectionType.HEADING_OPENING || current.type == SectionType.HEADING_CLOSING) &&
                            next != null &&
                            next.type == current.type
                    )
            )) {
                // A .ELSE or .EB that is not the last snippet gets a newline before it so it
                // starts its own line; a final one is printed without it.
                if ((
                        current.type == SectionType.BB_CONDITION_ELSE || current.type == SectionType.BB_CONDITION_END
                )
                        && next != null
                ) {
                    rv.append('\n');
                }
                rv.append(current.text);
            }
        }

        return rv;
    }
}
