package com.mitevik.lui.hosted.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MultiCompletionReporter;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lib.util.SerializablePair;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.SyncedThread;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.hosted.model.it019.HostedListNameIndexesUpdater;
import com.mitevik.lui.hosted.model.it019.HostedListservListSubscriberOptionsUpdater;
import com.mitevik.lui.hosted.model.it019.HostedObjectTableConversion;
import com.mitevik.lui.hosted.model.it019.MappedUserColumnInfo;
import com.mitevik.lui.hosted.model.it019.TableConversionRunInParallel;
import com.mitevik.lui.hosted.model.it019.TableConversionSet;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.HostedRecipientList;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.http.HttpSession;

/**
 * Static entry points that build, prepare and run table conversions for list containers and their
 * lists. The private constructor on an abstract class leaves static use only.
 */
public abstract class TableConverterV2 {
	private TableConverterV2() {}

	/**
	 * Convert single list, get container conversion from caller
	 * 
	 * @param container list container
	 * @param containerConversion conversion for container, may be null
	 * @param subscriberOptionsUpdater updater for subscriber option bits
	 * @param nameIdxToUpdater name indexes list updater, may be null
	 * @param moderatorIdColumnToAddToSingleList consent column definition for single list, may be null
	 * @param reporterToUse progress reporter
	 * @param oldList old list definition
	 * @param listbean list to convert, must not be null
	 * @param connectionToUse connection to use
	 * @param messages resource bundle
	 * @param sessionToUse session
	 */
	public static void doSingleListConversion(ListContainer container,
			HostedObjectTableConversion containerConversion,
			HostedListservListSubscriberOptionsUpdater subscriberOptionsUpdater,
			HostedListNameIndexesUpdater nameIdxToUpdater,
			UserColumnDefinition moderatorIdColumnToAddToSingleList,
			MultiCompletionReporter reporterToUse, HostedListBase oldList, HostedListBase listbean,
			Connection connectionToUse, ResourceBundle messages, HttpSession sessionToUse)
			throws InternalServerException {
		if(containerConversion != null) {
			containerConversion.prepareConverter(container, null, reporterToUse,
					false, connectionToUse);
		}
		
		// This stays null for a list that is not completely defined. Then only the container
		// conversion, if any, runs.
		HostedObjectTableConversion listConversion = null;
		if(listbean.isCompletelyDefined()) {
			if((listbean instanceof HostedListservList && oldList instanceof HostedRecipientList) ||
					(listbean instanceof HostedRecipientList && oldList instanceof HostedListservList)) {
				/*
				 * Type change, cannot go down standard function to determine list conversion
				 */
				listConversion = determineSingleListConversionForTypeChange(
						oldList, listbean, moderatorIdColumnToAddToSingleList, containerConversion);
			} else {
				listConversion = determineListConversion(
						oldList, listbean, containerConversion, moderatorIdColumnToAddToSingleList);
			}
			listConversion.setNameIndexesUpdater(nameIdxToUpdater);
			listConversion.setSubscriberOptionsUpdater(subscriberOptionsUpdater);
			// Without a container conversion the list conversion runs at once on the given
			// connection.
			if(containerConversion == null) {
				LUIMain.sLogger.log(listbean,
						"Standalone list conversion, starting now");
				listConversion.runNow(container, listbean, connectionToUse,
						reporterToUse, true, messages, true);
			} else {
				listConversion.prepareConverter(container, listbean, reporterToUse,
						false, connectionToUse);
			}
		}

		// doneAddingReporters is called only after every prepareConverter call. The set runs the
		// container conversion before the list conversion.
		if(containerConversion != null && listConversion != null) {
			reporterToUse.doneAddingReporters(messages);
			LUIMain.sLogger.log(listbean,
					"Standalone list container conversion with depending list conversion, starting both conversions now");
			Vector containerConvAndDeps = new Vector();
			containerConvAndDeps.add(containerConversion);
			containerConvAndDeps.add(listConversion);
			TableConversionSet conversionSet = new TableConversionSet(containerConvAndDeps);
			conversionSet.runNow(container, listbean, reporterToUse, true,
					messages, sessionToUse);
		} else if(containerConversion != null) {
			LUIMain.sLogger.log(listbean,
					"Standalone list container conversion, starting now");
			containerConversion.runNow(container, null, connectionToUse,
					reporterToUse, true, messages, true);
		}
	}
	
