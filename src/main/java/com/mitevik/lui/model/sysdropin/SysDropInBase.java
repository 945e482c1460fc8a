/*
 * Turns the text of a system drop-in into an object that later produces its value, and checks such
 * text without building anything. parseSystemDropInText resolves the name to a SysDropIn, applies
 * the caller's filter, and hands off to one private factory per kind. Most factories return null
 * when no mail job properties are given. Otherwise they choose among a list info provider, a
 * listserv list, a hosted list and a dataset, in an order each factory fixes, and turn failed
 * store lookups into user-facing messages. validateSystemDropInSyntax reuses five of those
 * factories for syntax checks only. Static helpers find and replace drop-ins in content by regex,
 * and the nested Parser tokenizes the multi-select syntax.
 */
package com.mitevik.lui.model.sysdropin;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.parser.CalculateException;
import com.mitevik.lib.parser.ParseException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.CustomDesignUtil;
import com.mitevik.lui.form.TestSendFormWrapper;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.SecondaryColumnReferenceType;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.hosted.subs.custom.CustomValuePlaceholderBase;
import com.mitevik.lui.model.DropInElementCache.DropInError;
import com.mitevik.lui.model.DropInElementCache.DropInErrorsException;
import com.mitevik.lui.model.DropInReplacer.DropInNotEmptyChecker;
import com.mitevik.lui.model.ListservListInfo;
import com.mitevik.lui.model.ScopeLevelListservConnector;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.ContactData;
import com.mitevik.lui.model.it019.ContactField;
import com.mitevik.lui.model.it019.Content;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;
import com.mitevik.lui.model.it019.HTMLPage;
import com.mitevik.lui.model.it019.MailJobPropertiesForDropInValidation;
import com.mitevik.lui.model.social.it034.SocialMediaSharingApplicationSettings;
import com.mitevik.lui.model.v06.CustomColorsList;
import com.mitevik.lui.model.v06.UnsubscribeLink;
import com.mitevik.lui.model.v06.UnsubscribeLinks;
import com.mitevik.lui.parser.LUIFormulaTree;
import com.mitevik.lui.parser.MergeFieldAwareFormulaParser;
import com.mitevik.lui.parser.MergeFieldSyntaxAwareFormulaParser;
import com.mitevik.lui.recipients.model.it019.HeaderUsageType;
import com.mitevik.lui.servlet.LandingPageServlet;
import com.mitevik.lui.servlet.ViewInBrowserServlet;

import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * system drop in, built based on SysDropIn object but contain addition properties, as link to hosted list, opening and etc.
 */
public abstract class SysDropInBase
{
    /** prefix for all system drop-in*/
    public static final String SYSTEM_DROP_IN_PREFIX = "*";

    /**
     * Name prefix of the per-application share-URL form: the social media drop-in name followed by
     * ShareURLFor, then the application's unique ID. parseSystemDropInText and
     * containsShareUrlForSocialMediaSystemDropIn both match against it.
     */
    public static final String SYSTEM_DROP_IN_NAME_PREFIX_SOCIAL_MEDIA_SHARE_URL = SysDropIn.SOCIAL_MEDIA.mName +
            "ShareURLFor";

    public static final int MAX_DROP_IN_RESULT_LEN = 900;

    public static final String OWNER_GROUP_NAME_IN_PATTERN = "owner";
    public static final String CONTAINER_GROUP_NAME_IN_PATTERN = "container";

    /**
     * load ZXInfo specific drop-in
     */
    @Nullable
    public static SysDropInBase parseSystemDropInText(
        @NotNull final String origText,
        @NotNull final String text,
        @Nullable final MailJobPropertiesForDropInValidation mailJobProps,
        @Nullable DropInNotEmptyChecker inNotEmptyChecker,
        @NotNull CacheScope scope,
        @NotNull SysDropIn.SysDropInFilter filter)
            throws DropInErrorsException, ZXObjectStoreException, MessageForUserException, InternalServerException
    {
        // The method takes two texts. origText reaches only the multi-select and calculate
        // factories, where it is used in error reports. text drives name parsing and is what every
        // other factory sees.
        final SysDropIn sysDropIn = SysDropIn.parseFromText(text);

        // A name that resolves to no known kind is always rejected, and the message shows only its
        // first word.
        if (sysDropIn == null)
        {
            throw createExceptionForInvalidDropIn(text, true);
        }

        // A kind the filter bars either fails with the invalid-name error or is skipped with a
        // null result, depending on the filter's mErrorIfNotAllowed flag.
        if (!filter.isAllowed(sysDropIn))
        {
            if (filter.mErrorIfNotAllowed)
            {
                throw createExceptionForInvalidDropIn(text, true);
            }
            return null;
        }
        // When the filter bars the special share-URL form, matching text is still skipped instead
        // of rejected in one case: the filter does not ask for errors and the text names an
        // enabled application of this scope. Any other text with the share-URL prefix is rejected,
        // and its whole text appears in the message, not just the first word.
        if (!filter.mIsSpecialSocialMediaAllowed)
        {
            if (text.startsWith(SYSTEM_DROP_IN_NAME_PREFIX_SOCIAL_MEDIA_SHARE_URL))
            {
                if (!filter.mErrorIfNotAllowed)
                {
                    // Example: for the prefix followed by abc, this yields abc. That value must
                    // equal an application's unique ID exactly, since String.equals is
                    // case-sensitive.
                    String appUniqueIDToShare = text.substring(SYSTEM_DROP_IN_NAME_PREFIX_SOCIAL_MEDIA_SHARE_URL.length());
                    // The application list is read from the social media settings cache for the
                    // given scope on every such call.
                    for (SocialMediaSharingApplicationSettings appSettings : LUIMain.getSocialMediaSettingsCache().getEntry(scope).getApplicationSettings())
                    {
                        // Applications disabled for this drop-in never count as a match, so their
                        // share-URL text falls through to the error below.
                        if (!appSettings.isDisabledForSocialMediaShareURLSysDropIn())
                        {
                            if (appSettings.getUniqueID().equals(appUniqueIDToShare))
                            {
                                return null;
                            }
                        }
                    }
                }
                throw createExceptionForInvalidDropIn(text, false);
            }
        }        
        // Stays null for any SysDropIn value that has no case in the switch, so such kinds produce
        // no drop-in.
        SysDropInBase sdi = null;
        switch (sysDropIn)
        {
            case FROM_ADDRESS:
                // The address factories only need the job to exist; they read nothing from the
                // text.
                sdi = createFromAddressSystemDropIn(mailJobProps);
                break;
            case REPLY_TO_ADDRESS:
                sdi = createReplyToAddressSystemDropIn(mailJobProps);
                break;
            case VIEW_IN_BROWSER_URL:
                // View-in-browser also scans the job's whole content and can throw, so it may fail
                // even when its own text is well formed.
                sdi = createViewInBrowserSystemDropIn(text, mailJobProps);
                break;
            case SOCIAL_MEDIA:
                sdi = createSocialMediaSystemDropIn(text, mailJobProps);
                break;
            case FORWARD_TO_FRIEND_URL:
                sdi = createForwardToFriendURLSystemDropIn(text, mailJobProps);
                break;
            case FORWARD_TO_FRIEND_DATA:
                sdi = createForwardToFriendDataSystemDropIn(mailJobProps);
                break;
            case SUBSCRIBER_SEQ_NO:
                sdi = createSubscriberSeqNoSystemDropIn(mailJobProps);
                break;
            case LIST_NAME:
                sdi = createListNameSystemDropIn(text, mailJobProps);
                break;
            case LIST_DESCRIPTION:
                sdi = createListDescriptionSystemDropIn(text, mailJobProps);
                break;
            case UNSUBSCRIBE_URL:
                // The drop-in text path of the unsubscribe factory; a non-null text makes the
                // recipient lookup strict.
                sdi = createUnsubscribeURLSystemDropIn(text, mailJobProps);
                break;
            case CUSTOM_VALUE:
                sdi = createCustomValueSystemDropIn(text, mailJobProps);
                break;
            case LANDING_PAGE_PARAMS_HASH:
                sdi = createLandingPageParamsHashSystemDropIn(text, mailJobProps);
                break;
            case SUBSCRIBER_WEBSITE_URL:
                sdi = createWebsiteURLSystemDropIn(text, mailJobProps);
                break;
            case LOGIN_URL:
                // LOGIN_URL shares the subscriber website factory, so it gets the same object
                // type. An error raised for it names SUBSCRIBER_WEBSITE_URL.
                sdi = createWebsiteURLSystemDropIn(text, mailJobProps);
                break;
            case SUBSCRIBE_URL:
                sdi = createSubscribeURLSystemDropIn(text, mailJobProps);
                break;
            case HAS_CONTENT:
                // The caller's checker is passed through unchanged and may be null.
                sdi = createHasContentSystemDropIn(text, inNotEmptyChecker);
                break;
            case JOB_ID:
                sdi = createJobIDSystemDropIn(mailJobProps);
                break;
            case MULTI_SELECT:
                // The multi-select factory parses text and uses origText for the error reports it
                // raises.
                sdi = createMultiColumnSystemDropIn(origText, text, mailJobProps);
                break;
            case MY_NAME:
            case MY_ADDRESS:
            case MY_EMAIL:
            case MY_LEGAL:
            // The five personal kinds share one factory. It maps the kind to a contact field and
            // reads this scope's cached contact data, so these kinds need no mail job properties.
            case MY_PHONE:
                //Personal drop-ins
                sdi = createPersonalizedDataSystemDropIn(sysDropIn, LUIMain.getContactDataCache().getEntry(scope));
                break;
            case PROFILE_EDIT_PAGE_URL:
                sdi = createProfileEditPageURLSystemDropIn(text, mailJobProps);
                break;
            case MY_COLOR:
                // Custom colors are loaded for the scope on every call; no copy is kept here.
                sdi = createPersonalizedColorSystemDropIn(text, CustomDesignUtil.loadCustomColors(scope));
                break;
            case MY_WEBSITE_URL:
                sdi = createPersonalizedWebsiteUrlSystemDropIn(text, LUIMain.getContactDataCache().getEntry(scope));
                break;
            case CALCULATE:
                // Without mail job properties this only checks the formula's syntax and returns
                // null.
                sdi = createCalculateSystemDropIn(origText, text, mailJobProps, inNotEmptyChecker, scope);
                break;
        }

        return sdi;
    }

