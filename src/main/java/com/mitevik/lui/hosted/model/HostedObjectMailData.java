/*
 * Builds and finishes the data for one notification mail of a list container. The constructors
 * load the production mail content of the given mail type: HTML page, subject, alternative text
 * and attachments. They also read the sender name, web fonts and owner scope from the container.
 * Subject, alternative text and HTML keep their placeholders until prepareForDelivery overwrites
 * them in place, so the content getters return template text until then. The static replacement
 * helpers do the work: getSubjectReplacementText fills subject placeholders from the value map,
 * while getBodyReplacementText resolves body placeholders, recurses into custom values and then
 * replaces simple system drop-ins delimited by {{ and }}.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.actions2.InvalidImageException;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.LayoutCustomization;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.ListContainerNotificationMailType;
import com.mitevik.lui.hosted.model.it030.NotificationMailContent;
import com.mitevik.lui.hosted.model.it030.PageLayout;
import com.mitevik.lui.hosted.subs.custom.CustomValuePlaceholderBase;
import com.mitevik.lui.hosted.subs.custom.v1.LogoURLPlaceholder;
import com.mitevik.lui.hosted.subs.custom.v2.CustomizableStyleSheet;
import com.mitevik.lui.hosted.subs.custom.v2.DefaultSpacingStyleSheetLinkPlaceholder;
import com.mitevik.lui.hosted.subs.custom.v2.NotificationMailColorsFontsLinkPlaceholder;
import com.mitevik.lui.hosted.subs.model.InvalidRecursiveReplacementException;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.ZXUnableToReplacePlaceholderException;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.PlaceholderReplacer;
import com.mitevik.lui.model.SimpleMailData;
import com.mitevik.lui.model.SysDropInReplacer;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.HTMLBinary;
import com.mitevik.lui.model.it019.HTMLPage;
import com.mitevik.lui.model.it019.HostedAttachment;
import com.mitevik.lui.model.it019.MailAttachment;
import com.mitevik.lui.model.sysdropin.SysDropInBaseSimple;
import com.mitevik.lui.model.v06.FontList;
import com.mitevik.lui.servlet.CSSInliner;
import com.mitevik.lui.servlet.HostedAttachmentServlet;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholderValues;

import java.util.Collection;
import java.util.TreeMap;
import java.util.Vector;

/**
 * This class wraps everything necessary to create and send a notification email.
 *
 * @param <L> is a sub-type of {@link LayoutCustomization}
 **/
public abstract class HostedObjectMailData<L extends LayoutCustomization<? extends PageLayout>> extends SimpleMailData
{
    public static final String COMPACT_CID_PREFIX = "Compact";

    /**
     * Selects which production mail content the constructor loads. It also limits which subject
     * placeholders count as merge keys during input validation, and it names the mail in the
     * replacer and the log line.
     */
    protected ListContainerNotificationMailType mMailType;

    /** The server context used for links in the mail. **/
    protected String mServerContext;

    /**
     * HTML part with its embedded binaries keyed by CID; null means the mail has no HTML. The HTML
     * getters below dereference it without a check, so callers must test isContentHTML first.
     */
    protected HTMLPage mHTMLPage;

    /** The {@link FontList} for the notification mails, taken from the list container's production customization. **/
    protected FontList mWebFonts;

    /** The {@link MailAttachment}s of this mail. **/
    public final Vector<MailAttachment> mAttachments;

    /** The {@link HostedAttachment}s of this mail. **/
    public final TreeMap<String, HostedAttachment> mHostedAttachments;

    /** See {@link ListContainer#getListContainerSeqNo}. **/
    private final String mListContainerSeqNo;

    /** The owner cache scope in encoded form. **/
    private final String mEncodedCacheScope;

    /** See {@link HostedObjectBase#getmOwner()}. **/
    private final CacheScope mHostedObjectOwnerScope;


