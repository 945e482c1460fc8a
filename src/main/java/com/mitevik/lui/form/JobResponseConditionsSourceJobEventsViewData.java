package com.mitevik.lui.form;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ChangeAware;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.URLTable;
import com.mitevik.lui.model.AvailableTrackedLinks;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.TrackingInfo;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZAvailableTrackedLink;
import com.mitevik.lui.model.social.it034.SocialMediaSharingApplicationSettings;
import com.mitevik.lui.model.social.it034.SocialMediaSharingSettings;
import com.mitevik.lui.model.sysdropin.SysDropInSocialMedia;
import com.mitevik.lui.model.v06.JobListType;
import com.mitevik.lui.model.v06.MailJobVariant;
import com.mitevik.lui.model.v06.MailJobVariantCollection;
import com.mitevik.lui.recipients.form.JobResponseRecipientsForm;
import com.mitevik.lui.recipients.model.it019.ABSplitDatasetMembersRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitHostedRecipientListRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitJobResponseRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitJobVariantRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitTargetGroupRecipients;
import com.mitevik.lui.recipients.model.it019.DatasetMembersRecipients;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListRecipients;
import com.mitevik.lui.recipients.model.it019.JobResponseConditions;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;
import com.mitevik.lui.recipients.model.it019.ListHeaders;
import com.mitevik.lui.recipients.model.it019.ListRecipients;
import com.mitevik.lui.recipients.model.it019.RecipientsBase;
import com.mitevik.lui.recipients.model.it019.RecipientsSource;
import com.mitevik.lui.recipients.model.it019.RecipientsType;
import com.mitevik.lui.recipients.model.it019.SimpleHostedRecipients;
import com.mitevik.lui.report.model.it012.ActionTrackingSettings;
import com.mitevik.lui.report.model.it012.ActionTrackingTag;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;

/**
 * Backing data for the sub-form part covering the description of the (single) source job for the JobResponseConditions.
 */
public class JobResponseConditionsSourceJobEventsViewData implements ChangeAware, RecipientsSource
{
	/**
	 * Enumeration to convey the users selection of how the included/excluded recipients must
	 * behave regarding their activities on the source job message.
	 */
	public enum ActivityOnMessage
	{
		/** Default/initial value, so an empty settings object can be identified. */
		IRRELEVANT,
		/** Include/exclude all recipients who viewed the source job message. */
		VIEW,
		/** Include/exclude all recipients who evidently did not (at least not visibly through tracked activities) view the source job message. */
		IGNORE,
		/** Include/exclude only the recipients matching the supplied custom criteria. */
		CUSTOM,
	}

	/**
	 * Enumeration to convey the users selection of how the included/excluded recipients must
	 * behave regarding their activities on the tracked links within the source job.
	 */
	public enum TrackedLinkActivity
	{
		/** Default/initial value, so an empty settings object can be identified. */
		IRRELEVANT,
		/** Include/exclude all recipients who clicked onto any link (evidently embedded into the mail content) of the source job message. */
		ANY_LINK,
		/** Include/exclude all recipients who clicked onto the single link supplied in {@link #mSelectedLinks} into the source job's message. */
		SINGLE_SELECTED_LINK,
		/** Include/exclude all recipients who clicked onto any of the links supplied in {@link #mSelectedLinks} into the source job's message. */
		MULTIPLE_SELECTED_LINKS
	}

	/**
	 * Enumeration to convey the users selection of how the included/excluded recipients must
	 * behave regarding their activities for the social sharing within the source job.
	 */
	public enum SocialSharingActivity
	{
		/** Default/initial value, so an empty settings object can be identified. */
		IRRELEVANT,
		/** Include/exclude all recipients who shared the source job's message via any of the supported social sharing media. */
		ANY_MEDIA,
		/** Include/exclude all recipients who shared the source job's message via the single medium supplied as ref in {@link #mSharingMediaRefs}. */
		SINGLE_SELECTED_MEDIA,
		/** Include/exclude all recipients who shared the source job's message via any of the media supplied as refs in {@link #mSharingMediaRefs}. */
		MULTIPLE_SELECTED_MEDIA,
	};

	/**
	 * Enumeration to convey the users selection of how the included/excluded recipients must
	 * behave regarding their tracked actions within the source job.
	 */
	public enum ActionTrackingActivity
	{
		/** Default/initial value, so an empty settings object can be identified. */
		IRRELEVANT,
		/** Include/exclude all recipients who triggered <b>any</b> tracked action. */
		ANY_ACTION,
		/** Include/exclude all recipients who triggered the single action tagged by the ID supplied in {@link #mActionIDs}. */
		SINGLE_SELECTED_ACTION,
		/** Include/exclude all recipients who triggered any of <b>multiple</b> selected actions supplied in {@link #mActionIDs}. */
		MULTIPLE_SELECTED_ACTION,
	};

	/** Resource bundle to fetch localized resources from. */
	private ResourceBundle mBundle;

	/** Set to <code>true</code> whenever one of the settings has been modified. */
	private boolean mChanged;

	/** ID of the source job, a {@link String} to be able to support the value of "-1" in the web representation. */
	private String mJobID;

  /** Value as supplied in {@link JobResponseConditions#getContentVariantRef}. */
  private int mContentVariantRef = -1;
  /** Options for selecting a content variant of the source job, or <code>null</code> if the job has not more than one variant. */
  private Vector <HTMLSelectOption> mAvailableContentVariantOptions;
  
  /** Set to <code>true</code> if the set of available links must be updated according to the current selected content variant. */
  private boolean mMustUpdateAvailableLinks;

	/** Set to <code>true</code> if the source job is still new or uses personal tracking. */
	private transient boolean mSourceJobPersonallyTracked;

	/** Transient collection of the social sharing applications available for the source job, also sorted according to their refs, {@code null} if the job does not support sharing. */
	private transient TreeMap <Integer, SocialMediaSharingApplicationSettings> mAvailableSharingApplications;
	/** Transient collection of the links available for the source job. */
	private transient AvailableTrackedLinks mAvailableLinks;
	/** Transient collection of the actions available for the source job. */
	private transient TreeSet <ActionTrackingTag> mAvailableActions;

  /** Title of the source job, for display. */
	private String mJobTitle;
  
	/** Set to <code>true</code> if the currently selected source job is a hosted one. */
	private boolean mSourceJobHosted;

	/** Set by {@link #loadDetailsForSelectedJob} to the count of recipients, or {@code -1} if unknown/not relevant. */
	private int mSourceJobRecipientsCount = -1;

	/**
	 * Basic grouping behavior regarding the activities on the source message.
	 * Does not relate directly to a parameter in {@link JobResponseConditions},
	 * instead this parameter has, if not explicitly set to {@link ActivityOnMessage#CUSTOM}
	 * or another variant that may be supplied to the job response conditions,
	 * only a representation in that value.
	 */
	private ActivityOnMessage mActivityOnMessage = ActivityOnMessage.IRRELEVANT;

	/** Behavior if {@link #mActivityOnMessage} is set to {@link ActivityOnMessage#CUSTOM}. */
	private TrackedLinkActivity mTrackedLinkActivity = TrackedLinkActivity.IRRELEVANT;
	/**
	 * Like mTrackedLinkActivity, this is used only with CUSTOM. IRRELEVANT means sharing is not a
	 * condition.
	 */
	private SocialSharingActivity mSocialSharingActivity = SocialSharingActivity.IRRELEVANT;
	/**
	 * This is used only with CUSTOM. IRRELEVANT means tracked actions are not a condition.
	 */
	private ActionTrackingActivity mActionTrackingActivity = ActionTrackingActivity.IRRELEVANT;

	/** The links supplied will be used only if {@link #mTrackedLinkActivity}={@link TrackedLinkActivity#SINGLE_SELECTED_LINK} or {@link TrackedLinkActivity#MULTIPLE_SELECTED_LINKS}. */
	private ZAvailableTrackedLink [] mSelectedLinks;

