/*
 * Gives each import target a Struts forward name and looks that forward up in the ActionMapping it
 * is given.
 */
package com.mitevik.lui.hosted.model;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public enum ImportTargetType {
	LIST("uploadToList"), 
	CONTAINER("uploadToContainer");
	
	private final String mUploadForward;

	private ImportTargetType(String uploadForward) {
		mUploadForward = uploadForward;
	}
	
	public ActionForward getUploadForward (ActionMapping mapping) {
		return mapping.findForward(mUploadForward);
	}
}
