package com.mitevik.utl.trans;

import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.util.MitevikProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Class which wraps transfer kit components into a single object
 */
public class TranslationKit {
    private ZipFile mFile;
    private String mTranskitName;
    private String mMaestroVersion;
    private Vector<TranslationKitComponent> mComponents;

    /**
     * Constructs a new TranslationKit
     *
     * @param file File object representing the file in the filesystem
     *
     * @throws InvalidTranskitFileException When the specified file does not appear to be a valid translation kit
     * @throws IOException When an io exception occurs
     */
    public TranslationKit(File file)
            throws InvalidTranskitFileException, IOException
    {
        MitevikProperties props;
        ZipEntry entry;

        // Any IOException in this block, whether from a non-zip file or from reading the
        // properties entry, becomes InvalidTranskitFileException.
        try {
            // open the transkit file
            mFile = new ZipFile(file);

            // read the properties
            props = new MitevikProperties();

            entry = mFile.getEntry("transkit.properties");

            if (entry == null) {
                closeFile();
                throw new InvalidTranskitFileException("transkit.properties file missing");
            }

            // No charset is given, so the properties are decoded with the platform default
            // charset.
            InputStreamReader reader = new InputStreamReader(mFile.getInputStream(entry));
            try {
                props.load(reader);
            }
            finally {
                reader.close();
            }
        }
        catch (IOException e) {
            // file doesn't appear to be a valid zip file
            closeFile();
            throw new InvalidTranskitFileException("Unable to open zip file: " + e);
        }

        // get the transkit version
        mMaestroVersion = props.getIniString("TranskitVersion", null);

        // Version and name are both required; toString and getDisplayText are built from them.
        if (mMaestroVersion == null) {
            closeFile();
            throw new InvalidTranskitFileException("transkit version missing");
        }

        // get the transkit name
        mTranskitName = props.getIniString("TranskitName", null);

        if (mTranskitName == null) {
            closeFile();
            throw new InvalidTranskitFileException("transkit name missing");
        }

        // enumerate and validate components in transkit file
        try {
            mComponents = determineComponents();
        }
        catch (IOException e) {
            closeFile();
            throw e;
        }
    }

    /**
     * Determines which modules have translations in this translation kit
     *
     * @return Vector of TranslationKitComponents
     *
     * @throws IOException When an io exception occurs
     */
    private Vector<TranslationKitComponent> determineComponents()
            throws IOException
    {
        Vector<TranslationKitComponent> componentsOfTranskit = new Vector<TranslationKitComponent>();
        // Every entry is tried as a component, transkit.properties included; entries that
        // TranslationKitComponent rejects are dropped silently.
        Enumeration<? extends ZipEntry> zipEntries = mFile.entries();

        while (zipEntries.hasMoreElements()) {
            // get the next entry in the transfer kit
            ZipEntry entry = zipEntries.nextElement();
            File componentFile = null;
            FileOutputStream out = null;
            InputStream in = null;

            try {
                // extract the component to a temporary file
                componentFile = File.createTempFile("transKitComponent", ".zip");

                // copy data from file into a temporary component file for further processing
                out = new FileOutputStream(componentFile);
                in = mFile.getInputStream(entry);

                // Each entry is copied whole to its own temporary .zip file, because the component
                // is built from a File.
                IOUtil.copyStreams(in, out);

                // check if the file represents a valid transfer kit component
                try {
                    // Only InvalidTranskitFileException skips an entry; an IOException here ends
                    // the scan and propagates out of the constructor.
                    componentsOfTranskit.addElement(new TranslationKitComponent(componentFile));
                }
                catch (InvalidTranskitFileException e) {
                    // assume not a valid component file, don't add to list
                }
            }
            finally {
                // close streams and delete temp file
                try {
                    // in or out may still be null if an earlier step failed; that exception is
                    // swallowed like any close failure.
                    in.close();
                }
                catch (Exception ex) { /* Ignore */ }

                try {
                    out.close();
                }
                catch (Exception ex) { /* Ignore */ }

                try {
                    // Deleted even when a component was built from it, so the component cannot
                    // rely on this file later; a failed delete is ignored.
                    componentFile.delete();
                }
                catch (Exception ex) { /* Ignore */ }
            }
        }

        // May be empty when no entry is a valid component; that is not treated as an error.
        return componentsOfTranskit;
    }

    private void closeFile() {
        try {
            if (mFile != null) {
                mFile.close();
            }
        }
        catch (IOException e) { /* Ignore */ }
    }

    /**
     * Returns an iterator with all modules in this translation kit
     *
     * @return Iterator containing all modules in this translation kit
     */
    public Iterator<TranslationKitComponent> getComponents() {
        return mComponents.iterator();
    }

    /**
     * Returns the module with the specified name
     *
     * @param componentName Name of module to return
     *
     * @return Module in the translation kit with specified name, or null if module was not found
     */
    public TranslationKitComponent getComponent(String componentName) {
        for (TranslationKitComponent candidate : mComponents) {
            // Exact, case-sensitive match; if names repeat, the first one wins.
            if (candidate.getComponentName().equals(componentName)) {
                return candidate;
            }
        }

        return null;
    }

    /**
     * Returns a printable representation of the object
     *
     * @return String with printable reprensentation of the object
     */
    public String toString() {
        // Only the version is shown, so two kits with the same version print alike; the import
        // combo box displays this text.
        return "LISTSERV Maestro " + mMaestroVersion;
    }

    //
    // getter methods
    //

    /**
     * Returns the translation kit's file object
     *
     * @return The translation kit's file object
     */
    public ZipFile getmFile() {
        return mFile;
    }

    /**
     * Returns the version of Maestro which the translation kit was built with
     *
     * @return The version of Maestro which the translation kit was built with
     */
    public String getmVersion() {
        return mMaestroVersion;
    }

    /**
     * Returns a user friendly text suitable for displaying to the user
     *
     * @return User friendly display text for the translation kit
     */
    public String getDisplayText() {
        // Example: name "Kit" and version "6.0" give "Kit (6.0)".
        return mTranskitName + " (" + mMaestroVersion + ")";
    }
}
