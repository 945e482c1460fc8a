/*
 * Model of a hosted subscriber list that lives inside a ListContainer (list group). It holds
 * list-level settings such as name-column indexes, page layout, subscription-status display
 * details, consent terms and growth thresholds, and it persists itself through the registry. It
 * copies lists within or between containers: copyToExistingContainer reconciles the source columns
 * with the target's and builds an index mapping, then copy() clones the list, repairs or drops
 * segments, remaps name columns, stores the copy and duplicates its importers. Bulk modify and
 * delete methods walk a ListSubscriberModifyDetails iterator in batches of 1000 rows, locking and
 * committing once per batch. In each method here that locks both a container and a list, the
 * container lock is taken first, and detectPossibleDeadlock checks that order.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.FilteredIterator;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lib.util.ReadOnlyIterator;
import com.mitevik.lib.util.ReflectionUtil;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Sync.Lock;
import com.mitevik.lib.util.Util;
import com.mitevik.lib.util.function.RunnableXA;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.action.ExternallyTriggeredAction;
import com.mitevik.lui.actions2.EditWebsitePlaceholderViewData;
import com.mitevik.lui.actions2.PublicWebsiteSettingsViewDataBase;
import com.mitevik.lui.db.ConnectionGetter;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.HostedObjectType;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.tables.ListGuardTable;
import com.mitevik.lui.hosted.action.HostedListActionBase;
import com.mitevik.lui.hosted.form.HostedListForm;
import com.mitevik.lui.hosted.form.RenameHostedListservListForm;
import com.mitevik.lui.hosted.model.ColumnDescriptionType;
import com.mitevik.lui.hosted.model.CompletionVerification;
import com.mitevik.lui.hosted.model.ConversionVerification;
import com.mitevik.lui.hosted.model.CustomizableObjectWithListOptions;
import com.mitevik.lui.hosted.model.CustomizableObjectWithProfileFields;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.ExposedUserValues;
import com.mitevik.lui.hosted.model.HostedDataImportersCache;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.ListContainerCache;
import com.mitevik.lui.hosted.model.ListSubscriberModifyDetails;
import com.mitevik.lui.hosted.model.ListservListHeaderParser;
import com.mitevik.lui.hosted.model.PendingDoubleOptinConfirmationsTableTask;
import com.mitevik.lui.hosted.model.ProfileStructureChangedByOtherUserException;
import com.mitevik.lui.hosted.model.SubscriberModifyDetails;
import com.mitevik.lui.hosted.model.SubscriberValuesModifier;
import com.mitevik.lui.hosted.model.SubscriberValuesType;
import com.mitevik.lui.hosted.model.SubscribersOrMembersListSelectionState;
import com.mitevik.lui.hosted.model.SubscriptionChangeSource;
import com.mitevik.lui.hosted.model.ZProfileChangeSourceDetails;
import com.mitevik.lui.hosted.model.ZSubscriptionChangeSourceDetails;
import com.mitevik.lui.hosted.model.ZXConflictingListFoundException;
import com.mitevik.lui.hosted.model.ZXRenameOfRevertableHLLRequiresConfirmationException;
import com.mitevik.lui.hosted.model.ZXUnableToRenameWhileSubscribersExistException;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.ListservListSubscriberOptions;
import com.mitevik.lui.hosted.model.it019.MappedUserColumnInfo;
import com.mitevik.lui.hosted.model.it019.PredefinedProfileFieldType;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.subs.model.ExposedProfileFieldBase;
import com.mitevik.lui.hosted.subs.model.InvalidRecursiveReplacementException;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverCustomValuesOnly;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.TriggerableSubscriberDownload;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.preferences.PreferencesScope;
import com.mitevik.lui.recipients.form.HeaderFieldType;
import com.mitevik.lui.recipients.model.HostedRecipientsIterator;
import com.mitevik.lui.recipients.model.ListSubscriptionStateCache;
import com.mitevik.lui.recipients.model.it019.HeaderUsageType;
import com.mitevik.lui.recipients.model.it019.Headers;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.ListHeaders;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.targetGroups.model.it019.GeneralInfo;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupHostedRecipientList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupWithParameters;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.function.BiPredicate;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Concrete list types supply clone(), the table wrapper, the change-source column name, subscriber
 * add and update, and copy-time initialization; instanceof checks below tell recipient lists from
 * listserv lists where the SQL or the tree content differs.
 */