	/**
	 * Do conversion of container, determine column mapping, new name indexes and conversion
	 * for depending lists.
	 * 
	 * @param container modified list container
	 * @param conversion Conversion deriving from changes in the list container.
	 * @param multiCompletionReporter progress reporter
	 * @param messages resource bundle
	 * @param sessionToUse session
	 * 
	 * @exception InternalServerException
	 */
	public static void doContainerConversionAndDependingListConversions(
			ListContainer container,
			final @NotNull HostedObjectTableConversion conversion,
			final MultiCompletionReporter multiCompletionReporter, ResourceBundle messages,
			HttpSession sessionToUse)
			throws InternalServerException {
		try (Connection connection = LUIMain.getMainDBConnection()) {
			LUIMain.sLogger.log(container, "Container requires conversion, starting conversion now");
			conversion.prepareConverter(container, null, multiCompletionReporter, false, connection);

			Vector containerConvAndDeps = new Vector();
			containerConvAndDeps.add(conversion);
			Iterator listsIter = container.getHostedLists();
			Vector depConversions = new Vector();
			while(listsIter.hasNext()) {
				HostedListBase listbean = (HostedListBase) listsIter.next();
				if(listbean.isCompletelyDefined()) {
					// The list itself is unchanged, so it is passed as both old and new. For
					// listserv lists the mapping is derived from the container conversion.
					HostedObjectTableConversion listConversion = determineListConversion(
							listbean, listbean, conversion, null);
					int[] newNameIdx = determineNewNameIndexes(container, listbean, conversion);
					listConversion.setNameIndexesUpdater(
							new HostedListNameIndexesUpdater(newNameIdx, listbean instanceof HostedListservList));
					LUIMain.sLogger.log(listbean,
							"Container conversion causes depending list conversion, starting conversion now");
					listConversion.prepareConverter(container, listbean, multiCompletionReporter,
							false, connection);
					depConversions.add(listConversion);
				}
			}
			// All dependent list conversions run as one parallel step after the container
			// conversion. The group is empty when no list is completely defined.
			containerConvAndDeps.add(new TableConversionRunInParallel(depConversions));
			
			multiCompletionReporter.doneAddingReporters(messages);
			TableConversionSet conversionSet = new TableConversionSet(containerConvAndDeps);
			conversionSet.runNow(container, null, multiCompletionReporter, true, messages,
					sessionToUse);
		} catch(SQLException sqlExc)  {
			throw new InternalServerException("Unable to perform table conversion", sqlExc);
		}
	}
	
	/**
	 * Do list conversions prior to conversion of container.
	 * 
	 * @param container unconverted container
	 * @param listConversions map of list names and corresponding conversions
	 * @param nameIndexesOwner conversion defining name indexes for container
	 * @param multiCompletionReporter progress reporter
	 * @param messages resource bundle
	 * @param sessionToUse session
	 * @throws InternalServerException
	 */
	public static void doListConversionsBeforeContainerConversion(
			ListContainer container,
			TreeMap<String, HostedObjectTableConversion> listConversions,
			HostedObjectTableConversion nameIndexesOwner,
			final MultiCompletionReporter multiCompletionReporter,
			ResourceBundle messages, HttpSession sessionToUse)
			throws InternalServerException {
		try (Connection connection = LUIMain.getMainDBConnection()) {
			LUIMain.sLogger.log(container, "Container requires conversion, starting conversion now");

			Set convListKeys = listConversions.keySet();
			Vector depConversions = new Vector();
			for (String lName : (Set<String>) convListKeys) {
				HostedListBase listbean = container.getHostedList(lName);

				// A name with no list in the container, or a list not completely defined, is
				// skipped.
				if (listbean != null && listbean.isCompletelyDefined()) {
					HostedObjectTableConversion listConversion = listConversions.get(lName);
					int[] newNameIdx = determineNewNameIndexes(container, listbean, nameIndexesOwner);
					listConversion.setNameIndexesUpdater(
							new HostedListNameIndexesUpdater(newNameIdx, listbean instanceof HostedListservList));
					LUIMain.sLogger.log(listbean,
							"Container conversion requires list conversion to complete before container conversion, starting list conversion now");
					listConversion.prepareConverter(container, listbean, multiCompletionReporter,
							false, connection);
					depConversions.add(listConversion);
				}
			}
			
			nameIndexesOwner.prepareConverter(container, null, multiCompletionReporter, false, connection);
			Vector containerConvAndDeps = new Vector();
			// This is the reverse of the container-first order: lists convert in parallel first,
			// then the container.
			containerConvAndDeps.add(new TableConversionRunInParallel(depConversions));
			containerConvAndDeps.add(nameIndexesOwner);
			multiCompletionReporter.doneAddingReporters(messages);
			TableConversionSet conversionSet = new TableConversionSet(containerConvAndDeps);
			conversionSet.runNow(container, null, multiCompletionReporter, true, messages,
					sessionToUse);
			
		} catch(SQLException sqlExc)  {
			throw new InternalServerException("Unable to perform table conversion", sqlExc);
		}
	}
	
