/*
 * Holds either no custom list-owner addresses, meaning the distribute address applies, or a sorted
 * set of custom ones with duplicates removed.
 */
package com.mitevik.lui.hubplugin.it019.model;

import com.mitevik.lib.util.NotNull;

import java.io.Serializable;
import java.util.Collection;
import java.util.TreeSet;
import java.util.Vector;

public class ZListOwnerAddressesInfo implements Serializable {

	private static final long serialVersionUID = 2777609114384220318L;

	public final TreeSet<String> mCustomAddresses;

	public ZListOwnerAddressesInfo() {
		// A null set marks the distribute-address default.
		mCustomAddresses = null;
	}

	public ZListOwnerAddressesInfo(@NotNull Collection<String> customAddresses) {
		// Copying into a TreeSet sorts the addresses and drops duplicates. An empty collection
		// still counts as custom.
		mCustomAddresses = new TreeSet<String>(customAddresses);
	}

	public boolean isUseDistributeAddress() {
		return (mCustomAddresses == null);
	}
	
	@NotNull
	public Vector<String> getListOwnerAddresses(@NotNull String distributeAddress) {
		// The default yields a one-element vector holding the given distribute address. Otherwise
		// a new vector of the custom set is returned in sorted order, so callers may change it
		// freely.
		if (mCustomAddresses == null) {
			Vector<String> listOwnerAddresses = new Vector<String>();
			listOwnerAddresses.add(distributeAddress);
			return listOwnerAddresses;
		}
		else {
			return new Vector<String>(mCustomAddresses);
		}
	}
	
}