    /**
     * Loads everything from the list container and the production customization; it does not check
     * whether subject, body or HTML were found, which the shorter constructor does afterwards.
     */
    protected HostedObjectMailData(
        ListContainer i_ListContainer,
        L i_LayoutCustomization,
        ListContainerNotificationMailType i_MailType,

        String i_ServerContext,

        String i_SenderAddress,
        String i_ReplyToAddress,
        String i_ReturnPathAddress
    )
    throws InternalServerException
    {
        // The mail charset is fixed to UTF-8 for every notification mail.
        super(i_SenderAddress, i_ReplyToAddress, i_ReturnPathAddress, "UTF-8");

        mMailType = i_MailType;

        mSenderName = i_ListContainer.getAdministrationMailFromName();
        // A missing administration sender name becomes an empty string, so mSenderName is never
        // null after construction.
        if (mSenderName == null) mSenderName = "";

        NotificationMailContent.ZFullMailContent fullMailContent = null;

        try
        {
            // Without a layout customization, null is passed as the mail content and
            // createFullContent decides what to use; the production customization version is
            // always used here.
            fullMailContent =
                NotificationMailContent.createFullContent(
                    (i_LayoutCustomization != null) ? i_LayoutCustomization.getMailContent(mMailType, CustomizationVersion.PRODUCTION) : null,
                    i_ListContainer,
                    i_ReplyToAddress,
                    i_ReturnPathAddress,
                    false
                )
            ;
        } catch (InvalidImageException ex)
        {
            // A bad image in the stored mail content is turned into an InternalServerException,
            // the only checked failure this constructor declares.
            throw new InternalServerException(ex);
        }

        // These three fields still contain unreplaced placeholders at this point; the alternative
        // text is kept in mBody.
        mHTMLPage = fullMailContent.mHTMLPage;
        mSubject = fullMailContent.mSubject;
        mBody = fullMailContent.mAlternativeText;

        mServerContext = i_ServerContext;

        // Web fonts come from the production customization, the same version as the mail content.
        mWebFonts = i_ListContainer.getNotificationMailsWebFonts(CustomizationVersion.PRODUCTION);

        // The attachment collections from the full content are taken by reference, not copied
        // here, and the getters below hand out these same objects.
        mAttachments = fullMailContent.mAttachments;
        mHostedAttachments = fullMailContent.mHostedAttachments;
        mListContainerSeqNo = i_ListContainer.getListContainerSeqNo();
        mHostedObjectOwnerScope = i_ListContainer.getmOwner();
        // The owner scope is encoded once here so getEncodedCacheScope needs no further work.
        mEncodedCacheScope = CacheScope.encodeCacheScope(mHostedObjectOwnerScope);
    }

    /**
     * Usual entry point: the server context comes from the container's subscriber pages, the
     * sender from getSenderAddress, and reply-to and return path are null. Objects built through
     * it always have subject, body and HTML.
     */
    protected HostedObjectMailData(
        ListContainer i_ListContainer,
        L i_LayoutCustomization,
        ListContainerNotificationMailType i_MailType
    )
    throws HostedObjectMailData.UndefinedMailContentException, InternalServerException
    {
        this(i_ListContainer, i_LayoutCustomization, i_MailType,

             HostedUtil.getSubscriberPagesServerContext(i_ListContainer),

             getSenderAddress(i_ListContainer),
             null,
             null
         )
        ;

        // Any missing part of the mail content rejects the whole mail, so an
        // UndefinedMailContentException means this type has no usable content.
        if ((mSubject == null) || (mBody == null) || (mHTMLPage == null)) throw new HostedObjectMailData.UndefinedMailContentException();
    }

    /**
     * Owner scope of the list container read at construction; may be null.
     */
    @Override @Nullable
    public CacheScope getmOwner()
    {
        return mHostedObjectOwnerScope;
    }

    @Override
    public Vector<MailAttachment> getContentMailAttachments()
    {
        return mAttachments;
    }

    @Override
    public TreeMap<String, HostedAttachment> getContentHostedAttachments()
    {
        return mHostedAttachments;
    }

    public ListContainerNotificationMailType getMailType()
    {
        return mMailType;
    }

