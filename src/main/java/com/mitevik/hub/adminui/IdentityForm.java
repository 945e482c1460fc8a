/*
 * Struts form bean for the identity edit page. It holds the name, the associated account sequence
 * numbers, the identity's own sequence number, and the change time used for
 * concurrent-modification checks. Account numbers travel through the page as one
 * semicolon-separated string via the _String accessors, and validate rejects an empty name.
 */
package com.mitevik.hub.adminui;

import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class IdentityForm extends ActionForm {
	private String mName;	// name of identity
	
	private TreeSet<Integer> mAccountSeqNos;	// sequence numbers of associated accounts
	
	private int mSeqNo = -1;	// identity list sequence number
	
	private long mLastChangeTime = -1;	// used for concurrent modification checking

	public static final String NAME = "identityForm";
	
	public String getmName() {
		return mName;
	}

	public void setmName(String name) {
		mName = name;
	}
	
	public TreeSet<Integer> getmAccountSeqNos() {
		return mAccountSeqNos;
	}
	
	public void setmAccountSeqNos(TreeSet<Integer> accountSeqNos) {
		// Copies into a new TreeSet, so later changes to the caller's set do not reach the form.
		if (accountSeqNos != null) {
			mAccountSeqNos = new TreeSet<Integer>();
			mAccountSeqNos.addAll(accountSeqNos);
		} else {
			mAccountSeqNos = null;
		}
	}

	public void setmSeqNo(int seqNo) {
		mSeqNo = seqNo;
	}

	public void setmLastChangeTime(long lastChangeTime) {
		mLastChangeTime = lastChangeTime;
	}

	public int getmSeqNo() {
		return mSeqNo;
	}

	public long getmLastChangeTime() {
		return mLastChangeTime;
	}

	/**
	 * Joins in ascending order: {3, 7, 12} gives "3;7;12", an empty set gives "", and null gives
	 * null.
	 */
	public String getmAccountSeqNos_String() {
		if (mAccountSeqNos == null) {
			return null;
		}
		
		StringBuilder buf = new StringBuilder();
		boolean nonFirst = false;
		for (int seqNum : mAccountSeqNos) {
			if (nonFirst) {
				buf.append(';');
			}
			buf.append(seqNum);
			nonFirst = true;
		}
	
		return buf.toString();
	}

	/**
	 * Inverse of the getter: "3;7;12" gives {3, 7, 12}. StringTokenizer skips empty tokens, so
	 * "3;;7" gives {3, 7}, and duplicates collapse. A non-numeric token throws
	 * NumberFormatException, and a null argument fails at trim.
	 */
	public void setmAccountSeqNos_String(String accountSeqNos_String) {
		accountSeqNos_String = accountSeqNos_String.trim();
		mAccountSeqNos = new TreeSet<Integer>();
		for (StringTokenizer tkn = new StringTokenizer(accountSeqNos_String, ";"); tkn.hasMoreTokens();) {
			mAccountSeqNos.add(Integer.parseInt(tkn.nextToken()));
		}
	}

	public ActionErrors validate(ActionMapping mapping, HttpServletRequest req) {
		ActionErrors errs = new ActionErrors();
		
		assert mName != null : "name was null";
		
		// An empty name adds a general message plus a marker on the mName field.
		if (mName.length() == 0) {
			errs.add("errors", new ActionError("identity.err.emptyName"));
			errs.add("mName", new ActionError("identity.err.fieldMarker"));
		}

		// add header and footer if an error occurred
		if (!errs.empty()) {
			// Indicate where errors occurred
			errs.add("header", new ActionError("identity.err.header"));
			errs.add("footer", new ActionError("identity.err.footer"));
		}
		
		return errs;
	}

}