	/** The media refs supplied will be used only if {@link #mSocialSharingActivity}={@link SocialSharingActivity#SINGLE_SELECTED_MEDIA} or {@link SocialSharingActivity#MULTIPLE_SELECTED_MEDIA}. */
	private int [] mSharingMediaRefs;

	/** The action IDs supplied will be used only if {@link #mActionTrackingActivity}={@link ActionTrackingActivity#SINGLE_SELECTED_ACTION} or {@link ActionTrackingActivity#MULTIPLE_SELECTED_ACTION}. */
	private int [] mActionIDs;

	/**
	 * Set to <code>true</code> if the basis of all the conditions supplied here must be negated (instead recipients matching the conditions we treat all others),
	 * or <code>false</code> if only the conditional recipients must be taken into account.
	 * <br>This parameter will only be used in case {@link #mActivityOnMessage} has been set to {@link ActivityOnMessage#CUSTOM}.
	 */
	private boolean mNegated;

	/** The {@link MailJob} to which our {@link #mJobID} points to. Transiently initialized. */
	private MailJob mSourceJob;
  
  /** Value stored to be able to rebuild {@link #mAvailableLinks}. */
  private String mSubscriberPagesServerContext;

	/**
	 * Creates a new instance.
	 *
	 * @param bundle The resource bundle to fetch localized resources from.
	 * @param subscriberPagesServerContext Value stored to be able to rebuild {@link #mAvailableLinks}.
	 */
	public JobResponseConditionsSourceJobEventsViewData(ResourceBundle bundle, String subscriberPagesServerContext)
	{
		mBundle = bundle;
		// The bundle and the context are kept so that the variant options and the available links
		// can be rebuilt later.
		mSubscriberPagesServerContext = subscriberPagesServerContext;
	}

  /**
	 * Associates this data object with a server-side object representation and initializes it accordingly.
	 *
	 * @param conditions The object to associate or <code>null</code> if this data is to be set to a blank, 'all targets'
	 *                   condition basis.
	 * @return Returns this instance for method call chaining.
	 * @throws InternalServerException Thrown if condition objects can not be loaded from the set of refs the supplied
	 *                                 conditions contains.
	 */
	public JobResponseConditionsSourceJobEventsViewData setConditions (JobResponseConditions conditions) throws InternalServerException
	{
		if (conditions != null)
		{
			mJobID = conditions.getmJobID();
			mJobTitle = conditions.getJobTitle();
			mContentVariantRef = conditions.getContentVariantRef();
			// The options come from the cached job for the new ID. A job missing from the cache
			// gives null options.
			initializeAvailableContentVariantOptions(LUIMain.getJobCache().getJob(mJobID));
			/* Take the tracked links if supplied, otherwise restore the selection from the URL refs
			 * by matching them against the available links. */
			ZAvailableTrackedLink [] trackedLinks = conditions.getTrackedLinks();
			int [] urlRefs = conditions.getmURLRefs();
			// Tracked links take precedence over URL refs. arraycopy gives this object its own
			// array, but the link objects in it are shared.
			if (trackedLinks != null)
			{
				mSelectedLinks = new ZAvailableTrackedLink [trackedLinks.length];
				System.arraycopy(trackedLinks, 0, mSelectedLinks, 0, trackedLinks.length);
      }
			else if (urlRefs != null)
			{
				// The array is sized to the number of URL refs. Slots are filled in the order of
				// mAvailableLinks, and c counts the matches.
				mSelectedLinks = new ZAvailableTrackedLink [urlRefs.length];
				int c = 0;
				if (mAvailableLinks != null)
				{
					// One connection serves all ref lookups and is closed by try-with-resources.
					// An SQLException becomes an InternalServerException.
					try (Connection db = LUIMain.getMainDBConnection())
					{
						for (ZAvailableTrackedLink alt : mAvailableLinks)
						{
							// A link is selected when the ref resolved from its URL and alias
							// appears in urlRefs.
							if (isUrlRefSelected(URLTable.get().getURLRef(alt.mURL, alt.mAlias, db), urlRefs))
							{
								mSelectedLinks[c++] = alt;
							}
						}
					}
					catch (SQLException e)
					{
						throw new InternalServerException("Unable to load tracking details", e);
					}
				}
				if (c < mSelectedLinks.length) mSelectedLinks = (c == 0) ? null : Arrays.copyOf(mSelectedLinks, c);
			}
			/* Determine conditions. Each entry in links, sharing and actions may be null if not requested. */
			int [] ids = conditions.getmActionIDs();
			// The arrays are copied so that later edits here do not change the conditions object.
			if (ids != null)
			{
				mActionIDs = new int[ids.length];
				System.arraycopy(ids, 0, mActionIDs, 0, ids.length);
			}
			else mActionIDs = null;
			int [] refs = conditions.getSharingMediaRefs();
			if (refs != null)
			{
				mSharingMediaRefs = new int [refs.length];
				System.arraycopy(refs, 0, mSharingMediaRefs, 0, refs.length);
			}
			else mSharingMediaRefs = null;
			/* Setup individual properties. */
			mNegated = conditions.ismNegated();
			// Open-up conditions map onto VIEW or IGNORE, and the negation is absorbed into that
			// choice. For example, openUp=true with negated=true gives IGNORE and mNegated=false.
			// getmConditions maps these two values back the same way.
			if (conditions.ismOpenUp())
			{
				mActivityOnMessage = mNegated ? ActivityOnMessage.IGNORE : ActivityOnMessage.VIEW;
				mNegated = false;
			}
			else
			{
				// CUSTOM is set only when at least one of the three condition arrays is present.
				// Otherwise mActivityOnMessage keeps its current value. For each array, null gives
				// IRRELEVANT, length 0 gives "any", length 1 gives single, and more gives
				// multiple. For example, 3 links give MULTIPLE_SELECTED_LINKS.
				if ((mSelectedLinks != null) || (mSharingMediaRefs != null) || (mActionIDs != null)) mActivityOnMessage = ActivityOnMessage.CUSTOM;
				if (mSelectedLinks == null) mTrackedLinkActivity = TrackedLinkActivity.IRRELEVANT;
				else if (mSelectedLinks.length == 0) mTrackedLinkActivity = TrackedLinkActivity.ANY_LINK;
				else if (mSelectedLinks.length == 1) mTrackedLinkActivity = TrackedLinkActivity.SINGLE_SELECTED_LINK;
				else mTrackedLinkActivity = TrackedLinkActivity.MULTIPLE_SELECTED_LINKS;
				if (mSharingMediaRefs == null) mSocialSharingActivity = SocialSharingActivity.IRRELEVANT;
				else if (mSharingMediaRefs.length == 0) mSocialSharingActivity = SocialSharingActivity.ANY_MEDIA;
				else if (mSharingMediaRefs.length == 1) mSocialSharingActivity = SocialSharingActivity.SINGLE_SELECTED_MEDIA;
				else mSocialSharingActivity = SocialSharingActivity.MULTIPLE_SELECTED_MEDIA;
				if (mActionIDs == null) mActionTrackingActivity = ActionTrackingActivity.IRRELEVANT;
				else if (mActionIDs.length == 0) mActionTrackingActivity = ActionTrackingActivity.ANY_ACTION;
				else if (mActionIDs.length == 1) mActionTrackingActivity = ActionTrackingActivity.SINGLE_SELECTED_ACTION;
				else mActionTrackingActivity = ActionTrackingActivity.MULTIPLE_SELECTED_ACTION;
			}
			mSourceJobHosted = conditions.isHostedObjectSource();
		}
		else
		{
			// A null conditions object clears the job. mSourceJobPersonallyTracked keeps its last
			// value, and initializeActivityDependentSettingsToDefaults depends on it.
			mJobID = mJobTitle = null;
			mSourceJob = null;
			mSourceJobHosted = false;
			initializeActivityDependentSettingsToDefaults();
		}
		return this;
	}

