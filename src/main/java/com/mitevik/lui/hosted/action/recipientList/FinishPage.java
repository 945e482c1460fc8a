package com.mitevik.lui.hosted.action.recipientList;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.db.tables.HostedListservListNamesTable;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.action.FinishPageBase;
import com.mitevik.lui.hosted.action.FinishPageHostedList;
import com.mitevik.lui.hosted.action.HostedListActionBase;
import com.mitevik.lui.hosted.form.HostedListForm;
import com.mitevik.lui.hosted.form.HostedRecipientListForm;
import com.mitevik.lui.hosted.model.CompletionVerification;
import com.mitevik.lui.hosted.model.ConversionVerification;
import com.mitevik.lui.hosted.model.DatasetsTree;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.ListContainerCache;
import com.mitevik.lui.hosted.model.ListservListHeaderParser;
import com.mitevik.lui.hosted.model.SubscriberValuesRecalculationThread;
import com.mitevik.lui.hosted.model.ZXConflictingListFoundException;
import com.mitevik.lui.hosted.model.ZXRenameOfRevertableHLLRequiresConfirmationException;
import com.mitevik.lui.hosted.model.ZXSwitchRevertableHLLToStandardRequiresConfirmationException;
import com.mitevik.lui.hosted.model.ZXUnableToRenameWhileSubscribersExistException;
import com.mitevik.lui.hosted.model.it019.HostedObjectTableConversion;
import com.mitevik.lui.hosted.model.it019.MappedUserColumnInfo;
import com.mitevik.lui.hosted.model.it019.UserColumnMoveInfo;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.HostedRecipientList;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.CacheScopeHubSettings;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.it019.User;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

