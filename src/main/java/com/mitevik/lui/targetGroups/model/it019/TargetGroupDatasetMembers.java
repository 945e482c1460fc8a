/*
 * Models a target group whose recipients are the members of one selected dataset. It combines the
 * inherited general info and parameter settings with a DatasetMembersSource and the list headers
 * of that dataset. Reads and writes take Sync read or write locks on the object. The mutators
 * refuse to run once the object is petrified, and petrify freezes the headers and source as well.
 * Completion state comes from the source and the parameter definition, then from the recipients
 * flag. verifyExternalReferences checks the stored dataset against its current definition, then
 * resets or redefines source, parameters and headers, and reports breakage as
 * ListOrGroupFieldsNowIncompatibleException.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.ListOrGroupFieldsNowIncompatibleException;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.ZUserColumnsInfo;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.ExternalResourceVerificationResult;
import com.mitevik.lui.recipients.model.HostedObjectCompatibilityVerificationResult;
import com.mitevik.lui.recipients.model.HostedObjectRecipientsSourceDisplayInfo;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.Headers;
import com.mitevik.lui.recipients.model.it019.ListHeaders;
import com.mitevik.lui.recipients.model.it019.RecipientsSource;
import com.mitevik.lui.recipients.model.it019.RecipientsType;
import com.mitevik.lui.targetGroups.model.TargetGroupCompletionStateType;

import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;

    /**
     * Display texts for recipient pages come from fixed resource bundle keys or from the dataset
     * source; the source and headers are held in volatile fields and replaced only under the write
     * lock.
     */
    public class TargetGroupDatasetMembers 
        extends TargetGroupWithParameters
        implements 
        HostedObjectRecipientsSourceDisplayInfo
	{
		/**
		 * Do not change!
		 */
        private static final long serialVersionUID = 8177453473002717128L;

		/**
		 * Starts with SubscribersFilterParameterSettings and a fresh, empty dataset source; no
		 * headers are chosen yet, so mHeaders keeps its empty ListHeaders.
		 */
		public TargetGroupDatasetMembers(GeneralInfo pGeneralInfo)
	    {
	        super(
	            pGeneralInfo, 
	            new SubscribersFilterParameterSettings()
	        );
            mSource = new DatasetMembersSource();
	    }

        /**
         * Takes clones of general info, parameter settings, source and headers rather than pObj's
         * references, so later edits to either object do not go through shared fields; the
         * recipients flag is copied as a plain boolean.
         */
        public TargetGroupDatasetMembers(TargetGroupDatasetMembers pObj)
	    {
	        super(
	            (GeneralInfo) pObj.getmGeneralInfo().clone(), 
	            (TargetGroupParameterSettings) pObj.getmParameterSettings().clone(),
	            pObj.ismAllowedForRecipients()
	        );
            mSource = (DatasetMembersSource) ((DatasetMembersSource) pObj.getSource()).clone();
            mHeaders = (ListHeaders) pObj.getmHeaders().clone();
	    }
	    
        public RecipientsType
        getRecipientsType() 
        {
            return RecipientsType.DATASET;
        }
        
	    public boolean
	    isChanged()
	    {
			// The read lock gives one consistent view of both flags against setChanged, which
			// updates them together under the write lock.
			try (Sync.Lock lock = Sync.getReadLock(this))
			{
                return mSource.isChanged() || super.isChanged();
			}
	    }
	    

	    public void
	    setChanged(boolean pNow)
	    {
			try (Sync.Lock lock = Sync.getWriteLock(this))
			{
                // Base flag and source flag are set in one write-locked step so isChanged never
                // sees only one of them updated.
                super.setChanged(pNow);
                mSource.setChanged(pNow);
			}
	    }


	    /**
	     * Do not change!
	     */
        private volatile DatasetMembersSource mSource = new DatasetMembersSource();

	    
        public RecipientsSource
        getSource()
        {
            // Returns the live source, not a copy; callers that change it bypass this object's
            // locks.
            return mSource;
        }
        

        /**
         * After this, resetHeaders, setmHeaders and setInfoAboutColumnsInDataset throw
         * PetrificationException, because they check ismPetrified first.
         */
        @Override
        public void
        petrify()
        {
            try (Sync.Lock lock = Sync.getWriteLock(this))
            {
                super.petrify();
                mHeaders.petrify();
                mSource.petrify();
            }
        }
        
        public String
        getTypeInfoText(ResourceBundle pBundle) 
        {
            return pBundle.getString("recipients/simpleHosted.msg.typeSendToDataset");
        }
        
        public String
        getSelectedObjectLabelText(ResourceBundle pBundle)
        {
            return pBundle.getString("recipients/simpleHosted.label.selectedDataset");
        }
        
        public String
        getSelectedObjectNameForDisplay(CacheScope pScope) 
        {
            return mSource.getEncodedContainerName(pScope);
        }
        
        public String
        getRecipientsSubsetLabelText(ResourceBundle pBundle)
        {
            return pBundle.getString("recipients/simpleHosted.label.memberSubset");
        }

        public String
        getRecipientsSubsetDescription(ResourceBundle pBundle, User pUser) 
        {
            // The subset description is the target group's own description with whitespace made
            // visible; the bundle and user are not used.
            return Util.makeWhitespaceViewable(getmGeneralInfo().getmDescription());
        }
        
        public boolean
        isAllowedForABSplitJobs()
        {
            return true;
        }
        
        public UserColumns
        getHostedObjectUserColumns() 
        {
            return mSource.getmColumnsOfSelectedDataset();
        }
        
        public HostedObjectBase
        getHostedObject(CacheScope pScope)
            throws ZXObjectStoreException, 
                InternalServerException,
                HostedListBase.ListNotFoundException,
                ListContainer.DatasetNotFoundException
        {
            // Throws when the selected list or dataset can no longer be found, instead of
            // returning null.
            return mSource.getmListContainer(pScope);
        }


        public TargetGroupCompletionStateType
        getCompletionState(CacheScope pScope) 
            throws InternalServerException
        {
            // The && binds tighter than ||, so the group is INCOMPLETE if the source is
            // incomplete, or if settings exist and their definition is incomplete; null settings
            // count as complete. Example: source complete, settings null, recipients not allowed
            // gives COMPLETE; recipients allowed gives ENABLED.
            try (Sync.Lock lock = Sync.getReadLock(this))
            {
                TargetGroupParameterSettings parameterSettings = getmParameterSettings();
                if (
                    !mSource.isComplete(pScope)
                    || parameterSettings != null
                    && !parameterSettings.isParameterDefinitionComplete()
                )
                {
                    return TargetGroupCompletionStateType.INCOMPLETE;
                }
                else if (!ismAllowedForRecipients())
                {
                    return TargetGroupCompletionStateType.COMPLETE;
                }
                else
                {
                    return TargetGroupCompletionStateType.ENABLED;
                }
            }
        }

        public ExternalResourceVerificationResult
        verifyExternalReferences(HttpSession pSes, boolean pAllowIncompatibleNodes)
            throws  InternalServerException,
                    ListOrGroupFieldsNowIncompatibleException
        {
            // The write lock covers the whole check because the method may replace parameter
            // settings, redefine the source and swap headers.
            try (Sync.Lock lock = Sync.getWriteLock(this))
            {
                // verRes stays null when no dataset is selected or no container is returned, which
                // sends control into the reset branch below.
                HostedObjectCompatibilityVerificationResult verRes = null;
                // Captured before the settings are replaced, so the reset calls below receive the
                // settings that were in force when the check began.
                TargetGroupParameterSettings parameterSettings = getmParameterSettings();
                
                try
                {
                    User user = (User) pSes.getAttribute(User.SESSION_KEY);

                    ListContainer lc = null;
                    if (mSource.isComplete(user))
                    {
                        lc = mSource.getmListContainer(user); 
                        if (lc != null)
                        {
                            verRes = mSource.verifyCompatibility(lc, user, parameterSettings);
                        }
                    }
                    
                    if (    verRes == null 
                            || verRes.mExternalResourceVerificationResult == ExternalResourceVerificationResult.FULL_RESET_REQUIRED
                    )
                    {
                        // On a missing result or FULL_RESET_REQUIRED, the parameters are replaced
                        // with an empty HostedRecipientConditionTreeParameterList and the source
                        // is reset.
                        setmParameterSettings(new HostedRecipientConditionTreeParameterList());
                        
                        // Read before reset so the outcome below can tell whether a dataset had
                        // been chosen.
                        boolean datasetWasSelected = mSource.isComplete(user);
                        mSource.reset(parameterSettings);
                        // Three outcomes: a container was found but needs a full reset, so its
                        // definition changed; a dataset was selected but no container came back,
                        // so it is gone; nothing was selected, which is OK_UNCHANGED.
                        if (lc != null)
                        {
                            throw new ListOrGroupFieldsNowIncompatibleException(
                                new ActionError("targetGroups/dataset.err.datasetDefinitionChangedAfterTargetGroupStored")
                            );
                        }
                        else if (datasetWasSelected)
                        {
                            throw new ListOrGroupFieldsNowIncompatibleException(
                                new ActionError("targetGroups/dataset.err.datasetNoLongerAvailable")
                            );
                        }
                        return ExternalResourceVerificationResult.OK_UNCHANGED;
                    }
                    else if (verRes.mExternalResourceVerificationResult == ExternalResourceVerificationResult.OK_CHANGED)
                    {
                        // OK_CHANGED: the source is redefined from the current container and
                        // headers are rebuilt from it; other results keep source and headers
                        // unchanged.
                        mSource.defineDataset(lc);
                        setmHeaders(ListContainer.determineHeaders(lc, null));
                    }
                    
                	// Even a successful verification fails here when it reports incompatible nodes
                	// and the caller does not accept them; settings are not reset in this case.
                	if (    !pAllowIncompatibleNodes
                            && verRes.containsIncompatibleNodes()
                    )
                    {
                        throw new ListOrGroupFieldsNowIncompatibleException(
                            new ActionError(
                                "targetGroups/dataset.err.datasetDefinitionChangedAfterTargetGroupStored"
                            )
                        );
                    }
                }
                catch (ListContainer.DatasetNotFoundException e)
                {
                    // A dataset missing at lookup resets the source with the captured settings,
                    // but unlike the branch above does not replace the parameter settings.
                    mSource.reset(parameterSettings);
                    throw new ListOrGroupFieldsNowIncompatibleException(
                        new ActionError("targetGroups/dataset.err.datasetNoLongerAvailable")
                    );
                }
    
                catch (DatasetMembersSource.SelectedDatasetIncompleteException e)
                {
                    throw new Error("Not supposed to happen", e);}
                
    
                // Reached only with a non-null result that did not require a full reset, for
                // example OK_CHANGED after redefinition.
                return verRes.mExternalResourceVerificationResult;
            }
        }


        /**
    	 * Do not change!
    	 */
        private volatile ListHeaders mHeaders = new ListHeaders();

        
    	public Headers
    	getmHeaders()
    	{
    		return mHeaders;
    	}
        
        
        public void
        resetHeaders()
        {
        	try (Sync.Lock lock = Sync.getWriteLock(this))
            {
	            if (ismPetrified())
	            {
	                throw new PetrificationException();
	            }

                // Replaces the headers with a new empty ListHeaders instead of clearing the
                // current object.
                mHeaders = new ListHeaders();
            }
        }

        
        public void
        setmHeaders(Headers pHeaders)
        {
            try (Sync.Lock lock = Sync.getWriteLock(this))
            {
	            if (ismPetrified())
	            {
	                throw new PetrificationException();
	            }
                
                // The cast means any Headers implementation other than ListHeaders fails with
                // ClassCastException.
                this.mHeaders = (ListHeaders) pHeaders;
            }
        }
        
        public UserColumns
        getColumnsOfHostedObject()
        {
            // Same columns as getHostedObjectUserColumns; both read them from the source.
            return mSource.getmColumnsOfSelectedDataset();
        }
        


        public void
        setInfoAboutColumnsInDataset(ZUserColumnsInfo pColumnsInDataset)
        {
            try (Sync.Lock lock = Sync.getWriteLock(this))
            {
	            if (ismPetrified())
	            {
	                throw new PetrificationException();
	            }
                
                // Column info is stored on the source, under this object's write lock and
                // petrification check.
                mSource.setInfoAboutColumnsInDataset(pColumnsInDataset);
            }
        }
	}
