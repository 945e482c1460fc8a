/*
 * Resolves the v1 placeholder names found in customized hosted pages into replacement content, and
 * picks which stored page text a request should render. Static initializers build two registries,
 * dataset-level and list-level info placeholders, once at class load. Each registry comes in two
 * variants: the Logo one adds logoURL and is chosen when displayTree is true, the NoLogo one
 * otherwise. Each has parallel tree-display descriptors. resolvePlaceholder and
 * resolvePlaceholderFromTag look names up in these registries, and the methods here only read them
 * after class load. determineActualPageKey adapts the page key on subscribe step 2 from session
 * state.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ReadOnlyIterator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.DefaultLayoutVersion;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.LayoutCustomization;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MemberAreaLayoutCustomization;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.hosted.model.it030.PageKey;
import com.mitevik.lui.hosted.model.it030.PageLayout;
import com.mitevik.lui.hosted.model.it030.TemplateKey;
import com.mitevik.lui.hosted.subs.custom.CustomValuePlaceholderBase;
import com.mitevik.lui.hosted.subs.form.OutsideSubscribeStep2Form;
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

@SuppressWarnings({"JavadocReference"})
public class PageBlockContentResolver extends PageBlockContentResolverBase {

    // Dataset-level tags matched by name in getDatasetInfoPlaceholder; after the static block the
    // Logo vector holds datasetName, datasetDescription and logoURL, the NoLogo vector only the
    // first two.
    private static final Vector<PlaceholderBaseTag> sDatasetInfoPlaceholdersLogo = new Vector();
    private static final Vector<PlaceholderBaseTag> sDatasetInfoPlaceholdersNoLogo = new Vector();
    // Tree-display descriptors kept in step with the tag vectors: ids "0", "1", "2" follow the
    // order tags are added, so a new tag needs a descriptor with the next id in each vector that
    // receives the tag.
    private static final Vector<LayoutCustomization.ZPlaceholderTreeInfo> sDatasetInfoPlaceholdersForTreeDisplayLogo = new Vector();
    private static final Vector<LayoutCustomization.ZPlaceholderTreeInfo> sDatasetInfoPlaceholdersForTreeDisplayNoLogo = new Vector();

    // One shared instance serves every occurrence of the v2 list-group-name placeholder; its name
    // comes from the v2 enum so v1 pages can use that v2 name, and it always renders the
    // HTML-encoded container name.
    private static final CustomPlaceholderBase sV2ListGroupNamePlaceholder =
        new CustomPlaceholderBase(com.mitevik.lui.hosted.subs.custom.v2.PageBlockContentResolver.V2InfoPlaceholder.LIST_GROUP_NAME.mName, false, true, null, false, null) {
            protected BlockContentBase defineReplacement(ParsedAttributesBase parsedAttributes, PageBlockContentResolverBase viewer,
                PlaceholderBase placeholder, String criterion, boolean buildUrl, PlaceholderContainerTag perPlaceholderInfo,
                ListContainer container, CustomizationInfoProvider infoProvider, HttpServletRequest request, boolean displayTree, CustomizationId subscriberId) {
                return new BlockContent(Util.encodeHTMLString(container.getmName()));
            }
        };

    static {
        // The anonymous tag builds its placeholder through createPlaceholder; the tag name set
        // below must equal the placeholder text, because lookup compares against the tag name.
        PlaceholderBaseTag tag = new PlaceholderBaseTag() {
            public PlaceholderBase createPlaceholder(PlaceholderContainerTag perPlaceholderInfo) {
                return new CustomPlaceholderBase(PageBlockContentResolver.V1InfoPlaceholder.DATASET_NAME.getName(),
                    false, true, null, false, null) {
                    protected BlockContentBase defineReplacement(ParsedAttributesBase parsedAttributes, PageBlockContentResolverBase viewer,
                        PlaceholderBase placeholder, String criterion, boolean buildUrl, PlaceholderContainerTag perPlaceholderInfo,
                        ListContainer container, CustomizationInfoProvider infoProvider, HttpServletRequest request, boolean displayTree, CustomizationId subscriberId) {
                        // Prefers the info provider's hosted object name and falls back to the
                        // container name; HTML-encoding applies to both branches, so the stored
                        // names are inserted as text, not markup.
                        return new BlockContent(Util.encodeHTMLString(
                            infoProvider != null ? infoProvider.getHostedObjectName() : container.getmName()));
                    }
                };
            }
        };
        tag.setName("datasetName");
        tag.setDescriptionKey("hosted/customization/listContainer/customizeLayout.msg.datasetNamePlaceholderHelptext");
        // The same tag object is shared by both variants, so datasetName resolves identically
        // whatever displayTree is.
        sDatasetInfoPlaceholdersLogo.add(tag);
        sDatasetInfoPlaceholdersNoLogo.add(tag);
        sDatasetInfoPlaceholdersForTreeDisplayLogo.
            add(new LayoutCustomization.ZPlaceholderTreeInfo("0", tag.getName(), false, true, 0, tag.getDescriptionKey(), null, null, false, false));
        sDatasetInfoPlaceholdersForTreeDisplayNoLogo.
            add(new LayoutCustomization.ZPlaceholderTreeInfo("0", tag.getName(), false, true, 0, tag.getDescriptionKey(), null, null, false, false));

        tag = new PlaceholderBaseTag() {
            public PlaceholderBase createPlaceholder(PlaceholderContainerTag perPlaceholderInfo) {
                return new CustomPlaceholderBase(PageBlockContentResolver.V1InfoPlaceholder.DATASET_DESCRIPTION.getName(),
                    false, true, null, false, null) {
                    protected BlockContentBase defineReplacement(ParsedAttributesBase parsedAttributes, PageBlockContentResolverBase viewer,
                        PlaceholderBase placeholder, String criterion, boolean buildUrl, PlaceholderContainerTag perPlaceholderInfo,
                        ListContainer container, CustomizationInfoProvider infoProvider, HttpServletRequest request, boolean displayTree, CustomizationId subscriberId)
                    throws InvalidPlaceholderException, InternalServerException, PlaceholderReplacementException, InvalidRecursiveReplacementException, AttributeValidationException {
                        // The description may itself contain placeholders, so it goes through
                        // getDescriptionWithReplacements, which expands them against the same
                        // container and request, with this placeholder handed over as the current
                        // one.
                        String description = infoProvider != null ? infoProvider.getHostedObjectDescription() : container.getmPublicDescription();
                        return new BlockContent(getDescriptionWithReplacements(container, viewer, description, buildUrl, request, subscriberId, this));
                    }
                };
            }
        };
        tag.setName("datasetDescription");
        tag.setDescriptionKey("hosted/customization/listContainer/customizeLayout.msg.datasetDescriptionPlaceholderHelptext");
        sDatasetInfoPlaceholdersLogo.add(tag);
        sDatasetInfoPlaceholdersNoLogo.add(tag);
        sDatasetInfoPlaceholdersForTreeDisplayLogo.
            add(new LayoutCustomization.ZPlaceholderTreeInfo("1", tag.getName(), false, true, 0, tag.getDescriptionKey(), null, null, false, false));
        sDatasetInfoPlaceholdersForTreeDisplayNoLogo.
            add(new LayoutCustomization.ZPlaceholderTreeInfo("1", tag.getName(), false, true, 0, tag.getDescriptionKey(), null, null, false, false));

        tag = new PlaceholderBaseTag() {
            public PlaceholderBase createPlaceholder(PlaceholderContainerTag perPlaceholderInfo) {
                // logoURL is added only to the Logo variants, so with displayTree false it is not
                // found here and resolvePlaceholder reaches its separate logoURL branch instead.
                return LogoURLPlaceholder.getInstance(false);
            }
        };
        tag.setName("logoURL");
        tag.setDescriptionKey("hosted/customization/listContainer/customizeLayout.msg.customizedLogoPlaceholderHelptext");
        sDatasetInfoPlaceholdersLogo.add(tag);
        sDatasetInfoPlaceholdersForTreeDisplayLogo.add(new LayoutCustomization.ZPlaceholderTreeInfo("2", tag.getName(), false, true, 0, tag.getDescriptionKey(), null, null, false, false));
    }

    private static final Vector<PlaceholderBaseTag> sListInfoPlaceholdersLogo = new Vector();
    private static final Vector<PlaceholderBaseTag> sListInfoPlaceholdersNoLogo = new Vector();
    private static final Vector<LayoutCustomization.ZPlaceholderTreeInfo> sListInfoPlaceholdersForTreeDisplayLogo = new Vector();
    private static final Vector<LayoutCustomization.ZPlaceholderTreeInfo> sListInfoPlaceholdersForTreeDisplayNoLogo = new Vector();

    static {
        PlaceholderBaseTag tag = new PlaceholderBaseTag() {
            public PlaceholderBase createPlaceholder(PlaceholderContainerTag perPlaceholderInfo) {
                return new CustomPlaceholderBase(PageBlockContentResolver.V1InfoPlaceholder.LIST_NAME.getName(),
                    false, true, null, false, null) {
                    protected BlockContentBase defineReplacement(ParsedAttributesBase parsedAttributes, PageBlockContentResolverBase viewer,
                        PlaceholderBase placeholder, String criterion, boolean buildUrl, PlaceholderContainerTag perPlaceholderInfo,
                        ListContainer container, CustomizationInfoProvider infoProvider, HttpServletRequest request, boolean displayTree, CustomizationId subscriberId)
                    throws InternalServerException {
                        // Fallback chain: info provider name first, then the subscriber's own list
                        // in the container (looked up by subscriberId.mID), then the container's
                        // list-or-group display name. Example: no provider, a subscriber id whose
                        // list lookup returns null, so the result is the container name.
                        if (infoProvider != null) {
                            return new BlockContent(Util.encodeHTMLString(infoProvider.getHostedObjectName()));
                        } else if (subscriberId != null) {
                            HostedListBase list = container.getHostedList(subscriberId.mID);
                            if (list != null) {
                                return new BlockContent(Util.encodeHTMLString(list.getDisplayName()));
                            }
                        }
                        return new BlockContent(Util.encodeHTMLString(container.getListOrGroupNameForDisplay()));
                    }
                };
            }
        };
        // Unlike the dataset tags, the name is taken from the enum, so tag name and placeholder
        // name cannot drift apart.
        tag.setName(PageBlockContentResolver.V1InfoPlaceholder.LIST_NAME.getName());
        tag.setDescriptionKey("hosted/customization/listContainer/customizeLayout.msg.listNamePlaceholderHelptext");
        sListInfoPlaceholdersLogo.add(tag);
        sListInfoPlaceholdersNoLogo.add(tag);
        sListInfoPlaceholdersForTreeDisplayLogo.
            add(new LayoutCustomization.ZPlaceholderTreeInfo("0", tag.getName(), false, true, 0, tag.getDescriptionKey(), null, null, false, false));
        sListInfoPlaceholdersForTreeDisplayNoLogo.
            add(new LayoutCustomization.ZPlaceholderTreeInfo("0", tag.getName(), false, true, 0, tag.getDescriptionKey(), null, null, false, false));

        tag = new PlaceholderBaseTag() {
            public PlaceholderBase createPlaceholder(PlaceholderContainerTag perPlaceholderInfo) {
                return new CustomPlaceholderBase(PageBlockContentResolver.V1InfoPlaceholder.LIST_DESCRIPTION.getName(),
                    false, true, null, false, null) {
                    protected BlockContentBase defineReplacement(ParsedAttributesBase parsedAttributes, PageBlockContentResolverBase viewer,
                        PlaceholderBase placeholder, String criterion, boolean buildUrl, PlaceholderContainerTag perPlaceholderInfo,
                        ListContainer container, CustomizationInfoProvider infoProvider, HttpServletRequest request, boolean displayTree, CustomizationId subscriberId)
                    throws InternalServerException, PlaceholderReplacementException, InvalidPlaceholderException, InvalidRecursiveReplacementException, AttributeValidationException {
                        // Starts at null so every source that yields nothing falls through to the
                        // next; even a provider returning a null description ends up at the
                        // container fallback below.
                        String description = null;
                        if (infoProvider != null) {
                            description = infoProvider.getHostedObjectDescription();
                        } else if (subscriberId != null) {
                            HostedListBase list = container.getHostedList(subscriberId.mID);
                            if (list != null) {
                                description = list.getmPublicDescription();
                            }
                        }
                        if (description == null) {
                            // When the container has no required single-mode list, the exception
                            // routes to the container's own public description instead of failing
                            // the page.
                            try {
                                description = container.getListForSingleListMode().getmPublicDescription();
                            } catch (ListContainer.RequiredListForSingleListModeNotFoundException rlfslmnf) {
                                description = container.getmPublicDescription();
                            }
                        }
                        // Here the placeholder argument, not this anonymous instance, is handed to
                        // the description expansion.
                        return new BlockContent(getDescriptionWithReplacements(container, viewer, description, buildUrl, request, subscriberId, placeholder));
                    }
                };
            }
        };
        tag.setName(PageBlockContentResolver.V1InfoPlaceholder.LIST_DESCRIPTION.getName());
        tag.setDescriptionKey("hosted/customization/listContainer/customizeLayout.msg.listDescriptionPlaceholderHelptext");
        sListInfoPlaceholdersLogo.add(tag);
        sListInfoPlaceholdersNoLogo.add(tag);
        sListInfoPlaceholdersForTreeDisplayLogo.
            add(new LayoutCustomization.ZPlaceholderTreeInfo("1", tag.getName(), false, true, 0, tag.getDescriptionKey(), null, null, false, false));
        sListInfoPlaceholdersForTreeDisplayNoLogo.
            add(new LayoutCustomization.ZPlaceholderTreeInfo("1", tag.getName(), false, true, 0, tag.getDescriptionKey(), null, null, false, false));

        tag = new PlaceholderBaseTag() {
            public PlaceholderBase createPlaceholder(PlaceholderContainerTag perPlaceholderInfo) {
                // Same logo tag setup as for datasets: present only in the Logo list variants,
                // under descriptor id "2".
                return LogoURLPlaceholder.getInstance(false);
            }
        };
        tag.setName("logoURL");
        tag.setDescriptionKey("hosted/customization/listContainer/customizeLayout.msg.customizedLogoPlaceholderHelptext");
        sListInfoPlaceholdersLogo.add(tag);
        sListInfoPlaceholdersForTreeDisplayLogo.add(new LayoutCustomization.ZPlaceholderTreeInfo("2", tag.getName(), false, true, 0, tag.getDescriptionKey(), null, null, false, false));
    }

    public PageBlockContentResolver() {
        // Begins with content reset by the base class, so a fresh resolver holds no content from
        // any earlier page.
        resetContent();
    }

    // Factory hook through which the base resolver wraps raw text and its placeholder table in
    // this package's BlockContent type.
    public BlockContentBase createBlockContent(String initialText, Hashtable<String, PlaceholderBase> placeholders) {
        return new BlockContent(initialText, placeholders);
    }

    // Handles a placeholder occurring again; buffer holds its name text. Property placeholders
    // fail with the illegalDuplicatePlaceholder message key, template preview and
    // replace-with-body placeholders raise DuplicatePlaceholderOccurrenceException, and any other
    // type passes silently.
    public void validatePlaceholderFound(StringBuilder buffer, PlaceholderBase placeholder)
    throws ZXUnableToReplacePlaceholderException, DuplicatePlaceholderOccurrenceException {
    	if (placeholder instanceof PropertyPlaceholderBase) {
            throw new ZXUnableToReplacePlaceholderException(
                AttributeValidationContext.DEFINE_REPLACEMENT, "hosted/customization.err.illegalDuplicatePlaceholder", buffer.toString());
        } else if (placeholder instanceof TemplatePreviewTextPlaceholder || placeholder instanceof ReplaceWithBodyPlaceholder) {
            throw new DuplicatePlaceholderOccurrenceException(buffer.toString());
        }
    }

    // A placeholder already supplied is returned unchanged; otherwise sources are tried in order
    // and the first match wins. Example: "logoURL" with displayTree true matches in the dataset
    // Logo registry; with false, both NoLogo registries miss and the logoURL branch supplies it.
    // Unknown names return null.
    public PlaceholderBase resolvePlaceholder(boolean displayTree, StringBuilder buffer, String text, PlaceholderBase placeholder)
    throws AttributeValidationException {
        if (placeholder == null) {
            placeholder = getDatasetInfoPlaceholder(buffer.toString(), displayTree);
        }
        if (placeholder == null) {
            placeholder = getListInfoPlaceholder(buffer.toString(), displayTree);
        }
        if (placeholder == null && PageStyleSheetPlaceholder.PLACEHOLDER_NAME.equals(buffer.toString())) {
            placeholder = PageStyleSheetPlaceholder.getInstance(false);
        }
        if (placeholder == null && "logoURL".equals(buffer.toString())) {
            placeholder = LogoURLPlaceholder.getInstance(false);
        }
        if (placeholder == null && sV2ListGroupNamePlaceholder.getmName().equals(buffer.toString())) {
            placeholder = sV2ListGroupNamePlaceholder;
        }
        if (placeholder == null && CustomValuePlaceholderBase.PLACEHOLDER_NAME.equals(buffer.toString())) {
            // Only the custom value placeholder is created per occurrence, because it carries the
            // raw text of that occurrence.
            placeholder = new CustomValuePlaceholder(text);
        }
        return placeholder;
    }

    public PlaceholderBase resolvePlaceholderFromTag(PlaceholderContainerTag tag, boolean isBlock, StringBuilder buffer,
                                                                 ListContainer container, boolean displayTree)
    throws SkipThisOccurrenceException {
        // Without a tag, the registry follows the container's membership area mode: SINGLE uses
        // list placeholders, every other mode uses dataset placeholders. A block tag met in block
        // context raises SkipThisOccurrenceException so the caller passes over it; otherwise the
        // tag supplies its own placeholder.
        if (tag == null) {
            PlaceholderBase placeholder = (container.getMembershipAreaMode() ==
                    MembershipAreaMode.SINGLE) ? getListInfoPlaceholder(buffer.toString(), displayTree) :
                    getDatasetInfoPlaceholder(buffer.toString(), displayTree);
            return placeholder;
        } else if (tag instanceof BlockTagBase && isBlock) {
            throw new SkipThisOccurrenceException();                 
        } else {
            return tag.getPlaceholder();
        }
    }

    protected String getContentForPage(ListContainer container, CustomizationId subscriberId, PageKey key,
                                       CustomizationVersion backgroundVersion, CustomizationVersion bodyVersion, 
                                       CustomizationVersion templateVersion, boolean isBackgroundPageRequest,
                                       HttpServletRequest request)
    throws InternalServerException, NetUtil.UnableToGetResponseFromURLException {
        // With the lPT parameter present (any value), background requests load content by
        // background version only. The V1 edit-profile page returns the inner body of the
        // member-area edit-list-profile template, or null when either the customization or the
        // template is missing. Every other page loads with a null subscriber.
        if (request.getParameter("lPT") != null) {
            if (isBackgroundPageRequest) {
                return container.getUserDefinedPageBlockContent(key, backgroundVersion, request);
            } else if (key == PageKey.EDIT_PROFILE_PAGE &&
                       container.getDefaultLayoutVersion(backgroundVersion) == DefaultLayoutVersion.V1) {
                MemberAreaLayoutCustomization mMemberAreaCustomization = container.getmMemberAreaCustomization();
                PageLayout pageLayout = mMemberAreaCustomization != null ?
                        mMemberAreaCustomization.getTemplate(TemplateKey.EDIT_LIST_PROFILE_TEMPLATE, templateVersion) : null;
                return pageLayout != null ? pageLayout.getmInnerBody() : null;
            } else {
                return container.getUserDefinedPageBlockContent(key, null, request, backgroundVersion,
                                                                bodyVersion, templateVersion);
            }
        } else if (!isBackgroundPageRequest && subscriberId != null) {
            return container.getUserDefinedPageBlockContent(key, subscriberId, request, backgroundVersion, bodyVersion, templateVersion);
        } else {
            return container.getUserDefinedPageBlockContent(key, backgroundVersion, request);
        }
    }

    // Linear search of the variant chosen by displayTree; a null or unknown name matches nothing
    // and returns null, letting callers try the next source.
    protected static PlaceholderBase getDatasetInfoPlaceholder(String name, boolean displayTree) {
        Vector tags = displayTree ? sDatasetInfoPlaceholdersLogo : sDatasetInfoPlaceholdersNoLogo;
        for (int i = 0; i < tags.size(); i++) {
            if (((PlaceholderBaseTag)tags.elementAt(i)).getName().equals(name)) {
                return ((PlaceholderBaseTag)tags.elementAt(i)).getPlaceholder();
            }
        }
        return null;
    }

    // Returns 3 when displayTree is true (logo entry included) and 2 otherwise.
    public static int getDatasetInfoPlaceholdersCount(boolean displayTree) {
        return (displayTree) ? sDatasetInfoPlaceholdersLogo.size() : sDatasetInfoPlaceholdersNoLogo.size();
    }

    public static Iterator<LayoutCustomization.ZPlaceholderTreeInfo> getDatasetInfoPlaceholdersForTreeDisplay(boolean displayTree) {
        // Callers receive the shared class-wide vectors only through a ReadOnlyIterator wrapper,
        // never the vectors themselves.
        return new ReadOnlyIterator((displayTree) ? sDatasetInfoPlaceholdersForTreeDisplayLogo.iterator() :
            sDatasetInfoPlaceholdersForTreeDisplayNoLogo.iterator());
    }

    protected static PlaceholderBase getListInfoPlaceholder(String name, boolean displayTree) {
        // Same lookup as for datasets, over the list registries; null on no match.
        Vector tags = displayTree ? sListInfoPlaceholdersLogo : sListInfoPlaceholdersNoLogo;
        for (int i = 0; i < tags.size(); i++) {
            if (((PlaceholderBaseTag)tags.elementAt(i)).getName().equals(name)) {
                return ((PlaceholderBaseTag)tags.elementAt(i)).getPlaceholder();
            }
        }
        return null;
    }

    public static int getListInfoPlaceholdersCount(boolean displayTree) {
        // Returns 3 when displayTree is true and 2 otherwise, as for datasets.
        return (displayTree) ? sListInfoPlaceholdersLogo.size() : sListInfoPlaceholdersNoLogo.size();
    }

    public static Iterator<PlaceholderBaseTag> getListInfoPlaceholders(boolean displayTree) {
        return new ReadOnlyIterator((displayTree) ? sListInfoPlaceholdersLogo.iterator() : sListInfoPlaceholdersNoLogo.iterator());
    }

    public static Iterator<LayoutCustomization.ZPlaceholderTreeInfo> getListInfoPlaceholdersForTreeDisplay(boolean displayTree) {
        return new ReadOnlyIterator((displayTree) ? sListInfoPlaceholdersForTreeDisplayLogo.iterator() :
            sListInfoPlaceholdersForTreeDisplayNoLogo.iterator());
    }

    protected String determineActualPageKey(HttpServletRequest request, CustomizationId subscriberId, String currentKey, PageKey key) {
        // on subscribe step 2, a subscriber already known to the session gets the member variant of the page key
        if (key == PageKey.SUBSCRIBE_PAGE_STEP2 && subscriberId != null) {
            // The form must be in the session whenever this branch runs, or the call on form
            // throws NullPointerException. Example: key "k" with subscriber sequence number 0
            // becomes "k#:member"; with -1 it stays "k".
            OutsideSubscribeStep2Form form =
                (OutsideSubscribeStep2Form)request.getSession().getAttribute("subscribeStep2Form");
            currentKey += (form.getmSubscriberSeqNo() > -1 ? "#:member" : "");
        }
        return currentKey;
    }

    // Placeholder names as written in page text; within this class only datasetName,
    // datasetDescription, listName and listDescription get registered resolvers.
    public static enum V1InfoPlaceholder implements InfoPlaceholderBase {
        PREVIOUS_SUBSCRIBER_ADDRESS("previousSubscriberAddress"),
        DATASET_NAME("datasetName"),
        DATASET_DESCRIPTION("datasetDescription"),
        LIST_CATEGORY_NAME("categoryName"),
        LIST_NAME("listName"),
        LIST_DESCRIPTION("listDescription"),
        HOSTED_OBJECT_NAME("hostedObjectName"),
        OBJECT_NAME("objectName"),
        MULTI_SUBSCRIBE_LIST_NAMES("multiSubscribeListNames"),
        SUBSCRIPTION_RESULT_MESSAGE("subscriptionResultMessage"),
        FORWARD_JOB_SUBJECT("subject"),
        FORWARDER_SENDER_ADDRESS("senderAddress"),
        FORWARDEE_ADDRESSES("addresses"),
        LOGIN_LINK("loginLink");

        public final String mName;

        private V1InfoPlaceholder(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }

    }

}
