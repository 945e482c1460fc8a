package com.mitevik.lui.action;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.EditDropInBaseForm;
import com.mitevik.lui.form.EditDropInDBForm;
import com.mitevik.lui.form.EditDropInFileForm;
import com.mitevik.lui.form.EditDropInTextForm;
import com.mitevik.lui.form.EditDropInURLForm;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.model.DatabaseConnectionSettingsCache;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.ExplorerTreeAnchorType;
import com.mitevik.lui.model.ExplorerTreeNodeType;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.it019.DatabaseConnectionValuesJDBC;
import com.mitevik.lui.model.it019.DatabaseSourceJDBC;
import com.mitevik.lui.model.it019.DatabaseSourceLDAP;
import com.mitevik.lui.model.it019.DropInElementBase;
import com.mitevik.lui.model.it019.DropInElementDB;
import com.mitevik.lui.model.it019.DropInElementFile;
import com.mitevik.lui.model.it019.DropInElementText;
import com.mitevik.lui.model.it019.DropInElementURL;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.sysdropin.SysDropInMyContactData;
import com.mitevik.lui.model.v06.DropInFolderTree;
import com.mitevik.lui.model.v06.DropInTreeNodeContent;

import java.io.IOException;
import java.lang.reflect.Constructor;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Edits a drop-in: one request performs one operation, selected by which request parameter is
 * present.
 */
