/*
 * Form bean for editing a selection list's settings: its name, sequence number, charset,
 * description, ordering mode and an ordered list of secondary columns, one of which may be
 * selected. The column-editing methods keep the selected index on the same column as columns are
 * swapped, added or removed. validateForm checks the required fields and the column labels first.
 * Only if those pass does it check the name against the selection list cache, under a per-user
 * lock. An InternalServerException thrown during validation is logged and reported as a generic
 * error.
 */
package com.mitevik.lui.hosted.form;

import com.mitevik.lib.logging.ActivityBacklog;
import com.mitevik.lib.logging.SessionActivityBacklog;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.ExceptionAwareAction;
import com.mitevik.lui.form.ModelFormBase;
import com.mitevik.lui.hosted.model.SelectionListCache;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.model.it019.User;

import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class SelectionListSettingsForm extends ModelFormBase {
	public static final String NAME = "selectionListSettingsForm";

	private String mName;
	private String mSeqNo;
	private String mCharset;
	private String mDescription;
	
	private boolean mOverwriteAsynchronousModification;
	private boolean mAdvancedSettinsEnabled;
	private DBSelectionList.SecondaryColumns mSecondaryColumns;
	/**
	 * -1 means no column is selected; the selected-label accessors index with this value, so it
	 * must be in range before they are used.
	 */
	private int mIndexOfSelectedSecondaryColumn = -1;
	private DBSelectionList.OrderingMode mOrderingMode;
	

	public String getmSeqNo() {
		return mSeqNo;
	}
	public void setmSeqNo(String seqNo) {
		this.mSeqNo = seqNo;
	}
	public String getmName() {
		return mName;
	}
	public void setmName(String name) {
		// Trimming makes a whitespace-only name empty, so validateForm rejects it; a null argument
		// throws NullPointerException here.
		this.mName = name.trim();
	}
	
	public boolean ismAdvancedSettingsEnabled() {
		// Reports true whenever at least one secondary column exists, whatever the flag says, so
		// existing columns cannot be hidden by clearing the flag.
		return (mSecondaryColumns != null && !mSecondaryColumns.isEmpty()) || mAdvancedSettinsEnabled; 
	}
	public void setmAdvancedSettingsEnabled(boolean mAdvancedSettingsEnabled) {
		this.mAdvancedSettinsEnabled = mAdvancedSettingsEnabled;
	}
	
	public DBSelectionList.OrderingMode getmOrderingMode() {
		return mOrderingMode;
	}
	public void setmOrderingMode(DBSelectionList.OrderingMode orderingMode) {
		this.mOrderingMode = orderingMode;
	}
	
	public String getOrderingMode_String() {
		// A missing mode is shown as an empty string rather than null.
		return mOrderingMode == null ? "" : mOrderingMode.toString();
	}
	public void setOrderingMode_String(String orderingMode) {
		this.mOrderingMode = Util.safeValueOf(DBSelectionList.OrderingMode.class, orderingMode);
	}
	
	
	
	public String getmSelectedSecondaryColumnLabel_Page() {
		// Throws if mSecondaryColumns is null or the index is -1 or past the end.
		return mSecondaryColumns.elementAt(mIndexOfSelectedSecondaryColumn).getmLabel();
	}
	public void setmSelectedSecondaryColumnLabel_Page(String label) {
		mSecondaryColumns.elementAt(mIndexOfSelectedSecondaryColumn).setmLabel(label);
	}
	
	public int getmIndexOfSelectedSecondaryColumn() {
		return mIndexOfSelectedSecondaryColumn;
	}
	public void setmIndexOfSelectedSecondaryColumn(int selectedSecondaryColumn) {
		this.mIndexOfSelectedSecondaryColumn = selectedSecondaryColumn;
	}	
	
	public void moveSecondaryColumn(int index, boolean moveRight) {
		// The asserts only run when assertions are enabled; otherwise elementAt fails on a bad
		// index.
		assert index > -1;
		assert index < mSecondaryColumns.size();
		
		
		DBSelectionList.SecondaryColumn column = mSecondaryColumns.elementAt(index);
		
		if(moveRight) {
			assert index < mSecondaryColumns.size() - 1 : "Unable to move last element to the right";
			
			DBSelectionList.SecondaryColumn next = mSecondaryColumns.elementAt(index + 1);
			
			mSecondaryColumns.set(index + 1, column); //swap with the right neighbour
			mSecondaryColumns.set(index, next);
			
			// The selection follows the moved column. Example: with columns A,B,C and B selected
			// at 1, moveSecondaryColumn(0, true) gives B,A,C; index+1 equals 1, so the selection
			// drops to 0, still B.
			if(index == mIndexOfSelectedSecondaryColumn) {
				mIndexOfSelectedSecondaryColumn++;
			} else if(index + 1 == mIndexOfSelectedSecondaryColumn) {
				mIndexOfSelectedSecondaryColumn--;
			}
			
		} else {
			assert index > 0 : "Unable to move first element to the left";
			
			DBSelectionList.SecondaryColumn previous = mSecondaryColumns.elementAt(index - 1);
			
			mSecondaryColumns.set(index - 1, column);
			mSecondaryColumns.set(index, previous);	
			
			if(index == mIndexOfSelectedSecondaryColumn) {
				mIndexOfSelectedSecondaryColumn--;
			} else if(index - 1 == mIndexOfSelectedSecondaryColumn) {
				mIndexOfSelectedSecondaryColumn++;
			}
		}
		
	}
	
	public void addSecondaryColumn() {
		if(mSecondaryColumns == null) {
			mSecondaryColumns = new DBSelectionList.SecondaryColumns();
		}
		// The new column starts with an empty label and is selected; validateForm rejects it until
		// it gets a name.
		mSecondaryColumns.add(new DBSelectionList.SecondaryColumn(""));
		
		mIndexOfSelectedSecondaryColumn = mSecondaryColumns.size() - 1;
	}
	
	public void removeSecondaryColumn(int index) {
		mSecondaryColumns.remove(index);
		
		// Removing a column at or before the selection shifts it down by one. Example: selection
		// 2, remove 0 gives 1, the same column; remove 2 gives 1, the preceding column; removing
		// the only column gives -1.
		if(index <= mIndexOfSelectedSecondaryColumn) {
			mIndexOfSelectedSecondaryColumn--;
		}
	}
	
	
	
	
	
	
	
	public DBSelectionList.SecondaryColumns getmSecondaryColumns() {
		return mSecondaryColumns;
	}
	public void setmSecondaryColumns(DBSelectionList.SecondaryColumns secondaryContent) {
		// Stores a clone rather than the passed object. A non-empty list switches advanced
		// settings on; nothing here switches them off.
		this.mSecondaryColumns = secondaryContent == null ? null : (DBSelectionList.SecondaryColumns) secondaryContent.clone();
		
		if(mSecondaryColumns != null && !mSecondaryColumns.isEmpty()) {
			mAdvancedSettinsEnabled = true;
		}
	}
	public String getmCharset() {
		return mCharset;
	}
	public void setmCharset(String charset) {
		this.mCharset = charset;
	}
	public String getmDescription() {
		return mDescription;
	}
	public void setmDescription(String description) {
		this.mDescription = description.trim();
	}
	public boolean ismOverwriteAsynchronousModification() {
		return mOverwriteAsynchronousModification;
	}
	public void setmOverwriteAsynchronousModification(boolean mUseCurrentModification) {
		this.mOverwriteAsynchronousModification = mUseCurrentModification;
	}
	public ActionErrors validateForm(HttpServletRequest request) {
		ActionErrors errors = new ActionErrors();
		try {
			
			if(this.mName == null || this.mName.isEmpty()) {
				errors.add("errors", new ActionError("hosted/editSelectionListSettings.err.illegalEmptyListName"));
				errors.add("mName", new ActionError("hosted/editSelectionListSettings.err.fieldMarker"));
			}
			
			if(this.mDescription == null || this.mDescription.isEmpty()) {
				errors.add("errors", new ActionError("hosted/editSelectionListSettings.err.illegalEmptyListDescription"));
				errors.add("mDescription", new ActionError("hosted/editSelectionListSettings.err.fieldMarker"));
			}
			
			if(mSecondaryColumns != null) {
				TreeSet<String> columns = new TreeSet<String>();
				
				// These flags make each column error message appear at most once, however many
				// columns are empty or duplicated.
				boolean emptyFound = false;
				boolean duplicateFound = false;
				for(DBSelectionList.SecondaryColumn secondaryColumn : mSecondaryColumns) {
					// Labels are trimmed before comparison, so " A" and "A" count as duplicates.
					// The TreeSet compares with String's natural, case-sensitive order.
					String columnName = secondaryColumn.getmLabel().trim();
					
					if(columnName.isEmpty()) {
						if(!emptyFound) {
							errors.add("errors", new ActionError("hosted/editSelectionListSettings.err.illegalEmptySecondaryColumnNamesFound"));
							emptyFound = true;
						}
					} else if(columns.contains(columnName)) {
						if(!duplicateFound) {
							errors.add("errors", new ActionError("hosted/editSelectionListSettings.err.illegalDuplicateSecondaryColumnNamesFound"));
							duplicateFound = true;
						}
					} else {
						columns.add(columnName);
					}
				}
				
			}
			
			// The cache lookup runs only when every local check has passed.
			if(errors.empty()) {
				User user = (User) request.getSession().getAttribute(User.SESSION_KEY);
				if(mSeqNo != null) {
					// When editing an existing list, its stored entry is fetched before the lock
					// is taken and is handed to the name check, unlike in the new-list branch.
					DBSelectionList oldEntry = LUIMain.getSelectionListCache().getEntry(user, mSeqNo);
					// try-with-resources releases the per-user lock even if the check throws.
					try(Sync.Lock l = Sync.getLock(SelectionListCache.MULTI_SELECTION_LIST_LOCK, user)) {
						if(LUIMain.getSelectionListCache().existsEntryWithCompareAttribute(user, mName, oldEntry)) {
							errors.add("errors", new ActionError("hosted/editSelectionListSettings.err.illegalDuplicateSelectionListName"));
							errors.add("mName", new ActionError("hosted/editSelectionListSettings.err.fieldMarker"));
						}
					}
				} else {
					try(Sync.Lock l = Sync.getLock(SelectionListCache.MULTI_SELECTION_LIST_LOCK, user)) {
						if(LUIMain.getSelectionListCache().existsEntryWithCompareAttribute(user, mName)) {
							errors.add("errors", new ActionError("hosted/editSelectionListSettings.err.illegalDuplicateSelectionListName"));
							errors.add("mName", new ActionError("hosted/editSelectionListSettings.err.fieldMarker"));
						}
					}
				}
			}
			
		} catch (InternalServerException e) {
			// Errors already collected stay in the result; the generic internal error is added
			// after them.
			LUIMain.sLogger.logAndNotify(ExceptionAwareAction.getLoggingAwareObject(request.getSession()), "Error validating DB selection list form: " + Util.getStackTrace(e), (ActivityBacklog) request.getSession().getAttribute(SessionActivityBacklog.SESSION_KEY));
			errors.add("errors", new ActionError("hosted.err.internalServerError"));
		}
		
		return errors;
	}
}