    /**
     * Owner cache scope encoded at construction by CacheScope.encodeCacheScope.
     */
    public String  getEncodedCacheScope()
    {
        return mEncodedCacheScope;
    }

    public String getListContainerSeqNo()
    {
        return mListContainerSeqNo;
    }

    /**
     * Prepares this {@link SimpleMailData}'s text for delivery by replacing any standard placeholders and also placeholders found in the values in the given {@link NotificationMailPlaceholderValues}.<br>
     *
     * @param i_HostedObject is the {@link HostedObjectBase} that the notification mail refers to, be it a {@link ListContainer} or a {@link HostedListBase}.
     * @param i_ValuesMap maps {@link NotificationMailPlaceholderValues} for placeholder names to their replacement values.
     **/
    public void prepareForDelivery(
        HostedObjectBase i_HostedObject,
        NotificationMailPlaceholderValues i_ValuesMap
    )
    throws PageBlockContentResolverBase.PlaceholderReplacementException, PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException, PageBlockContentResolverBase.UnknownPlaceholderException
    {
        // Runs only with assertions enabled; otherwise missing values show up later as lookup
        // failures during replacement.
        assert i_ValuesMap.checkAllValuesSupplied();

        // For a list container, getListContainer returns the object itself, so the reference
        // comparison below tells a container from a list or group.
        ListContainer l_ListContainer = i_HostedObject.getListContainer();
        CustomizationId l_CustomizationID = null;

        // Only a non-container hosted object supplies a customization ID, and it must be a
        // HostedListBase or the cast fails; for a container the ID stays null.
        if (l_ListContainer != i_HostedObject) l_CustomizationID = ((HostedListBase)i_HostedObject).getCustomizationId();

        try
        {
            // The subject is replaced first, in productive mode, using only the value map; subject
            // values are never HTML-encoded.
            mSubject = getSubjectReplacementText(mSubject, mMailType, false, i_ValuesMap);

            // The default layout version of the list container is used
            DefaultLayoutVersion l_DefaultLayoutVersion = l_ListContainer.getDefaultLayoutVersion(false);

            // 1. for alternative text

            mBody =
                getBodyReplacementText(
                    mServerContext,
                    mBody,
                    false,
                    i_ValuesMap,
                    true,
                    l_DefaultLayoutVersion,
                    l_ListContainer,
                    l_CustomizationID
                )
            ;

            // Mails without HTML need only the subject and plain-text passes.
            if (mHTMLPage != null)
            {
                // 2. for HTML code
                try
                {
                    // The HTML pass replaces placeholders without plain-text mode, so values are
                    // HTML-encoded where the placeholder requires it. The result is then offered
                    // to the CSS inliner.
                    String l_HTML = mHTMLPage.getmHTMLCode();

                    // Inline style sheets if possible
                    l_HTML =
                        CSSInliner.getInlinedCodeIfPossible(
                        this,
                        new StringBuilder(
                            getBodyReplacementText(
                                mServerContext,
                                l_HTML,
                                false,
                                i_ValuesMap,
                                false,
                                l_DefaultLayoutVersion,
                                l_ListContainer,
                                l_CustomizationID
                            )
                        )
                    ).toString()
                    ;

                    StringBuilder l_HTMLBuilder = new StringBuilder(l_HTML);

                    // Download placeholder URLs are rewritten after inlining, on the final HTML,
                    // using this mail's data.
                    HostedAttachmentServlet.replaceDownloadPlaceholderUrlsWithDownloadUrls(l_HTMLBuilder, this);

                    l_HTML = l_HTMLBuilder.toString();

                    // Written only after inlining and URL rewriting both succeed. Until then
                    // mHTMLPage still holds the raw template, which the MessageForUserException
                    // handler below reads again and replaces without inlining.
                    mHTMLPage.setmHTMLCode(l_HTML);
                } catch (MessageForUserException ex)
                {
                    // Inlining failed, so use the replaced HTML code without inlining
                    mHTMLPage.setmHTMLCode(
                        getBodyReplacementText(
                            mServerContext,
                            mHTMLPage.getmHTMLCode(),
                            false,
                            i_ValuesMap,
                            false,
                            l_DefaultLayoutVersion,
                            l_ListContainer,
                            l_CustomizationID
                        )
                    );
                }
            }
        }
        catch (DropInElementCache.DropInReplacementException | InvalidRecursiveReplacementException ex)
        {
            // Drop-in and recursive replacement failures from any of the three passes surface as
            // one internal error.
            throw new InternalServerException("Error during system drop-in replacement in notification email", ex);
        }
    }

