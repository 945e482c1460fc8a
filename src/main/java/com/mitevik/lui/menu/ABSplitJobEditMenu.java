/*
 * Builds the edit pulldown menu for the abSplit job held in the HTTP session. The constructor adds
 * sixteen items and three separators in display order; each item is an anonymous MenuItem with a
 * fixed ID, target URL, onclick script and icon. At display time the menu's prepareForDisplay
 * reads the user, the abSplit job and the application area from the session and shows the menu
 * only in the JOB area off the explorer page. It then builds an ABSplitJobEditMenuDisplayInfo,
 * shared through mEditMenuDisplayInfo, whose flags each item's own prepareForDisplay uses to
 * narrow its visibility. The menu's prepareForDisplay must run before any item's, because only it
 * assigns the field the items read.
 */
package com.mitevik.lui.menu;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.struts.PulldownMenuSeparator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.DeleteJobAction;
import com.mitevik.lui.action.SelectABSplitJobDetailAction;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.res.LUIResources;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

/**
 * Pulldown menu whose item visibility depends on per-request state; the anonymous items are inner
 * classes, so they read mEditMenuDisplayInfo from the enclosing menu instance.
 */
public class ABSplitJobEditMenu
extends PulldownMenu {

	// TODO abSplit move as generic menu one day

	// ID constants
	public static final String ID							= "LUIABSplitJobEditMenu";
	// menu IDs
	public static final String ABSPLIT_JOB_INFO				= "abSplitJobInfo";
	/**
	 * Each of these item IDs is returned by getID of exactly one item added in the constructor, so
	 * a change to an ID or a new item needs a matching constant here.
	 */
	public static final String VIEW_JOURNAL					= "viewJournal";
	public static final String AUTHORIZE_ABSPLIT			= "authorizeAbSplit";
	public static final String REVOKE_ABSPLIT				= "revokeAbSplit";
	public static final String AUTHORIZE_SAMPLING_VARIANTS	= "authorizeSamplingVariants";
	public static final String AUTHORIZE_MAIN_VARIANT		= "authorizeMainVariant";
	public static final String ABSPLIT_TEAM_COLLABORATION	= "abSplitTeamCollaboration";
	public static final String TRIGGER_ABSPLIT_MAIN_DELIVERY	= "triggerAbSplitMainDelivery";
	public static final String TRIGGER_ABSPLIT_ALL_VARIANTS	= "triggerAbSplitAllVariants";
	public static final String TRIGGER_ABSPLIT_PARENT		= "triggerAbSplitParent";
	public static final String REVOKE_ABSPLIT_MAIN_JOB		= "revokeAbSplitMainJob";
	public static final String REVOKE_ABSPLIT_SAMPLING_JOBS	= "revokeAbSplitSamplingJobs";
	public static final String REOPEN_ABSPLIT_JOB_IN_SESSION	= "reopenAbSplitJobInSession";
	public static final String CLOSE_ABSPLIT_JOB_IN_SESSION	= "closeAbSplitJobInSession";
	public static final String ARCHIVE_ABSPLIT_JOB			= "archiveAbSplitJob";
	public static final String DELETE_ABSPLIT_JOB			= "deleteAbSplitJob";

	// contextual display information
	private ABSplitJobEditMenuDisplayInfo mEditMenuDisplayInfo;

	/**
	 * Constructor for ABSplitJobEditMenu.
	 */
	protected ABSplitJobEditMenu(String aTitle, LUIResources aResources) {
		// The two null arguments and the true flag go to the PulldownMenu constructor; the menu's
		// own identity comes from the getID override at the end of the class, not from this call.
		super(
				null, 
				null, 
				aTitle, 
				true);

		// The job info item links to the selectDetail action with the JOB_INFO detail and shows
		// only when the user has the right to change the job info.
		addItem(new MenuItem(
				"menu.abSplitJob.jobInfo", // $NON-NLS-1$
				"/abSplitJobs/selectDetail.do?detail=" + SelectABSplitJobDetailAction.Detail.JOB_INFO.toString(), // $NON-NLS-1$
				PulldownMenuItemBase.URLType.PAGE, 
				"showBusy()", // $NON-NLS-1$
				(String) null, 
				(String) null, 
				"svg:menu.jobProperties", // $NON-NLS-1$
				ID) {
			@Override
			public synchronized String getID() {
				return ABSPLIT_JOB_INFO;
			}

			@Override
			public synchronized void prepareForDisplay(PageContext aContext) throws InternalServerException {
				super.prepareForDisplay(aContext);
				// The abSplit checks run only when the base check left the item visible, so they
				// can hide an item but never reveal one the base check hid; enabled is then tied
				// to visibility.
				if (mVisible) {
					// add other abSplit-specific checks
					mVisible = mEditMenuDisplayInfo.mHasChangeJobInfoRight;
					mEnabled = mVisible;
				}
			}
		});

		//	job journal
		addItem(new MenuItem(
				"menu.abSplitJob.jobJournal", // $NON-NLS-1$
				"jobJournal", // $NON-NLS-1$
				PulldownMenuItemBase.URLType.FORWARD, 
				"showBusy()", //$NON-NLS-1$, 
				(String) null, 
				(String) null, 
				"svg:menu.jobJournal", // $NON-NLS-1$
				ID) {
			@Override
			public synchronized String getID() {
				return VIEW_JOURNAL;
			}
		});
		// Separators take the menu ID just like the items, splitting the menu into informational,
		// workflow and destructive groups.
		addItem(new PulldownMenuSeparator(ID));

		//	authorize
		addItem(new MenuItem(
				"menu.abSplitJob.authorizeParent", // $NON-NLS-1$
				"/abSplitJobs/selectDetail.do?detail=" + SelectABSplitJobDetailAction.Detail.AUTHORIZE_SENDING_VARIANT_JOBS, // $NON-NLS-1$
				PulldownMenuItemBase.URLType.PAGE, 
				"showBusy()", // $NON-NLS-1$
				(String) null, 
				(String) null, 
				"svg:menu.authorize", // $NON-NLS-1$
				ID) {
					@Override
					public synchronized String getID() {
						return AUTHORIZE_ABSPLIT;
					}

					@Override
					public synchronized void prepareForDisplay(PageContext aContext) throws InternalServerException {
						super.prepareForDisplay(aContext);
						// Both authorize items target the same AUTHORIZE_SENDING_VARIANT_JOBS
						// detail; the mMainJobID test keeps them mutually exclusive, with this one
						// shown when there is no main job and the sampling-variants label shown
						// when there is one.
						if (mVisible) {
							// add other abSplit-specific checks
							mVisible = mEditMenuDisplayInfo.mHasAuthorizeRight && mEditMenuDisplayInfo.mIsReadyForVariantAuthorize && mEditMenuDisplayInfo.mMainJobID == null;
							mEnabled = mVisible;
						}
					}
		});

		// Twin of the authorizeParent item with the same URL; only the label and ID differ, chosen
		// by mMainJobID being non-null.
		addItem(new MenuItem(
				"menu.abSplitJob.authorizeSamplingVariants",
				"/abSplitJobs/selectDetail.do?detail=" + SelectABSplitJobDetailAction.Detail.AUTHORIZE_SENDING_VARIANT_JOBS, // $NON-NLS-1$
				PulldownMenuItemBase.URLType.PAGE, 
				"showBusy()", // $NON-NLS-1$
				(String) null, 
				(String) null, 
				"svg:menu.authorize", // $NON-NLS-1$
				ID) {
					@Override
					public synchronized String getID() {
						return AUTHORIZE_SAMPLING_VARIANTS;
					}

					@Override
					public synchronized void prepareForDisplay(PageContext aContext) throws InternalServerException {
						super.prepareForDisplay(aContext);
						if (mVisible) {
							// add other abSplit-specific checks
							mVisible = mEditMenuDisplayInfo.mHasAuthorizeRight && mEditMenuDisplayInfo.mIsReadyForVariantAuthorize && mEditMenuDisplayInfo.mMainJobID != null;
							mEnabled = mVisible;
						}
					}
		});

		//	revoke
		addItem(new MenuItem(
				"menu.abSplitJob.revokeSamplingJobs",
				"/revokeJob.do?useAbSplitJobInSession=true", // $NON-NLS-1$
				PulldownMenuItemBase.URLType.PAGE,
				"return showBusyIf(confirm('" + Util.encodeStringForJavaScript(aResources.getString("menu.abSplitJob.query.revoke")) + "'))", // $NON-NLS-1$ // $NON-NLS-2$ // $NON-NLS-3$
				(String) null, 
				(String) null,
					"svg:menu.revoke", // $NON-NLS-1$
				ID) {
					@Override
					public synchronized String getID() {
						return REVOKE_ABSPLIT_SAMPLING_JOBS;
					}

					@Override
					public synchronized void prepareForDisplay(
							PageContext aContext
							) throws InternalServerException {
						// do the base identity check
						super.prepareForDisplay(aContext);
						if (mVisible) {
							// Revoke variants split three ways: with main job not authorized, this
							// item needs mMainJobID set and the parent item below needs it null;
							// once the main job is authorized only the revoke main job item can
							// show. All three also require the REVOKE entry to be visible.
							mVisible =	mEditMenuDisplayInfo.mMainJobID != null &&
							!mEditMenuDisplayInfo.mIsMainJobAuthorized &&
							mEditMenuDisplayInfo.isVisible(OngoingJobMenuEntry.REVOKE);
							mEnabled = mVisible;
						}
					}
		});	
		addItem(new MenuItem(
				"menu.abSplitJob.revokeParent",
				"/revokeJob.do?useAbSplitJobInSession=true", // $NON-NLS-1$
				PulldownMenuItemBase.URLType.PAGE,
				"return showBusyIf(confirm('" + Util.encodeStringForJavaScript(aResources.getString("menu.abSplitJob.query.revoke")) + "'))", // $NON-NLS-1$ // $NON-NLS-2$ // $NON-NLS-3$
				(String) null, 
				(String) null,
					"svg:menu.revoke", // $NON-NLS-1$
				ID) {
					@Override
					public synchronized String getID() {
						return REVOKE_ABSPLIT;
					}

					@Override
					public synchronized void prepareForDisplay(
							PageContext aContext
							) throws InternalServerException {
						// do the base identity check
						super.prepareForDisplay(aContext);
						if (mVisible) {
							// Same URL as the sampling revoke item; for example, with mMainJobID
							// null, main job not authorized and REVOKE visible, this item shows
							// and the sampling one hides.
							mVisible =	mEditMenuDisplayInfo.mMainJobID == null &&
							!mEditMenuDisplayInfo.mIsMainJobAuthorized &&
							mEditMenuDisplayInfo.isVisible(OngoingJobMenuEntry.REVOKE);
							mEnabled = mVisible;
						}
					}
		});	
		
		//  authorize main variant
		addItem(new MenuItem(
				"menu.abSplitJob.authorizeMainVariant", // $NON-NLS-1$
				"/abSplitJobs/selectDetail.do?detail=" + SelectABSplitJobDetailAction.Detail.AUTHORIZE_SENDING_MAIN, // $NON-NLS-1$
				PulldownMenuItemBase.URLType.PAGE, 
				"showBusy()", // $NON-NLS-1$
				(String) null, 
				(String) null, 
				"svg:menu.authorize", // $NON-NLS-1$
				ID) {
					@Override
					public synchronized String getID() {
						return AUTHORIZE_MAIN_VARIANT;
					}

					@Override
					public synchronized void prepareForDisplay(PageContext aContext) throws InternalServerException {
						super.prepareForDisplay(aContext);
						// Shown only when the user has the authorize right and the main job is
						// ready; this does not depend on mMainJobID, unlike the two variant
						// authorize items above.
						if (mVisible) {
							// add other abSplit-specific checks
							mVisible = mEditMenuDisplayInfo.mHasAuthorizeRight && mEditMenuDisplayInfo.mIsMainJobReadyForAuthorize;
							mEnabled = mVisible;
						}
					}
		});

		//	revoke main variant
		addItem(new MenuItem(
				"menu.abSplitJob.revokeMainJob",
				"/revokeJob.do?useAbSplitJobInSession=true", // $NON-NLS-1$
				PulldownMenuItemBase.URLType.PAGE,
				"return showBusyIf(confirm('" + Util.encodeStringForJavaScript(aResources.getString("menu.abSplitJob.query.revoke")) + "'))", // $NON-NLS-1$ // $NON-NLS-2$ // $NON-NLS-3$
				(String) null, 
				(String) null,
					"svg:menu.revoke", // $NON-NLS-1$
				ID) {
					@Override
					public synchronized String getID() {
						return REVOKE_ABSPLIT_MAIN_JOB;
					}

					@Override
					public synchronized void prepareForDisplay(
							PageContext aContext
							) throws InternalServerException {
						// do the base identity check
						super.prepareForDisplay(aContext);
						if (mVisible) {
							// Needs the main job already authorized, which is exactly the case in
							// which both other revoke items are hidden.
							mVisible =	mEditMenuDisplayInfo.mIsMainJobAuthorized &&
							mEditMenuDisplayInfo.isVisible(OngoingJobMenuEntry.REVOKE);
							mEnabled = mVisible;
						}
					}
		});

		// trigger delivery
		addItem(new MenuItem(
				"menu.abSplitJob.triggerVariantDelivery", // $NON-NLS-1$
				"/triggerJobDelivery.do?abSplitParent=true", // $NON-NLS-1$
				PulldownMenuItemBase.URLType.PAGE, 
				"return showBusyIf(confirm('" + Util.encodeStringForJavaScript(aResources.getString("menu.abSplitJob.query.triggerVariantDelivery")) + "'))", // $NON-NLS-1$ // $NON-NLS-2$ // $NON-NLS-3$
				(String) null, 
				(String) null, 
				"svg:menu.triggerDelivery", // $NON-NLS-1$
				ID) {
					@Override
					public synchronized String getID() {
						return TRIGGER_ABSPLIT_PARENT;
					}

					@Override
					public synchronized void prepareForDisplay(PageContext aContext) throws InternalServerException {
						super.prepareForDisplay(aContext);
						// The three trigger items are mutually exclusive: while variants are not
						// all handled, mIsIndividualVariantDelivery picks this parent trigger
						// (false) or the all-variants trigger (true); once all are handled only
						// the main delivery trigger can show. Each also requires the TRIGGER
						// entry.
						if (mVisible) {
							// add other abSplit-specific checks
							mVisible = !mEditMenuDisplayInfo.mAreAllVariantsHandled && !mEditMenuDisplayInfo.mIsIndividualVariantDelivery && mEditMenuDisplayInfo.isVisible(OngoingJobMenuEntry.TRIGGER);
							mEnabled = mVisible;
						}
					}
		});

		// Reuses the triggerVariantDelivery label and confirmation of the parent trigger but calls
		// the action with abSplitAllVariants instead of abSplitParent; the opposite
		// mIsIndividualVariantDelivery test ensures the duplicate label never appears twice.
		addItem(new MenuItem(
				"menu.abSplitJob.triggerVariantDelivery", // $NON-NLS-1$
				"/triggerJobDelivery.do?abSplitAllVariants=true", // $NON-NLS-1$
				PulldownMenuItemBase.URLType.PAGE, 
				"return showBusyIf(confirm('" + Util.encodeStringForJavaScript(aResources.getString("menu.abSplitJob.query.triggerVariantDelivery")) + "'))", // $NON-NLS-1$ // $NON-NLS-2$ // $NON-NLS-3$
				(String) null, 
				(String) null, 
				"svg:menu.triggerDelivery", // $NON-NLS-1$
				ID) {
					@Override
					public synchronized String getID() {
						return TRIGGER_ABSPLIT_ALL_VARIANTS;
					}

					@Override
					public synchronized void prepareForDisplay(PageContext aContext) throws InternalServerException {
						super.prepareForDisplay(aContext);
						if (mVisible) {
							// add other abSplit-specific checks
							mVisible = !mEditMenuDisplayInfo.mAreAllVariantsHandled && mEditMenuDisplayInfo.mIsIndividualVariantDelivery && mEditMenuDisplayInfo.isVisible(OngoingJobMenuEntry.TRIGGER);
							mEnabled = mVisible;
						}
					}
		});

		addItem(new MenuItem(
				"menu.abSplitJob.triggerMainVariantDelivery", // $NON-NLS-1$
				"/triggerJobDelivery.do?abSplitMain=true", // $NON-NLS-1$
				PulldownMenuItemBase.URLType.PAGE, 
				"return showBusyIf(confirm('" + Util.encodeStringForJavaScript(aResources.getString("menu.abSplitJob.query.triggerMainVariantDelivery")) + "'))", // $NON-NLS-1$ // $NON-NLS-2$ // $NON-NLS-3$
				(String) null, 
				(String) null, 
				"svg:menu.triggerDelivery", // $NON-NLS-1$
				ID) {
					@Override
					public synchronized String getID() {
						return TRIGGER_ABSPLIT_MAIN_DELIVERY;
					}

					@Override
					public synchronized void prepareForDisplay(PageContext aContext) throws InternalServerException {
						super.prepareForDisplay(aContext);
						// Main delivery becomes available only after every variant is handled, so
						// it follows the variant triggers in the workflow.
						if (mVisible) {
							// add other abSplit-specific checks
							mVisible = mEditMenuDisplayInfo.mAreAllVariantsHandled && mEditMenuDisplayInfo.isVisible(OngoingJobMenuEntry.TRIGGER);
							mEnabled = mVisible;
						}
					}
		});

		// Starts the group of job-lifecycle items: collaboration, reopen, close and archive.
		addItem(new PulldownMenuSeparator(ID));

		//	team collaboration
		addItem(new MenuItem(
				"menu.abSplitJob.teamCollaboration", // $NON-NLS-1$
				"/abSplitJobs/selectDetail.do?detail=" + SelectABSplitJobDetailAction.Detail.COLLABORATION, // $NON-NLS-1$
				PulldownMenuItemBase.URLType.PAGE, 
				"showBusy()", // $NON-NLS-1$
				(String) null, 
				(String) null, 
				"svg:menu.teamCollaboration", // $NON-NLS-1$
				ID) {
					@Override
					public synchronized String getID() {
						return ABSPLIT_TEAM_COLLABORATION;
					}

					@Override
					public synchronized void prepareForDisplay(PageContext aContext) throws InternalServerException {
						// do the base identity check
						super.prepareForDisplay(aContext);
						if (mVisible) {
							// add other abSplit-specific checks
							mVisible = mEditMenuDisplayInfo.mIsTeamCollaborationVisible;
							mEnabled = mVisible;
						}
					}
		});
		// Reopen the job in the session
		addItem(new MenuItem(
				"menu.abSplitJob.reopen",
				"/reopenJob.do?useAbSplitJobInSession=true",
				PulldownMenuItemBase.URLType.PAGE,
				"return showBusyIf(confirm('" + Util.encodeStringForJavaScript(aResources.getString("menu.abSplitJob.query.reopen")) + "'))",
				(String) null,
				(String) null,
				"svg:menu.reopen",
				ID) {
					@Override
					public synchronized String getID() {
						return REOPEN_ABSPLIT_JOB_IN_SESSION;
					}

					@Override
					public synchronized void prepareForDisplay(
							PageContext aContext
							) throws InternalServerException {
						// do the base identity check
						super.prepareForDisplay(aContext);
						if (mVisible) {
							// Reopen and close rely entirely on the display info's
							// OngoingJobMenuEntry lookup, so their rules live there rather than in
							// this menu.
							mVisible = mEditMenuDisplayInfo.isVisible(OngoingJobMenuEntry.REOPEN);
							mEnabled = mVisible;
						}
					}
		});
		// close the job in the session
		addItem(new MenuItem(
				"menu.abSplitJob.close",
				"/closeABSplitJob.do",
				PulldownMenuItemBase.URLType.PAGE,
				"return showBusyIf(confirm('" + Util.encodeStringForJavaScript(aResources.getString("menu.abSplitJob.query.close")) + "'))",
				(String) null,
				(String) null,
				"svg:menu.closeJob",
				ID) {
					@Override
					public synchronized String getID() {
						return CLOSE_ABSPLIT_JOB_IN_SESSION;
					}


					@Override
					public synchronized void prepareForDisplay(
							PageContext aContext
							) throws InternalServerException {
						// do the base identity check
						super.prepareForDisplay(aContext);
						if (mVisible) {
							mVisible = mEditMenuDisplayInfo.isVisible(OngoingJobMenuEntry.CLOSE);
							mEnabled = mVisible;
						}
					}
		});
		// Archive this abSplit job
		addItem(new MenuItem(
				"menu.abSplitJob.archive",
				"/archiveABSplitJob.do",
				PulldownMenuItemBase.URLType.PAGE, 
				"return showBusyIf(confirm('" + Util.encodeStringForJavaScript(aResources.getString("menu.abSplitJob.query.archive")) + "'))", 
				(String) null, 
				(String) null, 
				"svg:menu.archiveJob",
				ID) {
					@Override
					public synchronized String getID() {
						return ARCHIVE_ABSPLIT_JOB;
					}

					@Override
					public synchronized void prepareForDisplay(PageContext aContext) throws InternalServerException {
						super.prepareForDisplay(aContext);
						if (mVisible) {
							// add other abSplit-specific checks
							mVisible = mEditMenuDisplayInfo.mIsArchiveVisible;
							mEnabled = mVisible;
						}
					}
		});

		// Keeps delete apart from the other items as the only destructive entry.
		addItem(new PulldownMenuSeparator(ID));

		// Delete this abSplit job
		addItem(new MenuItem(
				"menu.abSplitJob.delete",
				"/newJobs/delete.do?" + DeleteJobAction.DELETE_TYPE + "=" + DeleteJobAction.DeleteType.AB_SPLIT_JOB,
				PulldownMenuItemBase.URLType.PAGE,
				"return showBusyIf(confirm('" + Util.encodeStringForJavaScript(aResources.getString("menu.abSplitJob.query.delete")) + "'))",
				(String) null,
				(String) null,
				"svg:menu.deleteJob",
				ID) {
					@Override
					public synchronized String getID() {
						return DELETE_ABSPLIT_JOB;
					}

					@Override
					public synchronized void prepareForDisplay(PageContext aContext) throws InternalServerException {
						super.prepareForDisplay(aContext);
						if (mVisible) {
							// add other delete-specific checks
							mVisible = mEditMenuDisplayInfo.mIsDeleteVisible;
						}
						// Here enabled is assigned outside the visibility check, so it follows
						// mVisible whether or not the base check hid the item.
						mEnabled = mVisible;
					}
		});
	}

	@Override
	public synchronized void prepareForDisplay(PageContext aContext) throws InternalServerException {
		// Any InvalidUsageException from reading the session or preparing the menu hides the whole
		// menu instead of failing the page.
		try {
			HttpSession lS = aContext.getSession();
			// The session lookups may return null, for example when no abSplit job is in the
			// session; those nulls are passed on unchecked to the display info constructor.
			User lUser = (User)LUIMain.getFromSessionSafely(lS, User.SESSION_KEY);
			ABSplitJob lABSplitJob = (ABSplitJob)LUIMain.getFromSessionSafely(lS, ABSplitJob.SESSION_KEY);
			ApplicationArea lArea = ApplicationArea.get(lS);

			// visible identity
			mVisible = (aContext.getAttribute(GoToMenu.ON_EXPLORER_PAGE_CONTEXT_KEY) == null && lArea == ApplicationArea.JOB);

			// The display info and the base preparation are skipped for a hidden menu, so
			// mEditMenuDisplayInfo keeps whatever an earlier request left in it, or null if it was
			// never set.
			if (mVisible) {
				// setup the contextual display information
				mEditMenuDisplayInfo = new ABSplitJobEditMenuDisplayInfo(
						lABSplitJob,
						lUser);

				// The display info is assigned before this call, so anything the base preparation
				// triggers can read it.
				super.prepareForDisplay(aContext);
			}
		} catch (InvalidUsageException e) {
			mVisible = false;
		}
	}

	@Override
	public String getID() {
		// Returns the same ID that every item and separator received in the constructor.
		return ID;
	}

}