	private void initializeAvailableContentVariantOptions(MailJob sourceJob) throws InternalServerException
	{
		MailJobVariantCollection variants = (sourceJob == null) ? null : sourceJob.getContentVariants();
    // Options are built only for more than one variant. The first option, "-1", stands for any
    // variant, matching the meaning of mContentVariantRef -1. For example, 3 variants give 4
    // options.
    if (variants != null && variants.size() > 1)
    {
      mAvailableContentVariantOptions = new Vector <HTMLSelectOption> ();
      mAvailableContentVariantOptions.add(new HTMLSelectOption ("-1", mBundle.getString("recipients/jobResponse/sourceDetails.msg.anyVariant")));
      Iterator itEntries = variants.getVariants();
      while (itEntries.hasNext())
      {
        Map.Entry <Integer, MailJobVariant> entry = (Map.Entry <Integer, MailJobVariant>) itEntries.next();
        mAvailableContentVariantOptions.add(new HTMLSelectOption (String.valueOf(entry.getKey()),
          Util.format (mBundle, "recipients/jobResponse/sourceDetails.msg.theVariant", new Object [] {entry.getValue ().getTitle(sourceJob.getmOwner(), mBundle)})));
      }
    }
    else
    {
      mAvailableContentVariantOptions = null;
    }
	}
	
  public int getContentVariantRef ()
  {
    return mContentVariantRef;
  }
  
  
  public void setContentVariantRef (int contentVariantRef)
  {
    // Only a real change marks the data changed and flags the links as stale. After that, the
    // caller is expected to call updateAvailableLinks.
    if (mContentVariantRef != contentVariantRef)
    {
      mContentVariantRef = contentVariantRef;
      setChanged(true);
      mMustUpdateAvailableLinks = true;
    }
  }
  
  /**
   * Determines whether the set of available links with the current selected content variant must be updated. This is
   * triggered whenever {@link #setContentVariantRef} modifies the content variant.
   * @return Returns <code>true</code> if the links set must be updated.
   */
  public boolean isMustUpdateAvailableLinks ()
  {
    return mMustUpdateAvailableLinks;
  } 

	/**
   * Refreshes the set of available links based on {@link #mContentVariantRef}, if possible. Sets also
   * {@link #mMustUpdateAvailableLinks} to <code>false</code>.
   */
  public void updateAvailableLinks ()
  {
    if (mSourceJob != null)
    {
      Vector availableLinks = new Vector ();
      // A ref of -1 means all variants, so the tracked links of every variant are combined.
      if (mContentVariantRef != -1)
      {
        availableLinks = mSourceJob.getContentVariants().getTrackedLinks(mContentVariantRef);
      }
      else
      {
        Iterator itEntries = mSourceJob.getContentVariants().getVariants();
        while (itEntries.hasNext())
        {
          Map.Entry <Integer, MailJobVariant> entry = (Map.Entry <Integer, MailJobVariant>) itEntries.next();
          MailJobVariant variant = entry.getValue();
          availableLinks.addAll (variant.getTrackedLinks());
        }
      }
      // Links are kept only for personally tracked jobs; otherwise this is null. This flag must be
      // up to date before the call.
      mAvailableLinks = mSourceJobPersonallyTracked ? new AvailableTrackedLinks (availableLinks, mSourceJob.getRecipientsHeaders(), mSubscriberPagesServerContext, mBundle) : null;
      mSourceJobRecipientsCount = mSourceJob.getmSentRecipientsCount ();
      // The recipients count starts from the job total and is replaced by the selected variant's
      // count.
      if (mContentVariantRef != -1)
      {
        mSourceJobRecipientsCount = mSourceJob.getContentVariants().getVariant(mContentVariantRef).getSentRecipientsCount();
      }
      if (mSourceJob.getmState() != StateType.HANDLED_OK) mSourceJobRecipientsCount = -1;
    }
    else
    {
      mAvailableLinks = null;
    }
    // The flag is cleared even when no source job is loaded.
    mMustUpdateAvailableLinks = false;
  }
  
    /**
     * Returns the options for selecting a content variant of the source job,
     * or <code>null</code> if the job has not more than one variant.
     */
     public Vector <HTMLSelectOption> getAvailableContentVariantOptions ()
     {
             return mAvailableContentVariantOptions;
     }

	/**
	 * Determines whether this represents a condition definition that in theory is complete, so all necessary parameters
	 * have been supplied.
	 *
	 * @param scope Not used.
	 * @return Returns <code>true</code> if every mandatory property of the condition set has been selected or
	 *         <code>false</code> if at least one of them is not yet supplied.
	 */
	@Override
	public boolean isComplete (CacheScope scope)
	{
		// The scope is ignored, and completeness depends only on the data held here.
		return isComplete();
	}

	@Override
	public boolean isJustInTime ()
	{
		return true;
	}

	@Override
	public boolean isHostedObjectSource()
	{
		return mSourceJobHosted;
	}

	@Override
	public StringBuilder appendLogMessagePart(@NotNull StringBuilder message, @NotNull CacheScope scope)
	{
		// A null job ID is appended as "null", giving "responseToJob(null)".
		message.append("responseToJob(").append(mJobID).append(')');
		return message;
	}

	/**
	 * Tells whether the currently selected source job is a hosted one.
	 *
	 * @return Returns <code>true</code> if the source job is a hosted one, else <code>false</code>.
	 */
	public boolean isSourceJobHosted()
	{
		return mSourceJobHosted;
	}

	/**
	 * Initializes the activity dependent details to defaults. The selected details are dismissed if they do not fit
	 * the tracking of the source job.
	 */
	public void initializeActivityDependentSettingsToDefaults()
	{
		// Details are dismissed in two cases: CUSTOM on a personally tracked job, or any choice
		// other than IRRELEVANT on a job without personal tracking. The null activity then forces
		// a new choice, because isActivitySettingsComplete rejects null. When mActivityOnMessage
		// is already null, nothing is dismissed.
		if ((mActivityOnMessage != null) && ((mSourceJobPersonallyTracked && (mActivityOnMessage == ActivityOnMessage.CUSTOM)) ||
		                                     (!mSourceJobPersonallyTracked && (mActivityOnMessage != ActivityOnMessage.IRRELEVANT))))
		{
			mContentVariantRef = -1;
			mSelectedLinks = null;
			mSharingMediaRefs = null;
			mActionIDs = null;
			mNegated = false;
			mActivityOnMessage = null;
		}
		// The sub-activities are always reset, even when the selected arrays and the activity were
		// kept above.
		mTrackedLinkActivity = TrackedLinkActivity.IRRELEVANT;
		mSocialSharingActivity = SocialSharingActivity.IRRELEVANT;
		mActionTrackingActivity = ActionTrackingActivity.IRRELEVANT;
	}

	/**
	 * Creates and returns a condition object based on the data stored in this object.
	 * Calling this method is only valid if the data here has been verified using {@link #isComplete}.
	 *
	 * @return Returns a corresponding condition object.
	 */
	public JobResponseConditions getmConditions()
	{
		JobResponseConditions conditions = new JobResponseConditions();
		conditions.setmJobID(mJobID);
		conditions.setJobTitle(mJobTitle);
		conditions.setContentVariantRef(mContentVariantRef);
		// Only CUSTOM passes on the arrays and the negation. All other modes clear the arrays.
		// When mActivityOnMessage is null, neither the negated flag nor the open-up flag is set
		// here.
		if (mActivityOnMessage == ActivityOnMessage.CUSTOM)
		{
			conditions.setmNegated(mNegated);
			conditions.setTrackedLinks(mSelectedLinks);
			conditions.setSharingMediaRefs(mSharingMediaRefs);
			conditions.setmActionIDs(mActionIDs);
			conditions.setmOpenUp(false);
		}
		else
		{
			conditions.setTrackedLinks(null);
			conditions.setSharingMediaRefs(null);
			conditions.setmActionIDs(null);
			// IRRELEVANT stores a plain, non-negated, non-open-up condition, meaning all original
			// recipients.
			if (mActivityOnMessage == ActivityOnMessage.IRRELEVANT)
			{
				conditions.setmNegated(false);
				conditions.setmOpenUp(false);
			}
			else if ((mActivityOnMessage == ActivityOnMessage.VIEW) || (mActivityOnMessage == ActivityOnMessage.IGNORE))
			{
				conditions.setmOpenUp(true);
				conditions.setmNegated(mActivityOnMessage == ActivityOnMessage.IGNORE);
			}
		}
		return conditions;
	}

