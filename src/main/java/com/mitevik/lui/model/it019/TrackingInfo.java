package com.mitevik.lui.model.it019;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.model.TrackingMetricAvailabilityState;
import com.mitevik.lui.model.v06.TrackingPreset;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.preferences.TrackingPreferencesFacade;
import com.mitevik.lui.recipients.form.RecipientsForm;
import com.mitevik.lui.recipients.model.it019.ListservListRecipients;
import com.mitevik.lui.report.model.SocialMediaSharingReportResult;
import com.mitevik.lui.report.model.ZLinkInfo;
import com.mitevik.lui.report.model.it012.SocialMediaSharingReportChartType;
import com.mitevik.lui.tracking.form.TrackingInfoForm;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.struts.action.ActionForm;

/**
 * Tracking step of a mail job. It holds the tracking type, the mode and the details for each type.
 * Writers take Sync's write lock on this object, and the private setters assert that it is held.
 */
public class TrackingInfo extends MailJobComponent {

	private static final long serialVersionUID = -1290211426485081016L;

	public static final String STORE_KEY_PREFIX = "it.TrackingInfo.";

	public static class TrackingTypeDetailsChangedException extends ActionFormModelBase.ModelExternallyModifiedException {

		public TrackingTypeDetailsChangedException(String aMessageKey) {
			super(aMessageKey);
		}
	}

	public static class TrackingDetailsChangedException extends ActionFormModelBase.ModelExternallyModifiedException {

		public TrackingDetailsChangedException(String aMessageKey) {
			super(aMessageKey);
		}
	}

	/**
	 * The timestamp when the details of this object were last changed. 
	 * This variable is not directly changed in the beanToModel method.
	 */
	private volatile long mDetailsTimestamp;

	/**
	 * The timestamp when the tracking type (<code>mType</code>) details 
	 * of this object were last changed. 
	 * This variable is used to detect conflicting changes in the beanToModel method.
	 */
	private volatile long mTypeDetailsTimestamp;

	/**
	 * The type of tracking used when sending the corresponding mMyJob,
	 * e.g. <code>BLIND</code>, <code>UNIQUE</code> or <code>ANONYMOUS</code>.
	 */
	private volatile TrackingType mType;

	/**
	 * The tracked click-through links of older stored data.
	 */
	@Deprecated
	private volatile Vector<TrackedLink> mClickThroughTrackingLinks;

	/**
	 * Some flag which defines if open up tracking should be used for this job
	 */
	private volatile boolean mOpenUpTracking;

	/**
	 * The columns which are tracked if anonymous tracking is in use.
	 */
	private volatile Vector<String> mAnonymousColumnList;

	/**
	 * The details for drop in tracking, might be <code>null</code> if not used
	 */
	private volatile ZDropInTrackingInfo mDropInTrackingInfo;

	/**
	 * Kept so older stored data still reads; readObject maps it to mTrackingMode when that field
	 * comes back null.
	 */
	@Deprecated
	private volatile boolean mTrackingOn;
	/**
	 * Completed flag of the step; ismComplete returns it directly.
	 */
	private volatile boolean mTrackingDefined;
	private volatile TrackingMode mTrackingMode;

	/**
	 * Flag whether tracking is permission based at send time.
	 */
	private volatile boolean mPermissionBasedAtSendtime;

	/**
	 * public Constructor.
	 *
	 * If mMyJob is not <code>null</code> and has no listserv list recipients, the type (mType)
	 * is set to <code>TrackingType.UNIQUE</code>, otherwise to <code>TrackingType.BLIND</code>.
	 *
	 * @param aMyJob the MailJob this component belongs to. Can 
	 *        be <code>null</code>, but must be set before adding this component
	 *        to a MailJob model.
	 */
	public TrackingInfo(MailJob aMyJob, User aCurrentUser) {
		super(aMyJob);

		// listserv list jobs are BLIND, other jobs are UNIQUE by default
		if( mMyJob == null || mMyJob.getmRecipients() instanceof ListservListRecipients)
			mType = TrackingType.BLIND;
		else
			mType = TrackingType.UNIQUE;

		// Runs after the default type is chosen. A user without that type enabled gets the next
		// lower enabled type, or mode OFF if none is enabled.
		if( aCurrentUser != null )
			downgradeAccordingToRestrictions(aCurrentUser);

		mAnonymousColumnList = new Vector<>();
	}

