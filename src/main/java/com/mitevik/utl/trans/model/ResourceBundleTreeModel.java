/*
 * Builds a Swing tree of resource bundles for one component from a resources ZIP, then lets
 * translations be merged in, navigated and written back out as a locale-specific JAR. The
 * constructor walks each root path's res_toc.properties recursively through addProperties,
 * creating directory, properties-file and property nodes and pairing each file with any existing
 * translation. importFromZipFile then compares an older original ZIP and its translation against
 * the loaded tree to fill or flag translations. saveTranslatedKeysToFile prunes a copy of the tree
 * to translated keys only and writes its tables of contents, properties files and root locale
 * classes into a new JAR.
 */
package com.mitevik.utl.trans.model;

import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.util.MitevikProperties;
import com.mitevik.lib.util.MitevikProperties.InvalidEmptyPropertiesFileException;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Util;
import com.mitevik.utl.trans.TranslationKitComponent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TreeSet;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * The tree's root is a twig labelled "resources" whose direct children are one twig per root path
 * of the selected component; every path used for loading or storing starts from that child's root
 * package name.
 */
public class ResourceBundleTreeModel extends DefaultTreeModel {
	/**
	 * Charset name used by loadResources to read every entry; null until the first addProperties
	 * call fixes it for the whole model.
	 */
	private String mEncoding;
	private TranslationKitComponent mSelectedComponent;
	
	/**
	 * Thrown by loadResources only when an entry is absent and the caller marked it as required.
	 */
	public static class ResourceFileNotFoundException extends Exception {
	}
	
	public ResourceBundleTreeModel(
		ZipFile resourcesJarFile, 
		TranslationKitComponent selectedComponent, 
		ZipFile targetLocaleFile, 
		Locale targetLocale
	) {
		// The root is assigned directly afterwards because it can only be built once the component
		// is known.
		super(null);
		mSelectedComponent = selectedComponent;
		root = new ResourceBundleTwigNode(null, "resources", null, mSelectedComponent.getComponentName());
		// The three vectors are read in parallel by index, so rootClasses and packages need at
		// least as many elements as rootPaths.
		Vector<String> rootPaths = mSelectedComponent.getmRootPaths();
		Vector<String> packages = mSelectedComponent.getmResourcePackageNames();
		Vector<String> rootClasses = mSelectedComponent.getmRootClasses();
		for (int i = 0; i < rootPaths.size(); i++) {
			String rootPackageName = rootPaths.get(i);
			ResourceBundleTwigNode resourcesTwig = new ResourceBundleTwigNode(null, rootPackageName, rootClasses.get(i), packages.get(i));
			((ResourceBundleTwigNode)root).addChild(resourcesTwig);
			// Originals live under "<root>/default" and translations under "<root>/<locale>"; for
			// root "com/x/res" and locale fr_FR these are "com/x/res/default" and
			// "com/x/res/fr_FR".
			addProperties(resourcesJarFile, rootPackageName + '/' + "default", 
				targetLocaleFile, rootPackageName + '/' + targetLocale.toString(), 
				resourcesTwig);
		}
	}
	
	/** @return number of translations imported from the given ZIP file */
	public int importFromZipFile(ZipFile oldOriFile, ZipFile translatedFile, String targetLocale) {
		// Each root twig is matched against the same root-relative paths the constructor used,
		// with "default" in the old original ZIP and the target locale in the translated ZIP.
		Enumeration children = ((ResourceBundleTwigNode)root).children();
		int importCount = 0;
		while (children.hasMoreElements()) {
			ResourceBundleTwigNode node = (ResourceBundleTwigNode) children.nextElement();
			importCount += importTranslationsForPath(oldOriFile,
				node.getmRootPackageName() + '/' + "default", 
				translatedFile,
				node.getmRootPackageName() + '/' + targetLocale, 
				node
			);
		}
		return importCount;
	}
	
