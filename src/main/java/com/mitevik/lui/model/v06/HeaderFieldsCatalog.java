/*
 * Keeps a catalog of header fields keyed by original field name in a sorted map, with one catalog
 * per cache scope. The static get looks first in a shared soft-reference cache, then in the
 * registry, and builds a catalog from the default headers when neither yields one. The store
 * method writes the instance to both the cache and the registry under the same key and entry.
 * Deserialization can reset a loaded catalog to the defaults, depending on a boolean flag.
 */
package com.mitevik.lui.model.v06;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.SoftRefHashtable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg.Entry;
import com.mitevik.lui.LUIReg.Key;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.recipients.form.HeaderFieldType;
import com.mitevik.lui.recipients.model.it019.Headers.HeaderField;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.TreeMap;

public class HeaderFieldsCatalog
    implements
        Serializable
    {
    private static final long serialVersionUID = -583723587840134357L;
    private static final SoftRefHashtable<String, HeaderFieldsCatalog> CACHE = new SoftRefHashtable<>();

    public HeaderFieldsCatalog()
        {
        }

    /**
     * Runs during Java deserialization. Field initializers do not run here, so the flag holds
     * whatever the stream carried, or false if the stream has no value for it.
     */
    private synchronized void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
        {
        stream.defaultReadObject();

        if (!mInitializedAfterFixForBUG10285)
            {
            mInitializedAfterFixForBUG10285 = true;
            // A false flag discards the deserialized map entirely, so any custom fields it held
            // are replaced by the default headers only.
            mHeaderFields = new TreeMap<>();

            for (HeaderField field : DEFAULT_HEADERS)
                setField(field);
            }
        }

    public HeaderField getField(String originalFieldName)
        {
        return mHeaderFields.get(originalFieldName);
        }

    /**
     * Returns this so calls can be chained. A field whose original name is already present
     * replaces the earlier one, so the map never holds two fields with the same original name.
     */
    public HeaderFieldsCatalog setField(HeaderField field)
        {
        mHeaderFields.put(field.originalFieldName(), field);
        return this;
        }

    public void removeField(HeaderField field)
        {
        mHeaderFields.remove(field.originalFieldName());
        }

    public void removeField(String originalFieldName)
        {
        mHeaderFields.remove(originalFieldName);
        }

    /**
     * The cache key is the key's string followed by the entry's string form. It matches the key
     * used by store, so a stored catalog is found again by get.
     */
    private static String getCacheKey(
            Key key,
            Entry entry)
        {
        return key.toString() + entry;
        }

    public static @NotNull HeaderFieldsCatalog get(
            CacheScope cacheScope) throws InternalServerException
        {
        Key key = Key.HEADER_FIELDS_CATALOG.subkeyForSingleOrGroup(cacheScope);
        Entry entry = Entry.make(cacheScope);

        // The lambda runs only when the cache has no catalog for this key. A registry failure is
        // logged and notified rather than thrown, and the lookup then proceeds as though nothing
        // was found.
        HeaderFieldsCatalog catalog =
            CACHE.computeRefObjectIfAbsent
                (
                getCacheKey(key, entry),
                ck ->
                    {
                    HeaderFieldsCatalog ctlg = null;
                    try
                        {
                        /*
                         * Get the header fields catalog from the registry
                         */
                        ctlg = (HeaderFieldsCatalog) LUIMain.getRegistry().get(key, entry);
                        }
                    catch( ZXObjectStoreException zxose )
                        {
                        LUIMain.sLogger.logAndNotify( cacheScope, "Error loading header fields catalog: " + Util.getStackTrace( zxose ) ); //$NON-NLS-1$
                        }

                    // The default catalog built here is returned but is not written to the
                    // registry.
                    if( ctlg == null )
                        {
                        //  Populate it with the default headers.
                        ctlg = new HeaderFieldsCatalog();

                        for (HeaderField field : DEFAULT_HEADERS)
                            ctlg.setField(field);
                        }

                    return ctlg;
                    }
                );

        return catalog;
        }

    public static HeaderField get(
            CacheScope cacheScope,
            String originalFieldName) throws InternalServerException
        {
        // A null scope gives null without any lookup. A non-null scope always yields a catalog, so
        // a null result then means only that the field name is absent.
        HeaderFieldsCatalog catalog = cacheScope == null ? null : get(cacheScope);
        return catalog == null ? null : catalog.getField(originalFieldName);
        }

    public void store(
            CacheScope cacheScope) throws InternalServerException
        {
        try
            {
            /*
             * Save the header fields catalog to the registry
             */
            Key key = Key.HEADER_FIELDS_CATALOG.subkeyForSingleOrGroup(cacheScope);
            Entry entry = Entry.make(cacheScope);

            // The cache is updated before the registry write. If the registry put throws, the
            // cache still holds this instance while the registry does not.
            CACHE.putRefObject(getCacheKey(key, entry), this);

            LUIMain.getRegistry().put(key, entry, this);
            }
        catch (ZXObjectStoreException e)
            {
            throw new InternalServerException("Unable to store header fields for scope " + cacheScope.getUserInfoTextForLogging(), e);
            }
        }

    ////////////////////////////////////////////////////////////////////////////

    private TreeMap<String, HeaderField> mHeaderFields = new TreeMap<>();

    /**
     * Freshly constructed catalogs start with true, so only deserialized catalogs whose stream
     * gave false are reset in readObject.
     */
    private boolean mInitializedAfterFixForBUG10285 = true;

    /**
     * The same HeaderField objects are placed into every catalog built from the defaults. These
     * eleven entries use identical original and display names.
     */
    private static final HeaderField[] DEFAULT_HEADERS =
        {
        new HeaderField(HeaderFieldType.EMAIL, "EMAIL", "EMAIL"),   //$NON-NLS-1$ //$NON-NLS-2$
        new HeaderField(HeaderFieldType.NAME, "NAME", "NAME"),  //$NON-NLS-1$ //$NON-NLS-2$
        new HeaderField(HeaderFieldType.STANDARD_MERGE_FIELD, "FIRST_NAME", "FIRST_NAME"),  //$NON-NLS-1$ //$NON-NLS-2$
        new HeaderField(HeaderFieldType.STANDARD_MERGE_FIELD, "FNAME", "FNAME"),    //$NON-NLS-1$ //$NON-NLS-2$
        new HeaderField(HeaderFieldType.STANDARD_MERGE_FIELD, "LAST_NAME", "LAST_NAME"),    //$NON-NLS-1$ //$NON-NLS-2$
        new HeaderField(HeaderFieldType.STANDARD_MERGE_FIELD, "LNAME", "LNAME"),    //$NON-NLS-1$ //$NON-NLS-2$
        new HeaderField(HeaderFieldType.STANDARD_MERGE_FIELD, "CITY", "CITY"),  //$NON-NLS-1$ //$NON-NLS-2$
        new HeaderField(HeaderFieldType.STANDARD_MERGE_FIELD, "ZIP", "ZIP"),    //$NON-NLS-1$ //$NON-NLS-2$
        new HeaderField(HeaderFieldType.STANDARD_MERGE_FIELD, "ZIP_CODE", "ZIP_CODE"),     //$NON-NLS-1$ //$NON-NLS-2$
        new HeaderField(HeaderFieldType.STANDARD_MERGE_FIELD, "STATE", "STATE"),    //$NON-NLS-1$ //$NON-NLS-2$
        new HeaderField(HeaderFieldType.STANDARD_MERGE_FIELD, "COUNTRY", "COUNTRY")     //$NON-NLS-1$ //$NON-NLS-2$
        };
    }
