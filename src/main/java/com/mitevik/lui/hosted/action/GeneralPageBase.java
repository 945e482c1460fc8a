/*
 * Runs the general settings page of the hosted-object wizard. A request can switch the advanced
 * settings view on or off, or ask for a new download security token for the object in the session;
 * the token is then saved at once, either in the registry for list containers or under the parent
 * list container for child lists. After that the normal wizard handling runs. Moving to a later
 * page first checks the general info, and the page counts as complete while it is current or once
 * that info is complete.
 */
package com.mitevik.lui.hosted.action;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.form.HostedObjectBaseForm;
import com.mitevik.lui.hosted.form.ListContainerForm;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class GeneralPageBase extends WizardPage {

	//Forward name
	public static final String LOCAL_FORWARD_NAME = "general";

    //request params:
    public static final String CREATE_NEW_TOKEN_PARAM = "createNewDownloadToken";
    public static final String SHOW_ADVANCED_SETTINGS_PARAM = "showAdvancedSettings";

	public GeneralPageBase() {
		super(LOCAL_FORWARD_NAME);
	}

	/**
	 * A new token is saved right away; a list container goes into the registry under its owner's
	 * scope and sequence number, and any other object must be a HostedListBase.
	 */
	public void createNewDownloadSecurityToken(HostedObjectBase object) throws InternalServerException {
		try {
            object.createNewDownloadSecurityToken();

            if (object instanceof ListContainer) {
                LUIMain.getRegistry().put(LUIReg.Key.LIST_CONTAINER.subkeyForScope(object.getmOwner()), LUIReg.Entry.make(object.getmSeqNo()), object);
            } else {
                //a child object - stored under its list container
                HostedListBase hostedListBase = (HostedListBase)object;
                ListContainer listContainer = hostedListBase.getListContainer();

                // The child list is stored through its container under the container's write lock,
                // with the container's sequence number and user columns.
                try (Sync.Lock l = Sync.getWriteLock(listContainer)) {
                    hostedListBase.store(object.getmOwner(), listContainer.getmSeqNo(), listContainer.getmUserColumns());
                }
            }

		} catch (ZXObjectStoreException e) {
			// Storage failures are turned into an internal server error.
			throw new InternalServerException("Unable to store list container", e);
		}
	}

    @Override
	public ActionForward processRequest(HttpServletRequest request, HttpServletResponse response, WizardForm form, ActionMapping mapping)
			throws ActionException, ActionUserInputException, InvalidUsageException, InternalServerException, ZXObjectStoreException {

        // When both parameters are present, only the advanced-settings toggle is handled; the
        // value "true" shows the advanced settings and any other value hides them.
        if (request.getParameter(SHOW_ADVANCED_SETTINGS_PARAM) != null) {
            ((HostedObjectBaseForm)form).setmShowAdvancedOnGeneralPage("true".equals(request.getParameter(SHOW_ADVANCED_SETTINGS_PARAM)));

        } else if (request.getParameter(CREATE_NEW_TOKEN_PARAM) != null) {
            try (Gatekeeper g = LUIMain.GATEKEEPER.enter()) {

                HttpSession session = request.getSession();
                if (form instanceof ListContainerForm) {
                    // The form type decides which session object gets the new token: the list
                    // container, or otherwise the hosted list.
                    createNewDownloadSecurityToken((HostedObjectBase)session.getAttribute(ListContainer.SESSION_KEY));
                } else {
                    createNewDownloadSecurityToken((HostedObjectBase)session.getAttribute(HostedListBase.SESSION_KEY));
                }
            }
        }

        // The wizard base handling runs after either action, and also when neither parameter is
        // present.
        return super.processRequest(request, response, form, mapping);
    }

    @Override
	public boolean checkIfPageIsEnabled(HttpSession session, WizardForm form, WizardPage currentPage) throws InternalServerException {
		return true;
	}

	@Override
	public boolean checkIfPageIsComplete(HttpSession session, WizardForm form, WizardPage currentPage) throws InternalServerException {
		//complete when this is the current page, or when the general info is complete and the page is enabled
		return currentPage == this || (((HostedObjectBaseForm)form).isGeneralInfoComplete() && checkIfPageIsEnabled(session, form, currentPage));
	}

	@Override
	public WizardNavigationTarget leaveToRight(WizardPage currentPage, WizardForm form, ActionMapping mapping, HttpSession session, String targetPageName)
			throws ActionException, ActionUserInputException, InternalServerException, InvalidUsageException {

		// A null result is treated as no errors; any errors stop the move and go back to the user.
		ActionErrors errors = ((HostedObjectBaseForm)form).validateGeneralInfo(null);
		if (errors != null && !errors.empty()) {
			throw new ActionUserInputException("hosted.err", errors);
		}

		return super.leaveToRight(currentPage, form, mapping, session, targetPageName);
	}
}
