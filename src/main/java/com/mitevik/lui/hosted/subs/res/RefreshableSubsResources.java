package com.mitevik.lui.hosted.subs.res;

import com.mitevik.lib.struts.ResourceBundleMessageResourcesFactory;
import com.mitevik.lib.util.ExPropertyResourceBundle;
import com.mitevik.lib.util.MitevikProperties;
import com.mitevik.lui.LUIMain;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Resource bundle filled from the jar luiSubscriberResources_<locale>.jar in the lib folder next
 * to the LUI home. The locale is taken from the suffix of the runtime class's simple name.
 */
public class RefreshableSubsResources extends ExPropertyResourceBundle {

    /**
     * Prefix used for all custom resource jar file. The filename must end with
     * "luiSubscriberResources_[language].jar"
     */
    public static final String SUBSCRIBER_RESOURCES_JAR_PREFIX = "luiSubscriberResources_";

    /**
     * Folder containing the custom resources jars.
     */
    private static String sLibFolder = LUIMain.getHome().getParent()
            + File.separator + "lib";

    /**
     * Cached list of supported languages by the custom resources. It is used to
     * speed up the process of scanning the lib folder for the actual jar files.
     */
    private static final TreeSet<Locale> SUPPORTED_CUSTOM_LOCALES = new TreeSet<Locale>(
            new Comparator<Locale>() {
                // The set treats two locales with the same display language as one entry, so only
                // the first is kept. An "en" locale always sorts first.
                public int compare(Locale o1, Locale o2) {
                    // ensure "en" is always first
                    boolean en1 = "en".equals(o1.getLanguage());
                    boolean en2 = "en".equals(o2.getLanguage());
                    if (en1 || en2)
                        return en1 == en2 ? 0 : (en1 ? -1 : 1);
                    else
                        return o1.getDisplayLanguage().compareTo(
                                o2.getDisplayLanguage());
                }
            });

    static {
        // The locale cache is filled when the class loads, so getSupportedLocales has content
        // before any refresh.
        refreshSupportedLocales();
    }

    /**
     * Reinitialize this instance with a fresh set of resources. If
     * statRefreshes is true, the supported locales are refreshed and the
     * format cache is cleared as well.
     * 
     * @param statRefreshes
     *            if true, will also refresh the supported locales and clear the format cache
     */
    public void refresh(boolean statRefreshes) {
        // re-read the resources
        mLookup = new Hashtable();
        // this.getClass() picks the jar from the subclass name, e.g. a class named X_fr reads
        // luiSubscriberResources_fr.jar. The lookup table is replaced before loading, so keys
        // missing from the new jar disappear.
        addProperties(this.getClass());
        if (statRefreshes) {
            // Only the static locale list and the format cache depend on this flag; the instance's
            // own keys were already reloaded above.
            refreshSupportedLocalesAndClearFormatCache();
        }
    }

    /**
     * This method must be invoked anytime the custom resources are updated.
     */
    public static void refreshSupportedLocalesAndClearFormatCache() {
        // Update the locale list
        refreshSupportedLocales();

        // Also force the clean up of the formats and message format cache
        ResourceBundleMessageResourcesFactory
                .clearFormatsForResources(SubsResources.class.getName());

    }

    private static void refreshSupportedLocales() {
        synchronized (SUPPORTED_CUSTOM_LOCALES) {
            File libFolder = new File(sLibFolder);
            SUPPORTED_CUSTOM_LOCALES.clear();
            // listFiles is called only for the filter's side effect of filling the set; the
            // returned array is discarded. Any file with the prefix counts, whatever its
            // extension.
            libFolder.listFiles(new FilenameFilter() {

                public boolean accept(File dir, String name) {
                    boolean accept = name.startsWith(SUBSCRIBER_RESOURCES_JAR_PREFIX);
                    if (accept) {
                        // The locale is the text between the last '_' and the last '.', e.g.
                        // "luiSubscriberResources_fr.jar" gives "fr".
                        SUPPORTED_CUSTOM_LOCALES
                                .add(new Locale(
                                        name.substring(
                                                name.lastIndexOf('_') + 1,
                                                name.lastIndexOf('.') < 0 ? name.length()
                                                        : name.lastIndexOf('.'))));
                    }

                    return accept;
                }

            });

        }

    }

    /**
     * Return an iterator on the locales for which there is custom content
     * available
     * 
     * @return the supported locales iterator
     */
    public static Iterator<Locale> getSupportedLocales() {
        synchronized (SUPPORTED_CUSTOM_LOCALES) {
            return new TreeSet<Locale>(SUPPORTED_CUSTOM_LOCALES).iterator();
        }
    }


    /**
     * Process the resources jar matching the given class and add its
     * properties to the overall list of properties managed by the caller.
     * 
     * This method will search for the corresponding jar in the lib folder based
     * on the locale which is part of the class name.
     * 
     * @param aClassForPackage
     *            The class whose simple name ends with "_[locale]".
     *            The locale is used to search among the resources jars
     */
    protected void addProperties(Class<?> aClassForPackage) {
        // now process the jar file (if any)
        try {
            // First find back the locale we're handling from the class
            // structure
            String packageName = aClassForPackage.getSimpleName();
            // A simple name like "SubsResources_de" gives "de". With no '_', lastIndexOf returns
            // -1, so the whole simple name is used.
            String localeName = packageName.substring(packageName
                    .lastIndexOf('_') + 1);

            String subsResourcesJar = SUBSCRIBER_RESOURCES_JAR_PREFIX
                    + localeName + ".jar";
            String subsResourcesJarAbsPath = sLibFolder + File.separator
                    + subsResourcesJar;
            // A missing or unreadable jar throws an IOException, caught below, which leaves
            // mLookup as it was.
            ZipFile resourcesZip = new ZipFile(subsResourcesJarAbsPath);
            try {
                // process all entries in it.
                MitevikProperties lProp;
                // Every entry is parsed as a properties file whatever its name. A key in a later entry
                // overwrites the same key from an earlier one.
                for (Enumeration<? extends ZipEntry> e = resourcesZip.entries(); e
                        .hasMoreElements();) {
                    ZipEntry lZE = e.nextElement();
                    lProp = new MitevikProperties();
                    // extract into a stream prior to using it (so it will close the
                    // stream)
                    // the properties are loaded as ISO-8859-1 encoded
                    try (InputStream stream = resourcesZip.getInputStream(lZE);
                        InputStreamReader reader =  new InputStreamReader(stream, StandardCharsets.ISO_8859_1)) {
                        lProp.load(reader);

                        // process all the keys for that property
                        for (Enumeration<?> lKeys = lProp.keys(); lKeys.hasMoreElements();) {
                            String lKey = (String) lKeys.nextElement();
                            // Stored values go through postProcessValue, not the raw text read from
                            // the jar.
                            mLookup.put(lKey, postProcessValue(lProp.getIniString(lKey,
                                    null)));
                        }
                    }
                }
            } finally {
                resourcesZip.close();
            }

        } catch (IOException e) {
            // nothing to do, there is no jar in this case.
        }
    }
}