    @Override
    public boolean isContentHTML()
    {
        // True exactly when content with an HTML page was loaded; it decides whether the HTML
        // getters may be called.
        return mHTMLPage != null;
    }

    @Override
    public String getContentHTMLCode()
    {
        // Returns the prepared HTML after prepareForDelivery, otherwise the raw template.
        return mHTMLPage.getmHTMLCode();
    }

    @Override
    public HTMLBinary getContentHTMLBinary(
        String                  i_CID
    )
    {
        // Looks up an embedded binary of the HTML page by its CID.
        return mHTMLPage.getBinary(i_CID);
    }

    @Override
    public Collection<String> getContentBinaryCIDs()
    {
        // CIDs of all binaries embedded in the HTML page.
        return mHTMLPage.getBinaryCIDs();
    }

    @Override
    public String getContentAltText()
    {
        // Alternative text, replaced only after prepareForDelivery.
        return mBody;
    }

    /** @return the server context used for links in the mail. **/
    public String getServerContext()
    {
        return mServerContext;
    }

    /**
     * @return null always.
     **/
    @Override
    public TemplatePlaceholderValues getContentTemplatePlaceholderValues()
    {
        return null;
    }

    /**
     * @see com.mitevik.lui.model.SimpleMailData#appendLogMessagePart(StringBuilder)
     **/
    @Override
    public StringBuilder appendLogMessagePart(
        StringBuilder           io_Builder
    )
    {
        super.appendLogMessagePart(io_Builder);

        // The mail type is appended right after the base class part, with no separator added here.
        io_Builder.append(mMailType);

        return io_Builder;
    }

    /**
     * Function for the replacement text for the subject of a notification email of the specified type.
     *
     * @param i_Subject is the subject string with placeholders.
     * @param i_MailType indicates the notification email type (which determines which placeholders can be used).
     * @param i_ForInputValidation should be false in productive use. If true, the subject merge keys of the mail type are replaced by empty Strings to allow input validation of the mail's content.
     * @param i_ValuesMap maps {@link NotificationMailPlaceholderValues} for placeholder names to their replacement values.
     **/
    protected static String getSubjectReplacementText(
        String              i_Subject,
        ListContainerNotificationMailType i_MailType,
        boolean             i_ForInputValidation,
        final NotificationMailPlaceholderValues
                            i_ValuesMap
    )
    throws PageBlockContentResolverBase.PlaceholderReplacementException, PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException, PageBlockContentResolverBase.UnknownPlaceholderException, InvalidRecursiveReplacementException, DropInElementCache.DropInReplacementException
    {
        // Runs a PlaceholderReplacer over the subject, with a handler that maps each found
        // placeholder name to its text. In validation mode, only subject merge keys of the mail
        // type become empty strings. In productive mode, placeholders known to the value map get
        // their value unencoded, and every other name gets null.
        return
            (new PlaceholderReplacer(
                "notification mail " + i_MailType.toString(),
                new PlaceholderReplacer.OccurrenceHandler()
                {
                    @Override
                    public String getReplacement(
                        String  i_PlaceholderName,
                        String       i_CustomValueTag,
                        String             i_Value
                    )
                    throws InternalServerException
                    {
                        // Stays null for a name that matches no known placeholder, or that is not
                        // a subject merge key in validation mode.
                        String l_Replacement = null;

                        // The lookup result may be null for names that are not notification
                        // placeholders; it is compared by reference below.
                        NotificationMailPlaceholder l_Placeholder = NotificationMailPlaceholder.byName(i_PlaceholderName);

                        if (i_ForInputValidation)
                        {
                            // Subject merge keys of the mail type are replaced by empty Strings
                            NotificationMailMergeKey[] l_SubjectMergeKeys = i_MailType.getSubjectMergeKeys();

                            for (NotificationMailMergeKey l_MergeKey: l_SubjectMergeKeys)
                            {
                                // Matching merge key found, so the placeholder is blanked for
                                // validation.
                                if (l_MergeKey.mPlaceholder == l_Placeholder) return "";
                            }
                        }
                        else
                        {
                            // The loop goes through every known placeholder and keeps the value of
                            // the one equal to the looked-up placeholder.
                            for (NotificationMailPlaceholder l_Key: i_ValuesMap.getKnownPlaceholders())
                            {
                                try
                                {
                                    if (l_Key == l_Placeholder)
                                    {
                                        // The value is written as is; for example a stored value
                                        // "x < y" stays "x < y" in the subject.
                                        String l_ValueToWrite = i_ValuesMap.get(l_Placeholder);

                                        l_Replacement = l_ValueToWrite;
                                    }
                                } catch (NotificationMailPlaceholderValues.UnknownPlaceholderException ex)
                                {
                                    // Must not happen, but if it does anyway, we have a program inconsistency
                                    throw new InternalServerException("Unable to prepare notification e-mail", ex);
                                }
                            }
                        }

                        // In validation mode every name that reaches this point yields null.
                        return l_Replacement;
                    }
                }
            )).getReplacementText(i_Subject, i_ForInputValidation, null)
        ;
    }

