/*
 * Lists the ways a job list can be grouped and decides per user which are offered. Auto-repeat
 * chain, owner and scope depend on the user's rights; the rest are always available.
 */
package com.mitevik.lui.model;

import com.mitevik.lui.model.it019.User;

public enum JobListGroupByType {
	NONE, LIST_TYPE, DELIVERY_DATE, AUTO_REPEAT_CHAIN_ID, OWNER, SCOPE;

	public boolean isAvailableFor(final User user) {
		if (this == AUTO_REPEAT_CHAIN_ID) {
			return user.isAutoRepeatJobsAllowed();
		}
		if (this == OWNER) {
			return user.isGroupScope() || user.isAdmin();
		}
		if (this == SCOPE) {
			return user.isAdmin();
		}
		return true;
	}
}
