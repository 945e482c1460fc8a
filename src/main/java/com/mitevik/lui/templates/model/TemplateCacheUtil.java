package com.mitevik.lui.templates.model;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.model.AdvancedTemplateStyles;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.HTMLPage;
import com.mitevik.lui.model.v06.FontList;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.templates.form.EditTemplateForm;
import com.mitevik.lui.templates.model.it028.DesignStationery;
import com.mitevik.lui.templates.model.it028.SystemTemplate;
import com.mitevik.lui.templates.model.it028.TemplateContentType;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholder;
import com.mitevik.lui.templates.model.it028.TemplateSource;
import com.mitevik.lui.templates.model.it028.UserDesignStationery;
import com.mitevik.lui.templates.model.it028.UserTemplate;
import com.mitevik.lui.templates.model.it028.UserTemplateFolderNodeContent;
import com.mitevik.lui.templates.model.it028.UserTemplateTree;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contains utility methods related to template/stationery caches that do not belong inside
 * CacheBase.
 */
public class TemplateCacheUtil {
    /*
     * NOTE: instances of this enum are REPRESENTING the specified templates: this is NOT a mapping.
     * To obtain the matching cache, please use the getMatchingCache() method instead, since it
     * CALCULATES the matching class based on the corresponding Java switch statement for the enum
     * type.
     */
    public enum Type {
        EXPERT_TEMPLATE(0),
        DESIGN_STATIONERY(1);

        public final int mCode;
        public final String mSeqNoPrefix;

        Type (int code) {
            mCode = code;
            mSeqNoPrefix = code + "-";
        }

        /**
         * Returns the cache matching the current enum value
         */
        public CacheBase<? extends UserContentTemplate> getMatchingCache() {
            switch (this) {
            case EXPERT_TEMPLATE:
                return TemplateCache.getInstance();
            case DESIGN_STATIONERY:
                return DesignStationeryCache.getInstance();
            default:
                throw new IncompatibleClassChangeError();
            }
        }
    }

    public static class ZTypeAndSeqNo {
        @NotNull
        public final Type mType;

        @NotNull
        public final String mSeqNo;

        public ZTypeAndSeqNo(
            @NotNull final Type pType,
            @NotNull final String pSeqNo)
        {
            mType = pType;
            mSeqNo = pSeqNo;
        }

        public ZTypeAndSeqNo(@NotNull final UserTemplate pTemplate) {
            assert pTemplate.getmSeqNo() != null;
            mType = Type.EXPERT_TEMPLATE;
            mSeqNo = pTemplate.getmSeqNo();
        }

        public ZTypeAndSeqNo(@NotNull final UserDesignStationery pStationery) {
            assert pStationery.getSeqNo() != null;
            mType = Type.DESIGN_STATIONERY;
            mSeqNo = pStationery.getSeqNo();
        }

        public ZTypeAndSeqNo(@NotNull final String pTypeAndSeqNo) {
            if (pTypeAndSeqNo.startsWith(Type.EXPERT_TEMPLATE.mSeqNoPrefix))
                mType = Type.EXPERT_TEMPLATE;
            else if (pTypeAndSeqNo.startsWith(Type.DESIGN_STATIONERY.mSeqNoPrefix))
                mType = Type.DESIGN_STATIONERY;
            else
                throw new Error();
            mSeqNo = pTypeAndSeqNo.substring(mType.mSeqNoPrefix.length());
        }

        @Override
        public String toString() {
            return mType.mSeqNoPrefix + mSeqNo;
        }

        @Override
        public int hashCode() {
            return toString().hashCode();
        }

        @Override
        public boolean equals(final Object pObject) {
            return
                (pObject instanceof ZTypeAndSeqNo) &&
                (mType == ((ZTypeAndSeqNo)pObject).mType) &&
                (mSeqNo.equals(((ZTypeAndSeqNo)pObject).mSeqNo));
        }
    }

    public static final String DEFAULT_IMAGE_URL_PATTERN =
            "(/lui/images/default(2|3|2_640|3_640|4_640|Logo).png)";

    private TemplateCacheUtil() {
        // empty
    }