	public TrackingInfo(final @NotNull MailJob aMyJob, final @NotNull TrackingPreset aPreset, final @NotNull User currentUser) {
		// The preset values below replace whatever the delegated constructor and its downgrade
		// chose, including the type.
		this(aMyJob, currentUser);
		mType = aPreset.getTrackingType();
		mTrackingMode = aPreset.getTrackingMode();
		mTrackingDefined = aPreset.isTrackingDefined();
		// A step defined by the preset reports itself as not editable through
		// isTrackingStepEditable().
		mDefinedByPreset = mTrackingDefined;
	}

	public TrackingInfo(final @NotNull MailJob aMyJob, final @NotNull TrackingPreferencesFacade facade, final @NotNull User currentUser) {
		this(aMyJob, currentUser);
		mTrackingMode = facade.getDefaultTrackingMode();
		mType = facade.getDefaultTrackingType();
		// Only automatic-link mode counts as a defined step; a default of OFF leaves the step for
		// the user to complete.
		mTrackingDefined = (mTrackingMode == TrackingMode.ON_AUTOMATIC_LINKS);
	}

	/**
	 * This constructor will create a clone of the passed component, using a different
	 * MailJob object as controller.
	 * It is needed when copying a MailJob to create similar objects with different
	 * controllers.
	 *
	 * @param aMyJob the MailJob this component belongs to.
	 * @param aSourceComponent the component to clone.
	 */
	public TrackingInfo(MailJob aMyJob, TrackingInfo aSourceComponent) {
		super(aMyJob);

		mTrackingDefined = aSourceComponent.ismTrackingDefined();
		mTrackingMode = aSourceComponent.getmTrackingMode();
		mType = aSourceComponent.getmType();
		mOpenUpTracking = aSourceComponent.ismOpenUpTracking();

		// the column names are immutable strings and can safely be shared
		Vector<String> theList = aSourceComponent.getmAnonymousColumnList();
		// A null list in the source leaves this list null.
		if(theList != null) {
			mAnonymousColumnList = new Vector<>();
			mAnonymousColumnList.addAll(theList);
		}

		ZDropInTrackingInfo theDropInTrackingInfo = aSourceComponent.getmDropInTrackingInfo();
		// A new ZDropInTrackingInfo is built from the source's instead of referencing the same
		// instance.
		if( theDropInTrackingInfo != null )
			mDropInTrackingInfo = new ZDropInTrackingInfo(theDropInTrackingInfo);

		mTypeDetailsTimestamp = aSourceComponent.getmTypeDetailsTimestamp();
		mDetailsTimestamp = aSourceComponent.getmDetailsTimestamp();
		mPermissionBasedAtSendtime = aSourceComponent.ismPermissionBasedAtSendtime();
	}

	/**
	 * Overwritten method used to set mTrackingMode for existing jobs.
	 */
	private void readObject(final @NotNull ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		// Data stored before mTrackingMode existed deserializes with null here, so the deprecated
		// mTrackingOn flag picks the mode.
		if (mTrackingMode == null)
			mTrackingMode = mTrackingOn ? TrackingMode.ON_AUTOMATIC_LINKS : TrackingMode.OFF;
	}

	@Override
	protected MailJobComponentType getComponentType() {
		return MailJobComponentType.TRACKING;
	}


	/**
	 * Migrates stored MAIN tracked links to the link location type of the job's content.
	 *
	 * @throws ZXObjectStoreException
	 */
	public void toV31ConvertTrackingLinkLocationTypesAfterLoad() throws ZXObjectStoreException {
		// If this tracking info belongs to an HTML content, assume the tracked links
		// are coming from there, otherwise from the plain text part.
		TrackedLinkLocationType theBelongsToContentType;
		if( mMyJob.getmContent() instanceof HTMLContent )
			theBelongsToContentType = TrackedLinkLocationType.HTML;
		else
			theBelongsToContentType = TrackedLinkLocationType.PLAIN;

		// Migrate all MAIN (normal) links to the content's location type
		for( int i = 0; i < mClickThroughTrackingLinks.size(); i++ ) {
			TrackedLink theLink = mClickThroughTrackingLinks.elementAt(i);
			// Only MAIN links are rewritten; links already located in HTML or PLAIN keep their
			// location.
			if( theLink.getmLinkLocation() != TrackedLinkLocationType.MAIN )
				continue;

			// Set only when at least one link is migrated, yet store() is called in every case.
			mIsModified = true;
			theLink = new TrackedLink(theLink.getmAlias(), theLink.getmURL(), theLink.getLinkText(), theBelongsToContentType);
			mClickThroughTrackingLinks.setElementAt(theLink, i);
		}
		store();
	}

