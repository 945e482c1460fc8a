package com.mitevik.lib.util;

import com.mitevik.lib.struts.ResourceBundleMessageResourcesFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * <p>
 * Resource bundle that reads its entries from the res_toc.properties files
 * (and the resource files and directories listed therein) located relative
 * to the anchor class.
 * </p>
 * <p>
 * getKeys() also returns the keys of the parent bundle that are not
 * defined in this bundle.
 */
public class ExPropertyResourceBundle extends PropertyResourceBundleBase {
	protected Hashtable<String, String> mLookup;

	public ExPropertyResourceBundle() {
		refresh();
	}

	public void refresh() {
		// A new table is used, so keys removed from the files disappear after refresh.
		mLookup = new Hashtable<String, String>();
		// getClass() makes a subclass name select the resource directory.
		addProperties(getClass());

		// TODO ugly; hierarchy should be considered
		ResourceBundleMessageResourcesFactory.clearFormatsForResources(getResourcesAnchorClassName());
	}

	protected String getResourcesAnchorClassName() {
		return this.getClass().getName();
	}

	protected void addProperties(Hashtable<String, String> newMembers) {
		for (String key: newMembers.keySet()) {
			mLookup.put(key, postProcessValue(newMembers.get(key)));
		}
	}

	// the sub directory is the part of the class name after the first '_', or "default"
	protected void addProperties(Class<?> resourcesAnchor) {
	    String ftPackage = "";
	    if (resourcesAnchor.getPackage() != null) {
	        ftPackage = resourcesAnchor.getPackage().getName();
	    }
	    String resourceName = resourcesAnchor.getName();
	    // The remainder keeps the leading '.'. For example, the anchor com.x.Res_de gives
	    // ".Res_de" and subdirectory "de"; a name without '_' gives "default".
	    resourceName = resourceName.substring(ftPackage.length());

	    String baseName = "default";
		if (resourceName.indexOf('_') > -1) {
		    baseName = resourceName.substring(resourceName.indexOf('_') + 1);
		}

		// The relative path is resolved by Class.getResourceAsStream against the anchor's package.
		addProperties(baseName, null, resourcesAnchor);
	}

	private void addProperties(String subDir, String encoding, Class<?> resourcesAnchor) {
		// resolve encoding if not passed
		if (encoding == null) {
			try {
				InputStream inStream = resourcesAnchor.getResourceAsStream(subDir + "/encoding.dat");
				if (inStream == null) {
					// Without encoding.dat, the files are read as ISO 8859-1. encoding.dat itself
					// is always read as ASCII.
					encoding = "8859_1";
				}
				else {
					InputStreamReader inReader = new InputStreamReader(inStream, "ASCII");
					MitevikProperties encodingProps = new MitevikProperties();
					encodingProps.load(inReader);
					inReader.close();
					encoding = encodingProps.getIniString("encoding", "8859_1");
				}
			}
			catch (IOException ioE) {
				// An IOException while reading encoding.dat skips the whole directory without a
				// message.
				return;
			}
		}

		// read the res_toc.properties file in the current directory
		MitevikProperties tocProperties = new MitevikProperties();
		try (InputStream inStream = resourcesAnchor.getResourceAsStream(subDir + "/res_toc.properties")) {
			if (inStream == null) {
				// A directory without res_toc.properties contributes no entries.
				return;
			}
			InputStreamReader inReader = new InputStreamReader(inStream, encoding);
			tocProperties.load(inReader);
			inReader.close();
		}
		catch (IOException ioE) {
			return;
		}

		// When two files define the same key, the file processed last wins. Subdirectories reuse
		// this directory's encoding and never read their own encoding.dat.
		for (String resourceKey: tocProperties.keySet()) {
			// only consider keys that start with res_file or res_dir
			String resourceName = tocProperties.getIniString(resourceKey, null);
			if (resourceKey.startsWith("res_file")) {
				MitevikProperties props = new MitevikProperties();
				try {
					InputStream inStream = resourcesAnchor.getResourceAsStream(subDir + '/' + resourceName);
					if (inStream == null) {
						// A missing listed file is reported on stdout and skipped; the other files
						// still load.
						System.out.println("resource file not found: " + subDir + '/' + resourceName);
						continue;
					}
					InputStreamReader inReader = new InputStreamReader(inStream, encoding);
					props.load(inReader);
					inReader.close();

					for (String key: props.keySet()) {
						mLookup.put(key, postProcessValue(props.get(key)));
					}
				}
				catch (IOException ioE) {
					continue;
				}
			}
			else if (resourceKey.startsWith("res_dir")) {
				// recursive call for a directory
				addProperties(subDir + '/' + resourceName, encoding, resourcesAnchor);
			}
		}
	}

    // defined in ResourceBundle, implemented here with a hashtable
	@Override
    public Object handleGetObject(String key) {
		// An unknown key yields null, which lets ResourceBundle fall back to the parent bundle.
		return mLookup.get(key);
	}

	// defined in ResourceBundle, implemented here with a hashtable
	@Override
    public Enumeration<String> getKeys() {
        if (parent == null)
            return (mLookup.keys());
        Enumeration<String> myKeys = mLookup.keys();
        Enumeration<String> parentKeys = parent.getKeys();

        // mNextElement is a one-element lookahead that hasMoreElements primes, so each nextElement
        // call must come after hasMoreElements. The bundle's own keys come first, then parent keys
        // that this bundle does not define.
        return new Enumeration<>() {
            private String mNextElement = null;
            public boolean hasMoreElements() {
                if (mNextElement == null)
                	nextElement();
                return mNextElement != null;
            }
            public String nextElement() {
                String retVal = mNextElement;
                if (myKeys.hasMoreElements()) {
                    mNextElement = myKeys.nextElement();
                }
                else {
                    mNextElement = null;
                    while (parentKeys.hasMoreElements()) {
                        mNextElement = parentKeys.nextElement();
                        if (!mLookup.containsKey(mNextElement))
                            break;
                        mNextElement = null;
                    }
                }
                return retVal;
            }
        };
    }

	/**
	 * This hook is applied to every value as it is loaded, before it is stored.
	 */
	protected String postProcessValue(String updatedValue) {
	    return updatedValue;
	}

    public String entriesToJavascriptObject(String... keys) {
        StringBuilder retVal = new StringBuilder();
        retVal.append('{');
        for (String key: keys) {
            // A length greater than 1 means an entry already follows the '{'. For example, keys a
            // and b give {'a':'…','b':'…'}. An unknown key makes getString throw
            // MissingResourceException.
            if (retVal.length() > 1)
                retVal.append(',');
            retVal.append('\'').append(Util.encodeStringForJavaScript(key)).append("':'")
                .append(Util.encodeStringForJavaScript(getString(key))).append('\'');
        }
        retVal.append('}');
        return retVal.toString();
    }
}
