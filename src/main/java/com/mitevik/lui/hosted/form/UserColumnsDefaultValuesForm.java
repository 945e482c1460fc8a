package com.mitevik.lui.hosted.form;

import com.mitevik.lib.jdbc.ExConnection;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ChangeAware;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.ZXUserColumnInputValidationException;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.DBSelectionList.SelectionListEntryForUpdate;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it019.UserColumnInputValidator;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.model.it019.User;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;

/**
 * Struts form holding one default value per user column. Only one column's default is edited at a
 * time, through mDefaultEditValue and mDefaultValueEditIndex.
 */
public class UserColumnsDefaultValuesForm extends ActionForm implements ChangeAware {
	
	private Hashtable<String, Vector<SelectionListEntryForUpdate>> /**mSelectionListSeqNo -> Vector<SelectionListEntryForUpdate>*/ mSelectionListValues;
	
	private Object[] /** [user column index] -> String (string, long or single selection entry seq no), Boolean, long[] (multi selection entry seq nos) or null (no default value) */ mDefaultValues;
	private int mDefaultValueEditIndex = -1;
	private boolean mUseDefaultValue;
	private Object mDefaultEditValue;
	private UserColumnsDefaultValuesProvider mUserColumnsProvider;
	public static final int NO_COLUMN_SELECTED = -1;
	private boolean mChanged;
	
	/**
	 * Supplies the user columns and their metadata. This form indexes into them in the same order
	 * as mDefaultValues.
	 */
	public static interface UserColumnsDefaultValuesProvider{
		
		/**
		 * Get all possible user tracked columns.
		 * 
		 * @return UserColumns
		 */
		public UserColumns getAllUserColumns();
		
		/**
		 * Checks whether the given user column is selected by the user for mapping.
		 */
		public boolean isColumnMapped(int seqNo);

		/**
		 * Get the index'th user column name.
		 * 
		 * @param index
		 */
		public String getUserColumnName(int index);
		
		/**
		 * Get the data type of the given user column 
		 * 
		 * @param index
		 */
		public UserColumnDataType getUserColumnDataType(int index);
		
		/**
		 * Checks whether selection list sources are defined for the user columns.
		 */
		public boolean areSelectionListsSourcesDefined();
		
		/**
		 * Gets the UserColumnsDefaultValuesForm instance.
		 */
		public UserColumnsDefaultValuesForm getmDefaultValuesForm();
	};
	
	/**
	 * Constructs a new UserColumnsDefaultValuesForm instance
	 */
	public UserColumnsDefaultValuesForm(UserColumnsDefaultValuesProvider pUserColumnsProvider){
		mUserColumnsProvider = pUserColumnsProvider;
	}
	
	/**
	 * Sets the mChanged field.
	 * 
	 * @param pChanged The new value of mChanged.
	 */
	public void setChanged(boolean pChanged) {
		mChanged = pChanged;
	}
	
	/**
	 * Checks whether the form is changed. The data in the form is NOT CHECKED. 
	 * The check is ONLY on user change the value of the field. 
	 * 
	 * @return boolean
	 */
	public boolean isChanged(){
		return this.mChanged; 
	}

	/**=======================================================================
	 * UserColumnsDefaultValuesForm, form initialization stuff starts
	 *========================================================================*/
	
	/**
	 * Init the default value objects from the user columns.
	 */
	public void initDefaultValuesFromHostedObject(){
		// para 1
		UserColumns userColumns = this.mUserColumnsProvider.getAllUserColumns();
		
		// para 2
		this.mDefaultValues = new Object[userColumns.sizeOfAll()];
		// mDefaultValues uses the same index as UserColumns.getFromAll, so every index-based
		// accessor in this form relies on that ordering.
		for(int i = 0; i < userColumns.sizeOfAll(); i++){
			this.mDefaultValues[i] = userColumns.getFromAll(i).getDefaultValue();
		}
	}

	public Object[] getmDefaultValues() {
		return this.mDefaultValues;
	}

	public void setmDefaultValues(Object[] defaultValues) {
		this.mDefaultValues = defaultValues;
	}

	public void initSelectionListValues(Hashtable<String, Vector<SelectionListEntryForUpdate>> selectionListValues) {
		this.mSelectionListValues = selectionListValues;
	}
	
	public void initEmptySelectionListValues() {
		this.mSelectionListValues = new Hashtable<String, Vector<SelectionListEntryForUpdate>>();
	}
	
