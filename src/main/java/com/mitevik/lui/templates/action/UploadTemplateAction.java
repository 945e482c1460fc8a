/*
 * Imports an uploaded zip file as a user template or design stationery and selects it in the
 * explorer tree. The zip must contain a "template.dat" entry: an object stream that starts with an
 * int type code followed by the template data. Depending on the type, the import goes to the
 * template or the stationery session key, and the other key is removed. The new node is placed
 * under a parent chosen from the current explorer selection, then selected, and the tree is saved.
 * Every problem is collected as an ActionError and thrown as one ActionUserInputException, and the
 * uploaded file is destroyed on every path.
 */
package com.mitevik.lui.templates.action;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.ExceptionAwareAction;
import com.mitevik.lui.form.FileUploadForm;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.ExplorerTreeAnchorType;
import com.mitevik.lui.model.ExplorerTreeNodeType;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.templates.model.TemplateCacheUtil;
import com.mitevik.lui.templates.model.TemplateDownloadOutputStream;
import com.mitevik.lui.templates.model.UserContentTemplate;
import com.mitevik.lui.templates.model.it028.DesignStationery;
import com.mitevik.lui.templates.model.it028.Template;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.DiskFile;
import org.apache.struts.upload.FormFile;

public class UploadTemplateAction extends ExceptionAwareAction
{
	/**
	 * Adds nothing beyond the superclass constructor.
	 */
	public UploadTemplateAction()
	{
		super();
	}