	/**
	 * @return number of translations imported from this ZIP file
	 */
	private int importTranslationsForPath(
		ZipFile oldOriFile,
		String pathInOldOriFile,
		ZipFile translatedFile, 
		String pathInZipFile,
		ResourceBundleTwigNode parentNode
	) {
		int currentImportCount = 0;
		// Property nodes sit directly under a properties-file node, whose own path plus
		// ".properties" names the entry both properties sets are loaded from.
		Enumeration children = parentNode.children();
		MitevikProperties translatedProps = null;
		boolean triedToLoadTranslatedProps = false;
		MitevikProperties oldOriProps = null;
		boolean triedToLoadOriProps = false;
		while (children != null && children.hasMoreElements()) {
			ResourceBundleNodeBase node = (ResourceBundleNodeBase) children.nextElement();
			if (node instanceof ResourceBundlePropertyNode) {
				ResourceBundlePropertyNode propertyNode = (ResourceBundlePropertyNode) node;
				// Each file is loaded at most once per call, on its first property node; the flags
				// stop a retry when loading returned null.
				if (translatedProps == null && ! triedToLoadTranslatedProps) {
					try {
						translatedProps = loadResources(translatedFile, pathInZipFile + ".properties", false);
					} catch (ResourceFileNotFoundException newFileFoundByComparingTocEntriesAgaintNewVersion) {
						// Loading with missingResourceFileIsFatal false returns null instead of
						// throwing, so this branch is not reached.
						assert false : "Not supposed to happen here";
					}
					triedToLoadTranslatedProps = true;
				}
				if (oldOriProps == null && ! triedToLoadOriProps) {
					try {
						oldOriProps = loadResources(oldOriFile, pathInOldOriFile + ".properties", false);
					} catch (ResourceFileNotFoundException newFileFoundByComparingTocEntriesAgaintNewVersion) {
						assert false : "Not supposed to happen here";
					}
					triedToLoadOriProps = true;
				}
				String oldOriText = oldOriProps != null ? oldOriProps.getIniString(propertyNode.getmResourceKey(), null) : null;
				String newOriText = propertyNode.getmOriginalText();
				String oldTranslation = (translatedProps != null) ? translatedProps.getIniString(propertyNode.getmResourceKey(), null) : null;
				// A key counts as changed when its original text differs from the old original,
				// including when either side is missing; the old original is kept for display only
				// if it existed.
				if ( ! Util.areObjectsEqual(oldOriText, newOriText)) {
					propertyNode.markAsChangedSinceImportedVersion();
					if (oldOriText != null) {
						propertyNode.setmOldOriginalText(oldOriText);
					}
				}
				// Example: old and new original both "Save" with old translation "Speichern"
				// copies the translation if none is set yet; new original "Save all" instead
				// stores "Speichern" as the old translation. Either way the key counts as one
				// import.
				if (oldOriText != null && oldTranslation != null) {
					if (oldOriText.equals(newOriText)) {
						if (propertyNode.getmTranslation().length() == 0) {
							propertyNode.setmTranslation(oldTranslation);
						}
					} else {
						propertyNode.setmOldTranslation(oldTranslation);
					}
					currentImportCount++;
				}
			} else {
				// Twig children recurse with their label appended to both paths, so the directory
				// layout of both ZIPs must mirror the tree.
				currentImportCount += importTranslationsForPath(oldOriFile,
					pathInOldOriFile + '/' + ((ResourceBundleTwigNode)node).getmNodeLabel(), 
					translatedFile, 
					pathInZipFile + '/' + ((ResourceBundleTwigNode)node).getmNodeLabel(), 
					(ResourceBundleTwigNode) node
				);
			}
		}
		return currentImportCount;
	}
	
