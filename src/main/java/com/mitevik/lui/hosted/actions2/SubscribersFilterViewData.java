/*
 * Holds the per-session state behind a subscriber filter editor for a hosted recipient list, a
 * listserv list or a list container. The constructor resolves the object to work on, takes read
 * locks, builds a leaf-through list and restores saved display settings from the session when the
 * create type is NONE. It then applies segment and search conditions, writes the settings back and
 * aborts retrieval with true. Condition-type keys are colon-separated strings built by
 * getConditionType and read back by parseConditionType. applyChangedFilter writes a filter into an
 * existing segment or creates a new segment node, under write locks.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.ZErrorInfo;
import com.mitevik.lui.form.HTMLSelectOption;
import com.mitevik.lui.hosted.model.DatasetTreeAnchorNodeContent;
import com.mitevik.lui.hosted.model.HostedListSubscribersListDisplayModel;
import com.mitevik.lui.hosted.model.HostedListservListSubscribersLeafThroughList;
import com.mitevik.lui.hosted.model.HostedObjectSubscribersListDisplayModel;
import com.mitevik.lui.hosted.model.HostedObjectSubscribersListDisplaySettingsMap;
import com.mitevik.lui.hosted.model.HostedRecipientListSubscribersLeafThroughList;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.LUILeafThroughList;
import com.mitevik.lui.hosted.model.ListContainerMembersLeafThroughList;
import com.mitevik.lui.hosted.model.ListSubscribersLeafThroughList;
import com.mitevik.lui.hosted.model.SQLOrderBy;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.SubscribersLeafThroughList;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListWarehouseTreeNodeContent;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.HostedRecipientList;
import com.mitevik.lui.hosted.model.it030.LeafThroughListSystemColumn;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterBaseSegmentCondition;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup;
import com.mitevik.lui.hosted.model.it030.SubscribersListSegmentTreeNodeContent;
import com.mitevik.lui.hosted.model.it030.ZUserColumnsInfo;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.form.TargetGroupRecipientsForm;
import com.mitevik.lui.recipients.model.HostedObjectRecipientsSource;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupParameterSettings;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * Kept in the HttpSession; when it is unbound, any running retrieval of its leaf list is aborted.
 * It also serves as a FilterConsumer, though two of that interface's methods throw.
 */