    /**
     * Move a template to a new location in a different scope.
     * @param pOldScope old scope
     * @param pNewScope new scope
     * @param pNewName template name
     * @param pContent tree node content of the template to move
     * @return resolved name. Can be not equal to pNewName
     */
    public static String moveTemplateToNewScopeTree(
		@NotNull final CacheScope pOldScope,
		@NotNull final CacheScope pNewScope,
        @NotNull final String pNewName,
        @NotNull final TreeViewNodeContent pContent)
        throws InternalServerException
    {
        assert Sync.hasLock(TemplateCache.MULTI_TEMPLATE_LOCK);

        // code below is essential thread safe due to top caller is protected with MULTI_TEMPLATE_LOCK

        final TemplateCache templCache = TemplateCache.getInstance();
        final DesignStationeryCache stationeryCache = DesignStationeryCache.getInstance();

        final UserTemplateTree templateTreeOld =
            (UserTemplateTree) ScopeSharedTreeType.USER_TEMPLATES.get(pOldScope);
        final String oldNodeSeqNo = templateTreeOld.getNodeSeqNoByContent(pContent);

        LinkedList<TreeViewNode.BackupInfo> backup = null;
        if(oldNodeSeqNo != null) {
            backup = templateTreeOld.getPathForNode(oldNodeSeqNo);
        }

        final UserTemplateTree templateTreeNew =
            (UserTemplateTree) ScopeSharedTreeType.USER_TEMPLATES.get(pNewScope);

        String newNodeSeqNo = templateTreeNew.getmRootSeqNo();

        // populate hierarchy from the backup
        try{
            if(backup != null){
                for(int i=backup.size() - 1;i>=0;){
                    final TreeViewNode.BackupInfo binfo = backup.get(i--);
                    final TreeViewNodeContent content = binfo.mContent;
                    if(!(content instanceof UserTemplateFolderNodeContent)){
                        continue;
                    }

                    //check is such folder exists
                    final UserTemplateFolderNodeContent ucontent = (UserTemplateFolderNodeContent)content;
                    String folder = null;
                    for(final Iterator<String> itree=templateTreeNew.getChildSeqNos(newNodeSeqNo);itree.hasNext();){
                        final String seqno = itree.next();
                        final TreeViewNodeContent ncontent = templateTreeNew.getNodeContent(seqno);
                        if(ncontent instanceof UserTemplateFolderNodeContent){
                            final UserTemplateFolderNodeContent ufcontent = (UserTemplateFolderNodeContent) ncontent;
                            if(ufcontent.getFolderName().equals(ucontent.getFolderName())){
                                folder = seqno;
                                break;
                            }
                        }
                    }
                    if(folder != null){
                        newNodeSeqNo = folder;
                    }else{
                        newNodeSeqNo = templateTreeNew.createNode(newNodeSeqNo, content);
                    }
                }
            }
        }catch(final TreeViewTree.NodeNotFoundException | TreeViewNode.ChildInvalidInParentException | TreeViewNode.AddChildNotSupportedException e){
            throw new Error("Not supposed to happen",e);
        }

        int copyCnt = 1;
        while(true) {
            String copyName = pNewName;
            if (copyCnt > 1) {
                copyName += "_" + copyCnt;
            }

            final String copyName2 = copyName;
            if (templCache.existsEntryWithCompareAttribute(pNewScope, copyName2) ||
                stationeryCache.existsEntryWithCompareAttribute(pNewScope, copyName2)) {
                ++copyCnt;
                continue;
            }

            //create the new node and store the tree
            try{
                templateTreeNew.createNode(newNodeSeqNo, pContent);

                templateTreeNew.getTreeType().saveForUser(pNewScope, templateTreeNew); 

                //delete node in the old tree
                templateTreeOld.deleteNode(oldNodeSeqNo, null);

                templateTreeOld.getTreeType().saveForUser(pOldScope, templateTreeOld); //save the updated tree info
            }catch(TreeViewNode.NodeCannotBeDeletedException | TreeViewTree.NodeNotFoundException | TreeViewNode.ChildInvalidInParentException | TreeViewNode.AddChildNotSupportedException | TreeViewNode.InnerContentException e){
                throw new Error("Not supposed to happen",e);
            }

            return copyName;
        }
    }