    /**
     * Checks only the five kinds whose factories can report syntax errors; every other kind passes
     * unchecked. Text that names no known kind returns silently here, whereas
     * parseSystemDropInText throws for it. The factory results are discarded; only a thrown
     * DropInErrorsException matters.
     */
    public static void validateSystemDropInSyntax(@NotNull String origText, @NotNull String text, @NotNull MailJobPropertiesForDropInValidation jobProps, @NotNull CacheScope scope) throws DropInErrorsException
    {
        SysDropIn sysDropIn = SysDropIn.parseFromText(text);
        if (sysDropIn == null)
        {
            return;
        }
        try
        {
            switch (sysDropIn)
            {
                case PROFILE_EDIT_PAGE_URL:
                    createProfileEditPageURLSystemDropIn(text, jobProps);
                    break;
                case MY_COLOR:
                    createPersonalizedColorSystemDropIn(text, CustomDesignUtil.loadCustomColors(scope));
                    break;
                case CALCULATE:
                    // The checker given here accepts every value, so validation never depends on
                    // actual content.
                    createCalculateSystemDropIn(origText, text, jobProps, s -> true, scope);
                    break;
                case HAS_CONTENT:
                    // No checker is passed, so the has-content drop-in is built with null.
                    createHasContentSystemDropIn(text, null);
                    break;
                case MULTI_SELECT:
                    createMultiColumnSystemDropIn(origText, text, jobProps);
                    break;
                default:
                        // Ignore possible syntax errors if we cannot validate them  
                    break;
            }
        }
        catch (ZXObjectStoreException | MessageForUserException | InternalServerException ex)
        {
            // The factories reached here declare these checked exceptions, but during validation
            // they are treated as impossible. Any that does occur is escalated as an Error instead
            // of being reported as a drop-in problem.
            throw new Error("Should not happen here", ex);
        }
    }

    /**
     * Builds the invalid-name error. The full text is always the first argument, while the name
     * shown to the user is HTML-encoded. When keepOnlyFirstWord is set, that name is cut at the
     * first space. Example: "*Abc def" becomes "*Abc"; without the flag the whole string is kept.
     */
    protected static DropInErrorsException createExceptionForInvalidDropIn(String dropInText, boolean keepOnlyFirstWord)
    {
        String usedStr;
        if (keepOnlyFirstWord)
        {
            // Only a plain space counts as the word end here, not tabs or other whitespace.
            int firstSpaceIndex = dropInText.indexOf(' ');
            if (firstSpaceIndex == -1)
            {
                usedStr = dropInText;
            }
            else
            {
                usedStr = dropInText.substring(0, firstSpaceIndex);
            }
        }
        else
        {
            usedStr = dropInText;
        }
        return new DropInErrorsException(dropInText, DropInError.INVALID_SYSTEM_NAME, Util.encodeHTMLString(usedStr));
    }
    
    /**
     * Built only when job properties exist; without them the caller gets null.
     */
    private static SysDropInBaseSimple createFromAddressSystemDropIn(
            MailJobPropertiesForDropInValidation mailJobProps)
    {
        if (mailJobProps == null)
        {
            return null;
        }
        
        return new SysDropInFromAddress(mailJobProps);
    }

    private static SysDropInBaseSimple createReplyToAddressSystemDropIn(
            MailJobPropertiesForDropInValidation mailJobProps)
    {
        if (mailJobProps == null)
        {
            return null;
        }
        
        return new SysDropInReplyToAddress(mailJobProps);
    }

    /**
     * A kind with no matching contact field is reported as an invalid name. The message uses the
     * kind's own mName rather than the user's text.
     */
    private static SysDropInBaseSimple createPersonalizedDataSystemDropIn(
            final SysDropIn sysDropIn, ContactData data) throws DropInErrorsException
    {
        final ContactField fieldToAdd = ContactField.getByDropIn(sysDropIn);
        if (fieldToAdd == null)
        {
            throw createExceptionForInvalidDropIn(sysDropIn.mName, true);
        }
        
        return new SysDropInMyContactData(fieldToAdd, data);
    }

    private static SysDropInBaseSimple createPersonalizedWebsiteUrlSystemDropIn(
            final String text, ContactData data)
    {
    	// The text after the index reported by Util.indexOfWhitespace becomes the website
    	// argument, without trimming. When that index is -1, the argument stays null.
    	int indexOfSpaceSymbol = Util.indexOfWhitespace(text);
    	String website = null;
    	if (indexOfSpaceSymbol > -1)
    	{
    		website = text.substring(indexOfSpaceSymbol + 1);
    	}
        
        return new SysDropInMyWebsiteURLData(data, website);
    }
    
    /**
     * The factory declares DropInErrorsException, which can only come from the SysDropInMyColor
     * constructor. validateSystemDropInSyntax therefore relies on that constructor to reject a bad
     * color argument.
     */
    private static SysDropInBaseSimple createPersonalizedColorSystemDropIn(
            final String text, CustomColorsList customColors) throws DropInErrorsException
    {
        return new SysDropInMyColor(text, customColors);
    }

    private static SysDropInBaseSimple createProfileEditPageURLSystemDropIn(
        final String text, final MailJobPropertiesForDropInValidation mailJobProps)
            throws InternalServerException, DropInErrorsException, MessageForUserException, ZXObjectStoreException
    {
        if (mailJobProps == null)
        {
            return null;
        }
        try
        {
            // The page URL is everything after the drop-in name, trimmed. This assumes text begins
            // with that name, since only its length is cut off.
            final String profileEditPageURL = text.substring(SysDropIn.PROFILE_EDIT_PAGE_URL.mName.length()).trim();
            // A hosted list takes priority, and a dataset is consulted only when there is none.
            // Having neither is a drop-in error that shows the name and the URL.
            final HostedListBase recipientsHostedList = mailJobProps.getRecipientsHostedList();
            if (recipientsHostedList == null)
            {
                final ListContainer recipientsDataset = mailJobProps.getRecipientsDataset();
                if (recipientsDataset == null)
                {
                    throw new DropInErrorsException(text, DropInError.RECIPIENTS_NEITHER_HOSTED_LIST_NOR_DATASET_MEMBERS, SysDropIn.PROFILE_EDIT_PAGE_URL.mName + " " + profileEditPageURL);
                }
                return new SysDropInEditProfileExternallyURL(recipientsDataset, profileEditPageURL, text);
            }
            return new SysDropInEditProfileExternallyURL(recipientsHostedList, profileEditPageURL, text);
        }
        catch (final HostedListBase.ListNotFoundException e)
        {
            // Store lookups that find no list or dataset are turned into user messages identified
            // by resource keys, not into drop-in errors. The factories below follow the same
            // pattern.
            throw new MessageForUserException("app.err.sendExceptionHostedRecipientListNotFound");
        }
        catch (final ListContainer.DatasetNotFoundException e)
        {
            throw new MessageForUserException("app.err.sendExceptionDatasetNotFound");
        }
    }