	/**
	 * Replaces any previously loaded lists. Each selection list is fetched only once per seq no,
	 * so columns that share a list get the same Vector.
	 */
	public void initSelectionListValues(User pUser) throws InternalServerException, SQLException {
		
		// empty result object
		this.initEmptySelectionListValues();
		
		// para 1
		UserColumns userColumns = this.mUserColumnsProvider.getAllUserColumns();
		
		for(int i = 0; i < userColumns.sizeOfAll(); i++){
			UserColumnDefinition userColumn = userColumns.getFromAll(i);
			
			// para 1
			SelectionListSource ss = userColumn.getmSelectionListSource();
			if(ss == null){
				// there is no selection list attached to this user column
				continue;
			}
			
			// para 2
			String sListSeqNo = ss.getmSelectionListSeqNo();
			
			// para 3
			if(this.mSelectionListValues.containsKey(sListSeqNo)){
				// This list is already loaded for another column that uses the same seq no.
				continue;
			}
			
			// para 4:
			// fetch the entries of this selection list once
			Vector<SelectionListEntryForUpdate> slItems = ss.getSelectionListEntries(pUser);
			this.mSelectionListValues.put(
				sListSeqNo,
				slItems
			);
		}
	}
	
	/**=======================================================================
	 * UserColumnsDefaultValuesForm, form initialization stuff ends
	 *========================================================================*/
	
	
	/**=======================================================================
	 * UserColumnsDefaultValuesForm, reset support stuff starts
	 *========================================================================*/
	public void reset(UserColumns pUserColumns){
		// If a boolean column is being edited, preset the edit value to "F":
		// an unchecked checkbox sends no parameter, so only a checked one overwrites this value.
		if(this.mDefaultValueEditIndex != UserColumnsDefaultValuesForm.NO_COLUMN_SELECTED &&
			pUserColumns.getFromAll(this.mDefaultValueEditIndex).getmType().isBoolean()){
			// The getter treats anything but Boolean.TRUE as false, so this String "F" reads as
			// unchecked until a checked box overwrites it.
			this.mDefaultEditValue = "F";
		}
	}
	/**=======================================================================
	 * UserColumnsDefaultValuesForm, reset support stuff ends
	 *========================================================================*/


	public void selectDefaultValueForEdit(int columnToChangeInd){
		this.mDefaultValueEditIndex = columnToChangeInd;
		// With NO_COLUMN_SELECTED the edit value is cleared. Otherwise the stored default is
		// copied in, and the "use default" flag is set only when that default is non-null.
		this.mDefaultEditValue = (columnToChangeInd == UserColumnsDefaultValuesForm.NO_COLUMN_SELECTED ? null : this.mDefaultValues[columnToChangeInd]);
		this.mUseDefaultValue = (this.mDefaultEditValue != null);
	}
	
	public void saveDefaultValueChanges(HttpServletRequest pRequest) throws ActionUserInputException, InternalServerException{
		// session
		HttpSession session = pRequest.getSession();
		
		// Requires a column selected through selectDefaultValueForEdit, because NO_COLUMN_SELECTED
		// (-1) used as an array index throws. If a validator throws ActionUserInputException, the
		// stored default stays unchanged and the column stays selected, since the reset at the end
		// is never reached.
		if(!this.mUseDefaultValue){
			// reset default value
			this.mDefaultValues[this.mDefaultValueEditIndex] = null;
			
		}else{
			UserColumnDataType colType = this.mUserColumnsProvider.getAllUserColumns().getFromAll(this.mDefaultValueEditIndex).getmType();
			if(colType == UserColumnDataType.LONG){
				// validate long as string
				this.validateLongDefaultValue();
				
			}else if(colType == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST){
				// No parameter arrives when nothing is selected, so the value is cleared here and
				// the validator then reports "no choice".
				if(pRequest.getParameter("mDefaultValuesForm.mDefaultEditValue_Multi") == null){
					this.setmDefaultEditValue_Multi(null); // no parameter is sent when nothing is selected
				}
				this.validateMultiSelectionDefaultValue(session);
				
			}else if(colType == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST){
				this.validateSingleSelectionDefaultValue(session);
				
			}else if(colType == UserColumnDataType.STRING){
				this.validateStringDefaultValue();
				
			}else if(colType.isBoolean()){
				// Boolean columns have no validator; the checkbox state alone decides the value.
				if(pRequest.getParameter("mDefaultValuesForm.mDefaultEditValue_Boolean") == null){
					this.setmDefaultEditValue_Boolean(false); // to handle unselected checkboxes (an unchecked checkbox does not send a parameter)
				}
			}
			
			// ok, set the final default value
			this.mDefaultValues[this.mDefaultValueEditIndex] = this.mDefaultEditValue;
		}
		
		// reset marked default value column to -1
		this.selectDefaultValueForEdit(UserColumnsDefaultValuesForm.NO_COLUMN_SELECTED);
	}
	