	/**
	 * Do list conversions for list in specified container after update of container name index
	 * 
	 * @param container list container
	 * @param multiCompletionReporter progress reporter
	 * @param messages resource bundle
	 * @param nameFieldIndexes new container name field indexes
	 * @throws InternalServerException
	 */
	public static void doDependingListConversionsForNameIndexChange(
			ListContainer container,
			final MultiCompletionReporter multiCompletionReporter,
			ResourceBundle messages, int[] nameFieldIndexes)
			throws InternalServerException {
		try (Connection connection = LUIMain.getMainDBConnection()) {
			LUIMain.sLogger.log(container, "List in container require conversion, starting conversions in parallel now");

			Vector depConversions = new Vector();
			Iterator listsIter = container.getHostedLists();
			while(listsIter.hasNext()) {
				HostedListBase listbean = (HostedListBase) listsIter.next();
				// Only listserv lists that use the container's name indexes are affected.
				if(listbean.isCompletelyDefined() && listbean instanceof HostedListservList && listbean.ismUseContainerNameFieldIndexes()) {
					// Clones keep the addAll below from altering the live container and list
					// models.
					UserColumns oldLMC = (UserColumns) container.getmUserColumns().clone();
					UserColumns oldLL = (UserColumns) listbean.getmUserColumns().clone();
					UserColumns oldFull = (UserColumns) oldLMC.clone();
					oldFull.addAll(oldLL);
					PetrifiableVector colMapping = new PetrifiableVector(MappedUserColumnInfo.class);
					// The identity mapping leaves column data as it is; only the name indexes are
					// replaced.
					for (int i = 0; i < oldFull.sizeOfAll(); i++) {
						UserColumnDefinition def = oldFull.getFromAll(i);
						colMapping.add(new MappedUserColumnInfo(i, def.getmType()));
					}
					HostedObjectTableConversion conversion = new HostedObjectTableConversion(listbean, listbean,
							oldFull, oldLL, oldFull, colMapping, oldFull.sizeOfAll(), oldFull.sizeOfAll(), null, false);
					conversion.setNameIndexesUpdater(
							new HostedListNameIndexesUpdater(nameFieldIndexes, true));
					conversion.prepareConverter(container, listbean, multiCompletionReporter,
							false, connection);
					depConversions.add(conversion);
				}
			}
			
			multiCompletionReporter.doneAddingReporters(messages);
			TableConversionRunInParallel depConversionsRunInParallelWithSameConnection =
					new TableConversionRunInParallel(depConversions);
			// The parallel group runs on this method's connection directly, without a
			// TableConversionSet.
			depConversionsRunInParallelWithSameConnection.runNow(container, null, connection,
					multiCompletionReporter, true, messages, false);
			
		} catch(SQLException sqlExc)  {
			throw new InternalServerException("Unable to perform table conversion", sqlExc);
		}
	}
	
	/**
	 * Do list conversion
	 * 
	 * @param listbean list
	 * @param containerConversion container conversion, e.g. in case of list conversion due to change in subscriber type
	 * @param conversion List conversion
	 * @param multiCompletionReporter progress reporter
	 * @param messages resource bundle
	 * @param sessionToUse session
	 * @throws InternalServerException
	 */
	public static void doListConversion(HostedListBase listbean,
			@Nullable HostedObjectTableConversion containerConversion,
			@NotNull HostedObjectTableConversion conversion,
			final MultiCompletionReporter multiCompletionReporter, ResourceBundle messages,
			HttpSession sessionToUse)
			throws InternalServerException {
		try (Connection connection = LUIMain.getMainDBConnection()) {
			ListContainer container = listbean.getListContainer();
			// Without a container conversion, the list converts alone and at once.
			if(containerConversion == null) {
				LUIMain.sLogger.log(listbean, "Hosted list requires conversion, starting conversion now");
				conversion.runNow(listbean.getListContainer(), listbean, connection, multiCompletionReporter,
						true, messages, true);
			} else {
				containerConversion.prepareConverter(container, null, multiCompletionReporter, false, connection);
				conversion.prepareConverter(container, listbean, multiCompletionReporter, false, connection);
	
				Vector containerConvAndDeps = new Vector();
				containerConvAndDeps.add(containerConversion);
				containerConvAndDeps.add(conversion);
	
				multiCompletionReporter.doneAddingReporters(messages);
				TableConversionSet conversionSet = new TableConversionSet(containerConvAndDeps);
				conversionSet.runNow(container, null, multiCompletionReporter, true, messages, sessionToUse);
			}
		} catch(SQLException sqlExc)  {
			throw new InternalServerException("Unable to perform table conversion", sqlExc);
		}
	}
	