    /**
     Creates a copy of the specified user template, with uniquified name for the specified scope.
     */
    public static UserTemplate copyUserTemplate(
		final UserTemplate pOriginal,
		final CacheScope pScope,
		final LUIResources pResources)
        throws InternalServerException
    {
        /*
         * lock access to other scopes to avoid creating matching names for more than one scope at
         * the same time
         */
        try (Sync.Lock l = Sync.getLock(TemplateCache.MULTI_TEMPLATE_LOCK, pScope)) {
            String copyName = getNameForCopy(pOriginal.getmName(), pScope, pResources);
            UserTemplate retVal = new UserTemplate(copyName, pOriginal);
            retVal.store(pScope);
            TemplateCache.getInstance().addEntryToCache(retVal, pScope);
            return retVal;
        }
    }

    /**
     Creates a copy of the specified user design stationery, with uniquified name for the specified
     scope.
     */
    public static UserDesignStationery copyUserStationery(
		final UserDesignStationery pOriginal,
		final CacheScope pScope,
		final LUIResources pResources)
        throws InternalServerException
    {
        /*
         * lock access to other scopes to avoid creating matching names for more than one scope at
         * the same time
         */
        try (Sync.Lock l = Sync.getLock(TemplateCache.MULTI_TEMPLATE_LOCK, pScope)) {
            return createStationeryCopy(
                pOriginal.getmName(),
                pOriginal.getmHTMLPage(),
                pOriginal.getmWebFonts(),
                pResources,
                pOriginal.ismUseDropIns(),
                pOriginal.getmDropInOpeningTag(),
                pOriginal.getmDropInClosingTag(),
                pOriginal.getmCharset(),
                pOriginal.ismAutoCSSInlining(),
                pOriginal.ismEnabled(),
                pScope);
        }
    }

    /**
     Creates a copy of the specified default system template, with uniquified name for the
     specified scope.
     */
    public static UserTemplate copySystemTemplate(
		SystemTemplate pOriginal,
		final String pLocalizedContentLanguage,
		final AdvancedTemplateStyles pAdvancedStyles,
		final CacheScope pScope,
		final ResourceBundle pResources)
        throws InternalServerException
    {
        /*
         * lock access to other scopes to avoid creating matching names for more than one scope at
         * the same time
         */
        try (Sync.Lock l = Sync.getLock(TemplateCache.MULTI_TEMPLATE_LOCK, pScope)) {
            String copyName = pOriginal.getmName();
            if (pOriginal.getAvailableLanguages().size() > 1) {
                copyName +=
                    " (" + pResources.getString(
                        "content/contentEditorTemplateLanguagePanel.option.expertTemplateLanguage." +
                        pLocalizedContentLanguage) + ")";
            }
            copyName = getNameForCopy(copyName, pScope, pResources);
            UserTemplate retVal = new UserTemplate(
                copyName, pOriginal, pLocalizedContentLanguage, pAdvancedStyles);
            retVal.store(pScope);
            TemplateCache.getInstance().addEntryToCache(retVal, pScope);
            return retVal;
        }
    }