	/**
	 * Expects mDefaultEditValue to hold a long[] of selection list entry seq nos. A null or empty
	 * array is reported as "no choice".
	 */
	private void validateMultiSelectionDefaultValue(HttpSession pSession) throws InternalServerException, ActionUserInputException{
		ActionError error = null;
		
		// para 1
		long[] tempMultiValues = (long[])this.mDefaultEditValue;
		
		// para 2
		if(tempMultiValues != null && tempMultiValues.length != 0){
			// para 2.1
			// check against the main DB that the selected list entries are still available
			ExConnection conn = null;
			try{
				// para 2.1.1
				// get a connection to the main DB for the read-only checks
				conn = LUIMain.getMainDBConnection();
				
				// para 2.1.2
				DBSelectionList userColumnSelectList = this.getUserColumnSelectionListFromCache(
					this.mUserColumnsProvider.getAllUserColumns().getFromAll(this.mDefaultValueEditIndex), 
					(User)pSession.getAttribute(User.SESSION_KEY)
				);
					
				// para 2.1.3
				for(long slEntrySeqNo: tempMultiValues){
					
					// para 2.1.3.1
					SelectionListEntryForUpdate slToDelete = userColumnSelectList.getListEntry(slEntrySeqNo, conn); 
					
					// para 2.1.3.2
					if(this.mUserColumnsProvider.getAllUserColumns().getFromAll(this.mDefaultValueEditIndex).getmInputType() == UserColumnInputType.REQUIRED){
						// para 2.1.3.2.1
						if( // selection list entry does not exist or list or entry is not usable: stop at the first error
							slToDelete == null ||
							!userColumnSelectList.checkListIsUsableAndMarkAsUsed() ||
							!userColumnSelectList.checkDeleteCandidateIsUsableAndMarkAsUsed(slToDelete)
						){
							error = new ActionError(
								"hosted/defaultValuePopupDialog.err.defaultValueNoLongerExists",
								this.mUserColumnsProvider.getAllUserColumns().getFromAll(this.mDefaultValueEditIndex).getmName()
							);
							// Only the first invalid entry is reported.
							break;
						}
						
					}else{
						// para 2.1.3.2.2
						// select lists for optional fields must be available for the subscribers
						
						// para 2.1.3.2.2.1
						if( // selection list entry does not exist or list or entry is not available for subscribers: stop at the first error
							slToDelete == null ||
							!userColumnSelectList.isSelectionListAvailableForSubscribers() ||
							!userColumnSelectList.isSelectionListEntryAvailableForSubscribers(slToDelete)
						){
							error = new ActionError(
								"hosted/defaultValuePopupDialog.err.defaultValueNoLongerExists",
								this.mUserColumnsProvider.getAllUserColumns().getFromAll(this.mDefaultValueEditIndex).getmName()
							);
							break;
						}
						
					}
					
				}
				
			}catch(NumberFormatException nfe){
				throw new InternalServerException("Number format error", nfe);
			}catch (SQLException e) {
				throw new InternalServerException("Error editing default value", e);
			}finally{
				try{
					// The connection is released whether the checks pass or throw. A failure
					// during release is ignored so it cannot hide the original outcome.
					LUIMain.releaseMainDBConnection(conn);
					
				}catch(Exception e){
					// ignore exception on close
				}
			}
			
		}else{
			// multi list is empty
			error = new ActionError(
				"hosted/defaultValuePopupDialog.err.defaultValueMultiSelectNoChoice",
				this.mUserColumnsProvider.getAllUserColumns().getFromAll(this.mDefaultValueEditIndex).getmName()
			);
		}
		
		// para 3
		if(error != null){
			// para 3.1
			ActionErrors errors = new ActionErrors();

			// para 3.2
			errors.add("errors", error);
			// The field marker key differs from the single-select and string validators so the
			// multi-select input is the one highlighted.
			errors.add("mUserColumnValue_Multi", new ActionError("app.err.fieldMarker"));
			throw new ActionUserInputException("hosted/defaultValuePopupDialog.err", errors);
		}
	}
	
