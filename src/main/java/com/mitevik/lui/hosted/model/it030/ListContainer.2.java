package com.mitevik.lui.hosted.model.it030;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.actions2.EditWebsitePlaceholderViewData;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.TableJoinTree;
import com.mitevik.lui.hosted.form.HostedListForm;
import com.mitevik.lui.hosted.form.HostedListservListForm;
import com.mitevik.lui.hosted.model.ColumnDescriptionType;
import com.mitevik.lui.hosted.model.CustomizableObjectWithProfileFields;
import com.mitevik.lui.hosted.model.HostedListCache;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.subs.model.InvalidRecursiveReplacementException;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverCustomValuesOnly;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.form.HeaderFieldType;
import com.mitevik.lui.recipients.model.it019.HeaderUsageType;
import com.mitevik.lui.recipients.model.it019.Headers;
import com.mitevik.lui.recipients.model.it019.ListHeaders;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

public class ListContainer extends HostedObjectBase implements CacheBase.CachedEntry, CustomizableObjectWithProfileFields {
	private volatile String mCharset;
	private volatile boolean mDefaultListGroup; 
	private transient volatile HostedListCache mHostedListCache;
	private volatile int[] mNameColumnIndexes;

	private volatile TreeViewTree mTree;
	
	
	private volatile MembershipAreaMode mMembershipAreaMode;
	
	private static long sNextSubscriberSeqNo;
	
	private static final Object NEXT_SUBSCRIBER_SEQ_NO_SYNC = new Object();

	public static ListContainer createDefault(CacheScope cs, ResourceBundle rb) throws InternalServerException {
		ListContainer container = new ListContainer();
		
		// The email column is added first and the name column second. determineHeaders treats
		// column 0 as the email field, and the name index 1 points at the second column.
		container.mDefaultListGroup = true;
		
		String ownerName = cs.getOrganizationName();
		
		if (ownerName == null) {
			// With no organization name, the group name or the single user's name becomes the
			// owner in the default texts.
			ownerName = cs.isGroupScope() ? cs.getGroupNameOfGroupScope() : cs.getUserNameOfSingleUserScope();
		}
		
		container.mName = Util.format(rb, "hosted/listContainer.msg.defaultNameForScope", new Object[] {ownerName});
		container.mPublicDescription = Util.format(rb, "hosted/listContainer.msg.defaultPublicDescription", new Object[] {ownerName});
		
		container.mCharset = "UTF-8";
		
		container.mMembershipAreaMode = MembershipAreaMode.MULTIPLE;
		
		container.mTableWrapper = new ListContainerTableWrapper();
		container.mHostedListCache = new HostedListCache(container);
		
		UserColumns uc = new UserColumns();
		uc.addElementForEdit(createDefaultEmailColumn(rb));
		uc.applyEditBuffer();
		uc.addElementForEdit(createDefaultNameColumn(rb));
		uc.applyEditBuffer();
		
		container.mUserColumns = uc;
		container.mNameColumnIndexes = new int[] { 1 };
		container.initTree();		

		return container;
	}
	
	public boolean isDefaultListGroup() {
		return mDefaultListGroup;
	}
	
	public static int getCount(CacheScope cs) throws InternalServerException {
		return HostedUtil.getCount(cs, LUIReg.Entry.LIST_CONTAINER_COUNT);
	}

	private static long getNextSubscriberSeqNo() {
		long result;
		synchronized (NEXT_SUBSCRIBER_SEQ_NO_SYNC) {
			result = sNextSubscriberSeqNo++;
		}
		return result;
	}
	
	public static ListHeaders determineHeaders(ListContainer container, PetrifiableVector<String> additionalFieldNames) {
		Vector hf		= new Vector();

		UserColumns 		uc	= container.getmUserColumns();

		for (int i = 0; i < uc.sizeOfSingle(); ++i) {
			String columnName = uc.getFromSingle(i).getmName();
			
			// Column 0 always becomes the email header; the rest are standard merge fields.
			hf.addElement(new Headers.HeaderField(i == 0 ? HeaderFieldType.EMAIL : HeaderFieldType.STANDARD_MERGE_FIELD, columnName, columnName));
		}//for 
		
		// Additional names are optional and are appended after all the user columns.
		if (additionalFieldNames != null) {
			for (String name : additionalFieldNames) {
				hf.add(new Headers.HeaderField(HeaderFieldType.ADDITIONAL_MERGE_FIELD, name, name));
			}
		}
		
		return new ListHeaders(hf, "", "", HeaderUsageType.MAILMERGE, null);
	}

