package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.HUBReg;

import java.util.TreeSet;

/**
 * Files upload and external resources references restrictions section base functionality in User Settings dialog
 */
public abstract class SectionUploadRestrictionsBaseForm extends SettingsSectionBaseForm {

    /**
     * Marker for a disallowed value
     */
    public static final String DISALLOWED_MARKER = "*";

    /** Allowed files prefixes list */
    protected TreeSet<String> mAllowedFilesPrefixes;
    /** Allowed URLs for external resources references prefixes list */
    protected TreeSet<String> mAllowedURLsPrefixes;

    /**
     * Reads allowed prefixes lists from registry
     * @param urlPrefixesEntry URLs uploading prefixes list registry entry name (if supported)
     * @param filesPrefixesEntry Files uploading prefixes list registry entry name (if supported)
     */
    protected void readFromRegistry( HUBReg.Entry urlPrefixesEntry, HUBReg.Entry filesPrefixesEntry ) throws ZXObjectStoreException, ZXRemoteException {
        // Checked only when assertions are enabled; without them, two nulls just leave both lists
        // null.
        assert (urlPrefixesEntry != null || filesPrefixesEntry != null) : "No registry entry name supported";

        HUBReg reg = new HUBReg( RegistryHub.getMainRegistry() );
        HUBReg.Key key = getRegKeyForCurrentFormState();

        // An unsupported list stays null, and storeInRegistry skips it as well.
        if (filesPrefixesEntry != null)
            mAllowedFilesPrefixes = (TreeSet<String>) reg.get( key, filesPrefixesEntry );
        else
            mAllowedFilesPrefixes = null;

        if (urlPrefixesEntry != null)
            mAllowedURLsPrefixes = (TreeSet<String>) reg.get( key, urlPrefixesEntry );
        else
            mAllowedURLsPrefixes = null;
    }

    /**
     * Stores allowed prefixes lists in registry
     * @param urlPrefixesEntry URLs uploading prefixes list registry entry name (if supported)
     * @param filesPrefixesEntry Files uploading prefixes list registry entry name (if supported)
     */
    protected void storeInRegistry( HUBReg.Entry urlPrefixesEntry, HUBReg.Entry filesPrefixesEntry ) throws ZXObjectStoreException, ZXRemoteException {
        assert (urlPrefixesEntry != null || filesPrefixesEntry != null) : "No registry entry name supported";

        // Store value in registry
        HUBReg reg = new HUBReg( RegistryHub.getMainRegistry() );
        HUBReg regProxy = new HUBReg( RegistryHub.getRegistryProxy( mRegDomain,
                "application", "HubRegProxy" ) );
        HUBReg.Key key = getRegKeyForCurrentFormState();

        if (filesPrefixesEntry != null) {
            // Store files uploading prefixes list
            TreeSet<String> regPrefixes = (TreeSet<String>) reg.get( key, filesPrefixesEntry );
            // A non-empty list is put only if it differs from the stored one. An empty or null
            // list deletes a stored entry. If both are empty or absent, nothing is written.
            if ( ( mAllowedFilesPrefixes != null && !mAllowedFilesPrefixes.isEmpty() ) ||
                 regPrefixes == null ) {
                // Store non-empty value if it differs from the registry one
                if (mAllowedFilesPrefixes != null && !mAllowedFilesPrefixes.isEmpty()
                        && !mAllowedFilesPrefixes.equals( regPrefixes ))
                    regProxy.put( key, filesPrefixesEntry, mAllowedFilesPrefixes );
            } else {
                // Value is empty - delete existing registry entry
                regProxy.delete( key, filesPrefixesEntry );
            }
        }

        if (urlPrefixesEntry != null) {
            // Store external resources references over URLs prefixes list
            TreeSet<String> regPrefixes = (TreeSet<String>) reg.get( key, urlPrefixesEntry );
            // Same rule as the files list: non-empty and changed is put, empty over a stored entry
            // deletes it.
            if ( ( mAllowedURLsPrefixes != null && !mAllowedURLsPrefixes.isEmpty() ) ||
                    regPrefixes == null ) {
                // Store non-empty value if it differs from the registry one
                if (mAllowedURLsPrefixes != null && !mAllowedURLsPrefixes.isEmpty()
                        && !mAllowedURLsPrefixes.equals( regPrefixes ))
                    regProxy.put( key, urlPrefixesEntry, mAllowedURLsPrefixes );
            } else {
                // Value is empty - delete existing registry entry
                regProxy.delete( key, urlPrefixesEntry );
            }
        }
    }
    
    /**
     * Returns hint for a given text field: the default value on application level, otherwise the
     * application level registry value (or the default value if that is absent).
     * Hint is in format '<label value>' or '<value>'
     * @param entry Corresponding registry entry
     * @param defaultValue Default hint value
     * @param label Label put in front of the value, may be empty
     * @param emptyText Text which is returned if the value is empty
     */
    public String getDefaultText( HUBReg.Entry entry, String defaultValue, String label, String emptyText ) throws ZXObjectStoreException, ZXRemoteException {
        String hint;
        // The application level hints the caller's default, while other levels hint the app-level
        // list they inherit.
        if ( mUserSeqNo == null && mGroup == null ) {
            hint = defaultValue != null ? defaultValue : "";
        } else {
            HUBReg reg = new HUBReg( RegistryHub.getMainRegistry() );
            TreeSet<String> uploadSuffixes = (TreeSet<String>) reg.get(
                    HUBReg.Key.APPLICATION, entry );
            hint = uploadSuffixes != null ? treeSetToString(uploadSuffixes) : (defaultValue != null ? defaultValue : "");
        }

        // Example: entries "a" and "b" joined by line breaks become "<a; b>", or "<Max a; b>" with
        // label "Max".
        if (hint.isEmpty())
            return emptyText;
        else if (label == null || label.isEmpty())
            return "<" + hint.replace( "\r\n", "; " ) + ">";
        else
            return "<" + label + " " + hint.replace( "\r\n", "; " ) + ">";
    }

    public String getmAllowedFilesPrefixes() {
        return treeSetToString(mAllowedFilesPrefixes);
    }

    /**
     * Sets allowed files uploading prefixes list string.
     */
    public void setmAllowedFilesPrefixes( String prefixes ) {
        mAllowedFilesPrefixes = stringToTreeSet(prefixes);
    }

    public String getmAllowedURLsPrefixes() {
        return treeSetToString(mAllowedURLsPrefixes);
    }

    /**
     * Sets allowed URLs for external resources prefixes list string.
     */
    public void setmAllowedURLsPrefixes( String prefixes ) {
        mAllowedURLsPrefixes = stringToTreeSet(prefixes);
    }

    /**
     * Converts tree set into string for use in form
     */
    private static String treeSetToString( TreeSet<String> treeSet ) {
        // A null list is shown as an empty field.
        return treeSet == null ? "" : Util.collectionToSeparatedList( treeSet, "\r\n" );
    }

    /**
     * Converts string from form back to tree set
     */
    private static TreeSet<String> stringToTreeSet( String string ) {
        // Never returns null, so clearing the field gives an empty set and storeInRegistry deletes
        // the entry.
        if (string == null)
            return new TreeSet<String>();

        // Blank lines produce "" entries, which are removed below so that text with only line
        // breaks stores nothing.
        TreeSet<String> treeSet = Util.separatedListToTreeSet( string, "\r\n", true );

        if (treeSet == null)
            return new TreeSet<String>();

        // Drop empty entries
        treeSet.remove("");

        return treeSet;
    }

}
