/*
 * Answers an AJAX request for the entries of a selection list. The list is looked up by the "list"
 * sequence number in the user's selection-list cache. If that fails, the named "col" column from
 * the wizard form in the session is used instead: its own linked list first, then the first cached
 * list with the same predefined type. If no list is found, entries are generated from the column's
 * predefined type in the subscriber language. The result carries a count and numbered seq/val
 * pairs, or a notfound flag.
 */
package com.mitevik.lui.hosted.action;

import com.mitevik.lib.io.AjaxResult;
import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.io.InvalidAjaxRequestException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LUIAjaxActionBase;
import com.mitevik.lui.hosted.form.HostedObjectBaseForm;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.SelectionListCache;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.PredefinedProfileFieldType;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.HostedRecipientList;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.preferences.PreferencesUser;

import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;

public class GetSelectionListValuesAjaxAction extends LUIAjaxActionBase {
	//parameters:
	public static final String SELECTION_LIST_SEQ_NO_PARAM = "list";
	public static final String SOURCE_COLUMN_NAME_PARAM = "col";
	
	//Output:
	public static final String COUNT = "count";
	public static final String PREFIX_SEQ_NO = "seq";
	public static final String PREFIX_VALUE = "val";
	public static final String NOT_FOUND = "notfound";

    protected AjaxResult performAjaxRequest(HttpServletRequest request, ActionForm form, HttpServletResponse response)
    		throws InvalidUsageException, InternalServerException, InvalidAjaxRequestException {
    	HttpSession session = request.getSession();
		User user = (User)session.getAttribute(User.SESSION_KEY);
		SelectionListCache selectionListCache = LUIMain.getSelectionListCache();


        // Stays null when no list is found and the column has no predefined type, which leads to
        // the notfound answer.
        Vector content = null;
        PredefinedProfileFieldType predefinedType = null;

		String selectionListSeqNo = request.getParameter(SELECTION_LIST_SEQ_NO_PARAM);
		// The parameter must be present, but an empty value is allowed and means the source column
		// decides.
		if (selectionListSeqNo == null) {
			throw new InvalidUsageException();
		}

        DBSelectionList selectionList = null;
        if (!selectionListSeqNo.isEmpty()) {
            //first, we will try to find the selection list by seq no
            selectionList = selectionListCache.getEntry(user, selectionListSeqNo);
        }
        //if list seq no was not specified, or the list was not found, we will look for another selection list (if any) whose
        //predefined type matches the type of this column.
        if (selectionList == null) {
            String sourceColumnName = request.getParameter(SOURCE_COLUMN_NAME_PARAM);
            if (sourceColumnName == null) {
                throw new InvalidUsageException();
            }

            //get source column
            HostedObjectBase hostedObject = SelectListContainerAction.getHostedObjectFromSession(session);
            // Which form is read depends on the type of the hosted object in the session; any type
            // other than ListContainer or HostedRecipientList uses the listserv form.
            HostedObjectBaseForm objectForm;
            if (hostedObject instanceof ListContainer) {
                objectForm = (HostedObjectBaseForm)session.getAttribute("listContainerForm");
            } else if (hostedObject instanceof HostedRecipientList) {
                objectForm = (HostedObjectBaseForm)session.getAttribute("hostedRecipientListForm");
            } else {
                objectForm = (HostedObjectBaseForm)session.getAttribute("hostedListservListForm");
            }
            if (objectForm == null) {
                throw new InvalidUsageException();
            }

            UserColumnDefinition sourceColumn = objectForm.getUserColumns().getByName(sourceColumnName);
            // Only single-value suggestion list columns are valid sources; anything else is a
            // usage error.
            if (sourceColumn == null || sourceColumn.getmType() != UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
                throw new InvalidUsageException();
            }

            predefinedType = sourceColumn.getmPredefinedType();
            if (predefinedType != null) {
                //search other lists of type "Single value list" and having a matching predefined type

                selectionListSeqNo = sourceColumn.getmSelectionListSource().getmSelectionListSeqNo();
                if (selectionListSeqNo != null) {
                    selectionList = selectionListCache.getEntry(user, selectionListSeqNo);
                }

                if (selectionList == null) {
                    // Takes the first cached list, in getEntrySeqNosOrdered order, whose
                    // predefined type matches.
                    Iterator it = selectionListCache.getEntrySeqNosOrdered(user);
                    while (it.hasNext()) {
                        DBSelectionList listCacheEntry = selectionListCache.getEntry(user, (String)it.next());
                        if (listCacheEntry != null && listCacheEntry.getPredefinedProfileFieldType() == predefinedType) {
                            selectionList = listCacheEntry;
                            break;
                        }
                    }
                }
            }
        }

        if (selectionList != null) {
            //use the fetched list if we have one
            content = selectionList.getmValues();
        } else if (predefinedType != null) {
            //generate entries from the subscriber language
            Locale subscriberLanguage = (Locale)PreferencesUser.getFromSession(session).getDefaultEntry(PreferencesUser.Key.HOSTED__SUBSCRIBER_LANGUAGE);
            if (subscriberLanguage == null) {
                subscriberLanguage = HostedUtil.getDefaultCustomizationLocale();
            }

            // Entries are built from the subscriber page bundle, falling back to the default
            // customization locale when no subscriber language is set.
            content = predefinedType.getSelectionListEntries(HostedUtil.getSubscriberPageBundle(subscriberLanguage));
        }
		
		//output the values:
		DataAjaxResult result = new DataAjaxResult();
		if (content == null) {
			result.writeUserError(NOT_FOUND, "true");
		} else {
			result.writeInt(COUNT, content.size());
			for (int i = 0; i < content.size(); i++) {
				// Each entry must be a SelectionListEntryForUpdate. For example, two entries give
				// count=2, seq0, val0, seq1 and val1.
				DBSelectionList.SelectionListEntryForUpdate entry = (DBSelectionList.SelectionListEntryForUpdate)content.get(i);
				result.writeLong(PREFIX_SEQ_NO + i, entry.getmSeqNo());
				result.writeString(PREFIX_VALUE + i, entry.getmDisplayText());
			}
		}
		
		return result;
	}
}
