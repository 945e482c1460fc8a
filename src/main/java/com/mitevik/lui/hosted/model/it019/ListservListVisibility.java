/*
 * Lists the three visibility levels a listserv list can have: private, service or public.
 */
package com.mitevik.lui.hosted.model.it019;

import java.io.Serializable;

public enum ListservListVisibility implements Serializable {
	PRIVATE,
	SERVICE,
	PUBLIC
}