    /**
     Creates a copy of the specified default design stationery, with uniquified name for the
     specified scope.
     */
    public static UserDesignStationery copySystemStationery(
		DesignStationery pOriginal,
		final AdvancedTemplateStyles pAdvancedStyles,
		final CacheScope pScope,
		final ResourceBundle pResources)
        throws InternalServerException
    {
        /*
         * lock access to other scopes to avoid creating matching names for more than one scope at
         * the same time
         */
        try (Sync.Lock l = Sync.getLock(TemplateCache.MULTI_TEMPLATE_LOCK, pScope)) {
            // first copy web fonts and HTML page and apply custom styles
            HTMLPage htmlPageCopy = new HTMLPage(pOriginal.getmHTMLPage());
            StringBuilder htmlCode = new StringBuilder(htmlPageCopy.getmHTMLCode());
            // apply advanced styles
            pAdvancedStyles.applyStylesToHtml(htmlCode);
            // remove all the advanced styles markers
            AdvancedTemplateStyles.removeCustomStyleMarkersFromHtml(htmlCode);
            // add own website root to all default image links, so the default images can be
            // referenced from external email servers
            htmlPageCopy.setmHTMLCode(htmlCode.toString().replaceAll(
                "src=\"" + DEFAULT_IMAGE_URL_PATTERN + "\"",
                "src=\"" + LUIMain.getServerProtocolAndHost(pScope) + "$1\""));

            // Add all web fonts used in created stationery copy
            FontList webFontsUsed = pAdvancedStyles.getFontList()
                .addAllNotPresent(pOriginal.getmWebFonts())
                .getWebFontsInUse(htmlCode);

            UserDesignStationery retVal = createStationeryCopy(
                pOriginal.getmName(),
                htmlPageCopy,
                webFontsUsed,
                pResources,
                pOriginal.ismUseDropIns(),
                pOriginal.getmDropInOpeningTag(),
                pOriginal.getmDropInClosingTag(),
                pOriginal.getmCharset(),
                pOriginal.ismAutoCSSInlining(),
                false,   // copied stationery is disabled by default
                pScope);

            try {
                retVal.resolveLogo(pScope);
            } catch (IOException e) {
                throw new InternalServerException("Unable to read logo", e);
            }

            return retVal;
        }
    }

    /**
     * Creates a new expert template and stores it in the according cache.
     */
    public static UserTemplate createUserTemplate(
        final String pName,
        final String pMultiLanguageAttribute,
        final boolean pUseDropIns,
        final boolean pHasAltText,
        final TemplateContentType pContentType,
        final String pOpeningTag,
        final String pClosingTag,
        final String pCharset,
        final TemplateSource pTemplateSource,
        final boolean pEnabled,
        final CacheScope pScope)
            throws InternalServerException
    {
        /*
         * lock access to other scopes to avoid creating matching names for more than one scope at
         * the same time
         */
        try (Sync.Lock scopeLock = Sync.getLock(TemplateCache.MULTI_TEMPLATE_LOCK, pScope)) {
            String uniquifiedName = getUniqueName(pName, pScope);
            UserTemplate newTemplate = new UserTemplate(
                uniquifiedName, pMultiLanguageAttribute, pUseDropIns, pHasAltText, pContentType,
                pOpeningTag, pClosingTag, pCharset, pTemplateSource);

            // Run completness check for expert template
            newTemplate.setmComplete(EditTemplateForm.parsePlaceholdersAndCheckCompleteness(
                    newTemplate.getmTemplateSource(),
                    newTemplate.getmContentType(),
                    newTemplate.ismHasAltText(),
                    newTemplate.getmOpeningTag(),
                    newTemplate.getmClosingTag()));
            newTemplate.setmEnabled(newTemplate.ismComplete() && pEnabled);

            newTemplate.store(pScope);
            TemplateCache.getInstance().addEntryToCache(newTemplate, pScope);
            return newTemplate;
        }
    }

    /**
     Creates a new design stationery and stores it in the according cache.
     */
    public static UserDesignStationery createUserStationery(
        final String pName,
        final HTMLPage pHTMLPage,
        final FontList pWebFonts,
        final boolean pUseDropIns,
        final String pOpeningTag,
        final String pClosingTag,
        final String pCharset,
        final boolean pAutoCSSInlining,
        final boolean pEnabled,
        final CacheScope pScope)
            throws InternalServerException
    {
        // lock access to other scopes to avoid creating matching names for more than one scope at
        // the same time
        try (Sync.Lock scopeLock = Sync.getLock(TemplateCache.MULTI_TEMPLATE_LOCK, pScope)) {
            String uniquifiedName = getUniqueName(pName, pScope);
            UserDesignStationery newStationery =
                new UserDesignStationery(
                    uniquifiedName, pHTMLPage, pWebFonts, pUseDropIns, pOpeningTag, pClosingTag,
                    pCharset, pAutoCSSInlining, pEnabled);
            newStationery.store(pScope);
            DesignStationeryCache.getInstance().addEntryToCache(newStationery, pScope);
            return newStationery;
        }
    }

