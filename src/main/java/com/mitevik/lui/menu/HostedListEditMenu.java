/*
 * Builds the pulldown edit menu for a hosted list, segment folder or segment selected in the
 * explorer tree. The constructor adds anonymous MenuItem subclasses, separators and submenus in
 * display order. Each item's prepareForDisplay first runs the inherited preparation, then sets its
 * own mVisible from the selected node type, the current user's rights and the state fields of this
 * menu. The menu's own prepareForDisplay runs the shared hosted-object preparation and reads list
 * and container state under a read lock. It also splits the marked cut/copy node into a segment or
 * folder marker, and only then calls the inherited prepareForDisplay, so the item checks see
 * values refreshed on this pass.
 */
package com.mitevik.lui.menu;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.struts.PulldownMenuSeparator;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.actions2.SubscribersFilterViewData;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.it019.ListContainerCollaboration;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.hosted.model.it030.SubscribersListSegmentTreeNodeContent;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.ExplorerTreeNodeType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.res.LUIResources;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

public class HostedListEditMenu
	extends HostedObjectEditMenu
	{
	/**
	 * Returned by this menu's getID and passed as the last constructor argument of every item and
	 * separator added below, which ties them to this menu.
	 */
	public static final String ID = "LUIHostedListEditMenu";

	/**
	 * Ids returned by the items' getID overrides; the rename, cut, copy and clearMarker items
	 * return string literals instead.
	 */
	public static final String EDIT ="edit";  
	public static final String CONVERT_TO_STANDALONE ="convertToStandalone";  	
	public static final String EDIT_SEGMENT_CONDITION ="editSegmentCondition";    
	
	public static final String ADD_SUBSCRIBER_TO_LIST_IN_DATASET ="addSubscriberToListInDataset";  
	public static final String ADD_SUBSCRIBER_TO_LIST_ONE_STEP ="addSubscriberToListOneStep";  
	public static final String IMPORT = "import";

	public static final String PASTE_SEGMENT="pasteSegment";    
	public static final String PASTE_SEGMENT_FOLDER="pasteSegmentFolder";    

	public static final String TEAM_COLLABORATION = "team";  

	public final static String DELETE="delete";
	
	public final static String DELETE_SEGMENT="deleteSegment";
	public final static String DELETE_SEGMENT_FOLDER="deleteSegmentFolder";
	
	
	/**
	 * These three flags are refreshed under the container's read lock in prepareForDisplay, and
	 * only when a list, segment folder or segment is selected in the dataset area; otherwise they
	 * keep older values, but the menu is then hidden anyway.
	 */
	private boolean mNoConversion;
	private boolean mListComplete;
	private boolean mListContainerSupportsOneStepAdminAdd;

	/**
	 * Split out of mMarkedNodeSeqNo by node type on each display pass; at most one of the two is
	 * non-null, and they drive the paste and clear-marker items.
	 */
	private String mMarkedSegmentFolderNodeSeqNo;
	private String mMarkedSegmentNodeSeqNo;
	
	/**
	 * currentUser is captured by the anonymous items for right and scope checks, and bundle
	 * supplies the localized delete confirmation text.
	 */
	public HostedListEditMenu(
		final User currentUser
		, final String id
		, final LUIResources bundle
		)
		{
		super(null, null, id, true);

		addItem(
			new MenuItem(
				"menu.hostedList.edit"
				, null
				, PulldownMenuItemBase.URLType.PAGE
				, "showBusy()"
				, null
				, null
				, "svg:menu.editHostedList"
				, HostedListEditMenu.ID
				)
			{
			public synchronized String getID() 
				{
				return EDIT;
				}

			public synchronized void prepareForDisplay(
					final PageContext aPageContext) throws InternalServerException 
				{
				super.prepareForDisplay(aPageContext);

				// Shown only to data admins working on the explorer with a list node selected,
				// when the list is not blocked by a conversion and its columns are not defined by
				// import.
				mVisible =
					mUserIsDataAdmin
					&& mNoConversion
					&& mSelectedNodeType == ExplorerTreeNodeType.LIST
					&& mOnExplorer
					&& !mHostedList.ismDefineColumnsByImport();

				if(mVisible)
					{
					// The node sequence number goes into the query string, so node 42 gives
					// /explorerTreeView.do?action=prepare&mode=edit&node=42.
					mAction=
						"/explorerTreeView.do"
						+ "?action=prepare"
						+ "&mode=edit"
						+ "&node=" + mNodeSeqNo;
					mActionURL = null;
					}
				}
			});
		
		addItem(
			new MenuItem(
				"menu.hostedList.editSegmentCondition"
				, "editSubscribersListSegment"
				, PulldownMenuItemBase.URLType.FORWARD
				, null
				, null
				, null
				, "svg:menu.editSubscriberListSegment"
				, HostedListEditMenu.ID
				)
			{
			public synchronized String getID() 
				{
				return EDIT_SEGMENT_CONDITION;
				}

			public synchronized void prepareForDisplay(
					final PageContext aPageContext) throws InternalServerException 
				{
				super.prepareForDisplay(aPageContext);

				// Unlike most items here, this one checks the ADMIN_DATASETS user right directly
				// rather than mUserIsDataAdmin.
				mVisible = 
					currentUser.hasUserRight(UserRightType.ADMIN_DATASETS)
					&& mSelectedNodeType == ExplorerTreeNodeType.SEGMENT
					&& mOnExplorer;
				}

			public synchronized void menuItemClicked(
					final HttpSession aSession
					, final String aClientAction) 
				throws 
					InvalidUsageException
					, InternalServerException
					, ActionException
					, ZXObjectStoreException
					, ZXRemoteException 
				{
				super.menuItemClicked(aSession, aClientAction);

				// A hosted list in the session takes precedence; the ListContainer stored in the
				// session is used only when no list is stored there.
				HostedListBase hostedList = (HostedListBase)aSession.getAttribute(HostedListBase.SESSION_KEY);
				
				// The cast relies on the visibility rule above, which shows this item only for
				// SEGMENT nodes.
				long seqNoOfSegment = ((SubscribersListSegmentTreeNodeContent)mNodeContent).getSegmentSeqNo();

				SubscribersFilterViewData filterViewData;
				
				if(hostedList != null)
					{
					filterViewData = 
							new SubscribersFilterViewData(
								aSession
								, hostedList
			  					, SubscribersFilterCreateType.EDIT_SUBSCRIBERS_LIST_SEGMENT
			  					, seqNoOfSegment
								);  			  				

					}
				else
					{
					ListContainer listContainer = (ListContainer)aSession.getAttribute(ListContainer.SESSION_KEY);
					
					filterViewData = 
						new SubscribersFilterViewData(
							aSession
							, listContainer
		  					, SubscribersFilterCreateType.EDIT_SUBSCRIBERS_LIST_SEGMENT
		  					, seqNoOfSegment
							);  			  				
					}

				// The same filter view data object is stored under two session keys of the
				// edit-segment create type: once as the view data and once as the filter consumer.
				aSession.setAttribute(
					SubscribersFilterCreateType.EDIT_SUBSCRIBERS_LIST_SEGMENT.getFilterViewDataSessionKey()
					, filterViewData
					);

				aSession.setAttribute(
					SubscribersFilterCreateType.EDIT_SUBSCRIBERS_LIST_SEGMENT.mFilterConsumerSessionKey
					, filterViewData
					);
				}
		   	});

		addItem(
			new MenuItem(
				"menu.hostedList.rename"
				, ""
				, PulldownMenuItemBase.URLType.HREF
				, "prepareForRenameTreeNode(); return false"
				, null
				, null
				, "svg:menu.rename"
				, HostedListEditMenu.ID
				)
			{
			public synchronized String getID() 
				{
				return "rename";
				}

			public synchronized void prepareForDisplay(
					final PageContext aPageContext) throws InternalServerException 
				{
				super.prepareForDisplay(aPageContext);

				// A list node additionally needs columns not defined by import; segment folders
				// and segments need only admin rights, no conversion and rename permission.
				mVisible = 
					mUserIsDataAdmin
					&& mNoConversion			
					&& mRenameAllowed
					&& (
						(mSelectedNodeType == ExplorerTreeNodeType.LIST && !mHostedList.ismDefineColumnsByImport())
						|| mSelectedNodeType == ExplorerTreeNodeType.SEGMENT_FOLDER //rename segment folder
						|| mSelectedNodeType == ExplorerTreeNodeType.SEGMENT //rename segment
						);
				}
			});
		
		addItem(
			new PulldownMenuSeparator(HostedListEditMenu.ID));

		
		// This item and the next share a text key and icon, but
		// mListContainerSupportsOneStepAdminAdd is tested with opposite signs, so at most one of
		// them is shown: the one-step page or the e-mail input page.
		addItem(
			new MenuItem(
				"menu.hostedList.addSubscriber"
				, "/JSP/hosted/addSubscriberToListOneStep.jsp"
				, PulldownMenuItemBase.URLType.PAGE
				, "showBusy()"
				, null
				, null
				, "svg:menu.addSingleSubscriber"
				, HostedListEditMenu.ID
				)
			{
			public synchronized String getID() 
				{
				return ADD_SUBSCRIBER_TO_LIST_ONE_STEP;
				}

			public synchronized void prepareForDisplay(
					final PageContext aPageContext) throws InternalServerException 
				{
				super.prepareForDisplay(aPageContext);

				// The container null check comes first, so hasRight is never called on a null
				// container.
				mVisible =
					mListContainer != null
					&& mListContainer.hasRight(
						currentUser
						, ListContainerCollaboration.Right.ADD_REMOVE
						)
					&& mListContainerSupportsOneStepAdminAdd
					&& mListComplete
					&& mNoConversion			
					&& !mHostedList.ismDefineColumnsByImport()
					&& mSelectedNodeType == ExplorerTreeNodeType.LIST
					;
				}

			public synchronized void menuItemClicked(
					final HttpSession aSession
					, final String aClientAction) 
				throws 
					InvalidUsageException
					, InternalServerException
					, ActionException
					, ZXObjectStoreException
					, ZXRemoteException 
				{
				super.menuItemClicked(aSession, aClientAction);

				//clear session
		        aSession.removeAttribute("addContainerMemberForm");
				}
		   	});

		addItem(
			new MenuItem(
				"menu.hostedList.addSubscriber"
				, "/JSP/hosted/addSubscriberInputEMail.jsp"
				, PulldownMenuItemBase.URLType.PAGE
				, "showBusy()"
				, null
				, null
				, "svg:menu.addSingleSubscriber"
				, HostedListEditMenu.ID
				)
			{
			public synchronized String getID() 
				{
				return ADD_SUBSCRIBER_TO_LIST_IN_DATASET;
				}

			public synchronized void prepareForDisplay(
					final PageContext aPageContext) throws InternalServerException 
				{
				super.prepareForDisplay(aPageContext);

				mVisible =
					mListContainer != null
					&& mListContainer.hasRight(
						currentUser,
						ListContainerCollaboration.Right.ADD_REMOVE)
					&& !mListContainerSupportsOneStepAdminAdd
					&& mListComplete
					&& mNoConversion			
					&& !mHostedList.ismDefineColumnsByImport()
					&& mSelectedNodeType == ExplorerTreeNodeType.LIST
					;
				}
	   	});
	       
	    addItem(
	    	new MenuItem(
				"menu.hostedList.importSubscribers"
				, "hostedDataImporters"
				, PulldownMenuItemBase.URLType.FORWARD
				, null
				, null
				, null
				, "svg:menu.importSubscribers"
	    		, HostedListEditMenu.ID
	    		)
			{
			public synchronized String getID() 
				{
				return IMPORT;
				}
			
			public synchronized void prepareForDisplay(
					final PageContext aPageContext) throws InternalServerException 
				{
				super.prepareForDisplay(aPageContext);

				// Same conditions as the add-subscriber items, except that the one-step support
				// flag is not consulted.
				mVisible = mListContainer != null
					&& mListContainer.hasRight(
						currentUser
						, ListContainerCollaboration.Right.ADD_REMOVE
						)
					&& mListComplete
					&& mNoConversion			
					&& !mHostedList.ismDefineColumnsByImport()
					&& mSelectedNodeType == ExplorerTreeNodeType.LIST
					;
				}
	    	});

	    //sub menu anreichern
	    addItem(
	    	new SelectedSubscribersMenu(
	    		currentUser
	    		, HostedListEditMenu.ID
	    		, false
	    		, bundle
	    		)
	    	);
	    
	    addItem(
	    	new FilteredSubscribersMenu(
	    		currentUser
	    		, HostedListEditMenu.ID
	    		, false
	    		, bundle
	    		)
	    	);
	    
	    addItem(
	    	new AllSubscribersMenu(
	    		currentUser
	    		, HostedListEditMenu.ID
	    		, false
	    		, bundle
	    		)
	    	);
           
	    // Separators group the items visually: editing, adding and subscriber actions, statistics,
	    // website, collaboration, clipboard, and delete.
	    addItem(new PulldownMenuSeparator(HostedListEditMenu.ID));

	    //sub menu anreichern
	    addItem(new SubscriberStatisticsReportDownloadMenu(HostedListEditMenu.ID));
           
	    addItem(new PulldownMenuSeparator(HostedListEditMenu.ID));
	    
        addItem(new PublicHostedListWebsiteSubMenu(HostedListEditMenu.ID));

        addItem(
        	new MenuItem(
    			"menu.hostedList.teamCollaboration"
    			, "/hostedList/selectContainer.do?collaboration=true"
    			, PulldownMenuItemBase.URLType.PAGE
    			, "showBusy()"
    			, null
    			, null
    			, "svg:menu.teamCollaboration"
        		, HostedListEditMenu.ID
        		)
    		{
    		public synchronized String getID() 
    			{
    			return TEAM_COLLABORATION;
    			}
    		
    		public synchronized void prepareForDisplay(
    				final PageContext aPageContext) throws InternalServerException 
    			{
    			super.prepareForDisplay(aPageContext);

                // Requires a list node, a data admin, a group-scope user and a container in SINGLE
                // membership-area mode.
                mVisible = 
                	mSelectedNodeType == ExplorerTreeNodeType.LIST				
			    	&& mUserIsDataAdmin
			        && currentUser.isGroupScope()
				    && mListContainer.getMembershipAreaMode() == MembershipAreaMode.SINGLE
					;
    			}
        	});
       
	    addItem(new PulldownMenuSeparator(HostedListEditMenu.ID));
	    
	    addItem(
	    	new MenuItem(
    			"menu.hostedList.cut"
    	        , ""
    	        , PulldownMenuItemBase.URLType.HREF
    	        , "markSelectedNodeForCut(); return false;"
       			, null
    			, null
    			, "svg:menu.cut"
    	        , HostedListEditMenu.ID
    	        )
	    	{
	    	public synchronized String getID() 
	    		{
	    		return "cut";
	    		}

		    public synchronized void prepareForDisplay(
		    		final PageContext aPageContext
		    		) throws InternalServerException 
	    		{
	    		super.prepareForDisplay(aPageContext);

	    		// Using &= keeps whatever visibility the inherited preparation computed and
	    		// additionally requires cut to be allowed.
	    		mVisible &= mCutAllowed;
	    		}
	        });

	    addItem(
	    	new MenuItem(
    			"menu.hostedList.copy"
    	        , ""
    	        , PulldownMenuItemBase.URLType.HREF
    	        , "markSelectedNodeForCopy(); return false;"
       			, null
    			, null
    			, "svg:menu.copy"
    	        , HostedListEditMenu.ID
    	        )
	    	{
	    	public synchronized String getID() 
	    		{
	    		return "copy";
	    		}

		    public synchronized void prepareForDisplay(
		    		final PageContext aPageContext
		    		) throws InternalServerException 
	    		{
	    		super.prepareForDisplay(aPageContext);

	    		// Same pattern as cut: the inherited visibility must hold and copy must be
	    		// allowed.
	    		mVisible &= mCopyAllowed;
	    		}
	        });

	    addItem(
	    	new MenuItem(
    			"menu.hostedList.pasteSegment"
                , ""
                , PulldownMenuItemBase.URLType.HREF
    			, null
    			, null
    			, null
                , "svg:menu.paste"
                , getID()
                )
	    	{
	    	public synchronized String getID() 
	    		{
	    		return PASTE_SEGMENT;
	    		}
	    	
	    	public synchronized void prepareForDisplay(
	    			final PageContext aPageContext
	    			) throws InternalServerException 
	    		{
	    		super.prepareForDisplay(aPageContext);

	    		// Visible only when the marked node is a segment; for a marked node "17" the click
	    		// handler becomes pasteMarkedNodesHere("17"); return false.
	    		mVisible = mMarkedSegmentNodeSeqNo != null;
	    		if(mVisible)
	    			{
	    			mOnClick = "pasteMarkedNodesHere(\"" + mMarkedSegmentNodeSeqNo + "\"); return false";
	    			}
	    		}
	    	});

	    addItem(
	    	new MenuItem(
    			"menu.hostedList.pasteSegmentFolder"
                , ""
                , PulldownMenuItemBase.URLType.HREF
    			, null
    			, null
    			, null
                , "svg:menu.paste"
                , getID()
                )
	    	{
	    	public synchronized String getID() 
	    		{
	    		return PASTE_SEGMENT_FOLDER;
	    		}
	    	
	    	public synchronized void prepareForDisplay(
	    			final PageContext aPageContext
	    			) throws InternalServerException 
	    		{
	    		super.prepareForDisplay(aPageContext);

	    		// Counterpart of the segment paste item, driven by the segment folder marker
	    		// instead.
	    		mVisible = mMarkedSegmentFolderNodeSeqNo != null;
	    		if(mVisible)
	    			{
	    			mOnClick = "pasteMarkedNodesHere(\"" + mMarkedSegmentFolderNodeSeqNo + "\"); return false";
	    			}
	    		}
	    	});

	    addItem(
	    	new MenuItem(
    			"menu.hostedList.clearMarker"
    	        , ""
    	        , PulldownMenuItemBase.URLType.HREF
    	        , "clearCutCopyPasteState(); return false"
       			, null
    			, null
    			, "svg:menu.clearCutCopyState"
    	        , HostedListEditMenu.ID
    	        )
	    	{
	    	public synchronized String getID() 
	    		{
	    		return "clearMarker";
	    		}

		    public synchronized void prepareForDisplay(
		    		final PageContext aPageContext
		    		) throws InternalServerException 
	    		{
	    		super.prepareForDisplay(aPageContext);

	    		// Visible when either marker is set, which means a segment or segment folder has
	    		// been marked for cut or copy.
	    		mVisible = 
	    				mMarkedSegmentNodeSeqNo != null
	    			||	mMarkedSegmentFolderNodeSeqNo != null
	    			;
	    		}
	        });

	    addItem(new PulldownMenuSeparator(HostedListEditMenu.ID));
	    

		addItem(
			new MenuItem(
				"menu.hostedList.delete"
				, null
				, PulldownMenuItemBase.URLType.PAGE
				, null
				, null
				, null
				, null
				, HostedListEditMenu.ID)
			{
			public synchronized String getID() 
				{
				return DELETE;
				}

			public synchronized void prepareForDisplay(
					final PageContext aPageContext) throws InternalServerException 
				{
				super.prepareForDisplay(aPageContext);

				// Every branch below sets the text key, icon, click handler and action, so
				// switching between restore and delete on later passes leaves no stale values.
				mVisible = mUserIsDataAdmin
					&& mSelectedNodeType == ExplorerTreeNodeType.LIST;
				
				if(mVisible)
					{
					// A listserv list that can still be reverted turns this item into a restore
					// entry, whose action carries the list's sequence number for the undo.
					if(
						mHostedList instanceof HostedListservList
						&&
						((HostedListservList)mHostedList).isRevertToOriginalImportedClassicListservListPossible()
						)
						{
						mTextKey = "menu.hostedList.restoreClassicLISTSERVList";

						mAction = 
							"/listConversion_prepareForUndo.action"
							+ "?seqNoOfListForUndo=" + mHostedList.getmSeqNo();  			  			

						mIconURL = "svg:menu.restoreClassicLISTSERVList";
						mOnClick = null;
						}
					else
						{
						mTextKey = "menu.hostedList.delete";

			            // The confirmation text comes from the bundle and is encoded for a
			            // JavaScript string; showBusyIf receives the confirm result, so the busy
			            // indicator depends on the user confirming.
			            mOnClick = "return showBusyIf(confirm('" 
			            	+ Util.encodeStringForJavaScript(
			            		bundle.getString(
			            			"menu.hostedList.query.delete"))
		            		+ "'))";

			            mIconURL = "svg:menu.deleteHostedList";
			            
			  			// In SINGLE membership-area mode the whole container is deleted; otherwise
			  			// the delete goes through the explorer tree view action.
			  			if(
			  				mHostedList != null 
			  				&& mHostedList.getListContainer().getMembershipAreaMode() == MembershipAreaMode.SINGLE
			  				)
			  			    {
			  				mAction = "/hostedList/deleteContainer.do";
			  			    }
			  			else
				  		    {
				  			mAction = "/explorerTreeView.do?action=delete";
				  		    }					
						}
					mActionURL = null; 
					}
				}
		   	});

	    addItem(
				new MenuItem(
					"menu.hostedList.deleteSegment"
					, ""
					, PulldownMenuItemBase.URLType.HREF
					, "queryDeleteSegment(); return false"
					, null
					, null
					, "svg:menu.deleteHostedList"
					, HostedListEditMenu.ID
					)
		    	{
		    	public synchronized String getID()
		    		{
		    		return DELETE_SEGMENT;
		    		}

				public synchronized void prepareForDisplay(
						final PageContext aPageContext
						) throws InternalServerException
		    		{
		    		super.prepareForDisplay(aPageContext);

		    		// Segment deletion is only for data admins; any confirmation is left to the
		    		// client script named in the click handler.
		    		mVisible =
		    			(
		    				mSelectedNodeType == ExplorerTreeNodeType.SEGMENT
		        		)
		        		 && mUserIsDataAdmin;
		    		}
		    	});

	    addItem(
				new MenuItem(
					"menu.hostedList.deleteSegmentFolder"
					, ""
					, PulldownMenuItemBase.URLType.HREF
					, "queryDeleteSegmentFolder(); return false"
					, null
					, null
					, "svg:menu.deleteHostedList"
					, HostedListEditMenu.ID
					)
		    	{
		    	public synchronized String getID()
		    		{
		    		return DELETE_SEGMENT_FOLDER;
		    		}

				public synchronized void prepareForDisplay(
						final PageContext aPageContext
						) throws InternalServerException
		    		{
		    		super.prepareForDisplay(aPageContext);

		    		// Same rule as segment deletion, applied to segment folder nodes.
		    		mVisible =
		    			(
		    				mSelectedNodeType == ExplorerTreeNodeType.SEGMENT_FOLDER
		        		)
		        		 && mUserIsDataAdmin;
		    		}
		    	});
		}

	public synchronized String getID() 
		{
		return ID;
		}

	public synchronized void prepareForDisplay(
			final PageContext aPageContext) 
		throws InternalServerException 
		{
	 	// The shared hosted-object preparation is expected to set mVisible, the selected node
	 	// type, the list, the container and the cut/copy/paste state read below.
	 	prepareHostedObjectEditMenuForDisplay(aPageContext);

	 	if(mVisible)
	 		{
	 		ApplicationArea applicationArea = ApplicationArea.get(aPageContext.getSession());
	 		
		 	// The menu applies only to lists, segment folders and segments in the dataset area
		 	// with both container and list known; in any other case it is hidden and returns
		 	// before the inherited prepareForDisplay runs.
		 	if( 
					(
							mSelectedNodeType == ExplorerTreeNodeType.LIST
						|| 	mSelectedNodeType == ExplorerTreeNodeType.SEGMENT_FOLDER
						|| 	mSelectedNodeType == ExplorerTreeNodeType.SEGMENT
					)
					&&
					applicationArea == ApplicationArea.DATASET
					&&
					mListContainer != null
					&&
					mHostedList != null
				) 
		 		{
	 			// The read lock on the container makes the three flags come from one consistent
	 			// state, and try-with-resources releases it even if one of the calls throws.
	 			try(Sync.Lock lock = Sync.getReadLock(mListContainer)){
	 			    mListContainerSupportsOneStepAdminAdd = mListContainer.isOneStepAdminAddSupported();
	 				mListComplete = mHostedList.isCompletelyDefined();
	 				mNoConversion = !mHostedList.noAccessBecauseOfConversion();
	 			}
		 		}
		 	else
	 			{
		 		mVisible = false;
		 				
		 		return;
	 			}
		 	
		 	// Both markers are cleared on every pass, so a mark from an earlier request cannot
		 	// keep a paste item visible.
		 	mMarkedSegmentNodeSeqNo = null;
		 	mMarkedSegmentFolderNodeSeqNo = null;
		 	if(mPasteAllowed) {
		 		// The marked node's type decides which marker is set; any other type leaves both
		 		// null, which hides both paste items and the clear-marker item.
		 		ExplorerTreeNodeType typeOfNode = mExplorerTreeViewState.getTypeOfNode(mMarkedNodeSeqNo);
		 		if(typeOfNode == ExplorerTreeNodeType.SEGMENT) {
		 			mMarkedSegmentNodeSeqNo = mMarkedNodeSeqNo;
		 		}else if(typeOfNode == ExplorerTreeNodeType.SEGMENT_FOLDER) {
		 			mMarkedSegmentFolderNodeSeqNo = mMarkedNodeSeqNo;
		 		}
		 	}
	 		// Called last, after the flags and markers that the item visibility checks read have
	 		// been set.
	 		super.prepareForDisplay(aPageContext);
	 		}
		}
	}