	/**
	 * Determine new name indexes after conversion of container
	 * 
	 * @param container container
	 * @param listbean list
	 * @param conversion Conversion deriving from changes in the list container.
	 * @return array of indexes defining <tt>list</tt> a new indexes for getting user preferred name,
	 * or <tt>null</tt> if indexes did not change
	 */
	private static int[] determineNewNameIndexes(ListContainer container, HostedListBase listbean, HostedObjectTableConversion conversion) {
		// A single-area container has no name indexes to remap.
		boolean singleList = container.getMembershipAreaMode() == MembershipAreaMode.SINGLE;
		if(singleList) {
			return null;
		}
		int[] newNameIndexes = listbean.getmNameColumnIndexes();
		if(newNameIndexes != null) {
			int oldLMCSize = container.getUserColumnCount();
			int newLMCSize = conversion.getNewColumnsToApplyToModel().sizeOfAll();
			// update new list name indexes
			PetrifiableVector mappedColInfo = conversion.getColumnMapping();
			Vector nameIdxVec = new Vector();
			for (int idx : newNameIndexes) {
				// An index below the old container column count is a container column. Its new
				// position is the position in the mapping whose original index matches. A dropped
				// column adds no entry.
				if (idx < oldLMCSize) {
					for (int i = 0; i < mappedColInfo.size(); i++) {
						MappedUserColumnInfo mi = (MappedUserColumnInfo) mappedColInfo.get(i);
						if (mi.getmOriginalIndex() == idx) {
							nameIdxVec.add(i);
							break;
						}
					}
				} else {
					// List columns follow container columns, so they shift by the change in
					// container size. With 5 old and 6 new container columns, index 7 becomes 8.
					int newLMCIdx = idx + newLMCSize - oldLMCSize;
					nameIdxVec.add(newLMCIdx);
				}
			}
			// If every name column was dropped, the result is null.
			if(!nameIdxVec.isEmpty()) {
				int[] newIndexes = new int[nameIdxVec.size()];
				for(int i = 0; i < nameIdxVec.size(); i++) {
					newIndexes[i] = ((Integer) nameIdxVec.elementAt(i)).intValue();
				}
				newNameIndexes = newIndexes;
			} else {
				newNameIndexes = null;
			}
		}
		// Unchanged indexes, including both being null, return null, so the caller sees no change.
		if(!Arrays.equals(newNameIndexes, listbean.getmNameColumnIndexes())) {
			return newNameIndexes;
		} else {
			return null;
		}
	}
	
	/**
	 * Determine list conversion after changes were made to a list in user interface.
	 * 
	 * @param oldList previous list definition
	 * @param newList modified list definition
	 * @param containerConversion caused by container conversion
	 * @param moderatorIdColumnToAddToSingleList column definition (if required)
	 * @return list conversion
	 */
	private static HostedObjectTableConversion determineListConversion(HostedListBase oldList, @NotNull HostedListBase newList,
			HostedObjectTableConversion containerConversion, UserColumnDefinition moderatorIdColumnToAddToSingleList) {
		UserColumns lll = newList.getmUserColumns();
		if(newList instanceof HostedListservList && containerConversion != null) {
			/*
			 * Conversion of column data is based on full column model (list model and container model).
			 * Indexes derived from this depend on number of container columns before startup,
			 * thus unmodified full list model is required for conversion
			 */
			UserColumns oldLMCPlusLLColumns = (UserColumns) containerConversion.getOldUserFullColumns().clone();
			UserColumns newLMCPlusLLColumns = (UserColumns) containerConversion.getNewColumnsToApplyToModel().clone();
			PetrifiableVector mappedColInfo = (PetrifiableVector) containerConversion.getColumnMapping().clone();
			int newLMCColumnCount = newLMCPlusLLColumns.sizeOfAll();
			int oldLMCColumnCount = oldLMCPlusLLColumns.sizeOfAll();
			oldLMCPlusLLColumns.addAll(lll);
			newLMCPlusLLColumns.addAll(lll);
			// List column i maps from original index i plus the old container count and takes its
			// type from the new model at i plus the new container count. With 4 old and 5 new
			// container columns, list column 0 maps from 4 and takes its type from 5.
			for(int i = 0; i < lll.sizeOfAll(); i++) {
				int index = i + oldLMCColumnCount;
				UserColumnDataType uCDT = newLMCPlusLLColumns.getFromAll(i + newLMCColumnCount).getmType(); 
				mappedColInfo.add(new MappedUserColumnInfo(index, uCDT));
			} 
			removeOrAddConsentFieldToSingleList(newList, moderatorIdColumnToAddToSingleList, newLMCPlusLLColumns, mappedColInfo);
			oldLMCPlusLLColumns.petrify();
			newLMCPlusLLColumns.petrify();
			mappedColInfo.petrify();
			return new HostedObjectTableConversion(oldList, newList, oldLMCPlusLLColumns, lll, newLMCPlusLLColumns, mappedColInfo, 0, 0, null, false);
		} else if(newList.getListContainer().getMembershipAreaMode() == MembershipAreaMode.SINGLE) {
			// In a single area the list's own columns are the whole model. The mapping is
			// identity, changed only by consent handling.
			UserColumns oldLMC = lll;
			UserColumns newLMC = (UserColumns) oldLMC.clone();
			PetrifiableVector mappedColInfo = new PetrifiableVector(MappedUserColumnInfo.class);
			for (int i = 0; i < newLMC.sizeOfAll(); i++) {
				UserColumnDataType uCDT = newLMC.getFromAll(i).getmType(); 
				mappedColInfo.add(new MappedUserColumnInfo(i, uCDT));
			} 
			removeOrAddConsentFieldToSingleList(newList, moderatorIdColumnToAddToSingleList, newLMC, mappedColInfo);
			newLMC.petrify();
			mappedColInfo.petrify();
			return new HostedObjectTableConversion(oldList, newList, oldLMC, newLMC, mappedColInfo, null, false);
		}
		// Other lists get the constructor without a column model.
		return new HostedObjectTableConversion(oldList, newList);
	}
	
