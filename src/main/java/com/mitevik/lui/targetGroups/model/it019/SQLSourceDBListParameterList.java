package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.HostAndPortNotOnUserDatabaseWhiteListException;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.DatabaseConnectionValuesJDBC;
import com.mitevik.lui.model.it019.SQLSourceCapableSelectionList;
import com.mitevik.lui.model.it019.SelectionList;

import java.sql.SQLException;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * UI element list for SQL source DB list expression parameters.
 * 
 *
 */
public class SQLSourceDBListParameterList extends ExpressionParameterList {

	static final long serialVersionUID = 2244914925197910095L;
	

	/**
	 * Create an empty parameter list.
	 */
	public SQLSourceDBListParameterList() {
		super();
	}
	

	/**
	 * Copy constructor.
	 * @param aListToClone
	 */
	public SQLSourceDBListParameterList(SQLSourceDBListParameterList aListToClone) {
		super(aListToClone);
	}

	
	/**
	 * Populate all selection lists for choice attributes. When
	 * the user supplied the selection list values manually, the
	 * current selection values are taken unchanged, otherwise
	 * the selection list population is carried out.
	 * This method should be used only for SQL source DBs.
	 * 
	 * @param aJDBCConnectionParameters
	 * @param aValidationErrors
	 * @param aCacheScope
	 * @return error messages for the selection list population, or null.
	 * 				All selection lists which are supplied manually
	 * 				are ignored, other error codes are returned:
	 * 					"targetGroups/sampleData.err.sqlExceptionWhileRetrievingSelectionList"
	 *					"recipients.err.userDatabaseHostNotOnWhiteList"
	 *					"targetGroups/sampleData.err.tooManySelectionListEntries"
	 *					"targetGroups/sampleData.err.noSelectionListEntriesFound"
	 * @throws InternalServerException
	 */
	public ActionErrors populateChoiceAttributeSelectionLists(
			final DatabaseConnectionValuesJDBC aJDBCConnectionParameters,
			ActionErrors aValidationErrors,
			final CacheScope aCacheScope) throws InternalServerException {

		if (mUIElements != null) {
			// Only select-from-list parameters have selection lists to populate. All other
			// elements are skipped.
			for(UIElement lUIElement: (Iterable<UIElement>) mUIElements) {
				if(lUIElement instanceof ExpressionParameterSelectFromList) {
					ExpressionParameterSelectFromList lParameterSelectFromList =
							(ExpressionParameterSelectFromList)lUIElement;
					
					// The selection list is required to be a SQLSourceCapableSelectionList.
					SQLSourceCapableSelectionList lSelectionList =
							(SQLSourceCapableSelectionList)lParameterSelectFromList.getmSelectionList();

					// A manually supplied list is left unchanged and is also exempt from the
					// empty-list check below.
					if(lSelectionList.ismSuppliedManually()) {
						continue;
					}

					try {
						// The second argument tells the selection list whether the parameter holds
						// numbers, either single or multiple.
						lSelectionList.populateSelectionList(
								aJDBCConnectionParameters,
								lParameterSelectFromList.getmValueType() ==
									UserParameterValueType.MULTIPLE_NUMBERS ||
									lParameterSelectFromList.getmValueType() ==
										UserParameterValueType.SINGLE_NUMBER,
								aCacheScope);
					}
					catch(SQLException e) {
						// A failure is logged and reported for this parameter only. The loop goes
						// on with the next parameter.
						LUIMain.sLogger.log("SQLException while populating selection list: " + e);
						if(aValidationErrors == null) {
							aValidationErrors = new ActionErrors();
						}
						
						aValidationErrors.add(
							"errors",
							new ActionError(
									"targetGroups/sampleData.err.sqlExceptionWhileRetrievingSelectionList",
									Util.encodeHTMLString(lParameterSelectFromList.getmLabel()),
									Util.encodeHTMLString(e.getMessage())));
					}
					catch(SelectionList.TooManySelectionListEntriesException tmslee) {
						if(aValidationErrors == null) {
							aValidationErrors = new ActionErrors();
						}
						
						aValidationErrors.add(
								"errors",
								new ActionError(
										"targetGroups/sampleData.err.tooManySelectionListEntries", 
										Util.encodeHTMLString(lParameterSelectFromList.getmLabel()),
										String.valueOf(lSelectionList.getMaxSelectionListSize())));
					}
					catch(HostAndPortNotOnUserDatabaseWhiteListException e) {
						if(aValidationErrors == null) {
							aValidationErrors = new ActionErrors();
						}
						
						aValidationErrors.add(
								"errors",
								new ActionError("recipients.err.userDatabaseHostNotOnWhiteList", 
										e.mHostAndPort));
					}
					// This runs after a failed population too, so a failure that leaves the list
					// empty also adds this error.
					if(lParameterSelectFromList.getmSelectionList().size() < 1) {
						if(aValidationErrors == null) {
							aValidationErrors = new ActionErrors();
						}
						
						aValidationErrors.add(
							"errors",
							new ActionError(
									"targetGroups/sampleData.err.noSelectionListEntriesFound",
									Util.encodeHTMLString(lParameterSelectFromList.getmLabel())));
					}
				}
			}
		}
		// Returns the caller's collection, a new one if errors arose, or null.
		return aValidationErrors;
	}

}
