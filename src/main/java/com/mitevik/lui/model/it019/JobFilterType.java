/*
 * Five named choices for how jobs are filtered; no data or behaviour.
 */
package com.mitevik.lui.model.it019;

import java.io.Serializable;

public enum JobFilterType implements Serializable {
	IGNORE_RIGHTS,
	OWNER_UNKNOWN,
	USER_HAS_ANY_RIGHT,
	USER_IS_OWNER,
	OWNER_IS_IN_SELECTED_GROUP;
}