    /**
     * Imports the next user template from the given stream and adds it to the specified scope.
     */
    public static UserTemplate importUserTemplate(
		final ObjectInputStream pIn,
		final CacheScope pScope)
        throws InternalServerException
	{
        return (UserTemplate)doImport(
            pIn,
            pScope,
            (pEntry) -> TemplateCache.getInstance().addEntryToCache((UserTemplate)pEntry, pScope));
    }

    /**
     Imports the next user design stationery object from the given stream and adds it to the
     specified scope.
     */
    public static UserDesignStationery importUserStationery(
		final ObjectInputStream pIn,
		final CacheScope pScope)
        throws InternalServerException
    {
        return (UserDesignStationery)doImport(
            pIn,
            pScope,
            (pEntry) -> DesignStationeryCache.getInstance().addEntryToCache((
                UserDesignStationery)pEntry, pScope));
    }

    private static UserContentTemplate doImport(
		final ObjectInputStream pIn,
		final CacheScope pScope,
		final Consumer<UserContentTemplate> pAddToCache)
        throws InternalServerException{
        /*
         * lock access to other scopes to avoid creating matching names for more than one scope at
         * the same time
         */
        try {
            try (Sync.Lock scopeLock = Sync.getLock(TemplateCache.MULTI_TEMPLATE_LOCK, pScope)) {
                UserContentTemplate retVal = (UserContentTemplate) pIn.readObject();
                if (retVal instanceof UserDesignStationery) {   // for stationery - adjust image links
                    UserDesignStationery newStationery = (UserDesignStationery) retVal;
                    HTMLPage htmlPage = newStationery.getmHTMLPage();
                    htmlPage.setmHTMLCode(htmlPage.getmHTMLCode().replaceAll(
                            "src=\"" + DEFAULT_IMAGE_URL_PATTERN + "\"",
                            "src=\"" + LUIMain.getServerProtocolAndHost(pScope) + "$1\""));
                }
                retVal.setmName(getUniqueName(retVal.getmName(), pScope));
                retVal.storeAfterImport(pScope);
                pAddToCache.accept(retVal);
                return retVal;
            }
        }
        catch (IOException |
                ClassNotFoundException e) {
            throw new InternalServerException("Unable to import template", e);
        }
    }

    /**
     Renames the given user template to the given name, within the according cache.
     */
    public static UserTemplate renameUserTemplate(
        final String pSeqNo,
        final String pNewName,
        final CacheScope pScope)
            throws CacheBase.EntryNameAlreadyExistsException, InternalServerException
    {
        return (UserTemplate)rename(
            pSeqNo, pNewName, pScope, TemplateCache.getInstance(), DesignStationeryCache.getInstance());
    }

    /**
     Renames the given user design stationery to the given name, within the according cache.
     */
    public static UserDesignStationery renameUserStationery(
        final String pSeqNo,
        final String pNewName,
        final CacheScope pScope)
            throws CacheBase.EntryNameAlreadyExistsException, InternalServerException
    {
        return (UserDesignStationery)rename(
            pSeqNo, pNewName, pScope, DesignStationeryCache.getInstance(), TemplateCache.getInstance());
    }