    private static SysDropInBase createLandingPageParamsHashSystemDropIn(
        final String text, final MailJobPropertiesForDropInValidation mailJobProps) throws InternalServerException
    {
        if (mailJobProps == null)
        {
            return null;
        }
        try
        {
            // Example: the name followed by " 42 " yields 42 after trimming. An empty or
            // non-numeric argument fails parseInt and is reported as an internal error, not as a
            // drop-in error.
            final String landingPageIDAsString = text.substring(SysDropIn.LANDING_PAGE_PARAMS_HASH.mName.length()).trim();
            final int landingPageID = Integer.parseInt(landingPageIDAsString);
            return new SysDropInLandingPageParamsHash(landingPageID, mailJobProps);
        }
        catch (final NumberFormatException e)
        {
            throw new InternalServerException("Error parsing landing page ID from: " + text);
        }
    }

    @Deprecated
    private static SysDropInRecipientSpecific createHasContentSystemDropIn(
            @NotNull final String text, @Nullable final DropInNotEmptyChecker inNotEmptyChecker)
            throws DropInErrorsException
    {
        // The checker may be null, as it is during syntax validation.
        return new SysDropInHasContent(text, inNotEmptyChecker);
    }

    private static SysDropInBaseSimple createViewInBrowserSystemDropIn(
        final String text, final MailJobPropertiesForDropInValidation mailJobProps) throws DropInErrorsException
    {
        if (mailJobProps == null)
        {
            return null;
        }
        // The whole mail content is scanned, not just this drop-in. A view-in-browser link is
        // rejected if the content uses merge functions beyond the allowed ones or unsupported
        // conditional blocks.
        final String mailSourceToVerify = getMailSourceToVerify(mailJobProps);
        verifySourceIsCompatible(text, mailSourceToVerify, mailJobProps.getContentDropInOpeningTag(), mailJobProps.getContentDropInClosingTag(), DropInError.VIB_NOT_MIXABLE_WITH_MERGE_FUNCTIONS, DropInError.VIB_NOT_MIXABLE_WITH_CONDITIONAL_BLOCKS);
        return new SysDropInViewInBrowserURL(mailJobProps);
    }

    private static SysDropInBase createCalculateSystemDropIn(
            @NotNull String origText,
            @NotNull String text,
            @Nullable MailJobPropertiesForDropInValidation mailJobProps,
            @Nullable DropInNotEmptyChecker inNotEmptyChecker,
            @NotNull CacheScope scope
    ) throws DropInErrorsException, InternalServerException
    {
        try
        {
            // The formula is the trimmed text after the CALCULATE name, so a name followed only by
            // whitespace counts as a missing attribute.
            final String formula = text.substring(SysDropIn.CALCULATE.mName.length()).trim();
            if(formula.isEmpty())
            {
                throw new DropInErrorsException(text, DropInError.MISSING_REQUIRED_ATTRIBUTES, SysDropIn.CALCULATE.mName);
            }
            if(mailJobProps != null)
            {
                // Parsing against the recipients' columns resolves merge fields. A formula that
                // refers to none of them comes out constant.
                LUIFormulaTree parsedFormula = getLUIFormulaTree(mailJobProps, scope, formula, inNotEmptyChecker);
                // A constant result is evaluated once for all recipients, while a non-constant one
                // keeps the formula text so it can be evaluated again per recipient.
                if (parsedFormula.ismConstant())
                {
                    //since calculate formula is constant then we don't need
                    //every time recalculate value for each recipients
                    return new SysDropInCalculateSimple(parsedFormula);
                }
                else
                {
                    //since calculate formula is not constant then we need
                    //every time recalculate value for each recipients
                    return new SysDropInCalculateMergeFieldAware(formula, parsedFormula);
                }
            }
            else
            {
                //simple validate syntax
                MergeFieldSyntaxAwareFormulaParser parser = new MergeFieldSyntaxAwareFormulaParser();
                // With no job there are no columns to resolve against, so only syntax is checked
                // and the parser's result is dropped.
                parser.parse(formula);
                return null;
            }
        }
        catch (ParseException ex)
        {
            // The handlers turn parser and calculation errors into drop-in errors that carry both
            // texts. The cast relies on handleError returning a DropInErrorsException.
            throw (DropInErrorsException) new ParseErrorHandlerDuringDropInCreation(origText, text).handleError(ex);
        }
        catch (CalculateException ex)
        {
            throw (DropInErrorsException) new CalculateErrorHandlerDuringDropInCreation(origText, text).handleError(ex);
        }
        catch (HostedListBase.ListNotFoundException | ListContainer.DatasetNotFoundException ex)
        {
            // In this factory a missing hosted list or dataset becomes a drop-in error naming the
            // text, unlike the factories that raise user messages for it.
            throw new DropInErrorsException(text, DropInError.HOSTED_LIST_NOT_FOUND, text);
        }
        catch (ZXObjectStoreException ex)
        {
            // Store failures are wrapped as internal errors, keeping the cause.
            throw new InternalServerException("Unable to create system drop-in", ex);
        }
    }
    
    /**
     * Chooses the column source and the parser configuration for a formula. Columns come from the
     * hosted list, joined by HostedUtil, if there is one; otherwise from the dataset; otherwise
     * there are none. The three parse branches then depend on whether columns exist and whether
     * the job is a landing-page wrapper.
     */
    public static LUIFormulaTree getLUIFormulaTree(
            @NotNull MailJobPropertiesForDropInValidation mailJobProps,
            @NotNull CacheScope scope, @NotNull String formula,
            @Nullable DropInNotEmptyChecker inNotEmptyChecker
    ) throws ZXObjectStoreException,
            HostedListBase.ListNotFoundException, InternalServerException,
            ListContainer.DatasetNotFoundException, ParseException
    {
        LUIFormulaTree parsedFormula;
        //MailMerge warn control based on hosted list or dataset with headers membership
        HostedListBase recipientsHostedList = mailJobProps.getRecipientsHostedList();
        
        UserColumns userColumns = null;
        if(recipientsHostedList != null)
        {
            userColumns = HostedUtil.joinUserColumns(recipientsHostedList);
        }
        else
        {
            ListContainer recipientsDataset = mailJobProps.getRecipientsDataset();
            if(recipientsDataset != null)
            {
                // Reached only when there is no hosted list, so a hosted list always wins over a
                // dataset as the column source.
                userColumns = recipientsDataset.getmUserColumns();
            }
        }
        
        // A landing-page job without columns does not take this branch; it falls through to the
        // headers-based parser below.
        if(mailJobProps instanceof LandingPageServlet.JobWrapperForLandingPage && userColumns != null)
        {//landing page case where job hosted list bindings
            parsedFormula = (LUIFormulaTree) new MergeFieldAwareFormulaParser(userColumns, true, false, inNotEmptyChecker).parse(formula);
        }
        else
        {
            if(userColumns != null)
            {//hosted job case 
                // Wraps the columns in a lookup-table secondary-column cache for the scope, and
                // references secondary columns by LABEL.
                parsedFormula = (LUIFormulaTree) new MergeFieldAwareFormulaParser(
				        new SelectionListSource.LookupTableSecondaryColumnDefinitionCache(scope,userColumns),
				        true, SecondaryColumnReferenceType.LABEL, inNotEmptyChecker).parse(formula);
            }
            else
            {//listserv job case
                // With no hosted columns, the job's recipient headers are the field source.
                parsedFormula = (LUIFormulaTree) new MergeFieldAwareFormulaParser(
                        mailJobProps.getRecipientsHeaders(), true, inNotEmptyChecker).parse(formula);
            }
        }
        return parsedFormula;
    }
    