	private static HostedObjectTableConversion determineSingleListConversionForTypeChange(HostedListBase oldList, HostedListBase newList,
			UserColumnDefinition moderatorIdColumnToAddToSingleList, HostedObjectTableConversion containerConversion) {
		// The list's own columns serve as old and new model with identity mapping. Mirrored
		// container columns are adjusted after consent handling.
		UserColumns oldFull = newList.getmUserColumns();
		UserColumns newFull = (UserColumns) oldFull.clone();
		
		PetrifiableVector mappedColInfo = new PetrifiableVector(MappedUserColumnInfo.class);
		for (int i = 0; i < newFull.sizeOfAll(); i++) {
			UserColumnDefinition def = newFull.getFromAll(i);
			mappedColInfo.add(new MappedUserColumnInfo(i, def.getmType()));
		} 
		removeOrAddConsentFieldToSingleList(newList, moderatorIdColumnToAddToSingleList, newFull, mappedColInfo);
		
		HostedObjectTableConversion conversion = new HostedObjectTableConversion(oldList, newList,
				oldFull, newFull, mappedColInfo, null, false);
		
		if(newList instanceof HostedListservList) {
			// due to changed subscriber type add open and update count columns to list table
			// non-singular areas have copies of these columns in container model and thus may use
			// those columns from container model
			if(containerConversion != null) {
				conversion.addMirroredContainerColumnsToTable(containerConversion.getNewColumnsToApplyToModel());
			} else {
				conversion.addMirroredContainerColumnsToTable(newList.getListContainer().getmUserColumns());
			}
		} else {
			// due to changed subscriber type remove open and update count columns from list table
			conversion.removeMirroredContainerColumnsFromTable(newList.getListContainer());
		}
		
		return conversion;
	}
	
	@SuppressWarnings("unchecked")
	private static void removeOrAddConsentFieldToSingleList(HostedListBase newList,
			UserColumnDefinition moderatorIdColumnToAddToSingleList,
			UserColumns newLMC, PetrifiableVector<MappedUserColumnInfo> mappedColInfo) {
		// Only single-area containers are touched; other models pass through unchanged.
		if(newList.getListContainer().getMembershipAreaMode() == MembershipAreaMode.SINGLE) {
			if(moderatorIdColumnToAddToSingleList == null) {
				// remove consent column if present
				for (int i = 0; i < newLMC.sizeOfSingle(); i++) {
					UserColumnDefinition uCD = newLMC.getFromAll(i);
					if(uCD.getmType() == UserColumnDataType.CONSENT_TO_TERMS) {
						newLMC.deleteEntryAt(i);
						mappedColInfo.removeElementAt(i);
						break;
					}
				}
			} else {
				boolean foundConsent = false;
				// There is no break here, so every consent column found is renamed.
				for (int i = 0; i < newLMC.sizeOfSingle(); i++) {
					UserColumnDefinition uCD = newLMC.getFromAll(i);
					if(uCD.getmType() == UserColumnDataType.CONSENT_TO_TERMS) {
						foundConsent = true;
						// set column name in case it had changed
						uCD.setmName(moderatorIdColumnToAddToSingleList.getmName()); 
					}
				}
				// The appended mapping entry is built from the type alone, with no original index.
				if(!foundConsent) {
					UserColumnDefinition uCD = (UserColumnDefinition) moderatorIdColumnToAddToSingleList.clone();
					newLMC.addElementForEdit(uCD);
					newLMC.applyEditBuffer();
					UserColumnDataType type = moderatorIdColumnToAddToSingleList.getmType();
					mappedColInfo.add(new MappedUserColumnInfo(type));
				}
			}
		}
	}

	/**
	 * Abort any conversions for hosted object.
	 * 
	 * @param hostedObject list or container
	 * @throws InternalServerException
	 */
	@SuppressWarnings("unchecked")
	public static void abortAndCleanupConversions(HostedObjectBase hostedObject) throws InternalServerException {
		// A null object is a no-op.
		if (hostedObject == null) {
			return;
		}
		// A copy is iterated because each aborted converter removes itself from ACTIVE_CONVERTERS
		// while abortAndCleanup waits for it.
		Vector activeConvClone = (Vector) TableConverterV2.Converter.ACTIVE_CONVERTERS.clone();
		for (Iterator iconvClone = activeConvClone.iterator() ; iconvClone.hasNext() ; ) {
			Converter conv = (Converter) iconvClone.next();
			// for a container abort all conversions within the container,
			// for a list abort only the conversion of that list
			if (hostedObject instanceof ListContainer) {
				if (Util.areObjectsEqual(((ListContainer) hostedObject).getSeqNo(), conv.mTableConversion.getContainerSeqNo())) {
					conv.abortAndCleanup();
				}
			} else if (Util.areObjectsEqual(hostedObject.getListContainer().getSeqNo(), conv.mTableConversion.getContainerSeqNo()) &&
					hostedObject.getmSeqNo().equals(conv.mTableConversion.getListSeqNo())) {
				conv.abortAndCleanup();
			}
		}
	}
	
