/*
 * Enumerates every non-empty combination of the three client types, each with a priority type, and
 * lets callers iterate a group's members or grow a group by one type through getCombinedGroup.
 */
package com.mitevik.lib.acme;

import java.util.EnumSet;
import java.util.Iterator;

public enum AcmeClientGroup implements Iterable<AcmeClientType> {

	LUI(AcmeClientType.LUI, EnumSet.of(AcmeClientType.LUI)),
	HUB(AcmeClientType.HUB, EnumSet.of(AcmeClientType.HUB)),
	TRK(AcmeClientType.TRK, EnumSet.of(AcmeClientType.TRK)),
	LUI_HUB(AcmeClientType.LUI, EnumSet.of(AcmeClientType.LUI, AcmeClientType.HUB)),
	LUI_TRK(AcmeClientType.LUI, EnumSet.of(AcmeClientType.LUI, AcmeClientType.TRK)),
	HUB_TRK(AcmeClientType.HUB, EnumSet.of(AcmeClientType.HUB, AcmeClientType.TRK)),
	LUI_HUB_TRK(AcmeClientType.LUI, EnumSet.of(AcmeClientType.LUI, AcmeClientType.HUB, AcmeClientType.TRK));

	private AcmeClientGroup(AcmeClientType pPriorityType, EnumSet<AcmeClientType> pAllClientTypes) {
		mPriorityType = pPriorityType;
		mClientTypes = pAllClientTypes;
	}

	/**
	 * LUI whenever the group contains it, otherwise HUB, and TRK only for the TRK group.
	 */
	public final AcmeClientType mPriorityType;

	private final EnumSet<AcmeClientType> mClientTypes;

	public int size() {
		return mClientTypes.size();
	}

	@Override
	public Iterator<AcmeClientType> iterator() {
		return mClientTypes.iterator();
	}

	public boolean containsAllOf(AcmeClientGroup pOtherGroup) {
		return mClientTypes.containsAll(pOtherGroup.mClientTypes);
	}

	public static AcmeClientGroup getCombinedGroup(AcmeClientGroup pSearchFromGroup, AcmeClientType pAddType) {
		if (pSearchFromGroup == null) {
			switch (pAddType) {
				case LUI: return LUI;
				case HUB: return HUB;
				case TRK: return TRK;
			}
		}
		// An already included type returns the group unchanged, e.g. LUI_HUB plus HUB gives
		// LUI_HUB.
		if (pSearchFromGroup.mClientTypes.contains(pAddType)) {
			return pSearchFromGroup;
		}
		for (AcmeClientGroup group : AcmeClientGroup.values()) {
			// A match needs exactly one more member than the old group, all old members and the
			// added type, e.g. LUI plus TRK gives LUI_TRK.
			if (group.mClientTypes.size() == pSearchFromGroup.mClientTypes.size() + 1 &&
					group.mClientTypes.containsAll(pSearchFromGroup.mClientTypes) &&
					group.mClientTypes.contains(pAddType)) {
				return group;
			}
		}
		return null;
	}

}
