/*
 * Builds the pulldown menu for a dataset node in the explorer tree and decides, on each display,
 * which of its items appear. The constructor registers the items in display order, most as
 * anonymous MenuItem subclasses whose prepareForDisplay sets mVisible, and sometimes the text key
 * or click script, from fields of this menu and its base class. The menu's own prepareForDisplay
 * runs the hosted-object preparation and hides the whole menu on any failed check. Otherwise it
 * fills the container flags, list count and marked paste target before handing over to the base
 * preparation. assembleListNames supplies the list summary used in the delete confirmation.
 */
package com.mitevik.lui.menu;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.struts.PulldownMenuSeparator;
import com.mitevik.lib.util.DevelopmentUtilLib;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.it019.ListContainerCollaboration;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.ExplorerTreeNodeType;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.res.LUIResources;

import java.util.Iterator;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

/**
 * The string constants give the menu ID and the IDs returned by most items' getID; rename, cut,
 * copy and clearMarker return literal IDs instead.
 */
public class DatasetEditMenu extends HostedObjectEditMenu
{
	////////////////
	// Constants. //
	////////////////

	public static final String			ID							= "LUIDatasetEditMenu";

	//Menu item IDs.
	public static final String			EDIT						= "edit";

	public static final String			ADD							= "add";

	public static final String			IMPORT						= "import";

	public static final String			TEAM_COLLABORATION			= "team";

	public static final String			PASTE_CATEGORY				= "pasteCategory";

	public static final String			PASTE_LIST					= "pasteList";

	public static final String			DELETE						= "delete";

	public static final String			WEEKLY_HEALTH_NOTIFICATION	= "healthNotification";

	
	
	//////////////////////
	// Private fields. //
	/////////////////////

	private boolean mNoConversionOfContainer; // $codepro.audit.disable

	/**
	 * Whether the container is completely defined; Add and Import require it, so a partly defined
	 * dataset offers no way to add members.
	 */
	private boolean	mContainerComplete; // $codepro.audit.disable

	/**
	 * Number of hosted lists in the container, read under a read lock on each display; a value
	 * above zero switches the delete confirmation to one that names the lists.
	 */
	private int		mContainerHostedListCount; // $codepro.audit.disable

	// non null for a category node
	private String	mMarkedCategoryNodeSeqNo; // $codepro.audit.disable

	// non null for a list node
	private String	mMarkedListNodeSeqNo; // $codepro.audit.disable


	
	//////////////////////////
	// Protected interface. //
	//////////////////////////

