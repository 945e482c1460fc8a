/*
 * Supplies the public description of a list or list container as a system drop-in, permitted only
 * where the selected recipient list is accessible. Each constructor reads the description from a
 * different source object. The text is built on demand: welcome-mail placeholders are first turned
 * into drop-ins, then nested {{...}} system drop-ins are expanded, and markup is stripped for the
 * plain-text part.
 */
package com.mitevik.lui.model.sysdropin;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.hosted.actions2.ListContainerNotificationMailCustomizationAction;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.InvalidRecursiveReplacementException;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.ListservListInfo;
import com.mitevik.lui.model.SysDropInReplacer;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.CustomizationInfoProvider;
import com.mitevik.lui.model.transformations.ContentTransformationUtil;

import java.util.EnumSet;

public class SysDropInListDescription extends SysDropInBaseSimple {
    private final String mDescription;

    @Override
    public boolean isReplacementAllowed(EnumSet<JobModelPropertyAccess> contextInformation) {
        // A null context counts as no access, so replacement is refused.
        return contextInformation != null && contextInformation.contains(JobModelPropertyAccess.SELECTED_RECIPIENT_LIST);
    }

    public SysDropInListDescription(ListservListInfo listInfo) {
        // For a listserv list, the title serves as the description.
        this.mDescription = listInfo.getTitle();
    }

    public SysDropInListDescription(CustomizationInfoProvider listInfo) {
        this.mDescription = listInfo.getHostedObjectDescription();
    }

    public SysDropInListDescription(HostedListBase object) {
        this.mDescription = object.getmPublicDescription();
    }

    public SysDropInListDescription(ListContainer container) {
        this.mDescription = container.getmPublicDescription();
    }

    @Override
    public boolean isEqualTo(Object sdi) {
        return this.mDescription.equals(((SysDropInListDescription) sdi).mDescription);
    }

    /**
     * Other system drop ins may be nested inside me (along with any registered user drop ins)
     */
    @Override
    public String getReplacementContent(
        SysDropInBaseSimple sdi,
        @NotNull CacheScope jobInfo,
        @Nullable SysDropInReplacer.ContentPart contentPart,
        boolean encodeHTML
    ) throws InvalidRecursiveReplacementException, DropInElementCache.DropInReplacementException, InternalServerException {

        // Placeholders are converted first so that the replacement pass below also resolves them.
        StringBuilder sb = new StringBuilder(
            ListContainerNotificationMailCustomizationAction.welcomeMailJobPlaceholdersToDropIns(mDescription)
        );

        // When no outer drop-in is given, this instance is passed on instead, so nested
        // replacement always receives a non-null drop-in.
        SysDropInBaseSimple.replaceSimpleSystemDropIns(
            sb, "{{", "}}", sdi == null ? this : sdi, jobInfo, null, LAYOUT_CUSTOMIZATION,
            "dropIns/dropInReplacement.err.replacement.edit", contentPart, true
        );

        // This runs after the replacement so that values inserted by nested drop-ins are converted
        // to text as well.
        if (contentPart == SysDropInReplacer.ContentPart.ALT_TEXT) {
            // the plain-text part must not contain HTML markup
            ContentTransformationUtil.convertHTMLToText(sb, false, false);
        }
        return sb.toString();
    }
}
