/*
 * A logging-aware actor that supplies a name for log entries.
 */
package com.mitevik.hub.adminui;

import com.mitevik.lib.logging.LoggingAwareObject;

public interface ExecutingUser extends LoggingAwareObject {

	public String getNameForLogging();

}
