package com.mitevik.lib.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * A properties (ini) file bound to its File. Keys keep the sequence in which they stand in the
 * file; new keys go to the end. The file syntax is that of java.util.Properties (ISO 8859-1 with
 * unicode escapes).
 */
public class MitevikProperties implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Thrown when the keys of a properties file without any entry are asked for.
     */
    public static class InvalidEmptyPropertiesFileException extends Exception {
        private static final long serialVersionUID = 1L;

        public InvalidEmptyPropertiesFileException(String pMessage) {
            super(pMessage);
        }
    }

    private final LinkedHashMap<String, String> mValues = new LinkedHashMap<String, String>();

    /** The file that store() writes, null when not bound to a file. */
    private final File mPropertiesFile;

    public MitevikProperties() {
        mPropertiesFile = null;
    }

    public MitevikProperties(String pPropertiesFileName) {
        this(new File(pPropertiesFileName));
    }

    /**
     * Binds to the file and reads it; a file that does not exist yet gives empty properties
     * that store() creates.
     */
    public MitevikProperties(File pPropertiesFile) {
        mPropertiesFile = pPropertiesFile;
        if (pPropertiesFile.isFile()) {
            try (InputStream in = new FileInputStream(pPropertiesFile)) {
                load(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
            }
            catch (IOException e) {
                throw new UncheckedIOException("Unable to read " + pPropertiesFile, e);
            }
        }
    }

    /**
     * The ini file of a product: "product.ini", or "product_variant.ini" for a variant, in the
     * product's home folder (system property mitevik.product.home, default the working folder).
     */
    public MitevikProperties(String pProductName, String pProductVariant) {
        this(new File(System.getProperty("mitevik." + pProductName.toLowerCase() + ".home", System.getProperty("user.dir")),
            pProductName.toLowerCase() + (pProductVariant == null || pProductVariant.isEmpty() ? "" : "_" + pProductVariant) + ".ini"));
    }

    public File getmPropertiesFile() {
        return mPropertiesFile;
    }

    /**
     * Adds the entries read from the reader, in their sequence. A key read again keeps its
     * first place and takes the new value.
     */
    public synchronized void load(Reader pReader) throws IOException {
        Properties lParser = new Properties() {
            private static final long serialVersionUID = 1L;

            @Override
            public synchronized Object put(Object pKey, Object pValue) {
                return mValues.put((String) pKey, (String) pValue);
            }
        };
        lParser.load(pReader);
    }

    /** Writes all entries back to the bound file, in their sequence. */
    public synchronized void store() throws IOException {
        if (mPropertiesFile == null) {
            throw new IOException("These properties are not bound to a file");
        }
        try (OutputStream out = new FileOutputStream(mPropertiesFile)) {
            store(out, null);
        }
    }

    /**
     * Writes all entries to the stream in their sequence (ISO 8859-1, other characters as
     * unicode escapes), after the comment line if one is given. The stream stays open.
     */
    public synchronized void store(OutputStream pOut, String pComments) throws IOException {
        BufferedWriter lWriter = new BufferedWriter(new OutputStreamWriter(pOut, StandardCharsets.ISO_8859_1));
        if (pComments != null) {
            lWriter.write("#" + pComments.replace("\n", "\n#"));
            lWriter.newLine();
        }
        for (java.util.Map.Entry<String, String> lEntry : mValues.entrySet()) {
            lWriter.write(escape(lEntry.getKey(), true) + "=" + escape(lEntry.getValue(), false));
            lWriter.newLine();
        }
        lWriter.flush();
    }

    private static String escape(String pText, boolean pIsKey) {
        StringBuilder lResult = new StringBuilder(pText.length() + 8);
        for (int i = 0; i < pText.length(); i++) {
            char c = pText.charAt(i);
            switch (c) {
                case '\\': lResult.append("\\\\"); break;
                case '\t': lResult.append("\\t"); break;
                case '\n': lResult.append("\\n"); break;
                case '\r': lResult.append("\\r"); break;
                case '\f': lResult.append("\\f"); break;
                case '=': case ':': case '#': case '!':
                    lResult.append('\\').append(c);
                    break;
                case ' ':
                    // leading blanks of a value and all blanks of a key are escaped
                    if (pIsKey || i == 0) {
                        lResult.append('\\');
                    }
                    lResult.append(c);
                    break;
                default:
                    if (c < 0x20 || c > 0x7e) {
                        lResult.append(String.format("\\u%04X", (int) c));
                    }
                    else {
                        lResult.append(c);
                    }
            }
        }
        return lResult.toString();
    }

    public synchronized String get(String pKey) {
        return mValues.get(pKey);
    }

    public synchronized String put(String pKey, String pValue) {
        return mValues.put(pKey, pValue);
    }

    public synchronized String remove(String pKey) {
        return mValues.remove(pKey);
    }

    public synchronized boolean containsKey(String pKey) {
        return mValues.containsKey(pKey);
    }

    /** The keys in file sequence (a copy: the properties may be changed while iterating). */
    public synchronized Set<String> keySet() {
        return new LinkedHashSet<String>(mValues.keySet());
    }

    public synchronized Enumeration<Object> keys() {
        return Collections.enumeration(new ArrayList<Object>(mValues.keySet()));
    }

    /** The keys starting with the prefix, in file sequence. */
    public synchronized List<String> getKeys(String pPrefix) {
        List<String> lResult = new ArrayList<String>();
        for (String lKey : mValues.keySet()) {
            if (lKey.startsWith(pPrefix)) {
                lResult.add(lKey);
            }
        }
        return lResult;
    }

    public synchronized Iterator<String> getKeysInFileSequence() throws InvalidEmptyPropertiesFileException {
        if (mValues.isEmpty()) {
            throw new InvalidEmptyPropertiesFileException("No entries in " + (mPropertiesFile != null ? mPropertiesFile : "properties"));
        }
        return keySet().iterator();
    }

    public synchronized String getIniString(String pKey, String pDefaultValue) {
        String lValue = mValues.get(pKey);
        return lValue != null ? lValue : pDefaultValue;
    }

    /** Sets the value; null removes the entry. */
    public synchronized void setIniString(String pKey, String pValue) {
        if (pValue == null) {
            mValues.remove(pKey);
        }
        else {
            mValues.put(pKey, pValue);
        }
    }

    /** "true" or "false" in any case; any other value gives the default. */
    public synchronized boolean getIniBoolean(String pKey, boolean pDefaultValue) {
        String lValue = mValues.get(pKey);
        if (lValue != null) {
            lValue = lValue.trim();
            if (lValue.equalsIgnoreCase("true")) {
                return true;
            }
            if (lValue.equalsIgnoreCase("false")) {
                return false;
            }
        }
        return pDefaultValue;
    }

    /** A value that is no number gives the default. */
    public synchronized int getIniInteger(String pKey, int pDefaultValue) {
        String lValue = mValues.get(pKey);
        try {
            return lValue != null ? Integer.parseInt(lValue.trim()) : pDefaultValue;
        }
        catch (NumberFormatException e) {
            return pDefaultValue;
        }
    }

    /** A value that is no number gives the default. */
    public synchronized long getIniLong(String pKey, long pDefaultValue) {
        String lValue = mValues.get(pKey);
        try {
            return lValue != null ? Long.parseLong(lValue.trim()) : pDefaultValue;
        }
        catch (NumberFormatException e) {
            return pDefaultValue;
        }
    }
}
