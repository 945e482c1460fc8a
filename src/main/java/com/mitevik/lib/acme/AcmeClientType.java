/*
 * Lists three client types and finds the first given group, in set iteration order, holding a
 * type, else null.
 */
package com.mitevik.lib.acme;

import java.util.Set;

public enum AcmeClientType {

	LUI,
	HUB,
	TRK;

	public AcmeClientGroup getContainingGroup(Set<AcmeClientGroup> pAllGroups) {
		for (AcmeClientGroup iterGroup : pAllGroups) {
			for (AcmeClientType iterType : iterGroup) {
				if (iterType == this) {
					return iterGroup;
				}
			}
		}
		return null;
	}

}
