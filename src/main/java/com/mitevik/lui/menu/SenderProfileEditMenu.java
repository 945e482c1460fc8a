/*
 * Builds the edit menu for a sender profile that is selected in the explorer tree. It is shown to
 * non-admin users with the PROFILES right while the session's application area is SENDER_PROFILE.
 * prepareForDisplay gathers the selected node, the user's scope and the session's current profile
 * into fields, then lets the base class prepare the items, whose overrides use those fields to set
 * visibility and build their actions. Edit, rename, cut and copy depend on the page context
 * marking the explorer page; delete keeps the base visibility and targets the selected node's
 * sequence number.
 */
package com.mitevik.lui.menu;

import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.struts.PulldownMenuSeparator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.it019.SenderProfile;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.v06.SenderProfileTreeNodeContent;
import com.mitevik.lui.res.LUIResources;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

/**
 * Represents the sender profile edit menu ({@link #ID}).
 * Handled actions:
 * <ul>
 * <li>{@link #EDIT}: opens the current sender profile for editing.</li>
 * <li>{@link #RENAME}: calls the Javascript function
 *     prepareForRenameTreeNode().</li>
 * <li>{@link #CUT}: calls the Javascript function markSelectedNodeForCut().</li>
 * <li>{@link #COPY}: calls the Javascript function markSelectedNodeForCopy().</li>
 * <li>{@link #DELETE}: asks for confirmation and deletes the selected tree
 *     node.</li>
 * </ul>
 */
public class SenderProfileEditMenu extends PulldownMenu {
  public static final String ID = "LUISenderProfileEditMenu";
  
  public static final String EDIT = "edit";
  public static final String RENAME = "rename";
  public static final String CUT = "cut";
  public static final String COPY = "copy";
  public static final String DELETE = "delete";

  /**
   * Request snapshot written by prepareForDisplay only when the menu is visible and read by the
   * item overrides; when the menu is hidden it keeps values from an earlier call.
   */
  private String mNodeSeqNo;
  private String mScopeID;
  private String mProfileSeqNo;
  private boolean mOnExplorer;
  private boolean mCutAllowed;
  private boolean mCopyAllowed;
  
  /**
   * pResources is used only to resolve the delete confirmation text, once, at construction time.
   */
  public SenderProfileEditMenu(String pHeaderLabel, LUIResources pResources) {
  	super(null, null, pHeaderLabel, true);

  	addItem(new MenuItem("menu.senderProfile.edit", null, PulldownMenuItemBase.URLType.PAGE,
  			"showBusy()", null, null, "svg:menu.editSenderProfile", SenderProfileEditMenu.ID) {

  		@Override
  		public synchronized String getID() {
  			return EDIT;
  		}
  		
  		@Override
  		public synchronized void prepareForDisplay(PageContext pPageContext)
      		throws InternalServerException {
  			super.prepareForDisplay(pPageContext);

  			// Assigns rather than ANDs: the edit item's visibility depends only on whether this is
  			// the explorer page, replacing what the base preparation set.
  			mVisible = mOnExplorer;
  			if (mVisible) {
  				// The item navigates to the profile-selection action for the session's current
  				// profile and the user's scope.
  				mAction = getSelectForEditAction(mProfileSeqNo, mScopeID);
  				mActionURL = null;
  			}
  		}
  	});
  	
  	addItem(new MenuItem("menu.senderProfile.rename", "", PulldownMenuItemBase.URLType.HREF,
  			"prepareForRenameTreeNode(); return false", null, null, "svg:menu.rename",
  			ID) {

  		@Override
  		public synchronized String getID() {
  			return RENAME;
  		}
  		
  		@Override
  		public synchronized void prepareForDisplay(PageContext pPageContext)
      		throws InternalServerException {
  			super.prepareForDisplay(pPageContext);
  			
  			// Like edit, rename is offered only on the explorer page, regardless of the base
  			// visibility.
  			mVisible = mOnExplorer;
  		}
  	});
  	
  	addItem(new PulldownMenuSeparator(ID));
  	addItem(new MenuItem("menu.senderProfile.cut", "", PulldownMenuItemBase.URLType.HREF,
				"markSelectedNodeForCut(); return false;", null, null, "svg:menu.cut", ID) {

				@Override
				public synchronized String getID() {
					return CUT;
				}

				@Override
				public synchronized void prepareForDisplay(PageContext pageContext)
				    throws InternalServerException {
					super.prepareForDisplay(pageContext);
					
					// mCutAllowed already includes the explorer-page check, so cut never shows
					// elsewhere.
					mVisible = mVisible && mCutAllowed;
				}
  		});

  	addItem(new MenuItem("menu.senderProfile.copy", "", PulldownMenuItemBase.URLType.HREF,
				"markSelectedNodeForCopy(); return false;", null, null, "svg:menu.copy", ID) {

				@Override
				public synchronized String getID() {
					return COPY;
				}

				@Override
				public synchronized void prepareForDisplay(PageContext pageContext)
				    throws InternalServerException {
					super.prepareForDisplay(pageContext);

					mVisible = mVisible && mCopyAllowed;
				}
  		});

  	addItem(new PulldownMenuSeparator(ID));
  	addItem(new MenuItem("menu.senderProfile.delete", null, PulldownMenuItemBase.URLType.PAGE,
  			"return showBusyIf(confirm('"
  					+ Util.encodeStringForJavaScript(pResources.getString("menu.senderProfile.query.delete"))
  					+ "'))", null, null, "svg:menu.deleteSenderProfile", ID) {

  		@Override
  		public synchronized String getID() {
  			return DELETE;
  		}
  		
  		@Override
  		public synchronized void prepareForDisplay(PageContext pPageContext)
      		throws InternalServerException {
  			super.prepareForDisplay(pPageContext);

  			if (mVisible) {
	  			// E.g. a selected node "7" gives /explorerTreeView.do?action=delete&node=7; the
	  			// sequence number is appended without encoding.
	  			mAction = "/explorerTreeView.do?action=delete&node=" + mNodeSeqNo;
	  			mActionURL = null;
  			}
  		}
  	});
  }