public class SubscribersFilterViewData extends Struts2ViewData
implements HttpSessionBindingListener, SubscribersFilterCreateType.FilterConsumer {
	/**
	 * Session attribute name derived from the simple class name.
	 */
	public static final String SEGMENT_FILTER_VIEW_DATA_SESSION_KEY = SubscribersFilterViewData.class.getSimpleName() + ".sessionKey";

	/**
	 * Built only when the hosted object is completely defined; otherwise it stays null, and the
	 * methods that check it return null, -1 or true.
	 */
	protected SubscribersLeafThroughList mLeafList;
	/**
	 * Raw request text; getNodeSelectionCounter parses it on every read.
	 */
	private String mNodeSelectionCounter;
	private final HttpSession mSession;
	private HostedObjectBase mHostedObject;
	private final ZUserColumnsInfo mInfoAboutUserColumns;
	/**
	 * Starts as a copy of the saved or default order; applyToSession and
	 * applyOrderByToLeafListAndRestartRetrieval push this instance to the leaf list and the
	 * session settings.
	 */
	private SQLOrderBy mOrderBy;
	private String mListContainerSeqNo; //allows early check that user did not switch into another list container

	private String mListSeqNo; //allows early determination whether user switched to another list
	private final long mSelectedSegmentSeqNo; //allows early detection whether user switched to editing another segment

	private final SubscribersFilterCreateType mCreateType;

	//for display only
	private SubscribersFilterConditionGroup.Operator mOperator = SubscribersFilterConditionGroup.Operator.OR;
	/**
	 * -1 until a caller sets an index; this class only stores and returns it.
	 */
	private int mConditionIndex = -1;

	//for creating new conditions in segments
	private String mUniqueKeyForColumn;
	/**
	 * -1 means no base segment is chosen; isSegmentSelectedForAdd tests for values above -1.
	 */
	private long mBaseSegmentSeqNo = -1L;
	/**
	 * The first entry is a placeholder with an empty key; parseConditionType ignores an empty key.
	 */
	protected Vector<HTMLSelectOption> mAvailableConditionTypes;
	/**
	 * Size of the option vector before base-segment options are appended, so a larger size means
	 * at least one base segment is offered.
	 */
	private int mFirstBaseSegmentOptionIndex;
	/**
	 * Used to split keys in parseConditionType; getConditionType writes the same character as a
	 * literal ":".
	 */
	private static final char CONDITION_TYPE_ELEMENT_SEPARATOR = ':';

	/**
	 * Throws InternalServerException if the user-column info cannot be loaded or a leaf list
	 * cannot be built.
	 */
	public SubscribersFilterViewData(
		HttpSession session,
		HostedObjectBase hostedObject,
		SubscribersFilterCreateType createType,
		long selectedSegmentSeqNo
		) throws InternalServerException{
		// Lock on the container, or on the object's container, taken before the object may be
		// swapped below.
		super(LUIMain.getBundle(session));
		mCreateType = createType;
		mSession = session;
		mHostedObject = hostedObject;

		// if hostedObject is a ListContainer and its mode is Single List,
		// we will create an instance of segment filter view data for the list,
		// not the list container

		try (Sync.Lock lock = Sync.getReadLock(mHostedObject instanceof ListContainer ? mHostedObject : mHostedObject.getListContainer())) {
			// In single-list mode a container is replaced by its one list, so the filter works on
			// that list's subscribers and not on container members.
			try {
				if(mHostedObject instanceof ListContainer && ((ListContainer) mHostedObject).getMembershipAreaMode() == MembershipAreaMode.SINGLE)
					mHostedObject = ((ListContainer) mHostedObject).getListForSingleListMode();
			} catch (ListContainer.RequiredListForSingleListModeNotFoundException e) {
				// If the single-mode list is missing, the original container is kept.
				mHostedObject = hostedObject;
			}

			// Locks the container of the resolved object and then the object itself, the same
			// order applyChangedFilter uses for its write locks.
			try (
				Sync.Lock lock1 = Sync.getReadLock(mHostedObject.getListContainer());
				Sync.Lock lock2 = Sync.getReadLock(mHostedObject);
			) {
				// Column info comes from the resolved object, so in single-list mode it is the
				// list's.
				mInfoAboutUserColumns = HostedUtil.getUserColumnsInfo(mHostedObject);

				mSelectedSegmentSeqNo = selectedSegmentSeqNo;     //allows early detection whether user switched to editing another segment

				// For an object that is not completely defined, only the column info and segment
				// number are set; mLeafList, mOrderBy and mAvailableConditionTypes stay null.
				if(mHostedObject.isCompletelyDefined()) {
					SubscribersFilterConditionGroup selectedSegmentCondition = null;
					// A clone is taken so that removing incompatible conditions below never alters
					// the stored segment.
					if(mSelectedSegmentSeqNo > -1) {
						SubscriberListSegment segment = ((HostedListBase) mHostedObject).getSubscriberListSegment(mSelectedSegmentSeqNo);
						if(segment != null)
							selectedSegmentCondition = segment.getConditions().clone();
					}

					SubscribersFilterConditionGroup searchCondition = null;

					// Saved settings are kept per session, keyed by container seqNo, list seqNo
					// and, when a segment is selected, segment seqNo.
					HostedObjectSubscribersListDisplaySettingsMap settingsMap = HostedObjectSubscribersListDisplaySettingsMap.get(mSession);
					HostedObjectSubscribersListDisplayModel settings;
					if (mHostedObject instanceof HostedRecipientList) {
						HostedRecipientList list = (HostedRecipientList) mHostedObject;
						mLeafList = new HostedRecipientListSubscribersLeafThroughList(list);

						mListContainerSeqNo = list.getListContainerSeqNo();
						mListSeqNo = list.getmSeqNo();
						// -1 means the whole list is shown; otherwise the settings for that one
						// segment are used.
						if (mSelectedSegmentSeqNo == -1)
							settings = settingsMap.getSubscribersListDisplaySettings(mListContainerSeqNo, mListSeqNo);
						else
							settings = settingsMap.getSubscribersListSegmentDisplaySettings(mListContainerSeqNo, mListSeqNo, mSelectedSegmentSeqNo);
					} else if (mHostedObject instanceof HostedListservList) {
						HostedListservList list = (HostedListservList) mHostedObject;
						mLeafList = new HostedListservListSubscribersLeafThroughList(list);

						mListContainerSeqNo = list.getListContainerSeqNo();
						mListSeqNo = list.getmSeqNo();
						if (mSelectedSegmentSeqNo == -1)
							settings = settingsMap.getSubscribersListDisplaySettings(mListContainerSeqNo, mListSeqNo);
						else
							settings = settingsMap.getSubscribersListSegmentDisplaySettings(mListContainerSeqNo, mListSeqNo, mSelectedSegmentSeqNo);
					} else {
						// Any object that is neither list type is treated as a container;
						// mListSeqNo stays null, and settings are keyed by the container alone.
						ListContainer container = (ListContainer) mHostedObject;
						mLeafList = new ListContainerMembersLeafThroughList(container);

						mListContainerSeqNo = container.getSeqNo();
						mListSeqNo = null;
						if (mSelectedSegmentSeqNo == -1)
							settings = settingsMap.getMembersListDisplaySettings(mListContainerSeqNo);
						else
							settings = settingsMap.getMembersListSegmentDisplaySettings(mListContainerSeqNo, mSelectedSegmentSeqNo);
					}

					// Saved filters and order are reused only when the create type is NONE and the
					// settings are usable with this object. The filter is cloned through the leaf
					// list and the order is copied, so later edits do not change the stored
					// settings.
					if (mCreateType == SubscribersFilterCreateType.NONE && settings != null && settings.isUsableWith(mHostedObject)) {
						searchCondition = mLeafList.cloneSubscribersFilterConditionGroup(settings.getFilterConditions());
						mOrderBy = settings.getOrderBy();
						if (mOrderBy != null)
							mOrderBy = new SQLOrderBy(mOrderBy);
					}

					// With no restored filter, the search starts as an empty AND group.
					if (searchCondition == null)
						searchCondition = new SubscribersFilterConditionGroup(SubscribersFilterConditionGroup.Operator.AND, mInfoAboutUserColumns, mSession);

					// Falls back to a copy of the leaf list's own default order.
					if (mOrderBy == null)
						mOrderBy = new SQLOrderBy(mLeafList.getOrderBy());

					//remove segment conditions that are incompatible (from the copy taken above; the
					//stored segment is only read under these read locks)
					if (selectedSegmentCondition == null)
						selectedSegmentCondition = new SubscribersFilterConditionGroup(SubscribersFilterConditionGroup.Operator.AND, mInfoAboutUserColumns, mSession);
					// Only a real segment selection is pruned; the empty AND group built above for
					// -1 has nothing to remove.
					if (mSelectedSegmentSeqNo != -1)
						selectedSegmentCondition.removeIncompatibleConditions(mInfoAboutUserColumns);

					// Segment condition and search condition are set before the order, and all
					// three are set before applyToSession reads them back.
					mLeafList.applySelectedSegmentCondition(selectedSegmentCondition, mSelectedSegmentSeqNo);
					mLeafList.applyCustomSearchCondition(searchCondition);
					if (mOrderBy != null)
						mLeafList.setOrderBy(mOrderBy);

					// Saves the resolved state into the session settings, but only for create type
					// NONE. Retrieval is then aborted with true, so it runs again under the new
					// conditions.
					applyToSession();
					mLeafList.abortRetrieval(true);

					// The option list is built last because it reads mLeafList, which is only set
					// in the branches above.
					this.initializeAvailableConditionTypes();
				}
			}
		}
	}

	public int getConditionIndex() {
		return mConditionIndex;
	}

	public void setConditionIndex(int conditionIndex) {
		mConditionIndex = conditionIndex;
	}

	// ---
	// condition type keys: all elements of key string will be : separated
	// ---


	private String getConditionType(String uniqueKeyForColumn, long baseSegmentSeqNo){
		// Builds the key for a column key or a base segment. "U:name" is looked up by name among
		// all user columns, and any other value is read as "S:" followed by a system-column enum
		// name. For example, a user column at index 2 gives "2::-1:true", "S:SUBSCRIBE_TIME" gives
		// "-1:SUBSCRIBE_TIME:-1:true", and a null column key with segment 17 gives "-1::17:true".
		String ret;
		if(uniqueKeyForColumn != null){
			if(uniqueKeyForColumn.startsWith("U:")){
				final String scolumnName = uniqueKeyForColumn.substring("U:".length());
				final int namecolumnindex = mInfoAboutUserColumns.mUserColumns.indexOfAll(scolumnName);
				ret = getConditionType(namecolumnindex, null, -1, true);
			}else{
				String sSystemColumn = "S:";
				final String scolumnName = uniqueKeyForColumn.substring(sSystemColumn.length());
				// valueOf throws IllegalArgumentException for a name that is not a
				// LeafThroughListSystemColumn constant.
				LeafThroughListSystemColumn column = LeafThroughListSystemColumn.valueOf(scolumnName);
				ret = getConditionType(-1, column, -1, true);
			}
		}else{
			// The segment number is used only when no column key is set. With both unset the
			// result is "-1::-1:true", not the empty placeholder key.
			ret = getConditionType(-1, null, baseSegmentSeqNo, true);
		}
		return ret;
	}

	// key format: userColumnIndex:systemColumn:baseSegmentSeqNo:flag
	private static String getConditionType(int userColumnIndex, LeafThroughListSystemColumn systemColumn, long baseSegmentSeqNo, boolean flag){
		// Four fields: user-column index (-1 for none), system-column name (empty for none),
		// base-segment seqNo (-1 for none), and the flag, which every call in this class passes as
		// true.
		return String.valueOf(userColumnIndex) + ":" + (systemColumn == null ? "" : systemColumn.toString()) + ":" + baseSegmentSeqNo + ":" + flag;
	}


	/**
	 * Reverses getConditionType by filling mUniqueKeyForColumn and mBaseSegmentSeqNo from a key;
	 * the fourth field is not read. An empty key leaves both unchanged, and non-numeric fields
	 * throw NumberFormatException.
	 */
	private void parseConditionType(String conditionTypeKey){
		if(conditionTypeKey.isEmpty())
			return;

		final Vector<String> data = Util.splitSimple(conditionTypeKey, CONDITION_TYPE_ELEMENT_SEPARATOR);
		int columnIndex = Integer.parseInt(data.get(0));
		LeafThroughListSystemColumn systemColumn = null;{
			final String scolumn = data.get(1);
			if(!scolumn.isEmpty()){
				systemColumn = LeafThroughListSystemColumn.valueOf(scolumn);
			}
		}
		// A user-column index of 0 or more wins over a system column; with neither set, the column
		// key is cleared so the key names a base segment. For example, "3::-1:true" gives "U:"
		// plus the name of user column 3.
		if(columnIndex>-1){
			mUniqueKeyForColumn = "U:" + mInfoAboutUserColumns.mUserColumns.getFromAll(columnIndex).getmName();
		}else if(systemColumn!=null){
			mUniqueKeyForColumn = "S:" + systemColumn;
		}else{
			mUniqueKeyForColumn = null;
		}

		mBaseSegmentSeqNo = Long.parseLong(data.get(2));

	}

	/**
	 * Rebuilds the option vector in a fixed order: the placeholder, one option per user column,
	 * the topics option for listserv lists that have topics, subscribe time, activity, and then
	 * other segments of the list sorted by full path name. It needs mLeafList, so it is only valid
	 * after the constructor built one.
	 */
	public void initializeAvailableConditionTypes(){
		final HostedObjectBase hostedObject = mLeafList.getmHostedObject();
		mAvailableConditionTypes = new Vector<>();
		mAvailableConditionTypes.add(new HTMLSelectOption("", mBundle.getString("hosted/subscribersList.msg.selectConditionType")));

		// Pre-incremented per column, so the first column gets index 0, the same index
		// parseConditionType later passes to getFromAll.
		int userColumnIndex = -1;
		Iterator i;

		i = mInfoAboutUserColumns.mUserColumns.iteratorAll();
		while(i.hasNext()){
			final UserColumnDefinition ucd = (UserColumnDefinition) i.next();
			mAvailableConditionTypes.add(new HTMLSelectOption(
					getConditionType(++userColumnIndex, null, -1, true),
					Util.format(mBundle, "hosted/subscribersList.msg.userColumnCondition", new Object[]{ucd.getmName()})
					));
		}

		if (mHostedObject instanceof HostedListservList
		&& ((HostedListservList) mHostedObject).getmListservListHeader().getmListTopics() != null
		) {
			mAvailableConditionTypes.add(new HTMLSelectOption(
					getConditionType(-1, LeafThroughListSystemColumn.LISTSERV_LIST_TOPICS, -1, true),
					mBundle.getString("hosted/subscribersList.msg.topics")
					));
		}


		mAvailableConditionTypes.add(new HTMLSelectOption(
			getConditionType(-1, LeafThroughListSystemColumn.SUBSCRIBE_TIME, -1, true),
			mBundle.getString("hosted/subscribersList.msg.subscribeTime")
		));

		mAvailableConditionTypes.add(new HTMLSelectOption(
			getConditionType(-1, LeafThroughListSystemColumn.SEQ_NO, -1, true),
			mBundle.getString("hosted/subscribersList.msg.activity")
		));
		// Everything added after this point is a base-segment option.
		mFirstBaseSegmentOptionIndex = mAvailableConditionTypes.size();

		if(hostedObject instanceof HostedListBase){
			final HostedListBase list = (HostedListBase) hostedObject;
			i = list.getSubscriberListSegmentSeqNos();
			if(i.hasNext()){
				// Orders segments by full path name, so options appear alphabetically and not in
				// seq-number order.
				final TreeSet<Pair<Long, String> > segments = new TreeSet<>(Comparator.comparing(o -> o.mSecond));
				while(i.hasNext()){
					final long segmentSeqNo = (Long) i.next();
					// The segment being edited is never offered as its own base.
					if(segmentSeqNo==mSelectedSegmentSeqNo)
						continue;
					final SubscriberListSegment segment = list.getSubscriberListSegment(segmentSeqNo);
					// Seq numbers that no longer resolve to a segment are skipped.
					if(segment == null)
						continue;
					final String fullName = segment.getFullPathName(list, segmentSeqNo);
					segments.add(new Pair<>(segmentSeqNo, fullName));
				}
				for(final Pair<Long, String> p : segments){
					mAvailableConditionTypes.add(new HTMLSelectOption(
							getConditionType(-1, null, p.mFirst, true),
							Util.format(mBundle, "hosted/subscribersList.msg.segmentCondition", new Object[]{p.mSecond})
							));
				}
			}
		}
	}

	public String getListContainerSeqNo() {
		return mListContainerSeqNo;
	}

	public Vector<HTMLSelectOption> getAvailableConditionTypes(){
		return mAvailableConditionTypes;
	}

	/**
	 * Takes a key from the option vector and sets the column or base segment it names.
	 */
	public void setConditionType(String onthego){
		parseConditionType(onthego);
	}

	/**
	 * Rebuilds the key from the current column and segment state, so it matches the option
	 * selected in the vector.
	 */
	public String getConditionType(){
		return getConditionType(mUniqueKeyForColumn, mBaseSegmentSeqNo);
	}

	public long getBaseSegmentSeqNo(){
		return mBaseSegmentSeqNo;
	}

	public String getUniqueKeyForColumn(){
		return mUniqueKeyForColumn;
	}

	public void setUniqueKeyForColumn(String uniqueKeyForColumn) {
		mUniqueKeyForColumn = uniqueKeyForColumn;
	}

	/**
	 * True when no segment options followed the built-in options, for instance when the list's
	 * only segment is the one being edited.
	 */
	public boolean isBaseSegmentsListEmpty() {
		return (mAvailableConditionTypes.size() <= mFirstBaseSegmentOptionIndex);
	}

	/**
	 * True once either a column or a base segment has been chosen for a new condition.
	 */
	public boolean isSegmentSelectedForAdd(){
		if(mBaseSegmentSeqNo > -1 || mUniqueKeyForColumn != null)
			return true;
		else
			return false;
	}
	// ---
	// implementing HttpSessionBindingListener: makes sure
	// that unused object has all resources of SubscribersFilterViewData released
	// when HttpSession is expired
	// ---

	public void valueBound(HttpSessionBindingEvent event) {
	}

	/**
	 * Called when the object leaves the session, including on session expiry. Guarded because no
	 * leaf list exists for an incompletely defined object.
	 */
	@Override
	public void valueUnbound(HttpSessionBindingEvent event) {
		if(mLeafList != null)
			mLeafList.abortRetrieval(false);
	}

	/**
	 * This editor does not provide a recipients source.
	 */
	@Override
	public HostedObjectRecipientsSource getHostedObjectRecipientsSource() {
		throw new UnsupportedOperationException();
	}

	/**
	 * This editor does not provide target-group parameter settings.
	 */
	@Override
	public TargetGroupParameterSettings getmParameterSettings() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Runs inside the gatekeeper, with write locks on the container and then the list. With a
	 * selected segment it rejects a filter that uses that segment as a base, returning an error
	 * with the base segment's path; otherwise it stores the filter into the segment and persists
	 * the list. With no segment selected it creates a new segment node under the selected tree
	 * node and selects it after the tree is saved. Returns null on success; tree errors become an
	 * Error.
	 */
	@Override
	public ZErrorInfo applyChangedFilter(
			SubscribersFilterConditionGroup condition,
			HttpSession session)
	throws InternalServerException, InvalidUsageException {
		// Cast assumes a list; a container object throws ClassCastException here.
		HostedListBase list = (HostedListBase) mHostedObject;

		String seqNo = null;

		try (Gatekeeper g = LUIMain.GATEKEEPER.enter()) {

			try (
				Sync.Lock lock1 = Sync.getWriteLock(list.getListContainer());
				Sync.Lock lock2 = Sync.getWriteLock(list);
			) {

				ExplorerTreeViewState treeViewState = ExplorerTreeUtil.getTreeViewFromSession(session);

				ExplorerTree tree = (ExplorerTree) treeViewState.getmTree();
				TreeViewState.SelectedNode selectedNode0 = treeViewState.getmSelectedNode();

				// Taken before any new node is selected, so the tree is saved with the selection
				// the action began with.
				String selectedNodeSeqNo0 = selectedNode0.getmNodeSeqNo(); //needed for saving
				if(mSelectedSegmentSeqNo != -1){
					SubscribersFilterBaseSegmentCondition segmentCondition =
						condition.getSegmentConditionReferringToGivenBaseSegment(mSelectedSegmentSeqNo);
					if(segmentCondition != null){
						ZErrorInfo err = new ZErrorInfo(
								"hosted/subscribersList.err.invalidCyclicSegmentCondition",
								segmentCondition.getBaseSegmentFullPathName()
								);
						return err;
					}

					SubscriberListSegment segment = list.getSubscriberListSegment(mSelectedSegmentSeqNo);
					if(segment != null){
						condition.applyTimeZoneUserPreferences(session);
						segment.setConditions(condition);

						// The plain list view (create type NONE) in the same session is updated if
						// it shows the same container and list, so it reflects the new segment
						// filter at once.
						SubscribersFilterViewData filterData = (SubscribersFilterViewData) session.getAttribute(SubscribersFilterCreateType.NONE.getFilterViewDataSessionKey());
						if(filterData != null && filterData.isSameDatasetAndListSelected(mListContainerSeqNo, mListSeqNo)){
							filterData.getmLeafList().applySelectedSegmentCondition(condition, mSelectedSegmentSeqNo);
						}

						// Persists the list with the container's user columns; nothing is stored
						// when the segment number no longer resolves.
						list.store(
							list.getmOwner(),
							list.getListContainerSeqNo(),
							list.getListContainer().getmUserColumns()
						);
					}
				}else{
					SubscribersListSegmentTreeNodeContent segment = condition.createSubscriberListSegment(list, session, selectedNode0);

					seqNo = tree.getNodeSeqNoByContent(segment);

				}
				// The tree is saved on both paths, including when the segment was missing.
				tree.saveForUser((User)session.getAttribute(User.SESSION_KEY), selectedNodeSeqNo0);

				// Set only on the new-segment path, so an edited segment keeps the current
				// selection.
				if(seqNo != null){
					TreeViewState.SelectedNode selectedNode1 = treeViewState.selectNode(seqNo);
					((ExplorerTree.ExplorerTreeViewNodeContent) selectedNode1.getmNodeContent()).prepareNodeForView(session);
				}
			}
		} catch (TreeViewTree.NodeNotFoundException e) {
			throw new Error("Error creating empty subscriber list segment", e);
		} catch (TreeViewNode.AddChildNotSupportedException e) {
			throw new Error("Error creating empty subscriber list segment", e);
		} catch (TreeViewNode.ChildInvalidInParentException e) {
			throw new Error("Error creating empty subscriber list segment", e);
		}

		return null;
	}

	public SubscribersFilterCreateType getCreateType() {
		return mCreateType;
	}

	/**
	 * Decides whether this state still fits the selected tree node. With no leaf list it returns
	 * true. It finds the container and list seqNos of the current selection (from the recipients
	 * form for EDIT_SIMPLE_HOSTED_RECIPIENTS, otherwise from the node type) and returns false if
	 * they cannot be resolved or no user is in the session.
	 */
	public boolean isValidForSelectedNode(ExplorerTreeViewState treeViewState) throws InternalServerException {
		boolean check = true;
		if(mLeafList!=null){
			TreeViewState.SelectedNode selectedNode = treeViewState.getmSelectedNode();
			TreeViewNodeContent nodeContent = selectedNode.getmNodeContent();
			 
			String listContainerSeqNo = null;
			String listSeqNo = null;
			
			User user;
			try {
				user = (User) LUIMain.getFromSessionSafely(mSession, User.SESSION_KEY);
			} catch (InvalidUsageException e) {
				return false;
			}

			if(mCreateType == SubscribersFilterCreateType.EDIT_SIMPLE_HOSTED_RECIPIENTS) {
				
				TargetGroupRecipientsForm tgRecipientsForm = (TargetGroupRecipientsForm) mSession.getAttribute("targetGroupRecipientsForm");

				// Only a hosted-object source can be matched; any other source makes the state
				// invalid.
				if(tgRecipientsForm.getSource() instanceof HostedObjectRecipientsSource s2) {
					try {
						ListContainer container = s2.getListContainer(user);
						HostedListBase list = s2.getHostedList(user);
						
						listContainerSeqNo = container.getSeqNo();
						// A null list leaves listSeqNo null, which matches a state built for a
						// container.
						if(list != null) {
							listSeqNo = list.getmSeqNo();
						}
					} catch (HostedListBase.ListNotFoundException e) {
						return false;
					} catch (ListContainer.DatasetNotFoundException e) {
						return false;
					} catch (JobResponseRecipients.OriginalJobDeletedException e) {
						return false;
					}
				}
				else {
					return false;
				}
			}
			else if(mLeafList instanceof ListSubscribersLeafThroughList) {
				if(nodeContent instanceof HostedListWarehouseTreeNodeContent) {
					HostedListWarehouseTreeNodeContent nc = (HostedListWarehouseTreeNodeContent)nodeContent;
					listContainerSeqNo = nc.getListContainerSeqNo();
					listSeqNo = nc.getListSeqNo();
				}
				else if(nodeContent instanceof SubscribersListSegmentTreeNodeContent) {
					SubscribersListSegmentTreeNodeContent nc = (SubscribersListSegmentTreeNodeContent)nodeContent;
					listContainerSeqNo = nc.getListContainerSeqNo();
					listSeqNo = nc.getListSeqNo();
				}
				else if (mCreateType.mFilterConsumerSessionKey != null) {
					return false;
				}
			
			}
			else {
				if(nodeContent instanceof SubscribersListSegmentTreeNodeContent) {
					SubscribersListSegmentTreeNodeContent nc = (SubscribersListSegmentTreeNodeContent)nodeContent;
					listContainerSeqNo = nc.getListContainerSeqNo();
					listSeqNo = null;
				}
				else if(nodeContent instanceof DatasetTreeAnchorNodeContent) {
					DatasetTreeAnchorNodeContent nc = (DatasetTreeAnchorNodeContent)nodeContent;
					listContainerSeqNo = nc.getListContainerSeqNo();
					listSeqNo = null;
				}
				else if (mCreateType.mFilterConsumerSessionKey != null) {
					return false;
				}
            
			}
            
			// Without a consumer key, only a known container and unchanged profile structure are
			// required. With one, both seqNos must also equal those captured at construction.
			if (mCreateType.mFilterConsumerSessionKey == null) {
				return (mListContainerSeqNo != null && mLeafList.isProfileStructureUnchanged());
			}
			else {
				check = Util.areObjectsEqual(mListContainerSeqNo, listContainerSeqNo) 
						&& Util.areObjectsEqual(mListSeqNo, listSeqNo) 
						&& mLeafList.isProfileStructureUnchanged();
			}
		}

		return check;
	}

	public SubscribersLeafThroughList getmLeafList() {
		return mLeafList;
	}

	public HostedObjectBase getmHostedObject() {
		return mHostedObject;
	}

	public ZUserColumnsInfo getInfoAboutUserColumns(){
		return mInfoAboutUserColumns;
	}

	/**
	 * Maps a result value key to the current column definition by name; returns null for unknown
	 * keys and system columns.
	 */
	public UserColumnDefinition getUserColumn(String resultValueKey){
		LUILeafThroughList.ZResultValueKey key = mLeafList.getResultValueKey(resultValueKey);
		if(key!=null && key.mUserColumn!=null){
			return mInfoAboutUserColumns.mUserColumns.getByName(key.mUserColumn.getmName());
		}else{
			return null;
		}
	}
	/**
	 * Index among all user columns, the numbering used in condition-type keys; -1 for unknown keys
	 * and system columns.
	 */
	public int getUserColumnIndex(String resultValueKey){
		LUILeafThroughList.ZResultValueKey key = mLeafList.getResultValueKey(resultValueKey);
		if(key!=null && key.mUserColumn!=null) {
			return mInfoAboutUserColumns.mUserColumns.indexOfAll(key.mUserColumn.getmName());
		}else{
			return -1;
		}
	}

	/**
	 * Null for an unknown key, and also when the key names a user column but no system column.
	 */
	public  LeafThroughListSystemColumn getSystemColumn(String resultValueKey){
		LUILeafThroughList.ZResultValueKey key = mLeafList.getResultValueKey(resultValueKey);
		if(key==null){
			return  null;
		}else{
			return key.mLeafThroughListSystemColumn;
		}
	}


	public HttpSession getSession(){
		return mSession;
	}

	public SQLOrderBy getOrderBy(){
		return mOrderBy;
	}

	public SubscribersFilterConditionGroup getSelectedSegmentCondition() {
		return mLeafList == null ? null : mLeafList.getSelectedSegmentCondition();
	}

	public long getSelectedSegmentSeqNo() {
		return mSelectedSegmentSeqNo;
	}

	public SubscribersFilterConditionGroup getCustomSearchCondition() {
		return mLeafList == null ? null : mLeafList.getCustomSearchCondition();
	}

	/**
	 * A null condition counts as empty, so this is true when there is no leaf list at all.
	 */
	public boolean isEmpty() {
		SubscribersFilterConditionGroup selectedSegmentCondition = getSelectedSegmentCondition();
		SubscribersFilterConditionGroup customSearchCondition = getCustomSearchCondition();
		return (selectedSegmentCondition == null || selectedSegmentCondition.isEmpty())
		&& (customSearchCondition == null || customSearchCondition.isEmpty());
	}

	/**
	 * Repeats the constructor's final steps for edited conditions: apply both conditions and the
	 * order, save to the session, then call abortRetrieval(true). Does nothing if there is no leaf
	 * list.
	 */
	public void applyEditedConditionToLeafList(
			SubscribersFilterConditionGroup selectedSegmentCondition,
			SubscribersFilterConditionGroup customSearchCondition
	) {
		if(mLeafList == null)
			return;
		mLeafList.applySelectedSegmentCondition(selectedSegmentCondition, mSelectedSegmentSeqNo);
		mLeafList.applyCustomSearchCondition(customSearchCondition);
		if (mOrderBy != null)
			mLeafList.setOrderBy(mOrderBy);
		applyToSession();
		mLeafList.abortRetrieval(true);
	}

	/**
	 * Pushes the current mOrderBy to the leaf list even when it is null, then saves to the session
	 * and calls abortRetrieval(true).
	 */
	public void applyOrderByToLeafListAndRestartRetrieval() {
		if(mLeafList == null)
			return;
		mLeafList.setOrderBy(mOrderBy);
		applyToSession();
		mLeafList.abortRetrieval(true);
	}

	/**
	 * For create type NONE only, stores a fresh settings object under the same keys the
	 * constructor reads, holding the order, the custom search condition and the current
	 * user-column timestamps. The list timestamp stays -1 for containers. List leaf lists get the
	 * list-specific model, and others get the member model.
	 */
	private void applyToSession() {
		HostedObjectSubscribersListDisplaySettingsMap settingsMap = HostedObjectSubscribersListDisplaySettingsMap.get(mSession);
		if(mLeafList != null && mCreateType == SubscribersFilterCreateType.NONE) {
			HostedObjectBase hostedObject = mLeafList.getmHostedObject();
			
			long containerColumnsTimeStamp = hostedObject.getListContainer().getmUserColumnsTimeStamp();
			long listColumnsTimeStamp = -1;
			if (hostedObject instanceof HostedListBase) {
				listColumnsTimeStamp = hostedObject.getmUserColumnsTimeStamp();
			}
			

			HostedObjectSubscribersListDisplayModel settings;
			if (mLeafList instanceof ListSubscribersLeafThroughList)
				settings = new HostedListSubscribersListDisplayModel();
			else
				settings = new HostedObjectSubscribersListDisplayModel();
			settings.setOrderBy(mOrderBy);
			settings.setFilterConditions(mLeafList.getCustomSearchCondition());
			settings.setOriginalContainerColumnsTimeStamp(containerColumnsTimeStamp);
			if (settings instanceof HostedListSubscribersListDisplayModel) {
				((HostedListSubscribersListDisplayModel) settings).setOriginalListColumnsTimeStamp(listColumnsTimeStamp);
				if (mSelectedSegmentSeqNo != -1)
					settingsMap.setSubscribersListSegmentDisplaySettings(mListContainerSeqNo, mListSeqNo, mSelectedSegmentSeqNo, (HostedListSubscribersListDisplayModel) settings);
				else
					settingsMap.setSubscribersListDisplaySettings(mListContainerSeqNo, mListSeqNo, (HostedListSubscribersListDisplayModel) settings);
			}
			else {
				if (mSelectedSegmentSeqNo != -1)
					settingsMap.setMembersListSegmentDisplaySettings(mListContainerSeqNo, mSelectedSegmentSeqNo, settings);
				else
					settingsMap.setMembersListDisplaySettings(mListContainerSeqNo, settings);
			}
		}
	}

	public String getOperator_String() {
		return mOperator.toString();
	}

	/**
	 * valueOf throws IllegalArgumentException for a name that is not an Operator constant.
	 */
	public void setOperator_String(String operator) {
		mOperator = SubscribersFilterConditionGroup.Operator.valueOf(operator);
	}

	public SubscribersFilterConditionGroup.Operator getOperator() {
		return mOperator;
	}

	/**
	 * A null or non-numeric counter reads as -1.
	 */
	public long getNodeSelectionCounter() {
		long n;
		try {
			n = Long.parseLong(mNodeSelectionCounter);
		} catch (Throwable t) {
			n = -1;
		}
		return n;
	}

	public void setNodeSelectionCounter(String nodeSelectionCounter) {
		mNodeSelectionCounter = nodeSelectionCounter;
	}
	
	/**
	 * Compares against the seqNos captured at construction; for a container view mListSeqNo is
	 * null.
	 */
	public boolean isSameDatasetAndListSelected(String listContainerSeqNo, String listSeqNo) {
		return Util.areObjectsEqual(mListContainerSeqNo, listContainerSeqNo) 
				&& Util.areObjectsEqual(mListSeqNo, listSeqNo);
	}
}
