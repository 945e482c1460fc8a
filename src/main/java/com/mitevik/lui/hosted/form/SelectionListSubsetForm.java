/*
 * Carries a named subset of a selection list's entries, held as a sequence number and a vector of
 * Long ids, between page and action. The page submits the chosen ids as one comma-separated string
 * that replaces the vector, and validate rejects an empty name or an empty subset.
 */
package com.mitevik.lui.hosted.form;

import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lui.form.ModelFormBase;

import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

public class SelectionListSubsetForm extends ModelFormBase {
	public static final String NAME = "selectionListSubsetForm";
	private int mSeqNo;
	private String mName = "";
	private PetrifiableVector<Long> mEntries = new PetrifiableVector<Long>(Long.class);
	
	/**
	 * Header and footer messages are added only when at least one error exists, so they frame the
	 * error list.
	 */
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		ActionErrors errors = new ActionErrors();
		
		if(mName.length() == 0) {
			errors.add("errors", new ActionError("hosted/selectionListSubset.err.emptyName"));
			errors.add("mName", new ActionError("hosted/selectionListSubset.err.fieldMarker"));
		}
		
		if(mEntries.isEmpty()) {
			errors.add("errors", new ActionError("hosted/selectionListSubset.err.emptySubset"));
		}

		if(!errors.empty()) {
			errors.add("header", new ActionError("hosted/selectionListSubset.err.header"));
			errors.add("footer", new ActionError("hosted/selectionListSubset.err.footer"));
		}
		
		return errors;
	}
	
	public int getmSeqNo() {
		return mSeqNo;
	}
	public void setmSeqNo(int mSeqNo) {
		this.mSeqNo = mSeqNo;
	}
	public String getmName() {
		return mName;
	}
	public void setmName(String mName) {
		this.mName = mName;
	}
	public PetrifiableVector<Long> getmEntries() {
		return mEntries;
	}
	public void setmEntries(PetrifiableVector<Long> mEntries) {
		// Keeps a clone, so that clearing in setmSelectedEntries_Page leaves the caller's vector
		// unchanged.
		this.mEntries = (PetrifiableVector)mEntries.clone();
	}
	public String getmSelectedEntries_Page() {
		// Always empty, so the page field starts blank.
		return "";
	}
	public void setmSelectedEntries_Page(String valueString) {
		//replaces the entries with the comma-separated ids
		mEntries.clear();
		
		// Empty tokens are skipped, so "3,,7" yields [3, 7]; a non-numeric token makes
		// Long.valueOf throw NumberFormatException.
		StringTokenizer tk = new StringTokenizer(valueString, ",");
		while(tk.hasMoreTokens()) {
			mEntries.add(Long.valueOf(tk.nextToken()));
		}
	}
}