    private static UserContentTemplate rename(
        final String pSeqNo,
        final String pNewName,
        final CacheScope pScope,
        final CacheBase<? extends UserContentTemplate> pCache,
        final CacheBase<? extends UserContentTemplate> pOtherCache)
        throws InternalServerException, CacheBase.EntryNameAlreadyExistsException{

        /*
         * lock access to other scopes to avoid creating matching names for more than one scope at
         * the same time
         */
        try (Sync.Lock scopeLock = Sync.getLock(TemplateCache.MULTI_TEMPLATE_LOCK, pScope)) {
        UserContentTemplate result = null;
        for (Iterator<String> it = pCache.getEntrySeqNosOrdered(pScope); it.hasNext();) {
            String seqNo = it.next();
            UserContentTemplate http = pCache.getEntry(pScope, seqNo);
            if (seqNo.equals(pSeqNo)) {
                result = http;
                continue;
            }

            if (http != null && http.getmName().equals(pNewName)) {
                throw new CacheBase.EntryNameAlreadyExistsException(http);
            }
        }

        // other cache may not contain this name too
        for (Iterator<String> it = pOtherCache.getEntrySeqNosOrdered(pScope); it.hasNext();) {
            final UserContentTemplate http = pOtherCache.getEntry(pScope, it.next());
            if (http != null && http.getmName().equals(pNewName)) {
                throw new CacheBase.EntryNameAlreadyExistsException(http);
            }
        }

        // Rename the entry:
        if (result != null) {
            result.renameCompareAttribute(pNewName, pScope);
        }
        return result;
        }
    }

    /**
     Creates a copy of the specified user design stationery, with uniquified name for the specified
     scope.
     */
    private static UserDesignStationery createStationeryCopy(
        final String pOriginalName,
        final HTMLPage pHTMLPage,
        final FontList pWebFonts,
        final ResourceBundle pResources,
        final boolean pUseDropIns,
        final String pOpeningTag,
        final String pClosingTag,
        final String pCharset,
        final boolean pAutoCSSInlining,
        final boolean pEnabled,
        final CacheScope pScope)
            throws InternalServerException
    {
        String copyName = getNameForCopy(pOriginalName, pScope, pResources);
        UserDesignStationery retVal =
            new UserDesignStationery(
                copyName, pHTMLPage, pWebFonts, pUseDropIns, pOpeningTag, pClosingTag, pCharset,
                pAutoCSSInlining, pEnabled);
        retVal.store(pScope);
        DesignStationeryCache.getInstance().addEntryToCache(retVal, pScope);
        return retVal;
    }

    /**
     Calculates a name of the form "Copy of (pBaseName)" which is not yet registered as template
     ID inside one of the caches on the given scope.
     */
    private static String getNameForCopy(
        final String pBaseName,
        final CacheScope pScope,
        final ResourceBundle pResources)
            throws InternalServerException
    {
        String retVal;
        String formatString = pResources.getString("app.msg.copyOfForFirstCopy");
        for(int occurrence = 1; true; ++occurrence) {
            retVal = Util.format(formatString, new Object[]{pBaseName, occurrence});

            if (TemplateCache.getInstance().existsEntryWithCompareAttribute(pScope, retVal, null) ||
                DesignStationeryCache.getInstance().existsEntryWithCompareAttribute(pScope, retVal, null)) {
                // all further attempts use the format for subsequent copies
                if (occurrence == 1) {
                    formatString = pResources.getString("app.msg.copyOfForSubsequentCopies");
                }
                continue;
            }

            return retVal;
        }
    }

    private static String getUniqueName(
        final String pOldName,
        final CacheScope pScope)
        throws InternalServerException
    {
        String uniquifiedName = pOldName;
        for (int count = 1; true; count++) {
            String test = (count == 1) ? pOldName : pOldName + " (" + count + ")";

            if (TemplateCache.getInstance().existsEntryWithCompareAttribute(pScope, test, null) ||
                DesignStationeryCache.getInstance().existsEntryWithCompareAttribute(pScope, test, null)) {
                continue;
            }
            uniquifiedName = test;
            break;
        }
        return uniquifiedName;
    }