	/**
	 * Resets the source job selection of the given form.
	 *
	 * @param associatedForm The form to reset (the form bean).
	 */
	public void reset (JobResponseRecipientsForm associatedForm)
	{
		associatedForm.setmSourceJobIDJobResponse("-1");
	}

	  /**
	   * @return the {@link #mChanged}
	   */
	  public boolean isChanged()
	  {
	    return mChanged;
	  }

	  @Override
	  public void setChanged(boolean changed)
	  {
	  	mChanged = changed;
	  }

	/**
   * @return the {@link #mNegated}
   */
  public boolean ismNegated()
  {
    return mNegated;
  }
  /**
   * @param negated the {@link #mNegated} to set
   */
  public void setmNegated(boolean negated)
  {
  	// Only a differing value marks the data changed.
  	if (mNegated != negated) setChanged(true);
    mNegated = negated;
  }

  /**
	 * @return the {@link #mJobID}
	 */
	public String getJobID()
	{
		return mJobID;
	}

	/**
	 * Sets the new job ID value without any precondition, but the job ID validity is checked in {@link #isComplete}
	 * and {@link #isJobIDSupplied}.
	 *
	 * @param jobID the {@link #mJobID} to set
	 */
	public void setJobID(String jobID)
	{
		// This compares with null allowed on both sides. The job details stay those of the
		// previous job until loadDetailsForSelectedJob runs.
		if (!Util.areObjectsEqual(mJobID, jobID))
		{
			mJobID = jobID;
			setChanged(true);
		}
	}

	/**
	 * Loads the details about the selected source job: title, recipients count, content variants, sharing applications,
	 * tracked links and actions, and whether the source job is hosted.
	 *
	 * @param user The user to load additional settings for, may be <code>null</code>.
	 * @param formToSaveListHeadersTo Optional form to receive the list headers by call to {@link
	 *                                JobResponseRecipientsForm#setmListHeaders}.
	 *                  May supply <code> null</code> in which case this form isn't modified.
	 * @throws InternalServerException Issued in case the details could not be determined due to an unexpected
	 *                                 system error.
	 */
	public void loadDetailsForSelectedJob (User user, JobResponseRecipientsForm formToSaveListHeadersTo) throws InternalServerException
	{
		// Without a job ID, only the activity defaults are applied. A job ID missing from the
		// cache changes nothing.
		if (mJobID != null)
		{
			mSourceJob = LUIMain.getJobCache().getJob(mJobID);
			if (mSourceJob != null)
			{
				// The read lock covers all reads of the job. It is released by try-with-resources,
				// also on the early return for a deleted job.
				try (Sync.Lock readLock = Sync.getReadLock(mSourceJob);)
				{
					/* Remember basic settings regarding the job. */
					if (mSourceJob.getmState() == StateType.DELETED) return;
					mJobTitle = mSourceJob.getmTitle();
					int sentRecipientsCount = mSourceJob.getmSentRecipientsCount();
					if (mContentVariantRef != -1)
					{
					  // When a content variant is selected, its own sent count replaces the job
					  // total.
					  sentRecipientsCount = mSourceJob.getContentVariants().getVariant(mContentVariantRef).getSentRecipientsCount();
					}
					initializeAvailableContentVariantOptions(mSourceJob);
					mSourceJobRecipientsCount = (mSourceJob.getmState() == StateType.HANDLED_OK) ? sentRecipientsCount : -1;
					TrackingInfo trackingInfo = mSourceJob.getmTrackingInfo();
					// A NEW job counts as personally tracked whatever its tracking info says.
					// Otherwise, tracking must be on and of the PERSONAL type.
					mSourceJobPersonallyTracked = (mSourceJob.getmState() == StateType.NEW) || (trackingInfo.isTrackingOn() && (trackingInfo.getmType() == TrackingType.PERSONAL));
					// Sharing applications are loaded only when a user is given. The TreeMap keeps
					// them sorted by ref, and a repeated ref keeps the last settings read.
					if (mSourceJob.isSharingPossible(mSourceJob.getMostRecentContentVariantRef()) && (user != null))
		      {
		     	  mAvailableSharingApplications = new TreeMap <Integer, SocialMediaSharingApplicationSettings> ();
						SysDropInSocialMedia.EnabledSocialSharingApplicationsIterator itApplications = new SysDropInSocialMedia.EnabledSocialSharingApplicationsIterator(user, mSourceJob);
						try
						{
		        	while (itApplications.hasNext())
		        	{
		        		SocialMediaSharingApplicationSettings settings = itApplications.next();
		        		mAvailableSharingApplications.put(settings.getRef(), settings);
		        	}
						}
						catch (ExceptionAwareIterator.IteratorException e)
						{
							throw new InternalServerException("Unable to load sharing settings", e);
						}
		      }
					// This must run after mSourceJobPersonallyTracked is set at line 602.
					// updateAvailableLinks builds the links only for personally tracked jobs.
					updateAvailableLinks();
					/* Load the tags from the job and merge them with the global tags available. */
					if (mSourceJobPersonallyTracked && (user != null))
					{
						// The TreeSet merges three sources: the global tags, the job's own tags,
						// and the tags of IDs already selected in stored settings. Entries that
						// compare equal collapse into one. mAvailableActions is replaced only when
						// the merged set is not empty.
						TreeSet <ActionTrackingTag> actions = new TreeSet <ActionTrackingTag> ();
						ActionTrackingSettings globalActions;
						try
						{
							globalActions = ActionTrackingSettings.get(user);
						}
						catch (ZXObjectStoreException e)
						{
							throw new InternalServerException("Unable to load action tracking settings", e);
						}
						Util.addToCollection(actions, globalActions.getActionTags());
						Iterator itTagIDs = mSourceJob.getActionTrackingTagIDs();
						// The job's tag ID iterator may be null, which means the job has no tags
						// of its own.
						while ((itTagIDs != null) && itTagIDs.hasNext())
						{
							int actionID = (Integer) itTagIDs.next();
							actions.add(new ActionTrackingTag(mSourceJob.getActionTrackingTag(actionID), actionID));
						}
						/* In case some actions have already been specified (loaded from stored settings)
						 * we must traverse them now as well for display. */
						if (mActionIDs != null)
						{
							for (int actionID : mActionIDs)
							{
								actions.add(globalActions.getTagById(actionID, mSourceJob).mTag);
							}
						}
						if (!actions.isEmpty()) mAvailableActions = actions;
					}
					RecipientsBase recipients = mSourceJob.getmRecipients();
					/* Determine whether our source job is a "hosted" one. */
					mSourceJobHosted = ((recipients instanceof HostedRecipientListRecipients) ||
					                    (recipients instanceof DatasetMembersRecipients)) ||
					                   ((recipients instanceof ABSplitJobVariantRecipients) &&
					                    ((((ABSplitJobVariantRecipients) recipients).getmParentRecipients() instanceof ABSplitTargetGroupRecipients &&
					                      ((((ABSplitTargetGroupRecipients) (((ABSplitJobVariantRecipients) recipients).getmParentRecipients())).getmInnerRecipients() instanceof ABSplitDatasetMembersRecipients) ||
					                       (((ABSplitTargetGroupRecipients) (((ABSplitJobVariantRecipients) recipients).getmParentRecipients())).getmInnerRecipients() instanceof ABSplitHostedRecipientListRecipients))) ||
																	(((ABSplitJobVariantRecipients) recipients).getmParentRecipients() instanceof ABSplitJobResponseRecipients &&
																	 ((ABSplitJobResponseRecipients) (((ABSplitJobVariantRecipients) recipients).getmParentRecipients())).getmConditions().isHostedObjectSource())));
					// A job-response source takes over the hosted flag of its own source, and this
					// overrides the result above.
					if (recipients instanceof JobResponseRecipients)
					{
						/* A job response source job is hosted if its own source is. */
						mSourceJobHosted = ((JobResponseRecipients) recipients).getSource().isHostedObjectSource();
					}
					// The headers are read according to the recipients class. Any other class is
					// expected to be JobResponseRecipients. With assertions disabled, the cast
					// then fails with a ClassCastException instead. Additional merge fields are
					// removed before the headers are handed to the form.
					if (formToSaveListHeadersTo != null)
					{
						ListHeaders originalListHeaders;
						if (recipients instanceof SimpleHostedRecipients) originalListHeaders = ((SimpleHostedRecipients) recipients).getHeaders();
						else if (recipients instanceof ListRecipients) originalListHeaders = ((ListRecipients) recipients).getmListHeaders();
						else if (recipients instanceof ABSplitJobVariantRecipients) originalListHeaders = (ListHeaders) ((ABSplitJobVariantRecipients) recipients).getmHeaders();
						else
						{
							assert recipients instanceof JobResponseRecipients;
							originalListHeaders = ((JobResponseRecipients) recipients).getmListHeaders();
						}
						formToSaveListHeadersTo.setmListHeaders(originalListHeaders.removeAdditionalMergeFields());
					}
				}
			}
		}
		else
		{
			initializeActivityDependentSettingsToDefaults();
		}
	}