    private static SysDropInBaseSimple createWebsiteURLSystemDropIn(
            String text, MailJobPropertiesForDropInValidation mailJobProps)
            throws DropInErrorsException, ZXObjectStoreException, MessageForUserException, InternalServerException
    {
        if (mailJobProps == null)
        {
            return null;
        }

        try
        {
            // HostedObjectBase can hold either a hosted list or a dataset. One variable therefore
            // serves both lookups, and the instanceof check below picks the matching constructor.
            HostedObjectBase hostedObjectBase = mailJobProps.getRecipientsHostedList();
            if (hostedObjectBase == null)
            {
                hostedObjectBase = mailJobProps.getRecipientsDataset();
                if (hostedObjectBase == null)
                {
                    throw new DropInErrorsException(text, DropInError.RECIPIENTS_NEITHER_HOSTED_LIST_NOR_DATASET_MEMBERS, SysDropIn.SUBSCRIBER_WEBSITE_URL.mName);
                }
            }
            
            if (hostedObjectBase instanceof HostedListBase)
            {
                return new SysDropInSubscriberWebsiteURL((HostedListBase)hostedObjectBase);                
            }
            else
            {
                return new SysDropInSubscriberWebsiteURL((ListContainer)hostedObjectBase);
            }
        }
        catch (HostedListBase.ListNotFoundException e)
        {
            throw new MessageForUserException("app.err.sendExceptionHostedRecipientListNotFound");
        }
        catch (ListContainer.DatasetNotFoundException e)
        {
            throw new MessageForUserException("app.err.sendExceptionDatasetNotFound");
        }
    }

    private static SysDropInBaseSimple createListNameSystemDropIn(
            String text, MailJobPropertiesForDropInValidation mailJobProps)
            throws DropInErrorsException, ZXObjectStoreException, MessageForUserException, InternalServerException
    {
        if (mailJobProps == null)
        {
            return null;
        }
        // Priority is the job's list info provider, then a listserv list name, then a hosted list,
        // then a dataset; the first non-null source wins.
        CustomizationInfoProvider customizationInfoProvider = mailJobProps.getListInfoProvider();
        if (customizationInfoProvider != null)
        {
            return new SysDropInListName(customizationInfoProvider);
        }
        else
        {
            String listservListName = mailJobProps.getRecipientsListservListName();
            if (listservListName != null)
            {
                return new SysDropInListName(listservListName);
            }
            else
            {
                try
                {
                    HostedObjectBase hostedObjectBase = mailJobProps.getRecipientsHostedList();
                    if (hostedObjectBase == null)
                    {
                        hostedObjectBase = mailJobProps.getRecipientsDataset();
                        if (hostedObjectBase == null)
                        {
                            throw new DropInErrorsException(text, DropInError.RECIPIENTS_NEITHER_HOSTED_LIST_NOR_DATASET_MEMBERS, SysDropIn.LIST_NAME.mName);
                        }
                    }
                    
                    if (hostedObjectBase instanceof HostedListBase)
                    {
                        return new SysDropInListName((HostedListBase)hostedObjectBase);                        
                    }
                    else
                    {
                        return new SysDropInListName((ListContainer)hostedObjectBase);
                    }
                }
                catch (HostedListBase.ListNotFoundException e)
                {
                    throw new MessageForUserException("app.err.sendExceptionHostedRecipientListNotFound");
                }
                catch (ListContainer.DatasetNotFoundException e)
                {
                    throw new MessageForUserException("app.err.sendExceptionDatasetNotFound");
                }
            }
        }
    }

    private static SysDropInBaseSimple createListDescriptionSystemDropIn(
            String text, MailJobPropertiesForDropInValidation mailJobProps)
            throws DropInErrorsException, ZXObjectStoreException, MessageForUserException, InternalServerException
    {
        if (mailJobProps == null)
        {
            return null;
        }
        CustomizationInfoProvider customizationInfoProvider = mailJobProps.getListInfoProvider();
        if (customizationInfoProvider != null)
        {
            return new SysDropInListDescription(customizationInfoProvider);                        
        }
        else
        {
            String listservListName = mailJobProps.getRecipientsListservListName();
            if (listservListName != null)
            {
                // Unlike the list name, the description needs the listserv list header, which is
                // fetched for the job owner.
                ListservListInfo listDescription = ScopeLevelListservConnector.getListservListHeader(mailJobProps.getmOwner(), listservListName);
                return new SysDropInListDescription(listDescription);
            }
            else
            {
                try
                {
                    HostedObjectBase hostedObjectBase = mailJobProps.getRecipientsHostedList();
                    if (hostedObjectBase == null)
                    {
                        hostedObjectBase = mailJobProps.getRecipientsDataset();
                        if (hostedObjectBase == null)
                        {
                            // Having neither a hosted list nor a dataset here reports
                            // RECIPIENTS_NEITHER_LISTSERV_LIST_NOR_HOSTED_RECIPIENTS.
                            throw new DropInErrorsException(text, DropInError.RECIPIENTS_NEITHER_LISTSERV_LIST_NOR_HOSTED_RECIPIENTS, SysDropIn.LIST_DESCRIPTION.mName);
                        }
                    }
                    
                    if (hostedObjectBase instanceof HostedListBase)
                    {
                        return new SysDropInListDescription((HostedListBase)hostedObjectBase);                        
                    }
                    else
                    {
                        return new SysDropInListDescription((ListContainer)hostedObjectBase);
                    }
                }
                catch (HostedListBase.ListNotFoundException e)
                {
                    throw new MessageForUserException("app.err.sendExceptionHostedRecipientListNotFound");
                }
                catch (ListContainer.DatasetNotFoundException e)
                {
                    throw new MessageForUserException("app.err.sendExceptionDatasetNotFound");
                }
            }
        }
    }
    
    private static SysDropInCustomValue createCustomValueSystemDropIn(
            String text, MailJobPropertiesForDropInValidation mailJobProps)
            throws DropInErrorsException, ZXObjectStoreException, MessageForUserException, InternalServerException
    {
        if (mailJobProps == null)
        {
            return null;
        }
        try
        {
            // The key is parsed by CustomValuePlaceholderBase from the trimmed text after the
            // CUSTOM_VALUE name.
            String customValueKeyAsString = 
                CustomValuePlaceholderBase.parseValueKey(text.substring(SysDropIn.CUSTOM_VALUE.mName.length()).trim());
            CustomizationInfoProvider customizationInfoProvider = mailJobProps.getListInfoProvider();
            HostedObjectBase hostedObjectBase = mailJobProps.getRecipientsHostedList();
            // A hosted list or dataset must exist even when a list info provider is present. This
            // check runs before the provider is preferred below.
            if (hostedObjectBase == null)
            {
                hostedObjectBase = mailJobProps.getRecipientsDataset();
                if (hostedObjectBase == null)
                {
                    throw new DropInErrorsException(text, DropInError.RECIPIENTS_NEITHER_HOSTED_LIST_NOR_DATASET_MEMBERS, SysDropIn.CUSTOM_VALUE.mName);
                }
            }
            
            if (customizationInfoProvider != null)
            {
                // When present, the list info provider wins over the hosted list or dataset found
                // above.
                return new SysDropInCustomValue(customizationInfoProvider, customValueKeyAsString);
            }
            if (hostedObjectBase instanceof HostedListBase)
            {
                return new SysDropInCustomValue((HostedListBase)hostedObjectBase, customValueKeyAsString);                
            }
            else
            {
                return new SysDropInCustomValue((ListContainer)hostedObjectBase, customValueKeyAsString);
            }
        }
        catch (HostedListBase.ListNotFoundException ex)
        {
            throw new MessageForUserException("app.err.sendExceptionHostedRecipientListNotFound");
        }
        catch (ListContainer.DatasetNotFoundException ex)
        {
            throw new MessageForUserException("app.err.sendExceptionDatasetNotFound");
        }
    }

    private static SysDropInUnsubscribeURL createUnsubscribeURLSystemDropIn(
        String textWithIndent, MailJobPropertiesForDropInValidation mailJobProps)
            throws DropInErrorsException, ZXObjectStoreException, MessageForUserException, InternalServerException
    {
        return getSysDropInUnsubscribeURL(mailJobProps, textWithIndent);
    }