    /**
     * This method is meant to be used to help users "un-set" highly technical design stationeries,
     * making them just a regular expert template. For simplicity's sake, this method just returns
     * null (without exceptions) if the given stationery cannot be found within the specified scope,
     * still treating the operation as successful in this case.
     */
    public static UserTemplate convertUserStationeryToTemplate(
        final UserDesignStationery pStationery, final CacheScope pScope)
            throws InternalServerException
    {
        DesignStationeryCache stationeryCache = DesignStationeryCache.getInstance();
        try (Sync.Lock scopeLock = Sync.getLock(TemplateCache.MULTI_TEMPLATE_LOCK, pScope)) {
            assert pStationery.getSeqNo() != null;
            UserDesignStationery currentStationery =
                stationeryCache.getEntry(pScope, pStationery.getSeqNo());
            if (currentStationery == null) {
                return null;
            }

            // remove original stationery
            assert currentStationery.getSeqNo() != null;
            stationeryCache.deleteEntry(pScope, currentStationery.getSeqNo(), true, false);

            // find code indicating each editable block
            boolean useDropIns = currentStationery.ismUseDropIns();
            String openingTag, closingTag;

            if (useDropIns) {
                openingTag = currentStationery.getmDropInOpeningTag();
                closingTag = currentStationery.getmDropInClosingTag();
            }
            else {
                openingTag = "{{";
                closingTag = "}}";
            }
            // create HTML page and create template source for new template
            HTMLPage page = new HTMLPage(currentStationery.getmHTMLPage());
            TemplateSource templateSource = new TemplateSource();

            StringBuilder sb = new StringBuilder(page.getmHTMLCode());
            for (int num = 1; ; num++) {
                String blockStart =
                    MessageFormat.format("<!--block-start:{0}--><div", num);
                int blockStartIndex = sb.indexOf(blockStart);
                if (blockStartIndex <= -1) {
                    break;
                }
                int contentStartIndex = sb.indexOf(">", blockStartIndex + blockStart.length());
                if (contentStartIndex <= -1) {
                    break;
                }
                contentStartIndex += ">".length();
                int contentEndIndex =
                    sb.indexOf(
                        MessageFormat.format(
                            "</div><!--block-end:{0}-->", num), contentStartIndex);

                if (contentEndIndex > contentStartIndex) {
                    // found:

                    // create placeholder for this editable area
                    String id = "Placeholder" + num;
                    TemplatePlaceholder ph = new TemplatePlaceholder();
                    ph.setmID(id);
                    ph.setmDisplayName("Placeholder " + num);
                    ph.setmValueType(TemplatePlaceholder.ValueType.HTML);
                    ph.setmPreviewAutoText(TemplatePlaceholder.PreviewAutoText.USER_DEFINED);
                    ph.setmPreviewUserDefinedText(removeLeadingTabs(
                        sb.substring(contentStartIndex, contentEndIndex)));
                    ph.setmRequired(false);

                    templateSource.setPlaceholder(ph);

                    // replace editable section with placeholder acronym
                    String newContent = "\n" + openingTag + "#" + id + closingTag + "\n";
                    sb.replace(contentStartIndex, contentEndIndex, newContent);
                }
            }

            // remove any stationery-specific tags from HTML code
            convertUserStationeryCodeToStandardHtml(sb);

            page.setmHTMLCode(sb.toString());
            templateSource.setmHTMLPage(page);
            // set empty plain text
            templateSource.setmPlainText("");
            templateSource.setmAutoCSSInlining(currentStationery.ismAutoCSSInlining());
            UserTemplate template = createUserTemplate(
                currentStationery.getmName(), "", useDropIns, true, TemplateContentType.HTML,
                openingTag, closingTag, currentStationery.getmCharset(), templateSource,
                currentStationery.ismEnabled(), pScope);
            return template;
        }
    }

    /**
     * Removes all code specific to design stationeries from HTML code, which is not needed for
     * storing expert templates with HTML content.
     * @param pHTML   The HTML code editable.
     */
    public static void convertUserStationeryCodeToStandardHtml(StringBuilder pHTML) {
        AdvancedTemplateStyles.removeCustomStyleMarkersFromHtml(pHTML);
        DesignStationery.removeCustomWidgetAttributesFromHtml(pHTML);
        // remove custom tags needed to tell which font div tag is used by which widget
        String htmlString = pHTML.toString().replaceAll("("
            + MessageFormat.format("<!--block-start:{0}-->", "\\d+")
            + "<div[^>]*)\\s"
            + "data-template-font=\"[^\"]+\"",
            "$1");
        htmlString = htmlString.replaceAll("("
            + MessageFormat.format("<!--block-start:{0}-->", "\\d+")
            + "<div[^>]*)\\s"
            + "data-template-font-size-multiplier=\"[^\"]+\"",
            "$1");
        pHTML.setLength(0);
        pHTML.append(htmlString);
        // remove special marker code from HTML code
        DesignStationery.removeEditableBlockMarkersFromHtml(pHTML, false);
    }