	public void adjustNextSubscriberSeqNo(Connection con) throws InternalServerException, ZXObjectStoreException {
		try (Sync.Lock lcc = Sync.getWriteLock(this)) {
			if (DBUtil.checkTableExists(mTableWrapper.getTableName(), con)) {
				try (Statement st = con.createStatement()) {
					// The maximum is read under this container's write lock, so rows cannot be
					// added between reading it and raising the counter.
					ResultSet rs = st.executeQuery("select max(" + getSeqNoColumnName() + ") from " + mTableWrapper.getTableName());
					
					// On an empty table MAX returns one row holding SQL NULL, and getLong reads
					// that as 0, so the counter is raised to at least 1.
					if (rs.next()) {
						long maxSeqNo = rs.getLong(1);

						// The counter is static and shared by all containers, so it is only ever
						// raised, never lowered, to stay above every seq-no already stored.
						synchronized (ListContainer.NEXT_SUBSCRIBER_SEQ_NO_SYNC) {
							ListContainer.sNextSubscriberSeqNo = Math.max(ListContainer.sNextSubscriberSeqNo, ((long) (maxSeqNo + 1)));
						}//synchronized
					}//if
				}
			}//if
		}
		catch (SQLException e) {
			throw new InternalServerException("Error when trying to read maximum seq-no for imported ListContainer", e);
		}//catch
	}
	
	public void verifySettingsForSingleListDataset(HostedListForm lf, User uc, ActionMapping mapping) throws InternalServerException, HostedObjectIsBeingBackedUpException, ActionException {
		assert lf.isListInNewContainerOrStandaloneList();
		
		try {
			verifyChangesAllowedForBeanToModel(lf, mSeqNo, uc, null);
		}//try
		catch (HostedUtil.ZXHostedObjectNotEditable e) {
			throw new ActionException(
				"hosted/editListContainer.err", 
				new ActionError("hosted.err.subscriberJoinedWhileEditingList"),
				mapping.findForward("explorer")
			);
		}//catch
	}
		
	public void transferSettingsForFirstListInDataset(HostedListForm lf, boolean derivedEnabled, boolean isList) throws InternalServerException {
		assert lf.isListInNewContainerOrStandaloneList();
		
		beanToModelStrict(lf.getContainerSettings());

		if (derivedEnabled) {
			//copy userColumns one to one
			UserColumns	uc 	= (isList ? lf.getmContainerUserColumns() : lf.getmUserColumns());
			// A clone is edited, so removing the consent field leaves the form's columns as they
			// were.
			UserColumns uc2 = (UserColumns) uc.clone() ;
			UserColumns.removeConsentField(uc2, null);
			
			setmUserColumns(uc2); 
		}

		String name = lf.getmName();
		
		// Names from a listserv list form are stored in upper case.
		setmName(lf instanceof HostedListservListForm ? name.toUpperCase() : name);
		setmPublicDescription(lf.getmPublicDescription());
	}

	@Override
	public int getColumnIndex(ColumnDescriptionType col) {
		if (col == ColumnDescriptionType.FIRST_LIST_USER_COL) {
			return 0;
		}
		if (col == ColumnDescriptionType.FIRST_SYSTEM_COL) {
			return mUserColumns.sizeOfAll();
		}
		if (col == ColumnDescriptionType.SEQ_NO_COL) {
			return 0 + mUserColumns.sizeOfAll();
		}
		if (col == ColumnDescriptionType.UEMAIL_COL) {
			return 1 + mUserColumns.sizeOfAll();
		}
		
		// Any other column description is not handled here and fails hard.
		throw new Error();
	}
	
    public int[] getmNameColumnIndexes() {
    	// Returns a copy so callers cannot change the stored array; null is passed through.
    	int[] nci = mNameColumnIndexes;

    	if (nci == null) {
    		return null;
    	}
    	else {
    		int[] eci = new int[nci.length];
    		System.arraycopy(nci, 0, eci, 0, nci.length);

    		return eci;
    	}//if
    }

