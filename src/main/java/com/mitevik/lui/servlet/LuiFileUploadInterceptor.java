/*
 * Refuses uploads larger than maximumSize and reports the refusal with a human-readable limit.
 * Each instance registers itself in a static list during init, so setMaxFileSize can push one byte
 * limit to every registered instance and record the text shown to users. getByteSize turns size
 * strings such as "10M" into bytes.
 */
package com.mitevik.lui.servlet;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.opensymphony.xwork2.interceptor.ValidationAware;

import java.util.Vector;

import org.apache.struts2.dispatcher.multipart.UploadedFile;
import org.apache.struts2.interceptor.FileUploadInterceptor;

/**
 * File upload interceptor that reports oversized uploads together with a readable size limit.
 * 
 * The limit may be configured via {@link #setMaxFileSize(String)}.
 */
public class LuiFileUploadInterceptor extends FileUploadInterceptor {

	/**
	 * Grows by one with each init call, and entries are never removed.
	 */
	private static final java.util.Vector<LuiFileUploadInterceptor> sInterceptors = new Vector<LuiFileUploadInterceptor>();

	/**
	 * Null until setMaxFileSize runs, in which case "50M" is shown instead.
	 */
	private static String sMaxSizeForDisplay;

	@Override
	public void init() {
		super.init();
		sInterceptors.add(this);
	}

	protected boolean acceptFile(final Object action, final UploadedFile uploadedFile, final String filename, final String contentType, final String inputName, final ValidationAware validation) {
		// Only the length is compared, so a file of exactly maximumSize bytes is accepted.
		if (uploadedFile.length() > maximumSize) {
			final String displaySize;
			if (sMaxSizeForDisplay != null) {
				displaySize = sMaxSizeForDisplay;
			} else {
				displaySize = "50M";
			}
			// An action implementing FileUploadErrorAwareAction gets a structured error and
			// decides whether processing continues. Any other ValidationAware gets a formatted
			// field error. With a null validation the file is simply refused.
			if (validation instanceof FileUploadErrorAwareAction) {
				final FileUploadErrorAwareAction fileUploadErrorAwareAction = (FileUploadErrorAwareAction) validation;
				fileUploadErrorAwareAction.addFileUploadError(inputName, filename, "app.err.uploadSizeLimitExceededForStruts2Upload", displaySize);
				return fileUploadErrorAwareAction.isContinueExecutingActionAfterError();
			} else if (validation != null) {
				validation.addFieldError(inputName, Util.format(getTextMessage("app.err.uploadSizeLimitExceededForStruts2Upload", new String[0]), new Object[] { displaySize }));
			}
			return false;
		}
		return true;
	}

	/**
	 * Sets the maximum upload size on all registered interceptors.
	 */
	public static void setMaxFileSize(String maximumSize) {
		// The display text is the argument with "B" appended, so "10M" shows as "10MB". It is set
		// before parsing, so a NumberFormatException leaves the new text but the old byte limits.
		sMaxSizeForDisplay = maximumSize + "B";
		long bytes = getByteSize(maximumSize);
		for (LuiFileUploadInterceptor interceptor : sInterceptors) {
			interceptor.setMaximumSize(bytes);
		}
	}

	/**
	 * Parses size strings.
	 * 
	 * @param value
	 *            A number, optionally suffixed with K, M or G.
	 */
	public static long getByteSize(@NotNull String value) {
		value = value.trim();
		if (value.isEmpty()) {
			throw new NumberFormatException("empty");
		}
		value = value.toUpperCase();
		// The last character selects a binary multiplier, for example " 5m " becomes "5M" and
		// 5*1024*1024 = 5242880. A bare "K" or an unknown suffix makes parseLong throw
		// NumberFormatException.
		switch (value.charAt(value.length() - 1)) {
			case 'K':
				return Long.parseLong(value.substring(0, value.length() - 1)) * 1024;
			case 'M':
				return Long.parseLong(value.substring(0, value.length() - 1)) * 1024 * 1024;
			case 'G':
				return Long.parseLong(value.substring(0, value.length() - 1)) * 1024 * 1024 * 1024;
			default:
				return Long.parseLong(value);
		}
	}

}