	protected	DatasetEditMenu(
		final User user, 
		final String menuID, 
		final LUIResources resources) 
	{
		super(null, null, menuID, true);

		// Menu item: Edit ...
		this
			.addItem(
				new MenuItem(
					"menu.listContainer.edit", 
					getSelectForEditAction(), 
					PulldownMenuItemBase.URLType.PAGE, 
					"showBusy()", 
					null, 
					null, 
					"svg:menu.editDataset", 
					ID) 
				{
					// Each item's getID returns a fixed ID that does not depend on the text key,
					// so the ID stays the same when prepareForDisplay swaps the label.
					public synchronized String	getID(
						) 
					{
						return EDIT;
					}

					public synchronized void	prepareForDisplay(
						final PageContext pc) 
						throws InternalServerException 
					{
						super.prepareForDisplay(pc);
						// Shown only to data admins on the explorer page, for a dataset node whose
						// container is not blocked by a conversion; all four conditions must hold.
						mVisible =
							mSelectedNodeType == ExplorerTreeNodeType.DATASET &&
							mUserIsDataAdmin && 
							mNoConversionOfContainer && 
							mOnExplorer;
							
						// In SINGLE membership mode the single-list label key is used, otherwise
						// the container key; mListContainer is read even when the item is hidden,
						// so it must be set whenever this runs.
						if (mListContainer.getMembershipAreaMode() == MembershipAreaMode.SINGLE)
						{
							mTextKey = "menu.listContainer.editSingleList";
						}
						else
						{
							mTextKey = "menu.listContainer.edit";
						}
					}
					
				});

		// Menu item: Rename
		this.addItem(
			new MenuItem(
				"menu.listContainer.rename",
				"", 
				PulldownMenuItemBase.URLType.HREF,
				"prepareForRenameTreeNode(); return false", 
				null, 
				null, 
				"svg:menu.rename", 
				ID) 
			{
				public synchronized String	getID(
					) 
				{
					return ("rename");
				}

				public synchronized void	prepareForDisplay(
					final PageContext pc) 
					throws InternalServerException 
				{
					super.prepareForDisplay(pc);
					// Unlike Edit, rename also accepts list, segment folder and segment nodes; the
					// work happens in the page script, and returning false keeps the browser from
					// following the empty href.
					mVisible =
						( 
							mSelectedNodeType == ExplorerTreeNodeType.DATASET 
							|| 
							mSelectedNodeType == ExplorerTreeNodeType.LIST 
							||
							mSelectedNodeType == ExplorerTreeNodeType.SEGMENT_FOLDER
							||
							mSelectedNodeType == ExplorerTreeNodeType.SEGMENT
						)
						&& 
						mUserIsDataAdmin && 
						mNoConversionOfContainer && 
						mOnExplorer;
				}
			});
		// Separators are items as well, so their place in the addItem sequence fixes where they
		// fall in the menu.
		this
			.addItem(
				new PulldownMenuSeparator(ID));

		// Menu item: Add Subscriber ...
		this
			.addItem(
				new MenuItem(
					"menu.listContainer.addMember", 
					"/JSP/hosted/addMemberToContainer.jsp", 
					PulldownMenuItemBase.URLType.PAGE, 
					"showBusy()", 
					null, 
					null, 
					"svg:menu.addSingleSubscriber", 
					ID) 
				{
					public synchronized String	getID(
						) 
					{
						return ADD;
					}

					public synchronized void	prepareForDisplay(
						final PageContext pc) 
						throws InternalServerException 
					{
						super.prepareForDisplay(pc);
						// Add and Import need the user's ADD_REMOVE right on this container rather
						// than the data-admin flag, plus a completely defined container with no
						// conversion block.
						mVisible =
							mSelectedNodeType == ExplorerTreeNodeType.DATASET &&
							mListContainer
								.hasRight(
									user, 
									ListContainerCollaboration.Right.ADD_REMOVE) &&
							mContainerComplete &&
							mNoConversionOfContainer;
					}

					public synchronized void	menuItemClicked(
						final HttpSession session,
						final String target) 
						throws 
							InvalidUsageException,
							InternalServerException, 
							ActionException,
							ZXObjectStoreException, 
							ZXRemoteException 
					{
						// After the base click handling, the addContainerMemberForm session
						// attribute is removed, so the add page does not pick up a form object
						// left from an earlier request.
						super.menuItemClicked(session, target);
						session.removeAttribute("addContainerMemberForm");
					}
				});

		// Menu item: Import Subscribers ...
		this
			.addItem(
				new MenuItem(
					"menu.listContainer.importMembers", 
					"hostedDataImporters", 
					PulldownMenuItemBase.URLType.FORWARD, 
					null, 
					null, 
					null, 
					"svg:menu.importSubscribers", 
					ID) 
				{
					public synchronized String	getID(
						) 
					{
						return IMPORT;
					}

					public synchronized void	prepareForDisplay(
						final PageContext pc) 
						throws InternalServerException 
					{
						super.prepareForDisplay(pc);
						// Same visibility rule as Add; the difference is that a click forwards to
						// the hostedDataImporters target instead of loading a page.
						mVisible =
							mSelectedNodeType == ExplorerTreeNodeType.DATASET &&
							mListContainer
								.hasRight(
									user, 
									ListContainerCollaboration.Right.ADD_REMOVE) &&
							mContainerComplete &&
							mNoConversionOfContainer;
					}
				});

		// The selected, filtered and all-subscribers submenus are nested here, each built with the
		// user, this menu's ID, true and the resources.
		this
			.addItem(
				new SelectedSubscribersMenu(
					user, 
					ID, 
					true, 
					resources));

		this
			.addItem(
				new FilteredSubscribersMenu(
					user, 
					ID, 
					true, 
					resources));

		this
			.addItem(
				new AllSubscribersMenu(
					user, 
					ID, 
					true, 
					resources));

		this
			.addItem(
				new PulldownMenuSeparator(ID));

		this
			.addItem(
				new SubscriberStatisticsReportDownloadMenu(ID));

		this
			.addItem(
				new PulldownMenuSeparator(ID));

		this
			.addItem(
				new PublicListGroupWebsiteSubMenu(ID));

		// Menu item: Team Collaboration ...
		this
			.addItem(
				new MenuItem(
					"menu.listContainer.teamCollaboration", 
					"/hostedList/selectContainer.do?collaboration=true", 
					PulldownMenuItemBase.URLType.PAGE, 
					"showBusy()", 
					null, 
					null, 
					"svg:menu.teamCollaboration", 
					ID) 
				{
					public synchronized String	getID(
						) 
					{
						return TEAM_COLLABORATION;
					}

					public synchronized void	prepareForDisplay(
						final PageContext pc) 
						throws InternalServerException 
					{
						super.prepareForDisplay(pc);
						// Team collaboration skips the conversion and explorer-page checks; it
						// needs a data admin whose user is group-scoped.
						mVisible =
							mSelectedNodeType == ExplorerTreeNodeType.DATASET &&
							mUserIsDataAdmin && 
							user.isGroupScope();
					}
				});
		this.addItem(new PulldownMenuSeparator(ID));

		// Menu item: Paste List Category
		this
			.addItem(
				new MenuItem(
					"menu.listContainer.pasteListCategory", 
					"", 
					PulldownMenuItemBase.URLType.HREF, 
					null, 
					null, 
					null, 
					"svg:menu.paste", 
					getID()) 
				{
					public synchronized String	getID(
						) 
					{
						return PASTE_CATEGORY;
					}

					public synchronized void	prepareForDisplay(
						final PageContext pc) 
						throws InternalServerException 
					{
						super.prepareForDisplay(pc);

						// The category paste shows only when pasting is allowed and
						// prepareForDisplay classed the marked node as a list category; the list
						// paste below reads the other field, so at most one of the two appears.
						mVisible =
							mSelectedNodeType == ExplorerTreeNodeType.DATASET 
							&& 
							mPasteAllowed 
							&& 
							(mMarkedCategoryNodeSeqNo != null);

						if (mVisible)
						{
							// The marked node's sequence number is put between double quotes in
							// the script call, so for a sequence number 42 the handler becomes
							// pasteMarkedNodesHere("42"); return false.
							mOnClick =
								"pasteMarkedNodesHere(\"" +
									mMarkedCategoryNodeSeqNo + "\"); return false";
						}
					}
				});
		
		// Menu item: Paste Hosted List
		this
			.addItem(
				new MenuItem(
					"menu.listContainer.pasteHostedList", 
					"", 
					PulldownMenuItemBase.URLType.HREF, 
					null, 
					null, 
					null, 
					"svg:menu.paste", 
					getID()) 
				{
					public synchronized String	getID(
						) 
					{
						return PASTE_LIST;
					}

					public synchronized void	prepareForDisplay(
						final PageContext pc) 
						throws InternalServerException 
					{
						super.prepareForDisplay(pc);

						mVisible =
							mSelectedNodeType == ExplorerTreeNodeType.DATASET 
							&& 
							mPasteAllowed 
							&& 
							(mMarkedListNodeSeqNo != null); 

						if (mVisible)
						{
							// Same pattern as the category paste, using the marked list's sequence
							// number.
							mOnClick =
								"pasteMarkedNodesHere(\"" +
									mMarkedListNodeSeqNo + "\"); return false";
						}
					}
				});
		
		// Menu item: Cut
		this
			.addItem(
				new MenuItem(
					"menu.listContainer.cut",
					"", 
					PulldownMenuItemBase.URLType.HREF,
					"markSelectedNodeForCut(); return false;", 
					null, 
					null, 
					"svg:menu.cut", 
					ID) 
				{
					public synchronized String	getID(
						) 
					{
						return ("cut");
					}

					public synchronized void	prepareForDisplay(
						final PageContext pc) 
						throws InternalServerException 
					{
						super.prepareForDisplay(pc);
						// Cut keeps whatever visibility the base preparation produced and only
						// narrows it by mCutAllowed; it adds no node-type check of its own.
						mVisible = mVisible && mCutAllowed;
					}
				});
		
		// Menu item: Copy
		this
			.addItem(
				new MenuItem(
					"menu.listContainer.copy",
					"", 
					PulldownMenuItemBase.URLType.HREF,
					"markSelectedNodeForCopy(); return false;", 
					null, 
					null, 
					"svg:menu.copy", 
					ID) 
				{
					public synchronized String	getID(
						) 
					{
						return ("copy");
					}

					public synchronized void	prepareForDisplay(
						final PageContext pc) 
						throws InternalServerException 
					{
						super.prepareForDisplay(pc);
						// Copy narrows the base visibility by mCopyAllowed in the same way.
						mVisible = mVisible && mCopyAllowed;
					}
				});
		
		// Menu item: Clear Cut/Copy/Paste State
		this
			.addItem(
				new MenuItem(
					"menu.listContainer.clearMarker",
					"", 
					PulldownMenuItemBase.URLType.HREF,
					"clearCutCopyPasteState(); return false", 
					null, 
					null, 
					"svg:menu.clearCutCopyState", 
					ID)
				{
					public synchronized String	getID(
						) 
					{
						return ("clearMarker");
					}

					public synchronized void	prepareForDisplay(
						final PageContext pc) 
						throws InternalServerException 
					{
						super.prepareForDisplay(pc);
						// The marker can be cleared from a dataset node whenever the tree holds a
						// marked node, even when paste is not allowed here.
						mVisible =
							mSelectedNodeType == 
								ExplorerTreeNodeType.DATASET 
							&& 
							(mExplorerTreeViewState.getmMarkedNode() 
									!= null);
					}
				});
		
		this
			.addItem(
				new PulldownMenuSeparator(ID));

		// Menu item: Delete Container
		this.addItem(new MenuItem(
			"",
			"/hostedList/deleteContainer.do", 
			PulldownMenuItemBase.URLType.PAGE, 
			null, 
			null, 
			null, 
			"svg:menu.deleteDataset", 
			ID) 
		{
			public synchronized String	getID(
				) 
			{
				return (DELETE);
			}

			public synchronized void	prepareForDisplay(
				final PageContext pc) 
				throws InternalServerException 
			{
				super.prepareForDisplay(pc);
				// Delete is offered to data admins on any dataset node, without the conversion
				// check; the text key passed to the constructor is empty and is set on every call
				// below.
				mVisible = mSelectedNodeType == ExplorerTreeNodeType.DATASET 
						&& 
						mUserIsDataAdmin;
				// The confirmation script is built only for a visible item; showBusyIf receives
				// the result of confirm, and every message goes through encodeStringForJavaScript
				// because it sits inside a single-quoted script string.
				if (mListContainer.getMembershipAreaMode() == MembershipAreaMode.SINGLE)
				{
					mTextKey = "menu.listContainer.deleteSubscriberList";
					if (mVisible)
					{
						mOnClick = 
							"return showBusyIf(confirm('" 
							+ 
							Util
								.encodeStringForJavaScript(
									resources
										.getString("menu.listContainer.query.deleteList")) 
							+ 
							"'))";
					}
				}
				else
				{
					mTextKey = "menu.listContainer.deleteContainer";
					if (mVisible)
					{
						// With lists present, the message embeds the HTML-encoded names from
						// assembleListNames, and the whole formatted text is then script-encoded;
						// with none, a fixed message is used.
						if (mContainerHostedListCount > 0)
						{
							mOnClick = 
								"return showBusyIf(confirm('" 
								+
								Util
									.encodeStringForJavaScript(
										Util
											.format(
												resources,
												"menu.listContainer.query.deleteHasLists",
												new Object[] { assembleListNames(mListContainer, resources) } ) ) 
								+ 
								"'))";
						}
						else
						{
							mOnClick = 
								"return showBusyIf(confirm('" 
								+ 
								Util
									.encodeStringForJavaScript(
										resources
											.getString("menu.listContainer.query.deleteHasNoLists")) 
								+ 
								"'))";
						}
					}
				}
			}
		});
		// The development item is added inside an assert, so the call runs only when the JVM has
		// assertions enabled; addDevelopmentMenuItem returns true on every path, so the assert
		// never fails.
		assert addDevelopmentMenuItem(user);
	}
	