	/**
	 * Returns the one non-empty display text shared by all infos with this URL, or null if none
	 * has text or the texts differ. For example, texts "Shop", "", "Shop" give "Shop", while
	 * "Shop", "Buy" give null.
	 */
	public static String getDisplayTextForLinkWithURL(final @NotNull Collection<ZLinkInfo> aLinkInfos, final @NotNull String url) {
		String result = null;
		for( ZLinkInfo aLinkInfo : aLinkInfos ) {
			if (!url.equals(aLinkInfo.mUrl))
				continue;

			String text = aLinkInfo.mLinkText;
			if( (text == null) || text.isEmpty() )
				continue; // Use the next display text, or if it's the last, null (= href) as fallback

			if (result == null) {
				result = text;
			}
			else {
				// Links with differing display texts fall back to the href
				if (!result.equals(text)) {
					return null;
				}
			}

		}

		return result;
	}

	public void initializeForWelcomeMailJob(final @NotNull PreferencesUser user, final @Nullable TrackingPreset preset) {
		try( Sync.Lock lock = Sync.getWriteLock(this) ) {
			boolean trackingOn;
			TrackingType trackingType;
			// With no preset, the user's tracking preferences supply the default on/off state and
			// type.
			if (preset != null) {
				trackingOn = preset.isTrackingOn();
				trackingType = preset.getTrackingType();
			} else {
				final TrackingPreferencesFacade facade = new TrackingPreferencesFacade();
				facade.read(user);
				trackingOn = facade.ismDefaultUseTracking();
				trackingType = facade.getDefaultTrackingType();
			}

			// Marked defined at once, so ismComplete is true without any user input for this step.
			mTrackingDefined = true;
			mTrackingMode = trackingOn ? TrackingMode.ON_AUTOMATIC_LINKS : TrackingMode.OFF;
			mType = trackingType;
			// ANONYMOUS is replaced by UNIQUE, since no anonymous column list is set up here.
			if( mType == TrackingType.ANONYMOUS )
				mType = TrackingType.UNIQUE;

			// Set on regardless of content type and owner setting, unlike
			// updateOpenUpTrackingFlagAndStore. This method neither stores nor sets mIsModified.
			mOpenUpTracking = true;
			mDropInTrackingInfo = null;
		}
	}

	@Override
	public boolean ismComplete() {
		return mTrackingDefined;
	}

	/**
	 * Resets the drop-in tracking details and the open up tracking flag and
	 * stores the details to the object store.
	 * This method is typically called after the content has changed.
	 */
	public void resetTrackingDetails(final @NotNull Content content, final boolean updateDropIns, final boolean updateLinks) throws InternalServerException {
		try( Sync.Lock lock = Sync.getWriteLock(this) ) {
			// With both update flags false, nothing is changed or stored, even when tracking is
			// on.
			if ((!mTrackingMode.mTrackingOn) || (!updateDropIns && !updateLinks)) // Do not reset output for tracking-off mail jobs
				return;

			if( updateDropIns ) {
				// Drop-in tracking with drop-in names as aliases is set only if the content has
				// user drop-ins; otherwise it is cleared.
				mDropInTrackingInfo = content.isUserDropInsPresent(false) ?
						new ZDropInTrackingInfo(DropInTrackingType.WITH_DROPIN_NAME_AS_ALIAS, null) :
						null;
			}

			if (this.mDefinedByPreset && !this.mTrackingDefined) {
				// An incomplete step is no longer considered predefined by the preset.
				this.mDefinedByPreset = false;
			}

			// Also runs for link-only updates, and stores every time.
			updateOpenUpTrackingFlagAndStore(content);
		}
	}

	public void updateOpenUpTrackingFlagAndStore(final @NotNull Content content) throws InternalServerException {
		// Needs HTML content and the owner's open rate setting; plain content always turns it off.
		// The flag is marked modified and stored even when unchanged.
		mOpenUpTracking = (content instanceof HTMLContent) && mMyJob.getmOwner().isOpenRateTrackingEnabled();
		mIsModified = true;
		try {
			store();
		} catch (ZXObjectStoreException e) {
			throw new InternalServerException("Error while trying to reset tracking details", e);
		}
	}