	@Override
	public String getID() {
		return ID;
	}
	
	@Override
	public synchronized void prepareForDisplay(PageContext pageContext)
	    throws InternalServerException {
		try {
			HttpSession session = pageContext.getSession();
			
			User user = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
	    SenderProfile sp =
	      (SenderProfile) LUIMain.getFromSessionSafely(session, SenderProfile.SESSION_KEY);
	    ExplorerTreeViewState tvs = ExplorerTreeUtil.getTreeViewFromSession(session);
	    TreeViewState.SelectedNode sn = tvs.getmSelectedNode();
	    
	    // sn is checked for null before its content is tested, so a tree without a selection just
	    // hides the menu.
	    mVisible = !user.isAdmin()
	    		&& ApplicationArea.get(session) == ApplicationArea.SENDER_PROFILE
	    		&& sn != null && sn.getmNodeContent() instanceof SenderProfileTreeNodeContent
	    		&& user.hasUserRight(UserRightType.PROFILES);
	    if (mVisible) {
		    mNodeSeqNo = sn.getmNodeSeqNo();
		    mScopeID = user.getScopeID();
		    mProfileSeqNo = sp.getmSeqNo();
		    // The explorer flag is a marker attribute: any non-null value under the GoToMenu key
		    // counts.
		    mOnExplorer = pageContext.getAttribute(GoToMenu.ON_EXPLORER_PAGE_CONTEXT_KEY) != null;
		    // Cut and copy need both the explorer page and the tree's permission for the
		    // respective marker type.
		    mCutAllowed = mOnExplorer 
		    		&& tvs.isSelectedNodeAllowedForMarkerType(TreeViewState.MarkerType.MOVE);
		    mCopyAllowed = mOnExplorer
		    		&& tvs.isSelectedNodeAllowedForMarkerType(TreeViewState.MarkerType.COPY);
	    }
		}
		catch (InvalidUsageException ex) {
			// An InvalidUsageException from the session lookups hides the menu instead of failing
			// the page.
			mVisible = false;
		}

		if (mVisible) {
      super.prepareForDisplay(pageContext);
    }
	}

	/**
	 * Builds the profile-selection action path: the sequence number is appended as is and the
	 * scope is URL-encoded, e.g. profile "42" gives /selectProfile.do?no=42&owner= followed by the
	 * encoded scope.
	 */
	public static String getSelectForEditAction(String pProfileSeqNo, String pScopeID) {
		return "/selectProfile.do?no=" + pProfileSeqNo + "&owner="
				+ Util.encodeURLString(pScopeID);
	}
}
