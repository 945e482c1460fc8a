package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.it030.CustomizableLayoutObject;
import com.mitevik.lui.hosted.model.it030.CustomizableLayoutPart;
import com.mitevik.lui.hosted.model.it030.PageLayout;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * List part objects with support for customizable layouts.
 */
public class CustomizableLayoutParts<K extends Serializable> implements Serializable
{

    /**
     * Explicitly specify serialVersionUID to control explicitly for compatible changes.
     */
    static final long serialVersionUID = 6443642248010070106L;

    /**
     * Individual objects, each of them in three copies (PRODUCTION, BACKUP and EDIT), only the EDIT state
     * version may or may not differ from its published state version (providing an overlay).
     */
    private Hashtable<K, CustomizableLayoutObject> mLayoutParts = new Hashtable<K, CustomizableLayoutObject>();

    /**
     * Pre-calculated valued for performance reasons. Null if not evaluated yet, otherwise
     * either Boolean.TRUE or Boolean.FALSE.
     */
    private transient Boolean mHasDeployable;

    /**
     * Creates an empty collection of layout parts.
     */
    public CustomizableLayoutParts() 
    {
    }

    /**
     * Create a deep clone of this object
     *
     * @param pLayout layout object to clone
     */
    private CustomizableLayoutParts(CustomizableLayoutParts<K> pLayout) 
    {
        // Each object is cloned, so the copy and the source never share table entries.
        mLayoutParts = new Hashtable<K, CustomizableLayoutObject>();
        synchronized (pLayout)
        {
            for (K key : pLayout.mLayoutParts.keySet()) 
            {
                CustomizableLayoutObject object = pLayout.mLayoutParts.get(key);
                mLayoutParts.put(key, object.clone());
            }
            // Carries over the source's cached flag instead of rescanning.
            mHasDeployable = pLayout.mHasDeployable;
        }
    }

    /**
     * Creates a deep copy of this object
     *
     * @see java.lang.Object#clone()
     */
    @Override
    public CustomizableLayoutParts<K> clone() 
    {
        return new CustomizableLayoutParts<K>(this);
    }

    /**
     * Copies draft versions of layout parts from another layout parts collection, for the
     * given layout part keys. Parts missing in the other collection are removed here.
     *
     * @param pFrom layout parts to take draft values from
     * @param pKeys list of parts to be copied
     */
    public void copyDraftFromOther(CustomizableLayoutParts<K> pFrom, K[] pKeys)
    {
        // Only EDIT versions change; production and backup versions here stay as they are.
        CustomizationVersion version = CustomizationVersion.EDIT;
        for (K key : pKeys)
        {
            CustomizableLayoutPart  part = pFrom.getLayoutVersion(key, version);
            if (part == null)
            {
                // A key with no draft in pFrom loses its draft here too. That can drop the whole
                // object if no version remains.
                removeLayoutVersion(key, version);
            }
            else
            {
                // Cloned so the two collections never share a part instance.
                setLayoutVersion(key, version, part.clone());
            }
        }
    }

    public Set<Map.Entry<K, CustomizableLayoutObject>> entrySet()
    {
        // Live view of the internal table; access through it does not take this object's lock.
        return mLayoutParts.entrySet();
    }

    public synchronized void clear()
    {
        mLayoutParts.clear();
        // With no parts left nothing is deployable, so the cache can be set directly.
        mHasDeployable = false;
    }

    /**
     * Setting a multi-state customizable layout part. This will overwrite any already set state.
     *
     * @param pKey layout part key (like List Header Page)
     * @param pCustomizationState version of customization
     * @param pContent new page to set, null to remove one version of the object
     */
    public synchronized void setLayoutVersion
    (
        K                       pKey,
        CustomizationVersion    pCustomizationState,
        CustomizableLayoutPart  pContent
    )
    {
        // Objects are created on demand. Setting null content never drops an object that becomes
        // empty; removeLayoutVersion does.
        CustomizableLayoutObject obj = mLayoutParts.get(pKey);

        if (obj == null)
        {
            obj = new CustomizableLayoutObject();
            mLayoutParts.put(pKey, obj);
        }

        // Comparing before and after lets the cache be updated without scanning every part.
        boolean deployableBefore = isDeployable(obj);

        obj.set(pCustomizationState, pContent);

        adjustDeployableFlag(deployableBefore, isDeployable(obj));
    }

    /**
     * Retrieves one version of a list header page.
     *
     * @param pKey layout part key (like ListHeaderPage.class)
     * @param pVersion version of customization
     * @return layout part, may be null
     */
    @Nullable
    public synchronized CustomizableLayoutPart getLayoutVersion(K pKey, CustomizationVersion pVersion)
    {
        CustomizableLayoutObject    lo = mLayoutParts.get(pKey);
        return lo != null ? lo.get(pVersion) : null;
    }

