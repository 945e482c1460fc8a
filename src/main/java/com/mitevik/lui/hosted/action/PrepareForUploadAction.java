/*
 * Prepares the page for uploading subscribers into one list or members into the whole list
 * container, chosen by the import type request parameter. Under the global gatekeeper and a read
 * lock on the session's container, it checks the user's add/remove right, then resolves and
 * verifies the target. It builds an UploadSubscribersForm with its lookup values loaded, stores it
 * in the session, logs the activity and forwards by import type. Verification failures become
 * ActionExceptions carrying an error key and a forward, while a deleted list silently returns to
 * the "explorer" forward.
 */
package com.mitevik.lui.hosted.action;

import com.mitevik.lib.servlet.ServletUtil;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.form.UploadSubscribersForm;
import com.mitevik.lui.hosted.model.CompletionVerification;
import com.mitevik.lui.hosted.model.ConversionVerification;
import com.mitevik.lui.hosted.model.ImportTargetType;
import com.mitevik.lui.hosted.model.ImportType;
import com.mitevik.lui.hosted.model.it019.ListContainerCollaboration;
import com.mitevik.lui.hosted.model.it030.HostedDataImportSettings;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.form.SimpleHostedRecipientsForm;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Creates a new default UploadSubscribersForm and forwards to the page for uploading list subscribers.
 *
 */
