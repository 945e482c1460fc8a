/*
 * Base for hosted objects that live inside a ListContainer and build their SQL join from that
 * container. The container reference is transient, so it is not serialized and is null after
 * deserialization until initListAfterLoad or initContainerDuringCopy sets it again. The copy
 * constructor shares the other object's container reference. initJoinTree starts from the
 * container's join tree, or from a direct join between the container table and this table. It then
 * adds one lookup join for each single-value suggestion list column. getListContainerSeqNo,
 * initJoinTree and noAccessBecauseOfConversion read the container, so they need it to be set
 * first.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.TableJoinTree;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;

public abstract class HostedObjectInContainerBase extends HostedObjectBase {

	private static final long serialVersionUID = -7952937374500230407L;
	
	/**
	 * Volatile so that a container assigned by one thread is seen by other threads that later read
	 * it.
	 */
	protected transient volatile ListContainer mMyListContainer;

	public static void initFromOld(HostedObjectInContainerBase newObject, com.mitevik.lui.hosted.model.it019.HostedObjectInContainerBase oldObject) {
		HostedObjectBase.initFromOld(newObject, oldObject);
	}

	protected HostedObjectInContainerBase(){
		
	}

	/**
	 * For cloning in the derived class
	 */
	protected HostedObjectInContainerBase(
			@NotNull HostedObjectInContainerBase other) {
		super(other);
		// The clone points at the same ListContainer object as the original; the container itself
		// is not duplicated.
		mMyListContainer = other.mMyListContainer;
	}

	public ListContainer getListContainer() {
		return mMyListContainer;
	}

	public String getListContainerSeqNo() {
		// Throws NullPointerException if no container has been attached yet.
		return mMyListContainer.getmSeqNo();
	}

	
	public static final String LOOKUP_TABLE_ALIAS_SUFFIX = "_L";

	@Override
	protected void initJoinTree() throws InternalServerException {
		TableJoinTree tree = mMyListContainer.getmJoinTree();
		TableJoinTree newTree;
		if (tree != null) {
			// The join condition names the alias cont, so the container's tree must expose its
			// table under that alias; this object's table is always aliased list.
			newTree = new TableJoinTree(tree, mTableWrapper.getmDatabaseTable().getName() + " list", 
					"cont." + mMyListContainer.getSeqNoColumnName(),
					"list." + getSeqNoColumnName(),
					false);
		} else {
			// the container has no join tree of its own: join this table directly to the container table
			newTree = new TableJoinTree(
					mMyListContainer.getmTableWrapper().getmDatabaseTable().getName() + " cont",
					mTableWrapper.getmDatabaseTable().getName() + " list",
					"cont." + mMyListContainer.getSeqNoColumnName(),
					"list." + getSeqNoColumnName(),
					false);
		}
		
		for (int i = 0; i < mUserColumns.sizeOfSingle(); i++) {
			UserColumnDefinition col = mUserColumns.getFromSingle(i);
			if (col.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
				SelectionListSource sls = col.getmSelectionListSource();
				// The lookup is keyed by owner and selection list seq-no. A missing entry aborts
				// before setmJoinTree runs, so the previous join tree stays in place.
				DBSelectionList entry = LUIMain.getSelectionListCache().getEntry(this.getmOwner(), sls.getmSelectionListSeqNo());
				if (entry == null) {
					throw new InternalServerException("Selection list table not found");
				}
				String listTablename = entry.getmTable().getName();
				
				// Example: list table COLORS at user column index 2 gets alias COLORS_L2 and the
				// join list.<column> = COLORS_L2.SEQ_NO; the index keeps the aliases distinct when
				// two columns use the same list.
				String joinedTableName = listTablename + LOOKUP_TABLE_ALIAS_SUFFIX + i;
				newTree = new TableJoinTree(
						newTree,
						listTablename + " " + joinedTableName,
						new String[] {"list." + col.getmName()},
						new String[] {joinedTableName + ".SEQ_NO"},
						false
				);			
			}
		}
		
		setmJoinTree(newTree);
	}

	
	
	public void initListAfterLoad(
			ListContainer container
	) throws InternalServerException {
		mMyListContainer = container;
	}
	
	
	public void initContainerDuringCopy(@NotNull ListContainer container) {
		mMyListContainer = container;
	}

	@Override
	public boolean noAccessBecauseOfConversion() {
		// Access is blocked if either this object or its container is flagged.
		return super.noAccessBecauseOfConversion() || mMyListContainer.noAccessBecauseOfConversion();
	}


	
}