	public void prepareBeforeTestSending() throws InternalServerException {
		updateOpenUpTrackingFlagAndStore(mMyJob.getmContent());
	}

	/**
	 * Resets the detailed info for tracking types (mainly the anonymous column list)
	 * and stores it if changed.
	 * This method is used by the recipient selection step: If the recipient form supports
	 * a lower tracking type than was selected, the tracking type is downgraded to this
	 * lower type and any values associated with the higher tracking type are reset to
	 * their defaults.
	 */
	public void removeTypeDetails(final @NotNull User user, final @NotNull RecipientsForm form) throws InternalServerException {
		try( Sync.Lock lock = Sync.getWriteLock(this) ) {
			// Walk down from the current type until one is both supported by the form and enabled
			// for the user; null means the chain ran out.
			final TreeSet enabledTrackingTypes = TrackingType.getEnabledTrackingTypesFromRegistry(user);

			// Get the highest supported tracking type from both this object and the
			// recipient form
			TrackingType lowerSupportedType = mType;
			while( (lowerSupportedType != null)
					&& !(form.isTrackingTypeSupported(lowerSupportedType)
							&& enabledTrackingTypes.contains(lowerSupportedType)) )
			{
				lowerSupportedType = lowerSupportedType.getNextLowerType();
			}
			if( lowerSupportedType == null ) // No enabled type supported by recipients...
			{
				// The fallback ignores the user's enabled types and takes the highest type the
				// form supports, stopping at BLIND.
				lowerSupportedType = mType;
				while( lowerSupportedType != TrackingType.BLIND )
				{
					// ...so select the next lower one that IS supported by the recipients
					if( form.isTrackingTypeSupported(lowerSupportedType) )
						break;

					assert(lowerSupportedType != null); // TrackingType.BLIND is expected to be supported by the recipients
					lowerSupportedType = lowerSupportedType.getNextLowerType();
				}
			}

			boolean modified = false;

			// A type change also drops the preset's hold on the step, making it editable again.
			if( lowerSupportedType != mType ) {
				mType = lowerSupportedType;
				mDefinedByPreset = false;
				modified = true;
			}

			// ANONYMOUS always clears the column list and counts as a change, even when the type
			// stayed the same.
			if( mType == TrackingType.ANONYMOUS ) {
				mAnonymousColumnList = new Vector<>();
				modified = true;
			}

			if( modified ) {
				// The newer timestamp makes beanToModel reject forms loaded before now with
				// TrackingTypeDetailsChangedException.
				mTypeDetailsTimestamp = System.currentTimeMillis();

				// Since the type details were changed, mark this action step as "not complete"
				if (mTrackingMode.mTrackingOn)
					mTrackingDefined = false;

				mIsModified = true;
				try {
					store();
				} catch (ZXObjectStoreException e) {
					throw new InternalServerException("Error while trying to remove tracking type details", e);
				}
			}
		}
	}

	/**
	 * Lowers mType to the highest type enabled for the user, or sets mode OFF and keeps mType if
	 * none is. Neither stores nor sets mIsModified.
	 */
	private void downgradeAccordingToRestrictions(final @NotNull User user) {
		final TreeSet enabledTrackingTypes = TrackingType.getEnabledTrackingTypesFromRegistry(user);

		// Get the highest tracking type enabled for the user; switch tracking off if none is
		TrackingType lowerSupportedType = mType;
		while( (lowerSupportedType != null)
				&& !enabledTrackingTypes.contains(lowerSupportedType) )
		{
			lowerSupportedType = lowerSupportedType.getNextLowerType();
		}
		if( lowerSupportedType != null )
			mType = lowerSupportedType;
		else
			mTrackingMode = TrackingMode.OFF;
	}

	/** This method allows external callers to change the completed status.
	 * This is needed because the recipient step might reset this step, if recipient
	 * re-selection isn't undoable.
	 */
	public void markAsIncomplete(final @NotNull User user, final boolean logChange) throws InternalServerException {
		try( Sync.Lock lock = Sync.getWriteLock(this) ) {
			mTrackingDefined = false;
			// Bumping the timestamp makes forms opened earlier fail the type details check in
			// beanToModel.
			mTypeDetailsTimestamp = System.currentTimeMillis();
			mIsModified = true;
			try {
				if( logChange )
					storeWithLogging(user);
				else
					store();
			} catch (ZXObjectStoreException e) {
				throw new InternalServerException("Error while trying to updating complete flag in tracking info", e);
			}
		}
	}

