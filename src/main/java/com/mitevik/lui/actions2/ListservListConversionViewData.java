package com.mitevik.lui.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.hosted.model.it030.ClassicListservListConversionSet;
import com.mitevik.lui.model.PendingClassicListservListsConversionTask;
import com.mitevik.lui.model.it019.User;

import java.util.ResourceBundle;
import java.util.TreeSet;

import javax.servlet.http.HttpSession;

/**
 * Backs the conversion result report and carries the list and container chosen for a single-list
 * undo.
 */
public class ListservListConversionViewData extends Struts2ViewData {

	public static final String SESSION_KEY = ListservListConversionViewData.class.getSimpleName() + ".sessionKey";

	/**
	 * used on input of conversion result report when user chooses from
	 * dropdown list to undo conversion of a single list and revert to
	 * the pre-conversion state; these properties are bound to the
	 * appropriate dropdown list
	 */
	private String mSeqNoOfListForUndo;
	private String mSeqNoOfListContainerForUndo;

	/**
	 * Looks for the conversion set in three places, in this order. First the session. Then the
	 * pending task for the user's scope. Otherwise a new set is built from the lists selected on
	 * the preceding page and registered under the gatekeeper. Whichever set is found is stored in
	 * the session. If none is found, the session is left as it was.
	 */
	public ListservListConversionViewData(ResourceBundle pBundle, HttpSession pSession) throws InvalidUsageException, InternalServerException {
		super(pBundle);

		User vUser = (User)LUIMain.getFromSessionSafely(pSession, User.SESSION_KEY);

		ClassicListservListConversionSet vListConversionSet = (ClassicListservListConversionSet)pSession.getAttribute(ClassicListservListConversionSet.SESSION_KEY);
		//
		// if there is no currently executing non-completed task
		// for this scope then look whether there is a selection of
		// lists on the preceding page
		if (vListConversionSet == null) {
			PendingClassicListservListsConversionTask vTask = PendingClassicListservListsConversionTask.getInstance();
			vListConversionSet = vTask.getConversionSetForScope(vUser);
			//
			// if there is a currently executing task for this scope,
			// use that conversion set
			if (vListConversionSet == null) {
				SelectListservListsForConversionViewData vSelectListsViewData = (SelectListservListsForConversionViewData)pSession.getAttribute(SelectListservListsForConversionViewData.SESSION_KEY);
				TreeSet vListsSelectedForConversion = (vSelectListsViewData == null) ? null : vSelectListsViewData.getListsSelectedForImport();
				// A missing or empty selection creates no conversion set.
				if (vListsSelectedForConversion != null &&
					!vListsSelectedForConversion.isEmpty()) {
					vListConversionSet = new ClassicListservListConversionSet(vListsSelectedForConversion,
																			  vUser,
																			  LoginAction.getLocale(pSession));
					boolean vRegistered = false;
					// the gate lets several threads in at once, so the lookup and the registration
					// are made one step on the task
					try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
						synchronized (vTask) {
							ClassicListservListConversionSet vExistingSet = vTask.getConversionSetForScope(vUser);
							if (vExistingSet == null) {
								vTask.registerConversionSetForScope(vUser, vListConversionSet);
								vRegistered = true;
							} else {
								vListConversionSet = vExistingSet;
							}
						}
					}
					if (vRegistered) {
						// the lists are converted while the overview shows their state
						final ClassicListservListConversionSet vNewSet = vListConversionSet;
						new Thread(() -> {
							try {
								vNewSet.startConversions(pSession);
							} catch (InternalServerException e) {
								LUIMain.sLogger.logAndNotify(vUser, "Error converting classic LISTSERV lists: " + Util.getStackTrace(e));
							}
						}).start();
					}
				}
			}
		}

		if (vListConversionSet != null) {
			pSession.setAttribute(ClassicListservListConversionSet.SESSION_KEY, vListConversionSet);
		}
	}
	public String getSeqNoOfListForUndo() {
		return mSeqNoOfListForUndo;
	}
	public void setSeqNoOfListForUndo(String pSeqNoOfListForUndo) {
		mSeqNoOfListForUndo = pSeqNoOfListForUndo;
	}
	public String getSeqNoOfListContainerForUndo() {
		return mSeqNoOfListContainerForUndo;
	}
	public void setSeqNoOfListContainerForUndo(String pSeqNoOfListContainerForUndo) {
		mSeqNoOfListContainerForUndo = pSeqNoOfListContainerForUndo;
	}

}