    protected void setmNameColumnIndexes(int[] nameColumnIndexes) {
		try (Sync.Lock lc = Sync.getWriteLock(this)) {
    		if (nameColumnIndexes == null) {
    			mNameColumnIndexes = null;
    		}
    		else {
    			// The given array is copied, so later changes by the caller do not reach this
    			// container.
    			int[] eci = new int[nameColumnIndexes.length];
    			System.arraycopy(nameColumnIndexes, 0, eci, 0, nameColumnIndexes.length);

    			mNameColumnIndexes = eci;
    		}//if
    	}
    }
    
	@Override
	public int getColumnIndexInTable(ColumnDescriptionType col) {
		if (col == ColumnDescriptionType.FIRST_LIST_USER_COL) {
			return 0;
		}
		if (col == ColumnDescriptionType.FIRST_SYSTEM_COL) {
			return ((ListContainerTableWrapper) mTableWrapper).mActualDatabaseUserColumns.sizeOfSingle();
		}
		if (col == ColumnDescriptionType.SEQ_NO_COL) {
			return 0 + ((ListContainerTableWrapper) mTableWrapper).mActualDatabaseUserColumns.sizeOfSingle();
		}
		if (col == ColumnDescriptionType.UEMAIL_COL) {
			return 1 + ((ListContainerTableWrapper) mTableWrapper).mActualDatabaseUserColumns.sizeOfSingle();
		}
		
		throw new Error();
	}
	
	@Override
	public int getColumnIndexInResultSet(ColumnDescriptionType col) {
		return getColumnIndexInTable(col) + 1;
	}

	public void renameTo(String newName) {
		setmName(newName);
	}
	
    public TreeViewTree getmTree() {
		return mTree;
	}

	public void initTree() {
		mTree = new TreeViewTree();
		mTree.createRoot(new ListContainerWarehouseTreeNodeContent(this));
	}
	
	@Override
	protected void initJoinTree() throws InternalServerException {
		TableJoinTree joinTree = null;
		
		// Only single-value suggestion lists with a selected list, not null and not "-1", get a
		// join. The alias carries the column index, so a list table used by two columns is joined
		// under two different aliases.
		for (int i = 0; i < mUserColumns.sizeOfSingle(); ++i) {
			UserColumnDefinition uc = mUserColumns.getFromSingle(i);
			
			if (uc.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
				String listTableName	= null;
				SelectionListSource slss = uc.getmSelectionListSource();
				if (slss != null && ((slss.getmSelectionListSeqNo() != null) && (!"-1".equals(slss.getmSelectionListSeqNo())))) {
					DBSelectionList dmodSuggestionList = LUIMain.getSelectionListCache().getEntry(getmOwner(), slss.getmSelectionListSeqNo());
					assert dmodSuggestionList != null;
					listTableName = dmodSuggestionList.getmTable().getName();
				}//if
					
				if (listTableName != null) {
					String subscriberListJoinPrefix = listTableName + "_C" + i;
				
					// The first join starts at the container table, aliased "cont"; later joins
					// wrap the tree built so far. With no such column the join tree stays null.
					if (joinTree == null) {
						joinTree = new TableJoinTree(
							mTableWrapper.getmDatabaseTable().getName()+ " cont",
							listTableName + " " + subscriberListJoinPrefix,
							new String[] {"cont." + uc.getmName()},
							new String[] {subscriberListJoinPrefix + ".SEQ_NO"},
							false
						);
					}
					else {
						joinTree = new TableJoinTree(
							joinTree, 
							listTableName + " " + subscriberListJoinPrefix,
							new String[] {"cont." + uc.getmName()},
							new String[] {subscriberListJoinPrefix + ".SEQ_NO"},
							false
						);
					}//if
				}//if
			}//if
		}//for
		
		setmJoinTree(joinTree);
	}
		
