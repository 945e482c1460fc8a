/*
 * Base for tags that render a single list option control. The JSP sets the property name and
 * customization id as tag attributes, and getList uses that id to pick the list out of a
 * ListContainer. Subclasses read their form bean from the session under getBeanSessionKey.
 */
package com.mitevik.lui.servlet;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;

public abstract class ListservListOptionControlTagBase extends LUITagBase {
	protected String mPropertyName;
	
	private CustomizationId mCustomizationId;
	
	protected HostedListBase getList(ListContainer listContainer) throws InternalServerException {
		// If setCustomizationId was never called, null is passed to the container.
		return listContainer.getList(mCustomizationId);
	}
	
	protected String getBeanSessionKey() {
		return "editSubscriberListValuesForm";
	}
	
	public void setPropertyName(String propertyName) {
		mPropertyName = propertyName;
	}
	
	public void setCustomizationId(String customizationId) {
		// An invalid id string is turned into an Error, so a bad tag attribute fails the page
		// instead of leaving the id null.
		try {
			mCustomizationId = new CustomizationId(customizationId);
		} catch (CustomizationId.InvalidFullListIdException ex) {
			throw new Error("Not supposed to happen", ex);
		}		
	}
}