    public static SysDropInUnsubscribeURL createUnsubscribeURLSystemDropInForListUnsubscribeEmailHeader(
            MailJobPropertiesForDropInValidation mailJobProps
    ) throws ZXObjectStoreException, MessageForUserException, InternalServerException
    {
        // Passing null text selects the lenient recipient lookup. With null text, no branch of
        // getSysDropInUnsubscribeURL throws DropInErrorsException, so that exception becomes an
        // Error if it ever appears.
        try
        {
            return getSysDropInUnsubscribeURL(mailJobProps, null);
        }
        catch (DropInErrorsException ex)
        {
            throw new Error("Not supposed to happen", ex);
        }
    }

    @Nullable
    private static SysDropInUnsubscribeURL getSysDropInUnsubscribeURL(
            MailJobPropertiesForDropInValidation mailJobProps, String textWithIndent)
            throws MessageForUserException, ZXObjectStoreException, InternalServerException, DropInErrorsException
    {
        if (mailJobProps == null)
        {
            return null;
        }
        final Integer unsubscribeLinkRefBoxed = mailJobProps.getContentUnsubscribeLinkRef();
        // A null reference maps to -1, which this method treats as no explicit unsubscribe link.
        int unsubscribeLinkRef = unsubscribeLinkRefBoxed == null ? -1 : unsubscribeLinkRefBoxed;
        if (unsubscribeLinkRef != -1)
        {
            // An explicit link of the owner wins over every recipients source. A reference that no
            // longer resolves is a user-facing error.
            final UnsubscribeLink unsubscribeLink = UnsubscribeLinks.get(mailJobProps.getmOwner(), unsubscribeLinkRef);
            if (unsubscribeLink == null)
            {
                throw new MessageForUserException("app.err.sendExceptionUnsubscribeLinkNotFound");
            }
            return new SysDropInUnsubscribeURL(unsubscribeLink.mURL);
        }
        else
        {
            String listservListName = mailJobProps.getRecipientsListservListName();
            if (listservListName != null)
            {
                ListservListInfo listservHeader = ScopeLevelListservConnector.getListservListHeader(mailJobProps.getmOwner(), listservListName);
                // A listserv list comes next and uses the listserv list header fetched for the
                // owner.
                return new SysDropInUnsubscribeURL(listservHeader);
            }
            else
            {
                try
                {
                    ListContainer listContainer;
                    // A null text marks the list-unsubscribe header path. There, recipients
                    // without mail-merge headers produce null instead of an error.
                    if (textWithIndent == null)
                    {
                        HostedObjectBase hostedObjectBase = getHostedObjectBase(mailJobProps);
                        if (hostedObjectBase instanceof HostedListBase)
                        {
                            HostedListBase hostedList = (HostedListBase) hostedObjectBase;
                            // On the header path, a hosted list gets a delivery-time list info
                            // provider built from the list itself.
                            return new SysDropInUnsubscribeURL(hostedList, new ListContainer.ListInfoProviderForMailJobDeliveryImpl(hostedList));
                        }
                        else if (hostedObjectBase != null)
                        {
                            ListContainer hostedDataset = (ListContainer) hostedObjectBase;
                            // On the header path, a dataset gets no list info provider.
                            return new SysDropInUnsubscribeURL(hostedDataset, null);
                        }
                        else
                        {
                            return null;
                        }
                    }
                    else
                    {
                        // The drop-in path requires a hosted list or a mail-merge dataset and
                        // throws otherwise, so the cast below never sees null.
                        HostedObjectBase hostedObjectBase = getAndValidateHostedObjectBase(mailJobProps, textWithIndent, SysDropIn.UNSUBSCRIBE_URL.mName);
                        if (hostedObjectBase instanceof HostedListBase)
                        {
                            HostedListBase hostedList = (HostedListBase) hostedObjectBase;
                            return new SysDropInUnsubscribeURL(hostedList);
                        }
                        else
                        {
                            listContainer = (ListContainer) hostedObjectBase;
                            // Here the dataset gets the job's own list info provider, which may be
                            // null.
                            return new SysDropInUnsubscribeURL(listContainer, mailJobProps.getListInfoProvider());
                        }
                    }

                }
                catch (HostedListBase.ListNotFoundException e)
                {
                    throw new MessageForUserException("app.err.sendExceptionHostedRecipientListNotFound");
                }
                catch (ListContainer.DatasetNotFoundException e)
                {
                    throw new MessageForUserException("app.err.sendExceptionDatasetNotFound");
                }
            }
        }
    }

    private static SysDropInBaseSimple createSocialMediaSystemDropIn(String textWithIndent, MailJobPropertiesForDropInValidation mailJobProps) throws DropInErrorsException
    {
        if (mailJobProps == null)
        {
            return null;
        }
        final String mailSourceToVerify = getMailSourceToVerify(mailJobProps);
        verifySourceIsCompatible(textWithIndent, mailSourceToVerify, mailJobProps.getContentDropInOpeningTag(), mailJobProps.getContentDropInClosingTag(), DropInError.SOCIAL_MEDIA_NOT_MIXABLE_WITH_MERGE_FUNCTIONS, DropInError.SOCIAL_MEDIA_NOT_MIXABLE_WITH_CONDITIONAL_BLOCKS);
        // The shared text is whatever follows the SOCIAL_MEDIA name, trimmed. The drop-in is tied
        // to the job's ID.
        final String sharedText = textWithIndent.substring(SysDropIn.SOCIAL_MEDIA.mName.length()).trim();

        return new SysDropInSocialMedia(sharedText, mailJobProps.getmID());
    }


    private static SysDropInBaseSimple createJobIDSystemDropIn(MailJobPropertiesForDropInValidation mailJobProps)
    {
        if (mailJobProps == null)
        {
            return null;
        }

        return new SysDropInJobID(mailJobProps);
    }

    private static String getMailSourceToVerify(MailJobPropertiesForDropInValidation mailJobProps)
    {
        String mailSourceToVerify;
        // Test sends are checked against their HTML page when one exists, and against plain text
        // otherwise. Other jobs use HTML code or plain text according to isContentHTML.
        if (mailJobProps instanceof TestSendFormWrapper)
        {
            HTMLPage page = ((TestSendFormWrapper)mailJobProps).getContentHTMLPageIfExist();
            if (page == null){
                mailSourceToVerify = mailJobProps.getContentPlainText();
            } else {
                mailSourceToVerify = page.getmHTMLCode();
            }
        } else if (!mailJobProps.isContentHTML()) {
            mailSourceToVerify = mailJobProps.getContentPlainText();
        } else {
            mailSourceToVerify = mailJobProps.getContentHTMLCode();
        }
        return mailSourceToVerify;
    }

    /**
     * Scans the source once for merge fields and rejects any merge function other than *INDEX,
     * *URLENCODE and *TO, compared case-insensitively. It then rejects unsupported conditional
     * blocks between the given tags. Both errors carry the drop-in text and no argument.
     */
    public static void verifySourceIsCompatible(
        String textWithIndent, String source, String ifOpeningTag, String ifClosingTag,
        DropInError errorMergeFunctions, DropInError errorConditionalBlocks)
            throws DropInErrorsException
    {
        int len = source.length();
        int i = 0;
        while (i < len)
        {
            char c = source.charAt(i);
            switch (c)
            {
                case '&':
                    // The end index comes from the view-in-browser servlet, so the check sees
                    // merge fields the way that servlet delimits them. The text between the '&'
                    // and that index is the field body.
                    int mergeFieldEndIndex = ViewInBrowserServlet.findEndOfMergeField(i, len, source);

                    //verify that only supported merge functions are used
                    String inside = source.substring(i + 1, mergeFieldEndIndex);
                    if (!inside.isEmpty())
                    {
                        // Only bodies starting with '*' are merge functions; plain merge fields
                        // pass. Example: '*urlencode' upper-cases to '*URLENCODE' and passes,
                        // while '*FOO' fails.
                        char firstChar = inside.charAt(0);

                        //only validate if there are merge functions
                        if (firstChar == '*')
                        {
                            String mergeFunctionUpper = inside.toUpperCase();
                            if (!("*INDEX".equals(mergeFunctionUpper) ||
                                "*URLENCODE".equals(mergeFunctionUpper) ||
                                "*TO".equals(mergeFunctionUpper)))
                            {
                                throw new DropInErrorsException(textWithIndent, errorMergeFunctions, null);
                            }
                        }
                    }
                    // Scanning resumes at the end index, so characters inside a merge field are
                    // not examined again.
                    i = mergeFieldEndIndex;
                    break;
                default:
                    i++;
            }
        }

        //verify conditional blocks
        boolean hasConditionalBlockProblem = Content.isContentWithUnsupportedConditionalBlocks(source, ifOpeningTag, ifClosingTag);
        // The merge-field scan runs first, so content with both problems reports the
        // merge-function error.
        if (hasConditionalBlockProblem)
        {
            throw new DropInErrorsException(textWithIndent, errorConditionalBlocks, null);
        }
    }

