package com.mitevik.lui.model;

import com.mitevik.lui.model.it019.ArchivedPLOReplacement;

import java.io.Serializable;

/**
 * Holder of the legacy serialized PLO replacement class.
 *
 * @deprecated
 */
@Deprecated
public class JobArchiveOutputStream {

	/**
	 * Legacy serialized form of a PLO replacement; resolved to an {@code ArchivedPLOReplacement} when deserialized.
	 *
	 * @deprecated use {@code ArchivedPLOReplacement}
	 */
	@Deprecated
	public static class ZPLOReplacement implements Serializable {
		/**
		 * Must stay unchanged, or archives that contain this class can no longer be deserialized.
		 */
		static final long	serialVersionUID	= -5216362559288600349L;

		public String mID;
		public String mKey;
		public long	  mNestedSize;
		public String mDescription;

		private ZPLOReplacement() {
		}

		/**
		 * Each deserialized instance is replaced by an ArchivedPLOReplacement, so readers only
		 * have to handle that type.
		 */
		private synchronized Object readResolve() {
			return new ArchivedPLOReplacement(mID, mKey, mNestedSize, mDescription);
		}
	}
}
