package com.mitevik.lui.hosted.model.it019;

import java.io.Serializable;

/**
 * Ranges from no file, through a single unrotated file, to yearly down to daily rotation.
 */
public enum ListservListFileRotation implements Serializable {
    NO_FILE,

    SINGLE_UNROTATED_FILE,

	YEARLY_ROTATED,

	MONTHLY_ROTATED,

	WEEKLY_ROTATED,

	DAILY_ROTATED;

}
