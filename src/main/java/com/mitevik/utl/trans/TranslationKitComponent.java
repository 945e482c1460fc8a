/*
 * Opens a zip archive as one translation kit component, reads its transkit.properties entry and
 * checks it before anything else may use the component. The constructor requires a component name,
 * a comma-separated list of supported languages, a resource file name and at least one indexed
 * RootClass/RootPath/ResourcePackageName triple. It also checks that the archive holds the main
 * resource file and a per-language class for every root class and language. If any check fails,
 * the archive is closed and InvalidTranskitFileException is thrown. On success the ZipFile stays
 * open, and getResourcesFile and openEntryInFile read from it later.
 */
package com.mitevik.utl.trans;

import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.util.MitevikProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class TranslationKitComponent
{

    /**
     * Stripped from each root class entry name before the language tag is inserted, so "a/B.class"
     * with language "de" is checked as "a/B_de.class".
     */
    public static final String CLASS_SUFFIX = ".class";

    /**
     * Kept open after a successful constructor so that later entry reads work; the constructor
     * closes it only on its failure path.
     */
    private ZipFile mFile;
    private String mTranskitComponentName;
    /**
     * Split from SupportedLanguages on commas without trimming, so "de,,fr" gives two entries and
     * "de, fr" gives "de" and " fr".
     */
    private String mSupportedLanguages[];
    /**
     * The three vectors are parallel: the same index holds one
     * RootClassN/RootPathN/ResourcePackageNameN triple.
     */
    private Vector<String> mRootClasses = new Vector<String>();
    private Vector<String> mRootPaths = new Vector<String>();
    private Vector<String> mResourcePackageNames = new Vector<String>();
    private String mResourcesFileName;
    
    public TranslationKitComponent(final File file)
        throws InvalidTranskitFileException
    {
        MitevikProperties props;
        // Set to true only after every check has passed, so the finally block can tell a failed
        // construction from a good one and close the archive.
        boolean valid = false;
        try
        {
        // Turns I/O failures while opening the zip or loading the properties into the component's
        // own exception type.
        try
        {
            mFile = new ZipFile(file);
            props = new MitevikProperties();
            ZipEntry propEntry = mFile.getEntry("transkit.properties");
            if (propEntry == null)
            {
                throw new InvalidTranskitFileException("transkit.properties file missing");
            }
    
            InputStreamReader reader = new InputStreamReader(mFile.getInputStream(propEntry));
            try
            { props.load(reader); }
            finally
            { reader.close(); }
        }
        catch (IOException ioe)
        {
            throw new InvalidTranskitFileException(
                "Unable to open zip file: " + ioe);
        }
        
        mTranskitComponentName = props.getIniString("TranskitComponentName", null);
        if (mTranskitComponentName == null)
            throw new InvalidTranskitFileException(
                "transkit component name missing");

        String versions = props.getIniString("SupportedLanguages", null);
        if (versions == null)
            throw new InvalidTranskitFileException("supported versions info missing");
        StringTokenizer tok = new StringTokenizer(versions, ",");
        mSupportedLanguages = new String[tok.countTokens()];
        int i = 0;
        while (tok.hasMoreTokens())
        {
            mSupportedLanguages[i++] = tok.nextToken();
        }

        mResourcesFileName = props.getIniString("ResourceFile", null);
        if (mResourcesFileName == null)
            throw new InvalidTranskitFileException("resource file missing");

        // Reads triples from index 0 upward and stops at the first index with any key missing, so
        // keys 0, 1 and 3 load only 0 and 1.
        i = 0;
        for (;;)
        {
            String rootClass = props.getIniString(
                "RootClass" + i,
                null);
            
            String rootPath = props.getIniString(
                "RootPath" + i,
                null);

            String resourcePackageName = props.getIniString(
                "ResourcePackageName" + i,
                null);

            if (rootClass == null ||
                rootPath == null ||
                resourcePackageName == null)
            {
                break;
            }
            else
            {
                mRootClasses.addElement(rootClass);
                mRootPaths.addElement(rootPath);
                mResourcePackageNames.addElement(resourcePackageName);
                i++;
            }
        }

        // Here i equals the number of complete triples, so zero means not even
        // RootClass0/RootPath0/ResourcePackageName0 were all present.
        if (i > 0)
        {
            //make sure the main resources file is there
            ZipEntry zipEntry = mFile.getEntry(mResourcesFileName);
            if (zipEntry == null)
                throw new InvalidTranskitFileException("missing main resource file");

            //make sure each resource class is present for every supported language
            for (String supportedLanguage : mSupportedLanguages)
            {
                for (String rootClassToCheck : mRootClasses)
                {
                    final String targetLangClassName = rootClassToCheck.substring(0, rootClassToCheck.length() - CLASS_SUFFIX.length()) +
                        '_' + supportedLanguage + CLASS_SUFFIX;
                    ZipEntry targetClassEntry = mFile.getEntry(targetLangClassName);
                    if (targetClassEntry == null)
                    {
                        throw new InvalidTranskitFileException(
                            "missing target language class: " + targetLangClassName);
                    }
                }
            }
        }
        else
        {
            throw new InvalidTranskitFileException("root classes or root paths missing");
        }
        valid = true;
        }
        finally
        {
            // The exception, if any, still propagates after the close, and a close failure is
            // ignored so that it cannot hide the original exception.
            if (!valid && mFile != null)
            {
                try
                { mFile.close(); }
                catch (IOException e)
                {}
            }
        }
    }

    public String toString()
    {
        return getComponentName();
    }

    public String getComponentName()
    {
        return mTranskitComponentName;
    }

    public File getResourcesFile() throws IOException
    {
        FileOutputStream out = null;
        InputStream in = null;
        final File file;
        try
        {
            // Each call extracts a new temporary copy of the resource entry, and the caller owns
            // the returned file.
            file = File.createTempFile("resources", ".jar");
            out = new FileOutputStream(file);
            in = mFile.getInputStream(mFile.getEntry(mResourcesFileName));
            IOUtil.copyStreams(in, out);
        }
        finally
        {
            try
            { in.close(); }
            catch (Exception e)
            {}
            try
            { out.close(); }
            catch (Exception e)
            {}
        }
        return file;
    }

    public InputStream openEntryInFile(final String entryName)
        throws IOException
    {
        // Reads through the ZipFile opened in the constructor, so the archive must still be open.
        return mFile.getInputStream(mFile.getEntry(entryName));
    }

    public String[] getmSupportedLanguages()
    {
        return mSupportedLanguages;
    }

    public Vector<String> getmRootClasses()
    {
        return mRootClasses;
    }

    public Vector<String> getmRootPaths()
    {
        return mRootPaths;
    }

    public Vector<String> getmResourcePackageNames()
    {
        return mResourcePackageNames;
    }

    public String getmResourcesFileName()
    {
        return mResourcesFileName;
    }
}