	/**
	 * Checks the selected details against the details available for the source job and drops those no longer available.
	 * @return Returns <code>true</code> in case no job is supplied or no setting had to be modified, or <code>false</code>
	 *         in case the source job is deleted or at least one setting had to be modified.
	 * @param job The mail job associated to the current conditions object.
	 * @throws InternalServerException Issued in case the details could not be determined due to an unexpected system error.
	 */
	public boolean checkAndResetDetailsAccordingToSourceJob (MailJob job) throws InternalServerException
	{
		if (job == null) return true;
		try (Sync.Lock readLock = Sync.getReadLock(job);)
		{
			/* Remember basic settings regarding the job. */
			if (job.getmState() == StateType.DELETED) return false;
			// The caller's changed flag is saved and cleared so that the setter calls below show
			// whether this check modified anything. Line 784 restores it, combined with the new
			// changes, so earlier unsaved edits are not lost.
			boolean changed = isChanged();
			setChanged(false);
			/* Check the sharing settings. */
			SocialSharingActivity sharingActivity = mSocialSharingActivity;
			int [] sharingMediaRefs = mSharingMediaRefs;
			// Sharing settings are dropped entirely when the job cannot share or no sharing
			// applications were loaded. Otherwise only non-empty ref lists are filtered. An empty
			// array means "any medium" and is kept as is.
			if (!job.isSharingPossible(job.getMostRecentContentVariantRef()) || ((mAvailableSharingApplications == null) || mAvailableSharingApplications.isEmpty()))
			{
				/* Sharing is not possible or no sharing applications are available: dismiss any sharing settings. */
				sharingActivity = SocialSharingActivity.IRRELEVANT;
				sharingMediaRefs = null;
			}
			else if ((mSharingMediaRefs != null) && (mSharingMediaRefs.length > 0))
			{
				/* Modified sharing condition, must be rebuilt by dropping unavailable refs. */
				Vector <Integer> refs = new Vector <Integer> ();
				for (int ref : sharingMediaRefs)
				{
					if (mAvailableSharingApplications.containsKey(ref))
					{
						refs.add(ref);
					}
				}
				// If every ref has been filtered away, the result is null rather than an empty
				// array. The sharing condition then disappears instead of turning into "any
				// medium".
				sharingMediaRefs = getStillAvailableRefs(refs);
			}
			setSharingMediaRefs(sharingMediaRefs);
			setSocialSharingActivity(sharingActivity);
			/* Check the tracked link settings. */
			TrackedLinkActivity trackedLinkActivity = mTrackedLinkActivity;
			ZAvailableTrackedLink [] selectedLinks = mSelectedLinks;
			// When links are filtered, the activity mode is kept as is. For example,
			// MULTIPLE_SELECTED_LINKS with only one link left stays MULTIPLE_SELECTED_LINKS.
			if ((mAvailableLinks == null) || mAvailableLinks.isEmpty())
			{
				/* No links available, dismiss any possibly existing settings. */
				trackedLinkActivity = TrackedLinkActivity.IRRELEVANT;
				selectedLinks = null;
			}
			else if ((mSelectedLinks != null) && (mSelectedLinks.length > 0))
			{
				/* Modified link condition, must be rebuilt by dropping unavailable refs. */
				Vector <ZAvailableTrackedLink> links = new Vector <ZAvailableTrackedLink> ();
				for (ZAvailableTrackedLink link : selectedLinks)
				{
					if (mAvailableLinks.contains(link))
					{
						links.add(link);
					}
				}
				// An empty filter result becomes null, for the same reason as with the refs: an
				// empty array would mean "any link".
				if (links.isEmpty()) selectedLinks = null;
				else selectedLinks = links.toArray(new ZAvailableTrackedLink [links.size()]);
			}
			setTrackedLinkActivity(trackedLinkActivity);
			setSelectedLinks(selectedLinks);
			/* Check the actions. */
			ActionTrackingActivity actionActivity = mActionTrackingActivity;
			int [] actionRefs = mActionIDs;
			// The action IDs are checked one by one against the loaded tags, with a linear search.
			// An empty array, meaning "any action", is not filtered.
			if ((mAvailableActions == null) || mAvailableActions.isEmpty())
			{
				/* No actions available, dismiss any possibly existing settings. */
				actionActivity = ActionTrackingActivity.IRRELEVANT;
				actionRefs = null;
			}
			else if ((mActionIDs != null) && (mActionIDs.length > 0))
			{
				/* Reduce the actions according to their availability. */
				Vector <Integer> refs = new Vector <Integer> ();
				for (int ref : actionRefs)
				{
					for (ActionTrackingTag availableAction : mAvailableActions)
					{
						if (ref == availableAction.getmID())
						{
							refs.add(ref);
							break;
						}
					}
				}
				actionRefs = getStillAvailableRefs(refs);
			}
			setActionTrackingActivity(actionActivity);
			setmActionIDs(actionRefs);
			/* Restore the earlier changed state, combined with the modifications made here. */
			boolean changed2 = isChanged();
			setChanged(changed || changed2);
			// Returns false when any setter above reported a modification, true when everything
			// was still available. For example, selected action IDs {3, 7} with only 3 still
			// available become {3}, and the result is false.
			return !changed2;
		}
	}

	/**
	 * Extracts the IDs supplied in the vector into an array.
	 * @param refs
	 *  The ID collection to extract.
	 * @return The extracted IDs or {@code null} in case {@code refs} is empty.
	 */
	private int [] getStillAvailableRefs(
			Vector<Integer> refs)
	{
		int [] refs2;
		// Null, not an empty array, stands for "nothing left". Throughout this class, an empty
		// array means "any" and null means "not a condition". For example, {4, 9} becomes [4, 9],
		// and an empty vector becomes null.
		if (refs.isEmpty()) refs2 = null;
		else
		{
			refs2 = new int [refs.size()];
			for (int cc = 0; cc < refs.size(); cc++)
			{
				refs2[cc] = refs.get(cc);
			}
		}
		return refs2;
	}

	/**
	 * Verifies whether the currently selected job ID refers to a valid
	 * and usable other job for request, else returns the respective error.
	 *
	 * @param session The session holding the job being edited.
	 * @return Returns <code>null</code> if the job referred to by {@link #mJobID}
	 *         is usable, otherwise the error to display.
	 * @throws InternalServerException
	 *   If an unexpected error occurs.
	 */
	public ActionError verifySelectedJob (HttpSession session) throws InternalServerException
	{
		return verifyMailJob(LUIMain.getJobCache().getJob(
				this.mJobID), session);
	}