public class PrepareForUploadAction
    extends HostedListActionBase
{
    /**
     * Request parameter whose value is read as an ImportType constant.
     */
    public static final String PARAM_IMPORT_TYPE = "importType";

    @Override
    public ActionForward performAction(ActionMapping pMapping,
                    ActionForm pActionForm,
                    final HttpServletRequest pReq,
                    final HttpServletResponse pResponse)
               throws IOException,
                      ServletException,
                      ActionException,
                      ActionUserInputException,
                      InvalidUsageException,
                      InternalServerException
    {
        final HttpSession   session = pReq.getSession();

        // The import type decides both the target kind (list or container) and which forward the
        // switch at the end returns.
        final ImportType importType = ServletUtil.getRequestEnum(ImportType.class, PARAM_IMPORT_TYPE, pReq);

        final ListContainer container = (ListContainer) LUIMain.getFromSessionSafely(session, ListContainer.SESSION_KEY);
        // Stays null when the import target is the container rather than a list.
        HostedListBase foundList = null;

        // Resources close in reverse order, so the container read lock is released before the
        // gatekeeper is left; both stay held through the logging and forward selection below.
        try (
			final Gatekeeper gate = LUIMain.GATEKEEPER.enter();
			final Sync.Lock lockLoader = Sync.getReadLock(container);
			)
        {
            // The returned user is reused for the container check and for loading lookup values.
            final User user = HostedListActionBase.verifyUserHasRight(session, ListContainerCollaboration.Right.ADD_REMOVE, container);

            try
            {
                if (importType.mImportTargetType == ImportTargetType.LIST)
                {
                    // If in single list mode, get the list from the container, and from the session otherwise:
                    HostedListActionBase.verifyExistsAndHandleExceptions(container, CompletionVerification.IGNORE, ConversionVerification.IGNORE, user, pMapping);

                    if (container.getMembershipAreaMode() == MembershipAreaMode.SINGLE)
                        foundList = container.getListForSingleListMode();
					else
						foundList = (HostedListBase)LUIMain.getFromSessionSafely(session, HostedListBase.SESSION_KEY);

					// The list lock is taken while the container lock is already held, so locking
					// runs container first, then list.
					try (Sync.Lock lock = Sync.getReadLock(foundList)) {
						// The list must be complete to be used; each failure maps to its own
						// outcome against the "explorer" forward.
						try {
							// Verify that the list is still valid:
							HostedListActionBase.verifyExists(foundList, CompletionVerification.YES, ConversionVerification.NONE, pMapping);
						} catch (ListHasBeenDeletedException e) {
							// A deleted list is not reported as an error; the user is just sent
							// back to the explorer.
							return pMapping.findForward("explorer");
						} catch (HostedListActionBase.ListNowInvalidException e) {
							final ActionError error = new ActionError("hosted.err.listInvalid");
							throw new ActionException(error, pMapping.findForward("explorer"));
						} catch (HostedListActionBase.ListNowClosedForAdminException e) {
							final ActionError error = new ActionError("hosted.err.listNowClosedForAdmin");
							throw new ActionException(error, pMapping.findForward("explorer"));
						}
					}


                    // The form is built after the list lock has been released.
                    final UploadSubscribersForm uForm = new UploadSubscribersForm(foundList, importType, false);

                    try
                        {
                        // Fills the default-values subform's selection lists for this user; an
                        // SQLException here is surfaced as an internal server error, not as user
                        // input trouble.
                        uForm.getmDefaultValuesForm().initSelectionListValues(user);
                        }
                    catch(SQLException leSqlQuelEmmerdeuh)
                        {

                        throw new InternalServerException("Unable to load lookup table values", leSqlQuelEmmerdeuh);
                        }

                    // Initialize the import settings from the SimpleHostedRecipientsForm when importing
                    // subscribers for job recipients:
                    if (importType == ImportType.SUBSCRIBERS_RECIPIENTS)
                    {
                        // Relies on a recipients form already stored in the session under this
                        // name by an earlier step.
                        SimpleHostedRecipientsForm srForm = (SimpleHostedRecipientsForm)session.getAttribute("simpleHostedRecipientsForm");

                        HostedDataImportSettings settings = srForm.getListImportSettings();

                        // With no stored import settings, the form keeps the defaults it was
                        // created with.
                        if (settings != null)
                            settings.modelToBean(uForm);
                        }

                    // The upload page reads the form from this session key; any earlier form under
                    // the key is replaced.
                    session.setAttribute("uploadSubscribersForm", uForm);
                }
                else
                {
                    // Unlike the list branch, container imports require the container to be
                    // complete and skip conversion checks.
                    HostedListActionBase.verifyExistsAndHandleExceptions(container, CompletionVerification.YES, ConversionVerification.NONE, user, pMapping);

                    final UploadSubscribersForm uForm = new UploadSubscribersForm(container, importType, false);

                    try
                        {
                        uForm.getmDefaultValuesForm().initSelectionListValues(user);
                        }
                    catch(SQLException leSqlQuelEmmerdeuh)
                        {

                        throw new InternalServerException("Unable to load lookup table values", leSqlQuelEmmerdeuh);
                        }

                    session.setAttribute("uploadSubscribersForm", uForm);
                }
            }
            catch(HostedListActionBase.HostedListActionException exc)
            {
                // The exception's error type supplies the message key, and the exception supplies
                // where to forward.
                final ActionError error = new ActionError(exc.mErrorType.mErrorKey);

                throw new ActionException(error, exc.mErrorForward);
            }
            catch (final ListContainer.RequiredListForSingleListModeNotFoundException exc)
            {
                // A single-list-mode container without its list is treated as a broken internal
                // state rather than a user error.
                throw new InternalServerException("Unexpected ListContainer state", exc);
            }

            // Both list import types go to the subscriber upload page, an immediate container
            // import goes to the member upload page, and the importer types go to the importer
            // editor.
            switch (importType)
                {
                case IMPORT_SUBSCRIBERS_NOW:
                    LUIMain.sLogger.logSessionActivity(session, foundList, "Prepare upload of list subscribers");
                    return pMapping.findForward("uploadListSubscribers");
                case SUBSCRIBERS_RECIPIENTS:
                    LUIMain.sLogger.logSessionActivity(session, foundList, "Prepare job recipients for subscriber import during delivery");
                    return pMapping.findForward("uploadListSubscribers");
                case IMPORT_MEMBERS_NOW:
                    LUIMain.sLogger.logSessionActivity(session, container, "Prepare upload of container members");
                    return pMapping.findForward("uploadContainerMembers");
                case MEMBERS_IMPORTER:
                    LUIMain.sLogger.logSessionActivity(session, container, "Prepare for container members importer");
                    return pMapping.findForward("editHostedDataImporter");
                default:
                    // Any other import type is logged against the list, which is null if the
                    // target was the container.
                    LUIMain.sLogger.logSessionActivity(session, foundList, "Prepare for list subscribers importer");
                    return pMapping.findForward("editHostedDataImporter");
                }
        }
    }
}
