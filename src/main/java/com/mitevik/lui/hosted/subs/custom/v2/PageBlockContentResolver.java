/*
 * Turns placeholder names found in user-defined hosted subscriber page templates into placeholder
 * objects that produce the replacement text. resolvePlaceholder tries a fixed chain: an
 * already-found placeholder, then the dataset info table, then the list info table, then a few
 * fixed names; the first hit wins. The static tables are filled once by the static initializer,
 * and the probe flag picks the table variant that also holds the logo entry. Separate tree-display
 * vectors describe placeholders for the template editor and are handed out as copies. Page content
 * comes from the list container, and the complete-subscription page key gets a member suffix when
 * the subscriber already exists.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ReadOnlyIterator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.LayoutCustomization.ZPlaceholderTreeInfo;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.hosted.model.it030.PageKey;
import com.mitevik.lui.hosted.subs.action.ListContainerBaseAction;
import com.mitevik.lui.hosted.subs.custom.CustomValuePlaceholderBase;
import com.mitevik.lui.hosted.subs.form.OutsideSubscribeCompleteSubscriptionForm;
import com.mitevik.lui.hosted.subs.model.AttributeValidationContext;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.BlockContentBase;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.InvalidRecursiveReplacementException;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBase;
import com.mitevik.lui.hosted.subs.model.PlaceholderBaseTag;
import com.mitevik.lui.hosted.subs.model.PlaceholderContainerTag;
import com.mitevik.lui.hosted.subs.model.ZXUnableToReplacePlaceholderException;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class PageBlockContentResolver extends PageBlockContentResolverBase
{
    /**
     * Every new resolver starts by calling the base class's resetContent.
     */
    public PageBlockContentResolver()
    {
        resetContent();
    }

    /**
     * Factory override, so block content built through this resolver is this package's
     * BlockContent type, carrying the text and its placeholder table.
     */
    @Override
    public BlockContentBase createBlockContent(String string, Hashtable<String, PlaceholderBase> hashtable)
    {
        return new BlockContent(string, hashtable);
    }

    /**
     * Rejects a second occurrence of a placeholder that may appear only once. Property
     * placeholders fail with a validation error carrying the illegal-duplicate message key.
     * Template preview text and replace-with-body placeholders raise the separate
     * duplicate-occurrence type, so callers can handle them apart. Every other placeholder type
     * passes silently. In both error cases the exception carries the name text from sb.
     */
    @Override
    public void validatePlaceholderFound(StringBuilder sb, PlaceholderBase p) throws ZXUnableToReplacePlaceholderException,
            DuplicatePlaceholderOccurrenceException
    {
        if (p instanceof PropertyPlaceholderBase)
        {
            throw new ZXUnableToReplacePlaceholderException(
                    AttributeValidationContext.DEFINE_REPLACEMENT,
                    "hosted/customization.err.illegalDuplicatePlaceholder", // NLS-CHAR-IGNORE
                    sb.toString());
        }
        else if (p instanceof TemplatePreviewTextPlaceholder || p instanceof ReplaceWithBodyPlaceholder)
        {
            throw new DuplicatePlaceholderOccurrenceException(sb.toString());
        }
    }

    /**
     * Only key, version and request are used; customId, the mailsource and tag versions and
     * fromDatabase are ignored. The page text always comes from the container's user-defined page
     * block content.
     */
    @Override
    protected String getContentForPage(ListContainer hostedList, CustomizationId customId, PageKey key,
            CustomizationVersion version, CustomizationVersion mailsourceVersion, CustomizationVersion tagVersion,
            boolean fromDatabase, HttpServletRequest request) throws InternalServerException
    {
        return hostedList.getUserDefinedPageBlockContent(key, version, request);
    }

    /**
     * Lookup an appropriate placeholder instance for the supplied placeholder name.
     * All placeholders are currently non-probing placeholders
     * @param probe : selects the info placeholder sets that include the logo placeholder
     */
    @Override
    public PlaceholderBase resolvePlaceholder(boolean probe, StringBuilder sb,
            String name, PlaceholderBase phMaybe) throws AttributeValidationException
    {
        // A placeholder passed in as phMaybe takes priority, and each later step runs only while p
        // is still null, so the first match wins. Example: "logoURL" with probe true is found in
        // the dataset logo table at the first lookup. With probe false, neither no-logo table
        // holds it, so it falls through to the explicit logoURL check, which returns the same
        // getInstance(false) placeholder. A name matching none of the steps returns null.
        PlaceholderBase p = phMaybe;

        if (p == null)
        {
            p = getDatasetInfoPlaceholder(sb.toString(), probe);
        }
        if (p == null)
        {
            p = getListInfoPlaceholder(sb.toString(), probe);
        }
        if (p == null && "colorsFontsCssLink".equals(sb.toString())) // NLS-CHAR-IGNORE
        {
            p = PageColorsFontsLinkPlaceholder.getInstance(false);
        }
        if (p == null && "notificationMailColorsFontsCssLink".equals(sb.toString())) // NLS-CHAR-IGNORE
        {
            p = NotificationMailColorsFontsLinkPlaceholder.getInstance(false);
        }
        if (p == null && "defaultSpacingCssLink".equals(sb.toString())) // NLS-CHAR-IGNORE
        {
            p = DefaultSpacingStyleSheetLinkPlaceholder.getInstance(false);
        }
        if (p == null && "notificationMailDefaultCss".equals(sb.toString())) // NLS-CHAR-IGNORE
        {
            p = NotificationMailStyleSheetPlaceholder.getInstance(false);
        }
        if (p == null && "logoURL".equals(sb.toString())) // NLS-CHAR-IGNORE
        {
            p = LogoURLPlaceholder.getInstance(false);
        }
        // Unlike the singleton placeholders above, each match builds a new CustomValuePlaceholder.
        // The lookup tests sb against the constant name, but the new instance is given the
        // separate name argument.
        if (p == null && CustomValuePlaceholderBase.PLACEHOLDER_NAME.equals(sb.toString()))
        {
            p = new CustomValuePlaceholder(name);
        }
        return p;
    }

    /**
     * Linear, case-sensitive exact search over the chosen table. It returns the placeholder
     * produced by the first tag whose name equals the string, or null when none does. Because the
     * dataset table is searched before the list table, a dataset entry would shadow a list entry
     * of the same name.
     */
    protected static PlaceholderBase getDatasetInfoPlaceholder(String sb, boolean probe)
    {
        Vector<PlaceholderBaseTag> defns = probe ? sDatasetInfoPlaceholdersLogo : sDatasetInfoPlaceholdersNoLogo;
        for (int i = 0; i < defns.size(); ++i)
        {
            if (defns.elementAt(i).getName().equals(sb))
            {
                return defns.elementAt(i).getPlaceholder();
            }
        }
        return null;
    }

    /**
     * Counts the no-logo table only. With the registrations below this is 4 (group name, group
     * description, list-or-group name, list-or-group description); the logo table holds 5.
     */
    public static int getDatasetInfoPlaceholdersCount()
    {
        return sDatasetInfoPlaceholdersNoLogo.size();
    }

    /**
     * Same search as the dataset lookup, over the list tables. The no-logo variant holds list name
     * and list description, and the logo variant adds logoURL.
     */
    protected static PlaceholderBase getListInfoPlaceholder(String sb, boolean probe)
    {
        Vector<PlaceholderBaseTag> defns = probe ? sListInfoPlaceholdersLogo : sListInfoPlaceholdersNoLogo;
        for (int i = 0; i < defns.size(); ++i)
        {
            if (defns.elementAt(i).getName().equals(sb))
            {
                return defns.elementAt(i).getPlaceholder();
            }
        }
        return null;
    }

    /**
     * Counts the no-logo list table, which with the registrations below is 2.
     */
    public static int getListInfoPlaceholdersCount()
    {
        return sListInfoPlaceholdersNoLogo.size();
    }

    /**
     * Hands out the shared no-logo table through a ReadOnlyIterator wrapper instead of the Vector
     * itself, so callers get no direct handle on the static table.
     */
    public static Iterator<PlaceholderBaseTag> getListInfoPlaceholders()
    {
        return new ReadOnlyIterator<PlaceholderBaseTag>(sListInfoPlaceholdersNoLogo.iterator());
    }

    /**
     * The four lookup tables are shared by all resolvers and filled only in the static
     * initializer. Each logo variant holds everything its no-logo twin holds, plus the logoURL
     * definition.
     */
    private static final Vector<PlaceholderBaseTag> sDatasetInfoPlaceholdersLogo =
            new Vector<PlaceholderBaseTag>();

    private static final Vector<PlaceholderBaseTag> sDatasetInfoPlaceholdersNoLogo =
            new Vector<PlaceholderBaseTag>();

    private static final Vector<PlaceholderBaseTag> sListInfoPlaceholdersLogo =
            new Vector<PlaceholderBaseTag>();

    private static final Vector<PlaceholderBaseTag> sListInfoPlaceholdersNoLogo =
            new Vector<PlaceholderBaseTag>();

    /**
     * Vector.clone makes a shallow copy, so callers may add or remove entries without touching the
     * shared table, but they share the ZPlaceholderTreeInfo elements themselves. The cast is
     * unchecked because clone returns Object.
     */
    public static Vector<ZPlaceholderTreeInfo> getOuterTemplatePlaceholdersForEditDisplay()
    {
        return (Vector<ZPlaceholderTreeInfo>)sDatasetOuterTemplatePlaceholdersForTreeDisplay.clone();
    }

    /**
     * Shallow copy of the inner-template tree list: list-or-group name, list-or-group description
     * and body.
     */
    public static Vector<ZPlaceholderTreeInfo> getInnerTemplatePlaceholdersForEditDisplay()
    {
        return (Vector<ZPlaceholderTreeInfo>)sDatasetInnerTemplatePlaceholdersForTreeDisplay.clone();
    }

    /**
     * Shallow copy of the page-global tree list, which holds only the list-or-group name and
     * description entries.
     */
    public static Vector<ZPlaceholderTreeInfo> getPageGlobalPlaceholdersForEditDisplay()
    {
        return (Vector<ZPlaceholderTreeInfo>)sDatasetPageGlobalPlaceholdersForTreeDisplay.clone();
    }

    /**
     * Editor tree entries for each template kind. The outer template gets 5 entries (two CSS
     * links, the list-or-group name and description, and body), the inner template 3, and
     * page-global 2.
     */
    private static final Vector<ZPlaceholderTreeInfo> sDatasetOuterTemplatePlaceholdersForTreeDisplay =
            new Vector<ZPlaceholderTreeInfo>();

    private static final Vector<ZPlaceholderTreeInfo> sDatasetInnerTemplatePlaceholdersForTreeDisplay =
            new Vector<ZPlaceholderTreeInfo>();

    private static final Vector<ZPlaceholderTreeInfo> sDatasetPageGlobalPlaceholdersForTreeDisplay =
            new Vector<ZPlaceholderTreeInfo>();

    /**
     * Static initializers run in textual order, so the table fields declared above already exist
     * when this block adds to them. Each definition is an anonymous PlaceholderBaseTag whose
     * createPlaceholder ignores its tag argument and builds a placeholder whose defineReplacement
     * computes the text at render time.
     */
    static
    {
        // The two CSS link entries exist only for the editor tree. Lookup of these names is
        // handled by the explicit string checks in resolvePlaceholder, not by the tables.
        ZPlaceholderTreeInfo colorsFontsInfo = new ZPlaceholderTreeInfo("0", // NLS-CHAR-IGNORE
                "colorsFontsCssLink", false, true, 0, // NLS-CHAR-IGNORE
                "hosted/customization.msg.cssLinkPlaceholderHelptext", null, null, false, false); // NLS-CHAR-IGNORE

        ZPlaceholderTreeInfo spacingInfo = new ZPlaceholderTreeInfo("1", // NLS-CHAR-IGNORE
                "defaultSpacingCssLink", false, true, 0, // NLS-CHAR-IGNORE
                "hosted/customization.msg.cssLinkPlaceholderHelptext", null, null, false, false); // NLS-CHAR-IGNORE

        // The tag's name is set after construction to the same enum name the placeholder is built
        // with. The table lookup compares against the tag name, so the two must stay equal.
        PlaceholderBaseTag groupNameDefn = new PlaceholderBaseTag()
        {
            @Override
            public CustomPlaceholderBase createPlaceholder(PlaceholderContainerTag tag)
            {
                return new CustomPlaceholderBase(
                        V2InfoPlaceholder.LIST_GROUP_NAME.getName(), false, true, null, false, null)
                {
                    @Override
                    protected BlockContent defineReplacement(ParsedAttributesBase pa,
                            PageBlockContentResolverBase resolver, PlaceholderBase findMe,
                            String placeholderName, boolean probe, PlaceholderContainerTag placeholderTag,
                            ListContainer hostedList, CustomizationInfoProvider provider,
                            HttpServletRequest request, boolean composeMailsourceMode, CustomizationId customId)
                    {
                        // An explicit customization info provider overrides the container. The
                        // name is HTML-encoded because it is plain text inserted into page markup.
                        String listGroupName = (provider != null) ?
                                provider.getHostedObjectName() :
                                hostedList.getmName();
                        return new BlockContent(Util.encodeHTMLString(listGroupName));
                    }
                };
            }
        };
        groupNameDefn.setName(V2InfoPlaceholder.LIST_GROUP_NAME.getName());
        groupNameDefn.setDescriptionKey("hosted/customization.msg.listGroupNamePlaceholderHelptext"); // NLS-CHAR-IGNORE

        PlaceholderBaseTag groupDescDefn = new PlaceholderBaseTag()
        {
            @Override
            public CustomPlaceholderBase createPlaceholder(PlaceholderContainerTag tag)
            {
                return new CustomPlaceholderBase(
                        V2InfoPlaceholder.LIST_GROUP_DESCRIPTION.getName(), false, true, null, false, null)
                {
                    @Override
                    protected BlockContent defineReplacement(ParsedAttributesBase pa,
                            PageBlockContentResolverBase resolver, PlaceholderBase findMe,
                            String placeholderName, boolean probe, PlaceholderContainerTag placeholderTag,
                            ListContainer hostedList, CustomizationInfoProvider provider,
                            HttpServletRequest request, boolean composeMailsourceMode, CustomizationId customId)
                            throws InvalidPlaceholderException, InternalServerException,
                            PlaceholderReplacementException, InvalidRecursiveReplacementException,
                            AttributeValidationException
                    {
                        // Descriptions are not HTML-encoded. Instead they go through
                        // getDescriptionWithReplacements, which receives the resolver and this
                        // placeholder as well, so any placeholders inside the description text get
                        // expanded.
                        String groupDescription = (provider != null) ?
                                provider.getHostedObjectDescription() :
                                hostedList.getmPublicDescription();
                        String expandedDescription = getDescriptionWithReplacements(
                                hostedList, resolver, groupDescription,
                                probe, request, customId, this);
                        return new BlockContent(expandedDescription);
                    }
                };
            }
        };
        groupDescDefn.setName(V2InfoPlaceholder.LIST_GROUP_DESCRIPTION.getName());
        groupDescDefn.setDescriptionKey("hosted/customization.msg.listGroupDescriptionPlaceholderHelptext"); // NLS-CHAR-IGNORE

        PlaceholderBaseTag listOrGroupNameDefn = new PlaceholderBaseTag()
        {
            @Override
            public CustomPlaceholderBase createPlaceholder(PlaceholderContainerTag tag)
            {
                return new CustomPlaceholderBase(
                        V2InfoPlaceholder.LIST_OR_GROUP_NAME.getName(), false, true, null, false, null)
                {
                    @Override
                    protected BlockContent defineReplacement(ParsedAttributesBase pa,
                            PageBlockContentResolverBase resolver, PlaceholderBase findMe,
                            String placeholderName, boolean probe, PlaceholderContainerTag placeholderTag,
                            ListContainer hostedList, CustomizationInfoProvider provider,
                            HttpServletRequest request, boolean composeMailsourceMode, CustomizationId customId)
                    {
                        // Name sources in priority order: provider, then the list found for
                        // customId (its display name, or the container name when no list matches),
                        // then the container's list-or-group display name when it has a sequence
                        // number, else a fixed product name. An InternalServerException from any
                        // lookup falls back to the container name, so this placeholder never fails
                        // on it.
                        String listOrGroupName = null;
                        try
                        {
                            if(provider != null)
                            {
                                listOrGroupName = provider.getHostedObjectName();
                            }
                            else if(customId != null)
                            {
                                HostedListBase hostedListBase = hostedList.getList(customId);
                                if (hostedListBase != null)
                                {
                                    listOrGroupName = hostedListBase.getDisplayName();
                                }
                                else
                                {
                                    listOrGroupName = hostedList.getmName();
                                }
                            }
                            else if(hostedList.getmSeqNo() != null)
                            {
                                listOrGroupName = hostedList.getListOrGroupNameForDisplay();
                            }
                            else
                            {
                                listOrGroupName = "LISTSERV Maestro";
                            }
                        }
                        catch(InternalServerException e)
                        {
                            //fall back to the container name
                            listOrGroupName = hostedList.getmName();
                        }
                        return new BlockContent(Util.encodeHTMLString(listOrGroupName));
                    }
                };
            }
        };
        listOrGroupNameDefn.setName(V2InfoPlaceholder.LIST_OR_GROUP_NAME.getName());
        listOrGroupNameDefn.setDescriptionKey("hosted/customization.msg.listOrGroupNamePlaceholderHelptext"); // NLS-CHAR-IGNORE
        // The tree entry reuses the definition's name and description key, so editor help and
        // lookup name cannot drift apart.
        ZPlaceholderTreeInfo listOrGroupNameInfo = new ZPlaceholderTreeInfo("4", // NLS-CHAR-IGNORE
                listOrGroupNameDefn.getName(), false, true, 0,
                listOrGroupNameDefn.getDescriptionKey(), null, null, false, false);

        PlaceholderBaseTag listOrGroupDescDefn = new PlaceholderBaseTag()
        {
            @Override
            public CustomPlaceholderBase createPlaceholder(PlaceholderContainerTag tag)
            {
                return new CustomPlaceholderBase(
                        V2InfoPlaceholder.LIST_OR_GROUP_DESCRIPTION.getName(), false, true, null, false, null)
                {
                    @Override
                    protected BlockContent defineReplacement(ParsedAttributesBase pa,
                            PageBlockContentResolverBase resolver, PlaceholderBase findMe,
                            String placeholderName, boolean probe, PlaceholderContainerTag placeholderTag,
                            ListContainer hostedList, CustomizationInfoProvider provider,
                            HttpServletRequest request, boolean composeMailsourceMode, CustomizationId customId)
                            throws InternalServerException, PlaceholderReplacementException,
                            InvalidPlaceholderException, InvalidRecursiveReplacementException,
                            AttributeValidationException
                    {
                        // Same priority as the name: provider, then the list for customId, then
                        // container-level rules. Example: in MULTIPLE mode with an empty container
                        // description and lists A and B, next() returns A but hasNext is still
                        // true, so the description stays empty. With only list A, A's description
                        // is used.
                        String description = null;
                        try
                        {
                            if(provider != null)
                            {
                                description = provider.getHostedObjectDescription();
                            }
                            else if(customId != null)
                            {
                                HostedListBase hostedListBase = hostedList.getList(customId);
                                if (hostedListBase != null)
                                {
                                    description = hostedListBase.getmPublicDescription();
                                }
                                else
                                {
                                    description = hostedList.getmPublicDescription();
                                }
                            }
                            else
                            {
                                // The container description is set first, so when either inner
                                // exception is swallowed, this value remains the result.
                                description = hostedList.getmPublicDescription();

                                try
                                {
                                    // Any mode other than MULTIPLE switches to the single list's
                                    // description, even when the container has its own non-empty
                                    // one.
                                    if(hostedList.getMembershipAreaMode() != MembershipAreaMode.MULTIPLE)
                                    {
                                        // outside multiple list mode, use the description of the single list
                                        HostedListBase listBase = hostedList.getListForSingleListMode();
                                        description = listBase.getmPublicDescription();
                                    }
                                    else if(description == null || description.isEmpty())
                                    {
                                        // a group consisting of exactly one list uses that list's description
                                        Iterator<HostedListBase> hostedListBaseIterator = hostedList.getHostedLists();
                                        if(hostedListBaseIterator.hasNext())
                                        {
                                            HostedListBase listBase = hostedListBaseIterator.next();
                                            if(listBase != null)
                                            {
                                                if(!hostedListBaseIterator.hasNext())
                                                {
                                                    description = listBase.getmPublicDescription();
                                                }
                                            }
                                        }
                                    }
                                }
                                catch(ListContainer.RequiredListForSingleListModeNotFoundException e)
                                {
                                    //ignore exception
                                }
                                catch(InternalServerException e)
                                {
                                    //ignore exception
                                }
                            }
                        }
                        catch(InternalServerException e)
                        {
                            //fall back to the container description
                            description = hostedList.getmPublicDescription();
                        }
                        String expandedDescription = getDescriptionWithReplacements(
                                hostedList, resolver, description,
                                probe, request, customId, this);
                        return new BlockContent(expandedDescription);
                    }
                };
            }
        };
        listOrGroupDescDefn.setName(V2InfoPlaceholder.LIST_OR_GROUP_DESCRIPTION.getName());
        listOrGroupDescDefn.setDescriptionKey("hosted/customization.msg.listOrGroupDescriptionPlaceholderHelptext"); // NLS-CHAR-IGNORE
        // This description entry is also added to the outer, inner and page-global tree lists
        // below.
        ZPlaceholderTreeInfo listOrGroupDescInfo = new ZPlaceholderTreeInfo("5", // NLS-CHAR-IGNORE
                listOrGroupDescDefn.getName(), false, true, 0,
                listOrGroupDescDefn.getDescriptionKey(), null, null, false, false);

        // Returns the shared LogoURLPlaceholder instance, the same one resolvePlaceholder's
        // explicit logoURL check returns.
        PlaceholderBaseTag logoDefn = new PlaceholderBaseTag()
        {
            @Override
            public CustomPlaceholderBase createPlaceholder(PlaceholderContainerTag tag)
            {
                return LogoURLPlaceholder.getInstance(false);
            }
        };
        logoDefn.setName("logoURL"); // NLS-CHAR-IGNORE
        logoDefn.setDescriptionKey("hosted/customization.msg.customizedLogoPlaceholderHelptext"); // NLS-CHAR-IGNORE
        
        PlaceholderBaseTag listNameDefn = new PlaceholderBaseTag()
        {
            @Override
            public CustomPlaceholderBase createPlaceholder(PlaceholderContainerTag tag)
            {
                return new CustomPlaceholderBase(
                        V2InfoPlaceholder.LIST_NAME.getName(), false, true, null, false, null)
                {
                    @Override
                    protected BlockContent defineReplacement(ParsedAttributesBase pa,
                            PageBlockContentResolverBase resolver, PlaceholderBase findMe,
                            String placeholderName, boolean probe, PlaceholderContainerTag placeholderTag,
                            ListContainer hostedList, CustomizationInfoProvider provider,
                            HttpServletRequest request, boolean composeMailsourceMode, CustomizationId customId)
                            throws InternalServerException
                    {
                        // The default container is recognised by identity, so only that exact
                        // shared instance takes the bundle branch. Unlike the list-or-group name,
                        // this placeholder has no catch: an InternalServerException from getList
                        // or the display-name lookup propagates to the caller.
                        String listName = null;
                        if(provider != null)
                        {
                            listName = provider.getHostedObjectName();
                        }
                        else if(hostedList == ListContainerBaseAction.DEFAULT_CONTAINER)
                        {
                            //the default container has no real list behind it, so the
                            //name is taken from the subscriber page bundle
                            listName = HostedUtil.getSubscriberPageBundle((ListContainer)null)
                                    .getString("app.msg.dummyListContainerName");
                        }
                        else if(customId != null)
                        {
                            HostedListBase hostedListBase = hostedList.getList(customId);
                            if (hostedListBase != null)
                            {
                                listName = hostedListBase.getDisplayName();
                            }
                            else
                            {
                                listName = hostedList.getmName();
                            }
                        }
                        else
                        {
                            listName = hostedList.getListOrGroupNameForDisplay();
                        }
                        return new BlockContent(Util.encodeHTMLString(listName));
                    }
                };
            }
        };
        listNameDefn.setName(V2InfoPlaceholder.LIST_NAME.getName());
        listNameDefn.setDescriptionKey("hosted/customization.msg.listNamePlaceholderHelptext"); // NLS-CHAR-IGNORE
        
        PlaceholderBaseTag listDescDefn = new PlaceholderBaseTag()
        {
            @Override
            public CustomPlaceholderBase createPlaceholder(PlaceholderContainerTag tag)
            {
                return new CustomPlaceholderBase(
                        V2InfoPlaceholder.LIST_DESCRIPTION.getName(), false, true, null, false, null)
                {
                    @Override
                    protected BlockContent defineReplacement(ParsedAttributesBase pa,
                            PageBlockContentResolverBase resolver, PlaceholderBase findMe,
                            String placeholderName, boolean probe, PlaceholderContainerTag placeholderTag,
                            ListContainer hostedList, CustomizationInfoProvider provider,
                            HttpServletRequest request, boolean composeMailsourceMode, CustomizationId customId)
                            throws InternalServerException, PlaceholderReplacementException,
                            InvalidPlaceholderException, InvalidRecursiveReplacementException,
                            AttributeValidationException
                    {
                        // Here only SINGLE mode switches to the single list's description, while
                        // the list-or-group description switches for any mode other than MULTIPLE.
                        // A missing single-mode list falls back to the container description; an
                        // InternalServerException propagates.
                        String description = null;
                        try
                        {
                            if(provider != null)
                            {
                                description = provider.getHostedObjectDescription();
                            }
                            else if(hostedList == ListContainerBaseAction.DEFAULT_CONTAINER)
                            {
                                //the default container has no real list behind it, so the
                                //text is taken from the subscriber page bundle
                                description = HostedUtil.getSubscriberPageBundle((ListContainer)null)
                                        .getString("app.msg.dummyListContainerName");
                            }
                            else if(customId != null)
                            {
                                HostedListBase hostedListBase = hostedList.getList(customId);
                                if (hostedListBase != null)
                                {
                                    description = hostedListBase.getmPublicDescription();
                                }
                                else
                                {
                                    description = hostedList.getmPublicDescription();
                                }
                            }
                            else
                            {
                                // in single list mode, use the description of the single list
                                if (hostedList.getMembershipAreaMode() == MembershipAreaMode.SINGLE)
                                {
                                    HostedListBase listBase = hostedList.getListForSingleListMode();

                                    description = listBase.getmPublicDescription();
                                }
                                else
                                {
                                    description = hostedList.getmPublicDescription();
                                }
                            }
                        }
                        catch (ListContainer.RequiredListForSingleListModeNotFoundException e)
                        {
                            description = hostedList.getmPublicDescription();
                        }
                        String expandedDescription = getDescriptionWithReplacements(
                                hostedList, resolver, description,
                                probe, request, customId, this);
                        return new BlockContent(expandedDescription);
                    }
                };
            }
        };
        listDescDefn.setName(V2InfoPlaceholder.LIST_DESCRIPTION.getName());
        listDescDefn.setDescriptionKey("hosted/customization.msg.listDescriptionPlaceholderHelptext"); // NLS-CHAR-IGNORE

        // Registration order is also search order, since lookups return the first name match.
        // logoDefn goes only into the two logo variants, which is what the probe flag selects.
        sDatasetInfoPlaceholdersLogo.add(groupNameDefn);
        sDatasetInfoPlaceholdersNoLogo.add(groupNameDefn);
        sDatasetInfoPlaceholdersLogo.add(groupDescDefn);
        sDatasetInfoPlaceholdersNoLogo.add(groupDescDefn);
        sDatasetInfoPlaceholdersLogo.add(logoDefn);
        
        sListInfoPlaceholdersLogo.add(listNameDefn);
        sListInfoPlaceholdersNoLogo.add(listNameDefn);
        sListInfoPlaceholdersLogo.add(listDescDefn);
        sListInfoPlaceholdersNoLogo.add(listDescDefn);
        
        sDatasetInfoPlaceholdersLogo.add(listOrGroupNameDefn);
        sDatasetInfoPlaceholdersNoLogo.add(listOrGroupNameDefn);
        sDatasetInfoPlaceholdersLogo.add(listOrGroupDescDefn);
        sDatasetInfoPlaceholdersNoLogo.add(listOrGroupDescDefn);
        sListInfoPlaceholdersLogo.add(logoDefn);

        // These vectors feed only the editor tree copies returned above and take no part in
        // placeholder lookup.
        sDatasetOuterTemplatePlaceholdersForTreeDisplay.add(colorsFontsInfo);
        sDatasetOuterTemplatePlaceholdersForTreeDisplay.add(spacingInfo);
        sDatasetOuterTemplatePlaceholdersForTreeDisplay.add(listOrGroupNameInfo);
        sDatasetOuterTemplatePlaceholdersForTreeDisplay.add(listOrGroupDescInfo);
        sDatasetOuterTemplatePlaceholdersForTreeDisplay.add(new ZPlaceholderTreeInfo("5", "body", true, true, 0, "hosted/customization.msg.pageBodyPlaceholderHelptext", null, null, false, false)); // NLS-CHAR-IGNORE

        sDatasetInnerTemplatePlaceholdersForTreeDisplay.add(listOrGroupNameInfo);
        sDatasetInnerTemplatePlaceholdersForTreeDisplay.add(listOrGroupDescInfo);
        sDatasetInnerTemplatePlaceholdersForTreeDisplay.add(new ZPlaceholderTreeInfo("5", "body", true, true, 0, "hosted/customization.msg.pageBodyPlaceholderHelptext", null, null, false, false)); // NLS-CHAR-IGNORE

        sDatasetPageGlobalPlaceholdersForTreeDisplay.add(listOrGroupNameInfo);
        sDatasetPageGlobalPlaceholdersForTreeDisplay.add(listOrGroupDescInfo);
    }

    /**
     * With a tag present, a block tag in probe mode raises SkipThisOccurrenceException so the
     * caller skips that occurrence. Non-block tags, or any tag with probe false, return the tag's
     * placeholder. Example: a BlockTagBase with probe false returns its placeholder. A null tag
     * returns null.
     */
    @Override
    public PlaceholderBase resolvePlaceholderFromTag(PlaceholderContainerTag pct, boolean probe,
            StringBuilder sb, ListContainer hostedList, boolean composeMailsourceMode)
            throws SkipThisOccurrenceException
    {
        if(pct != null)
        {
            boolean blockDisabled = (pct instanceof BlockTagBase) ? probe : false;
            if(blockDisabled)
            {
                throw new SkipThisOccurrenceException();
            }
            return pct.getPlaceholder();
        }
        return null;
    }

    @Override
    protected String determineActualPageKey(HttpServletRequest httpServletRequest, CustomizationId customId,
            String pageName, PageKey key)
    {
        // For the "complete subscription" page, "#:member" is appended to the page key when the
        // subscriber is already a member, so member and non-member versions are kept apart.
        if(key == PageKey.SUBSCRIBE_PAGE_STEP2)
        {
            // Precondition: when customId is set, the session must hold a
            // completeSubscriptionForm, because the cast result is dereferenced without a null
            // check. getSession() creates a session if none exists. Example: pageName "p" with
            // seqNo 17 gives "p#:member", and with seqNo -1 gives "p".
            if (customId != null)
            {
                OutsideSubscribeCompleteSubscriptionForm form = (OutsideSubscribeCompleteSubscriptionForm)httpServletRequest.
                        getSession().getAttribute("completeSubscriptionForm");
                return pageName + ((form.getmSubscriberSeqNo() > -1L) ? ("#:member") : ""); // NLS-CHAR-IGNORE
            }
        }
        return pageName;
    }

    /**
     * Each constant's string is the exact, case-sensitive name matched against placeholder names
     * in templates. It is reachable both through the public final field and through getName.
     */
    public enum V2InfoPlaceholder implements InfoPlaceholderBase
    {
        PREVIOUS_SUBSCRIBER_ADDRESS("previousSubscriberAddress"),
        LIST_GROUP_NAME("listGroupName"),
        LIST_GROUP_DESCRIPTION("listGroupDescription"),
        LIST_CATEGORY_NAME("categoryName"),
        LIST_NAME("listName"),
        LIST_DESCRIPTION("listDescription"),
        LIST_OR_GROUP_NAME("listOrGroupName"),
        LIST_OR_GROUP_DESCRIPTION("listOrGroupDescription"),
        MULTI_SUBSCRIBE_LIST_NAMES("multiSubscribeListNames"),
        SUBSCRIPTION_RESULT_MESSAGE("subscriptionResultMessage"),
        FORWARD_JOB_SUBJECT("subject"),
        FORWARDER_SENDER_ADDRESS("senderAddress"),
        FORWARDEE_ADDRESSES("addresses"),
        LOGIN_LINK("loginLink");

        public final String mName;

        V2InfoPlaceholder(String name)
        {
            mName = name;
        }

        @Override
        public String getName()
        {
            return mName;
        }
    }

}
