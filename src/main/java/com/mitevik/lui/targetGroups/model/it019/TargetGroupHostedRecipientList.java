/*
 * Models a target group whose recipients come from a hosted recipient list. It holds a
 * HostedRecipientListSource and list headers on top of the parameter settings kept by
 * TargetGroupWithParameters. Change and petrification state is shared with the source: isChanged
 * ORs both flags, while setChanged and petrify push to both under the object's write lock. The
 * display methods answer from resource bundle keys and from the source's import settings.
 * verifyExternalReferences re-checks the selected list for the session user. When the list is gone
 * or no longer fits, it resets the source and parameters and throws; when the list changed
 * compatibly, it redefines the list and rebuilds the headers.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.HostedDataImportSettingsProvider;
import com.mitevik.lui.hosted.model.ListOrGroupFieldsNowIncompatibleException;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.ExternalResourceVerificationResult;
import com.mitevik.lui.recipients.model.HostedObjectCompatibilityVerificationResult;
import com.mitevik.lui.recipients.model.HostedObjectRecipientsSourceDisplayInfo;
import com.mitevik.lui.recipients.model.it019.Headers;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.ListHeaders;
import com.mitevik.lui.recipients.model.it019.RecipientsSource;
import com.mitevik.lui.recipients.model.it019.RecipientsType;
import com.mitevik.lui.targetGroups.model.TargetGroupCompletionStateType;

import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;

public class TargetGroupHostedRecipientList extends TargetGroupWithParameters implements HostedObjectRecipientsSourceDisplayInfo
{
	private static final long serialVersionUID	= -2386122651337364793L;
	
	/**
	 * Volatile so readers that skip the lock, such as getSource, see the latest instance.
	 */
	private volatile HostedRecipientListSource mSource;
	/**
	 * Replaced as a whole by setmHeaders and resetHeaders rather than edited in place; starts as
	 * an empty ListHeaders.
	 */
	private volatile ListHeaders mHeaders		= new ListHeaders();
	
	public TargetGroupHostedRecipientList(GeneralInfo generalInfo, boolean isObjectRef) {
		// A new hosted list target group always starts with subscriber filter parameter settings.
		super(generalInfo, new SubscribersFilterParameterSettings());
		
		mSource	= new HostedRecipientListSource(isObjectRef);
	}
	
	/**
	 * Builds an independent copy by cloning the general info, parameter settings, source and
	 * headers, and carries over the allowed-for-recipients flag.
	 */
	public TargetGroupHostedRecipientList(TargetGroupHostedRecipientList clone) {
		super(
			(GeneralInfo)clone.getmGeneralInfo().clone(), 
			(TargetGroupParameterSettings)clone.getmParameterSettings().clone(),
			clone.ismAllowedForRecipients()
		);
		
		mSource	= (HostedRecipientListSource)((HostedRecipientListSource)clone.getSource()).clone();
		mHeaders = (ListHeaders)clone.getmHeaders().clone();
	}
	
	@Override public RecipientsType getRecipientsType() {
		return RecipientsType.HOSTED_RECIPIENT_LIST;
	}
	
	@Override public boolean isChanged() {
		// The read lock makes the source flag and the inherited flag come from the same moment.
		try (Sync.Lock lock = Sync.getReadLock(this)) {
			return (mSource.isChanged() || super.isChanged());
		}
	}
	
	@Override public void setChanged(boolean val) {
		try (Sync.Lock lock = Sync.getWriteLock(this)) {
			super.setChanged(val);
			mSource.setChanged(val);
		}
	}

	@Override public RecipientsSource getSource()
	{
		return mSource;
	}
	
	@Override public void petrify() throws PetrificationException {
		try (Sync.Lock lock = Sync.getWriteLock(this)) {
			// Petrifies the inherited state first, then the headers and the source; afterwards
			// setmHeaders and resetHeaders throw PetrificationException.
			super.petrify();
			mHeaders.petrify();
			mSource.petrify();
		}
		
	}

	@Override public String getTypeInfoText(final ResourceBundle headerResBundle) {
		return headerResBundle.getString("recipients/simpleHosted.msg.typeSendToHRL");
	}

	@Override public String getSelectedObjectLabelText(final ResourceBundle headerResBundle) {
		return headerResBundle.getString("recipients/simpleHosted.label.selectedList");
	}
	
	@Override public String getSelectedObjectNameForDisplay(CacheScope cacheScope) {
		return mSource.getEncodedListName(cacheScope);
	}
	
	@Override public String getRecipientsSubsetLabelText(final ResourceBundle headerResBundle) {
		return headerResBundle.getString("recipients/simpleHosted.label.subscriberSubset");
	}
	
	@Override public String getRecipientsSubsetDescription(final ResourceBundle headerResBundle, final User user) throws HostedListBase.ListNotFoundException, InternalServerException {
		// With neither direct import settings nor reusable importer settings, the description
		// falls back to the general description with its whitespace made viewable.
		if (mSource.getListImportSettings() == null && mSource.getReusableListImporterSettings() == null)
			return Util.makeWhitespaceViewable(getmGeneralInfo().getmDescription());
		
		HostedDataImportSettingsProvider importSettingsProvider = null;
		HostedListBase hostedList = null;
		// Direct import settings win. Otherwise the reusable importer is looked up by its sequence
		// number on the hosted list, so a null list leaves no provider and the general description
		// is used.
		if (mSource.getListImportSettings() != null) {
			importSettingsProvider = mSource.getListImportSettings();
		}
		else {
			hostedList = mSource.getHostedList(user);
			if (hostedList != null) {
				importSettingsProvider = hostedList.getImporter(mSource.getReusableListImporterSettings().getImporterSeqNo());
			}
		}
		
		if (importSettingsProvider != null) {
			final ListContainer listContainer = mSource.getListContainer(user);
			if (listContainer != null) {
				// The last argument tells the provider whether the reusable importer path was
				// taken. This path is the only one that assigns hostedList.
				return importSettingsProvider.getDescription(headerResBundle, listContainer.getUserColumnCount(), user, hostedList != null);
			}
		}
		
		return Util.makeWhitespaceViewable(getmGeneralInfo().getmDescription());
	}
	
	@Override public UserColumns getHostedObjectUserColumns() {
		return mSource.getmColumnsOfSelectedList();
	}
	
	@Override public HostedObjectBase getHostedObject(final CacheScope cacheScope) throws InternalServerException, HostedListBase.ListNotFoundException {
		return mSource.getmHostedList(cacheScope);
	}
	
	/**
	 * Hosted list target groups are always accepted for A/B split jobs.
	 */
	@Override public boolean isAllowedForABSplitJobs() {
		return true;
	}

	@Override public TargetGroupCompletionStateType getCompletionState(CacheScope cacheScope) throws InternalServerException {
		try (Sync.Lock lock = Sync.getReadLock(this)) {
			final TargetGroupParameterSettings params = getmParameterSettings();
			
			// Complete means the source is complete and the parameters are either absent or fully
			// defined. For example, a complete source with incomplete parameters gives INCOMPLETE,
			// and with complete parameters gives ENABLED when recipients are allowed.
			if (mSource.isComplete(cacheScope) && (params == null || params.isParameterDefinitionComplete())) {
				if (!ismAllowedForRecipients())
					return TargetGroupCompletionStateType.COMPLETE;
				else
					return TargetGroupCompletionStateType.ENABLED;
			}
			else {
				return TargetGroupCompletionStateType.INCOMPLETE;
			}
		}
	}
	
	@Override public ExternalResourceVerificationResult verifyExternalReferences(final HttpSession session, final boolean ignoreViolations) throws InternalServerException, ListOrGroupFieldsNowIncompatibleException {
		// A write lock is taken because this path may replace the parameter settings, reset the
		// source and swap the headers.
		try (Sync.Lock lock = Sync.getWriteLock(this)) {
			HostedObjectCompatibilityVerificationResult verifResult = null;
			TargetGroupParameterSettings params = getmParameterSettings();
			
			try {
				final User user = (User)session.getAttribute(User.SESSION_KEY);
				
				//
				// Perform naive verification, assuming the source exists
				//
				HostedListBase mHostedList = null;
				// Compatibility is only checked when the source is complete and the hosted list
				// resolves. Otherwise verifResult stays null and the reset branch below runs.
				if (mSource.isComplete(user)) {
					mHostedList = mSource.getmHostedList(user);
					if (mHostedList != null)
						verifResult = mSource.verifyCompatibility(mHostedList, user, params);
				}

				if (verifResult == null || verifResult.mExternalResourceVerificationResult == ExternalResourceVerificationResult.FULL_RESET_REQUIRED) {
					//
					// No usable list, or the list requires a full reset
					//
					params = new HostedRecipientConditionTreeParameterList();
					setmParameterSettings(params);
					
					// Read before mSource.reset so the branch below sees the state from before the
					// reset.
					final boolean sourceWasComplete = mSource.isComplete(user);
					mSource.reset(params);
					
					// After a reset there are three outcomes. A found but incompatible list gives
					// listDefinitionChanged, a source that was complete but lost its list gives
					// listDeleted, and a never-complete source returns OK_UNCHANGED.
					if (mHostedList != null) {
						//
						// List is there but incompatible
						//
						throw new ListOrGroupFieldsNowIncompatibleException(
							new ActionError("targetGroups/hostedRecipientList.err.listDefinitionChanged")
						);
					}
					else if (sourceWasComplete){
						//
						// Source was there but now appears deleted
						//
						throw new ListOrGroupFieldsNowIncompatibleException(
							new ActionError("targetGroups/hostedRecipientList.err.listDeleted")
						);
					}
					else return ExternalResourceVerificationResult.OK_UNCHANGED;
				}
				
				//
				// If we get to this point, a hosted list was found
				//
				if (verifResult.mExternalResourceVerificationResult == ExternalResourceVerificationResult.OK_CHANGED) {
					try {
						// defineHostedList is given the list just resolved from the complete
						// source, so its incomplete-list exception is turned into an Error.
						mSource.defineHostedList(mHostedList);
					}
					catch (HostedRecipientListSource.SelectedHostedListIncompleteException e) {
						// never happens as a result of the above
						throw new Error("Not supposed to happen", e);
					}
					
					// Headers are rebuilt from the redefined list so they match its current
					// fields.
					setmHeaders(HostedListBase.determineHeaders(mHostedList, null, false, true));
				}
				
				// Incompatible nodes only abort when violations are not ignored; with
				// ignoreViolations set, the result is returned unchanged.
				if (!ignoreViolations && verifResult.containsIncompatibleNodes()) {
					throw new ListOrGroupFieldsNowIncompatibleException(
						new ActionError("targetGroups/hostedRecipientList.err.listDefinitionChanged")
					);
				}
			}
			catch (HostedListBase.ListNotFoundException e) {
				//
				// Permanent removal of the fields referring to
				// the list
				//
				mSource.reset(params);
				
				// A missing list resets the source with the current parameters, not fresh ones,
				// and reports the list as deleted.
				throw new ListOrGroupFieldsNowIncompatibleException(
					new ActionError("targetGroups/hostedRecipientList.err.listDeleted")
				);
			}
			
			// verifResult is non-null here, because the null case either returned or threw above.
			return verifResult.mExternalResourceVerificationResult;
		}
	}
	
	@Override public Headers getmHeaders() {
		return mHeaders;
	}
	
	@Override public void resetHeaders() {
		try (Sync.Lock lock = Sync.getWriteLock(this)) {
			if (ismPetrified())
				throw new PetrificationException();
			
			mHeaders = new ListHeaders();
		}
	}
	
	@Override public void setmHeaders(final Headers headers) {
		try (Sync.Lock lock = Sync.getWriteLock(this)) {
			if (ismPetrified())
				throw new PetrificationException();
			
			// The cast requires a ListHeaders; any other Headers type fails with
			// ClassCastException.
			mHeaders = (ListHeaders)headers;
		}
	}

	public UserColumns getmColumnsOfSelectedList() {
		return mSource.getmColumnsOfSelectedList();
	}
}