	/**
	 * Verifies whether the given mail job instance is a valid and usable
	 * other job for request, else returns the respective error.
	 *
	 * @param selectedJob
	 *  {@link MailJob} instance to validate.
	 * @param session
	 *  {@link HttpSession} holding the job being edited, used to detect
	 *  endless recursion.
	 * @return
	 *  Returns <code>null</code> if {@code selectedJob} is usable, otherwise
	 *  the error to display.
	 * @throws InternalServerException
	 *   If an unexpected error occurs.
	 */
	public ActionError verifyMailJob(
			final MailJob selectedJob,
			final HttpSession session)
					throws InternalServerException
	{
		/* Definitely out if the job references stale data in any way. */
		if (selectedJob == null) return new ActionError("recipients.err.selectedJobNotExists");
		try (Sync.Lock readLock = Sync.getReadLock(selectedJob);)
		{
			final StateType stateType = selectedJob.getmState();
			if (stateType == StateType.DELETED) return new ActionError("recipients.err.selectedJobNotExists");
			RecipientsBase recipients = selectedJob.getmRecipients();
			/* Jobs not yet handled must have complete recipients. */
			if (stateType.mMatchingJobList != JobListType.HANDLED)
			{
				if (!recipients.ismComplete()) return new ActionError("recipients.err.selectedJobHasIncompleteRecipients");
				/* Check whether the other job points directly or indirectly back to us. Thereto follow the real recipients. */
				final MailJob ourJob = (MailJob) session.getAttribute(MailJob.SESSION_KEY);
				// Without a job in the session, the recursion check is skipped.
				if (ourJob != null)
				{
					final String ourID = ourJob.getmID();
					final JobCache jobCache = LUIMain.getJobCache();
					// This follows the chain of job-response sources. It stops at a source whose
					// recipients are not job-response ones, or at a source job missing from the
					// cache. Reaching our own ID means endless recursion.
					while (recipients instanceof JobResponseRecipients)
					{
						final String nextJobID = ((JobResponseRecipients) recipients).getSource().getmJobID();
						if (ourID.equals(nextJobID)) return new ActionError("recipients.err.selectedJobCreatesEndlessRecursion");
						final MailJob anotherJob = jobCache.getJob(nextJobID);
						if (anotherJob == null) break; // Stop at a missing source job.
						recipients = anotherJob.getmRecipients();
					}
				}
			}
			final RecipientsType recipientsType = selectedJob.getRecipientsType();
			/* Job response recipients (including AB variant recipients) without personal tracking
			 * are usable if their source is a hosted one. */
			if (((recipients.getmRecipientsType() == RecipientsType.JOB_RESPONSE) ||
					(recipients.getmRecipientsType() == RecipientsType.AB_VARIANT_RECIPIENTS)) &&
					(selectedJob.getTrackingType() != TrackingType.PERSONAL))
			{
				if ((recipients instanceof JobResponseRecipients) &&
						((JobResponseRecipients) recipients).getmConditions().isHostedObjectSource()) return null;
				if ((recipients instanceof ABSplitJobVariantRecipients) &&
						(((ABSplitJobVariantRecipients) recipients).getmParentRecipients() instanceof ABSplitJobResponseRecipients) &&
						((ABSplitJobResponseRecipients) ((ABSplitJobVariantRecipients) recipients).getmParentRecipients()).getmConditions().isHostedObjectSource()) return null;
			}
			/* Jobs sent to hosted recipient lists as standard post are not allowed. */
			if (((recipients.getmRecipientsType() == RecipientsType.HOSTED_RECIPIENT_LIST) ||
					(recipients.getmRecipientsType() == RecipientsType.DATASET)) &&
					(recipients instanceof HostedRecipientListRecipients) &&
					((HostedRecipientListRecipients) recipients).getSource().isStandardPost()) return new ActionError("recipients.err.unableToUseJobForJobResponse");
			/* If this job is already handled and not refering to hosted recipient list or dataset recipients,
			 * only a personally tracked job can be used. */
			if ((stateType.mMatchingJobList == JobListType.HANDLED) &&
				(selectedJob.getTrackingType() != TrackingType.PERSONAL) &&
				(recipientsType != RecipientsType.HOSTED_RECIPIENT_LIST) &&
				(recipientsType != RecipientsType.DATASET)) return new ActionError("recipients.err.unableToUseJobForJobResponse");
		}
		/* At this position there is no critique anymore in the way we assigned the job. */
		return null;
	}

	/**
	 * Verifies whether the given <b>ID</b> is part of the given set of link refs.
	 *
	 * @param urlRef URL ref as supplied with the {@link JobResponseConditions}.
	 * @param urlRefs A set of url IDs as supplied with the {@link JobResponseConditions}.
	 * @return Returns <code>true</code> if <code>urlRef</code> is part of <code>urlRefs</code> or
	 *         <code>false</code> if it is not or <code>urlRefs</code> is <code>null</code>.
	 */
	private boolean isUrlRefSelected (int urlRef, int [] urlRefs)
	{
		// A null urlRefs never matches.
		if (urlRefs != null)
		{
			for (int ref : urlRefs)
			{
				if (ref == urlRef) return true;
			}
		}
		return false;
	}

	/**
	 * Returns the set of tracked links associated to the currently chosen job.
	 *
	 * @return The transient set of tracked links or <code>null</code> if the current job IDs do not refer to a valid
	 *         one.
	 */
	public AvailableTrackedLinks getAvailableLinks()
	{
		return mAvailableLinks;
	}

	/**
	 * Returns the set of sharing applications associated to the currently chosen job.
	 *
	 * @return The transient set of sharing applications or <code>null</code> if the current job IDs do not refer to a
	 *         valid one.
	 */
	public TreeMap <Integer, SocialMediaSharingApplicationSettings> getAvailableSharingApplications()
	{
		return mAvailableSharingApplications;
	}

	/**
	 * Returns the set of actions associated to the currently chosen job.
	 * Normally this method will only return a valid set in case the current job
	 * is associated to personal tracking.
	 *
	 * @return The transient set of tracked actions or <code>null</code> if the current job ID(s) do not refer to a valid
	 *         one.
	 */
	public TreeSet <ActionTrackingTag> getAvailableActions()
	{
		return mAvailableActions;
	}

	/**
	 * Tells whether the currently selected source job is personally tracked.
	 * @return {@code true} if the source job is still new or uses personal tracking, otherwise {@code false}.
	 */
	public boolean isSourceJobPersonallyTracked()
	{
		return mSourceJobPersonallyTracked;
	}

	/**
	 * Renders the source job title for display.
	 *
	 * @return
	 *  A label/ID composition formatted for display.
	 * @see #mJobID
	 */
	public String getSourceJobTitleForDisplay()
	{
		return JobResponseConditions.getSourceJobTitleForDisplay (mJobID, mJobTitle);
	}

	/**
	 * Returns recipients count of the source job, or {@code -1} if undefined.
	 *
	 * @return
	 *  The recipient count or {@code -1} if not defined or irrelevant
	 *  or not yet loaded.
	 */
	public int getSourceJobRecipientsCount()
	{
		return mSourceJobRecipientsCount;
	}

	/**
	 * @return the {@link #mActivityOnMessage} as an enum
	 */
	public ActivityOnMessage getActivityOnMessage()
	{
		return mActivityOnMessage;
	}
	/**
	 * @return Returns the {@link #mActivityOnMessage} rendered to its name for GUI representation,
	 *         so to a direct enumeration constant or {@link String#isEmpty empty value}
	 *         iff {@code null}.
	 */
	public String getActivityOnMessage_String()
	{
		// A null value becomes "". The string setter maps "" back to null, so a missing choice
		// survives the round trip through the page.
		if (mActivityOnMessage == null) return "";
		else return mActivityOnMessage.toString();
	}
	/**
	 * @param activityOnMessage
	 *  The instance in string representation. A {@code null} or empty value
	 *  evaluates to {@code null}, an unknown name to
	 *  {@link ActivityOnMessage#IRRELEVANT}.
	 */
	public void setActivityOnMessage_String(
			final String activityOnMessage)
	{
		final ActivityOnMessage instance;
		// An empty or null value gives null, and an unknown name gives IRRELEVANT.
		if (activityOnMessage == null || activityOnMessage.isEmpty()) instance = null;
		else instance = Util.safeValueOf(
				ActivityOnMessage.class, activityOnMessage, ActivityOnMessage.IRRELEVANT);

		if (mActivityOnMessage != instance)
		{
			mActivityOnMessage = instance;
			setChanged(true);
		}
	}

