package com.mitevik.lui.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.EditDropInBaseForm;
import com.mitevik.lui.form.EditDropInDBForm;
import com.mitevik.lui.form.EditDropInFileForm;
import com.mitevik.lui.form.EditDropInTextForm;
import com.mitevik.lui.form.EditDropInURLForm;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.DropInPreviewInfo;
import com.mitevik.lui.model.SelectedDropInNotFoundException;
import com.mitevik.lui.model.it019.DropInElementBase;
import com.mitevik.lui.model.it019.DropInElementFile;
import com.mitevik.lui.model.it019.DropInElementText;
import com.mitevik.lui.model.it019.DropInElementURL;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.preferences.PreferencesUser;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This class is a struts action which implements "single drop-in selection".
 * It leads the user to the page with the form for editing the drop-in
 * ({@link com.mitevik.lui.form.EditDropInBaseForm} subclasses mapped to forwards)
 * depending on the entry type.
 * <p>
 * Following situations are supported:
 * <ol>
 * <li>
 * <strong>New text drop-in creation.</strong>
 * If no sequence number is passed as the {@link com.mitevik.lui.action.SelectDropInAction#SEQ_NO}
 * parameter, a new drop-in is requested and the text form is prepared.
 * <li>
 * If the sequence number is known and the entry is a {@link com.mitevik.lui.model.it019.DropInElementText},
 * the text form is prepared for editing the existing drop-in.
 * <li>
 * If the entry is a {@link com.mitevik.lui.model.it019.DropInElementFile} or
 * {@link com.mitevik.lui.model.it019.DropInElementURL}, the respective form is prepared,
 * otherwise the database form.
 * </ol>
 */
@SuppressWarnings("nls")
public class SelectDropInAction extends ExceptionAwareAction {

	// parameters for this action
	/** Parameter name for SequenceNo of this DropIn */
	public static final String SEQ_NO = "no";

	public static final String OWNER_SEQ_NO = "owner";

	public static final String SELECT_PREVIEW_JOB = "selectPreviewJob";

	/**
	 * Handles selection of an entry in the drop-ins list -
	 * when no drop-in id is present in the request, new drop-in creation is assumed.
	 * <p>
	 * The result of this action is the forward to the page for editing the particular drop-in type.
	 *
	 * @param   mapping	    the struts {@link ActionMapping} object
	 * @param   f			unspecified struts {@link ActionForm}
	 * @param   request     HTTP servlet request holding parameters for this action
	 * @param   response    HTTP servlet response instance - unused
	 *
	 * @return action forward received by framework for continuing the page flow
	 *
	 * @throws  IOException
	 * @throws  ServletException
	 * @throws  ActionException
	 * @throws  InvalidUsageException
	 * @throws  InternalServerException
	 * @throws  SelectedDropInNotFoundException
	 *
	 * @see     com.mitevik.lui.form.EditDropInBaseForm#getForward()
	 */
	@Override
	public ActionForward performAction(
			final ActionMapping mapping,
			final ActionForm f,
			final HttpServletRequest request,
			final HttpServletResponse response)
		throws
			IOException,
			ServletException,
			ActionException,
			InvalidUsageException,
			InternalServerException,
			SelectedDropInNotFoundException {

		final HttpSession session = request.getSession();
		EditDropInBaseForm form;

		// check if sequence no has been passed as input parameter
		final String seqNoStr = request.getParameter(SelectDropInAction.SEQ_NO);

		// A selectPreviewJob parameter together with a drop-in number only records the preview job
		// and returns to the explorer. This runs before the rights check and before the edit forms
		// are cleared. An empty value clears the selection by storing null.
		String selectPreviewJob = request.getParameter(SELECT_PREVIEW_JOB);
		if (selectPreviewJob != null && seqNoStr != null) {
			final DropInPreviewInfo previewInfo = DropInPreviewInfo.get(session);
			previewInfo.setSelectedPreviewJob(seqNoStr, (selectPreviewJob.isEmpty() ? null : selectPreviewJob));
			// go to explorer
			return mapping.findForward("explorer");
		}

		// check that requesting user has sufficient rights
		final User u = (User) session.getAttribute(User.SESSION_KEY);
		// Admins pass without the DROP_INS right. Everyone else needs it.
		if (!(u.isAdmin() || u.hasUserRight(UserRightType.DROP_INS)) ) {
			throw new ActionException(
					"dropIns/dropInList.err",
					new ActionError("dropIns/dropInList.err.insufficientRights"),
					mapping.findForward("home"));
		}

		// remove edit forms from session if present
		session.removeAttribute("editDropInTextForm");
		session.removeAttribute("editDropInFileForm");
		session.removeAttribute("editDropInURLForm");
		session.removeAttribute("editDropInDBForm");

		// get Drop-In cache
		final DropInElementCache dropInCache = LUIMain.getDropInCache();
		DropInElementBase d = null;

		Integer seqNo;
		// A non-numeric "no" makes Integer.valueOf throw NumberFormatException. seqNo is only
		// tested for null; the cache lookup below uses the original string.
		seqNo = (seqNoStr != null) ? Integer.valueOf(seqNoStr) : null;

		// if no seqNo, user wants to create a new Drop In
		if (seqNo == null) {
			// Admins pass the rights check, but this branch assumes a non-admin. The assertion is
			// checked only when assertions are enabled.
			assert !u.isAdmin() : "create new drop-in not allowed for admin";
			if (u.isAdmin()) {
				throw new ActionException(
						"dropIns/dropInList.err",
						new ActionError("dropIns/dropInList.err.insufficientRights"),
						mapping.findForward("home"));
			}

			// Drops the previously selected drop-in, so the new-drop-in page starts without one.
			session.removeAttribute(DropInElementBase.SESSION_KEY);

			final EditDropInTextForm editForm = new EditDropInTextForm();

			final PreferencesUser	preferences = PreferencesUser.getFromSession(session);
			String				openingTag	= (String) preferences.getDefaultEntry(PreferencesUser.Key.JOB__CONTENT__DROP_IN_OPENING_TAG);
			// Falls back to "{{" and "}}" when the user has no default opening or closing tag.
			editForm.setmOpeningTag((openingTag != null) ? openingTag : "{{");
			String				closingTag	= (String) preferences.getDefaultEntry(PreferencesUser.Key.JOB__CONTENT__DROP_IN_CLOSING_TAG);
			editForm.setmClosingTag((closingTag != null) ? closingTag : "}}");

			// Uses the same key that was removed above, so the page always sees this fresh form.
			session.setAttribute("editDropInTextForm", editForm);

			return mapping.findForward("text");
		}

		// otherwise resolve the currently selected dropin
		d = dropInCache.getEntry(u, seqNoStr);
		// Null means the cache has no entry with this number for this user.
		if (d == null) {
			throw new SelectedDropInNotFoundException(mapping);
		}
		// Puts the selected drop-in in the session for the edit pages.
		session.setAttribute(DropInElementBase.SESSION_KEY, d);
		ApplicationArea.set(session, ApplicationArea.DROP_IN);

		LUIMain.sLogger.logSessionActivity(session, d, "Selected for editing");

		// define which is a form for further processing according to DropInType
		if (d instanceof DropInElementText) {

			form = new EditDropInTextForm();
		}
		else if (d instanceof DropInElementFile) {

			form = new EditDropInFileForm();
		}
		else if (d instanceof DropInElementURL) {

			form = new EditDropInURLForm();
		}
		else {
			// Every subtype other than text, file and URL gets the database form.
			form = new EditDropInDBForm();
		}

		// copy data into form
		d.modelToBean(form);
		// Must run after modelToBean, so the form's follow-up step works on the copied data.
		form.doAfterModelToBean();
		// The form's own name is one of the four keys removed above, so only this form remains.
		session.setAttribute(form.getFormName(), form);
		return mapping.findForward(form.getForward());
	}
}