    private static SysDropInBaseSimple createSubscribeURLSystemDropIn(
            String textWithIndent, MailJobPropertiesForDropInValidation mailJobProps)
            throws DropInErrorsException, ZXObjectStoreException, MessageForUserException, InternalServerException
    {
        if (mailJobProps == null)
        {
            return null;
        }
        
        // A listserv list needs no openness check and wins over hosted sources.
        String listservListName = mailJobProps.getRecipientsListservListName();
        if (listservListName != null)
        {
            return new SysDropInSubscribeURL(listservListName);
        }
        else
        {
            try
            {
                HostedObjectBase hostedObjectBase = getAndValidateHostedObjectBase(mailJobProps, textWithIndent, SysDropIn.SUBSCRIBE_URL.mName);
                if (hostedObjectBase instanceof HostedListBase)
                {
                    ListContainer listContainer = hostedObjectBase.getListContainer();
                    // For a hosted list in a MULTIPLE-mode container, the container must be open
                    // and unrestricted. In every mode the list itself must also be open and
                    // unrestricted, so MULTIPLE mode requires both to pass.
                    if (listContainer.getMembershipAreaMode() == MembershipAreaMode.MULTIPLE && (!listContainer.ismOpenForSubscribers() || listContainer.ismRestrictedToSubscribedUsers())){
                        throw new DropInErrorsException(textWithIndent, DropInError.LIST_NOT_OPEN_WITH_SUBSCRIBE_URL, SysDropIn.SUBSCRIBE_URL.mName);
                    } else {
                        if (hostedObjectBase.ismOpenForSubscribers() && !hostedObjectBase.ismRestrictedToSubscribedUsers())
                        {
                            return new SysDropInSubscribeURL((HostedListBase) hostedObjectBase);
                        }
                        else
                        {
                            throw new DropInErrorsException(textWithIndent, DropInError.LIST_NOT_OPEN_WITH_SUBSCRIBE_URL, SysDropIn.SUBSCRIBE_URL.mName);
                        }
                    }
                }
                else
                {
                    //for a dataset the URL of the owner's web site is used
                    return createWebsiteURLSystemDropIn(textWithIndent, mailJobProps);
                }
            }
            catch (HostedListBase.ListNotFoundException e)
            {
                throw new MessageForUserException("app.err.sendExceptionHostedRecipientListNotFound");
            }
            catch (ListContainer.DatasetNotFoundException e)
            {
                throw new MessageForUserException("app.err.sendExceptionDatasetNotFound");
            }
        }
    }

    /**
     * Strict recipient lookup: hosted list first, then dataset. A dataset is accepted only when
     * the recipient headers use MAILMERGE, and having neither raises an error naming dropInName,
     * so the result is never null. A hosted list is returned without checking the headers.
     */
    @NotNull
    private static HostedObjectBase getAndValidateHostedObjectBase(
            MailJobPropertiesForDropInValidation mailJobProps, String textWithIndent, String dropInName)
            throws ZXObjectStoreException, HostedListBase.ListNotFoundException, 
                    InternalServerException, ListContainer.DatasetNotFoundException, DropInErrorsException
    {
        HostedObjectBase hostedObjectBase = mailJobProps.getRecipientsHostedList();
        if (hostedObjectBase == null)
        {
            hostedObjectBase = mailJobProps.getRecipientsDataset();
            if (hostedObjectBase == null)
            {
                throw new DropInErrorsException(textWithIndent, DropInError.RECIPIENTS_NEITHER_LISTSERV_LIST_NOR_HOSTED_RECIPIENTS, dropInName);
            }
            if (mailJobProps.getRecipientsHeaders().getmHeaderUsageType() != HeaderUsageType.MAILMERGE)
            {
                throw new DropInErrorsException(textWithIndent, DropInError.HLL_WITHOUT_MAILMERGING, dropInName);
            }
        }
        return hostedObjectBase;
    }

    /**
     * Lenient counterpart of the strict lookup: it returns null instead of throwing.
     */
    @Nullable
    private static HostedObjectBase getHostedObjectBase(
            MailJobPropertiesForDropInValidation mailJobProps)
            throws ZXObjectStoreException, HostedListBase.ListNotFoundException, 
                    InternalServerException, ListContainer.DatasetNotFoundException
    {
        HostedObjectBase hostedObjectBase = mailJobProps.getRecipientsHostedList();
        if (hostedObjectBase == null)
        {
            hostedObjectBase = mailJobProps.getRecipientsDataset();
        }

        // The MAILMERGE header condition applies to a hosted list as well as a dataset, so a
        // hosted list whose headers use another type also yields null.
        return hostedObjectBase != null &&
                mailJobProps.getRecipientsHeaders().getmHeaderUsageType() == HeaderUsageType.MAILMERGE ? hostedObjectBase : null;
    }

    private static SysDropInForwardToFriendURL createForwardToFriendURLSystemDropIn(String textWithIndent, MailJobPropertiesForDropInValidation mailJobProps)
    throws DropInErrorsException, ZXObjectStoreException, MessageForUserException, InternalServerException
    {
        if (mailJobProps == null)
        {
            return null;
        }

        try
        {
            // Hosted list first, then dataset; having neither is a drop-in error.
            HostedListBase hostedListBase = mailJobProps.getRecipientsHostedList();
            if (hostedListBase != null)
            {
                return new SysDropInForwardToFriendURL(hostedListBase);
            }
            ListContainer listContainer = mailJobProps.getRecipientsDataset();
            if (listContainer != null)
            {
                return new SysDropInForwardToFriendURL(listContainer);
            }else{
                throw new DropInErrorsException(textWithIndent, DropInError.RECIPIENTS_NEITHER_HOSTED_LIST_NOR_DATASET_MEMBERS, SysDropIn.FORWARD_TO_FRIEND_URL.mName);
            }
        }
        catch (HostedListBase.ListNotFoundException e)
        {
            throw new MessageForUserException("app.err.sendExceptionHostedRecipientListNotFound");
        }
        catch (ListContainer.DatasetNotFoundException e)
        {
            throw new MessageForUserException("app.err.sendExceptionDatasetNotFound");
        }
    }


    /**
     * The job is only checked for presence; the drop-in itself takes no job data. The
     * sequence-number factory below follows the same rule.
     */
    private static SysDropInForwardToFriendData createForwardToFriendDataSystemDropIn(MailJobPropertiesForDropInValidation mailJobProps)
    {
        if (mailJobProps == null)
        {
            return null;
        }
        
        return new SysDropInForwardToFriendData();
    }

    private static SysDropInSubscriberSeqNo createSubscriberSeqNoSystemDropIn(MailJobPropertiesForDropInValidation mailJobProps)
    {
        if (mailJobProps == null)
        {
            return null;
        }

        return new SysDropInSubscriberSeqNo();
    }