	/**
	 * List or container conversion can be paused prior to conversion of subscriber values or
	 * in case of container change and subsequent list conversions - prior to database conversion.
	 * When a conversion is paused, restore registry entry and restart conversion.
	 * 
	 * @throws InternalServerException
	 */
	public static void restartPendingConversions() throws InternalServerException {
		LUIReg registry = LUIMain.getRegistry();
		
		// Conversion sets are resumed before single conversions.
		restartPendingConversionsForKey(registry, LUIReg.Key.TABLE_CONVERSION_SET, true);
		restartPendingConversionsForKey(registry, LUIReg.Key.TABLE_CONVERSION, false);
	}
	
	/**
	 * Helper method for {@link #restartPendingConversions()}
	 * 
	 * @param registry registry
	 * @param key registry key where conversion is stored
	 * @param tableConversionSet true for conversion set
	 * @throws InternalServerException
	 */
	public static void restartPendingConversionsForKey(LUIReg registry, LUIReg.Key key, boolean tableConversionSet)
			throws InternalServerException {
		
		try {
			// Registry layout is key, then folder, then subkey, then entries, each entry holding
			// one conversion.
			Iterator registryKeysIter = registry.getSubkeys(key).iterator();
			while (registryKeysIter.hasNext()) {
				LUIReg.Key folder = (LUIReg.Key) registryKeysIter.next();
				Iterator subKeysIter = registry.getSubkeys(folder).iterator();
				while (subKeysIter.hasNext()) {
					key = (LUIReg.Key) subKeysIter.next();
					Iterator registryEntriesIter = registry.getEntries(key).iterator();
					while (registryEntriesIter.hasNext()) {
						LUIReg.Entry entry = (LUIReg.Entry) registryEntriesIter.next();
						if (tableConversionSet) {
							TableConversionSet tcSet = (TableConversionSet) registry.get(key, entry);
							if (tcSet != null) {
								// Each conversion resumes in its own thread inside the gatekeeper.
								// Failures are logged and not thrown, so one failure does not stop
								// the others.
								new Thread(() -> {
									try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
										tcSet.resumePendingDuringStartup();
									} catch (RuntimeException | Error | InternalServerException exc) {
										LUIMain.sLogger.logAndNotify("Unable to perform table conversion, error was:\r\n" + Util.getStackTrace(exc));
									}
								}, TableConversionSet.class.getSimpleName()).start();
							}
						} else {
							HostedObjectTableConversion tcSingle = (HostedObjectTableConversion) registry.get(key, entry);
							if (tcSingle != null) {
								new Thread(() -> {
									try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
										tcSingle.resumePendingDuringStartup();
									} catch (RuntimeException | Error | InternalServerException exc) {
										LUIMain.sLogger.logAndNotify("Unable to perform table conversion, error was:\r\n" + Util.getStackTrace(exc));
									}
								}, HostedObjectTableConversion.class.getSimpleName()).start();							
							}
						}
					}
				}
			}
		} catch (ZXObjectStoreException e) {
			throw new InternalServerException("Unable to restart pending conversions", e);
		}
	}
	
	/**
	 * Runs one table conversion through close-and-apply, alter and reopen. It is listed in
	 * ACTIVE_CONVERTERS from startConversion until run ends or the apply step fails.
	 */
	public static class Converter extends SyncedThread {
		protected ListContainer mContainer;
		protected HostedListBase mList;
		private final HostedObjectBase mNewObject;
		private final HostedObjectTableConversion mTableConversion;
		private final MultiCompletionReporter mReporter;
		private boolean mObjectIsClosed;
		private boolean mAlterTableRequired;
		private boolean mAlterTablePending;
		private boolean mApplyNewColumnsPending;
		private boolean mDerivedFieldRecalculationPending;
		private boolean mAbort;
		private static final Vector<Converter> ACTIVE_CONVERTERS = new Vector<>();
		
		private static enum ConversionStep {
			CLOSE_OBJECT_AND_APPLY,
			ALTER_TABLE,
			DELETE_REGISTRY_INFO_AND_OPEN_OBJECT
		}
		
		public Converter(ListContainer newObject, HostedObjectTableConversion tableConversion,
				MultiCompletionReporter reporter, Connection connection)
				throws InternalServerException {
			// This is the container form; mList stays null, which later selects the container
			// store path.
			this((HostedObjectBase) newObject, tableConversion, reporter, connection);
			this.mContainer = newObject;
		}

		public Converter(HostedListBase newObject, HostedObjectTableConversion tableConversion,
				MultiCompletionReporter reporter, Connection connection)
				throws InternalServerException {
			this((HostedObjectBase) newObject, tableConversion, reporter, connection);
			this.mContainer = newObject.getListContainer();
			this.mList = newObject;
		}

		public Converter(HostedObjectBase newObject, HostedObjectTableConversion tableConversion,
				MultiCompletionReporter reporter, Connection connection)
				throws InternalServerException {
			super("TableConverterThread-" + newObject.getmSeqNo());
			mTableConversion = tableConversion;
			mNewObject = newObject;
			mReporter = reporter;
			// With a null conversion all step flags stay false.
			if(mTableConversion != null) {
				mAlterTableRequired = tableConversion.isAlterTableRequired();
				mAlterTablePending = tableConversion.isAlterTablePending();
				// Apply counts as pending until startConversion finds the object already closed.
				mApplyNewColumnsPending = true;
				if (mReporter != null) {
					mTableConversion.prepareProgressReporters(reporter, newObject, connection);
				}
			}
		}
		
		public synchronized void notAborted() throws AbortException {
			if (mAbort) {
				throw new AbortException();
			}
		}
		
		public synchronized void startConversion(boolean runInCurrentThread, boolean derivedFieldRecalculationPending)
				throws InternalServerException {
			// The converter is registered before any step, so abortAndCleanupConversions and
			// getActiveConversion find it while the model is still being applied.
			ACTIVE_CONVERTERS.add(this);
			
			/*
			 * Object should already be closed from TableConversionSet, but may not be closed
			 * if this is a list conversion, or list conversion depending on container conversion.
			 * If the object is not closed, lock container, apply, then close.
			 */
			mObjectIsClosed = mNewObject.ismClosedForConversion();
			// A closed object counts as already applied, so only an open object still needs apply.
			mApplyNewColumnsPending = !mObjectIsClosed;
			mDerivedFieldRecalculationPending = derivedFieldRecalculationPending;
			ConversionStep step = getCurrentStep();
			if (step == ConversionStep.CLOSE_OBJECT_AND_APPLY) {
				// The container write lock spans apply, close and store, so no reader sees the new
				// model on an object that is still open. A list store also needs the container's
				// sequence number and columns.
				try (Sync.Lock conLock = Sync.getWriteLock(mContainer)) {
					LUIMain.sLogger.log(mNewObject, "Conversion step: Updating object model");
					mTableConversion.apply(mNewObject);
					mApplyNewColumnsPending = false;
					mNewObject.closeForConversion();
					if(mList == null) {
						mContainer.store(mNewObject.getmOwner());
					} else {
						mList.store(mList.getmOwner(), mContainer.getmSeqNo(), mContainer.getmUserColumns());
					}
					mObjectIsClosed = true;
				} catch (Throwable exc) {
					ACTIVE_CONVERTERS.remove(this);
					notifyAll();
					throw exc;
				}
			}
			// With runInCurrentThread, run() executes while this synchronized method still holds
			// the converter's monitor. abortAndCleanup cannot set the abort flag until it returns.
			if(runInCurrentThread) {
				run();
			} else {
				super.start();
			}
		}
		
		/**
		 * Plain start() is blocked so that every run goes through startConversion's registration
		 * and apply step. startConversion itself calls super.start().
		 */
		public synchronized void start() {
			throw new UnsupportedOperationException("Call startConversion instead");
		}
		
		public void run() {
			try {
				try (Gatekeeper gk = LUIMain.GATEKEEPER.enterByForce()) {
					notifyEnter();
					try (Connection connection = LUIMain.getMainDBConnection()) {
						mTableConversion.prepareSubscriberDataForAlterTable(connection, mNewObject, this);
					}
					// The container read lock and database write lock are held across both the
					// table alter and the value conversion.
					try (Sync.Lock contLock = Sync.getReadLock(mContainer);
						 Sync.Lock dbLock = mContainer.getDatabaseWriteLock()) {
						ConversionStep step = getCurrentStep();
						if (step == ConversionStep.ALTER_TABLE) {
							LUIMain.sLogger.log(mNewObject, "Conversion step: Modifying original table columns and indexes (if necessary)");
							mTableConversion.alterTable(mNewObject, this);
						}
						// This is cleared even when the step above was not ALTER_TABLE. For the
						// object, which is closed by now, the next getCurrentStep call then
						// resolves to DELETE_REGISTRY_INFO_AND_OPEN_OBJECT.
						mAlterTablePending = false;
						if(mTableConversion.checkIfConvertSubscriberValuesAfterAlterTable()) {
							try (Connection conn2 = LUIMain.getMainDBConnection()) {
								mTableConversion.convertSubscriberValuesInNewTable(conn2, mNewObject, this);
							}
						}
					}
					ConversionStep step = getCurrentStep();
					if (step == ConversionStep.DELETE_REGISTRY_INFO_AND_OPEN_OBJECT) {
						LUIMain.sLogger.log(mNewObject, "Conversion step: Deleting conversion information");
						mTableConversion.delete();
						LUIMain.sLogger.log(mNewObject, "Conversion step: Re-opening object after conversion");
						try (Connection connection = LUIMain.getMainDBConnection()) {
							mNewObject.openAfterConversion(connection);
						}
						if(mList == null) {
							mContainer.store(mContainer.getmOwner());
						} else {
							// The list is reinitialized against the container under a read lock
							// before it is stored with the container's sequence number and
							// columns.
							try (Sync.Lock conLock = Sync.getReadLock(mContainer)) {
								mList.initListAfterLoad(mContainer);
								mList.store(mList.getmOwner(), mContainer.getmSeqNo(), mContainer.getmUserColumns());
							}
						}
						mObjectIsClosed = false;
					}
					if (mDerivedFieldRecalculationPending) {
						mDerivedFieldRecalculationPending = false;
						Vector listOfObjectsRequiringDerivedFieldsRecalculation = mTableConversion.getListOfObjectsRequiringDerivedFieldsRecalculation();
						if (listOfObjectsRequiringDerivedFieldsRecalculation != null) {
							for (Object object : listOfObjectsRequiringDerivedFieldsRecalculation) {
								SerializablePair pair = (SerializablePair) object;
								HostedObjectBase targetList;
								// A pair with a null second element targets the container;
								// otherwise it targets the object converted here.
								if(pair.mSecond == null) {
									targetList = mContainer;
								} else {
									targetList = mNewObject;
								}
								SubscriberValuesRecalculationThread srt = new SubscriberValuesRecalculationThread(targetList);
								srt.register(false);
								srt.runAfterBeanToModel(targetList.getmModificationTimestamp());
							}
						}
					}
					LUIMain.sLogger.log(mNewObject, "Conversion completed successfully");
					LUIMain.sChangeLogger.logSaveHostedObject(mNewObject, true);
				} catch (AbortException exc) {
					mTableConversion.abortedOrFailed();
					LUIMain.sLogger.log(mNewObject, "Conversion was aborted");
				} catch (SQLException | InternalServerException | Error | RuntimeException | ZXObjectStoreException exc) {
					mTableConversion.abortedOrFailed();
					if (mReporter != null) {
						mReporter.setAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY, exc);
						mReporter.fail();
					} else {
						LUIMain.sLogger.logAndNotify(mNewObject, "Error during table conversion after startup: " + Util.getStackTrace(exc));
					}
				}
			} finally {
				// Removing this converter and calling notifyAll under its monitor is what wakes
				// abortAndCleanup's wait(). It runs after success, abort and failure alike.
				synchronized (this) {
					ACTIVE_CONVERTERS.remove(this);
					notifyAll();
				}
			}
		}
		
		/**
		 * @param object hosted object (list or container)
		 * @return active conversion for hosted object, or <tt>null</tt> if there is none
		 */
		public static HostedObjectTableConversion getActiveConversion(HostedObjectBase object) {
			// This locks the vector itself, the monitor its add and remove use, so the loop does
			// not race with registration. Matching is by identity, not equals.
			synchronized (ACTIVE_CONVERTERS) {
				for (Converter converter : ACTIVE_CONVERTERS) {
					if (converter.mNewObject == object) {
						return converter.mTableConversion;
					}
				}
			}
			return null;
		}
		
		/**
		 * @return conversion step to be performed next
		 */
		private ConversionStep getCurrentStep() {
			// Steps advance as flags clear. An open object that still needs apply or alter, or
			// needs no alter at all, is first closed and given the new model. A closed object with
			// an alter still pending has its table altered. Anything else finishes by deleting
			// registry info and reopening, so a closed object with no alter required goes straight
			// to the last step.
			if (!mObjectIsClosed && (!mAlterTableRequired || mAlterTablePending || mApplyNewColumnsPending)) {
				return ConversionStep.CLOSE_OBJECT_AND_APPLY; 
			} else if (mObjectIsClosed && mAlterTableRequired && mAlterTablePending) {
				return ConversionStep.ALTER_TABLE; 			
			} else {
				return ConversionStep.DELETE_REGISTRY_INFO_AND_OPEN_OBJECT; 			
			}
		}

		/**
		 * Abort current conversion step (e.g. column migration) as soon as possible, wait for the
		 * converter to finish, then delete conversion information.
		 */
		public void abortAndCleanup() throws InternalServerException {
			synchronized (this) {
				// The flag is set under the same monitor that notAborted uses, so the next
				// notAborted call throws AbortException and run takes its abort path.
				mAbort = true;
				try {
					// Waits while this converter is still active, woken by notifyAll in run's
					// finally block; an interrupt also ends the wait, without error. Registry
					// info is deleted only after the wait ends.
					while (ACTIVE_CONVERTERS.contains(this)) {
						wait();
					}
				} catch (InterruptedException exc) {}
			}
			mTableConversion.delete();
		}
	}

	public static class AbortException extends Exception {
		
	}
}