	private void validateSingleSelectionDefaultValue(HttpSession pSession) throws InternalServerException, ActionUserInputException{
		ActionError error = null;
		
		// para 1
		String tempSingleValue = (String)this.mDefaultEditValue;
		UserColumnDefinition userColumn = this.mUserColumnsProvider.getAllUserColumns().getFromAll(this.mDefaultValueEditIndex);
		
		// para 2
		if(tempSingleValue != null && !tempSingleValue.equals(String.valueOf(-1L))){
			// Without selection list sources, the value is free text rather than an entry seq no.
			// Predefined columns accept it as is, and all other columns reject blank text.
			if(!this.mUserColumnsProvider.areSelectionListsSourcesDefined()){
				if(userColumn.getmPredefinedType() != null){
					// predefined columns are not checked for emptiness
					
				}else{
					// not a predefined column -> check that at least one non-blank character is present
					if(tempSingleValue.isEmpty() || tempSingleValue.trim().isEmpty()){
						error = new ActionError(
							"hosted/defaultValuePopupDialog.err.defaultValueIsEmpty",
							userColumn.getmName()
						);
					}
				}
				
			}else{
				// error check
				ExConnection conn = null;
				try{
					// para 2.1.1
					// get a connection to the main DB for the read-only checks
					conn = LUIMain.getMainDBConnection();
					
					// para 2.1.2
					DBSelectionList userColumnSelectList = this.getUserColumnSelectionListFromCache(
						userColumn,
						(User)pSession.getAttribute(User.SESSION_KEY)
					);
					
					// para 2.1.3
					// para 2.1.3.1
					SelectionListEntryForUpdate slToDelete = userColumnSelectList.getListEntry(Long.parseLong(tempSingleValue), conn); 
					
					// para 2.1.3.2
					if(userColumn.getmInputType() == UserColumnInputType.REQUIRED){
						// para 2.1.3.2.1
						if( // selection list entry does not exist or list or entry is not usable
							slToDelete == null ||
							!userColumnSelectList.checkListIsUsableAndMarkAsUsed() ||
							!userColumnSelectList.checkDeleteCandidateIsUsableAndMarkAsUsed(slToDelete)
						){
							error = new ActionError(
								"hosted/defaultValuePopupDialog.err.defaultValueNoLongerExists",
								userColumn.getmName()
							);
						}
						
					}else{
						// para 2.1.3.2.2
						// para 2.1.3.2.2.1
						if( // selection list entry does not exist or list or entry is not available for subscribers
							slToDelete == null ||
							!userColumnSelectList.isSelectionListAvailableForSubscribers() ||
							!userColumnSelectList.isSelectionListEntryAvailableForSubscribers(slToDelete)
						){
							error = new ActionError(
								"hosted/defaultValuePopupDialog.err.defaultValueNoLongerExists",
								userColumn.getmName()
							);
						}
						
					}
					
				}catch(NumberFormatException nfe){
					throw new InternalServerException("Number format error", nfe);
				}catch (SQLException e) {
					throw new InternalServerException("Error editing default value", e);
				}finally{
					try{
						LUIMain.releaseMainDBConnection(conn);
						
					}catch(Exception e){
						// ignore exception on close
					}
				}
			}
			
		}else{
			// selection list is empty
			error = new ActionError(
				"hosted/defaultValuePopupDialog.err.defaultValueSingleSelectNoChoice",
				userColumn.getmName()
			);
		}
		
		// para 3
		if(error != null){
			// para 3.1
			ActionErrors errors = new ActionErrors();

			// para 3.2
			errors.add("errors", error);
			errors.add("mUserColumnValue_String", new ActionError("app.err.fieldMarker"));
			throw new ActionUserInputException("hosted/defaultValuePopupDialog.err", errors);
		}
	}
	