	/**
	 * @return the {@link #mTrackedLinkActivity} as an enum
	 */
	public TrackedLinkActivity getTrackedLinkActivity()
	{
		return mTrackedLinkActivity;
	}

	/**
	 * @return Returns the {@link #mTrackedLinkActivity} rendered to its name
	 *         for GUI representation.
	 */
	public String getTrackedLinkActivity_String()
	{
		return this.mTrackedLinkActivity.toString();
	}

	/**
	 * @param trackedLinkActivity
	 *  The instance in string representation. Values not matching a name
	 *  in {@link TrackedLinkActivity} evaluate to
	 *  {@link TrackedLinkActivity#IRRELEVANT}.
	 */
	public void setTrackedLinkActivity_String(
			final String trackedLinkActivity)
	{
		this.setTrackedLinkActivity(
				Util.safeValueOf(TrackedLinkActivity.class, trackedLinkActivity, TrackedLinkActivity.IRRELEVANT));
	}

	/**
	 * @param trackedLinkActivity the {@link #mTrackedLinkActivity} to set
	 */
	private void setTrackedLinkActivity(final TrackedLinkActivity trackedLinkActivity)
	{
		if (mTrackedLinkActivity != trackedLinkActivity)
		{
			mTrackedLinkActivity = trackedLinkActivity;
			setChanged(true);
		}
	}

	public SocialSharingActivity getSocialSharingActivity()
	{
		return mSocialSharingActivity;
	}

	/**
	 * @return Returns the {@link #mSocialSharingActivity} rendered to its name
	 *         for GUI representation.
	 * @see #mSocialSharingActivity
	 */
	public String getSocialSharingActivity_String()
	{
		return this.mSocialSharingActivity.toString();
	}
	/**
	 * @param socialSharingActivity
	 *  The instance in string representation. Values not matching a name
	 *  in {@link SocialSharingActivity} evaluate to
	 *  {@link SocialSharingActivity#IRRELEVANT}.
	 */
	public void setSocialSharingActivity_String(
			final String socialSharingActivity)
	{
		this.setSocialSharingActivity(Util.safeValueOf(
				SocialSharingActivity.class, socialSharingActivity, SocialSharingActivity.IRRELEVANT));
	}

	/**
	 * @param socialSharingActivity the {@link #mSocialSharingActivity} to set
	 */
	private void setSocialSharingActivity(final SocialSharingActivity socialSharingActivity)
	{
		if (mSocialSharingActivity != socialSharingActivity)
		{
			mSocialSharingActivity = socialSharingActivity;
			setChanged(true);
		}
	}
	/**
	 * @return the {@link #mActionTrackingActivity} as an enum
	 */
	public ActionTrackingActivity getActionTrackingActivity()
	{
		return mActionTrackingActivity;
	}

	/**
	 * @return Returns the {@link #mActionTrackingActivity} rendered to its name
	 *         for GUI representation.
	 */
	public String getActionTrackingActivity_String()
	{
		return this.mActionTrackingActivity.toString();
	}

	/**
	 * @param actionTrackingActivity
	 *  The instance in string representation. Values not matching a name
	 *  in {@link ActionTrackingActivity} evaluate to
	 *  {@link ActionTrackingActivity#IRRELEVANT}.
	 */
	public void setActionTrackingActivity_String(
			final String actionTrackingActivity)
	{
		this.setActionTrackingActivity(
				Util.safeValueOf(ActionTrackingActivity.class, actionTrackingActivity, ActionTrackingActivity.IRRELEVANT));
	}

	/**
	 * @param actionTrackingActivity the {@link #mActionTrackingActivity} to set
	 */
	private void setActionTrackingActivity(final ActionTrackingActivity actionTrackingActivity)
	{
		if (mActionTrackingActivity != actionTrackingActivity)
		{
			mActionTrackingActivity = actionTrackingActivity;
			setChanged(true);
		}
	}

	/**
	 * @return the list positions of {@link #mSelectedLinks} within the available links, or <code>null</code> if no links are available
	 */
	public int [] getSelectedLinks_Page ()
	{
	  // This maps the selected links to their list positions within the available links, as the
	  // page expects.
	  return mAvailableLinks == null ? null : mAvailableLinks.getListPositions(mSelectedLinks);
	}
	
	
	/**
	 * @param positions the list positions of the links to select within the available links
	 */
	public void setSelectedLinks_Page (int [] positions)
	{
	  // Without available links, the selection is cleared.
	  setSelectedLinks (mAvailableLinks == null ? null : mAvailableLinks.getSelectedLinks(positions));
	}

	/**
	 * @param newSelectedLinks the {@link #mSelectedLinks} to set
	 */
	private void setSelectedLinks(ZAvailableTrackedLink [] newSelectedLinks)
	{
		// Arrays.equals treats two nulls as equal and compares the entries with equals.
		if (!Arrays.equals(mSelectedLinks, newSelectedLinks))
		{
			mSelectedLinks = newSelectedLinks;
			setChanged(true);
		}
	}

	/**
	 * @return the {@link #mSelectedLinks}
	 */
	public ZAvailableTrackedLink [] getSelectedLinks()
	{
		return mSelectedLinks;
  	}

	/**
	 * @return the {@link #mSharingMediaRefs}
	 */
	public int [] getSharingMediaRefs()
	{
		return mSharingMediaRefs;
	}

	/**
	 * @param sharingApplicationRefs the {@link #mSharingMediaRefs} to set; a single -2 stands for no specific media
	 */
	public void setSharingMediaRefs(int [] sharingApplicationRefs)
	{
		// The page sends a single -2 for "no specific media", which is stored as null. That is not
		// the same as an empty array, which means "any medium".
		if ((sharingApplicationRefs != null) && (sharingApplicationRefs.length == 1) && (sharingApplicationRefs[0] == -2))
		{
			sharingApplicationRefs = null;
		}
		if (!Arrays.equals(mSharingMediaRefs, sharingApplicationRefs))
		{
			mSharingMediaRefs = sharingApplicationRefs;
			setChanged(true);
		}
  	}

	/**
	 * @return the {@link #mActionIDs}
	 */
	public int [] getmActionIDs()
	{
		return mActionIDs;
	}

	/**
	 * @param actionIDs the {@link #mActionIDs} to set; a single -1 stands for no specific action
	 */
	public void setmActionIDs(int [] actionIDs)
	{
		// The page sends a single -1 for "no specific action", which is stored as null. This
		// branch always marks the data changed.
		if ((actionIDs != null) && (actionIDs.length == 1) && (actionIDs[0] == -1))
		{
			setChanged(true);
			mActionIDs = null;
		}
		else if (!Arrays.equals(mActionIDs, actionIDs))
		{
			setChanged(true);
			mActionIDs = actionIDs;
		}
  	}

	/**
	 * Determines whether this filter is complete for the current settings, i.e. all required fields
	 * for its correctly interpretable use are specified.
	 *
	 * @return Returns <code>true</code> if complete or <code>false</code> if not.
	 */
	public boolean isComplete ()
	{
		// Hosted source jobs may keep IRRELEVANT. All other source jobs need an explicit activity
		// choice.
		return isJobIDSupplied() && isActivitySettingsComplete(!isSourceJobHosted());
	}