    //parse & apply a "multi select" system drop-in template
    @Deprecated
    private static SysDropInRecipientSpecific createMultiColumnSystemDropIn(
        String textWithIndent, String inText, MailJobPropertiesForDropInValidation mailJobProps)
            throws DropInErrorsException, ZXObjectStoreException, MessageForUserException, InternalServerException
    {
        try
        {
            // With a job, the recipients must come from a hosted list or dataset, and the built
            // drop-in is returned. Without a job, only the syntax is parsed and null comes back.
            HostedObjectBase hostedBase = null;
            boolean runFullValidation = false;
            if (mailJobProps != null)
            {
                hostedBase = mailJobProps.getRecipientsHostedList();
                if (hostedBase == null)
                {
                    hostedBase = mailJobProps.getRecipientsDataset();
                }
                if (hostedBase == null)
                {
                    throw new DropInErrorsException(textWithIndent, DropInError.RECIPIENTS_NEITHER_HOSTED_LIST_NOR_DATASET_MEMBERS, inText);
                }
                runFullValidation = true;
            }

            // Expected grammar: *multi, an optional not, a column name, then an operator word
            // whose tail is parsed by one of three helpers. Example: *multi not Colors =
            // "red","blue" ? "yes" : "no" gives inverted true, column COLORS, operator =, values
            // {blue, red}, true text yes and false text no.
            final Parser parser = new Parser(inText);
            parser.verifyNextExpectedWord("*multi");
            
            String columnName = parser.getNextWord();
            // The not keyword is matched case-insensitively and only directly before the column
            // name.
            boolean inverted = "not".equalsIgnoreCase(columnName);
            if (inverted)
            {
                columnName = parser.getNextWord();
            }
            String operatorWord = parser.getNextWord();
            // The column name is upper-cased before any helper or drop-in receives it.
            columnName = columnName.toUpperCase();
            
            if ("separated".equalsIgnoreCase(operatorWord))
            {
                return parseMultiSeparatedBy(textWithIndent, inText, parser, runFullValidation, hostedBase, columnName);
            }
            else if ("count".equalsIgnoreCase(operatorWord))
            {
                return parseMultiCount(textWithIndent, parser, runFullValidation, hostedBase, columnName);
            }
            else if ("=".equals(operatorWord) || "<=".equals(operatorWord) || ">=".equals(operatorWord) || "&".equals(operatorWord) ||
                    "is".equalsIgnoreCase(operatorWord))
            {
                return parseMultiSetOperators(textWithIndent, inText, operatorWord, parser, runFullValidation, hostedBase, columnName, inverted);
            }
            else
            {
                // Any other operator word raises a ParseException here, which the catch below
                // reports as SYNTAX_ERROR.
                parser.generateException();
            }
        }
        catch (java.text.ParseException ex)
        {
            // Every tokenizer failure in this method or its helpers ends up here as a syntax error
            // carrying the parsed text.
            throw new DropInErrorsException(textWithIndent, DropInError.SYNTAX_ERROR, inText);
        }
        catch (HostedListBase.ListNotFoundException e)
        {
            throw new MessageForUserException("app.err.sendExceptionHostedRecipientListNotFound");
        }
        catch (ListContainer.DatasetNotFoundException e)
        {
            throw new MessageForUserException("app.err.sendExceptionDatasetNotFound");
        }

        assert(false); // The above should always throw an exception, so we should never get here. 
        return null;
    }

    @Deprecated
    private static SysDropInRecipientSpecific parseMultiCount(String textWithIndent,
            Parser parser, boolean runFullValidation, HostedObjectBase hostedBase, String columnName)
            throws java.text.ParseException, DropInErrorsException, InternalServerException
    {
        // count takes no further words.
        parser.verifyParserAtEnd();

        // Without full validation the syntax check is all that runs, and null is returned.
        if (!runFullValidation)
        {
            return null;
        }

        if (hostedBase != null)
        {
            return new SysDropInCountOf(textWithIndent, textWithIndent, hostedBase, columnName);
        }
        else
        {
            return new SysDropInCountOf(columnName);
        }
    }

    @Deprecated
    private static SysDropInRecipientSpecific parseMultiSetOperators(String textWithIndent,
            String inText, String operatorWord, Parser parser,
            boolean runFullValidation, HostedObjectBase hostedBase, String columnName, 
            boolean inverted) throws java.text.ParseException, DropInErrorsException, InternalServerException
    {
        TreeSet<String> csvColumnValues = null;
        // is must be followed by empty. The operator is then renamed isEmpty and no value list is
        // read, so csvColumnValues stays null.
        if ("is".equalsIgnoreCase(operatorWord))
        {
            parser.verifyNextExpectedWord("empty");
            operatorWord = "isEmpty";
        }
        else
        {
            // Values go into a TreeSet, so duplicates collapse and order is sorted: "b","a","b"
            // becomes {a, b}.
            csvColumnValues = parser.getNextQuotedCSVListWord();
        }
        // The ? and : separators are single characters and may have whitespace around them, since
        // each read skips the whitespace that follows it.
        parser.verifyNextExpectedChar('?');
        final String outTextTrue = parser.getNextQuotedWord();
        parser.verifyNextExpectedChar(':');
        final String outTextFalse = parser.getNextQuotedWord();
        parser.verifyParserAtEnd();

        if (!runFullValidation)
        {
            return null;
        }

        if (hostedBase != null)
        {
            // The set-operator drop-in gets both texts, the column, the possibly renamed operator,
            // the values (null for isEmpty), both output texts and the inversion flag.
            return new SysDropInSetOperator(
                    textWithIndent, inText, hostedBase, columnName, operatorWord, 
                     csvColumnValues, outTextTrue, outTextFalse, inverted);
        }
        else
        {
            return new SysDropInSetOperator(columnName, operatorWord, csvColumnValues, 
                    outTextTrue, outTextFalse, inverted);
        }
    }

    @Deprecated
    private static SysDropInRecipientSpecific parseMultiSeparatedBy(
        String textWithIndent, String inText, 
        final Parser parser, boolean runFullValidation, HostedObjectBase hostedBase,
        String columnName)
            throws java.text.ParseException, DropInErrorsException, InternalServerException
    {
        // Grammar after separated: by and a quoted separator, then optionally default with a
        // quoted text plus an optional more with a quoted text, or more with a quoted text alone.
        // Example: separated by ", " more "etc" leaves the inconsistent-value text empty and sets
        // the excess text to etc.
        parser.verifyNextExpectedWord("by");
        final String separator = parser.getNextQuotedWord();
        // Defaults when the optional parts are absent: an empty string for inconsistent values and
        // three dots for the excess marker.
        String notConsistentString = "";
        String excessString = "...";
        if (parser.hasMoreWords())
        {
            String nextWord = parser.getNextWord();
            if ("default".equalsIgnoreCase(nextWord))
            {
                notConsistentString = parser.getNextQuotedWord();
                if (parser.hasMoreWords())
                {
                    parser.verifyNextExpectedWord("more");
                    excessString = parser.getNextQuotedWord();
                }
            }
            else if ("more".equalsIgnoreCase(nextWord))
            {
                excessString = parser.getNextQuotedWord();
            }
            else
            {
                // Any word after the separator other than default or more is a syntax error.
                parser.generateException();
            }
        }
        parser.verifyParserAtEnd();

        if (!runFullValidation)
        {
            return null;
        }

        if (hostedBase != null)
        {
            return new SysDropInSeparatedBy(
                    textWithIndent, inText, hostedBase, columnName, 
                    separator, notConsistentString, excessString);
        }
        else
        {
            return new SysDropInSeparatedBy(
                    columnName, separator, notConsistentString, excessString);
        }
    }



    /**
     * @return whether or not a system drop-in of the given type is present in the text.
     */
    public static boolean containsSystemDropIn(
        CharSequence sequence, String aDropIn,
        String dropInOpen, String dropInClose)
    {
        if (sequence == null)
        {
            return false;
        }

        // Pattern: the open tag quoted literally, optional whitespace, the prefix escaped by a
        // backslash so it matches literally, and the name minus its first prefix-length
        // characters. Then come optional whitespace and the close tag quoted literally. Example:
        // open {{, close }} and name *Abc match both "{{ *Abc }}" and "{{*Abc}}". The pattern is
        // compiled on each call.
        final int dropInPrefixLen = SysDropInBase.SYSTEM_DROP_IN_PREFIX.length();
        final Pattern pattern = Pattern.compile(Util.wrapInRegularExpressionQEQuotes(dropInOpen) + "\\s*\\" + SysDropInBase.SYSTEM_DROP_IN_PREFIX + aDropIn.substring(dropInPrefixLen) + "\\s*" + Util.wrapInRegularExpressionQEQuotes(dropInClose));
        final Matcher matcher = pattern.matcher(sequence);
        return matcher.find();
    }