	private void addProperties(ZipFile oriFile, String pathInOriFile,
		ZipFile translatedFile, String pathInTargetLocaleFile,
		ResourceBundleTwigNode parentNode
	) {
		// The encoding is read once, from the first root path that reaches here, and reused for
		// all later entries.
		if (mEncoding == null) {
			try {
				// A value is needed before loading because loadResources reads encoding.dat with
				// mEncoding itself; an unreadable file falls back to 8859_1.
				mEncoding = "ASCII";
				MitevikProperties encodingProperties = loadResources(oriFile, pathInOriFile + '/' + "encoding.dat", true);
				mEncoding = (encodingProperties != null) ? encodingProperties.getIniString("encoding", "8859_1") : "8859_1";
			} catch (ResourceFileNotFoundException encodingDatNotFound) {
				mEncoding = "8859_1";
			}
		}
		MitevikProperties toc;
		try {
			toc = loadResources(oriFile, pathInOriFile + '/' + "res_toc.properties", true);
		} catch (ResourceFileNotFoundException tocNotFound) {
			// A directory without a table of contents contributes nothing, and the empty twig is
			// then removed by the caller.
			return;
		}
		// sort toc-file-entries by value
		TreeSet sortedValues = new TreeSet(
			new Comparator() {
				public int compare(Object o1, Object o2) {
					return ((Pair<String, String>)o1).mSecond.compareTo(((Pair<String, String>)o2).mSecond);
				}
			}
		);
		for (Object key : toc.keySet()) {
			sortedValues.add(new Pair<String, String>((String)key, toc.getIniString((String)key, null)));
		}
		for (Object e : sortedValues) {
			Pair<String, String> entry = (Pair<String, String>) e;
			// Entries whose keys start with res_file name properties files and those starting with
			// res_dir name subdirectories; storeTranslatedProperties writes keys in the same
			// scheme.
			if (entry.mFirst.startsWith("res_file")) {
				try {
					MitevikProperties translation = (translatedFile != null) ? 
						loadResources(translatedFile, pathInTargetLocaleFile + '/' + entry.mSecond, false) : null;
					MitevikProperties res = loadResources(oriFile, pathInOriFile + '/' + entry.mSecond, true);
					int lastIndexOfDot = entry.mSecond.lastIndexOf('.');
					// The extension is stripped for the node label, so "menu.properties" becomes
					// "menu"; a name without a dot is used whole.
					String propsFileName = lastIndexOfDot > -1  ? entry.mSecond.substring(0, lastIndexOfDot) : entry.mSecond;
					parentNode.addChild(new ResourceBundlePropertiesFileNode(res, propsFileName, translation));
				} catch (ResourceFileNotFoundException skipUnavailableFile) {
					System.out.println("resource file not found: " + pathInOriFile + '/' + entry.mSecond);
					continue;
				}
			} else if (entry.mFirst.startsWith("res_dir") && ! "all".equals(entry.mSecond)) {
				ResourceBundleTwigNode newNode = new ResourceBundleTwigNode(null, entry.mSecond);
				parentNode.addChild(newNode);
				addProperties(oriFile, pathInOriFile + '/' + entry.mSecond,
					translatedFile, pathInTargetLocaleFile + '/' + entry.mSecond,
					newNode);
				// Directories that end up without any loadable file are dropped so the tree shows
				// no empty branches.
				if (newNode.getChildCount() == 0) {
					parentNode.removeChild(newNode);
				}
			}
		}
	}
	
	public ResourceBundleNodeBase findNextSibling(ResourceBundleNodeBase currentNode) {
		return findSibling(currentNode, true);
	}
	
	public ResourceBundleNodeBase findPreviousSibling(ResourceBundleNodeBase currentNode) {
		return findSibling(currentNode, false);
	}
	
