/*
 * Keeps the list header's attachment settings and the page fields in step in both directions.
 * listSettingsChanged reads the header type into a page mode plus a filter flag, and
 * resetMimeTypes splits the allowed MIME list into known constants and free-text lines.
 * populateAndValidate writes the mode back, and for the certain-types mode applyMimeTypes rebuilds
 * the header's MIME list. All of these read and write the same header object, which
 * getmListservListHeader returns, so a write by one method is seen by the others.
 */
package com.mitevik.lui.hosted.form;

import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lui.hosted.model.it019.ListservListAttachmentsType;

import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;

public class ListservListAttachmentsSettingsForm extends ListservListNestedSettingsFormBase implements ListservListHeaderChangeListener {

	/**
	 * Possible external representations of MIME types
	 */
	public static enum MimeType {
		IMAGE("image"),
		AUDIO("audio"),
		VIDEO("video"),
		PDF("application/pdf"),
		WORD_DOC("application/msword"),
		EMAIL_MESSAGE("message/rfc822"),
		ZIP("application/zip"),
		EXECUTABLE("application/octet-stream");

		public final String mName;

		private MimeType(String pName) {
			mName = pName;
		}
		/**
		 * Matches only exact mName strings, so "image" gives IMAGE but "image/png" gives null;
		 * resetMimeTypes relies on that null to send a value to the custom text instead.
		 */
		public static MimeType byName(String name) {
			for (MimeType type : MimeType.values()) {
				if (type.mName.equals(name)) {
					return type;
				}
			}
			return null;
		}
	}
	
	/**
	 * Possible types of attachments. Immediately compatible with page.
	 */
	public enum AttachmentsType {
		ACCEPT_ALL,
		ACCEPT_CERTAIN_TYPES,
		ACCEPT_BUT_REMOVE_ALL,
		REJECT_ALL
	}

	/**
	 * The page mode and mFilterUnwantedAttachmentsTypes together encode five header types:
	 * ACCEPT_CERTAIN_TYPES maps to SOME_ALLOWED when the flag is false and to SOME_ALLOWED_CUT_OFF
	 * when it is true.
	 */
	private AttachmentsType mAttachmentsType_Page = AttachmentsType.ACCEPT_ALL;
	private boolean mFilterUnwantedAttachmentsTypes;

	private MimeType[] mAllowedDefaultMimeTypes_Page = new MimeType[0];
	/**
	 * Custom MIME types that match no MimeType constant, one per line, separated by "\r\n".
	 */
	private String mAllowedCustomMimeTypes_Page = "";

	protected ListservListAttachmentsSettingsForm(ListservListSettingsProvider pListSettingsProvider) {
		super(pListSettingsProvider);
		pListSettingsProvider.registerListHeaderChangeListener(this);
	}

	public void listSettingsChanged() {
		ListservListAttachmentsType currAttachmentsType = getmListservListHeader().getmAttachmentsType();
		// A header type that matches none of these branches leaves the page mode and the filter
		// flag as they were.
		if (currAttachmentsType == ListservListAttachmentsType.ALL_ALLOWED) {
			mAttachmentsType_Page = AttachmentsType.ACCEPT_ALL;
		} else if (currAttachmentsType == ListservListAttachmentsType.CUT_OFF) {
			mAttachmentsType_Page = AttachmentsType.ACCEPT_BUT_REMOVE_ALL;
		} else if (currAttachmentsType == ListservListAttachmentsType.REJECT_POSTING) {
			mAttachmentsType_Page = AttachmentsType.REJECT_ALL;
		} else if (currAttachmentsType == ListservListAttachmentsType.SOME_ALLOWED) {
			mAttachmentsType_Page = AttachmentsType.ACCEPT_CERTAIN_TYPES;
			mFilterUnwantedAttachmentsTypes = false;
		} else if (currAttachmentsType == ListservListAttachmentsType.SOME_ALLOWED_CUT_OFF) {
			mAttachmentsType_Page = AttachmentsType.ACCEPT_CERTAIN_TYPES;
			mFilterUnwantedAttachmentsTypes = true;
		}

		if (mAttachmentsType_Page == AttachmentsType.ACCEPT_CERTAIN_TYPES) {
			//Read current allowed attachments:
			resetMimeTypes();
		}
		else {
			//Clear the MIME type selections for all other modes:
			mAllowedDefaultMimeTypes_Page = new MimeType[0];
			mAllowedCustomMimeTypes_Page = "";
		}
	}