public class FinishPage
	extends FinishPageHostedList
{
    /**
     * {@inheritDoc}
     * returns {@link HostedListBase#SESSION_KEY}
	 */
	@Override
	public String getModelSessionKey()
	{
		// The finished list is expected in the session under the generic hosted-list key.
		return HostedListBase.SESSION_KEY;
	}

	/**
	 * {@inheritDoc}
     * validate the existence of previously loaded list
	 */
	@Override
	public void handleExternalChanges(
	       WizardPage previousPage,
           WizardPage nextPage,
           WizardForm form,
           ActionMapping mapping,
           HttpSession session)
	throws
		ActionUserInputException,
		ActionException,
		InternalServerException,
		ZXObjectStoreException,
		InvalidUsageException
	{
		HostedRecipientListForm rForm = (HostedRecipientListForm)form;

		// A null list from the session means a new list is being created, so only the target
		// container is checked.
		HostedListBase rOriginalList = getListFromSession(rForm,session,mapping);
		if(rOriginalList==null)
		{
			// bei "nicht existierender" Liste den Container für die neue Liste prüfen
			validateContainerForNewList(rForm, session, mapping);
		}
		else{
			ListContainer rContainer = (ListContainer) session.getAttribute(ListContainer.SESSION_KEY);

			// The list was removed from the container after it was loaded. The session entry is
			// dropped so the stale list is not used again.
			if(rContainer.getHostedList(rOriginalList.getmSeqNo())==null)
			{
				// Liste existiert nicht mehr im Container
				session.removeAttribute(HostedListBase.SESSION_KEY);
				throw new ActionException("hosted.err",new ActionError("hosted/recipientList.err.listExternallyDeleted"));
			}

			// The read lock covers only the existence check and is released even when it throws.
			try (Sync.Lock lock = Sync.getReadLock(rOriginalList)) // acquire read lock
			{
				HostedListActionBase.verifyExistsAndHandleExceptions(rOriginalList,CompletionVerification.IGNORE,ConversionVerification.NONE,mapping);
			}
			catch (HostedListActionBase.HostedListActionException eTypeCast)
	        {
	            // Fehlerschlüssel und Forward werden in eine ActionException übernommen
	            throw new ActionException(new ActionError(eTypeCast.mErrorType.mErrorKey),eTypeCast.mErrorForward);
	        }
		}
		// The base checks run only after the list-specific checks passed.
		super.handleExternalChanges(previousPage,nextPage,form,mapping,session);
	}

	/**
	 * {@inheritDoc}
	 * <ul>
	 * <li>For a list in an existing container: validate name and columns against the container
	 * <li>For a list in a new container or a standalone list: validate the container name
	 * </ul>
	 */
    @Override
	public void validateListWouldBeAccepted(
		ActionMapping mapping,
		HostedListForm form,
		HostedListBase list,
		User user,
		HttpSession session)
	throws
		InternalServerException,
		ListContainer.HostedListNameAlreadyExistsInThisContainerException,
		ActionUserInputException
	{
		// A null list, or a list without a container, takes the container-name path.
		ListContainer rContainer = (list == null ? null : list.getListContainer());
		if (rContainer != null)
		{
			// check if a list with this name already exists within this container
		    rContainer.validateHostedListName(form.getmName(),list);
			
			// Check if the Name columns are mapped only to the "allowed" columns
	        form.verifyNameColumnsCompatibleWithCurrentContainerColumns(rContainer.getmUserColumns(),mapping);
	        // Check that moved columns are not used within the list
	        validateNamesOfMovedColumnsNotUsedByList(form,rContainer,list,mapping.findForward("profileFields"));
		}
		else
		{
           // Without an existing container, the list name also serves as the container name, so it
           // must pass the container-name rules.
           if(form.isListInNewContainerOrStandaloneList())
           {
                // wenn Container noch nicht existiert, dann den Namen als Container-Namen validieren
                ActionErrors rErrors = ListContainerCache.validateContainerName(session,null,form.getmName());
                if (!rErrors.empty())
                {
					// Name errors send the user back to the general page.
					throw new ActionUserInputException("hosted.err",rErrors,mapping.findForward("general"));
                }
           }
        }
    }

	/**
	* {@inheritDoc}
	* Method handleCreateNewList.
	* Override the handling for a new Recipient
	* <ul>
	* <li>Copy the form into a transient form
	* <li>Load the transient form into the model
	* <li>Save the list
	* <li>Register it in the session and the Explorer tree
	* </ul>
	 * @throws com.mitevik.lui.hosted.model.it030.ListContainer.HostedListNameAlreadyExistsInThisContainerException - unable to create a List with a duplicate name
	 * @throws com.mitevik.lib.struts.ActionUserInputException - found entry that prevents Finish - report the problem
	*/
	protected HostedListBase handleCreateNewList(
		HostedListForm pForm,
		User lUser,
		HttpSession session,
		ActionMapping lMapping)
	throws
		InternalServerException,
		ActionException,
		InvalidUsageException,
		ListContainer.HostedListNameAlreadyExistsInThisContainerException,
		ActionUserInputException
	{
		prepareMappingTables(pForm);

		ListContainer lContainer =
			prepareListContainerForNewList(pForm, lUser, lMapping, session,false);

		// need to convert to same class otherwise beanToModel will fail
		// we do not modify and store this bean - only the model
		HostedListForm rTransientForm = new HostedRecipientListForm((HostedRecipientListForm)pForm);
		// The consent field is applied on the transient copy, so the session form keeps its own
		// state.
		rTransientForm.applyConsentFieldBeforeBeanToModel();
		if(rTransientForm.isListInNewContainerOrStandaloneList())
		{
            // behalte nur selektierte boolean consent spalte
			rTransientForm.removeNonConsentFields();
		}

		// The container write lock is held from saving the container until the new list is placed
		// in the session and the Explorer tree. It is released by try-with-resources even when an
		// Error is thrown.
		try (Sync.Lock lock = Sync.getWriteLock(lContainer)) // acquire write lock - is released when leaving this block {}
		{
			LUIMain.sLogger.logSessionActivity(
					session,
					lContainer,
					"Trying to create new subscriber list '"
					+ rTransientForm.getmName()
					+ "'");
			HostedRecipientList lNewList = new HostedRecipientList(lContainer);
			rTransientForm.setChanged(rTransientForm.isChanged());

			// The container is saved before beanToModel, which reads the container's user columns
			// and sequence number.
			saveContainerForNewList(lContainer, rTransientForm, lUser, session);


			try
			{
				// will set the form's model
				lNewList.beanToModel(
					rTransientForm,
					lContainer.getmUserColumns(),
					lContainer.getmSeqNo(),
					lUser,
					false,
                    false,
					null,
                    false);

				// The list joins the container only after beanToModel succeeded. It becomes
				// persistent with the store call.
				lContainer.addHostedList(lNewList);

				// commits the list creation
				lContainer.store(lUser);
			}
			catch(ActionFormModelBase.ModelExternallyModifiedException ze)
			{
			    // These checked exceptions are treated as impossible for a freshly built list.
			    // Wrapping them in Error keeps them out of any catch of Exception further up, so
			    // the request is aborted.
			    throw new Error(ze); // cannot happen
			}
			catch(HostedUtil.ZXHostedObjectNotEditable ze)       // object not editable
			{
			    throw new Error(ze); // cannot happen
			}
			catch(HostedListBase.ZXRequiredDataMissingException ze) // some model data missing to call LISTSERV
			{
			    throw new Error(ze); // cannot happen
			}
			catch(HostedObjectBase.HostedObjectIsBeingBackedUpException ze) // object is being backed uo
			{
			    throw new Error(ze); // cannot happen for new list
			}
			catch (HostedListservList.ZXListHeaderNotAcceptedByLISTSERVException ze)
			{
			    throw new Error(ze); // cannot happen
			}
			catch (ListservConnection.NoListservDefinedException ze)
			{
			    throw new Error(ze); // cannot happen
			}
			catch(ZXUnableToRenameWhileSubscribersExistException ze) // cannot rename list on LISTSERV because is has subscribers
			{
			    throw new Error("Not supposed to happen",ze); // cannot happen
			}
            catch(ZXRenameOfRevertableHLLRequiresConfirmationException ze) // cannot rename revertable HLL without confirmation
            {
                throw new Error("Not supposed to happen",ze); // cannot happen
            }
			catch (HostedListservList.ZXListservCommunicationException ze)
			{
			    throw new Error(ze); // cannot happen
			}
			catch (ZXConflictingListFoundException ze)
			{
			    throw new Error(ze); // cannot happen
			}
			catch(HostedListservList.ZXMaximumNumberOfLISTSERVListsReachedException ze)
			{
			    throw new Error(ze); // cannot happen
			}
			catch(ListservListHeaderParser.ZXIncompatibleListHeaderException ze)
			{
			    throw new Error("Not supposed to happen",ze); // cannot happen
			}

			// We will want to redisplay the list while this assistant has not yet
			// been completed. So we register our list again right now:
			session.setAttribute(HostedListBase.SESSION_KEY, lNewList);

			// Update the Explorer tree
			DatasetsTree.prepareExplorerTree(lContainer, lNewList, lUser, session);
			LUIMain.sLogger.logSessionActivity(
				session,
				lNewList,
				"Subscriber list created successfully");
			// The creation is change-logged only after the store succeeded and the list is
			// registered in the session.
			LUIMain.sChangeLogger.logCreateHostedObject(lNewList);
			return lNewList ;
		}
	}

	/**
	* {@inheritDoc}
	*/
    @Override
	protected void handleSaveExistingList(
		HostedListBase pOriginalList,
		HostedListForm form,
		User lUser,
		HttpSession session,
		ActionMapping pMapping)
	throws
		InternalServerException,
		InvalidUsageException,
		SQLException,
		ActionUserInputException,
		ActionException,
		ZXSwitchRevertableHLLToStandardRequiresConfirmationException
	{
        // NOTE: for interface documentation of this inner subclass see base class FinishPageHostedList
        new ExistingListSaver(pOriginalList,form,lUser,session,pMapping)
        {
            /**
             * {@inheritDoc}
             * <p>
             * {@link  #mListTypeChanged} ist true, wenn die ursprüngliche Liste eine HostedListservList ist
             * {@link  #mList} ist eine HostedRecipientList
             */
            @Override
            protected void determineList()
            throws InternalServerException
            {
                // When the type changes, a new HostedRecipientList is built from the listserv
                // list. Otherwise mList is the same object as mOriginalList.
                mListTypeChanged = mOriginalList instanceof HostedListservList;
                mList = mListTypeChanged? new HostedRecipientList((HostedListservList)mOriginalList) : mOriginalList;
            }

            /**
             * {@inheritDoc}
             * <p>
             * {@link  #mNeedToMarkAsIncompatible} bei Typwechsel oder inkompatibler Spaltenänderung
             * {@link  #mNeedToResetPageContentBuffer} nur, wenn sich Spalten, Typ, Name oder Beschreibung geändert haben
             */
            @Override
            protected void calculateTypeSpecificFlags()
            {
                // A type change always marks the list as incompatible, whatever the column
                // comparison says.
                mNeedToMarkAsIncompatible = mListTypeChanged || FinishPage.this.isNeedToMarkAsIncompatible(mListColumns, mFormColumns, mColumnMapping, mColumnStructureChanged);

                // Flag checks come first. Because || short-circuits, the name, description and
                // column comparisons only run when nothing cheaper already forces a reset. Form
                // name and public description must be non-null. The full equals at the end catches
                // differences the attribute-ignoring comparison skips.
                mNeedToResetPageContentBuffer = mColumnOrderChanged || mListTypeChanged ||
                        // sperren wir nur Spalten, oder ändert sich doch noch mehr
                        // als Spalten-Struktur?, für Recalculation "unwichtige" Attribute abgleichen
                        !mFormColumns.equalsIgnoreAttributes(mListColumns,PAGE_BUFFER_RESET_IGNORE_ATTRIBUTES) ||
                        // vielleicht hat der User auch nur Listenname oder Beschreibung geändert
                        !mListForm.getmName().equals(mList.getmName()) ||
                        !mListForm.getmPublicDescription().equals(mList.getmPublicDescription()) ||
                        // Wizard-Felder als letzte Instanz
                        !mFormColumns.equals(mListColumns);
            }

            /**
             * {@inheritDoc}
             * <ul>
             * <li>bei {@link  #mListTypeChanged} (Wechsel HostedListservList -> HostedRecipientList)
             *  werden die gespiegelten Container-Felder aus der Liste gelöscht
             * </ul>
             */
            @Override
            protected void determineConversionSteps(boolean saving) throws InternalServerException, ActionException
            {
                // converting the HostedTable in the background, unless nothing to do
                if (this.mColumnStructureChanged)
                {
                    // A form column timestamp older than the list's means the columns changed
                    // after the form was loaded. The save is refused rather than converting with a
                    // stale column mapping.
                    if (this.mListForm.getmUserColumnsTimeStamp() < this.mList.getmUserColumnsTimeStamp())
                    {
                        throw new ActionException("hosted.err",new ActionError("hosted/listDetails.err.userColumnsExternallyModified"));
                    }

                    mReporter.setDescriptionResourceKey("hosted/recipientList.msg.savingListSettingsAndConvertingTable");

                    if(mListForm.isListInNewContainerOrStandaloneList())
                    {
                        // für den Container wird das Konsent-Feld entfernt
                        mContainerConversion = getSingleListConversion(null,mContainer,mFormColumns,mColumnMapping,UserColumns::removeConsentField);

                        // nur ohne Container-Konvertierung wird die Liste selbst konvertiert
                        if (saving && mContainerConversion == null)
                        {
                            // The list table gets the complementary filter to the container:
                            // non-consent fields are removed. This happens only when saving and
                            // when no container conversion was produced.
                            mListConversion = getSingleListConversion(mOriginalList,mList,mFormColumns,mColumnMapping,UserColumns::removeNonConsentFields);
                        }
                    }
                    else{
                        // Neben der HostedListTable muss evtl. auch die übergeordnete Container-Table verändert werden ...
                        Vector lColumnsToMoveOut = mListForm.getColumnsToMoveOut();
                        // Null means no columns leave the list, so no container conversion is
                        // built.
                        if(lColumnsToMoveOut!=null)
                        {
                            PetrifiableVector lMappedColumnInfos = new PetrifiableVector(MappedUserColumnInfo.class);
                            // von der Situation vor der Bearbeitung starten
                            UserColumns lOldContainerColumns =(UserColumns) mContainer.getmUserColumns().clone();
                            // The new column set starts as a clone of the old one, and the moved
                            // columns are appended to it. The old set is the conversion's starting
                            // point.
                            UserColumns lNewContainerColumns =(UserColumns) lOldContainerColumns.clone();
                            // bestehende Container-Spalten unverändert abbilden
                            for(int i = 0;i<lNewContainerColumns.sizeOfAll();i++)
                            {
                                // Existing container columns keep their index. For example, a
                                // container with 3 columns gets mapping infos for 0, 1 and 2. Each
                                // moved column then gets an info built from its type only, with no
                                // old index.
                                lMappedColumnInfos.add(new MappedUserColumnInfo(i,lNewContainerColumns.getFromAll(i).getmType()));
                            }
                            // delete-requested columns is coming from the list but column is added to container
                            for( UserColumnMoveInfo lColumnToMoveOut : (Vector<UserColumnMoveInfo>) lColumnsToMoveOut)
                            {
                                lNewContainerColumns.addElementForEdit(lColumnToMoveOut.mColumnToMove);
                                // Each moved column is committed from the edit buffer before the
                                // next one is added.
                                lNewContainerColumns.applyEditBuffer();

                                lMappedColumnInfos.add(new MappedUserColumnInfo(lColumnToMoveOut.mColumnToMove.getmType()));
                            }

                            mContainerConversion = new HostedObjectTableConversion(
                                mContainer,lOldContainerColumns,lNewContainerColumns,
                                lMappedColumnInfos,null,false
                                );
                        }
                        // {@link HostedObjectTableConversion} kümmert sich über die zu verschiebenden Spalten
                        // um Reorganisation der HLL Table
                        mListConversion = new HostedObjectTableConversion(
                            this.mOriginalList, // original list
                            this.mList, // target of moving
                            mList.getmUserColumns(),
                            this.mFormColumns,
                            mColumnMapping,
                            lColumnsToMoveOut,
                            // kein "edit buffer"-Handling, wir sind fertig
                            false
                            );
                    }
                }
                else if (!mFormColumns
                        // bei weitem nicht jede Änderung führt zu einer Neuberechnung
                        .equalsIgnoreAttributes(mListColumns, FinishPageBase.DERIVED_FIELD_RECALC_IGNORE_ATTRIBUTES)
                        && saving)
                {
                    // Recalculation runs on the container for a new-container or standalone list,
                    // otherwise on the list itself.
                    mSubscriberValuesRecalculationThread = new SubscriberValuesRecalculationThread(this.mListForm.isListInNewContainerOrStandaloneList()?this.mContainer:this.mList);
                    try
                    {
                        // triggerNow always
                        mSubscriberValuesRecalculationThread.register(true);
                    }
                    catch(ZXObjectStoreException ze)
                    {
                        // A failed registration is reported as an internal error and aborts the
                        // save.
                        throw new InternalServerException("Unable to register derived field recalculation",ze);
                    }
                }
                // On a type change inside an existing container, the mirrored container columns
                // must leave the list table. If no column work created a conversion yet, a plain
                // one is made for this.
                if (mListTypeChanged && saving && !mListForm.isListInNewContainerOrStandaloneList())
                {
                    if (mListConversion == null)
                    {
                        // keine Änderung an der Userstruktur=> noch keine Conversion angelegt,
                        // weil kein Moving erforderlich
                        mListConversion = new HostedObjectTableConversion(mOriginalList,mList);
                    }
                    // Die gespiegelten Container-Spalten müssen aus der Listentabelle entfernt werden
                    mListConversion.removeMirroredContainerColumnsFromTable(mContainer);
                }
            }

            /**
             * {@inheritDoc}
             * <p>
             * zum Wechseln von <b>H</b>L {@link HostedListservList} zu {@link HostedRecipientList}<br/>
             * <ul>
             * <li>List header at LISTSERV is deleted
             * <li> list name is unregistered from global table of all HLLs on LISTSERV
             * </ul>
             */
            @Override
            protected void cleanupAfterTypeChange() throws SQLException, InternalServerException
            {
                // The connection is closed by try-with-resources. The commit only happens after
                // the LISTSERV deletion and the name unregistration have both succeeded. If one of
                // the caught LISTSERV exceptions is thrown by the deletion, the unregistration and
                // commit are not reached, and the save continues after logging. An SQLException
                // propagates to the caller.
                try(Connection c = LUIMain.getMainDBConnection())
                {
                    // Delete list header on LISTSERV
                    ((HostedListservList)mOriginalList).deleteListAtListserv(new ListservConnection(new CacheScopeHubSettings(mOriginalList.getmOwner()).getListAdminConnection(),ListservConnection.ConnectionType.POSTMASTER));
                    // remove list name from L-Table with hosted list header names
                    HostedListservListNamesTable.get().unregisterListName(mOriginalList.getmSeqNo(),mContainer.getmSeqNo(), c);
                    c.commit();
                }
                catch(  // nur keine harte Exception wenn einfach nicht erreichbar
                        ListservConnection.NoListservDefinedException           // no LISTSERV configured
                        |ListservConnection.MissingListservPasswordException    // no postmaster password entered
                        |HostedListservList.ZXListHeaderNotAcceptedByLISTSERVException // list header not accepted by LISTSERV
                        |ListservConnection.BadListservPasswordException        // wrong postmaster user / password pair
                        |ListservConnection.ListservIOException ze              // connection error while communicating with LISTSERV
                        )
                {
                    // user notification - Hinweis dass user die Liste "gewaltsam" entfernen muss
                    LUIMain.sLogger.logAndNotify(mOriginalList, "LISTSERV problem encountered while performing HLL deletion."+
                            "\r\n"+
                            "Due to this, the list header still is present at LISTSERV while LISTSERV Maestro proceeded deleting the list."+
                            "\r\n"+
                            "Please delete the list manually at LISTSERV."+
                            "\r\n"+
                            "Problem was:"+
                            "\r\n"+
                            Util.getStackTrace(ze));
                }
            }
        }.save();
	}
}