	/**
	 * Walks up from the node until an ancestor has a neighbour in the requested direction, then
	 * descends to the first (downwards) or last (upwards) leaf of that neighbour. It returns null
	 * when the top of the tree is reached without a neighbour.
	 */
	private ResourceBundleNodeBase findSibling(TreeNode currentNode, boolean lookDownwards) {
		TreeNode currentNodeParent = currentNode.getParent();
		if (currentNodeParent == null) {
			return null;
		}
		int nextSiblingIndex = currentNodeParent.getIndex(currentNode) + (lookDownwards ? 1 : -1);
		ResourceBundleNodeBase candidateSibling = null;
		while (true) {
			if (currentNodeParent == null) {
				return candidateSibling;
			}
			if (nextSiblingIndex > -1 && nextSiblingIndex < currentNodeParent.getChildCount()) {
				candidateSibling = (ResourceBundleNodeBase) currentNodeParent.getChildAt(nextSiblingIndex);
			}
			if (candidateSibling != null) {
				break;
			}
			// No neighbour at this level, so the search moves one level up and retries from the
			// parent's position.
			currentNode = currentNode.getParent();
			currentNodeParent = currentNode.getParent();
			if (currentNodeParent != null) {
				nextSiblingIndex = currentNodeParent.getIndex(currentNode) + (lookDownwards ? 1 : -1);
			}
		}
		if (candidateSibling instanceof ResourceBundleTwigNode) {
			if (lookDownwards) {
				do {
					if (candidateSibling.getChildCount() == 0) {
						// An empty twig has no leaf, so the search continues past it from that
						// twig's own position.
						return findSibling(candidateSibling, lookDownwards);
					}
					candidateSibling = (ResourceBundleNodeBase) candidateSibling.getChildAt(0);
				} while (candidateSibling instanceof ResourceBundleTwigNode);
				return candidateSibling;
			} else {
				do {
					if (candidateSibling.getChildCount() == 0) {
						return findSibling(candidateSibling, lookDownwards);
					}
					candidateSibling = (ResourceBundleNodeBase) candidateSibling.getChildAt(candidateSibling.getChildCount() - 1);
				} while (candidateSibling instanceof ResourceBundleTwigNode);
				return candidateSibling;
			}
		} else {
			return candidateSibling;
		}
	}
	
	/**
	 * Returns the loaded properties, or null when the entry is absent and not required or reading
	 * fails with an IOException.
	 */
	private MitevikProperties loadResources(
		ZipFile resourcesJar, 
		String pathToZipEntry, 
		boolean missingResourceFileIsFatal
	) throws ResourceFileNotFoundException {
		MitevikProperties res = new MitevikProperties();
		ZipEntry propsEntry = resourcesJar.getEntry(pathToZipEntry);
		
		if (propsEntry == null && missingResourceFileIsFatal) {
			throw new ResourceFileNotFoundException();
		}
		if (propsEntry != null) {
			InputStreamReader reader = null;
			try {
				InputStream in = resourcesJar.getInputStream(propsEntry);
				reader = new InputStreamReader(in, mEncoding);
				res.load(reader);
				return res;
			} catch (IOException e) {
				return null;
			} finally {
				try {reader.close();} catch (Exception ignored) {}
			}
		} else {
			return null;
		}
	}
	
	public void saveTranslatedKeysToFile(String outputFolder, Locale locale) throws IOException {
		try {
			// Storing works on a pruned copy so untranslated keys and empty files or directories
			// never reach the output JAR.
			new ResourceBundleTreeModel(this).store(outputFolder, locale);
		} catch (InvalidEmptyPropertiesFileException ieee) {
			// The pruned copy only builds properties-file nodes that have translated children.
			throw new Error("Not supposed to happen here:  " +Util.getStackTrace(ieee));
		}
	}
	
