/*
 * Serves the template editor screen and picks a branch from the user action named in the request,
 * after checking that the user holds the content templates right. SELECT_FOR_EDIT loads a user
 * template from the cache into the session and stores a newly filled EditTemplateForm there as
 * "templateForm". Tab and pane switches change flags on the form passed in and answer through
 * Ajax. SAVE writes the form back into the template stored in the session, then updates and saves
 * that template's node in the user's template tree. SAVE therefore depends on an earlier
 * SELECT_FOR_EDIT having put a template in the session.
 */
package com.mitevik.lui.templates.action;

import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.AjaxActionBase;
import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.servlet.ServletUtil;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.IconTag;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.ExceptionAwareAction;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.templates.form.EditTemplateForm;
import com.mitevik.lui.templates.form.ViewMode;
import com.mitevik.lui.templates.model.TemplateCache;
import com.mitevik.lui.templates.model.it028.SystemTemplate;
import com.mitevik.lui.templates.model.it028.Template;
import com.mitevik.lui.templates.model.it028.TemplateContentType;
import com.mitevik.lui.templates.model.it028.TemplateSource;
import com.mitevik.lui.templates.model.it028.UserTemplate;
import com.mitevik.lui.templates.model.it028.UserTemplateNodeContent;
import com.mitevik.lui.templates.model.it028.UserTemplateTree;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class EditTemplateAction extends ExceptionAwareAction
{
	/**
	 * One value per editor command. The value is read from the request parameter named by
	 * USER_ACTION.
	 */
	public static enum UserAction
	{
		SELECT_FOR_EDIT,
		
		SAVE,
		CANCEL,

		SHOW_HTML,
		SHOW_TEXT,
		
		SHOW_PREVIEW,
		SHOW_CODE,
		
		TEST_HTML,
		TEST_TEXT,
		
		UPLOAD_HTML,
		DOWNLOAD_HTML
	}
	
	/**
	 * Evaluates to "EditTemplateAction.userAction", the parameter that carries the UserAction
	 * name.
	 */
	public static final String USER_ACTION = EditTemplateAction.class.getSimpleName() + ".userAction";

	/**
	 * Keys of the Ajax result written for SHOW_HTML and SHOW_TEXT. The client reads the two flags
	 * and the re-rendered tab controls under these keys.
	 */
	public static final String RESULT_SHOW_HTML = "showHTML";
	public static final String RESULT_SHOW_PREVIEW = "showPreview";
	public static final String RESULT_TAB_CONTROLS = "TabControls";
	
	/**
	 * Request parameter that carries the sequence number of the template to open with
	 * SELECT_FOR_EDIT.
	 */
	public static final String SEQ_NO = "no";


	@Override
	public ActionForward performAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)throws IOException, ServletException, ActionException, ActionUserInputException, InternalServerException, InvalidUsageException// ************************************************************************************************************
	{
		//------------------------------------------------------------------------------------
		// only authorized users may see this screen
		//------------------------------------------------------------------------------------
		User user = (User)request.getSession().getAttribute(User.SESSION_KEY);

		// The right is checked before any branch runs, so even CANCEL and DOWNLOAD_HTML throw and
		// send the user home without it.
		if (!user.hasUserRight(UserRightType.CONTENT_TEMPLATES))
		{
			throw new ActionException("templates/editUserTemplate.err",new ActionError("app.err.insufficientRights"),mapping.findForward("home"));
		}


		//------------------------------------------------------------------------------------
		// check user request
		//------------------------------------------------------------------------------------
		UserAction ua = ServletUtil.getRequestEnum(UserAction.class,USER_ACTION,request);

		// These three cases run without touching the form. Only the default group casts it to
		// EditTemplateForm.
		switch (ua)
		{
			case SELECT_FOR_EDIT:

				return handleSelectForEdit(LUIMain.getFromRequestSafely(request,SEQ_NO),user,mapping,request.getSession());

			case DOWNLOAD_HTML:

				return mapping.findForward("downloadHTML");

			case CANCEL:

				return mapping.findForward("explorer");


			default:

				{
					//------------------------------------------------------------------------------------
					// only authorized users may have template opened for editing
					//------------------------------------------------------------------------------------
					EditTemplateForm f = (EditTemplateForm)form;

					switch (ua)
					{
						case UPLOAD_HTML:
							return mapping.findForward("uploadHTML");

						case SAVE:
							return handleSaveChanges(mapping,f,request,user);

						case SHOW_HTML:
						case SHOW_TEXT:
							{
								// SHOW_HTML sets the flag to true and SHOW_TEXT sets it to false.
								// The same pattern sets the preview flag further down.
								f.setmShowHTMLTab(ua == UserAction.SHOW_HTML);
								f.clearContentViewBuffers();

								//------------------------------------------------------------------------------------
								// return result via ajax
								//------------------------------------------------------------------------------------
								DataAjaxResult result = new DataAjaxResult();

								// Both flags go into the response together with the HTML of the
								// tab controls rendered from the JSP, so the client redraws the
								// tabs from this one answer.
								result.writeBoolean(EditTemplateAction.RESULT_SHOW_HTML,f.ismShowHTMLTab());
								result.writeBoolean(EditTemplateAction.RESULT_SHOW_PREVIEW,f.ismShowPreviewPane());
								result.writeCData(EditTemplateAction.RESULT_TAB_CONTROLS,NetUtil.getResultFromJSP("/JSP/templates/templateEditorTabControls.jsp",
																												null,
																												request,LUIMain.getContext(),IconTag.SVGWriter.SPRITE));

								result.writeOk();

								AjaxActionBase.writeResultToResponse(response,result);
								// Returning null tells Struts that the response is already written
								// and no forward should follow.
								return null;
							}

						case SHOW_PREVIEW:
						case SHOW_CODE:
							f.setmShowPreviewPane(ua == UserAction.SHOW_PREVIEW);
							f.clearContentViewBuffers();

							// Switching between preview and code needs no new markup, so only an
							// OK result is sent.
							AjaxActionBase.writeOKResultToResponse(response);
							return null;


						case TEST_HTML:
						case TEST_TEXT:
							// Placeholders are parsed before forwarding to the test page. Anything
							// this call throws propagates instead of forwarding.
							f.parsePlaceholdersAndCheckCompleteness();
							return mapping.findForward(ua == UserAction.TEST_HTML? "testHTML" : "testPlain");
							
						default:
							// Unreachable: the outer switch handles SELECT_FOR_EDIT, DOWNLOAD_HTML
							// and CANCEL, and this switch covers every other value.
							throw new Error("can not happen");
					}
				}
		}
	}


	/**
	 * Looks up the template for this user and sequence number, records it in the session and
	 * builds a fresh editor form from it.
	 */
	private ActionForward handleSelectForEdit(String seqNo, User user, ActionMapping mapping, HttpSession session)throws InternalServerException, ActionException// ************************************************************************************************************
	{
		//------------------------------------------------------------------------------------
		// get selected template
		//------------------------------------------------------------------------------------
		UserTemplate t = TemplateCache.getInstance().getEntry(user,seqNo);
		

		// A null entry means the cache holds no such template for this user. That is reported as
		// an error with a forward to home.
		if (t == null)
		{
			throw new ActionException("templates/editUserTemplate.err",new ActionError("templates/editUserTemplate.err.contentTemplateNotFound"),mapping.findForward("home"));
		}

		// handleSaveChanges later reads the template back from this session key.
		session.setAttribute(Template.SESSION_KEY,t);
		ApplicationArea.set(session,ApplicationArea.CONTENT_TEMPLATE);

		LUIMain.sLogger.logSessionActivity(session,t,"Selected for editing");


		//------------------------------------------------------------------------------------
		// configure UI
		//------------------------------------------------------------------------------------
		EditTemplateForm f = new EditTemplateForm(ViewMode.EDIT_USER_TEMPLATE,user);

		// The form starts as a copy of the model. The changed flag is then reset, so a save with
		// no edits skips the modify branch. The HTML tab opens only for HTML content, and the
		// preview pane is shown by default.
		t.modelToBean(f);

		f.setmChanged(false);
		f.setmShowHTMLTab(t.getmContentType() == TemplateContentType.HTML);
		f.setmShowPreviewPane(true);

		session.setAttribute("templateForm",f);
		
		return mapping.findForward("edit");
	}

	/**
	 * Copies the edited form into the template from the session, then refreshes that template's
	 * node in the user's template tree. Each path ends in a forward to the explorer, or in an
	 * exception.
	 */
	private ActionForward handleSaveChanges(ActionMapping mapping, EditTemplateForm form, HttpServletRequest request, User user)throws ActionUserInputException, InternalServerException// ************************************************************************************************************
	{
		HttpSession session = request.getSession();
		
		// A system template in the session is never written back; the user just returns to the
		// explorer.
		if (session.getAttribute(Template.SESSION_KEY) instanceof SystemTemplate)
		{
			return mapping.findForward("explorer");
		}


		UserTemplate t = (UserTemplate)session.getAttribute(Template.SESSION_KEY);


		// The gatekeeper is held for the whole check-modify-tree-update sequence.
		// Try-with-resources releases it on every exit, including the early return below.
		try (Gatekeeper gk = LUIMain.GATEKEEPER.enter())
		{
			//------------------------------------------------------------------------------------
			// check template is still in cache
			//------------------------------------------------------------------------------------
			if (TemplateCache.getInstance().getEntry(user,t.getmSeqNo()) == null)
			{
				// The template has left the cache since it was opened, so the edits are dropped.
				return mapping.findForward("explorer");
			}

			//------------------------------------------------------------------------------------
			// parse placeholders information
			//------------------------------------------------------------------------------------
			form.parsePlaceholdersAndCheckCompleteness();


			// The modify branch runs only when the form reports a change.
			if (form.ismChanged())
			{
				//------------------------------------------------------------------------------------
				// modify template
				//------------------------------------------------------------------------------------
				try (Sync.Lock writeLock = Sync.getWriteLock(t))
				{
					//------------------------------------------------------------------------------------
					// user should not have ability to modify highlighting color
					//------------------------------------------------------------------------------------
					TemplateSource currentTS = t.getmTemplateSource();
					
					// The current colour is copied into the form before beanToModel, so the stored
					// value survives whatever the form held.
					form.getmTemplateSource().setmHighlightingColor(currentTS.getmHighlightingColor());

					t.beanToModel(form,user);				
				}

				// The timestamp goes back into the form after the lock is released, so the form
				// matches the saved model.
				form.setmModificationTimestamp(t.getmModificationTimestamp());
			}

			// Activity is logged only when something changed. The tree update below runs on every
			// save.
			if (form.ismChanged())
			{
				LUIMain.sLogger.logSessionActivity(session,t,"Changes saved");
			}

			//------------------------------------------------------------------------------------
			// resort and save cache as needed
			//------------------------------------------------------------------------------------
			UserTemplateTree nc = (UserTemplateTree)ScopeSharedTreeType.USER_TEMPLATES.get(user);

			// The node is found by content built from the template, not by the template's own
			// sequence number.
			String seqNo = nc.getNodeSeqNoByContent(new UserTemplateNodeContent(t));


			// The tree is saved after the node content is updated, then the node and its siblings
			// are marked for resorting.
			try 
			{
				((UserTemplateNodeContent)nc.getNodeContent(seqNo)).update(t);

				// save updated tree
				nc.getTreeType().saveForUser(user,nc);

				nc.setMustResortNodeAndSiblings(seqNo);
			}
			catch (TreeViewTree.NodeNotFoundException nse)
			{
				// The node was just found by its content, so its absence is treated as an internal
				// error, not a user error.
				throw new Error("Not supposed to happen",nse);
			}
		}
		catch (ActionFormModelBase.ModelExternallyModifiedException meme)
		{
			// ModelExternallyModifiedException from anywhere in the block becomes a user input
			// error, using the exception's own message key.
			throw new ActionUserInputException("templates/editUserTemplate.err",new ActionError(meme.getMessageKey()));
		}

		return mapping.findForward("explorer");
	}
}