    public static boolean containsSystemDropIn(CharSequence sb, SysDropIn dropIn, String dropInOpen, String dropInClose)
    {
        // Delegates using the enum's mName, whose first SYSTEM_DROP_IN_PREFIX.length() characters
        // are replaced by the escaped prefix in the pattern.
        return containsSystemDropIn(sb, dropIn.mName, dropInOpen, dropInClose);
    }


    public static boolean containsShareUrlForSocialMediaSystemDropIn(
            CharSequence sequence, String dropInOpen, String dropInClose)
    {
        if (sequence == null)
        {
            return false;
        }

        final int dropInPrefixLen = SysDropInBase.SYSTEM_DROP_IN_PREFIX.length();
        // After the share-URL name prefix, the application ID must be one character from the first
        // class followed by any number from the second. The first class has no lowercase a-z, so
        // an ID starting with a lowercase ASCII letter does not match.
        String dropinContentRegExp = "[ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c3\u2013\u00c3\u201e\u00c3\u01530123456789]"
                + "[abcdefghijklmnopqrstuvwxyz\u00c3\u00b6\u00c3\u00a4\u00c3\u00bcABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c3\u2013\u00c3\u201e\u00c3\u01530123456789]*";
        final Pattern pattern = Pattern.compile(Util.wrapInRegularExpressionQEQuotes(dropInOpen) + "\\s*\\" +
                SysDropInBase.SYSTEM_DROP_IN_PREFIX +
                SYSTEM_DROP_IN_NAME_PREFIX_SOCIAL_MEDIA_SHARE_URL.substring(dropInPrefixLen) +
                dropinContentRegExp +
                "\\s*" + Util.wrapInRegularExpressionQEQuotes(dropInClose));
        final Matcher matcher = pattern.matcher(sequence);
        return matcher.find();
    }

    public static void replaceSystemDropIn(StringBuilder sb, String replacement, String aDropIn, String dropInOpen, String dropInClose)
    {
        final int dropInPrefixLen = SysDropInBase.SYSTEM_DROP_IN_PREFIX.length(); 
        // Uses the same pattern as containsSystemDropIn and passes it, with sb and the
        // replacement, to Util.replaceStringBuilder.
        final Pattern pattern = Pattern.compile(Util.wrapInRegularExpressionQEQuotes(dropInOpen) + "\\s*\\" + SysDropInBase.SYSTEM_DROP_IN_PREFIX + aDropIn.substring(dropInPrefixLen) + "\\s*" + Util.wrapInRegularExpressionQEQuotes(dropInClose));
        Util.replaceStringBuilder(sb, pattern, replacement);
    }

    /**
     * Cursor-based tokenizer over one string. Every consuming method leaves mIndex past any
     * following whitespace, so hasMoreWords is true only while non-whitespace text remains. Every
     * failure throws java.text.ParseException with the text and the current index as the error
     * offset.
     */
    public static class Parser
    {
        private final String mText;
        private final int mLen;
        /**
         * Next unread position, from 0 up to mLen.
         */
        private int mIndex;
        
        public Parser(String inText)
        {
            mText = inText;
            mLen = inText.length();
            mIndex = 0;
            // Leading whitespace is skipped so that the first read starts on a non-whitespace
            // character.
            skipWhitespace();
        }

        public boolean hasMoreWords()
        {
            return mIndex < mLen;
        }
        
        /**
         * A word is a maximal run of non-whitespace, so a quote or ? that is not separated by
         * whitespace becomes part of the word. Example: for '= "a"' this returns '=' and leaves
         * mIndex on the quote.
         */
        public String getNextWord() throws java.text.ParseException
        {
            // Reading past the end is an error, never an empty word.
            if (mIndex >= mLen)
            {
                throw new java.text.ParseException(mText, mIndex);
            }
            
            int oldIndex = mIndex;
            while ((mIndex < mLen) && !Character.isWhitespace(mText.charAt(mIndex)))
            {
                mIndex++;
            }
            String outText = mText.substring(oldIndex, mIndex);
            skipWhitespace();
            
            return outText;
        }
        
        public char getNextChar() throws java.text.ParseException
        {
            if(mIndex >= mLen)
            {
                throw new java.text.ParseException(mText, mIndex);
            }
            
            // Consumes exactly one character, then skips any whitespace after it.
            char outChar = mText.charAt(mIndex++);
            skipWhitespace();
            return outChar;
        }
        
        public void verifyNextExpectedWord(String expectedWord) throws java.text.ParseException
        {
            String tempWord = getNextWord();
            // Comparison ignores case, so *MULTI and *multi both pass.
            if (!expectedWord.equalsIgnoreCase(tempWord))
            {
                throw new java.text.ParseException(mText, mIndex);
            }
        }
        
        public void verifyNextExpectedChar(char inChar) throws java.text.ParseException
        {
            if(inChar != getNextChar())
            {
                // The error offset is the position after the consumed character and its
                // whitespace.
                throw new java.text.ParseException(mText, mIndex);
            }
        }
        
        public void verifyParserAtEnd() throws java.text.ParseException
        {
            // Any remaining non-whitespace text is an error.
            if (mIndex < mLen)
            {
                throw new java.text.ParseException(mText, mIndex);
            }
        }
        
        /**
         * Reads a double-quoted string in which a doubled quote stands for one literal quote, and
         * returns the content without the outer quotes.
         */
        public String getNextQuotedWord() throws java.text.ParseException
        {
            // The cursor must sit on an opening quote; end of text also fails.
            if (mIndex >= mLen || mText.charAt(mIndex) != '\"')
            {
                throw new java.text.ParseException(mText, mIndex);
            }
            
            int oldIndex = mIndex;
            
            mIndex++;
            // The loop stops with mIndex just past the closing quote. A quote followed by a
            // different character steps forward and breaks. A doubled quote advances past both
            // quotes. A quote in the last position ends the loop by running to mLen.
            while (mIndex < mLen)
            {
                if (mText.charAt(mIndex) == '\"')
                {
                    if (mIndex < (mLen-1))
                    {
                        mIndex++;
                        if (mText.charAt(mIndex) != '\"')
                        {
                            // We found the end quote!!!
                            break;
                        }
                    }
                }
                mIndex++;
            }
            
            // If the scan reached the end without meeting a closing quote, the last character is
            // not a quote and the string is unterminated.
            if (mText.charAt(mIndex-1) != '\"')
            {
                throw new java.text.ParseException(mText, mIndex);
            }
            
            final StringBuilder outTextBuffer = new StringBuilder();
            int outTextIndex = oldIndex+1;
            // Copies the characters between the quotes, collapsing each doubled quote into one.
            // Example: for the input "a""b" x, the scan stops at index 6, and copying indexes 1 to
            // 4 yields a"b.
            while (outTextIndex < (mIndex-1))
            {
                char tempChar = mText.charAt(outTextIndex);
                outTextBuffer.append(tempChar);
                if (tempChar == '\"')
                {
                    // skip the second quote of an escaped pair
                    outTextIndex++;
                }
                outTextIndex++;
            }
            
            // Skipping trailing whitespace keeps the parser's invariant for the next read, such as
            // the comma check in getNextQuotedCSVListWord.
            skipWhitespace();
            
            return outTextBuffer.toString();
        }
        
        /**
         * Reads one or more quoted strings separated by commas, with whitespace allowed around
         * each comma. The first item is required, and a trailing comma makes the next
         * getNextQuotedWord fail.
         */
        public TreeSet<String> getNextQuotedCSVListWord() throws java.text.ParseException
        {
            TreeSet<String> tempList = new TreeSet<String>();
            
            while (true)
            {
                String tempWord = getNextQuotedWord();
                tempList.add(tempWord);
                // Whitespace before the comma has already been skipped by getNextQuotedWord, so
                // only the comma itself needs checking here.
                if (mIndex < mLen && mText.charAt(mIndex) == ',')
                {
                    mIndex ++;
                    skipWhitespace();
                }
                else
                {
                    return tempList;
                }
            }
        }
        
        private void skipWhitespace()
        {
            while (mIndex < mLen && Character.isWhitespace(mText.charAt(mIndex)))
            {
                mIndex++;
            }
        }
        
        /**
         * Callers use this to reject an unexpected word at the current position; it never returns
         * normally.
         */
        public void generateException() throws java.text.ParseException
        {
            throw new java.text.ParseException(mText, mIndex);
        }
    }
}