	private void validateStringDefaultValue() throws ActionUserInputException{
		ActionError error = null;
		
		// para 1
		UserColumnDefinition userColumn = this.mUserColumnsProvider.getAllUserColumns().getFromAll(this.mDefaultValueEditIndex);
		UserColumnInputValidator inputValidator = userColumn.getmInputValidator();
		
		// para 2
		String tempStringValue = (String)this.mDefaultEditValue;
		// Null, empty and whitespace-only values are all reported as empty.
		if(tempStringValue != null && !tempStringValue.isEmpty() && !tempStringValue.trim().isEmpty()){
			// para 2.1
			if(tempStringValue.length() > 100){
				error = new ActionError(
					"hosted/defaultValuePopupDialog.err.stringTooLong", 
					userColumn.getmName(), 
					Integer.valueOf(100)
				);
				
			}else if (inputValidator != null){
				// delegate the validation to the validator
				try{
					// para 2.1.1
					this.mDefaultEditValue = inputValidator.transformAndValidateValueInput(
						userColumn.getmName(),
						tempStringValue, 
						"hosted.msg.dateFormat.",
						LUIMain.getDefaultBundle()
					);
	
				}catch (ZXUserColumnInputValidationException fe){
					error = fe.mError.getActionError("hosted/defaultValuePopupDialog");
				}
			}
			
		}else{
			// string value is empty
			error = new ActionError(
				"hosted/defaultValuePopupDialog.err.defaultValueIsEmpty",
				userColumn.getmName()
			);
		}
		
		// para 3
		if(error != null){
			// para 3.1
			ActionErrors errors = new ActionErrors();

			// para 3.2
			errors.add("errors", error);
			errors.add("mUserColumnValue_String", new ActionError("app.err.fieldMarker"));
			throw new ActionUserInputException("hosted/defaultValuePopupDialog.err", errors);
		}
	}
	
	private void validateLongDefaultValue() throws ActionUserInputException{
		ActionError error = null;
		
		// para 1
		String tempStringValue = (String)this.mDefaultEditValue;
		UserColumnDefinition userColumn = this.mUserColumnsProvider.getAllUserColumns().getFromAll(this.mDefaultValueEditIndex);
		
		// para 2
		if(tempStringValue.isEmpty()){
			// string value is empty
			error = new ActionError(
				"hosted/defaultValuePopupDialog.err.defaultValueIsEmpty",
				userColumn.getmName()
			);
			
		}else{
			// para 2.1: check number format
			try{
				// para 2.1.1
				Long.parseLong(tempStringValue);
				
			}catch(NumberFormatException nfe){
				error = new ActionError("hosted/defaultValuePopupDialog.notAValidNumber", userColumn.getmName());
			}
			
			// The input validator runs only on text that already parses as a long.
			if(error == null){
				// no number format error, we have a valid numeric - call validator if we have one
				UserColumnInputValidator inputValidator = userColumn.getmInputValidator();
				if (inputValidator != null){
					// delegate the validation to the validator
					try{
						// para 2.1.1
						this.mDefaultEditValue = inputValidator.transformAndValidateValueInput(
							userColumn.getmName(),
							tempStringValue, 
							"hosted.msg.dateFormat.",
							LUIMain.getDefaultBundle()
						);
	
					}catch (ZXUserColumnInputValidationException fe){
						error = fe.mError.getActionError("hosted/defaultValuePopupDialog");
					}
				}
			}
		}
		
		// para 3
		if(error != null){
			// para 3.1
			ActionErrors errors = new ActionErrors();

			// para 3.2
			errors.add("errors", error);
			errors.add("mUserColumnValue_String", new ActionError("app.err.fieldMarker"));
			throw new ActionUserInputException("hosted/defaultValuePopupDialog.err", errors);
		}
	}
	
	/**
	 * Requires the column to have a selection list source. The list is looked up by that source's
	 * seq no in the user's cache.
	 */
	public DBSelectionList getUserColumnSelectionListFromCache(UserColumnDefinition pUserColumn, User pUser) throws InternalServerException{
		// return the selection list from the cache
		return LUIMain.getSelectionListCache().getEntry(pUser, pUserColumn.getmSelectionListSource().getmSelectionListSeqNo());
	}
	
