/*
 * Leaf of the translation tree holding one resource key, its original text and its current
 * translation. During an import it can also hold the previous original text and previous
 * translation, plus a flag that marks the original as changed since the imported version.
 */
package com.mitevik.utl.trans.model;

import java.util.Enumeration;

import javax.swing.tree.TreeNode;

public class ResourceBundlePropertyNode extends ResourceBundleNodeBase {
	private String mResourceKey;
	private String mOriginalText;
	private String mOldOriginalText;
	private String mTranslation;
	private String mOldTranslation;
	private boolean mChangedSinceImportedVersion;
	
	public ResourceBundlePropertyNode(String resourceKey, String originalText) {
		mResourceKey = resourceKey;
		mOriginalText = originalText;
		// The translation starts as "" rather than null, so isNotTranslated and the length checks
		// elsewhere work before any translation is set.
		mTranslation = "";
	}
	
	/**
	 * Copies only the key, original text and translation; the old texts and the changed flag stay
	 * unset in the copy.
	 */
	public ResourceBundlePropertyNode(ResourceBundlePropertyNode propertyNode) {
		mResourceKey = propertyNode.mResourceKey;
		mOriginalText = propertyNode.mOriginalText;
		mTranslation = propertyNode.mTranslation;
	}

	public String toString() {
		return mResourceKey;
	}
	
	public String getmResourceKey() {
		return mResourceKey;
	}

	public String getmOriginalText() {
		return mOriginalText;
	}
	
	public String getmTranslation() {
		return mTranslation;
	}

	public void setmTranslation(String v) {
		mTranslation = v;
	}
	
	public String getmOldOriginalText() {
		return mOldOriginalText;
	}
	
	public void setmOldOriginalText(String v) {
		mOldOriginalText = v;
	}
	
	public String getmOldTranslation() {
		return mOldTranslation;
	}

	/**
	 * The flag is only ever set, never cleared; isChangedByImport reads the same flag.
	 */
	public void markAsChangedSinceImportedVersion() {
		mChangedSinceImportedVersion = true;
	}
	
	public boolean isChangedSinceImportedVersion() {
		return mChangedSinceImportedVersion;
	}
	
	public void setmOldTranslation(String v) {
		mOldTranslation = v;
	}

	public boolean getAllowsChildren() {
		return false;
	}

	public boolean isLeaf() {
		return true;
	}

	/**
	 * Leaves report no children through isLeaf and getAllowsChildren, so the child accessors throw
	 * UnsupportedOperationException rather than answer for an empty list.
	 */
	public TreeNode getChildAt(int childIndex) {
		throw new UnsupportedOperationException();
	}

	public int getChildCount() {
		throw new UnsupportedOperationException();
	}

	public int getIndex(TreeNode node) {
		throw new UnsupportedOperationException();
	}

	public Enumeration children() {
		throw new UnsupportedOperationException();
	}

	public boolean isNotTranslated() {
		return mTranslation.length() == 0;
	}

	public boolean isChangedByImport() {
		return mChangedSinceImportedVersion;
	}
}