	/**
	 * Overridden beanToModel method that throws a TrackingTypeDetailsChangedException
	 * if the type details were modified after the timestamp stored in the passed bean,
	 * using the typeDetailsTimestamp property of the bean.
	 */
	@Override
	public void beanToModel(final @NotNull ActionForm aBean, final @Nullable CacheScope cacheScope, final boolean aStore) throws ActionFormModelBase.ModelExternallyModifiedException, InternalServerException {
		try( Sync.Lock lock = Sync.getWriteLock(this) ) {
			assert(aBean instanceof TrackingInfoForm) : "Trying to store illegal bean in tracking info";
			final TrackingInfoForm trackingInfoForm = (TrackingInfoForm) aBean;
			// Nothing to do if the form is unchanged and the step is already complete.
			if (trackingInfoForm.ismChanged() || !mTrackingDefined) {
				// The stale form is stamped with the model's time and flagged changed before
				// throwing, so a resubmit of that form passes this check.
				if (trackingInfoForm.getmModificationTimestamp() < this.getmModificationTimestamp()) {
					trackingInfoForm.setmModificationTimestamp(this.getmModificationTimestamp());
					trackingInfoForm.setmChanged(true);
					throw new ActionFormModelBase.ModelExternallyModifiedException("tracking.err.externallyModified");
				}

				// Unlike the check above, the form's timestamp is left as is, so this check keeps
				// failing until the form's type details timestamp is refreshed.
				if( trackingInfoForm.getmTypeDetailsTimestamp() < getmTypeDetailsTimestamp() ) {
					throw new TrackingTypeDetailsChangedException("tracking.err.trackingTypeDetailsChanged");
				}

				// Stale details do not throw. When the form has tracking on, its automatic details
				// are rebuilt from the job.
				if (trackingInfoForm.getmTrackingMode().mTrackingOn && trackingInfoForm.getmDetailsTimestamp() < getmDetailsTimestamp()) {
					trackingInfoForm.initAutomaticTrackingDetails(mMyJob);
				}

				mIsModified = true;
				// Set on the form ahead of super.beanToModel, which receives the same bean.
				trackingInfoForm.setmTrackingDefined(true); // Step is complete when _all_ required fields have been set

				super.beanToModel(aBean, cacheScope, aStore);

				// If tracking info has changed,
				// remove test send info and allow sending again.
				final TestSendInfo testSendInfo = mMyJob.getmTestSendInfo();
				// Spam check results are always cleared; the rest of the test delivery state only
				// if the job does not keep it.
				testSendInfo.setmSpamCheckResults(null);
				if (!mMyJob.ismKeepTestDeliveryState())
					testSendInfo.resetInfo(false);
			}
		}
	}

	@Override
	public StringBuilder appendLogMessagePart(final @NotNull StringBuilder sb) {
		super.appendLogMessagePart(sb);

		// Take a snapshot of the volatile fields before logging them.
		final TrackingType theType = mType;
		final Vector theAnonymousColumnList = mAnonymousColumnList;
		final boolean theOpenUpTracking = mOpenUpTracking;
		final boolean theDropInsOn = (mDropInTrackingInfo != null);
		// mTrackingDefined and mTrackingMode are read here directly, not from the snapshot.
		if (mTrackingDefined && mTrackingMode.mTrackingOn) {
			sb.append(", type ").append(theType);
			if(theType == TrackingType.ANONYMOUS) {
				StringBuilder theColumnList = new StringBuilder();
				for (int i = 0, size = theAnonymousColumnList.size(); i < size; i++) {
					// Joins the columns with commas, so columns a and b are logged as "(a,b)".
					if (!theColumnList.isEmpty())
						theColumnList.append(',');
					theColumnList.append((String) theAnonymousColumnList.elementAt(i));
				}
				sb.append('(');
				sb.append(theColumnList);
				sb.append(')');
			}
			sb.append(", openUp(").append(theOpenUpTracking ? "yes" : "no").append(')');
			sb.append(", click(all links)");
			sb.append(", drop-in(").append(theDropInsOn ? "yes" : "no").append(')');
		} else if (mTrackingDefined) {
			sb.append(", no tracking");
		} else {
			sb.append(", tracking undefined");
		}
		return sb;
	}