    /**
     * Function for the replacement text for the body of a notification email.
     * Placeholders are replaced first, then simple system drop-ins.
     *
     * @param i_Body is the body text with placeholders.
     * @param i_ForInputValidation should be false in productive use. If true, known placeholders are replaced by empty Strings to allow input validation of the mail's content.
     * @param i_ValuesMap maps {@link NotificationMailPlaceholderValues} for placeholder names to their replacement values.
     * @param i_ForPlainTextMail must be true if the mail will be sent as plain text content; replacement values are then not HTML-encoded.
     * @param i_ContainerOrGroup is the {@link ListContainer} that contains the subscriber.
     * @see SysDropInReplacer#doReplacementsForPart
     **/
    public static String getBodyReplacementText(
        String                  i_SubscriberPagesServerContext,
        String                  i_Body,
        boolean                 i_ForInputValidation,
        final NotificationMailPlaceholderValues
                                i_ContentMergeValueMap,
        boolean                 i_ForPlainTextMail,
        final DefaultLayoutVersion
                                i_DefaultLayoutVersion,
        final ListContainer     i_ContainerOrGroup,
        final CustomizationId   i_RecordGroupID
    )
    throws PageBlockContentResolverBase.PlaceholderReplacementException, PageBlockContentResolverBase.InvalidPlaceholderException, InternalServerException, DropInElementCache.DropInReplacementException, PageBlockContentResolverBase.UnknownPlaceholderException, InvalidRecursiveReplacementException
    {
        // Final copies of the parameters that the anonymous handler below captures.
        final String l_SubscriberPagesServerContext = i_SubscriberPagesServerContext;
        final boolean l_ForPlainTextMail = i_ForPlainTextMail;
        final boolean l_ForInputValidation = i_ForInputValidation;

        // The handler answers each placeholder in one of three ways. In productive mode, a known
        // notification placeholder always returns a text. In validation mode, selected known
        // placeholders return an empty string. Everything else falls through to custom value
        // resolution, or to null if the name is not the custom value placeholder.
        String l_Result =
            (new PlaceholderReplacer(
                "notification mail",
                new PlaceholderReplacer.OccurrenceHandler()
                {
                    @Override
                    public String getReplacement(
                        String  i_PlaceholderName,
                        String       i_CustomValueTag /* for MFC INFO placeholders */,
                        String             i_PlaceholderArgsString /* for MFC INFO placeholders */
                    )
                    throws InternalServerException, ZXUnableToReplacePlaceholderException, PageBlockContentResolverBase.UnknownPlaceholderException, PageBlockContentResolverBase.InvalidPlaceholderException, DropInElementCache.DropInReplacementException, PageBlockContentResolverBase.PlaceholderReplacementException, InvalidRecursiveReplacementException
                    {
                        // Null when the name is not a notification placeholder, such as the custom
                        // value placeholder.
                        NotificationMailPlaceholder l_Placeholder = NotificationMailPlaceholder.byName(i_PlaceholderName);

                        if (!l_ForInputValidation)
                        {
                            // Unknown names skip straight to the custom value check below.
                            if (l_Placeholder != null)
                            {
                                try
                                {
                                    String l_ReplacementText;

                                    switch (l_Placeholder)
                                    {
                                        case CONFIRM_LINK:
                                            // Built from context, ID and sequence number. With
                                            // context "S", container sequence number "7" and
                                            // stored value v, the result is "S/confirm.do?id="
                                            // followed by the URL-encoded v, then "&c=7".
                                            l_ReplacementText = l_SubscriberPagesServerContext + "/confirm.do?id=" + Util.encodeURLString(i_ContentMergeValueMap.get(l_Placeholder)) + "&c=" + i_ContainerOrGroup.getmSeqNo();
                                            break;
                                        case DEFAULT_CSS:
                                            // CSS text is generated from the container's
                                            // production mail colors and base font, not from the
                                            // value map.
                                            l_ReplacementText = CustomizableStyleSheet.getCss(i_ContainerOrGroup.getNotificationMailsColors(CustomizationVersion.PRODUCTION), i_ContainerOrGroup.getNotificationMailsBaseFont(CustomizationVersion.PRODUCTION));
                                            break;
                                        case COLORS_FONTS_CSS_LINK:
                                            // Link URL to the colors and fonts style sheet of the
                                            // production customization, turned into a string.
                                            l_ReplacementText = NotificationMailColorsFontsLinkPlaceholder.getInstance(false).getLinkURL(i_ContainerOrGroup, true, CustomizationVersion.PRODUCTION, false).toString();
                                            break;
                                        case DEFAULT_SPACING_CSS_LINK:
                                            l_ReplacementText = DefaultSpacingStyleSheetLinkPlaceholder.getInstance(false).getLinkURL(i_ContainerOrGroup);
                                            break;
                                        case LOGO_URL:
                                            // The logo URL depends only on the container's owner
                                            // scope.
                                            l_ReplacementText = LogoURLPlaceholder.getInstance(false).getLogoURL(i_ContainerOrGroup.getmOwner());
                                            break;
                                        case LOGIN_LINK:
                                            // The stored value is appended to the server context
                                            // unencoded, so it is expected to be a path.
                                            l_ReplacementText = l_SubscriberPagesServerContext + i_ContentMergeValueMap.get(l_Placeholder);
                                            break;
                                        case LIST_OR_GROUP_NAME:
                                            // The display name comes from the container itself,
                                            // not from the value map.
                                            l_ReplacementText = i_ContainerOrGroup.getListOrGroupNameForDisplay();
                                            break;
                                        default:
                                            // All other placeholders take their text from the
                                            // value map; a placeholder the map does not know
                                            // throws, and the catch below turns that into an
                                            // internal error.
                                            l_ReplacementText = i_ContentMergeValueMap.get(l_Placeholder);
                                    }

                                    // HTML-encode the value unless the mail is plain text or the placeholder needs no encoding
                                    if (!l_ForPlainTextMail && l_Placeholder.mMustEncodeForHTML) l_ReplacementText = Util.encodeHTMLString(l_ReplacementText);

                                    // The text is returned even when null, for example when the
                                    // value map holds no value.
                                    return l_ReplacementText;
                                } catch (NotificationMailPlaceholderValues.UnknownPlaceholderException ex)
                                {
                                    // Must not happen, but if it does anyway, we have a program inconsistency
                                    throw new InternalServerException("Unable to prepare notification e-mail", ex);
                                }
                            }
                        }
                        else
                        {
                            // For input validation, known placeholders are replaced by empty Strings
                            if (i_ContentMergeValueMap.isKnownPlaceholder(l_Placeholder))
                            {
                                // During validation a known placeholder is blanked in three cases:
                                // when its argument string is not itself a placeholder name, or
                                // when it is LIST_OR_GROUP_NAME or SUBSCRIBER_ADDRESS. All other
                                // cases fall through to the custom value check.
                                if (
                                    (NotificationMailPlaceholder.byName(i_PlaceholderArgsString) == null) ||
                                    (l_Placeholder == NotificationMailPlaceholder.LIST_OR_GROUP_NAME) ||
                                    (l_Placeholder == NotificationMailPlaceholder.SUBSCRIBER_ADDRESS)
                                )
                                {
                                    // An empty string lets the validator accept the placeholder
                                    // without real data.
                                    return "";
                                }
                            }
                        }

                        // Custom value placeholders are resolved and their content replaced recursively
                        if (PageBlockContentResolverBase.InfoPlaceholder.CUSTOM_VALUE.getName().equals(i_PlaceholderName))
                        {
                            // For the custom value placeholder, the tag names the custom value. It
                            // is resolved for this layout version, plain-text mode, customization
                            // ID and container. Any other unanswered name returns null from the
                            // else branch.
                            String l_CustomValue = CustomValuePlaceholderBase.getCustomValueFromTag(
                                i_CustomValueTag,
                                i_DefaultLayoutVersion,
                                l_ForPlainTextMail,
                                i_RecordGroupID,
                                i_ContainerOrGroup,
                                null
                            );

                            // The custom value may itself contain placeholders and drop-ins, so it
                            // passes through this whole method again with the same settings before
                            // it replaces the placeholder.
                            return
                                HostedObjectMailData.getBodyReplacementText(
                                    l_SubscriberPagesServerContext,
                                    l_CustomValue,
                                    l_ForInputValidation,
                                    i_ContentMergeValueMap,
                                    l_ForPlainTextMail,
                                    i_DefaultLayoutVersion,
                                    i_ContainerOrGroup,
                                    i_RecordGroupID
                                    )
                            ;
                        }
                        else return null;
                    }
                }
            )).getReplacementText(i_Body, i_ForInputValidation, null)
        ;

        // Drop-ins run after placeholder replacement, so {{...}} text inside replacement values or
        // custom values is also replaced.
        StringBuilder l_BodyBuilder = new StringBuilder(l_Result);

        // Replace simple system drop-ins
        SysDropInBaseSimple.replaceSimpleSystemDropIns(
            l_BodyBuilder,
            "{{",
            "}}",
            null,
            i_ContainerOrGroup.getmOwner(),
            null,
            SysDropInBaseSimple.LAYOUT_CUSTOMIZATION,
            "dropIns/dropInReplacement.err.replacement.edit",
            i_ForPlainTextMail ? SysDropInReplacer.ContentPart.ALT_TEXT : SysDropInReplacer.ContentPart.MAIN_BODY,
            true
        );

        // Fully replaced body: placeholders first, then simple system drop-ins.
        return l_BodyBuilder.toString();
    }

    @Override @Nullable
    public FontList getContentWebFonts()
    {
        // Production web fonts of the container; may be null.
        return mWebFonts;
    }

    protected static String getSenderAddress(ListContainer i_ListContainer) {
        // A missing administration sender address becomes an empty string, never null.
        String l_From = i_ListContainer.getAdministrationMailFromAddress();

        if (l_From == null) l_From = "";

        return l_From;
    }

    /**
     * Signals that the mail type has no subject, alternative text or HTML page in the loaded
     * content.
     */
    public static class UndefinedMailContentException
    extends Exception
    {
    }
}
