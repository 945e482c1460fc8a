/*
 * Keeps up to three versions of a layout part (edit, production and production backup) and moves
 * parts between them. set petrifies every part it stores and will not overwrite an existing
 * backup. copy clones the source version before storing it, so the destination does not share the
 * source's part. createFromOld builds an instance from the older it019 layout object by converting
 * each version according to its concrete type. isDirty reports when the edit version differs from
 * production.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.HostedImageReferenceHolder;
import com.mitevik.lui.hosted.model.it019.SubscriberPagesLayoutCustomization;

import java.io.Serializable;

@SuppressWarnings("UnusedDeclaration")
public class CustomizableLayoutObject
    implements Serializable
{
    static final long serialVersionUID = -5772894418442020312L;

    private CustomizableLayoutPart mProductionVersion;

    private CustomizableLayoutPart mProductionVersionBackup;

    private CustomizableLayoutPart mEditVersion;

    /**
     * Clones each non-null slot with CustomizableLayoutPart.clone and assigns the fields directly.
     * This bypasses set, so neither the petrify call nor the backup protection applies.
     */
    @Override
    public CustomizableLayoutObject clone()
    {
        // ---------------------------------------------------------------------
        // Create copy.
        // ---------------------------------------------------------------------
        final CustomizableLayoutObject result = new CustomizableLayoutObject();

        // ---------------------------------------------------------------------
        // Clone contents.
        // ---------------------------------------------------------------------
        result.mEditVersion = mEditVersion == null ? null : mEditVersion.clone();
        result.mProductionVersion = mProductionVersion == null ? null : mProductionVersion.clone();
        result.mProductionVersionBackup = mProductionVersionBackup == null ? null : mProductionVersionBackup.clone();

        // ---------------------------------------------------------------------
        // Done.
        // ---------------------------------------------------------------------
        return result;
    }

    /**
     * Converts a layout object of the old model into this model.
     */
    public static CustomizableLayoutObject createFromOld(final com.mitevik.lui.hosted.model.it019.CustomizableLayoutObject source)
    {
        // ---------------------------------------------------------------------
        // Create copy.
        // ---------------------------------------------------------------------
        final CustomizableLayoutObject result = new CustomizableLayoutObject();

        // ---------------------------------------------------------------------
        // Clone contents.
        // ---------------------------------------------------------------------
        result.mProductionVersion = createLayoutPartFromOld(source.get(CustomizationVersion.PRODUCTION));
        // Each old version maps to the same slot here, and a missing old version gives a null
        // slot.
        result.mProductionVersionBackup = createLayoutPartFromOld(source.get(CustomizationVersion.PRODUCTION_BACKUP));
        result.mEditVersion = createLayoutPartFromOld(source.get(CustomizationVersion.EDIT));

        // ---------------------------------------------------------------------
        // Done.
        // ---------------------------------------------------------------------
        return result;
    }

    /**
     * Converts a layout part of the old model into the matching part of this
     * model.
     */
    private static CustomizableLayoutPart createLayoutPartFromOld(final com.mitevik.lui.hosted.model.it019.CustomizableLayoutPart source)
    {
        // -----------------------------------------------------------------
        // Check parameters.
        // -----------------------------------------------------------------
        if (source == null)
        {
            return null;
        }

        // ---------------------------------------------------------------------
        // Convert based on the concrete type of the old part.
        // ---------------------------------------------------------------------
        final CustomizableLayoutPart result;
        // Dispatches on the old concrete type to the matching factory of this model. A part
        // matching none of the listed types is cast to the subscriber pages page layout base, and
        // a part of any other type fails that cast with ClassCastException.
        if (source instanceof com.mitevik.lui.hosted.model.it019.MemberAreaLayoutCustomization.ErrorHeaderAndFooter)
        {
            result = (CustomizableLayoutPart) ErrorHeaderAndFooter.createFromOld((com.mitevik.lui.hosted.model.it019.MemberAreaLayoutCustomization.ErrorHeaderAndFooter)source);
        }
        else if (source instanceof com.mitevik.lui.hosted.model.it019.MemberAreaLayoutCustomization.ErrorText)
        {
            result = (CustomizableLayoutPart) ErrorText.createFromOld((com.mitevik.lui.hosted.model.it019.MemberAreaLayoutCustomization.ErrorText)source);
        }
        else if (source instanceof com.mitevik.lui.hosted.model.it019.MemberAreaLayoutCustomization.NotificationMailContent)
        {
            result = (CustomizableLayoutPart) NotificationMailContent.createFromOld((com.mitevik.lui.hosted.model.it019.MemberAreaLayoutCustomization.NotificationMailContent)source);
        }
        else if (source instanceof com.mitevik.lui.hosted.model.it019.MemberAreaLayoutCustomization.MessagePageContent)
        {
            result = (CustomizableLayoutPart) MessagePageContent.createFromOld((com.mitevik.lui.hosted.model.it019.MemberAreaLayoutCustomization.MessagePageContent)source);
        }
        else if (source instanceof com.mitevik.lui.hosted.model.it019.HostedListLayoutCustomization.PageLayout)
        {
            result = (CustomizableLayoutPart) HostedListPageLayout.createFromOld((com.mitevik.lui.hosted.model.it019.HostedListLayoutCustomization.PageLayout)source);
        }
        else
        {
            // This layout part must be the subscriber pages layout customization
            // page layout base.
            result = (CustomizableLayoutPart) PageLayout.createFromOld((SubscriberPagesLayoutCustomization.PageLayoutBase)source);
        }

        // ---------------------------------------------------------------------
        // Done.
        // ---------------------------------------------------------------------
        return result;
    }

    /**
     * Adds the edit, production and production backup versions of this
     * object to the specified result.
     */
    public void addHostedImageReferenceHolders(@NotNull final HostedImageReferenceHolder.VectorBase result)
    {
        // Adds all three slots, including null ones.
        result.add(mEditVersion);
        result.add(mProductionVersion);
        result.add(mProductionVersionBackup);
    }

    public boolean isDirty()
    {
        // Compares the edit and production parts with Util.areObjectsEqual, so the result depends
        // on the parts' equals.
        return !Util.areObjectsEqual(mEditVersion, mProductionVersion);
    }

    /**
     * For the backup slot this always clears it, because set accepts null there even when a backup
     * exists.
     */
    public void remove(final CustomizationVersion version)
    {
        set(version, null);
    }

    public boolean isEmpty()
    {
        return mEditVersion == null && mProductionVersion == null && mProductionVersionBackup == null;
    }

    /**
     * Any version other than EDIT and PRODUCTION, null included, reads the backup slot.
     */
    public CustomizableLayoutPart get(final CustomizationVersion version)
    {
        if (version == CustomizationVersion.EDIT)
        {
            return mEditVersion;
        }
        else if (version == CustomizationVersion.PRODUCTION)
        {
            return mProductionVersion;
        }
        else
        {
            return mProductionVersionBackup;
        }
    }

    /**
     * Stores the part and petrifies it when it is non-null; versions other than EDIT and
     * PRODUCTION write the backup slot.
     */
    public void set(final CustomizationVersion version, final CustomizableLayoutPart part)
    {
        if (version == CustomizationVersion.EDIT)
        {
            mEditVersion = part;
            if (mEditVersion != null)
            {
                mEditVersion.petrify();
            }
        }
        else if (version == CustomizationVersion.PRODUCTION)
        {
            mProductionVersion = part;
            if (mProductionVersion != null)
            {
                mProductionVersion.petrify();
            }
        }
        else
        {
            // The backup is written only to clear it or when it is empty. For example, copying
            // PRODUCTION to PRODUCTION_BACKUP twice keeps the first copy until the backup is
            // removed.
            if (part == null || mProductionVersionBackup == null)
            {
                mProductionVersionBackup = part;
                if (mProductionVersionBackup != null)
                {
                    mProductionVersionBackup.petrify();
                }
            }
        }
    }

    /**
     * Copies the layout from the source version to the destination version.
     */
    public void copy(final CustomizationVersion source, final CustomizationVersion destination)
    {
        final CustomizableLayoutPart sourcePart = get(source);
        // Cloning keeps the destination from sharing the source's object. A null source clears the
        // destination, including the backup slot.
        final CustomizableLayoutPart copy = sourcePart != null ? sourcePart.clone() : null;
        set(destination, copy);
    }
}