	/**
	 * Example: a model list of ["image", "text/plain", "application/zip"] gives default [IMAGE,
	 * ZIP] and custom "text/plain". Each page field is overwritten only when the model holds at
	 * least one entry of that kind, so a null model keeps the previous selections.
	 */
	public void resetMimeTypes() {
		PetrifiableVector lAllowedMimeTypesFromModel = getmListservListHeader().getmAllowedMimeTypes();
		if (lAllowedMimeTypesFromModel != null) {
			Vector<MimeType> lAllowedMimeTypesDefault = null;
			StringBuffer lAllowedMimeTypesCustom = null;
			for (Iterator lIt = lAllowedMimeTypesFromModel.iterator(); lIt.hasNext(); ) {
				String lMimeTypeLnk = (String) lIt.next();
				MimeType lStandardMimeType = MimeType.byName(lMimeTypeLnk);
				if (lStandardMimeType != null) {
					if (lAllowedMimeTypesDefault == null) {
						lAllowedMimeTypesDefault = new Vector<MimeType>();
					}
					lAllowedMimeTypesDefault.add(lStandardMimeType);
				} else {
					if (lAllowedMimeTypesCustom == null) {
						lAllowedMimeTypesCustom = new StringBuffer();
					}
					if (lAllowedMimeTypesCustom.length() > 0) {
						lAllowedMimeTypesCustom.append("\r\n");
					}
					lAllowedMimeTypesCustom.append(lMimeTypeLnk);
				}
			}
			if (lAllowedMimeTypesDefault != null) {
				mAllowedDefaultMimeTypes_Page = lAllowedMimeTypesDefault.toArray(new MimeType[0]);
			}
			if (lAllowedMimeTypesCustom != null) {
				mAllowedCustomMimeTypes_Page = lAllowedMimeTypesCustom.toString();
			}
		}
	}

	/**
	 * When a request parameter is absent, this sets the matching header flag to its unchecked
	 * value. "hideAdvancedOptions" forces the advanced flags off. "showAdvancedOptions" leaves
	 * them all untouched.
	 */
	public void reset(HttpServletRequest request) {
		if (request.getParameter("mAttachmentsSettingsForm.mAllowedDefaultMimeTypes_Page") == null) {
			mAllowedDefaultMimeTypes_Page = new MimeType[0];
		}
		if (request.getParameter("hideAdvancedOptions") != null) {
			getmListservListHeader().setmNonMimeAttachmentsAllowed(false);
			getmListservListHeader().setmMicrosoftExchangeAttachmentsRemoved(false);
		} else {
			if (request.getParameter("showAdvancedOptions") == null) {
				if (request.getParameter("mListservListHeader.mHTMLPartRemovedAndPureHTMLRejected") == null) {
					getmListservListHeader().setmHTMLPartRemovedAndPureHTMLRejected(false);
				}
				if (request.getParameter("mAttachmentsSettingsForm.mNonMimeAttachmentsRemoved") == null) {
					// The page field is inverted, so a missing "removed" checkbox means non-MIME
					// attachments are allowed.
					getmListservListHeader().setmNonMimeAttachmentsAllowed(true);
				}
				if (request.getParameter("mListservListHeader.mMicrosoftExchangeAttachmentsRemoved") == null) {
					getmListservListHeader().setmMicrosoftExchangeAttachmentsRemoved(false);
				}
			}
		}
	}

	/**
	 * Always returns null, so this section never reports errors. The header's MIME list is
	 * rewritten only in the certain-types mode, and other modes leave it unchanged.
	 */
	public ActionErrors populateAndValidate() {
		switch(mAttachmentsType_Page) {
			case ACCEPT_ALL:
				getmListservListHeader().setmAttachmentsType(ListservListAttachmentsType.ALL_ALLOWED);
				break;
			case ACCEPT_BUT_REMOVE_ALL:
				getmListservListHeader().setmAttachmentsType(ListservListAttachmentsType.CUT_OFF);
				break;
			case ACCEPT_CERTAIN_TYPES:
				if (!mFilterUnwantedAttachmentsTypes) {
					getmListservListHeader().setmAttachmentsType(ListservListAttachmentsType.SOME_ALLOWED);
				} else {
					getmListservListHeader().setmAttachmentsType(ListservListAttachmentsType.SOME_ALLOWED_CUT_OFF);
				}
				applyMimeTypes();
				break;
			case REJECT_ALL:
				getmListservListHeader().setmAttachmentsType(ListservListAttachmentsType.REJECT_POSTING);
				break;
		}
		return null;
	}