    /**
     * Removes one version of a layout part, dropping the whole part once no version is left.
     *
     * @param pKey layout part key (like ListHeaderPage.class)
     * @param pVersion version to remove
     * @return true, if an object has been removed
     */
    public synchronized boolean removeLayoutVersion(K pKey, CustomizationVersion pVersion)
    {
        CustomizableLayoutObject object = mLayoutParts.get(pKey);
        if (object == null)
        {
            return false;
        }
        boolean deployableBefore = isDeployable(object);

        object.remove(pVersion);
        if (object.isEmpty())
        {
            mLayoutParts.remove(pKey);
        }
        // The object is still checked after leaving the table; its before and after state drives
        // the cache.
        adjustDeployableFlag(deployableBefore, isDeployable(object));
        // True whenever the key existed, even if that version was already absent.
        return true;
    }

    /**
     * Copies a layout part from one version to another.
     *
     * @param pKey layout part key (like ListHeaderPage.class)
     * @param pFromState source version
     * @param pToState target version
     */
    public synchronized void copyLayoutVersion(K pKey, CustomizationVersion pFromState, CustomizationVersion pToState)
    {
        CustomizableLayoutObject object = mLayoutParts.get(pKey);
        if (object != null)
        {
            boolean deployableBefore = isDeployable(object);

            object.copy(pFromState, pToState);
            // Copying a null version can empty the object, which is then dropped.
            if (object.isEmpty())
            {
                mLayoutParts.remove(pKey);
            }

            adjustDeployableFlag(deployableBefore, isDeployable(object));
        }
    }

    /**
     * Returns whether some layout to deploy object is deployable.
     *
     * @param pObject object to check
     * @return true if deployable
     */
    private boolean isDeployable(CustomizableLayoutObject pObject)
    {
        CustomizableLayoutPart  part = pObject.get(CustomizationVersion.EDIT);
        // Deployable means the edit version differs from production and is not a PageLayout marked
        // incompatible with the hosted object.
        boolean                 deployable = pObject.isDirty();

        if (deployable)
        {
            if (part instanceof PageLayout && ((PageLayout)part).ismIncompatibleToHostedObject())
            {
                deployable = false;
            }
        }
        return deployable;
    }

    /**
     * Helper method to keep the internal flag mHasDeployable up-to-date in an efficient way, adjusting an old
     * pooled value.
     *
     * @param pDeployableBefore flag whether the old state was deployable
     * @param pDeployableAfter new state deployment flag
     */
    private synchronized void adjustDeployableFlag(boolean pDeployableBefore, boolean pDeployableAfter)
    {
        // Cache rules: null is unknown, true means some part is deployable, false means none. A
        // part that becomes deployable makes it true. One that stops being deployable makes it
        // unknown, since others may still be. No change leaves it as is.
        if (pDeployableBefore)
        {
            if (!pDeployableAfter)
            {
                mHasDeployable = null;
            }
        }
        else if (pDeployableAfter)
        {
            mHasDeployable = true;
        }
    }

    /**
     * Returns whether any layout part has been edited
     *
     * @return true if any edit exists
     */
    public synchronized boolean hasLayoutToDeploy()
    {
        // Rescans after invalidation or deserialization (the field is transient) and stops at the
        // first deployable part.
        if (mHasDeployable == null)
        {
            mHasDeployable = false;
            for (CustomizableLayoutObject object : mLayoutParts.values())
            {
                if (isDeployable(object))
                {
                    mHasDeployable = true;
                    break;
                }
            }
        }
        return mHasDeployable;
    }

    /**
     * Returns whether a layout part is customized
     *
     * @param pKey layout part key (like ListHeaderPage.class)
     * @return true, if an object has been edited
     */
    public synchronized boolean isLayoutPartDirty(K pKey)
    {
        CustomizableLayoutObject    lo = mLayoutParts.get(pKey);
        // An absent key counts as not dirty.
        return lo != null && lo.isDirty();
    }

    /**
     * Returns whether there are no layout parts left, such that unused data can be removed.
     *
     * @return true if no part is modified/customized
     */
    public synchronized boolean isEmpty()
    {
        return mLayoutParts.isEmpty();
    }

    /**
     * Retrieves iteration of keys in the list parts
     *
     * @return iteration of entries for customized parts
     */
    public synchronized Iterator<K> getKeys()
    {
        // Iterates the live key set; changes made after this returns are not covered by this lock.
        return mLayoutParts.keySet().iterator();
    }
}