	@Override
	public boolean isCompletelyDefined() {
		// check that all columns are completely defined
		
		UserColumns uc = mUserColumns;
		
		// Columns not yet set count as not defined.
		if (uc == null) {
			return false;
		}
		
		for (int i = 0; i < uc.sizeOfAll(); ++i) {
			UserColumnDefinition udef = uc.getFromAll(i);
			
			if (udef.getmType().isSelectionListBased()) {
				SelectionListSource slss = udef.getmSelectionListSource();
				
				// "-1" is treated like no selection list being chosen.
				if (slss == null || slss.getmSelectionListSeqNo() == null || "-1".equals(slss.getmSelectionListSeqNo())) {
					return false;
				}//if
			}
			else if (udef.isDerivedColumn()) {
				if (!udef.getmDerivationRule().isComplete()) {
					return false;
				}//if
			}//if
		}//for
		
		return true;
	}
	
	public boolean noAccessBecauseOfConversionOfContainerOrList() throws InternalServerException {
		// The caller must already hold this container's lock. Access is refused when the container
		// or any one of its lists is closed for conversion.
		assert Sync.hasLock(this);
		if (ismClosedForConversion()) {
			return true;
		}//if
		
		Iterator<HostedListBase> i = getHostedLists();
		
		while (i.hasNext()) {
			if (i.next().ismClosedForConversion()) {
				return true;
			}//if
		}//while
		
		return false;
	}

	@Override
	public ActionErrors applyCustomValueEdit(HttpServletRequest hsr, EditWebsitePlaceholderViewData wpdvd) throws InternalServerException {
		try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
	    	try (Sync.Lock lcc = Sync.getWriteLock(getListContainer())) {
    	    	try (Sync.Lock lc = Sync.getWriteLock(this)) {
	
					ActionErrors errors = new ActionErrors();
					wpdvd.validatePlaceholderKey(errors, getmCustomPlaceholderKeys());
	
					final String placeholderKey = wpdvd.getPlaceholderKey();
					final String customValue = wpdvd.getCustomValue();
	
					if (errors.empty()) {
						final ListContainer listContainer = this;
						try {
							// First the new value is resolved against this container, with the
							// edited key (matched ignoring case) taking the new value and every
							// other key its current value.
							new PageBlockContentResolverCustomValuesOnly().validateCustomPlaceholderValue(errors, customValue, this, new CustomizationInfoProviderForValidation(listContainer) {
								@Override
							    public String getCustomPlaceholderValue(String key) {
									if (key.equalsIgnoreCase(placeholderKey)) {
										return wpdvd.getCustomValue();
									}
									else {
										return listContainer.getCustomPlaceholderValue(key);
									}
								}
							}, null, hsr, null);
						}
						catch (InvalidRecursiveReplacementException e) {
							errors.add("errors", new ActionError("hosted/customization.err.invalidCyclicReferenceInPlaceholderValue", e.mPlaceholder));
						}
					}
	
					// Then it is resolved for every list, where a list's own value overrides the
					// container's and the container's is the fallback.
					if (errors.empty()) {
						//make sure all custom values can be resolved with the new custom values
						Iterator<HostedListBase> it = getHostedLists();
						while (it.hasNext()) {
							final HostedListBase list = it.next();
							try {
								new PageBlockContentResolverCustomValuesOnly().validateCustomPlaceholderValue(errors, customValue, getListContainer(), new CustomizationInfoProviderForValidation(list) {
									@Override
									public String getCustomPlaceholderValue(String key) {
										if (key.equalsIgnoreCase(placeholderKey)) {
											return wpdvd.getCustomValue();
										}
										else {
											String value = list.getCustomPlaceholderValue(key);
											if (value != null) {
												return value;
											}
											else {
												return list.getListContainer().getCustomPlaceholderValue(key);
											}
										}
									}
								}, null, hsr, null);									
							}
							catch (InvalidRecursiveReplacementException e) {
								errors.add("errors", new ActionError("hosted/customization.err.invalidCyclicReferenceInPlaceholderValueForList", list.getmName(), "customValue key=\"" + wpdvd.getPlaceholderKey() + "\"", Util.encodeHTMLString(customValue)));
							}
						}
					}
	
					// Nothing is changed or stored unless every check passed; null is returned
					// only on success.
					if (!errors.empty()) {
						return errors;
					}
	
					// The map is created only when the first value is set.
					if (mCustomPlaceholderValues == null) {
						mCustomPlaceholderValues = new HashMap<String, String>();
					}
					
					mCustomPlaceholderValues.put(wpdvd.getPlaceholderKey(), wpdvd.getCustomValue());
	
					store();
	    		}
	    	}
		}
		
		return null;
	}
}