	public void applyMimeTypes() {
		//Normalize custom MIME types to one per line:
		StringTokenizer lCustomMimeTypes = new StringTokenizer(mAllowedCustomMimeTypes_Page, "\r\n ");
		StringBuilder lNewAllowedCustomMimeTypes = new StringBuilder();
		Vector<String> lAllowedCustomMimeTypes = new Vector<String>();
		while (lCustomMimeTypes.hasMoreTokens()) {
			String lCustomType = lCustomMimeTypes.nextToken();
			if (lNewAllowedCustomMimeTypes.length() > 0) {
				lNewAllowedCustomMimeTypes.append("\r\n");
			}
			lNewAllowedCustomMimeTypes.append(lCustomType);
			lAllowedCustomMimeTypes.add(lCustomType);
		}
		mAllowedCustomMimeTypes_Page = lNewAllowedCustomMimeTypes.toString();

		//Apply selected standard and custom MIME types to the list header:
		PetrifiableVector lMimeTypesToApply = new PetrifiableVector(String.class);
		for (MimeType lStandardMimeType : mAllowedDefaultMimeTypes_Page) {
			lMimeTypesToApply.add(lStandardMimeType.mName);
		}
		for (String lCustomMimeType : lAllowedCustomMimeTypes) {
			if (!lMimeTypesToApply.contains(lCustomMimeType)) {
				lMimeTypesToApply.add(lCustomMimeType);
			}
		}
		getmListservListHeader().setmAllowedMimeTypes(lMimeTypesToApply);
	}

	public AttachmentsType getmAttachmentsType() {
		return mAttachmentsType_Page;
	}

	public String getmAttachmentsType_Page() {
		return mAttachmentsType_Page.toString();
	}

	/**
	 * valueOf expects a constant name such as "REJECT_ALL" and throws IllegalArgumentException for
	 * any other string.
	 */
	public void setmAttachmentsType_Page(String pAttachmentsType_Page) {
		mAttachmentsType_Page = AttachmentsType.valueOf(pAttachmentsType_Page);
	}

	public boolean ismFilterUnwantedAttachmentsTypes() {
		return mFilterUnwantedAttachmentsTypes;
	}

	public void setmFilterUnwantedAttachmentsTypes(boolean mFilterUnwantedAttachmentsTypes) {
		this.mFilterUnwantedAttachmentsTypes = mFilterUnwantedAttachmentsTypes;
	}

	/**
	 * Exposes the inverse of the header's "allowed" flag, so the page works with "removed" while
	 * the header stores "allowed".
	 */
	public boolean ismNonMimeAttachmentsRemoved() {
		return !getmListservListHeader().ismNonMimeAttachmentsAllowed();
	}

	public void setmNonMimeAttachmentsRemoved(boolean nonMimeAttachmentsRemoved) {
		getmListservListHeader().setmNonMimeAttachmentsAllowed(!nonMimeAttachmentsRemoved);
	}

	public String[] getmAllowedDefaultMimeTypes_Page() {
		if (mAllowedDefaultMimeTypes_Page == null) {
			return null;
		}
		// Returns the constant names, such as "PDF", not the mName values like "application/pdf",
		// because the setter converts them back with valueOf.
		String[] lMimeTypes = new String[mAllowedDefaultMimeTypes_Page.length];
		for (int i = 0; i < mAllowedDefaultMimeTypes_Page.length; ++i) {
			lMimeTypes[i] = mAllowedDefaultMimeTypes_Page[i].toString();
		}
		return lMimeTypes;
	}

	public void setmAllowedDefaultMimeTypes_Page(String[] pAllowedDefaultMimeTypes_Page) {
		// The posted array replaces the whole selection. A name that is not a MimeType constant
		// makes valueOf throw IllegalArgumentException.
		mAllowedDefaultMimeTypes_Page = new MimeType[pAllowedDefaultMimeTypes_Page.length];
		for (int i = 0; i < pAllowedDefaultMimeTypes_Page.length; ++i) {
			mAllowedDefaultMimeTypes_Page[i] = MimeType.valueOf(pAllowedDefaultMimeTypes_Page[i]);
		}
	}

	/**
	 * Joins the custom lines with commas, so "a/b\r\nc/d" gives "a/b,c/d". It splits only on CR
	 * and LF, so spaces inside a line are kept.
	 */
	public String getCustomMimeTypes() {
		StringTokenizer lMimeTypes = new StringTokenizer(mAllowedCustomMimeTypes_Page, "\r\n");
		StringBuilder lAllMimeTypes = new StringBuilder();
		while (lMimeTypes.hasMoreTokens()) {
			if (lAllMimeTypes.length() > 0) {
				lAllMimeTypes.append(',');
			}
			lAllMimeTypes.append(lMimeTypes.nextToken());
		}
		return lAllMimeTypes.toString();
	}

	public String getmAllowedCustomMimeTypes_Page() {
		return mAllowedCustomMimeTypes_Page;
	}

	public void setmAllowedCustomMimeTypes_Page(String mAllowedCustomMimeTypes_Page) {
		this.mAllowedCustomMimeTypes_Page = mAllowedCustomMimeTypes_Page;
	}

	public String getmAttachmentsType_String() {
		return getmListservListHeader().getmAttachmentsType().toString();
	}

	/**
	 * Writes the header directly, bypassing the page mode. A later populateAndValidate overwrites
	 * this value from mAttachmentsType_Page.
	 */
	public void setmAttachmentsType_String(String type) {
		getmListservListHeader().setmAttachmentsType(ListservListAttachmentsType.getTypeByName(type));
	}
}
