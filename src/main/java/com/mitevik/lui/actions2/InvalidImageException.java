/*
 * Checked exception for a rejected image, recording whether it came from an uploaded disk file,
 * with or without a message.
 */
package com.mitevik.lui.actions2;

public class InvalidImageException extends Exception {

	public final boolean mWasUploadedDiskFile;

	public InvalidImageException(boolean iWasUploadedDiskFile, String iMessage) {
		super(iMessage);
		mWasUploadedDiskFile = iWasUploadedDiskFile;
	}

	public InvalidImageException(boolean iWasUploadedDiskFile) {
		super();
		mWasUploadedDiskFile = iWasUploadedDiskFile;
	}

}
