package com.mitevik.lui.servlet;

/**
 * This interface can be implemented by Actions that can handle file upload errors on their own.
 * 
 */
public interface FileUploadErrorAwareAction {
	/**
	 * Should return true if the action should continue executing when a file upload error occurs.
	 */
	public boolean isContinueExecutingActionAfterError();

	/**
	 * Adds a file upload error to this Action.
	 *
	 * inAttName the attachment name
	 * inErrorKey the key of the error text in the bundle
	 * inErrorText the error text if inErrorKey does not exist
	 * inErrorValues the parameters to the error text, or null if no parameters
	 */
	public void addFileUploadError(String inAttName, String inErrorKey, String inErrorText, String inErrorValues);
}
