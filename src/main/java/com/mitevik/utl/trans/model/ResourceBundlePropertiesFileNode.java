/*
 * Tree node for one properties file. It turns each key of the given properties, in file order,
 * into a leaf, and when a translation set is given it copies each key's translated text into that
 * leaf.
 */
package com.mitevik.utl.trans.model;

import com.mitevik.lib.util.MitevikProperties;
import com.mitevik.lib.util.MitevikProperties.InvalidEmptyPropertiesFileException;

import java.util.Iterator;

public class ResourceBundlePropertiesFileNode extends ResourceBundleTwigNode {
	public ResourceBundlePropertiesFileNode(
		MitevikProperties properties, 
		String propertiesFileName
	) {
		this(properties, propertiesFileName, null);
	}
	
	public ResourceBundlePropertiesFileNode(
		MitevikProperties properties, 
		String propertiesFileName,
		MitevikProperties translation
	) {
		super(properties, propertiesFileName);
		Iterator<String> keysInFileSequence = null;
		// An empty file raises InvalidEmptyPropertiesFileException, which is swallowed, so the
		// node just gets no children.
		try {
			keysInFileSequence = properties.getKeysInFileSequence();
		} catch (InvalidEmptyPropertiesFileException ignored) {
		}
		while (keysInFileSequence != null && keysInFileSequence.hasNext()) {
			String key = keysInFileSequence.next();
			ResourceBundlePropertyNode child = new ResourceBundlePropertyNode(
				key, 
				properties.getIniString(key, null)
			);
			if (translation != null) {
				// A key missing from the translation gets "", which counts as not translated.
				child.setmTranslation(translation.getIniString(key, ""));
			}
			addChild(child);
		}
	}

	public boolean getAllowsChildren() {
		return true;
	}

	public boolean isLeaf() {
		return false;
	}
}