	/** Overridden to initialize the tracking mode of the form after copying the model values.
	 */
	@Override
	public void modelToBean(final @NotNull ActionForm aBean) throws InternalServerException {
		try( Sync.Lock lock = Sync.getReadLock(this) ) {
			super.modelToBean(aBean);

			final TrackingInfoForm trackingInfoForm = (TrackingInfoForm) aBean;
			trackingInfoForm.initTrackingMode();

			// The form counts as changed as long as the step is undefined.
			trackingInfoForm.setmChanged(!mTrackingDefined);
		}
	}

	public long getmDetailsTimestamp() {
		return mDetailsTimestamp;
	}
	private void setmDetailsTimestamp(final long aDetailsTimestamp) {
		assert(Sync.hasWriteLock(this)); this.mDetailsTimestamp = aDetailsTimestamp;
	}

	public long getmTypeDetailsTimestamp() {
		return mTypeDetailsTimestamp;
	}
	private void setmTypeDetailsTimestamp(final long aTypeDetailsTimestamp) {
		assert(Sync.hasWriteLock(this)); this.mTypeDetailsTimestamp = aTypeDetailsTimestamp;
	}

	public TrackingType getmType() {
		return mType;
	}
	private void setmType(final  @NotNull TrackingType aType) {
		assert(Sync.hasWriteLock(this)); this.mType = aType;
	}

	public boolean ismOpenUpTracking() {
		return mOpenUpTracking;
	}
	private void setmOpenUpTracking(final boolean aOpenUpTracking) {
		assert(Sync.hasWriteLock(this)); this.mOpenUpTracking = aOpenUpTracking;
	}

	/**
	 * Adds each info not already present by isSameLink. Added items are compared too, so
	 * duplicates within aZXLinkInfos are also skipped. A null collection adds nothing.
	 */
	static public void addTrackedLinkInfos(final @NotNull Vector<ZLinkInfo> aTrackedLinks, final @Nullable Collection<ZLinkInfo> aZXLinkInfos) {
		if (aZXLinkInfos != null) {
			for (final ZLinkInfo info : aZXLinkInfos) {
				boolean found = false;
				for (final ZLinkInfo aLink : aTrackedLinks) {
					if (aLink.isSameLink(info)) {
						found = true;
						break;
					}
				}
				if (!found)
					aTrackedLinks.add(info);
			}
		}
	}

	/**
	 * Same rule as addTrackedLinkInfos; new entries are wrapped in a TrackedLink.
	 */
	static public void addTrackedLinks(final @NotNull Vector<TrackedLink> aTrackedLinks, final @Nullable Collection<ZLinkInfo> aZXLinkInfos) {
		if (aZXLinkInfos != null) {
			for (final ZLinkInfo info : aZXLinkInfos) {
				boolean found = false;
				for (final TrackedLink aLink : aTrackedLinks) {
					if (aLink.isSameLink(info)) {
						found = true;
						break;
					}
				}
				if (!found)
					aTrackedLinks.add(new TrackedLink(info));
			}
		}
	}

	public void cleanupAfterCopy(final @NotNull User user) {
		// If the copied tracking type is not enabled for the user,
		// make sure that the tracking step is not marked as defined.
		if (ismTrackingDefined()) {
			TreeSet trackingTypes = TrackingType.getEnabledTrackingTypesFromRegistry(user);
			// Only clears the defined flag; mType is kept and nothing is stored here.
			if (!trackingTypes.contains(mType))
				mTrackingDefined = false;
		}
	}

	public boolean isTrackingOn() {
		return mTrackingMode.mTrackingOn;
	}

	public boolean ismTrackingDefined() {
		return mTrackingDefined;
	}

	private void setmTrackingDefined(final boolean aTrackingDefined) {
		assert(Sync.hasWriteLock(this));
		mTrackingDefined = aTrackingDefined;
	}

	public TrackingMode getmTrackingMode() {
		return mTrackingMode;
	}

	private void setmTrackingMode(final @NotNull TrackingMode aTrackingMode) {
		assert(Sync.hasWriteLock(this));
		mTrackingMode = aTrackingMode;
	}

	public Vector<String> getmAnonymousColumnList() {
		// Returns a shallow copy, so callers cannot change the stored list through it.
		return (Vector<String>) mAnonymousColumnList.clone();
	}