	/**
	 * Adds a separator and an item that triggers the weekly health notification action, but only
	 * in a development environment and only for a user whose isAdmin is false; otherwise it adds
	 * nothing.
	 */
	private boolean addDevelopmentMenuItem(final User user)
	{
		if (DevelopmentUtilLib.isDevelopmentEnvironment() && !user.isAdmin())
		{
			this.addItem(new PulldownMenuSeparator(ID));
			this.addItem(
				new MenuItem(
					"menu.mailJobs.weeklyTrackingStatisticsNotification",
					"/triggerNotification_weeklyWarehouseHealthNotificationEmail.action", 
					PulldownMenuItemBase.URLType.PAGE, 
					"showBusy()", 
					null, 
					null, 
					null, 
					ID) 
				{
					public synchronized String	getID(
						) 
					{
						return (WEEKLY_HEALTH_NOTIFICATION); // $codepro.audit.disable
					}
				});
		}
		return true;
	}

	/**
	 * Returns up to ten HTML-encoded list names separated by CRLF, then a formatted count of the
	 * rest. With 13 lists, ten names are joined and the count below reaches 3, which fills the
	 * deleteHasMoreLists message. An empty container yields an empty string.
	 */
	public static String assembleListNames(
		final ListContainer lc,
		final LUIResources res
		) throws InternalServerException 
		{
			final int MAX_LIST_NAMES = 10;
			StringBuilder sb = new StringBuilder();
			Iterator i = lc.getHostedLists();
			int c = 0;
			while (i.hasNext() && (c < MAX_LIST_NAMES))
			{
				if (c > 0)
				{
					// Add newline before next name except for the first one.
					sb.append("\r\n");
				}
				// The iterator is raw, so each element is cast to HostedListBase before its name
				// is read.
				sb.append(Util.encodeHTMLString(((HostedListBase) i.next()).getmName()));
				++c;
			}
			// The first loop can stop at ten with lists left over, so the rest are drained here
			// only to count them; exactly ten lists leave hasNext false and add no trailing line.
			if (i.hasNext())
			{
				// Number of more lists to mention.
				int moreLists = 0;
				do
				{
					++moreLists;
					i.next();
				}
				while (i.hasNext());
				sb.append("\r\n").append(
					Util
						.format(
							res,
							"menu.listContainer.query.deleteHasMoreLists",
							new Object[] { Integer.valueOf(moreLists) } ));
			}
			return (sb.toString());
		}

