/*
 * View-data base that keeps a resource bundle and exposes one shared, petrified empty string map
 * through getEmptyList.
 */
package com.mitevik.lib.struts2;

import com.mitevik.lib.util.PetrifiableHashtable;
import com.mitevik.lui.LUIMain;

import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Logger;

public class Struts2ViewData extends ActionModelBase {

	protected ResourceBundle mBundle;
	
	private static PetrifiableHashtable<String, String> sEmptyMap = 
		new PetrifiableHashtable<>(
			String.class, 
			String.class);
	
	static {
		// Petrified once at class load, before any instance can return it, so every view shares
		// this single map.
		sEmptyMap.petrify();
	}
	
	public Struts2ViewData(ResourceBundle bundle) {
		mBundle = bundle;
	}
	
	
	public ResourceBundle getmBundle() {
		return mBundle;
	}
	
	
	@Override
    protected Logger getLogger() {
        return LUIMain.sLogger;
    }



	public Map<String, String> getEmptyList() {
		return sEmptyMap;
	}
}