	private void setmAnonymousColumnList(final @NotNull Vector<String> aAnonymousColumnList) {
		assert(Sync.hasWriteLock(this));
		mAnonymousColumnList = aAnonymousColumnList;
	}

	public ZDropInTrackingInfo getmDropInTrackingInfo() {
		return mDropInTrackingInfo;
	}

	private void setmDropInTrackingInfo(final ZDropInTrackingInfo aDropInTrackingInfo) {
		assert(Sync.hasWriteLock(this));
		mDropInTrackingInfo = aDropInTrackingInfo;
	}

	public boolean ismPermissionBasedAtSendtime() {
		return mPermissionBasedAtSendtime;
	}

	public void setmPermissionBasedAtSendtime(final boolean aPermissionBasedAtSendtime) {
		try( Sync.Lock lock = Sync.getWriteLock(this) ) {
			// Only an actual change sets mIsModified; nothing is stored here.
			if (aPermissionBasedAtSendtime != mPermissionBasedAtSendtime) {
				mPermissionBasedAtSendtime = aPermissionBasedAtSendtime;
				mIsModified = true;
			}
		}
	}

	public TrackingMetricAvailabilityState getAvailabilityState(StatisticsType statisticsType, User user, final @Nullable Integer aVariantId) throws InternalServerException{
		switch (statisticsType) {
			case CLICK_RATE:
				// Click rate needs tracked links in the variant or possible sharing; otherwise
				// only drop-in tracking can supply it.
				if (mMyJob.getContentVariants().getTrackedLinks(aVariantId).isEmpty() && !mMyJob.isSharingPossible(aVariantId)){
					if (getmDropInTrackingInfo() == null){
						return TrackingMetricAvailabilityState.NOT_SUPPORTED;
					} else {
						return TrackingMetricAvailabilityState.VIA_DROP_INS_ONLY;
					}
				} else {
					return TrackingMetricAvailabilityState.SUPPORTED;
				}

			case VIEW_RATE:
				if (!user.isOpenRateMetricEnabled()){
					return TrackingMetricAvailabilityState.NOT_SUPPORTED;
				} else {
					if (ismOpenUpTracking()) {
						return TrackingMetricAvailabilityState.SUPPORTED;
					} else {
						// Without open up tracking, view rate availability falls back to the click
						// rate answer.
						return getAvailabilityState(StatisticsType.CLICK_RATE, user, aVariantId);
					}

				}
			case SHARE_COUNT:
				if (mMyJob.isSharingPossible(aVariantId)){
					return TrackingMetricAvailabilityState.SUPPORTED;
				} else {
					return TrackingMetricAvailabilityState.NOT_SUPPORTED;
				}
			default:
				// Any other StatisticsType throws an Error rather than an InternalServerException.
				throw new Error("Unsupported StatisticsType");

		}
	}

	public int getTotalShareCount(int aVariantId) throws InternalServerException{
		// A new report is built and refreshed on every call, counting share icon clicks for this
		// variant.
		SocialMediaSharingReportResult result = new SocialMediaSharingReportResult();
		result.refresh(getmMyJob(), aVariantId, null);
		return result.getTotalCounts(SocialMediaSharingReportChartType.SHARE_ICON_CLICKS).getTotalEventCount();
	}

	/**
	 * Whether the tracking step has been pre-defined by a preset.
	 */
	private volatile boolean mDefinedByPreset = false;

	/**
	 * Check whether the tracking step is editable or not (considering that the data might have been pre-defined by a preset)
	 * @return {@code true} if the tracking step is not pre-defined, {@code false} otherwise
	 */
	public boolean isTrackingStepEditable() {
		return !mDefinedByPreset;
	}

	/**
	 * Check whether the tracking step is editable or not (considering that the data might have been pre-defined by the preset)
	 * @param preset that may contain pre-defined tracking step data
	 * @return {@code true} if there is no preset or it does not define the tracking step, {@code false} otherwise
	 */
	public static boolean isTrackingStepEditable(final @Nullable TrackingPreset preset) {
		return (preset == null) || !preset.isTrackingDefined();
	}

	@Deprecated
	public Vector<TrackedLink> getmClickThroughTrackingLinks() {
		return mClickThroughTrackingLinks;
	}

	@Deprecated
	public void setmClickThroughTrackingLinks(Vector<TrackedLink> aClickThroughTrackingLinks) {
		assert(Sync.hasWriteLock(this));
		mClickThroughTrackingLinks = aClickThroughTrackingLinks;
	}

}