	public String getDefaultValueForDisplay(int index){
		String valueForDisplay = null;
		Object dfValue = this.mDefaultValues[index];
		if(dfValue == null){
			return null;
		}
		
		UserColumnDataType dataType = this.mUserColumnsProvider.getUserColumnDataType(index);
		if(dataType == UserColumnDataType.STRING){
			valueForDisplay = (String)dfValue;
		}else if(dataType == UserColumnDataType.TRACKING_PERMISSION){
			// convert the "*" character value to boolean for display
			valueForDisplay = Boolean.valueOf(!"*".equals(dfValue)).toString(); // => means allowed...
		}else if(dataType.isBoolean()){
			valueForDisplay = ((Boolean)dfValue).toString();
		}else if(dataType == UserColumnDataType.LONG){
			valueForDisplay = (String)dfValue;
		}else if(dataType == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST){
			// Here the stored value is an entry seq no in string form. When no entry matches it,
			// the method falls through and returns null. Otherwise the stored string is shown as
			// it is.
			if(
				this.mUserColumnsProvider.areSelectionListsSourcesDefined() ||
				this.mUserColumnsProvider.getAllUserColumns().getFromAll(index).getmPredefinedType() != null // selection list for predefined values is present
			){
				long selectListEntrySeqNo = Long.parseLong((String)dfValue);
				Vector<SelectionListEntryForUpdate> selectListEntries = this.getSelectionListValues(index); // selectListEntries should be not null if no error in the code
				for(int j = 0; j < selectListEntries.size(); j++){
					if(selectListEntries.elementAt(j).getmSeqNo() == selectListEntrySeqNo){
						return selectListEntries.elementAt(j).getmDisplayText();
					}
				}
			}else{
				valueForDisplay = (String)dfValue;
			}
		}else{
			// array dfValue contains selection list entry seq no -> we have to convert it to the display text (from the selection list entries of the selection list source)
			StringBuilder selectListValuesDisp = new StringBuilder(); 
			long[] tmpArray = (long[])dfValue;
			Vector<SelectionListEntryForUpdate> selectListEntries = this.getSelectionListValues(index); // selectListEntries should be not null if no error in the code 
			for(long selectListEntrySeqNo: tmpArray){
				for(int j = 0; j < selectListEntries.size(); j++){
					if(selectListEntries.elementAt(j).getmSeqNo() == selectListEntrySeqNo){
						selectListValuesDisp.append(selectListEntries.elementAt(j).getmDisplayText()).append(", ");
						break;
					}
				}
			}
			// strip the trailing separator, if any entry was found
			valueForDisplay = selectListValuesDisp.length() < 2 ? "" : selectListValuesDisp.substring(0, selectListValuesDisp.length() - 2);
		}

		return valueForDisplay;
	}

	/**
	 * Returns null when the column has no selection list source, or when its list was never loaded
	 * into mSelectionListValues.
	 */
	public Vector<SelectionListEntryForUpdate> getSelectionListValues(int index) {
		SelectionListSource selectionListSource = this.mUserColumnsProvider.getAllUserColumns().getFromAll(index).getmSelectionListSource();
		if(selectionListSource == null){
			return null;
		}
		return this.mSelectionListValues.get(selectionListSource.getmSelectionListSeqNo());
	}

	public String getmDefaultEditValue_String() {
		return (String)this.mDefaultEditValue;
	}

	public void setmDefaultEditValue_String(String defaultEditValueString) {
		// mChanged is set only when the new value differs from the current one according to
		// Util.areObjectsEqual.
		if(!Util.areObjectsEqual(this.mDefaultEditValue, defaultEditValueString)){
			this.mDefaultEditValue = defaultEditValueString;
			this.mChanged = true;
		}
	}

	public boolean getmDefaultEditValue_Boolean() {
		return Boolean.TRUE.equals(this.mDefaultEditValue);	
	}

	public void setmDefaultEditValue_Boolean(boolean aDefaultEditValueBoolean) {
		Boolean newValue = (aDefaultEditValueBoolean ? Boolean.TRUE : Boolean.FALSE);
		if(!Util.areObjectsEqual(this.mDefaultEditValue, newValue)){
			this.mDefaultEditValue = newValue;
			this.mChanged = true;
		}
	}

	public long[] getmDefaultEditValue_Multi() {
		return (long[])this.mDefaultEditValue;
	}

	public void setmDefaultEditValue_Multi(long[] defaultEditValueMulti) {
		if(!Util.areObjectsEqual(this.mDefaultEditValue, defaultEditValueMulti)){
			this.mDefaultEditValue = defaultEditValueMulti;
			this.mChanged = true;
		}
	}

	public Object getmDefaultValue(int index) {
		return this.mDefaultValues[index];
	}
	
	public boolean ismUseDefaultValue() {
		return mUseDefaultValue;
	}

	public void setmUseDefaultValue(boolean defaultValueEdited) {
		this.mUseDefaultValue = defaultValueEdited;
	}

	public int getDefaultValueEditIndex() {
		return mDefaultValueEditIndex;
	}
}