public class EditDropInAction
	extends ExceptionAwareAction {
	
	/**
	 * The button name for a form
	 */
	public static final String OK_BUTTON = "OK";
	
	/**
	 * The HTTP request parameter passed to this Action to switch between different
	 * forms for different drop-in types
	 */
	public static final String SWITCH_TYPE_PARAM = "switch";
	
	/**
	 * The HTTP request parameter passed to this Action to toggle advanced options
	 */
	public static final String TOGGLE_ADVANCED_PARAM = "toggleAdvanced";
    
    /**
     * The HTTP request parameter passed to this action to indicate that the html should be
     * just previewed without storing any changes
     */
    public static final String PREVIEW_PARAM = "preview";

    /**
     * The HTTP request parameter passed to this action to indicate that the html preview should be
     * opened after processing the request
     */
    public static final String OPEN_PREVIEW_PARAM = "openprev";
	
	/**
	 * The HTTP request parameter passed to this Action to switch database connection
	 * (for Database drop-ins)
	 */
	public static final String SELECT_DATABASE_CONNECTION_PARAM = "selectConnection";
	
	/**
	 * Constructor parameter types used to construct drop-in form type specified by request
	 */
	private static final Class<?>[] FORM_CTOR_TYPES = new Class<?>[] {
		String.class,
		String.class,
		boolean.class, 
		String.class,
		String.class
	};
	
	/**
	 * Only users with the drop-in right get past the first check. The parameters are tested in a
	 * fixed order, so when several are present the earlier one wins; with none of them the user
	 * goes back to the explorer.
	 */
	public ActionForward performAction(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse servletResponse)
		throws IOException, ServletException, ActionException, ActionUserInputException, InternalServerException, InvalidUsageException {
		
		User user = (User)request.getSession().getAttribute(User.SESSION_KEY);
		if(!user.hasUserRight(UserRightType.DROP_INS)) {
            throw new ActionException("dropIns/editDropIn.err",
            	new ActionError("dropIns/editDropIn.err.insufficientRights"), mapping.findForward("home"));
		}
		
		if (request.getParameter(OK_BUTTON) != null) {
			return handleSubmit(mapping, form, request, user);
		}
		if (request.getParameter(SWITCH_TYPE_PARAM) != null){
			return handleSwitchType(mapping, form, request);
		}
		if (request.getParameter(TOGGLE_ADVANCED_PARAM) != null) {
			return handleToggleAdvanced(mapping, form);
		}
        if (request.getParameter(PREVIEW_PARAM) != null) {
			// Preview stores nothing. It redirects back to the input page with openprev=true and a
			// format of "html" or "plain", taken from the form's contains-HTML flag.
			return new ActionForward(
                mapping.getInput() + "?" + OPEN_PREVIEW_PARAM + "=true&format=" +
                (((EditDropInBaseForm) form).ismContainsHTML() ? "html" : "plain"), true);
        }

		String selectConnParam = request.getParameter(SELECT_DATABASE_CONNECTION_PARAM);
		if (selectConnParam != null) {
			try {
				// A connection deleted meanwhile sends the user home with an error instead of
				// returning to the form.
				return handleSelectConnection(mapping, form, user, selectConnParam);
			} catch (DatabaseConnectionSettingsCache.ConnectionDeletedException e) {
	            throw new ActionException("dropIns/editDropIn.err",
            		new ActionError("recipients.err.recipientsDatabaseConnectionDeleted"),
            		mapping.findForward("home"));
			}
		}

		return mapping.findForward("explorer");
	}
	
	/**
	 * Handles form submit (the OK button). Changes and saves the model, then returns to explorer.
	 * 
	 * @param pMapping the ActionMapping
	 * @param pForm the ActionForm
	 * @param pRequest the HTTP request 
	 * @param pUser the current user 
	 * 
	 * @return the action forward to navigate next in struts
	 * 
	 * @throws ActionUserInputException if form posted some invalid user input
	 * @throws InternalServerException if some unexpected result occured
	 * @throws InvalidUsageException on developer error
	 */
	private ActionForward handleSubmit(ActionMapping pMapping,
									   ActionForm pForm,
									   HttpServletRequest pRequest,
									   User pUser)
		throws ActionUserInputException, InternalServerException, InvalidUsageException {

		HttpSession session = pRequest.getSession();
		// A null session model means a new drop-in; otherwise the session model is the one being
		// edited.
		DropInElementBase model = (DropInElementBase)session.getAttribute(DropInElementBase.SESSION_KEY);
		boolean isNewEntry = false;
		DropInElementCache cache = LUIMain.getDropInCache();
		// The gatekeeper and the multi-drop-in lock stay held from the name checks through storing
		// the model and tree, so the checks and the write happen together.
		try (
			Gatekeeper o_o = LUIMain.GATEKEEPER.enter();
			Sync.Lock globalCacheWriteLock = Sync.getLock(DropInElementCache.MULTI_DROP_IN_LOCK, pUser);
		) {
			EditDropInBaseForm form = (EditDropInBaseForm)pForm;
			String dropInName = form.getmName();

            if (model == null) {
                // We have a new drop-in

				if(SysDropInMyContactData.isReservedName(dropInName)) {
					// The reserved-name check runs before the duplicate check. Both errors add a
					// marker under "mName" so the page highlights the name field.
					ActionErrors errors = new ActionErrors();
					errors.add("errors", new ActionError("dropIns/editDropIn.err.nameIsReserved"));
					errors.add("mName", new ActionError("dropIns/textDropIn.err.fieldMarker"));
					throw new ActionUserInputException("dropIns/editDropIn.err", errors);				
                }
                // check for duplicate name
                if(cache.existsEntryWithCompareAttribute(pUser, dropInName)) {
					ActionErrors errors = new ActionErrors();
					errors.add("errors", new ActionError("dropIns/editDropIn.err.nameIsNotUnique"));
					errors.add("mName", new ActionError("dropIns/textDropIn.err.fieldMarker"));
					throw new ActionUserInputException("dropIns/editDropIn.err", errors);				
                }
                else {                    
					isNewEntry = true;
					// construct a new model of a type according to the type specified in the form
					if (form instanceof EditDropInTextForm) {
						// The form class decides the model type; any form that is not text, file
						// or URL gets a DB model.
						model = new DropInElementText(null, null);
					} else if (form instanceof EditDropInFileForm) {
						model = new DropInElementFile(null, null);
					} else if (form instanceof EditDropInURLForm) {
						model = new DropInElementURL(null, null);
					} else {
						model = new DropInElementDB(null, null);
					}
					// The new model's modification timestamp is copied into the form before the
					// bean-to-model step below.
					form.setmModificationTimestamp(model.getmModificationTimestamp());
                }
            } else {
                // We're updating a drop-in, make sure it is still present in the cache
                if (cache.getEntry(pUser, model.getmSeqNo()) == null) {
                    // The edited drop-in is no longer in the cache, so the edit is refused rather
                    // than recreating it.
                    throw new ActionUserInputException("dropIns/editDropIn.err",
							new ActionError("dropIns/editDropIn.err.externallyDeleted"));
                }
                else {
					if(SysDropInMyContactData.isReservedName(dropInName)) {
						ActionErrors errors = new ActionErrors();
						errors.add("errors", new ActionError("dropIns/editDropIn.err.nameIsReserved"));
						errors.add("mName", new ActionError("dropIns/textDropIn.err.fieldMarker"));
						throw new ActionUserInputException("dropIns/editDropIn.err", errors);				
                	}

					// check for duplicate name
                    if (cache.existsEntryWithCompareAttribute(pUser, dropInName, model)) {
						ActionErrors errors = new ActionErrors();
						errors.add("errors", new ActionError("dropIns/editDropIn.err.nameIsNotUnique"));
						errors.add("mName", new ActionError("dropIns/textDropIn.err.fieldMarker"));
						throw new ActionUserInputException("dropIns/editDropIn.err", errors);				
                    }
                }
            }
            ((EditDropInBaseForm)pForm).doBeforeBeanToModel();
			if (isNewEntry) {
				// For a new entry, the model created above is filled and cached. Its return value
				// is not used here, unlike the update path.
				model.beanToModel(form, pUser);
				cache.addEntryToCache(model, pUser);
				DropInTreeNodeContent newNodeContent = new DropInTreeNodeContent(model);

                // get selectedNode and tree from explorerTreeView
                ExplorerTreeViewState treeView = ExplorerTreeUtil.getTreeViewFromSession(session);
                TreeViewState.SelectedNode selectedNode = treeView.getmSelectedNode();
                ExplorerTree tree = (ExplorerTree)treeView.getmTree();
                String parentSeqNo;
                
                // determine parent node
                if(treeView.getSelectedNodeType() == ExplorerTreeNodeType.DROP_IN_PARENT) {
                    // A new drop-in goes into the selected node when that is a drop-in folder,
                    // otherwise under the drop-ins anchor.
                    parentSeqNo = selectedNode.getmNodeSeqNo();
                } else {                    
				    parentSeqNo = tree.getTreeAnchorSeqNoByType(ExplorerTreeAnchorType.DROP_INS);
                }
                
                // create the new node and select it
                treeView.selectNode(tree.createNode(parentSeqNo, newNodeContent));
                // Saves the tree with the new node selected.
                tree.saveForUser(pUser, treeView.getmSelectedNode().getmNodeSeqNo());

				// With the model in the session, a later OK submit takes the update path instead
				// of adding a second entry.
				session.setAttribute(DropInElementBase.SESSION_KEY, model);
			} else {
				DropInFolderTree tree = (DropInFolderTree) ScopeSharedTreeType.DROP_INS.get(pUser);
                // The node is looked up by the current model's content before beanToModel produces
                // its replacement.
                String nodeSeqNo = tree.getNodeSeqNoByContent(new DropInTreeNodeContent(model));
				DropInElementBase newModel = model.beanToModel(form, pUser);
                try {
					// The session gets the new model first; the tree node's content is then
					// updated to the same model.
					session.setAttribute(DropInElementBase.SESSION_KEY, newModel);
                    ((DropInTreeNodeContent)tree.getNodeContent(nodeSeqNo)).update(newModel);

					tree.getTreeType().saveForUser(pUser, tree);

					// resort nodes, since name change may have altered order
					tree.setMustResortNodeAndSiblings(nodeSeqNo);
                } catch (TreeViewTree.NodeNotFoundException err) {
                    // The node sequence number was just found in this tree, so it is expected to
                    // be found again.
                    throw new Error("Not supposed to happen", err);
                }
			}

            return pMapping.findForward("explorer");
        } catch (ActionFormModelBase.ModelExternallyModifiedException e) {
            // The exception's message key is shown to the user as an input error.
            throw new ActionUserInputException("dropIns/editDropIn.err", new ActionError(e.getMessageKey()));
        } catch (TreeViewTree.NodeNotFoundException
        		| TreeViewNode.AddChildNotSupportedException
				| TreeViewNode.ChildInvalidInParentException
				e) {
			// The explorer tree is in an invalid state
			throw new Error("Error editing drop-in", e);
		}
	}
	
	
	/**
	 * Switches form type and navigates to the corresponding form page.
	 * <p>
	 * If the type selected on the page differs from the class of the current form,
	 * a form of the selected class is created from the current values and stored
	 * in the session in place of the current form.
	 * </p>
	 *
	 * @param pMapping the ActionMapping
	 * @param pForm the ActionForm
	 * @param pRequest the HTTP request
	 * 
	 * @return the action forward to navigate next in struts
	 * 
	 * @throws InternalServerException on unexpected errors
	 */
	private ActionForward handleSwitchType(ActionMapping pMapping,
										   ActionForm pForm,
										   HttpServletRequest pRequest)
		throws InternalServerException {
		try {
			EditDropInBaseForm form = (EditDropInBaseForm)pForm;
			// fully qualified class name of the form selected on the page
			String newType = form.getmType_Page();
			
			// The form is replaced only when the page selected a different class; otherwise the
			// current form is forwarded unchanged.
			if (!newType.equals(form.getClass().getName())) {
				// Replace the form bean stored in the session under its form name
				HttpSession session = pRequest.getSession();
				// The old form is removed under its own name and the new one is stored under the
				// new form's name, which may differ.
				session.removeAttribute(form.getFormName());
				// The class is loaded without initializing it, and asSubclass rejects any name
				// that is not an EditDropInBaseForm subclass.
				Class<? extends EditDropInBaseForm> cls = Class.forName(newType, false, getClass().getClassLoader())
						.asSubclass(EditDropInBaseForm.class);

				// take care to pass any current values in form, since it may contain
				// changes made by the user. Only known, basic types should be passed
				Constructor<?> ctor = cls.getDeclaredConstructor(FORM_CTOR_TYPES);
				// The arguments must match FORM_CTOR_TYPES in order: name, description,
				// contains-HTML, opening tag, closing tag. Every form class offered on the page
				// needs this constructor.
				form = (EditDropInBaseForm)ctor.newInstance(
						form.getmName(),
						form.getmDescription(),
						form.ismContainsHTML(),
						form.getmOpeningTag(),
						form.getmClosingTag()
						);
				session.setAttribute(form.getFormName(), form);
			}
			return pMapping.findForward(form.getForward());
		}
		catch (Exception e) {
			// Any failure here, such as an unknown class, a missing constructor or a cast error,
			// becomes an InternalServerException.
			throw new InternalServerException("Error when trying to switch drop-in type", e);
		}
	}
	
	
	/**
	 * Toggles advanced flag in the form to hide or show advanced options.
	 *
	 * @param pMapping the ActionMapping
	 * @param pForm the ActionForm
	 * 
	 * @return the action forward to navigate next in struts
	 * 
	 * @throws InternalServerException on unexpected errors
	 */
	private ActionForward handleToggleAdvanced(ActionMapping pMapping,
										   ActionForm pForm)
		throws InternalServerException {
		try {
			EditDropInBaseForm form = (EditDropInBaseForm)pForm;
			// Only flips the flag; the same form page is shown again.
			form.setAdvancedOptionsEnabled_Page(!form.isAdvancedOptionsEnabled_Page());
			return pMapping.findForward(form.getForward());
		}
		catch (Exception e) {
			throw new InternalServerException("Error when trying to switch drop-in type", e);
		}
	}
	
	
	/**
	 * Selects a database connection for the DB drop-in form.
	 * <p>
	 * The database source of the form is set to JDBC or LDAP style, matching
	 * the type of the selected connection.
	 * </p>
	 *
	 * @param pMapping the ActionMapping
	 * @param pForm the ActionForm
	 * @param pUser the current user
	 * @param pConnectionSeqNo the sequence number of the connection to select
	 * 
	 * @return the action forward to navigate next in struts
	 * 
	 * @throws InternalServerException on unexpected errors
	 * @throws DatabaseConnectionSettingsCache.ConnectionDeletedException if the connection no longer exists
	 */	
	private ActionForward handleSelectConnection(ActionMapping pMapping,
												 ActionForm pForm,
												 @NotNull User pUser,
												 @NotNull String pConnectionSeqNo)
			throws InternalServerException, DatabaseConnectionSettingsCache.ConnectionDeletedException {
		EditDropInDBForm form = (EditDropInDBForm)pForm;
		// The sequence number is stored on the form before the lookup, so it is set even if the
		// lookup throws ConnectionDeletedException.
		form.setDatabaseConnectionSeqNo(pConnectionSeqNo);

		DatabaseConnectionSettingsCache cache = LUIMain.getDatabaseConnectionSettingsCache();
		Object values = cache.getVerifiedConnectionValues(pUser, pConnectionSeqNo);
		// Any connection values that are not JDBC are treated as LDAP. An existing source of the
		// matching type is kept, together with its settings.
		if (values instanceof DatabaseConnectionValuesJDBC) {
			if (!(form.getmDatabaseSource() instanceof DatabaseSourceJDBC)) {
				form.setmDatabaseSource(new DatabaseSourceJDBC());
			}
		} else {
			if (!(form.getmDatabaseSource() instanceof DatabaseSourceLDAP)) {
				form.setmDatabaseSource(new DatabaseSourceLDAP());
			}
		}
		form.getmDatabaseSource().setDatabaseConnectionSeqNo(pConnectionSeqNo);
		// Redirects back to the form page.
		return new ActionForward(pMapping.getInput(), true);
	}

}