    private static String removeLeadingTabs(String pText) {
        final StringTokenizer tokenizer = new StringTokenizer(pText, "\r\n");
        int minTabs = Integer.MAX_VALUE;
        while (minTabs > 0 && tokenizer.hasMoreTokens()) {
            final String line = tokenizer.nextToken();
            if (!line.trim().isEmpty()) {
                int lineTabs = 0;
                for (int i = 0; i < line.length() && line.charAt(i) == '\t'; i++) {
                    lineTabs++;
                }
                minTabs = Math.min(minTabs, lineTabs);
            }
        }
        if (minTabs > 0) {
            final StringBuilder result = new StringBuilder();
            final StringTokenizer resultTokenizer = new StringTokenizer(pText, "\r\n", true);
            while (resultTokenizer.hasMoreTokens()) {
                final String line = resultTokenizer.nextToken();
                if (!line.trim().isEmpty()) {
                    if (line.charAt(0) == '\t') {
                        result.append(line.substring(minTabs)).append("\r\n");
                    }
                    else {
                        result.append(line).append("\r\n");
                    }
                }
            }
            while (!result.isEmpty() && (result.charAt(0) == '\r' || result.charAt(0) == '\n')) {
                result.deleteCharAt(0);
            }
            while (!result.isEmpty() && (result.charAt(result.length() - 1) == '\r' ||
                result.charAt(result.length() - 1) == '\n')) {
                result.deleteCharAt(result.length() - 1);
            }
            return result.toString();
        }
        return pText;
    }

    /**
     * Encodes a template name so it can be used as a file name.
     */
    public static String encodeNameAsFilename(String pName) {
        StringBuilder name = new StringBuilder(pName);
        for(int index = pName.length() - 1; index >= 0; index--) {
            char c = name.charAt(index);
            if ((c < 'A' || c > 'Z') && (c < 'a' || c > 'z') && (c < '0' || c > '9') &&
                c != '_' && c != '-' && c != '.') {
                // it's a character that can't be part of a file name: remove it.
                name.deleteCharAt(index);
            }
        }
        if (name.isEmpty()) {
            name.append("template");
        }
        return name.toString();
    }

    /**
     * Returns the HTML code updated such that any default images (like the default logo, default
     * image 2 or 3) in the given HTML code will be replaced with references to actual image files.
     * Any of these files are added to the given tree set.
     */
    @NotNull
    public static String replaceDefaultImagesWithRelativeName(
        @NotNull String pHTMLCode, @NotNull TreeSet<String> pImageFileNames,
        @NotNull String pPrefixUrl) {
        Pattern p = Pattern.compile(
            "src=\"(" + Pattern.quote(pPrefixUrl) + ")?" +
                DEFAULT_IMAGE_URL_PATTERN + "\"");
        Matcher m = p.matcher(pHTMLCode);

        if(!m.find()) {
            return pHTMLCode;
        }

        StringBuilder b = new StringBuilder();
        do{
            m.appendReplacement(b, "src=\"default$3.png\"");
            pImageFileNames.add("default" + m.group(3) + ".png");
        }while(m.find());

        return m.appendTail(b).toString();
    }

    public static void replaceDefaultImagesWithAbsoluteUrl(
        @NotNull StringBuilder pHTMLCode, @NotNull String pPrefixUrl) {
        Pattern p = Pattern.compile("src=\"" + DEFAULT_IMAGE_URL_PATTERN + "\"");
        Matcher m = p.matcher(pHTMLCode);

        if(!m.find()) {
            return;
        }

        final String replacement = "src=\"" + pPrefixUrl + "$1\"";
        StringBuilder b = new StringBuilder();
        do{
            m.appendReplacement(b, replacement);
        }while(m.find());

        pHTMLCode.replace(0, pHTMLCode.length(), m.appendTail(b).toString());
    }
}