	/**
	 * Determines whether the selected job activity has been completely specified.
	 *
	 * @return
	 *  Returns {@code true} if the activity on the message is set (and not
	 *  "irrelevant" when rejected) and, for custom activities, at least one
	 *  activity is set and every selected-items activity has its items supplied.
	 * @param rejectIrrelevant
	 *  Supply {@code true} in case {@link ActivityOnMessage#IRRELEVANT} must
	 *  be treated as incomplete.
	 */
	public boolean isActivitySettingsComplete(final boolean rejectIrrelevant)
	{
		/* Activity "on message" must be set not to fall into incomplete state. If
		 * requested, "irrelevant" is excluded as well. */
		if ((mActivityOnMessage == null) || (rejectIrrelevant && (mActivityOnMessage == ActivityOnMessage.IRRELEVANT))) return false;
		// VIEW, IGNORE and an allowed IRRELEVANT need no further details.
		if (mActivityOnMessage != ActivityOnMessage.CUSTOM) return true;
		/* And in case we have a custom setting this setting must make sense.
		 * We cannot have a "custom" without using such setting in any way, thus at least
		 * one of the events has to be complete: tracked links, sharing media, tracked actions. */
		if ((mTrackedLinkActivity == TrackedLinkActivity.IRRELEVANT) &&
		    (mSocialSharingActivity == SocialSharingActivity.IRRELEVANT) &&
		    (mActionTrackingActivity == ActionTrackingActivity.IRRELEVANT)) return false;
		// "Any" modes need no items. The single and multiple modes each need a non-null array. The
		// first check assigns the result and the later ones combine with it.
		boolean result = true;
		if ((mTrackedLinkActivity == TrackedLinkActivity.SINGLE_SELECTED_LINK) ||
		    (mTrackedLinkActivity == TrackedLinkActivity.MULTIPLE_SELECTED_LINKS)) result = mSelectedLinks != null;
		if ((mSocialSharingActivity == SocialSharingActivity.SINGLE_SELECTED_MEDIA) ||
		    (mSocialSharingActivity == SocialSharingActivity.MULTIPLE_SELECTED_MEDIA)) result &= mSharingMediaRefs != null;
		if ((mActionTrackingActivity == ActionTrackingActivity.SINGLE_SELECTED_ACTION) ||
		    (mActionTrackingActivity == ActionTrackingActivity.MULTIPLE_SELECTED_ACTION)) result &= mActionIDs != null;
		return result;
	}

	/**
	 * Determines whether the source job ID is valid by being not <code>null</code> and not equal to "-1".
	 *
	 * @return Returns <code>true</code> if the ID is valid, else <code>false</code>.
	 */
	public boolean isJobIDSupplied ()
	{
		// "-1" is the web placeholder for no selected job, which is also what reset writes into
		// the form.
		return (mJobID != null) && !"-1".equals(mJobID);
	}

	/**
	 * Returns a description of the current filter settings for display in submission views.
	 *
	 * @param bundle The resources bundle to write the message in properly.
	 * @param scope
	 *   Scope to load the social media and action tracking settings for.
	 * @return The display text to use, as <i>HTML</i>.
	 * @throws InternalServerException
	 *  Thrown in case of unexpected backend issues, usually while object
	 *  loading.
	 */
	public String getSubsetDescription(final ResourceBundle bundle, final CacheScope scope)
			throws InternalServerException
	{
		StringBuilder description = new StringBuilder();
		// IRRELEVANT, VIEW and IGNORE each produce a fixed text. Every other value lists the
		// conditions that are present, and an empty array is shown as "any".
		if (mActivityOnMessage == ActivityOnMessage.IRRELEVANT)
		{
			description.append(bundle.getString("recipients/jobResponse/summary.msg.allOriginalRecipients"));
		}
		else if (mActivityOnMessage == ActivityOnMessage.VIEW)
		{
			description.append(bundle.getString("recipients/jobResponse/summary.label.recipientActivity")).append(' ').
			            append(bundle.getString("recipients/jobResponse/summary.msg.viewedMessage"));
   		}
 	   	else if (mActivityOnMessage == ActivityOnMessage.IGNORE)
 	   	{
 	   		description.append(bundle.getString("recipients/jobResponse/summary.label.recipientActivity")).append(' ').
	            		append(bundle.getString("recipients/jobResponse/summary.msg.ignoredMessage"));
 	   	}
  		else
 	   	{
			// The negated text takes the job ID as its format argument.
			if (mNegated) description.append(Util.format(bundle, "recipients/jobResponse/summary.msg.noExclude", new Object [] {mJobID}));
			else description.append(bundle.getString("recipients/jobResponse/summary.msg.yesInclude"));
			description.append("<ul style=\"padding-left:20px; margin:5px\">");
			if (mSelectedLinks != null)
			{
				description.append("<li style=\"margin:3px\">").append(bundle.getString("recipients/jobResponse/summary.label.linkClickActivity"));
				if (mSelectedLinks.length == 0) description.append(' ').append(bundle.getString("recipients/jobResponse/summary.msg.clickOnAnyLink"));
				else
				{
					description.append("<ul style=\"padding-left:20px; margin:3px\">");
					for (ZAvailableTrackedLink link : mSelectedLinks)
					{
						description.append("<li>").append(link.getDisplayRepresentation()).append("</li>");
					}
					description.append("</ul>");
				}
				description.append("</li>");
 	   		}
			try
			{
	 	   		if (mSharingMediaRefs != null)
	   			{
	          	  	/* Get the applications. */
	   				SocialMediaSharingSettings settings = LUIMain.getSocialMediaSettingsCache().getEntry(scope);
	   				description.append("<li style=\"margin:3px\">").append(bundle.getString("recipients/jobResponse/summary.label.sharingActivity"));
	   				if (mSharingMediaRefs.length == 0) description.append(' ').append(bundle.getString("recipients/jobResponse/summary.msg.sharedViaAnyMedia"));
	  				else
	  				{
	  					description.append("<ul style=\"padding-left:20px; margin:3px\">");
	  					for (int ref : mSharingMediaRefs)
	  					{
	  						SocialMediaSharingApplicationSettings app = settings.getSettingsBySharingApplicationRef(ref);
	  						description.append("<li>").append((app == null)
	  					                                      ? bundle.getString("recipients/jobResponse/summary.msg.unknownMedia")
	  					                                      : app.getDisplayName()).append("</li>");
	  					}
	  					description.append("</ul>");
	  				}
	   				description.append("</li>");
	   			}
	 	   		if (mActionIDs != null)
				{
					description.append("<li style=\"margin:3px\">");
					// The job may be missing from the cache, and it is passed on to getTagById as
					// it is.
					MailJob job = LUIMain.getJobCache().getJob(mJobID);
					ActionTrackingSettings actions = ActionTrackingSettings.get(scope);
					// The TreeSet orders the tags by ActionTrackingTag's ordering, not by
					// selection order, and repeated IDs collapse.
					TreeSet <ActionTrackingTag> tags = new TreeSet <ActionTrackingTag> ();
					for (int actionID : mActionIDs)
					{
						tags.add(actions.getTagById(actionID, job).mTag);
					}
					description.append(bundle.getString("recipients/jobResponse/summary.label.trackedActionsActivity"));
					if (mActionIDs.length == 0) description.append(' ').append(bundle.getString("recipients/jobResponse/summary.msg.triggeredAnyAction"));
					else
					{
						description.append("<ul style=\"padding-left:20px; margin:3px\">");
						for (ActionTrackingTag tag : tags)
						{
							String name = tag.getmName();
							if (name == null) name = bundle.getString("recipients/jobResponse/summary.label.actionWithUnknownName");
							else name = Util.encodeHTMLString(name);
							description.append("<li>").append(name);
							description.append("<span class=\"small\">(").append(tag.getIDAsText()).append(")</span>");
							description.append("</li>");
						}
						description.append("</ul>");
					}
					description.append("</li>");
				}
			}
			catch (ZXObjectStoreException e)
			{
				throw new InternalServerException(e);
			}
			description.append("</ul>");
		}
		return description.toString();
	}

	/**
	 * Resets the detailed settings but leaving the source job itself intact. Basically dismisses
	 * any condition and activity based restrictions, allowing to start fresh with defining the
	 * interaction basics as well with this source job.
	 */
	public void resetSourceDetails()
	{
		// Unlike initializeActivityDependentSettingsToDefaults, this keeps the selected arrays and
		// the content variant. It also does not mark the data changed. The null activity forces a
		// new choice.
		mActivityOnMessage = null;
		mNegated = false;
		mTrackedLinkActivity = TrackedLinkActivity.IRRELEVANT;
		mSocialSharingActivity = SocialSharingActivity.IRRELEVANT;
		mActionTrackingActivity = ActionTrackingActivity.IRRELEVANT;
	}
}