public abstract class HostedListBase
extends HostedObjectInContainerBase
implements Cloneable
{
	private static final long serialVersionUID = -6511372860338088495L;
	public static final String HOSTED_LIST_PREFIX = "LUI_HOSTED";
	public static final String HOSTED_INDEX_PREFIX = "LUI_H";
	/**
	 * Built from the class's toString, so every subclass shares this one key; getFromSession reads
	 * it and getSessionKey returns it.
	 */
	public static final String SESSION_KEY =  HostedListBase.class.toString();

	/**
	 * Indexes into the combined column space, container columns first and list columns after them,
	 * that determineHeaders marks as NAME headers. The getter hands out a copy, and copy() remaps
	 * the array through columnIndexMapping when a list moves to another container.
	 */
	private volatile int[] mNameColumnIndexes;
	/**
	 * When true, getmNameColumnIndexes returns the container's indexes and ignores
	 * mNameColumnIndexes. Only the private setter and the copy constructor write it.
	 */
	private volatile boolean mUseContainerNameFieldIndexes;

	/**
	 * Optional per-list page layout; null or an empty customization makes
	 * hasCustomizedLayoutElements return false. It is cloned in the copy constructor and re-linked
	 * to this list by initListRefsAfterLoad.
	 */
	private volatile HostedListLayoutCustomization mListPagesLayout;

	/**
	 * Null means getSubscriptionStatusControlDisplayDetails falls back to the container default.
	 * initDisplayDetails fills it from the deprecated label, description and attribute fields.
	 */
	protected volatile ZCustomizableControlDisplayDetails mSubscriptionStatusControlDisplayDetails;
	/**
	 * Boxed so that null marks an object whose consent settings have not been converted yet.
	 * initDisplayDetails sets it. ismExplicitSubscriptionConsentRequired unboxes it, so it must
	 * hold a value before that getter is called.
	 */
	private volatile Boolean mExplicitSubscriptionConsentRequired;
	private volatile String mSubscriptionTerms;

	/**
	 * Per-list overrides for the growth thresholds. Null in any of the four fields sends the
	 * matching getter to the owner's preference default, or to its fixed fallback when there is no
	 * owner.
	 */
	private volatile Double mCustomExpectedNinetyDaysGrowth;
	private volatile Double mCustomExpectedThirtyDaysGrowth;
	private volatile Double mCustomExpectedSevenDaysGrowth;
	private volatile Boolean mCustomConsiderAdminAddsDeletes;

	/**
	 * Set only by setInvalid, under the write lock. Nothing in this class clears it, and the copy
	 * constructor carries it over to clones.
	 */
	private volatile boolean mInvalid;

	/**
	 * Tells if DB columns will be created by import.
	 */
	private volatile boolean mDefineColumnsByImport;


	/**
	 * Transient, so it is not serialized, and the copy constructor nulls it. It is rebuilt from
	 * mSeqNo by initListRefsAfterLoad and by the first store(), and stays null until one of those
	 * runs.
	 */
	protected transient volatile CustomizationId mCustomizationId;

	/**
	 * @deprecated converted into mSubscriptionStatusControlDisplayDetails by initDisplayDetails()
	 */
	@Deprecated private volatile String mSubscriptionStatusControlDefaultAttributes;

	/**
	 * @deprecated converted into mSubscriptionStatusControlDisplayDetails by initDisplayDetails()
	 */
	@Deprecated private volatile String mSubscriptionStatusControlLabel;

	/**
	 * @deprecated converted into mSubscriptionStatusControlDisplayDetails by initDisplayDetails()
	 */
	@Deprecated private volatile String mSubscriptionStatusControlDescription;

	//lock management
	public static final Set<Class<? extends Sync.LockTargetBase>> LOWER_LEVEL_LOCK_CLASSES;

	/**
	 * Lock classes that rank below a hosted list: DBSelectionList plus every class DBSelectionList
	 * itself ranks above. detectPossibleDeadlock warns when one of these is already held while a
	 * list is being locked.
	 */
	static
	{
		LOWER_LEVEL_LOCK_CLASSES = Util.asHashSet(
			DBSelectionList.class
			);
		LOWER_LEVEL_LOCK_CLASSES.addAll(DBSelectionList.LOWER_LEVEL_LOCK_CLASSES);
	}

	/**
	 * Used by clone() implementations. Segments are rebuilt one by one into a new map, and the
	 * name-index array and layout are duplicated, so changing the copy leaves the source
	 * untouched. Boxed settings and strings are shared because they cannot change.
	 */
	protected HostedListBase(
		@NotNull final HostedListBase source
		)
	{
		super(source);

		// Each SubscriberListSegment is constructed afresh from the source's segment under the
		// same key, so copy() can later repair or drop segments without touching the source list.
		final HashMap<Long, SubscriberListSegment> segments = new HashMap<>();
		for (Long seqNo: source.mSubscriberListSegments.keySet())
		{
			segments.put(seqNo, new SubscriberListSegment(source.mSubscriberListSegments.get(seqNo)));
		}
		mSubscriberListSegments = segments;

		// A null source array stays null in the copy; otherwise an equal-length copy is made.
		if (source.mNameColumnIndexes != null)
		{
			//TODO any validation makes sense here???
			int[] copy = new int[source.mNameColumnIndexes.length];
			System.arraycopy(source.mNameColumnIndexes, 0, copy, 0, source.mNameColumnIndexes.length);
			mNameColumnIndexes = copy;
		}

		mListPagesLayout = source.mListPagesLayout != null ? source.mListPagesLayout.clone() : null;

		mSubscriptionStatusControlDisplayDetails = source.mSubscriptionStatusControlDisplayDetails != null ? source.mSubscriptionStatusControlDisplayDetails.clone() : null;
		mExplicitSubscriptionConsentRequired = source.mExplicitSubscriptionConsentRequired; // immutable
		mSubscriptionTerms = source.mSubscriptionTerms; // immutable

		mCustomExpectedNinetyDaysGrowth = source.mCustomExpectedNinetyDaysGrowth; // immutable
		mCustomExpectedThirtyDaysGrowth = source.mCustomExpectedThirtyDaysGrowth; // immutable
		mCustomExpectedSevenDaysGrowth = source.mCustomExpectedSevenDaysGrowth; // immutable
		mCustomConsiderAdminAddsDeletes = source.mCustomConsiderAdminAddsDeletes; // immutable

		mInvalid = source.mInvalid; //primitive
		mUseContainerNameFieldIndexes = source.mUseContainerNameFieldIndexes; //primitive
		mDefineColumnsByImport = source.mDefineColumnsByImport; //primitive

		//don't copy transient member
		mCustomizationId = null;
	}

	/**
	 * New lists start open for subscribers and not restricted to subscribed users, the same values
	 * applyPublicWebsiteSettingsAndStore forces in single membership-area mode.
	 */
	protected HostedListBase()
	{
		mOpenForSubscribers = true;
		mRestrictedToSubscribedUsers = false;
	}

	/**
	 * Subclasses return a copy of their own concrete type; copy() relies on this before it rewires
	 * the clone to the target container.
	 */
	@Override
	protected abstract HostedListBase clone();


	/**
	 * Copies a list from one container into another existing container and places its node under
	 * targetNodeSeqNo in the target tree. Both containers are looked up in the cache before any
	 * lock is taken. A missing target container is reported as a deleted container, and a missing
	 * source container or list as a deleted list. Returns the fully stored copy.
	 */
	public static HostedListBase copyToExistingContainer(
		@NotNull final String sourceContainerSeqNo,
		@NotNull final String sourceListSeqNo,
		@NotNull final String targetContainerSeqNo,
		@NotNull final String targetNodeSeqNo,
		@NotNull final User user,
		@NotNull final ResourceBundle bundle
		) throws HostedListActionBase.ListContainerHasBeenDeletedException, HostedListActionBase.ListContainerNowClosedForAdminException, HostedListActionBase.ListHasBeenDeletedException, HostedListActionBase.ListNowClosedForAdminException, HostedListActionBase.ListNowInvalidException, ListContainer.ListNotAllowedInContainerException, TreeViewTree.NodeNotFoundException, InternalServerException
	{
		// Copying within the same container goes through copyToSameContainer, which needs no
		// column reconciliation.
		assert !sourceContainerSeqNo.equals(targetContainerSeqNo);

		final ListContainerCache cache = LUIMain.getListContainerCache();
		final ListContainer targetContainer = cache.getEntry(user, targetContainerSeqNo);
		if (targetContainer == null)
		{
			throw new HostedListActionBase.ListContainerHasBeenDeletedException(null);
		}

		//get source container and list:
		final ListContainer sourceContainer = cache.getEntry(user, sourceContainerSeqNo);

		// A vanished source container is reported the same way as a vanished list.
		final HostedListBase sourceList = sourceContainer != null ? sourceContainer.getHostedList(sourceListSeqNo) : null;
		if (sourceList == null)
		{
			throw new HostedListActionBase.ListHasBeenDeletedException(null);
		}

		/*
		 * Full locking protocol to avoid deadlocks:
		 */
		try (
			Gatekeeper GATEKEEPER = LUIMain.GATEKEEPER.enter(); //enter
			Sync.Lock mcLock = Sync.getLock(ListContainerCache.MULTI_CONTAINER_LOCK, user); //Cache lock
			Sync.Lock writeTargetLock = Sync.getWriteLock(targetContainer); //Target lock
			)
		{
			// Runs once the gatekeeper, the multi-container lock and the target write lock are
			// held, in that order. The target is verified again because it may have been deleted
			// or closed between the cache lookup and the lock.
			HostedListActionBase.verifyExists(targetContainer, CompletionVerification.YES, ConversionVerification.LIST_ONLY, user); //Note: verify target container

			//target is locked already, so access is ok
			if (targetContainer.getMembershipAreaMode() == MembershipAreaMode.SINGLE)
			{
				throw new ListContainer.ListNotAllowedInContainerException();
			}
			// The target node is checked before anything is changed, so a bad node seq no leaves
			// both containers untouched.
			if (!targetContainer.getmTree().containsNode(targetNodeSeqNo))
			{
				throw new TreeViewTree.NodeNotFoundException();
			}

			// The source container gets a write lock and the source list only a read lock; both
			// are taken after the target lock, matching the container-then-list order.
			try (
				Lock writeSourceLock = Sync.getWriteLock(sourceContainer); //Write lock on sourceContainer
				Lock readSourceLock = Sync.getReadLock(sourceList); //Read lock on sourceList
				)
			{
				// The source container and list are verified only now, after their locks are held.
				HostedListActionBase.verifyExists(sourceContainer, CompletionVerification.YES, ConversionVerification.LIST_ONLY, user); //Again, verify if sourceContainer is fine
				HostedListActionBase.verifyExists(sourceList, CompletionVerification.YES, ConversionVerification.NONE); //Verify is fine
				LUIMain.sLogger.log(sourceList, user, "Starting to copy list to different list group");

				assert !targetContainer.getmSeqNo().equals(sourceContainer.getmSeqNo()); //not same container

				// The switch happens only after every check has passed, so a refused copy never
				// changes the target's mode.
				if (targetContainer.getMembershipAreaMode() == MembershipAreaMode.LEGACY_SINGLE)
				{
					targetContainer.switchToMultiListMode();
				}

				// The source list's columns joined with its container's columns form the source
				// column space. newUserColumns starts as a clone of it and is trimmed and renamed
				// in step with the loop below. columnIndexMapping maps each source position to a
				// target position, and -1 marks a column that has no counterpart.
				final UserColumns sourceListUserColumns = HostedUtil.joinUserColumns(sourceList);
				UserColumns newUserColumns = (UserColumns) sourceListUserColumns.clone();
				int[] columnIndexMapping = new int[sourceListUserColumns.sizeOfAll()];
				Arrays.fill(columnIndexMapping, -1);

				// Kept parallel to newUserColumns: whenever a column is deleted from
				// newUserColumns, the entry at the same position is removed here too.
				final PetrifiableVector<MappedUserColumnInfo> userColumnsInfo = MappedUserColumnInfo.getMappedUserColumnInfos(sourceListUserColumns);

				final TreeSet<String> identicalColumnNames = new TreeSet<>();
				final TreeSet<String> columnNamesToRename = new TreeSet<>();
				final TreeSet<String> displayNamesToRename = new TreeSet<>();
				final UserColumns targetColumns = targetContainer.getmUserColumns();
				// These attributes are passed to equalsIgnoreAttributes when deciding whether a
				// same-named target column matches a source column; a match lets the copy reuse
				// the target column instead of adding a new one.
				final UserColumnDefinition.Attribute[] equalAttributes = new UserColumnDefinition.Attribute[]
				{
					UserColumnDefinition.Attribute.DISPLAY_NAME,
					UserColumnDefinition.Attribute.DESCRIPTION,
					UserColumnDefinition.Attribute.DEFAULT_STYLE_ATTRIBUTES,
				};

				// Classifies each source column. A same-named target column that matches goes to
				// identicalColumnNames, and one that differs goes to columnNamesToRename. A
				// case-insensitive display-name clash adds it to displayNamesToRename. Example:
				// source "city" equal to the target's "city" is reused, while source "zip" that
				// differs from the target's "zip" is renamed. If several columns are EMAIL_DOMAIN,
				// the last one's name is kept.
				String duplicateIndicatorFieldInTargetName = null;
				for (final Iterator<UserColumnDefinition> it = sourceListUserColumns.iteratorAll(); it.hasNext();)
				{
					UserColumnDefinition f = it.next();

					String fName = f.getmName();
					if (f.getmPredefinedType() == PredefinedProfileFieldType.EMAIL_DOMAIN)
					{
						duplicateIndicatorFieldInTargetName = f.getmName();
					}
					UserColumnDefinition targetF = targetColumns.getByName(fName);
					if (targetF != null)
					{
						if (targetF.equalsIgnoreAttributes(f, equalAttributes))
						{
							identicalColumnNames.add(fName);
						}
						else
						{
							columnNamesToRename.add(fName);
						}
					}
					if (targetColumns.containsFieldWithDisplayNameIgnoreCase(f.getmDisplayName()))
					{
						displayNamesToRename.add(fName);
					}
				}

				// Excludes derived columns whose rule references a reused or already excluded
				// column, and drops them from both rename sets. The pass repeats until it excludes
				// nothing, so chains are followed. Example: A identical, B derived from A, C
				// derived from B. Pass one excludes B, pass two excludes C, pass three finds
				// nothing and ends. referenceNames is a snapshot per pass, which is why C waits
				// for the second pass.
				final TreeSet<String> excludedColumnNames = new TreeSet<>();
				boolean iterate;
				do
				{
					TreeSet<String> referenceNames = new TreeSet<>();
					referenceNames.addAll(identicalColumnNames);
					referenceNames.addAll(excludedColumnNames);
					FilteredIterator<UserColumnDefinition> it = new FilteredIterator<>(
						sourceListUserColumns.iteratorAll(),
						object ->
						{
							UserColumnDefinition f = object;
							return !referenceNames.contains(f.getmName()) && f.isDerivedColumn();
						});
					iterate = false;
					while (it.hasNext())
					{
						UserColumnDefinition derivedField = it.next();
						DerivationRule rule = derivedField.getmDerivationRule();
						for (String name : referenceNames)
						{
							if (rule.isFieldReferenced(name))
							{
								iterate = true;
								String dfName = derivedField.getmName();
								excludedColumnNames.add(dfName);
								columnNamesToRename.remove(dfName);
								displayNamesToRename.remove(dfName);
								break;
							}
						}
					}
				}
				while (iterate);

				// Columns added by the copy are appended after every existing target column, so a
				// kept column at position newPos in newUserColumns maps to targetColumnCount +
				// newPos.
				final int targetColumnCount = targetColumns.sizeOfAll();

				// oldPos walks the source columns. newPos walks newUserColumns, which shrinks on
				// deletion, so it does not advance for deleted columns. Example: source [a,b,c],
				// target of 5 columns, b identical to target index 2: a maps to 5, b is deleted
				// and maps to 2, c is now at newPos 1 and maps to 6.
				int oldPos = 0;
				int newPos = 0;

				for (Iterator<UserColumnDefinition> it = sourceListUserColumns.iteratorAll(); it.hasNext(); oldPos++)
				{
					UserColumnDefinition f = it.next();
					String fName = f.getmName();

					/**
					 * TODO: what if email domain does not exist in target?
					 */
					if (fName.equals(duplicateIndicatorFieldInTargetName))
					{
						// The EMAIL_DOMAIN column is kept as an ordinary new column with its
						// predefined type cleared, and its mapping entry is left at -1.
						UserColumnDefinition uuf = newUserColumns.getFromAll(newPos);
						uuf.setmPredefinedType(null); //unlink ONLY from 'predefined type'
						newPos++;
						continue;
					}
					if (!identicalColumnNames.contains(fName) && !excludedColumnNames.contains(fName))
					{
						UserColumnDefinition newF = newUserColumns.getFromAll(newPos);

						if (columnNamesToRename.contains(fName))
						{
							// Name clashes get a "_n" suffix that is free in both the target and
							// the columns being built, e.g. "zip" becomes "zip_1", or "zip_2" if
							// "zip_1" is taken.
							newF.setmName(getUniqueName(fName, i -> "_" + i, (c, n) -> c.containsFieldWithName(n), targetColumns, newUserColumns));
						}
						if (displayNamesToRename.contains(fName))
						{
							// Display names get " (n)" instead, checked case-insensitively in both
							// column sets, e.g. "Zip" becomes "Zip (1)".
							newF.setmDisplayName(getUniqueName(f.getmDisplayName(), i -> " (" + i + ")", (c, n) -> c.containsFieldWithDisplayNameIgnoreCase(n), targetColumns, newUserColumns));
						}

						// Mapping is assigned after any renaming; the position, not the name,
						// decides the target index.
						columnIndexMapping[oldPos] = targetColumnCount + newPos;
						newPos++;
					}
					else
					{
						//remove column from user columns and remove info
						newUserColumns.deleteEntryAt(newPos);
						// Deleting at newPos without advancing it keeps newUserColumns and
						// userColumnsInfo aligned with the next source column.
						userColumnsInfo.remove(newPos);

						if (identicalColumnNames.contains(fName))
						{
							// Reused columns map to the existing target column's index in the
							// target's full column list.
							columnIndexMapping[oldPos] = targetColumns.indexOfAll(targetColumns.getByName(fName));
						}
						else
						{
							columnIndexMapping[oldPos] = -1; //should already be initialised to -1...
						}
					}
				}

				// Runs once, after every rename and deletion, so the column infos are reconciled
				// against the final newUserColumns.
				newUserColumns.applyColumnNameChanges(userColumnsInfo, sourceListUserColumns);

				// copy() stores the new list and attaches it to the target container; the index
				// mapping lets it translate segments and name indexes.
				HostedListBase copy = sourceList.copy(targetContainer, newUserColumns, columnIndexMapping, user, bundle); //copy

				//add new tree node
				try
				{
					// The new list node goes under targetNodeSeqNo, then the segment subtree below
					// the source list's node is replicated under it. Tree exceptions are treated
					// as impossible because the target node was checked above and both containers
					// are write-locked.
					String nodeSeqNo = targetContainer.getmTree().createNode(targetNodeSeqNo, new HostedListWarehouseTreeNodeContent(copy));
					TreeViewTree tree = sourceContainer.getmTree();
					copy.copyListSegmentTreeRecursive(nodeSeqNo, tree.getNode(tree.getNodeSeqNoByContent(new HostedListWarehouseTreeNodeContent(sourceList))).getChildren());
				}
				catch (TreeViewTree.NodeNotFoundException | TreeViewNode.ChildInvalidInParentException | TreeViewNode.AddChildNotSupportedException e)
				{
					throw new Error("Should not happen", e);
				}

				// Stored after the tree change so the newly added list and segment nodes are
				// persisted with the container.
				targetContainer.store(user); //Must store container, since new segment nodes were added

				LUIMain.sLogger.log(sourceList, user, "Copying list completed, new list '" + copy.getmName() + "'\"' (" + copy.getmSeqNo() + ") successfully created in list group \""
					+ targetContainer.getmName() + "\" (" + targetContainerSeqNo + ")");
				return copy;
			}
		}
	}

	/**
	 * Copies into a container supplied by the caller, either with no list columns or with a clone
	 * of this list's columns. No index mapping is passed, so the name-column indexes are carried
	 * over unchanged.
	 */
	@NotNull
	public HostedListBase copyToNewContainer(
		@NotNull final ListContainer targetContainer,
		boolean withoutUserColumns,
		@NotNull final User user,
		@NotNull final ResourceBundle bundle
		) throws InternalServerException
	{
		final HostedListBase result;

		if (withoutUserColumns)
		{
			result = copy(targetContainer, new UserColumns(), null, user, bundle);
		}
		else
		{
			result = copy(targetContainer, (UserColumns) mUserColumns.clone(), null, user, bundle);
		}

		return result;
	}

	/**
	 * Same container and cloned columns, so no index mapping is needed and name indexes stay as
	 * they are.
	 */
	@NotNull
	public HostedListBase copyToSameContainer(
		@NotNull final User user,
		@NotNull final ResourceBundle bundle
		) throws InternalServerException
	{
		return copy(mMyListContainer, (UserColumns) mUserColumns.clone(), null, user, bundle); // same container, same columns
	}

	/**
	 * Copies this list into the given list group.
	 * @param targetGroup target ListGroup
	 * @param targetColumns Columns to use in target Group
	 * @param columnIndexMapping mapping of row column values
	 * @return fully initialized, copied List
	 * @throws InternalServerException
	 */
	@NotNull
	private HostedListBase copy(
		@NotNull final ListContainer targetGroup,
		@NotNull final UserColumns targetColumns,
		@Nullable int[] columnIndexMapping,
		@NotNull final User user,
		@NotNull final ResourceBundle bundle
		) throws InternalServerException
	{
		// The clone is rewired to the target group before its write lock is taken; every later
		// change to the copy happens under that lock.
		final HostedListBase copy = this.clone();
		copy.mMyListContainer = targetGroup;

		// Copy concurrent stored data
		try (Lock copyWriteLock = Sync.getWriteLock(copy))
		{
			// The columns are validated against the target group's default layout version, and
			// their multi-value mapping tables are set up before any segment is checked.
			copy.mUserColumns = targetColumns;
			copy.mUserColumns.validateDefaultAttributes(targetGroup.getmDefaultLayoutVersion());
			copy.mUserColumns.initMultiValueColumnMappingTables();

			// A fresh map holding the clone's segment objects, so entries can be removed below
			// without iterating and removing on the same map.
			final HashMap<Long, SubscriberListSegment> copyOfSegments = new HashMap<>();
			for (Long aKey: copy.mSubscriberListSegments.keySet())
			{
				copyOfSegments.put(aKey, copy.mSubscriberListSegments.get(aKey));
			}

			// also update segments (filters and conditions)
			final Vector<Long> segmentsToRemove = new Vector<>();

			/*
			 * check each segment for validity. This method call may update
			 * references
			 */
			ZUserColumnsInfo userColumnsInfo = HostedUtil.getUserColumnsInfo(this);
			// Segments are filtered in three stages. First, compatibility with the target's
			// membership-area mode, which may repair a segment. Second, column references via
			// columnIndexMapping. Third, base-segment validity. A failure at any stage puts the
			// key in segmentsToRemove, and later stages skip keys already there.
			final MembershipAreaMode mode = targetGroup.getMembershipAreaMode();
			for (Long aKey: copyOfSegments.keySet())
			{
				SubscriberListSegment aSegment = copyOfSegments.get(aKey);
				if (!aSegment.checkCompatibilityAndRepairIfPossible(copyOfSegments, mode, userColumnsInfo))
				{
					segmentsToRemove.add(aKey);
				}
			}

			userColumnsInfo = HostedUtil.getUserColumnsInfo(this);

			// first check if mappings contain all columns needed
			for (Long aKey: copyOfSegments.keySet())
			{
				// Segments already marked for removal are not checked against the mapping.
				if (segmentsToRemove.contains(aKey))
				{
					continue;
				}

				SubscriberListSegment aSegment = copyOfSegments.get(aKey);
				if (!aSegment.checkAndUpdateColumnReferencesIfPossible(userColumnsInfo, columnIndexMapping))
				{
					//remove unmapped segments
					segmentsToRemove.add(aKey);
				}
			}

			// A segment built on a removed segment becomes invalid itself, and removing it can
			// invalidate yet another, so passes repeat until one removes nothing. Example: S3
			// based on S2 based on S1, with S1 removed: S2 and S3 are removed in one or two passes
			// depending on hash order, and a final pass confirms nothing changed.
			boolean runAgain;
			do
			{
				runAgain = false;

				for (Long aKey: copyOfSegments.keySet())
				{
					if (segmentsToRemove.contains(aKey))
					{
						continue;
					}

					SubscriberListSegment aSegment = copyOfSegments.get(aKey);
					if (!aSegment.areAllBaseSegmentsValid(segmentsToRemove))
					{
						//remove invalid segments
						segmentsToRemove.add(aKey);
						runAgain = true;
					}
				}
			}
			while (runAgain);

			// with appropriate modes remove invalid copyOfSegments
			for (Long aKey: segmentsToRemove)
			{
				// Removal happens only after all checks, so every check saw the same map.
				copyOfSegments.remove(aKey);
			}

			copy.mSubscriberListSegments = copyOfSegments;

			//TODO: Transferring names (by index) breaks down as soon as list supplies it's own columns
			if ((columnIndexMapping != null) && (copy.mNameColumnIndexes != null) && (copy.mNameColumnIndexes.length > 0))
			{
				// Each name index is translated through the mapping. If any one lands on -1, the
				// whole array becomes null instead of keeping a partial set. Example: names [1,3]
				// with mapping[1]=7 and mapping[3]=-1 give null; with mapping[3]=8 they give
				// [7,8].
				int[] newNameColumnIndexes = new int[copy.mNameColumnIndexes.length];
				for (int i = 0; i < copy.mNameColumnIndexes.length; i++)
				{
					int newIndex = columnIndexMapping[copy.mNameColumnIndexes[i]];
					if (newIndex < 0)
					{
						newNameColumnIndexes = null;
						break;
					}
					newNameColumnIndexes[i] = newIndex;
				}
				copy.mNameColumnIndexes = newNameColumnIndexes;
			}

			// Stored once so the copy is registered before it is added to the group and
			// initialized, then stored again after initListDuringCopy so the subclass's changes
			// are persisted as well.
			copy.store(user, targetGroup.getmSeqNo(), targetGroup.getmUserColumns());
			targetGroup.addHostedList(copy);
			copy.initListAfterLoad(targetGroup);
			copy.initListDuringCopy(this, user, bundle);
			copy.store(user, targetGroup.getmSeqNo(), targetGroup.getmUserColumns());
			// The seq no is read after storing, so the copied importers are filed under the copy.
			final String newListSeqNo = copy.getmSeqNo();

			// Each importer of this (source) list is duplicated with its copy constructor and
			// stored under the target group and the new list's seq no.
			for (Iterator<HostedDataImporter> iter = getImporters(); iter.hasNext();)
			{
				final HostedDataImporter aImporter = iter.next();
				final HostedDataImporter aNewImporter = new HostedDataImporter(aImporter);
				aNewImporter.store(targetGroup.getmSeqNo(), newListSeqNo, user);
			}
		}

		return copy;
	}

	/**
	 * Subclass hook run after the copy is attached to its group and initialized, and before the
	 * second store.
	 */
	protected abstract void initListDuringCopy(@NotNull HostedListBase source, @NotNull User user, @NotNull ResourceBundle bundle) throws InternalServerException;

	/**
	 * Rebuilds a segment subtree in this list's container tree. Segment nodes point at this list's
	 * segment with the same seq no, and are skipped when copy() dropped that segment. Folder nodes
	 * are recreated with this list's ids and descended into. Any other node content is an Error.
	 */
	private void copyListSegmentTreeRecursive(@NotNull final String targetParentSeqNo, @NotNull final Iterator<TreeViewNode> nodes)
	{
		TreeViewTree myTree = getListContainer().getmTree();

		while (nodes.hasNext())
		{
			try
			{
				final TreeViewNode aNode = nodes.next();
				final TreeViewNodeContent aContent = aNode.getmContent();
				if (aContent instanceof SubscribersListSegmentTreeNodeContent)
				{
					final SubscribersListSegmentTreeNodeContent listSegmentContent = (SubscribersListSegmentTreeNodeContent) aContent;
					final long segmentSeqNo = listSegmentContent.getSegmentSeqNo();
					// A null segment means the copy removed it as invalid, so its tree node is not
					// recreated.
					SubscriberListSegment aSegment = getSubscriberListSegment(segmentSeqNo);
					if (aSegment != null)
					{
						myTree.createNode(targetParentSeqNo, new SubscribersListSegmentTreeNodeContent(this, aSegment, segmentSeqNo));
					}
				}
				else if (aContent instanceof SubscribersListSegmentFolderNodeContent)
				{
					SubscribersListSegmentFolderNodeContent folderContent = (SubscribersListSegmentFolderNodeContent) aContent;
					String folderName = folderContent.getFolderName();
					// The folder keeps its name but belongs to this list's container and seq no;
					// its children go under the new folder node.
					String newParentSeqNo = myTree.createNode(targetParentSeqNo, new SubscribersListSegmentFolderNodeContent(folderName, getListContainerSeqNo(), getmSeqNo()));
					copyListSegmentTreeRecursive(newParentSeqNo, aNode.getChildren());
				}
				else
				{
					throw new Error("Should not happen");
				}
			}
			catch (TreeViewTree.NodeNotFoundException | TreeViewNode.ChildInvalidInParentException | TreeViewNode.AddChildNotSupportedException e)
			{
				throw new Error("Should not happen");
			}
		}
	}

	public abstract void defineTableWrapper();

	/**
	 * Takes the write lock so the flag is not set while another thread holds the list locked.
	 */
	public void setInvalid()
	{
		try (
			Lock writeLock = Sync.getWriteLock(this);
			)
		{
			mInvalid = true;
		}
	}

	public boolean isInvalid()
	{
		return mInvalid;
	}

	public boolean ismDefineColumnsByImport()
	{
		return mDefineColumnsByImport;
	}

	/**
	 * No lock is taken; only the volatile write orders this value for other threads.
	 */
	public void setmDefineColumnsByImport(
		boolean defineColumnsByImport)
	{
		mDefineColumnsByImport = defineColumnsByImport;
	}

	/**
	 * The session may hold an outdated instance, so the list is fetched again from its container
	 * by seq no. The result is null when the container no longer has that list, and it is the
	 * session object itself when that object has no container.
	 */
	public static HostedListBase getFromSession(
		HttpSession session
		) throws InternalServerException
	{
		HostedListBase hl = (HostedListBase) session.getAttribute(SESSION_KEY);
		/*
		 * init after getting from cache
		 */
		if (hl != null)
		{
			ListContainer g = hl.getListContainer();
			if (g != null)
			{
				hl = g.getHostedList(hl.getmSeqNo());
			}
		}
		return hl;
	}

	/**
	 * Initializes a list from an old-format hosted list.
	 */
	public static void initFromOld(
		HostedListBase _me,
		com.mitevik.lui.hosted.model.it019.HostedListBase old)
	{
		/*
		 * init parent
		 */
		HostedObjectInContainerBase.initFromOld(_me, old);
		/*
		 * init local
		 */
		try
		{
			// Any reflection or conversion failure is turned into an Error, so a broken old object
			// stops the conversion.
			_me.mNameColumnIndexes = old.getmNameColumnIndexes();
			_me.mListPagesLayout = HostedListLayoutCustomization.createFromOld((com.mitevik.lui.hosted.model.it019.HostedListLayoutCustomization) ReflectionUtil.getPrivateField(com.mitevik.lui.hosted.model.it019.HostedListBase.class, old, "mListPagesLayout"));
		}
		catch (Exception e)
		{
			throw new Error(e);
		}

		// Only the old default attributes are carried over, so initDisplayDetails uses them with
		// the bundle's label and description.
		_me.mSubscriptionStatusControlDefaultAttributes = old.getmSubscriptionStatusControlDefaultAttributes();

		//convert subscription status control details:
		_me.initDisplayDetails();
	}

	/**
	 * Runs during Java deserialization; after the fields are read, initDisplayDetails converts
	 * objects that carry only the deprecated fields.
	 */
	private void readObject(
		ObjectInputStream ois
		) throws IOException, ClassNotFoundException
	{
		ois.defaultReadObject();

		//convert subscription status control details:
		this.initDisplayDetails();
	}

	/**
	 * Map changes take the write lock; the single-segment getter below reads without a lock.
	 */
	public void addSubscriberListSegment(
		long segmentSeqNo,
		SubscriberListSegment aSegment
		)
	{
		try (
			Lock writeLock = Sync.getWriteLock(this);
			)
		{
			mSubscriberListSegments.put(segmentSeqNo, aSegment);
		}
	}

	public void deleteSubscriberListSegment(
		long segmentSeqNo
		)
	{
		try (
			Lock writeLock = Sync.getWriteLock(this);
			)
		{
			mSubscriberListSegments.remove(segmentSeqNo);
		}
	}

	public SubscriberListSegment getSubscriberListSegment(
		long segmentSeqNo
		)
	{
		return mSubscriberListSegments.get(segmentSeqNo);
	}

	@NotNull
	public Iterator<Long> getSubscriberListSegmentSeqNos()
	{
		// Wrapped so callers cannot remove segments through the iterator; it walks the live key
		// set.
		return new ReadOnlyIterator<Long>(mSubscriberListSegments.keySet().iterator());
	}

	/**
	 * Converts deprecated fields into the newer ones. It is called from deserialization and from
	 * initFromOld, and it does nothing once both values are set.
	 */
	protected void initDisplayDetails()
	{
		//convert subscription status control display details:
		if (mSubscriptionStatusControlDisplayDetails == null)
		{
			// Conversion starts only when the label or the default attributes exist; a description
			// alone does not trigger it.
			if (mSubscriptionStatusControlDefaultAttributes != null || mSubscriptionStatusControlLabel != null)
			{
				//convert:
				ResourceBundle bundle = HostedUtil.getSubscriberPageBundle(Locale.US);
				// A missing label or description is filled from the US-locale subscriber-page
				// bundle defaults, whatever the list's own locale.
				ZCustomizableControlDisplayDetails tmpFallbackDetails = ListContainer.getDefaultControlDisplayDetails(bundle, "hosted/subs.label.subscriptionStatus", null);
				mSubscriptionStatusControlDisplayDetails = new ZCustomizableControlDisplayDetails(
					mSubscriptionStatusControlLabel == null ? tmpFallbackDetails.mLabel : mSubscriptionStatusControlLabel,
					mSubscriptionStatusControlDescription == null ? tmpFallbackDetails.mDescription : mSubscriptionStatusControlDescription,
					mSubscriptionStatusControlDefaultAttributes);
				//zero old fields:
				mSubscriptionStatusControlDefaultAttributes = null;
				// The deprecated fields are cleared so the conversion cannot run again on a later
				// load.
				mSubscriptionStatusControlLabel = null;
				mSubscriptionStatusControlDescription = null;
			}
		}

		/*
		 * convert explicit subscription consent required details:
		 */
		if (mExplicitSubscriptionConsentRequired == null)
		{
			// The flag becomes true exactly when the list has a CONSENT_TO_TERMS column, and the
			// terms are taken from that column's description, or null when there is none.
			UserColumnDefinition consentField = getConsentField();
			mSubscriptionTerms = consentField == null ? null : consentField.getmDescription();
			mExplicitSubscriptionConsentRequired = consentField != null;
		}
	}

	/**
	 * Builds merge headers for a list. In mail-merge mode only merge field names are used, and the
	 * first becomes the EMAIL header. Otherwise the container's single columns come first, then
	 * the list's, then appendHeaders. When isMailMergeField and isListservList are both true,
	 * aList must be a HostedListservList because of the cast.
	 */
	public static ListHeaders determineHeaders(
		HostedListBase aList,
		PetrifiableVector<Headers.HeaderField> appendHeaders,
		boolean isMailMergeField,
		boolean isListservList)
	{
		HeaderUsageType myHeaderUsage = null;
		Collection<String> myMergeFields;
		Vector<Headers.HeaderField> myMergeHeaders = new Vector<>();

		if (isMailMergeField)
		{
			if (isListservList)
			{
				myMergeFields = ((HostedListservList) aList).getMergeHeaderValues();
				myHeaderUsage = HeaderUsageType.MAILMERGE;
			}
			else
			{
				// Non-listserv lists in mail-merge mode get the single field "*TO", which becomes
				// the EMAIL header, with header usage IGNORE.
				myMergeFields = Collections.singleton("*TO");
				myHeaderUsage = HeaderUsageType.IGNORE;
			}

			boolean isFirst = true;
			for (final String value : myMergeFields)
			{
				myMergeHeaders.add(new Headers.HeaderField((isFirst) ? HeaderFieldType.EMAIL : HeaderFieldType.STANDARD_MERGE_FIELD, value, value));
				isFirst = false;
			}

			return new ListHeaders(myMergeHeaders, "", "", myHeaderUsage, null);
		}

		//initialize name column infos
		final ListContainer listContainer = aList.getListContainer();
		// A sorted set lets each column test its index with contains; a null index array marks no
		// NAME columns.
		final TreeSet<Integer> nameColumnIndexes = new TreeSet<>();
		int[] temp = aList.getmNameColumnIndexes();

		if (temp != null)
		{
			for (int anItem : temp)
			{
				nameColumnIndexes.add(anItem);
			}
		}

		final UserColumns listContainerUserColumns = listContainer.getmUserColumns();
		// Container column 0 always becomes the EMAIL header, and any container column whose index
		// is a name index becomes NAME.
		for (int anItemIndex = 0; anItemIndex < listContainerUserColumns.sizeOfSingle(); anItemIndex++)
		{
			String aColumnName = listContainerUserColumns.getFromSingle(anItemIndex).getmName();
			myMergeHeaders.addElement(new Headers.HeaderField((anItemIndex == 0) ? HeaderFieldType.EMAIL : nameColumnIndexes.contains(anItemIndex) ? HeaderFieldType.NAME : HeaderFieldType.STANDARD_MERGE_FIELD,
				aColumnName, aColumnName));
		}

		final UserColumns userColumns = aList.getmUserColumns();
		for (int anItemIndex = 0; anItemIndex < userColumns.sizeOfSingle(); anItemIndex++)
		{
			String aColumnName = userColumns.getFromSingle(anItemIndex).getmName();
			// List columns are tested at their combined index. Example: 3 container columns and
			// name indexes {1,4}: container column 1 is NAME, and list column 1 (combined index 4)
			// is NAME.
			myMergeHeaders.addElement(new Headers.HeaderField(nameColumnIndexes.contains(listContainerUserColumns.sizeOfSingle() + anItemIndex) ? HeaderFieldType.NAME : HeaderFieldType.STANDARD_MERGE_FIELD, aColumnName,
				aColumnName));
		}

		if (appendHeaders != null)
		{
			myMergeHeaders.addAll(appendHeaders);
		}

		return new ListHeaders(myMergeHeaders, "", "", HeaderUsageType.MAILMERGE, null);
	}

	/**
	 * Finishes a list after import. It calls the superclass initialization directly, so this
	 * class's override, with its customization id, layout link and table check, is skipped. It
	 * then stores the list under the container's owner while the container is read-locked.
	 */
	public void postProcessAfterImport(
		ListContainer container
		) throws InternalServerException
	{
		try (
			final Lock readGroupLock = Sync.getReadLock(container);
			final Lock writeListLock = Sync.getWriteLock(this);
			)
		{
			super.initListAfterLoad(container);
			this.store(container.getmOwner(), container.getmSeqNo(), container.getmUserColumns());
		}
	}

	/**
	 * Initializes the list's references after load without persisting anything.
	 *
	 * @param parent
	 * @throws InternalServerException
	 */
	public void initListRefsAfterLoad(
		ListContainer parent
		) throws InternalServerException
	{
		// The superclass part runs first, then the customization id is rebuilt from mSeqNo and the
		// layout is linked back to this list. Nothing is persisted.
		super.initListAfterLoad(parent);

		this.mCustomizationId = new CustomizationId(CustomizationId.ObjectType.HOSTED_LIST, this.mSeqNo);

		if (mListPagesLayout != null)
		{
			mListPagesLayout.initAfterListLoad(this);
		}
	}

	/**
	 * Full load initialization: the references are set first. Then, for a stored list, the table's
	 * existence is checked and the join tree is built when the table exists. An SQL failure
	 * becomes InternalServerException, and in that case super.initAfterLoad is not reached.
	 */
	@Override
	public void initListAfterLoad(
		ListContainer parent
		) throws InternalServerException
	{
		try
		{
			initListRefsAfterLoad(parent);

			// A null seq no means the list was never stored, so there can be no table and no
			// connection is opened.
			if (mSeqNo == null)
			{
				//not stored yet
				mTableCreated = false;
			}
			else
			{
				try (
					final Connection conn = LUIMain.getMainDBConnection();
					final Lock readLock = Sync.getReadLock(this)
					)
				{
					// Only a completely defined list can have a table; for others the flag is
					// forced to false and the wrapper is not initialized.
					if (isCompletelyDefined())
					{
						mTableCreated = mTableWrapper.checkIsTableCreated(conn);
						mTableWrapper.initWrapper(parent.getmSeqNo(), parent.getmUserColumns());
					}
					else
					{
						mTableCreated = false;
					}

					if (mTableCreated)
					{
						initJoinTree();
					}
				}
			}
		}
		catch (SQLException sqle)
		{
			throw new InternalServerException("Unable to initialize list", sqle);
		}
		super.initAfterLoad();
	}

	/**
	 * Reads one system column of the subscriber's row to tell the state. NO_PROFILE_FOUND means no
	 * row or no table. Otherwise the value decides between SUBSCRIBED_NOMAIL and SUBSCRIBED_MAIL.
	 * Any list that is not a HostedRecipientList is read as a listserv list.
	 */
	public ListSubscriptionStateCache.SubscriptionState getSubscriptionState(
		long subscriberSeqNo,
		Connection conn
		) throws InternalServerException
	{
		String myEmail = null;
		if (ismTableCreated())
		{
			ZColumnDefinition[] systemColumns = mTableWrapper.getSystemColumns();

			//get values:
			StringBuilder selectWhereIsClause = new StringBuilder();
			selectWhereIsClause.append("select ");
			/*
			 * TODO: Memberships-Area Mode
			 */
			selectWhereIsClause.append(this instanceof HostedRecipientList ? systemColumns[4].mName : systemColumns[2].mName);
			selectWhereIsClause.append(" from ");
			selectWhereIsClause.append(mTableWrapper.getTableName()); //table
			selectWhereIsClause.append(" where ");
			selectWhereIsClause.append(getSeqNoColumnName());
			selectWhereIsClause.append("=?");

			try (
				final ConnectionGetter g = new ConnectionGetter(conn);
				final PreparedStatement ps = g.mConn.prepareStatement(selectWhereIsClause.toString());
				)
			{
				ps.setLong(1, subscriberSeqNo);

				try (ResultSet rs = ps.executeQuery())
				{
					if (rs.next())
					{
						myEmail = rs.getString(1);
					}
				}
			}
			catch (SQLException sqle)
			{
				throw new InternalServerException("Unable to get subscriber values", sqle);
			}
		}

		boolean noEmail;
		if (this instanceof HostedRecipientList)
		{
			// For recipient lists the value is parsed as a boolean, and true means no mail.
			// Example: "true" gives SUBSCRIBED_NOMAIL, "false" gives SUBSCRIBED_MAIL.
			noEmail = myEmail == null || Boolean.parseBoolean(myEmail);
		}
		else
		{
			//HOSTED LISTSERV LIST
			noEmail = myEmail == null || (new ListservListSubscriberOptions(myEmail).ismNoMail());
		}
		final boolean myExists = myEmail != null;

		if (!myExists)
		{
			return ListSubscriptionStateCache.SubscriptionState.NO_PROFILE_FOUND;
		}
		else if (noEmail)
		{
			return ListSubscriptionStateCache.SubscriptionState.SUBSCRIBED_NOMAIL;
		}
		else
		{
			return ListSubscriptionStateCache.SubscriptionState.SUBSCRIBED_MAIL;
		}
	}

	/**
	 * Checks if a statistics report result was calculated after last row was added to the list.
	 */
	@Override
	public boolean isSubscriberStatisticsReportResultOutdated(
		long dateTimeOfLastRun,
		long dateTimeOfLastListAdminAction,
		Connection conn
		) throws InternalServerException, SQLException
	{
		try (
			final Lock readLock = Sync.getReadLock(this);
			)
		{
			// Delegates with HOSTED_LIST as the owner type, under the same read lock.
			return isSubscriberStatisticsReportResultOutdated(HostedObjectType.HOSTED_LIST, dateTimeOfLastRun, dateTimeOfLastListAdminAction, conn);
		}
	}

	/**
	 * Checks if a statistics report result was calculated after last row was added to the list.
	 */
	@Override
	public boolean isSubscriberStatisticsReportResultOutdated(
		HostedObjectType ownerType,
		long dateTimeOfLastRun,
		long dateTimeOfLastListAdminAction,
		Connection conn
		) throws InternalServerException, SQLException
	{
		try (
			final Lock readLock = Sync.getReadLock(this);
			)
		{
			// While the container is closed for conversion, the result is never reported as
			// outdated.
			return (!getListContainer().ismClosedForConversion() && super.isSubscriberStatisticsReportResultOutdated(ownerType, dateTimeOfLastRun, dateTimeOfLastListAdminAction, conn));
		}
	}

	public String getSessionKey()
	{
		return SESSION_KEY;
	}

	@Override
	public TargetGroupWithParameters prepareSimpleSendTargetGroup() throws InternalServerException
	{
		try (
			final Lock readLock = Sync.getReadLock(this);
			)
		{
			final TargetGroupHostedRecipientList tg = new TargetGroupHostedRecipientList(new GeneralInfo(), false);
			// The listserv flag only matters in mail-merge mode, so with merge off the headers
			// come from the container's and the list's columns.
			tg.setmHeaders(determineHeaders(this, null, false, true));
			try
			{
				((HostedRecipientListSource) tg.getSource()).defineHostedList(this);
			}
			catch (HostedRecipientListSource.SelectedHostedListIncompleteException e)
			{
				// The target group is returned only with this list set as its source.
				throw new InternalServerException("Unable to set hosted list in target group", e);
			}
			return tg;
		}
	}

	/**
	 * @return the mListLayout
	 */
	public HostedListLayoutCustomization getmListPagesLayout()
	{
		return mListPagesLayout;
	}

	/**
	 * @param listPagesLayout the listPagesLayout to set
	 */
	public void setmListPagesLayout(
		HostedListLayoutCustomization listPagesLayout)
	{
		try (
			final Lock writeLock = Sync.getWriteLock(this);
			)
		{
			mListPagesLayout = listPagesLayout;
		}
	}

	public ZCustomizableControlDisplayDetails getSubscriptionStatusControlDisplayDetails()
	{
		// The volatile field is read once into a local, so the null check and the return see the
		// same value.
		ZCustomizableControlDisplayDetails details = mSubscriptionStatusControlDisplayDetails;
		if (details != null)
		{
			return details;
		}
		return getListContainer().getDefaultSubscriptionStatusControlDisplayDetails();
	}

	@NotNull
	public ZCustomizableControlDisplayDetails getDisplayDetails(
		ExposedProfileFieldBase field
		)
	{
		try (
			final Lock readLock = Sync.getReadLock(this);
			)
		{
			// Only the subscription-status field is supported here; any other field is an Error.
			if (field.isSubscriptionStatus())
			{
				return getSubscriptionStatusControlDisplayDetails();
			}
			else
			{
				throw new Error("Invalid control type");
			}
		}
	}

	public void readProfileFieldDisplayDetailsFrom(CustomizableObjectWithProfileFields sourceFields)
	{
		try (
			final Lock writeLock = Sync.getWriteLock(this);
			)
		{
			// The source object's details replace this list's details, null included, which falls
			// back to the container default.
			mSubscriptionStatusControlDisplayDetails = sourceFields.getSubscriptionStatusFieldDisplayDetails();
			ListContainer container = getListContainer();
			// In single membership-area mode the container's profile-field display details are
			// updated from the same source too.
			if (container.getMembershipAreaMode() == MembershipAreaMode.SINGLE)
			{
				container.readProfileFieldDisplayDetailsFrom(sourceFields);
			}
		}
	}

	public boolean hasConsentField()
	{
		return getConsentField() != null;
	}

	/**
	 * Returns the first CONSENT_TO_TERMS column among the list's single columns, or null when
	 * there are no columns or none of that type.
	 */
	@Nullable
	public UserColumnDefinition getConsentField()
	{
		try (
			final Lock readLock = Sync.getReadLock(this);
			)
		{
			if (mUserColumns != null)
			{
				for (Iterator<UserColumnDefinition> it = mUserColumns.iteratorSingle(); it.hasNext();)
				{
					final UserColumnDefinition aField = it.next();
					if (aField.getmType() == UserColumnDataType.CONSENT_TO_TERMS)
					{
						return aField;
					}
				}
			}
			return null;
		}
	}

	public String getmSubscriptionTerms()
	{
		return mSubscriptionTerms;
	}

	public void setmSubscriptionTerms(String _value)
	{
		// The caller must already hold the write lock; this is checked only when assertions are
		// on.
		assert Sync.hasWriteLock(this);
		mSubscriptionTerms = _value;
	}

	public boolean ismExplicitSubscriptionConsentRequired()
	{
		// Unboxing throws when initDisplayDetails has not set the flag yet.
		return mExplicitSubscriptionConsentRequired;
	}

	public void setmExplicitSubscriptionConsentRequired(boolean _value)
	{
		assert Sync.hasWriteLock(this);
		mExplicitSubscriptionConsentRequired = _value;
	}

	@Override
	protected void createTable(Connection conn) throws InternalServerException
	{
		// The table may only be created where a database write is allowed; the join tree is built
		// only if the table now exists.
		assert (ListContainer.checkIfDatabaseWriteAllowed(this)); //assure create table
		super.createTable(conn);
		if (mTableCreated)
		{
			initJoinTree();
		}
	}

	/**
	 * Moves this list and its importers to a new owner scope.
	 *
	 * @param oldScope
	 * @param newScope
	 * @throws ZXObjectStoreException
	 * @throws InternalServerException
	 */
	public void moveToNewScope(
		@NotNull final CacheScope oldScope,
		@NotNull final CacheScope newScope
		) throws ZXObjectStoreException, InternalServerException
	{
		try (
			final Lock writeLock = Sync.getWriteLock(this);
			)
		{
			// The owner changes first so that the new download token and the stored list both
			// belong to the new scope; each importer is then moved from oldScope to the new owner.
			this.setmOwner(newScope);
			initDownloadSecurityToken();
			store(getmOwner(), getListContainerSeqNo(), getListContainer().getmUserColumns()); // update owner

			for (Iterator<HostedDataImporter> it = mImportersCache.getImporters(); it.hasNext();)
			{
				HostedDataImporter importer = it.next();
				importer.moveToNewScope(getListContainerSeqNo(), mSeqNo, oldScope, getmOwner());
			}
		}
	}

	/**
	 * Applies a submitted list form under the write lock. The checks run first, then the caller's
	 * callback, then form preparation, the field copy, display details, storing and column
	 * reference registration. A stale form is rejected before anything changes.
	 */
	public void beanToModel(
		HostedListForm aForm,
		UserColumns dummyCols,
		String listGroupSeqNo,
		User user,
		boolean forConversion,
		boolean onlyVerify,
		RunnableXA beforeSubscriberTablePossibleModification,
		boolean flagWizardCompletion
		) throws ActionFormModelBase.ModelExternallyModifiedException, HostedObjectBase.HostedObjectIsBeingBackedUpException, InternalServerException, HostedUtil.ZXHostedObjectNotEditable, ZXRequiredDataMissingException, ListservConnection.NoListservDefinedException,
		ZXConflictingListFoundException, HostedListservList.ZXListHeaderNotAcceptedByLISTSERVException, HostedListservList.ZXMaximumNumberOfLISTSERVListsReachedException, HostedListservList.ZXListservCommunicationException, ActionUserInputException,
		ZXUnableToRenameWhileSubscribersExistException, ZXRenameOfRevertableHLLRequiresConfirmationException, ListservListHeaderParser.ZXIncompatibleListHeaderException
	{
		try (
			final Lock writeLock = Sync.getWriteLock(this);
			)
		{
			// Optimistic check: a form older than the model gets the current timestamp and an
			// error, so resubmitting it after a reload passes this test.
			if (aForm.getmModificationTimestamp() < getmModificationTimestamp())
			{
				aForm.setmModificationTimestamp(getmModificationTimestamp());
				throw new ActionFormModelBase.ModelExternallyModifiedException("hosted/listDetails.err.externallyModified");
			}
			verifyChangesAllowedForBeanToModel(aForm, listGroupSeqNo, user, null);
			verifyOpenForAdminWhenSubscribersExist(aForm);

			// Runs after all checks and before any change that can touch the subscriber table.
			if (beforeSubscriberTablePossibleModification != null)
			{
				beforeSubscriberTablePossibleModification.run();
			}

			// Conversion forms are prepared for the table conversion that follows; other forms go
			// through strict column preparation.
			if (forConversion)
			{
				prepareFormForFollowingTableConversion(aForm);
			}
			else
			{
				aForm.prepareUserColumnsForBeanToModelStrict();
			}

			//set modified:
			this.mModificationTimestamp = System.currentTimeMillis();

			// Kept because beanToModelStrict may replace mUserColumns, and registerColumnRefs
			// needs the old and new columns to update references.
			UserColumns oldUserColumns = this.mUserColumns;

			// copy the values from the bean
			super.beanToModelStrict(aForm);

			// Rename forms carry no display details, so only other forms update them, and listserv
			// lists also take their list-option details.
			if (!(aForm instanceof RenameHostedListservListForm))
			{
				this.readProfileFieldDisplayDetailsFrom(aForm);
				if (this instanceof HostedListservList)
				{
					((HostedListservList) this).readListOptionDisplayDetailsFrom((CustomizableObjectWithListOptions) aForm);
				}
			}

			this.store(user, listGroupSeqNo, dummyCols);
			// Registers the list's columns under its current display name, so selection lists
			// follow renames and column changes.
			LUIMain.getSelectionListCache().registerColumnRefs(getListContainer().getmName(), getListContainerSeqNo(), getDisplayName(), this.mSeqNo, this.mUserColumns, oldUserColumns, user);
		} // writeLock
	}

	public void rename(
		String aNewName,
		CacheScope scope,
		boolean flagWizardCompletion
		) throws InternalServerException, ZXConflictingListFoundException, ZXUnableToRenameWhileSubscribersExistException, ZXRenameOfRevertableHLLRequiresConfirmationException, ListservListHeaderParser.ZXIncompatibleListHeaderException
	{
		try (
			final Lock writeLock = Sync.getWriteLock(this);
			)
		{
			//set modified:
			this.mModificationTimestamp = System.currentTimeMillis();

			// The timestamp is bumped first, so forms opened before the rename fail the
			// beanToModel check.
			setmName(aNewName);
			store(scope, getListContainerSeqNo(), getListContainer().getmUserColumns());
			// Columns are unchanged, so old and new column sets are the same; the call still
			// refreshes the display name the references carry.
			LUIMain.getSelectionListCache().registerColumnRefs(getListContainer().getmName(), getListContainerSeqNo(), getDisplayName(), this.mSeqNo, this.mUserColumns, this.mUserColumns, scope);
		}
	}

	/**
	 * Persists the list in the registry. The first store of an unsaved list also assigns its
	 * identity, and any later call only writes the registry entry, so scope changes the owner only
	 * on that first store. The table wrapper is initialized only for a completely defined list.
	 */
	public HostedListBase store(CacheScope scope, String containerSeqNo, UserColumns dummyCols) throws InternalServerException
	{
		try
		{
			if (this.mSeqNo == null)
			{
				try (
					final Lock writeLock = Sync.getWriteLock(this);
					)
				{
					// The seq no comes from the cache's list seq no synchronizer, and the
					// customization id and importers cache are keyed by it.
					this.mSeqNo = LUIMain.getListContainerCache().mListSeqNoSynchronizer.getNextSeqNo();
					this.mCustomizationId = new CustomizationId(CustomizationId.ObjectType.HOSTED_LIST, this.mSeqNo);
					// Note: set list owner to cache scope:
					setmOwner(scope);

					// An existing download token is re-registered with the new seq no instead of
					// being replaced.
					if (getmDownloadSecurityToken() == null)
					{
						initDownloadSecurityToken();
					}
					else
					{
						ExternallyTriggeredAction.updateRegisteredAction(getmDownloadSecurityToken(), new TriggerableSubscriberDownload(containerSeqNo, this.mSeqNo, scope));
					}

					mImportersCache = new HostedDataImportersCache(this, this.mSeqNo);
				}
			}

			// Key is the hosted-list subkey of the container seq no, and entry is the list seq no;
			// delete() removes the same pair.
			LUIMain.getRegistry().put(LUIReg.Key.HOSTED_LIST.subkey(containerSeqNo), LUIReg.Entry.make(this.mSeqNo), this);
		}
		catch (ZXObjectStoreException osex)
		{
			// The registry failure is wrapped with the list's display name.
			throw new InternalServerException("Could not store hosted list " + this.getDisplayName(), osex);
		}

		//init table wrapper
		if (isCompletelyDefined())
		{
			mTableWrapper.initWrapper(containerSeqNo, dummyCols);
		}

		return this;
	}

	/**
	 * Deletes the list under its write lock, in order: importers, selection-list column
	 * references, pending double opt-in entries, registry entry, table and database data,
	 * subscribe-time statistics (in a background thread), user preferences, download action,
	 * list-guard addresses, change log. SQL or store failures become InternalServerException.
	 */
	public void delete(boolean force) throws InternalServerException
	{
		try (
			final Lock writeLock = Sync.getWriteLock(this);
			)
		{
			// first delete importers for list:
			if (mImportersCache != null)
			{
				for (Iterator<HostedDataImporter> it = mImportersCache.getImporters(); it.hasNext();)
				{
					final HostedDataImporter itImporter = it.next();
					itImporter.delete(this.mSeqNo, HostedObjectType.HOSTED_LIST);
				}
			}
			LUIMain.getSelectionListCache().unregisterColumnRefs(getListContainerSeqNo(), this.getmSeqNo(), mUserColumns, this.getmOwner());

			//delete all pending approvals for this list:
			PendingDoubleOptinConfirmationsTableTask.getInstance().deleteAllListDetailsEntriesForList(mSeqNo, DummyConnection.GET_INTERNAL_CONNECTION);

			//remove from registry:
			LUIMain.getRegistry().delete(LUIReg.Key.HOSTED_LIST.subkey(getListContainerSeqNo()), LUIReg.Entry.make(this.getmSeqNo()));

			// Dropped through the internal connection; the second argument differs from
			// cleanupAfterSubscriberDelete, which passes false.
			dropTableAndCleanupDatabase(DummyConnection.GET_INTERNAL_CONNECTION, true);

			// Statistics cleanup runs on its own thread, entered through the gatekeeper, so
			// delete() does not wait for it.
			Thread deleteThread = new Thread("DeleteHostedListStats")
			{
				@Override
				public void run()
				{
					try
					{
						LUIMain.GATEKEEPER.enter();
						// mSeqNo must parse as an int here, as it also must in the delete methods
						// below.
						HostedObjectBase.cleanupSubscribeTimeStats(Integer.parseInt(HostedListBase.this.mSeqNo), HostedObjectType.HOSTED_LIST);
					}
					finally
					{
						LUIMain.GATEKEEPER.exit();
					}
				}
			};
			deleteThread.start();

			deleteUserPreferencesForSubscriberStatistics();
			ExternallyTriggeredAction.unRegisterAction(this.getmDownloadSecurityToken());
			ListGuardTable.deleteAllUnsubscribedAddressesForList(this);
			LUIMain.sChangeLogger.logDelete(this);
		}
		catch (SQLException | ZXObjectStoreException e)
		{
			throw new InternalServerException("Error when trying to delete hosted list " + this.getmSeqNo(), e);
		}
	}

	/**
	 * @return null when not found, otherwise the requested user values, system values or both (user values first)
	 */
	@Nullable
	public Object[] getSubscriberValues(
		long subscriberSeqNo,
		SubscriberValuesType type,
		UserColumns dummyColDef,
		String charset,
		CacheScope scope,
		Connection c
		) throws SQLException, InternalServerException
	{
		try (
			final Lock readLock = Sync.getReadLock(this);
			)
		{
			// Requires an existing table (asserted). The row is selected through the join tree
			// with the subscriber seq no as the only parameter, and null is returned when no row
			// matches.
			assert mTableCreated : "Table has not been created yet";
			StringBuffer selectList = getSelectionListForSubscriberValues(dummyColDef);
			String selectClause = LUIMain.getMainDBPlugin().getJoin(selectList.toString(), getmJoinTree(), "list." + getSeqNoColumnName() + "=?");

			try (
				ConnectionGetter g = new ConnectionGetter(c);
				PreparedStatement ps = g.mConn.prepareStatement(selectClause);
				)
			{
				ps.setLong(1, subscriberSeqNo);

				try (ResultSet rs = ps.executeQuery())
				{
					if (!rs.next())
					{
						return null; //nothing found...
					}
					else
					{
						// USER_ALL, USER_SINGLE and SYSTEM each read one part of the row. Any
						// other type returns all user values followed by the system values in one
						// array.
						if (type == SubscriberValuesType.USER_ALL)
						{
							return HostedUtil.getUserColumnAllInternalValues(subscriberSeqNo, rs, mUserColumns, getColumnIndexInResultSet(ColumnDescriptionType.FIRST_LIST_USER_COL), charset, scope, g.mConn);
						}
						else if (type == SubscriberValuesType.USER_SINGLE)
						{
							return HostedUtil.getUserValuesFromResultSet(rs, scope, mUserColumns, getColumnIndexInResultSet(ColumnDescriptionType.FIRST_LIST_USER_COL), charset);
						}
						else if (type == SubscriberValuesType.SYSTEM)
						{
							return HostedUtil.getSystemValuesFromResultSetAsStrings(rs, mTableWrapper.getmSystemColumns(), getColumnIndexInResultSet(ColumnDescriptionType.FIRST_SYSTEM_COL), charset);
						}
						else
						{
							Object[] result1 = HostedUtil.getUserColumnAllInternalValues(subscriberSeqNo, rs, mUserColumns, getColumnIndexInResultSet(ColumnDescriptionType.FIRST_LIST_USER_COL), charset, scope, g.mConn);
							Object[] result2 = HostedUtil.getSystemValuesFromResultSetAsStrings(rs, mTableWrapper.getmSystemColumns(), getColumnIndexInResultSet(ColumnDescriptionType.FIRST_SYSTEM_COL), charset);
							// Example: 4 user values and 3 system values give a 7-element array
							// with system values at positions 4 to 6.
							Object[] combinedResult = new Object[result1.length + result2.length];
							System.arraycopy(result1, 0, combinedResult, 0, result1.length);
							System.arraycopy(result2, 0, combinedResult, result1.length, result2.length);
							return combinedResult;
						}
					}
				}
			}
		}
	}

	/**
	 * Builds the select list in a fixed order: the given container columns as cont.<name>, the
	 * list's single columns as list.<name>, then the system columns as list.<name>. Example:
	 * container [email,name], list [city], system [s1] give
	 * "cont.email,cont.name,list.city,list.s1".
	 */
	public StringBuffer getSelectionListForSubscriberValues(
		UserColumns dummyColDef
		)
	{
		try (
			final Lock readLock = Sync.getReadLock(this);
			)
		{
			StringBuffer selectClause = new StringBuffer();
			for (int i = 0; i < dummyColDef.sizeOfSingle(); i++)
			{
				// A comma goes before every item except the first, whichever loop adds it.
				if (selectClause.length() > 0)
				{
					selectClause.append(',');
				}
				selectClause.append("cont").append('.').append(dummyColDef.getFromSingle(i).getmName());
			}
			for (int i = 0; i < mUserColumns.sizeOfSingle(); i++)
			{
				if (selectClause.length() > 0)
				{
					selectClause.append(',');
				}
				selectClause.append("list").append('.').append(mUserColumns.getFromSingle(i).getmName());
			}

			for (ZColumnDefinition aDef : mTableWrapper.getmSystemColumns())
			{
				if (selectClause.length() > 0)
				{
					selectClause.append(',');
				}
				selectClause.append("list").append('.').append(aDef.mName);
			}

			return selectClause;
		}
	}

	public ListSubscriberModifyDetails determineModifyDetails(
		String whereClause,
		Connection c,
		String uColumnName,
		String charset
		) throws InternalServerException
	{
		// Returns null when there is nothing to modify: no container table, an aborted container
		// modify, no list table, or an aborted list modify. Otherwise the details cover the rows
		// matching whereClause.
		final ListContainer listContainer = getListContainer();
		try (
			final Lock readParentLock = Sync.getReadLock(listContainer); //Parent
			final Lock writeLock = Sync.getReadLock(this); //this List
			)
		{
			if (!listContainer.ismTableCreated() || listContainer.isMemberModifyToBeAborted(CompletionVerification.IGNORE, ConversionVerification.NONE))
			{
				return null; //table not yet created
			}
			if (!ismTableCreated())
			{
				return null;
			}

			if (this.isSubscriberModifyToBeAborted())
			{
				return null; //modification aborted
			}

			// Four columns in this order, list seq no, the container's email column, subscribe
			// time and change source, which determineRowToDelete reads by position 1 to 4.
			final StringBuffer selectClause = new StringBuffer();
			selectClause.append("list.").append(getSeqNoColumnName());
			selectClause.append(", cont.").append(uColumnName);
			selectClause.append(", list.").append(getSubscribeTimeColumnName()); //We also need this column
			selectClause.append(", list.").append(getSubscriptionChangeSourceColumnName());

			return new ListSubscriberModifyDetails(
				c,
				getSubscriberAccessSQL(selectClause.toString(), whereClause),
				charset,
				listContainer.getmUserColumns(),
				this.mUserColumns);
		}
	}

	public ListSubscriberModifyDetails determineModifyDetails(
		HostedRecipientsIterator whereIterator
		) throws InternalServerException
	{
		final ListContainer listContainer = getListContainer();
		try (
			final Lock readParentLock = Sync.getReadLock(listContainer); //Parent
			final Lock writeLock = Sync.getReadLock(this); //this List
			)
		{
			if (!listContainer.ismTableCreated() || listContainer.isMemberModifyToBeAborted(CompletionVerification.IGNORE, ConversionVerification.NONE))
			{
				return null; //table not yet created
			}
			if (!ismTableCreated())
			{
				return null;
			}

			if (this.isSubscriberModifyToBeAborted())
			{
				return null; //modification aborted
			}

			// Same null rules as above, but the rows come from the caller's iterator instead of an
			// SQL where clause.
			return new ListSubscriberModifyDetails(
				whereIterator,
				listContainer.getmUserColumns(),
				this.mUserColumns);
		}
	}

	public ListSubscriberModifyDetails determineModifyDetails(
		SubscribersOrMembersListSelectionState listState,
		Connection c,
		String uColumnName,
		String charset
		) throws InternalServerException
	{
		final ListContainer listContainer = getListContainer();
		try (
			final Lock readParentLock = Sync.getReadLock(listContainer); //Parent
			final Lock writeLock = Sync.getReadLock(this); //this List
			)
		{
			if (!listContainer.ismTableCreated() || listContainer.isMemberModifyToBeAborted(CompletionVerification.IGNORE, ConversionVerification.NONE))
			{
				return null; //table not yet created
			}
			if (!ismTableCreated())
			{
				return null;
			}

			if (this.isSubscriberModifyToBeAborted())
			{
				return null; //modification aborted
			}

			final StringBuffer selectClause = new StringBuffer();
			selectClause.append("list.").append(getSeqNoColumnName());
			selectClause.append(", cont.").append(uColumnName);
			selectClause.append(", list.").append(getSubscribeTimeColumnName()); //We also need this column
			selectClause.append(", list.").append(getSubscriptionChangeSourceColumnName());

			// The where clause is "list.<seq column> in (...)" built from the selected subscriber
			// seq nos joined with commas.
			StringBuilder inClauseBuilder = new StringBuilder("list." + getSeqNoColumnName());
			inClauseBuilder.append(" in (");
			inClauseBuilder.append(Util.collectionToSeparatedList(listState.getSelectedSubscriberSeqNos(false), ","));
			inClauseBuilder.append(')');
			return new ListSubscriberModifyDetails(
				c,
				getSubscriberAccessSQL(selectClause.toString(), inClauseBuilder.toString()),
				charset,
				listContainer.getmUserColumns(),
				this.mUserColumns);
		}
	}

	/**
	 * Looks up one subscriber's row for deletion. The caller must allow database writes and hold a
	 * lock on the container, both asserted. Null means no table, an aborted modify, or no such
	 * row.
	 */
	public ListSubscriberModifyDetails.ZRowToModify determineRowToDelete(
		long subscriberSeqNo,
		Connection c,
		String uColumnName,
		String charset
		) throws InternalServerException
	{
		assert ListContainer.checkIfDatabaseWriteAllowed(this); //check database write allowed

		final ListContainer listContainer = getListContainer();
		assert Sync.hasLock(listContainer);
		if (!listContainer.ismTableCreated() || listContainer.isMemberModifyToBeAborted(CompletionVerification.IGNORE, ConversionVerification.NONE))
		{
			return null; //table not yet created
		}
		if (!ismTableCreated())
		{
			return null;
		}

		if (this.isSubscriberModifyToBeAborted())
		{
			return null; //modification aborted
		}

		final StringBuffer selectClause = new StringBuffer();
		selectClause.append("list.").append(getSeqNoColumnName());
		selectClause.append(", cont.").append(uColumnName);
		selectClause.append(", list.").append(getSubscribeTimeColumnName()); //We also need this column
		selectClause.append(", list.").append(getSubscriptionChangeSourceColumnName()); //We also need this column

		StringBuilder inClauseBuilder = new StringBuilder("list." + getSeqNoColumnName());
		// The seq no is a long and is appended directly into the SQL, e.g. "list.<seq column>=42".
		inClauseBuilder.append('=').append(subscriberSeqNo);

		try (
			final Statement stmt = c.createStatement();
			final ResultSet rs = stmt.executeQuery(getSubscriberAccessSQL(selectClause.toString(), inClauseBuilder.toString()));
			)
		{
			if (!rs.next())
			{
				return null;
			}
			String changeSourceString = rs.getString(4);
			// The change-source text is converted to the enum through Util.safeValueOf, and the
			// row object is built from the four selected columns in order.
			SubscriptionChangeSource changeSource = Util.safeValueOf(SubscriptionChangeSource.class, changeSourceString);
			return new ListSubscriberModifyDetails.ZRowToModify(rs.getLong(1), DBUtil.getStringCharsetSafe(rs, 2, charset), rs.getLong(3), changeSource);
		}
		catch (SQLException sqle)
		{
			throw new InternalServerException("Unable to determine row for deletion", sqle);
		}
	}

	/**
	 * Abort modify when the list was removed from its container, is incomplete, is being converted or the server shuts down.
	 */
	private boolean isSubscriberModifyToBeAborted() throws InternalServerException
	{
		// Checked before every row in the batch loops, so removing the list from its container,
		// making it incomplete, starting a conversion or shutting down stops processing between
		// rows.
		return getListContainer().getHostedList(this.mSeqNo) == null || !(isCompletelyDefined()) || noAccessBecauseOfConversion() || LUIMain.sShutdownInProgress;
	}

	public void modifyColumnValueForFilteredSubscribers(
		HostedRecipientsIterator whereIterator,
		SubscriberValuesModifier modifier,
		SubscriberModifyDetails.WriteableProgressReporter progressReporter,
		Connection conn,
		String charset,
		UserColumns dummyCols
		) throws SQLException, InternalServerException, ZXObjectStoreException, ProfileStructureChangedByOtherUserException
	{
		// Requires an existing table. A null from determineModifyDetails means nothing is
		// modified; iterator and container errors become InternalServerException.
		assert mTableCreated : "Table has not been created yet";

		try (
			final ConnectionGetter g = new ConnectionGetter(conn);
			)
		{
			final ListSubscriberModifyDetails modifyDetails = determineModifyDetails(whereIterator);
			if (modifyDetails == null)
			{
				return;
			}
			modifyAccordingToModifyDetails(modifier, progressReporter, conn, charset, dummyCols, g, modifyDetails);
		}
		catch (ExceptionAwareIterator.IteratorException | HostedUtil.ZXSeqNoNotInContainer e)
		{
			throw new InternalServerException("Error updating members", e);
		}
	}

	public void modifyColumnValueForSelectedSubscribers(
		SubscribersOrMembersListSelectionState selectionState,
		SubscriberValuesModifier modifier,
		SubscriberModifyDetails.WriteableProgressReporter progressReporter,
		Connection conn,
		String uColumnName,
		String charset,
		UserColumns dummyCols
		) throws SQLException, InternalServerException, ZXObjectStoreException, ProfileStructureChangedByOtherUserException
	{
		assert mTableCreated : "Table has not been created yet";

		try (
			final ConnectionGetter g = new ConnectionGetter(conn);
			)
		{
			// When the database plugin needs a separate connection for streaming reads, one is
			// taken and prepared; otherwise the caller's connection is used.
			Connection streamingAccessConn = null;
			ListSubscriberModifyDetails modifyDetails = null;
			try
			{
				SystemDatabasePlugin dbPlugin = LUIMain.getMainDBPlugin();
				if (dbPlugin.isExtraConnectionRequiredForStreamingAccess())
				{
					streamingAccessConn = LUIMain.getMainDBConnection();
					dbPlugin.prepareConnectionForStreamingAccess(streamingAccessConn);
				}
				else
				{
					streamingAccessConn = g.mConn;
				}
				modifyDetails = determineModifyDetails(selectionState, streamingAccessConn, uColumnName, charset);
				if (modifyDetails == null)
				{
					return;
				}
			}
			finally
			{
				// Only a connection taken here is released, and errors while releasing it are
				// ignored.
				if (streamingAccessConn != g.mConn)
				{
					try
					{
						LUIMain.releaseMainDBConnection(streamingAccessConn);
					}
					catch (Exception e)
					{
						// ignore
					}
				}
			}

			// The details are closed once processing ends, also when it ends in an exception.
			try (ListSubscriberModifyDetails details = modifyDetails)
			{
				modifyAccordingToModifyDetails(modifier, progressReporter, conn, charset, dummyCols, g, details);
			}

		}
		catch (ExceptionAwareIterator.IteratorException | HostedUtil.ZXSeqNoNotInContainer e)
		{
			throw new InternalServerException("Error updating members", e);
		}
	}

	private void modifyAccordingToModifyDetails(
		SubscriberValuesModifier modifier,
		SubscriberModifyDetails.WriteableProgressReporter progressReporter,
		Connection conn,
		String charset,
		UserColumns dummyCols,
		final ConnectionGetter g,
		final ListSubscriberModifyDetails modifyDetails)
		throws ZXObjectStoreException, ExceptionAwareIterator.IteratorException, InternalServerException, SQLException, HostedUtil.ZXSeqNoNotInContainer, ProfileStructureChangedByOtherUserException
	{
		// Works in batches of 1000 rows. Each batch holds the container read lock, the list read
		// lock and the container's database write lock, and commits in finally. The thread yields
		// between batches.
		LUIMain.sLogger.log(HostedListBase.this, "Updating " + modifyDetails.getmTotalRows() + " subscriber values for list or dataset");
		Object[] userValues;

		long count = 0;
		final ListContainer listContainer = getListContainer();
		SubscriberModifyDetails.RowsToModifyIterator it = modifyDetails.iterator();

		// Labelled so an abort inside the batch can leave both loops; the finally block below
		// still commits the rows already done.
		processing:
		while (it.hasNext())
		{
			/*
			 * since we need to lock PARENT and THIS, plus write access to the database
			 */
			try (
				final Lock readParentLock = Sync.getReadLock(listContainer);
				final Lock readLock = Sync.getReadLock(this);
				final Lock databaseWriteLock = listContainer.getDatabaseWriteLock();
				)
			{
				// Checked once per batch; if another user changed the profile structure since the
				// details were built, the whole modification stops with an exception.
				if (modifyDetails.isProfileStructureChanged(listContainer, this))
				{
					throw new ProfileStructureChangedByOtherUserException();
				}

				try
				{
					for (int i = 0; i < 1000; i++)
					{
						//process iterator:
						if (it.hasNext())
						{
							if (isSubscriberModifyToBeAborted())
							{
								LUIMain.sLogger.log(HostedListBase.this, "Aborting subscriber update after " + count + " subscribers have been processed");
								break processing; // stop processing entirely
							}

							if (progressReporter != null)
							{
								progressReporter.setProgress(it.getProgress());
							}

							ListSubscriberModifyDetails.ZRowToModify oldRowData = (ListSubscriberModifyDetails.ZRowToModify) it.next();
							// The list's user values are read for each row; a row whose values are
							// gone is skipped but still counted.
							userValues = getSubscriberValues(oldRowData.mSubscriberSeqNo, SubscriberValuesType.USER_ALL, dummyCols, charset, getmOwner(), g.mConn);

							if (userValues != null)
							{
								Object[] userValuesContainerDefinition;
								// Combined array with the container values first and the list
								// values after them. Example: 3 container columns and 2 list
								// columns give length 5, with container values at 0 to 2 and list
								// values at 3 to 4.
								userValuesContainerDefinition = new Object[getUserColumnCount() + listContainer.getUserColumnCount()];
								Object[] containerDefinitionValues = listContainer.getSubscriberValues(oldRowData.mSubscriberSeqNo, SubscriberValuesType.USER_ALL, conn);
								System.arraycopy(containerDefinitionValues, 0, userValuesContainerDefinition, 0, containerDefinitionValues.length);
								System.arraycopy(userValues, 0, userValuesContainerDefinition, listContainer.getUserColumnCount(), userValues.length); //copy second part...

								// The modifier edits the combined array in place; the container
								// member is updated first, then the list subscriber, both recorded
								// as a manual admin change.
								modifier.modifyValues(userValuesContainerDefinition, g.mConn);

								try
								{
									modifier.mergeAndCalculateContainerUserValues(listContainer, oldRowData.mSubscriberSeqNo, containerDefinitionValues, userValuesContainerDefinition);
									listContainer.updateMember(oldRowData.mSubscriberSeqNo, userValuesContainerDefinition, ZProfileChangeSourceDetails.MANUAL_CHANGE_ADMIN, false, g.mConn);

									modifier.mergeAndCalculateListUserValues(listContainer, HostedListBase.this, oldRowData.mSubscriberSeqNo, userValues, userValuesContainerDefinition);
									listContainer.updateSubscriber(HostedListBase.this, oldRowData.mSubscriberSeqNo, userValuesContainerDefinition, null, ZProfileChangeSourceDetails.MANUAL_CHANGE_ADMIN, g.mConn, null);
								}
								catch (HostedUtil.ZXAddressOnSuppressionListException | HostedUtil.ZXNotSubscribedToList ex)
								{
									// A subscriber who was deleted or put on the suppression list
									// meanwhile is only logged, and processing goes on with the
									// next row.
									LUIMain.sLogger.log(HostedListBase.this, "Unable to update subscriber record for address " + userValuesContainerDefinition[0] + ": was deleted or is now on suppression list");
								}
								catch (HostedUtil.ZXSubscriberSeqNoChanged | HostedUtil.ZXAddressAlreadyInContainer e)
								{
									//can't happen
									throw new Error("Not supposed to happen");
								}
							}

							count++;

							// Progress is logged every 10000 rows, e.g. at 10000 and 20000.
							if (count % 10000 == 0)
							{
								LUIMain.sLogger.log(HostedListBase.this, "Processed " + count + " records during bulk modification, more to process. Please be patient...");
							}
						}
						else
						{
							break;
						}
					}
				}
				finally
				{
					if (progressReporter != null)
					{
						progressReporter.setProgress(it.getProgress());
					}
					// Commits the batch also when an exception or an abort leaves the loop, so
					// rows already changed are kept.
					g.mConn.commit();
				}
			}

			Thread.yield();
		}
		LUIMain.sLogger.log(HostedListBase.this, "Processed " + count + " records during bulk modification, done.");
		if (progressReporter != null)
		{
			progressReporter.setComplete();
		}
	}

	public void deleteAllSubscribers(
		SubscriberModifyDetails.WriteableProgressReporter progressReporter,
		Connection conn,
		String containerSeqNo,
		String uColumnName,
		String charset
		) throws SQLException, InternalServerException
	{
		// Deletes every subscriber of the list. The reporter must be non-null (asserted). Null
		// details mean nothing to delete.
		assert progressReporter != null : "reporter may not be null here";

		final ListContainer listContainer = getListContainer();
		try (
			final ConnectionGetter g = new ConnectionGetter(conn);
			final ListSubscriberModifyDetails modifyDetails = determineModifyDetails(getTotalSubscribersWhereSQL(), g.mConn, uColumnName, charset);
			)
		{
			if (modifyDetails == null)
			{
				return;
			}

			try (
				final Lock readParentLock = Sync.getReadLock(listContainer); //Parent
				final Lock writeLock = Sync.getReadLock(this); //this List
				)
			{
				// Deletes in committed batches; afterwards, under the database write lock, the
				// table is dropped if it is now empty and that change is committed too.
				deleteSubscriberSetFromList(modifyDetails, progressReporter, true, g.mConn, containerSeqNo, ZSubscriptionChangeSourceDetails.ADMIN_DELETE);
				try (Lock dummyLock = listContainer.getDatabaseWriteLock())
				{
					cleanupAfterSubscriberDelete(g.mConn);
					g.mConn.commit();
				}
			}
		}
		catch (ZXObjectStoreException osEx)
		{
			throw new InternalServerException("Error deleting subscribers", osEx);
		}
	}

	public long deleteFilteredSubscribers(
		String whereClause,
		SubscriberModifyDetails.WriteableProgressReporter progressReporter,
		Connection conn,
		String containerSeqNo,
		String uColumnName,
		String charset,
		ZSubscriptionChangeSourceDetails changeSourceDetails
		) throws SQLException, InternalServerException
	{
		// The where clause must be non-empty (asserted). Returns the number of rows actually
		// deleted, or 0 when there is nothing to modify.
		assert whereClause != null;
		assert !whereClause.isEmpty();

		try (
			final ConnectionGetter g = new ConnectionGetter(conn);
			final ListSubscriberModifyDetails modifyDetails = determineModifyDetails(whereClause, g.mConn, uColumnName, charset);
			)
		{
			if (modifyDetails == null)
			{
				return 0;
			}

			long deleteCount = deleteSubscriberSetFromList(modifyDetails, progressReporter, true, g.mConn, containerSeqNo, changeSourceDetails);
			// The empty-table cleanup and its commit run under the container's database write
			// lock.
			try (Lock dummyLock = getListContainer().getDatabaseWriteLock())
			{
				cleanupAfterSubscriberDelete(g.mConn);
				g.mConn.commit();
			}

			return deleteCount;
		}
		catch (ZXObjectStoreException osEx)
		{
			throw new InternalServerException("Error deleting subscribers", osEx);
		}
	}

	public void deleteFilteredSubscribers(
		HostedRecipientsIterator whereIterator,
		SubscriberModifyDetails.WriteableProgressReporter progressReporter,
		Connection conn,
		String containerSeqNo,
		ZSubscriptionChangeSourceDetails changeSourceDetails
		) throws SQLException, InternalServerException
	{
		// Same flow as the where-clause version, with the rows taken from the iterator; no count
		// is returned.
		assert whereIterator != null: "Iterator may not be null or empty here.";

		try (
			final ConnectionGetter g = new ConnectionGetter(conn);
			final ListSubscriberModifyDetails modifyDetails = determineModifyDetails(whereIterator);
			)
		{
			if (modifyDetails == null)
			{
				return;
			}

			deleteSubscriberSetFromList(modifyDetails, progressReporter, true, g.mConn, containerSeqNo, changeSourceDetails);
			try (Lock dummyLock = getListContainer().getDatabaseWriteLock())
			{
				cleanupAfterSubscriberDelete(g.mConn);
				g.mConn.commit();
			}
		}
		catch (ZXObjectStoreException osEx)
		{
			throw new InternalServerException("Error deleting subscribers", osEx);
		}
	}

	public void deleteSingleSubscriber(
		long subscriberSeqNo,
		Connection conn,
		String containerSeqNo,
		String uColumnName,
		String charset,
		ZSubscriptionChangeSourceDetails changeSourceDetails
		) throws SQLException, InternalServerException
	{
		// Without a table there is nothing to delete. Otherwise the row is looked up and, if
		// found, deleted and committed.
		if (!ismTableCreated())
			return;

		try (
			final ConnectionGetter g = new ConnectionGetter(conn);
			)
		{
			ListSubscriberModifyDetails.ZRowToModify row = determineRowToDelete(subscriberSeqNo, conn, uColumnName, charset);

			if (row != null)
			{
				try (
					HostedObjectBase.ZStatementsForDelete delete = prepareDeleteStatements(g.mConn);
					)
				{
					deleteSingleSubscriberFromList(row, g.mConn, containerSeqNo, changeSourceDetails, delete);
					g.commit();
				}
			}
		}
	}

	/**
	 * @return rows deleted
	 * @throws SQLException
	 * @throws InternalServerException
	 */
	protected long deleteSubscriberSetFromList(
		ListSubscriberModifyDetails modifyDetails,
		SubscriberModifyDetails.WriteableProgressReporter progressReporter,
		boolean doCommit,
		Connection c,
		String containerSeqNo,
		ZSubscriptionChangeSourceDetails changeSourceDetails
		) throws SQLException, InternalServerException //also used subclasses
	{
		// Deletes the given rows in batches of 1000 under the container read lock, the list read
		// lock and the database write lock. It commits each batch only when doCommit is set, and
		// returns how many rows were actually deleted.
		if (!mTableCreated)
		{
			return 0;
		}

		long count = 0;
		try (
			HostedObjectBase.ZStatementsForDelete delete = prepareDeleteStatements(c);
			)
		{
			// Parsed once for the statistics records written below.
			int listSeqNo = Integer.parseInt(mSeqNo);

			SubscriberModifyDetails.RowsToModifyIterator it = modifyDetails.iterator();

			if (modifyDetails.getmTotalRows() > 1)
			{
				LUIMain.sLogger.log(HostedListBase.this, "Deleting " + modifyDetails.getmTotalRows() + " current subscribers from list");
			}
			ListSubscriberModifyDetails.ZRowToModify curRow;
			int i;
			// localCount counts rows visited, count only rows deleted. Example: 3 rows with one
			// already deleted give count 2 and localCount 3.
			int localCount = 0;
			final ListContainer listContainer = getListContainer();
			processing:
			while (it.hasNext())
			{
				/*
				 * since we need to lock PARENT and THIS, plus write access to the database
				 */
				try (
					final Lock readParentLock = Sync.getReadLock(listContainer);
					final Lock readLock = Sync.getReadLock(this);
					final Lock databaseWriteLock = listContainer.getDatabaseWriteLock();
					)
				{
					try
					{
						for (i = 0; i < 1000; i++)
						{
							//process iterator:
							if (it.hasNext())
							{
								// Both the container and the list abort checks are tested before
								// each row.
								if (listContainer.isMemberModifyToBeAborted(CompletionVerification.IGNORE, ConversionVerification.NONE))
								{
									LUIMain.sLogger.log(HostedListBase.this, "Aborting subscriber deletion after " + count + " subscribers have been deleted");
									break processing; // stop processing entirely
								}
								if (isSubscriberModifyToBeAborted())
								{
									LUIMain.sLogger.log(HostedListBase.this, "Aborting subscriber deletion after " + count + " subscribers have been deleted");
									break processing; // stop processing entirely
								}

								curRow = (ListSubscriberModifyDetails.ZRowToModify) it.next();
								/*
								 * delete details of pending double opt-in for the
								 * given subscriber
								 */
								PendingDoubleOptinConfirmationsTableTask.getInstance().deleteListDetailsEntryForSubscriber(curRow.mSubscriberSeqNo, containerSeqNo, this.mSeqNo, c);
								// An already deleted row changes nothing. A confirmed row gets a
								// statistics record, a confirmed-count decrement and a change-log
								// entry. Any other deleted row only decrements the unconfirmed
								// count. Multi-value mappings go in both deleted cases.
								HostedObjectBase.ZStatementsForDelete.DeleteResult deleteResult = delete.performDelete(curRow);
								if (deleteResult != HostedObjectBase.ZStatementsForDelete.DeleteResult.WAS_ALREADY_DELETED)
								{
									if (deleteResult == HostedObjectBase.ZStatementsForDelete.DeleteResult.DELETED_CONFIRMED)
									{
										delete.insertSubscribeTimeStatsRecord(listSeqNo, curRow, changeSourceDetails.mChangeSource, true);
										adjustConfirmedSubscriberCount(c, -1);
										LUIMain.sChangeLogger.log(changeSourceDetails, containerSeqNo, this.mSeqNo, curRow.mUEMail);
									}
									else
									{
										adjustUnconfirmedSubscriberCount(c, -1);
									}
									deleteMultiValueMappingsForSubscriber(curRow.mSubscriberSeqNo, c);
									count++;
								}
								if (progressReporter != null)
								{
									progressReporter.setProgress(it.getProgress());
								}
								localCount++;
								if (localCount % 10000 == 0)
								{
									LUIMain.sLogger.log(HostedListBase.this, "Processed " + localCount + " records during bulk deletion, more to process. Please be patient...");
								}
							}
							else
							{
								break;
							}
						} // for each 1000
					}
					finally
					{
						if (progressReporter != null)
						{
							progressReporter.setProgress(it.getProgress());
						}
						// Without doCommit the caller owns the transaction, and progress is still
						// reported.
						if (doCommit)
						{
							c.commit();
						}
					}
				}
				Thread.yield();
			} // while hasNext
			if (localCount > 1)
			{
				LUIMain.sLogger.log(HostedListBase.this, "Processed " + localCount + " records during bulk deletion, done.");
			}
			if (progressReporter != null)
			{
				progressReporter.setComplete();
			}
		}
		catch (ZXObjectStoreException | ExceptionAwareIterator.IteratorException osEx)
		{
			throw new InternalServerException("Unable to delete subscribers", osEx);
		}
		return count;
	}

	/**
	 * Like deleteSubscriberSetFromList, but each row goes through deleteSingleSubscriberFromList,
	 * and each batch holds only the container read lock and the database write lock. The container
	 * is fetched again for every batch, and each batch is committed.
	 */
	public void deleteSubscriberSet(
		ListSubscriberModifyDetails modifyDetails,
		SubscriberModifyDetails.WriteableProgressReporter progressReporter,
		Connection c,
		ZSubscriptionChangeSourceDetails changeSourceDetails
		) throws ZXObjectStoreException, SQLException, InternalServerException
	{
		long count = 0;
		try (
			HostedObjectBase.ZStatementsForDelete delete = prepareDeleteStatements(c);
			)
		{
			if (modifyDetails.getmTotalRows() > 1)
			{
				LUIMain.sLogger.log(HostedListBase.this, "Deleting " + modifyDetails.getmTotalRows() + " current subscribers from list");
			}
			SubscriberModifyDetails.RowsToModifyIterator it = modifyDetails.iterator();
			int i;
			int localCount = 0;
			processing:
			while (it.hasNext())
			{
				ListContainer listContainer = getListContainer();
				try (
					Lock readLock = Sync.getReadLock(listContainer); //parent
					Lock writeLock = listContainer.getDatabaseWriteLock();
					)
				{
					try
					{
						for (i = 0; i < 1000; i++)
						{
							if (it.hasNext())
							{
								if (isSubscriberModifyToBeAborted())
								{
									LUIMain.sLogger.log(HostedListBase.this, "Aborting deletion after " + count + " subscribers have been deleted");
									break processing; // stop processing entirely
								}
								//process iterator:
								ListSubscriberModifyDetails.ZRowToModify curRow = (ListSubscriberModifyDetails.ZRowToModify) it.next();
								// The container seq no passed comes from the container locked for
								// this batch.
								deleteSingleSubscriberFromList(curRow, c, listContainer.getSeqNo(), changeSourceDetails, delete);
								if (progressReporter != null)
								{
									progressReporter.setProgress(it.getProgress());
								}
								localCount++;
								if (localCount % 10000 == 0)
								{
									LUIMain.sLogger.log(HostedListBase.this, "Processed " + localCount + " records during bulk deletion, more to process. Please be patient...");
								}
							}
							else
							{
								break;
							}
						}
					}
					finally
					{
						c.commit();
						if (progressReporter != null)
						{
							progressReporter.setProgress(it.getProgress());
						}
					}
				}
				Thread.yield();
			}
			LUIMain.sLogger.log(HostedListBase.this, "Processed " + localCount + " records during bulk deletion, done.");
			if (progressReporter != null)
			{
				progressReporter.setComplete();
			}
		}
		catch (ExceptionAwareIterator.IteratorException iex)
		{
			throw new InternalServerException("Error deleting subscribers", iex);
		}
	}

	/**
	 * Delete a single subscriber by his sequence number.
	 *
	 * @return number of deleted rows, 0 if the subscriber is not in our table
	 * @throws InternalServerException
	 */
	public long deleteSubscriber(
		long subscriberSeqNo,
		Connection c,
		ListContainer listContainer,
		ZSubscriptionChangeSourceDetails changeSourceDetails
		) throws InternalServerException
	{
		// Requires that database writes are allowed. The row is found with the container's email
		// column and charset, and the return value is 1 for a deletion, 0 otherwise.
		assert ListContainer.checkIfDatabaseWriteAllowed(this);
		ListSubscriberModifyDetails.ZRowToModify row = determineRowToDelete(subscriberSeqNo, c, listContainer.getUEMailColumnName(), listContainer.getmCharset());

		if (row != null)
		{
			try (
				HostedObjectBase.ZStatementsForDelete delete = prepareDeleteStatements(c);
				)
			{
				return deleteSingleSubscriberFromList(row, c, listContainer.getSeqNo(), changeSourceDetails, delete);
			}
			catch (SQLException sqlEx)
			{
				throw new InternalServerException("Unable to delete subscriber", sqlEx);
			}
		}
		return 0;
	}

	/**
	 * Deletes one subscriber row and its side data on the caller's connection without committing.
	 * It returns 1 when a row was deleted, and 0 when there is no table or the row was already
	 * gone.
	 */
	public long deleteSingleSubscriberFromList(
		ListSubscriberModifyDetails.ZRowToModify row,
		Connection c,
		String containerSeqNo,
		ZSubscriptionChangeSourceDetails changeSourceDetails,
		HostedObjectBase.ZStatementsForDelete delete
		) throws SQLException, InternalServerException //also used by subclasses
	{
		assert ListContainer.checkIfDatabaseWriteAllowed(this); //only with write lock
		if (!mTableCreated)
		{
			return 0;
		}

		long count = 0;
		int listSeqNo = Integer.parseInt(mSeqNo);

		/*
		 * delete details of pending double opt-in for the given subscriber
		 */
		PendingDoubleOptinConfirmationsTableTask.getInstance().deleteListDetailsEntryForSubscriber(row.mSubscriberSeqNo, containerSeqNo, mSeqNo, c);
		// Pending double opt-in details are removed before the row itself; the counting and
		// logging rules match deleteSubscriberSetFromList.
		HostedObjectBase.ZStatementsForDelete.DeleteResult deleteResult = delete.performDelete(row);
		if (deleteResult != HostedObjectBase.ZStatementsForDelete.DeleteResult.WAS_ALREADY_DELETED)
		{
			if (deleteResult == HostedObjectBase.ZStatementsForDelete.DeleteResult.DELETED_CONFIRMED)
			{
				delete.insertSubscribeTimeStatsRecord(listSeqNo, row, changeSourceDetails.mChangeSource, true);
				adjustConfirmedSubscriberCount(c, -1);
				LUIMain.sChangeLogger.log(changeSourceDetails, containerSeqNo, this.mSeqNo, row.mUEMail);
			}
			else
			{
				adjustUnconfirmedSubscriberCount(c, -1);
			}
			deleteMultiValueMappingsForSubscriber(row.mSubscriberSeqNo, c);
			count++;
		}

		return count;
	}

	/**
	 * Drops the list table when no subscribers are left.
	 *
	 * @param c
	 * @throws SQLException
	 * @throws InternalServerException
	 */
	public void cleanupAfterSubscriberDelete(
		Connection c
		) throws SQLException, InternalServerException
	{
		// Requires that database writes are allowed. The table is dropped only when it exists and
		// its total subscriber count is 0.
		assert ListContainer.checkIfDatabaseWriteAllowed(this);
		if (mTableCreated)
		{
			// check if anything can be cleaned up:
			long totalCount = getTotalSubscriberCount(c);
			if (totalCount == 0)
			{
				dropTableAndCleanupDatabase(c, false);
			}
		}
	}

	@Override
	public String getTableAlias()
	{
		// The alias "list" that the select clauses here use as a column prefix.
		return "list";
	}

	@Override
	public StringBuilder appendLogMessagePart(
		StringBuilder builder
		)
	{
		// Example output: Hosted List 'News' (42).
		builder
			.append("Hosted List ").append('\'')
			.append(getDisplayName()).append("' (")
			.append(mSeqNo)
			.append(')');

		return builder;
	}

	/**
	 * Validates and applies a custom placeholder value for this list, or reverts a key to the
	 * group default. Both the container and the list are write-locked, in that order. Returns the
	 * validation errors, or null after storing the change.
	 */
	@Override
	public ActionErrors applyCustomValueEdit(
		final HttpServletRequest request,
		EditWebsitePlaceholderViewData viewData
		) throws InternalServerException
	{
		try (
			Gatekeeper g = LUIMain.GATEKEEPER.enter();
			/*
			 * lock strictly from top to bottom
			 */
			Lock parentLock = Sync.getWriteLock(getListContainer()); //top most
			Lock thisLock = Sync.getWriteLock(this); //then sub-object
			)
		{
			ActionErrors errors = new ActionErrors();

			// On revert, every list of the container is validated against every group placeholder
			// value, not only this list, so a cycle anywhere blocks the revert.
			if (viewData.isGroupDefaultUsed())
			{
				//revert to group default
				/*
				 * when cleared values in group change, custom placeholders values
				 * can not be resolved. Instead we validate if clearing all
				 * custom placeholders turns into a cyclic reference.
				 */

				final ListContainer parent = getListContainer();
				final HashMap<String, String> removedClearPlaceholderKeys = parent.getmCustomPlaceholderValues();
				for (Iterator<HostedListBase> it = parent.getHostedLists(); it.hasNext();)
				{
					HostedListBase aList = it.next();

					for (String value : removedClearPlaceholderKeys.values())
					{
						try
						{
							new PageBlockContentResolverCustomValuesOnly().validateCustomPlaceholderValue(errors, value, parent, new HostedObjectBase.CustomizationInfoProviderForValidation(aList)
							{
								@Override
								public String getCustomPlaceholderValue(String aKey)
								{
									// Lookups use the group's values; a missing key or the key
									// being reverted falls back to the container's own lookup.
									String result = removedClearPlaceholderKeys.get(aKey);
									if ((result == null) || aKey.equals(viewData.getOriginalPlaceholderKey()))
									{
										result = parent.getCustomPlaceholderValue(aKey);
									}
									return result;
								}
							}, null, request, null); //message cache: null to indicate NOT caching
						}
						catch (InvalidRecursiveReplacementException e)
						{
							errors.add("errors", new ActionError("hosted/customization.err.invalidCyclicReferenceAfterRevertToDefault",  parent.getCustomPlaceholderValue(viewData.getOriginalPlaceholderKey()), e.mPlaceholder));
						}
					}

				}
			}
			else
			{
				/*
				 * user chose a custom value
				 */
				viewData.validatePlaceholderKey(errors, this.getCustomPlaceholderKeys()); // on list level
				// On a custom value, the key is first checked against this list's placeholder
				// keys; the value is checked for cycles only when the key is valid.
				final String placeholderKey = viewData.getPlaceholderKey();
				final String customValue = viewData.getCustomValue();

				if (errors.empty())
				{
					final HostedListBase me = this;
					try
					{
						new PageBlockContentResolverCustomValuesOnly().validateCustomPlaceholderValue(errors, customValue, getListContainer(), new HostedObjectBase.CustomizationInfoProviderForValidation(this)
						{
							@Override
							public String getCustomPlaceholderValue(String aKey)
							{
								// The edited key resolves to the new value case-insensitively;
								// other keys resolve through this list, then through the
								// container.
								if (aKey.equalsIgnoreCase(placeholderKey))
								{
									return viewData.getCustomValue();
								}
								else
								{
									String result = me.getCustomPlaceholderValue(aKey);
									if (result == null)
									{
										result = me.getListContainer().getCustomPlaceholderValue(aKey);
									}
									return result;
								}
							}
						}, null, request, null); //message cache: null to indicate NOT caching
					}
					catch (InvalidRecursiveReplacementException e)
					{
						errors.add("errors", new ActionError("hosted/customization.err.invalidCyclicReferenceInPlaceholderValue", e.mPlaceholder));
					}
				}
			}

			// Nothing is changed or stored while any error exists.
			if (!errors.empty())
			{
				return errors;
			}

			//now apply value (this might also remove all custom placeholder values):
			if (viewData.isGroupDefaultUsed())
			{
				//revert to group behavior:
				if (mCustomPlaceholderValues != null)
				{
					mCustomPlaceholderValues.remove(viewData.getOriginalPlaceholderKey());
					// The map is nulled once its last entry is removed, so an empty map is never
					// stored.
					if (mCustomPlaceholderValues.isEmpty())
					{
						mCustomPlaceholderValues = null;
					}
				}

			}
			else
			{
				//create or overwrite:
				if (mCustomPlaceholderValues == null)
				{
					mCustomPlaceholderValues = new HashMap<>();
				}

				mCustomPlaceholderValues.put(viewData.getPlaceholderKey(), viewData.getCustomValue());
			}

			// Stored while both write locks are still held.
			store(); //persist!!!
		}

		return null;//all ok
	}

	public void applyPublicWebsiteSettingsAndStore(
		PublicWebsiteSettingsViewDataBase setOptions,
		ListContainer listContainer,
		User user) throws InternalServerException
	{
		/*
		 * Double locking
		 */
		try (
			final Lock writeParentLock = Sync.getWriteLock(listContainer);
			final Lock writeThisLock = Sync.getWriteLock(this);
			)
		{
			// In single membership-area mode the open and restricted settings from the form are
			// ignored and forced to open and unrestricted; the maintenance flag and description
			// always come from the form.
			if (listContainer.getMembershipAreaMode() == MembershipAreaMode.SINGLE)
			{
				mOpenForSubscribers = true;
				mRestrictedToSubscribedUsers = false;
			}
			else
			{
				mOpenForSubscribers = setOptions.isOpenForSubscribers();

				mRestrictedToSubscribedUsers = setOptions.isRestrictedToSubscribedUsers();
			}

			mClosedForMaintenance = setOptions.isClosedForMaintenance();

			mPublicDescription = setOptions.getPublicDescription();
			store(getmOwner(), listContainer.getSeqNo(), listContainer.getmUserColumns());
		}
	}

	public int[] getmNameColumnIndexes()
	{
		// In container mode the container's array is returned as the container gives it; otherwise
		// a copy is returned, so callers cannot change this list's array.
		if (mUseContainerNameFieldIndexes)
		{
			return mMyListContainer.getmNameColumnIndexes();
		}
		else
		{
			final int[] result;

			int[] tmp = mNameColumnIndexes;
			if (tmp == null)
			{
				result = null;
			}
			else
			{
				result = new int[tmp.length];
				System.arraycopy(tmp, 0, result, 0, tmp.length);
			}

			return result;
		}
	}

	public boolean ismUseContainerNameFieldIndexes()
	{
		return mUseContainerNameFieldIndexes;
	}

	private void setmUseContainerNameFieldIndexes(boolean isIt)
	{
		mUseContainerNameFieldIndexes = isIt;
	}

	@Override
	public void convertObjectNewUserColumns(final UserColumns newList)
		throws InternalServerException
	{
		// A null column set is ignored. Otherwise the columns are swapped under the write lock and
		// the timestamp is bumped, references are registered against the old set, the wrapper is
		// re-initialized when a table exists, and the join tree is rebuilt.
		if (newList != null)
		{
			try (Lock thisWriteLock = Sync.getWriteLock(this))
			{
				UserColumns oldList = mUserColumns;
				setmUserColumns(newList);
				mUserColumnsTimeStamp = System.currentTimeMillis();
				final String listSeqNo = this.getListContainerSeqNo();
				LUIMain.getSelectionListCache().registerColumnRefs(getListContainer().getmName(), listSeqNo, getDisplayName(), mSeqNo, mUserColumns, oldList, this.getmOwner());
				if (this.ismTableCreated())
				{
					mTableWrapper.initWrapper(listSeqNo, getListContainer().getmUserColumns());
				}
				initJoinTree(); //can work with empty user list...
			}
		}
	}

	protected void setmNameColumnIndexes(int[] indexes)
	{
		// Stores a copy, so later changes to the caller's array have no effect; null clears the
		// indexes.
		try (Lock writeLock = Sync.getWriteLock(this))
		{
			if (indexes == null)
			{
				mNameColumnIndexes = null;
			}
			else
			{
				int[] result = new int[indexes.length];
				System.arraycopy(indexes, 0, result, 0, indexes.length);
				mNameColumnIndexes = result;
			}
		}
	}

	@Override
	public String getSubscriberAccessSQL(
		String selectClause,
		String whereClause
		) throws InternalServerException
	{
		// Joins the list table with the container table through the join tree, with the given
		// select and where clauses.
		return LUIMain.getMainDBPlugin().getJoin(selectClause, getmJoinTree(), whereClause);
	}

	public void convertObjectNewNameColumnIndexes(int[] indexes)
	{
		setmNameColumnIndexes(indexes);
	}

	public String getDisplayName()
	{
		return getmName();
	}

	public boolean hasCustomizedLayoutElements()
	{
		HostedListLayoutCustomization customization = mListPagesLayout;
		// The volatile field is read once so the null check and isEmpty use the same object.
		return customization != null && !customization.isEmpty();
	}

	private Double getmCustomExpectedNinetyDaysGrowth()
	{
		return mCustomExpectedNinetyDaysGrowth;
	}

	private void setmCustomExpectedNinetyDaysGrowth(Double expectedGrowth)
	{
		// Each of these private setters requires the caller to hold the write lock (asserted).
		assert Sync.hasWriteLock(this);
		mCustomExpectedNinetyDaysGrowth = expectedGrowth;
	}

	private Double getmCustomExpectedThirtyDaysGrowth()
	{
		return mCustomExpectedThirtyDaysGrowth;
	}

	private void setmCustomExpectedThirtyDaysGrowth(Double expectedGrowth)
	{
		assert Sync.hasWriteLock(this);
		mCustomExpectedThirtyDaysGrowth = expectedGrowth;
	}

	private Double getmCustomExpectedSevenDaysGrowth()
	{
		return mCustomExpectedSevenDaysGrowth;
	}

	private void setmCustomExpectedSevenDaysGrowth(Double expectedGrowth)
	{
		assert Sync.hasWriteLock(this);
		mCustomExpectedSevenDaysGrowth = expectedGrowth;
	}

	private Boolean getmCustomConsiderAdminAddsDeletes()
	{
		return mCustomConsiderAdminAddsDeletes;
	}

	private void setmCustomConsiderAdminAddsDeletes(Boolean consider)
	{
		assert Sync.hasWriteLock(this);
		mCustomConsiderAdminAddsDeletes = consider;
	}

	/**
	 * Reads the customized value, or the global default value or 'real' default value, if not customized and global default could not be found.
	 *
	 * @return mCustomExpectedNinetyDaysGrowth, or global default value/'real' default, if that is NULL.
	 */
	public double getExpectedNinetyDaysGrowth()
	{
		{
			// Order: the per-list value, then the owner's preference default, whose fallback is
			// -6. With no owner, -6 is returned directly.
			Double customValue = mCustomExpectedNinetyDaysGrowth;
			if (customValue != null)
			{
				return customValue;
			}
		}

		CacheScope owner = getmOwner();
		if (owner == null)
		{
			return -6;
		}

		else
		{
			return PreferencesScope.getPreferences(owner).getDefaultEntry(PreferencesScope.Key.RWH_HEALTH__THRESHOLD_NINETY_DAY_GROWTH, -6d);
		}
	}

	/**
	 * Reads the customized value, or the global default value or 'real' default, if not customized and global default could not be found.
	 *
	 * @return mCustomExpectedThirtyDaysGrowth, or global default value/'real' default, if that is NULL.
	 */
	public double getExpectedThirtyDaysGrowth()
	{
		{
			// Same order as the ninety-day value, with -2 as the fallback both for a missing
			// preference and for no owner.
			Double customValue = mCustomExpectedThirtyDaysGrowth;
			if (customValue != null)
			{
				return customValue;
			}
		}

		CacheScope owner = getmOwner();
		if (owner == null)
		{
			return -2;
		}
		else
		{
			return PreferencesScope.getPreferences(owner).getDefaultEntry(PreferencesScope.Key.RWH_HEALTH__THRESHOLD_THIRTY_DAY_GROWTH, -2d);
		}
	}

	/**
	 * Reads the customized value, or the global default value or 'real' default, if not customized and global default could not be found.
	 *
	 * @return mCustomExpectedSevenDaysGrowth, or global default value/'real' default, if that is NULL.
	 */
	public double getExpectedSevenDaysGrowth()
	{
		{
			// Same order, with -1 as the fallback both for a missing preference and for no owner.
			Double customValue = mCustomExpectedSevenDaysGrowth;
			if (customValue != null)
			{
				return customValue;
			}
		}

		CacheScope owner = getmOwner();
		if (owner == null)
		{
			return -1;
		}
		else
		{
			return PreferencesScope.getPreferences(owner).getDefaultEntry(PreferencesScope.Key.RWH_HEALTH__THRESHOLD_SEVEN_DAY_GROWTH, -1d);
		}
	}

	/**
	 * Reads the customized value, or the global default value or 'real' default, if not customized and global default could not be found.
	 *
	 * @return mCustomConsiderAdminAddsDeletes, or global default value/'real' default, if that is NULL.
	 */
	public boolean isDWHHealthAdminAddsDeletesConsidered()
	{
		{
			// Same order, with false as the fallback both for a missing preference and for no
			// owner.
			Boolean customValue = mCustomConsiderAdminAddsDeletes;
			if (customValue != null)
			{
				return customValue;
			}
		}

		CacheScope owner = getmOwner();
		if (owner == null)
		{
			return false;
		}
		else
		{
			return PreferencesScope.getPreferences(owner).getDefaultEntry(PreferencesScope.Key.RWH_HEALTH__CONSIDER_ADMIN_ADDS_DELETES, false);
		}
	}

	public CustomizationId getCustomizationId()
	{
		// Null until initListRefsAfterLoad or the first store() has run.
		return this.mCustomizationId;
	}

	public String getDescription()
	{
		return getmPublicDescription();
	}

	public void convertListFolderTreeNodesForList(TreeViewTree listGroupTree) throws TreeViewTree.NodeNotFoundException, TreeViewNode.AddChildNotSupportedException, TreeViewNode.ChildInvalidInParentException
	{
		// Makes sure the container tree has a node with this list's content. It looks for the
		// current content first, then for the type-specific content and swaps it in, and creates a
		// node under the root only when neither exists. Any list that is not a HostedListservList
		// is cast to HostedRecipientList here.
		HostedListWarehouseTreeNodeContent content = new HostedListWarehouseTreeNodeContent(this);

		String subsNodeSeqNo = listGroupTree.getNodeSeqNoByContent(content);
		if (subsNodeSeqNo == null)
		{
			HostedListWarehouseTreeNodeContent oldContent;
			if (this instanceof HostedListservList)
			{
				oldContent = new HostedListservListWarehouseTreeNodeContent((HostedListservList) this);
			}
			else
			{
				oldContent = new HostedRecipientListWarehouseTreeNodeContent((HostedRecipientList) this);
			}
			subsNodeSeqNo = listGroupTree.getNodeSeqNoByContent(oldContent);
			if (subsNodeSeqNo != null)
			{
				// either rename warehouse node
				listGroupTree.setNodeContent(subsNodeSeqNo, content);
			}
			else
			{
				// or simply create new warehouse node
				subsNodeSeqNo = listGroupTree.createNode(listGroupTree.getmRootSeqNo(), content);
			}
		}

		// Segment nodes from the list's own segments tree are copied under the list node, and the
		// own tree is then dropped, so the move happens only once.
		if (mSubscriberListSegmentsTree != null && subsNodeSeqNo != null)
		{
			/*
			 * Note: when existing segments exist for a subsNodeSeqNo, they will
			 * be overwritten by the data from segmentsTree!!!
			 */
			addSegmentsTreeSubNodesToContainerTree(listGroupTree, mSubscriberListSegmentsTree.getmRootSeqNo(), subsNodeSeqNo);
			mSubscriberListSegmentsTree = null;
		}
	}

	/**
	 * Copies the children of a node in the list's own segments tree under the target node, depth
	 * first. The same content objects are passed to the new nodes, not copies.
	 */
	public void addSegmentsTreeSubNodesToContainerTree(TreeViewTree listGroupTree, String sourceSubsTreeParentNodeSeqNo, String targetGroupTreeParentNodeSeqNo) throws TreeViewTree.NodeNotFoundException, TreeViewNode.AddChildNotSupportedException, TreeViewNode.ChildInvalidInParentException
	{
		Iterator<String> childSeqNos = mSubscriberListSegmentsTree.getChildSeqNos(sourceSubsTreeParentNodeSeqNo);
		while (childSeqNos.hasNext())
		{
			String childSeqNo = childSeqNos.next();
			String addedChildSeqNo = listGroupTree.createNode(targetGroupTreeParentNodeSeqNo, mSubscriberListSegmentsTree.getNodeContent(childSeqNo));
			addSegmentsTreeSubNodesToContainerTree(listGroupTree, childSeqNo, addedChildSeqNo);
		}
	}

	public String getUniqueNameForSubscriberListSegment(LUIResources resources)
	{
		String newSegmentName = resources.getString("explorer/navigationPane.msg.defaultNameOfNewSubscriberListSegment");
		return getUniqueNameForSubscriberListSegment(newSegmentName);
	}

	/**
	 * Tries the name as given, then adds " (2)", " (3)" and so on until it is free. Example: with
	 * "New segment" and "New segment (2)" taken, the result is "New segment (3)". -1 is passed as
	 * the excluded seq no.
	 */
	public String getUniqueNameForSubscriberListSegment(String newSegmentName)
	{
		try (Lock readLock = Sync.getReadLock(this))
		{
			//the original name with count
			String currentName = newSegmentName;
			int nameVersion = 1;
			while (isSegmentNameAlreadyInUse(currentName, -1))
			{
				nameVersion++;
				currentName = newSegmentName + " (" + nameVersion + ")";
			}

			return currentName;
		}
	}

	/**
	 * Prevent duplicate segment names
	 */
	public boolean isSegmentNameAlreadyInUse(String name, long excludingSsegmentSeqNo)
	{
		// Compares names exactly, case included. The segment with excludingSsegmentSeqNo is
		// skipped so a segment can keep its own name when renamed.
		try (Lock readLock = Sync.getReadLock(this))
		{
			for (Iterator<Long> it = getSubscriberListSegmentSeqNos(); it.hasNext();)
			{
				long itSeqNo = it.next();
				if (itSeqNo != excludingSsegmentSeqNo)
				{
					final SubscriberListSegment segment = getSubscriberListSegment(itSeqNo);
					if (segment.getName().equals(name))
					{
						return true;
					}
				}
			}

			return false;
		}
	}

	/**
	 * Subclasses decide how list names compare.
	 */
	public abstract boolean isSameListName(String otherListName);

	/**
	 * Name of the column holding the change source; the modify and delete selects read it as their
	 * fourth column.
	 */
	public abstract String getSubscriptionChangeSourceColumnName();

	/**
	 * Adds a new subscriber to the list
	 *
	 * @throws ZXCreateHostedListException
	 * @throws SQLException
	 * @throws InternalServerException
	 */
	public abstract void addSubscriberToList(
		long subscriberSeqNo,
		Object[] userValues,
		int confirmationIndex,
		ExposedUserValues additionalValues,
		String uEmailColumnName,
		boolean confirmed,
		ZProfileChangeSourceDetails profileChangeSourceDetails,
		Connection conn,
		String containerSeqNo,
		String charset,
		ZSubscriptionChangeSourceDetails changeSourceDetails
		) throws ZXCreateHostedListException, SQLException, InternalServerException, ZXObjectStoreException;

	/**
	 * Subclass hook that checks whether the subscriber's row can be updated and, if so, updates
	 * it.
	 */
	public abstract boolean checkIfUpdateableAndUpdateSubscriberInList(
		long subscriberSeqNo,
		String containerSeqNo,
		Object[] userValues,
		int confirmationIndex,
		ExposedUserValues additionalValues,
		boolean confirmed,
		ZProfileChangeSourceDetails profileChangeSourceDetails,
		UserColumns dummyCols,
		CacheScope listOwner,
		String charset,
		Connection conn
		) throws SQLException, InternalServerException, ZXObjectStoreException;

	/**
	 * Called by beanToModel after the change check and before any change; a failure stops the
	 * whole update.
	 */
	protected abstract void verifyOpenForAdminWhenSubscribersExist(HostedListForm aForm)
		throws ZXRequiredDataMissingException;

	/**
	 * Appends the suffix for 1, 2, 3 and so on until no column set in targetColumns reports a
	 * conflict, so the original name is never returned unchanged. Example: "zip" with suffix "_" +
	 * i, "zip_1" taken in the target: "zip_2".
	 */
	@NotNull
	private static String getUniqueName(
		@NotNull String originalName,
		@NotNull Function<Integer, String> indexInsertion,
		@NotNull BiPredicate<UserColumns, String> conflictPredicate,
		@NotNull UserColumns... targetColumns
		)
	{
		boolean conflict;
		int count = 0;
		String newName;
		do
		{
			conflict = false;
			//the original name with count
			newName = originalName + indexInsertion.apply(++count);
			for (UserColumns entry : targetColumns)
			{
				if (conflictPredicate.test(entry, newName))
				{
					conflict = true;
					break;
				}
			}
		}
		while (conflict);

		return newName;
	}

	/**
	 * Detects if a list with same name already exists in container
	 *
	 * @param listName
	 * @return
	 * @throws InternalServerException
	 */
	protected boolean isListnameAlreadyInUse(@NotNull String listName) throws InternalServerException
	{
		boolean result = false;
		final ListContainer listGroup = getListContainer();
		// In single membership-area mode the name is looked up among the owner's containers in the
		// cache; otherwise the container validates it against its other lists, and its exception
		// means the name is taken.
		if (listGroup.getMembershipAreaMode() == MembershipAreaMode.SINGLE)
		{
			String foundSeqNo = LUIMain.getListContainerCache().findSeqNoOfEntry(getmOwner(), listName, listGroup);
			if (foundSeqNo != null)
			{
				result = true;
			}
		}
		else
		{
			try
			{
				//verify list name not to have been used yet
				listGroup.validateHostedListName(listName, this);
			}
			catch (ListContainer.HostedListNameAlreadyExistsInThisContainerException dbex)
			{
				result = true;
			}
		}

		return result;
	}

	public void detectPossibleDeadlock(
		Sync.LockedObjectList lockedObjects,
		boolean checkForWriteLock
		)
	{
		// Runs only with assertions on; it warns when a lower-level lock class is already held.
		assert Sync.checkNoLowerLevelLockWarnings(this.getClass().getSimpleName(), lockedObjects, LOWER_LEVEL_LOCK_CLASSES, LUIMain.sLogger);
		boolean succ = true;
		if (this.getListContainer() != null)
		{
			// The layout is checked as a lower-level monitor only while the list has a container.
			if (!Sync.checkNoLowerLevelMonitorWarning(this.getmListPagesLayout(), "mListPagesLayout", this.getClass(), LUIMain.sLogger))
			{
				succ = false;
			}
		}

		//check locks already held on other lists:
		Iterator<HostedListBase> it = (Iterator) lockedObjects.getLockedObjectsOfClasses(HostedListBase.class);
		// When other lists are already locked, this list's container must be locked, write-locked
		// if checkForWriteLock is set, and so must the container of each list already locked;
		// every failure is logged and notified.
		boolean found = it.hasNext(); //found some sublists???
		if (found)
		{
			//this list needs its parent lock
			if ((checkForWriteLock && Sync.hasWriteLock(this.getListContainer())) || (!checkForWriteLock && Sync.hasLock(this.getListContainer())))
			{

				//now check all other locked lists:
				while (it.hasNext())
				{
					HostedListBase aList = it.next();
					if ((checkForWriteLock && Sync.hasWriteLock(aList.getListContainer())) || (!checkForWriteLock && Sync.hasLock(aList.getListContainer())))
					{
						//all ok...
					}
					else
					{
						succ = false;
						LUIMain.sLogger.logAndNotify("DEADLOCK WARNING: Trying to lock " + this.getClass().getSimpleName() + ", while already holding lock of " + aList.getClass().getSimpleName()
							+ " of a different ListContainer, but without holding write-lock of that other list.\r\n" + "To resolve this: Must hold write-lock on the ListContainer that owns "
							+ "the other, already locked list.\r\n" + Util.getStackTrace());
					}
				}
			}
			else
			{
				succ = false;
				LUIMain.sLogger.logAndNotify("DEADLOCK WARNING: Trying to lock " + this.getClass().getSimpleName() + ", while already holding locks of one or more other CustomizableLists, "
					+ "but without holding write-lock of this list's parent ListContainer.\r\n" + "To resolve this: Must hold write-lock of the ListContainer that owns the "
					+ this.getClass().getSimpleName() + " that is supposed to be locked.\r\n" + Util.getStackTrace());
			}
		}
		// The warnings are always logged, but only a run with assertions on fails on them.
		assert succ;
	}

	/**
	 * Carries only a message key, no message text.
	 */
	public static class ZXRequiredDataMissingException
		extends Exception
	{
		public final String mMessageKey;

		public ZXRequiredDataMissingException(
			String messageKey)
		{
			this.mMessageKey = messageKey;
		}
	}

	public static class ZXCreateHostedListException
		extends Exception
	{
		public final String mMessageKey;

		public ZXCreateHostedListException(
			InternalServerException cause)
		{
			super(cause);
			this.mMessageKey = null;
		}

		public ZXCreateHostedListException(
			String messageKey)
		{
			this.mMessageKey = messageKey;
		}

		@Override
		public String getMessage()
		{
			// A wrapping exception reports its cause's message; one built from a key reports the
			// key.
			return this.getCause() != null ? getCause().getMessage() : this.mMessageKey;
		}
	}

	/**
	 * Carries neither a message nor a cause.
	 */
	public static class ListNotFoundException
		extends Exception {}
}