	@Override
	public ActionForward performAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)throws IOException, ServletException, ActionException, InvalidUsageException, InternalServerException, ActionUserInputException// ************************************************************************************************************
	{
		HttpSession session = request.getSession();


		//------------------------------------------------------------------------------------
		// get current user
		//------------------------------------------------------------------------------------
		User user = (User)LUIMain.getFromSessionSafely(session,User.SESSION_KEY);


		//------------------------------------------------------------------------------------
		// exit immediately if user requested cancel
		//------------------------------------------------------------------------------------
		if (isCancelled(request))
		{
			// returns before the finally clause below, so an uploaded file is destroyed here
			if (((FileUploadForm)form).getmUploadedFile() != null)
			{
				((FileUploadForm)form).getmUploadedFile().destroy();
			}
			// Cancel returns to the explorer with no error and no import.
			return mapping.findForward("explorer");
		}


		//------------------------------------------------------------------------------------
		// extract content template or design stationery from uploaded file
		//------------------------------------------------------------------------------------
		FormFile formFile = ((FileUploadForm)form).getmUploadedFile();


		try
		{
			ActionErrors ae = new ActionErrors();

			// A missing upload or one of zero bytes skips the zip entirely and yields the
			// missing-or-empty-file error.
			if ((formFile != null) && (formFile.getFileSize() >= 1))
			{
				// The zip is opened from the file path of the disk-backed upload and closed when
				// this block exits.
				try(ZipFile cpZipFile = new ZipFile(((DiskFile)formFile).getFilePath()))
				{
					// No other entry is read. A zip without "template.dat" produces the
					// invalid-template-file error.
					ZipEntry ze = cpZipFile.getEntry("template.dat");

					if (ze != null)
					{
						try(ObjectInputStream ois = new ObjectInputStream(cpZipFile.getInputStream(ze)))
						{
							// The int must be read first, because the import calls below read the
							// rest of the same stream.
							TemplateCacheUtil.Type t = TemplateDownloadOutputStream.readType(ois,ois.readInt());


							UserContentTemplate uct = null;

							// The gatekeeper covers both the import and the tree insertion, so
							// both happen under it.
							try (Gatekeeper gk = LUIMain.GATEKEEPER.enter())
							{
								switch (t)
								{
									case EXPERT_TEMPLATE: 

										// Afterwards the session holds the import under exactly
										// one of the two keys.
										uct = TemplateCacheUtil.importUserTemplate(ois,user);
										session.setAttribute(Template.SESSION_KEY,uct);
										session.removeAttribute(DesignStationery.SESSION_KEY);
										break;

									case DESIGN_STATIONERY: 

										uct = TemplateCacheUtil.importUserStationery(ois,user);
										session.setAttribute(DesignStationery.SESSION_KEY,uct);
										session.removeAttribute(Template.SESSION_KEY);
										break;

									default: 

										// This Error is caught by the multi-catch below and
										// reported as a file error.
										throw new Error();
								}


								//------------------------------------------------------------------------------------
								// select imported template in explorer
								//------------------------------------------------------------------------------------
								ExplorerTreeViewState etvs = ExplorerTreeUtil.getTreeViewFromSession(session);

								TreeViewState.SelectedNode sn = etvs.getmSelectedNode();

								ExplorerTree et = (ExplorerTree)etvs.getmTree();

								String parentSeqNo;

								// Example: if a template node is selected, the new node becomes
								// its sibling; if a template container is selected, its child;
								// otherwise it goes under the user-templates anchor.
								if (etvs.getSelectedNodeType() == ExplorerTreeNodeType.USER_TEMPLATE_PARENT)
								{
									//------------------------------------------------------------------------------------
									// currently selected node is a container for templates
									//------------------------------------------------------------------------------------
									parentSeqNo = sn.getmNodeSeqNo();
								}
								else
								{
									if (etvs.getSelectedNodeType() == ExplorerTreeNodeType.USER_TEMPLATE)
									{
										//------------------------------------------------------------------------------------
										// currently selected node is a template, so its parent will be used as container for new template
										//------------------------------------------------------------------------------------
										parentSeqNo = et.getParentSeqNo(sn.getmNodeSeqNo());
									}
									else
									{
										//------------------------------------------------------------------------------------
										// no templates selected in the tree explorer
										//------------------------------------------------------------------------------------
										parentSeqNo = et.getTreeAnchorSeqNoByType(ExplorerTreeAnchorType.USER_TEMPLATES);
									}
								}

								// The node is created with content from the imported object and
								// becomes the tree's selection.
								etvs.selectNode(et.createNode(parentSeqNo,uct.createTreeViewNodeContent()));


								// The tree is saved with the new node's sequence number as the
								// selection.
								et.saveForUser(user,etvs.getmSelectedNode().getmNodeSeqNo());

								LUIMain.sLogger.logSessionActivity(session,uct,"New template imported");
							}
						}
					}
					else
					{
						ae.add("errors",new ActionError("templates/upload.err.invalidTemplateFile"));
					}
				}
				catch (ZipException ze1)
				{
					// zip file is corrupted (or empty)
					ae.add("errors",new ActionError("templates/upload.err.zipFileCorruptedOrInvalidError"));
				}
				catch (IOException | TreeViewTree.NodeNotFoundException | TreeViewNode.ChildInvalidInParentException | TreeViewNode.AddChildNotSupportedException | RuntimeException | Error e1 )
				{
					// error reading or importing the uploaded file
					LUIMain.sLogger.logAndNotify("Error reading uploaded template file: " + Util.getStackTrace(e1));

					// The catch also covers RuntimeException and Error, so any failure during
					// reading or import becomes a logged user error instead of propagating.
					ae.add("errors",new ActionError("templates/upload.err.fileError"));
				}
			}
			else
			{
				// file was missing or empty
				ae.add("errors",new ActionError("templates/upload.err.missingOrEmptyFile"));
			}

			// Collected errors are thrown here. The finally block still destroys the uploaded
			// file.
			if (!ae.empty())
			{
				throw new ActionUserInputException("templates/upload.err",ae);
			}

			return mapping.findForward("explorer");
		}
		finally
		{
			// Runs after both the return and the throw, so the uploaded temporary file is
			// destroyed on every path after the cancel check.
			if (formFile != null)
			{
				formFile.destroy();
			}
		}
	}
}