	public static String	getSelectForEditAction(
		) 
	{
		return ("/hostedList/selectContainer.do?edit=true");
	}

	@Override
	public String	getID(
		) 
	{
		return (ID);
	}

	/**
	 * After the hosted-object preparation, a still-visible menu is hidden when the session has no
	 * tree view, the selected node is not a dataset, the application area is not DATASET, or the
	 * session holds a HostedListBase.SESSION_KEY attribute. Only once these checks pass are the
	 * per-container fields filled.
	 */
	@Override
	public synchronized void 	prepareForDisplay(
		final PageContext pc) 
		throws InternalServerException 
	{
		prepareHostedObjectEditMenuForDisplay(pc);

		if (mVisible)
		{
			final HttpSession session =
				pc
					.getSession();

			try
			{
				mExplorerTreeViewState =
					ExplorerTreeUtil
						.getTreeViewFromSession(session);
			}
			catch (InvalidUsageException ex)
			{
				mVisible = 
					false;
				return;
			}

			if (mSelectedNodeType != 
					ExplorerTreeNodeType.DATASET 
				||
				ApplicationArea
					.get(session) != 
						ApplicationArea.DATASET) 
			{
				mVisible = 
					false;
				return;
			}

			if (session.getAttribute(HostedListBase.SESSION_KEY) != null) 
			{
				mVisible = 
					false;
				return;
			}

			// Negated so that true means no conversion blocks access to the container, which is
			// the form the items test.
			mNoConversionOfContainer = 
				!mListContainer
					.noAccessBecauseOfConversion();
			mContainerComplete =
				mListContainer
					.isCompletelyDefined();

			// The hosted-list count is read under a read lock on the container; try-with-resources
			// releases the lock even if the count throws.
			try ( 
				Sync.Lock containerReadLock = 
					Sync
						.getReadLock(mListContainer)
			) 
			{
				mContainerHostedListCount =
					mListContainer
						.getHostedListsCount();
			}

			// Both marked targets are reset on every display, because they live in instance fields
			// and values from an earlier display would otherwise carry over.
			mMarkedCategoryNodeSeqNo = null;
			mMarkedListNodeSeqNo = null;
			if (mPasteAllowed) 
			{
				// Only a marked list category or list becomes a paste target; any other node type
				// leaves both fields null, so neither paste item shows.
				final ExplorerTreeNodeType eType =
					mExplorerTreeViewState
						.getTypeOfNode(mMarkedNodeSeqNo);
				if (eType == ExplorerTreeNodeType.LIST_CATEGORY) 
				{
					mMarkedCategoryNodeSeqNo = mMarkedNodeSeqNo;
				}
				else
				if (eType == ExplorerTreeNodeType.LIST)
				{
					mMarkedListNodeSeqNo = mMarkedNodeSeqNo;
				}
			}
			
			// This has to be after setting mNoConversionOfContainer, etc.,
			// because those booleans are used in the MenuItem classes.
			super.prepareForDisplay(pc);
		}
	}
}