	private void store(String outputFolder, Locale locale) throws IOException {
		// mkdirs returns false when the folder already exists, so the output folder must not exist
		// before saving.
		if ( ! new File(outputFolder).mkdirs()) {
			throw new IOException("Unable to create folder structure " + outputFolder);
		}
		String resourceJarFileName = mSelectedComponent.getmResourcesFileName();
		// The JAR name is the resources file name with the locale inserted before the extension:
		// "res.jar" with de_DE gives "res_de_DE.jar".
		String outputJarName = resourceJarFileName.substring(0, resourceJarFileName.lastIndexOf('.')) +
			'_' + locale +
			".jar";
		Enumeration rootChildren = ((ResourceBundleTwigNode)getRoot()).children();
		if (rootChildren != null) {
			try (ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(outputFolder + File.separator + outputJarName))) {
				while (rootChildren.hasMoreElements()) {
					ResourceBundleTwigNode twigNode = (ResourceBundleTwigNode) rootChildren.nextElement();
					storeTranslatedProperties(zipOut, 
						twigNode.getmRootPackageName() + '/' + locale.toString(), 
						locale,
						twigNode);
					String rootClass = twigNode.getmRootClass();
					if (rootClass != null) {
						// The root class name gets the same treatment: "Foo.class" becomes
						// "Foo_de_DE.class", copied from the component into the root package's
						// folder.
						String targetLangClassName = rootClass.substring(0, rootClass.length() - ".class".length()) +
							'_' + locale +
							".class";
						try (InputStream zipIn = mSelectedComponent.openEntryInFile(targetLangClassName)) {
							zipOut.putNextEntry(new ZipEntry(twigNode.getmRootPackageName() + '/' + targetLangClassName));
							IOUtil.copyStreams(zipIn, zipOut);
							zipOut.flush();
							zipOut.closeEntry();
						}
					}
				}
				zipOut.finish();
			}
		} else {
			// With no root children to write, any earlier JAR of that name is deleted instead.
			File file = new File(outputFolder, outputJarName);
			if (file.exists() && ! file.delete()) {
				throw new IOException("Unable to delete file " + file);
			}
		}
	}
	
	/**
	 * Depth-first search that stops at the first property with a non-empty translation.
	 */
	private boolean hasTranslatedProperties(ResourceBundleNodeBase node) {
		if (node instanceof ResourceBundlePropertyNode) {
			if (((ResourceBundlePropertyNode)node).getmTranslation().length() > 0) {
				return true;
			}
		} else if (node instanceof ResourceBundleTwigNode) {
			Enumeration children = node.children();
			while (children != null && children.hasMoreElements()) {
				if (hasTranslatedProperties((ResourceBundleNodeBase)children.nextElement())) {
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean hasTranslatedProperties() {
		return hasTranslatedProperties((ResourceBundleNodeBase)getRoot());
	}
	
	private void storeTranslatedProperties(
		ZipOutputStream zipOut, 
		String pathInTranslatedFile, 
		Locale locale,
		ResourceBundleTwigNode parentNode
	) throws IOException {
		// A null parent means the whole tree starting at the root.
		if (parentNode == null) {
			parentNode = (ResourceBundleTwigNode) root;
		}
		// The table of contents is written and closed before any file, because recursion opens
		// further entries in the same stream.
		MitevikProperties toc = new MitevikProperties();
		Enumeration enumeration = parentNode.children();
		while (enumeration.hasMoreElements()) {
			ResourceBundleNodeBase nodeBase = (ResourceBundleNodeBase) enumeration.nextElement(); 
			if (nodeBase instanceof ResourceBundlePropertiesFileNode) {
				toc.setIniString("res_file_" + nodeBase.toString(), 
					nodeBase.toString() + ".properties");
			} else {
				toc.setIniString("res_dir_" + nodeBase.toString(), nodeBase.toString());
			}
		}
		zipOut.putNextEntry(new ZipEntry(pathInTranslatedFile + '/' + "res_toc.properties"));
		toc.store(zipOut, null);
		zipOut.closeEntry();
		enumeration = parentNode.children();
		while (enumeration.hasMoreElements()) {
			ResourceBundleNodeBase nodeBase = (ResourceBundleNodeBase)enumeration.nextElement();
			// Properties-file nodes are also twigs, so this check must precede the twig branch or
			// files would be treated as directories.
			if (nodeBase instanceof ResourceBundlePropertiesFileNode) {
				Enumeration propertiesInFile = nodeBase.children();
				MitevikProperties props = new MitevikProperties();
				while (propertiesInFile.hasMoreElements()) {
					ResourceBundlePropertyNode property = (ResourceBundlePropertyNode) propertiesInFile.nextElement();
					// Only non-empty translations are written, so untranslated keys fall back to
					// the default bundle.
					if (property.getmTranslation().length() > 0) {
						props.setIniString(property.getmResourceKey(), property.getmTranslation());
					}
				}
				zipOut.putNextEntry(new ZipEntry(pathInTranslatedFile + '/' + nodeBase.toString() + ".properties"));
				props.store(zipOut, locale.getDisplayLanguage(Locale.US) + " translation created using Acme resources translation tool");
				zipOut.closeEntry();
			} else if (nodeBase instanceof ResourceBundleTwigNode) {
				storeTranslatedProperties(zipOut, 
					pathInTranslatedFile + '/' + nodeBase.toString(),
					locale,
					(ResourceBundleTwigNode) nodeBase
				);
			}
		}
	}
	

	/** copy constructor: create translations-only tree from an existing tree model */
	private ResourceBundleTreeModel(ResourceBundleTreeModel treeModel) throws InvalidEmptyPropertiesFileException {
		super(null);
		mSelectedComponent = treeModel.mSelectedComponent;
		// The pruned root mirrors the original root, but root twigs without any translated
		// descendant are left out.
		root = new ResourceBundleTwigNode(null, "resources", null, "resources");
		Enumeration rootChildren = ((ResourceBundleTwigNode)treeModel.getRoot()).children();
		while (rootChildren.hasMoreElements()) {
			ResourceBundleTwigNode candidateTwig = getSubtreeCloneWithTranslatedNodesOnly((ResourceBundleTwigNode)rootChildren.nextElement());
			if (candidateTwig != null) {
				((ResourceBundleTwigNode)root).addChild(candidateTwig);
			}
		}
	}
	
	/**
	 * Returns a copy of the subtree holding only translated properties and the twigs leading to
	 * them, or null when nothing below is translated.
	 */
	private ResourceBundleTwigNode getSubtreeCloneWithTranslatedNodesOnly(ResourceBundleTwigNode subtreeRoot) throws InvalidEmptyPropertiesFileException {
		Vector<ResourceBundleNodeBase> childrenWithTranslation = null;
		if (subtreeRoot.getChildCount() > 0) {
			Enumeration subtreeRootChildren = subtreeRoot.children();
			while (subtreeRootChildren.hasMoreElements()) {
				ResourceBundleNodeBase childNode = (ResourceBundleNodeBase) subtreeRootChildren.nextElement();
				if (childNode instanceof ResourceBundleTwigNode) {
					ResourceBundleTwigNode childTreeWithTranslation = getSubtreeCloneWithTranslatedNodesOnly((ResourceBundleTwigNode)childNode);
					if (childTreeWithTranslation != null) {
						if (childrenWithTranslation == null) {
							childrenWithTranslation = new Vector<ResourceBundleNodeBase>();
						}
						childrenWithTranslation.add(childTreeWithTranslation);
					}
				} else {
					ResourceBundlePropertyNode propertyNode = (ResourceBundlePropertyNode) childNode;
					if (propertyNode.getmTranslation().length() > 0) {
						if (childrenWithTranslation == null) {
							childrenWithTranslation = new Vector<ResourceBundleNodeBase>();
						}
						childrenWithTranslation.add(new ResourceBundlePropertyNode(propertyNode));
					}
				}
			}
		}
		if (childrenWithTranslation != null) {
			ResourceBundleTwigNode newSubtreeRoot;
			// Properties-file nodes are rebuilt from their resources and label rather than copied
			// as plain twigs, so they are still written as files.
			if (subtreeRoot instanceof ResourceBundlePropertiesFileNode) {
				newSubtreeRoot = new ResourceBundlePropertiesFileNode(subtreeRoot.mResources, subtreeRoot.getmNodeLabel());
			} else {
				newSubtreeRoot = new ResourceBundleTwigNode(subtreeRoot);
			}
			for (ResourceBundleNodeBase childWithTranslation : childrenWithTranslation) {
				newSubtreeRoot.addChild(childWithTranslation);
			}
			return newSubtreeRoot;
		} else {
			return null;
		}
	}
}
