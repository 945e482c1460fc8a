package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.CustomizationVersion;

import java.io.Serializable;

/**
 * Grouping HostedList customizable layout objects. Holds a production version, a backup of the
 * production version and an edit version.
 */
@Deprecated
public class CustomizableLayoutObject implements Serializable
{

    /** Explicitly take control on storage compatibility. */
    static final long serialVersionUID = -5772894418442020312L;

    /** Version in production state. */
    private CustomizableLayoutPart mProductionVersion;

    /** Backup of the version in production state. */
    private CustomizableLayoutPart mProductionVersionBackup;

    /** Version in edit state. */
    private CustomizableLayoutPart mEditVersion;

    /**
     * Dirty means the edit version differs from production. The backup plays no part.
     */
    public boolean isDirty() 
    {
        return !Util.areObjectsEqual(mEditVersion, mProductionVersion);
    }

    /**
     * Removes one version of managed customizable layout part.
     *
     * @param pVersion version state
     */
    public void remove(CustomizationVersion pVersion) 
    {
        set(pVersion, null);
    }

    /**
     * If no version of customizable layout is defined at all.
     *
     * @return true, if no version is defined at all
     */
    public boolean isEmpty() 
    {
        // An object with no version left can be dropped by its container.
        return mEditVersion == null && mProductionVersion == null && mProductionVersionBackup == null;
    }

    /**
     * Gets one version of customizable layout part.
     *
     * @param pVersion version state
     * @return CustomizableLayoutPart, null if no data are assigned
     */
    public CustomizableLayoutPart get(CustomizationVersion pVersion) 
    {
        // Any version other than EDIT or PRODUCTION, null included, selects the backup.
        if (pVersion == CustomizationVersion.EDIT)
        {
            return mEditVersion;
        }
        else if (pVersion == CustomizationVersion.PRODUCTION)
        {
            return mProductionVersion;
        }
        else
        {
            return mProductionVersionBackup;
        }
    }

    /**
     * Sets (or removes) one version of customizable layout part.
     *
     * @param pVersion version state
     * @param pPart customizable layout part, null to remove a value
     */
    public void set(CustomizationVersion pVersion, CustomizableLayoutPart pPart) 
    {
        // Each stored part is petrified, so every version held here is read-only.
        if (pVersion == CustomizationVersion.EDIT)
        {
            mEditVersion = pPart;
            if (mEditVersion != null)
            {
                mEditVersion.petrify();
            }
        }
        else if (pVersion == CustomizationVersion.PRODUCTION)
        {
            mProductionVersion = pPart;
            if (mProductionVersion != null)
            {
                mProductionVersion.petrify();
            }
        }
        else if (pPart != null && mProductionVersionBackup != null)
        {
            /* do not overwrite an existing backup with a non-null value */
        }
        else
        {
            // The backup is write-once. A non-null value is ignored while a backup exists; null
            // clears it, and then a new backup can be set.
            mProductionVersionBackup = pPart;
            if (mProductionVersionBackup != null)
            {
                mProductionVersionBackup.petrify();
            }
        }
    }

    /**
     * Creates a copy of one state version to another state version.
     *
     * @param pFrom version to copy from
     * @param pTo version to write to
     */
    public void copy(CustomizationVersion pFrom, CustomizationVersion pTo) 
    {
        // Cloning gives the target its own instance before set petrifies it. A null source clears
        // the target version.
        CustomizableLayoutPart  original = get(pFrom);
        set(pTo, (original != null) ? original.clone() : null);
    }
}
