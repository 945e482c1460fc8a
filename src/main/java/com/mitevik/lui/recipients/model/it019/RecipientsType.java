package com.mitevik.lui.recipients.model.it019;

import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.BaseType;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.HUBRegLocal;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.CSVFile;
import com.mitevik.lui.model.it019.JustInTimeDataUsage;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;

import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Enumeration that defines possible recipients types ("job recipients" or
 * "target group recipients" terminology).
 */
public class RecipientsType extends BaseType {
    static final long serialVersionUID = 6451646287362404436L;

    /**
     * Key for session scoped variable.
     */
    public static final String SESSION_KEY = RecipientsType.class.toString();

    // -------------------------- // START OF RECIPIENT TYPES LIST -------------------------- //

    public static final RecipientsType CSV                    =
        new RecipientsType("csv",                        "recipients.msg.uploadCSVFile",     "recipients.msg.csvServerFile",           "recipients.upload",        "recipients.explanation.uploadCSVFile",     "recipients.explanation.csvServerFile");
    public static final RecipientsType LUI_DB                =
        new RecipientsType("luiDB",                      "recipients.msg.useDBList",         "recipients.msg.useDBList",               "recipients.databaseSelect","recipients.explanation.useDBList");
    public static final RecipientsType LISTSERV_LIST         =
        new RecipientsType("listservList",               "recipients.msg.useListservList",   "recipients.msg.useListservList",         "recipients.listservList",  "recipients.explanation.useListservList");
    public static final RecipientsType LISTSERV_SELECT       =
        new RecipientsType("listservSelect",             "recipients.msg.useListservSelect", "recipients.msg.useListservSelect",       "recipients.listservSelect","recipients.explanation.useListservSelect");
    public static final RecipientsType SIMPLE_HOSTED         =
        new RecipientsType("simpleHosted",               "recipients.msg.useSimpleHosted",   "recipients.msg.useSubscriberList",       "recipients.subscriberList","recipients.explanation.useSubscriberList");

    public static final RecipientsType JOB_RESPONSE          =
        new RecipientsType("jobResponse",                "recipients.msg.useJobResponse",    "recipients.msg.useJobResponse",          "recipients.jobResponse",   "recipients.explanation.useJobResponse");
    
    //
    // ----- the following items are only used for target groups ----- //
    //
    public static final RecipientsType HOSTED_RECIPIENT_LIST =
        new RecipientsType("hostedRecipList",            "recipients.msg.useSubscriberList", "recipients.msg.useSubscriberList",       "recipients.subscriberList","recipients.explanation.useSubscriberList");
    /**
     * The only type with a separate explanation key for target groups.
     */
    public static final RecipientsType DATASET               =
        new RecipientsType("dataset",                    "recipients.msg.useSubscriberDataset", "recipients.msg.useSubscriberDataset", "recipients.multiListDataset",     "recipients.explanation.useSubscriberDataset", "recipients.explanation.useSubscriberDatasetTargetGroup");
    public static final RecipientsType TARGET_GROUP          =
        new RecipientsType("targetGroup",                "recipients.msg.useTargetGroup", "recipients.msg.useTargetGroup",       "recipients.targetGroup",         "recipients.explanation.useTargetGroup");

    //
    // ----- the following item is only used for abSplits ----- //
    //
    public static final RecipientsType AB_VARIANT_RECIPIENTS =
        new RecipientsType("abVariantRecipients", null,               null,               null,    null);

    /**
     * An ordered list of recipients types to choose when a job walk-through is
     * started. The first item which matches the selection criteria will be
     * selected.
     */
    public static final Collection<RecipientsType> PRIORITY_LIST_FOR_JOB_RECIPIENTS;
    /** Subset of <code>PRIORITY_LIST_FOR_JOB_RECIPIENTS</code> */
    public static final Collection<RecipientsType> PRIORITY_LIST_FOR_HUB_RESTRICTIONS;
    /** Derived from <code>PRIORITY_LIST_FOR_JOB_RECIPIENTS</code>, with the simple hosted type replaced by the target group only types */
    public static final Collection<RecipientsType> PRIORITY_LIST_FOR_TARGET_GROUPS;
    /** Subset of <code>PRIORITY_LIST_FOR_JOB_RECIPIENTS</code> */
    public static final Collection<RecipientsType> PRIORITY_LIST_FOR_AB_SPLIT_JOB_RECIPIENTS;

    // -------------------------- // END OF RECIPIENT TYPES LIST -------------------------- //

    /**
     * Returns an object of this enumerated type, given its name.
     * @return the parameter name object, or <code>null</code> if not found.
     */
    public static RecipientsType getTypeByName(String pName) {
        // enum items for simple hosted recipient type have been renamed 
        // old code can still push the old name
        final String oldNameOfSimpleHostedType = "simpleHRL";
        // Older callers may still send "simpleHRL"; it maps to SIMPLE_HOSTED, and any other
        // unknown name returns null.
        if ( oldNameOfSimpleHostedType.equals(pName) ) {
            return SIMPLE_HOSTED;
        }
        
        return (RecipientsType)getTypeByName(RecipientsType.class, pName);
    }

    /**
     * Deserialized instances carrying the old "simpleHRL" name resolve to SIMPLE_HOSTED. This name
     * must stay in step with getTypeByName.
     */
    protected Object readResolve() {
        final String oldNameOfSimpleHostedType = "simpleHRL";
        if ( oldNameOfSimpleHostedType.equals(this.mName) ) {
            return SIMPLE_HOSTED;
        }

        return super.readResolve();
    }

    /**
     * All five key fields are null for AB_VARIANT_RECIPIENTS.
     */
    public final String mRecipientsResourceKeyForTargetGroup;
    public final String mRecipientsResourceKeyForRecipients;
    public final String mExplanationResourceKeyForRecipients;
    public final String mExplanationResourceKeyForTargetGroup;
    public final String mIconName;

    /**
     * Uses one explanation key for both job recipients and target groups; only DATASET needs two.
     */
    private RecipientsType(
            String pName,
            String pRecipientsResourceKeyForJobRecipients,
            String pRecipientsResourceKeyForTargetGroup,
            String pIconName,
            String pExplanationResourceKey
    ) {
    	this(
    	        pName,
    	        pRecipientsResourceKeyForJobRecipients,
    	        pRecipientsResourceKeyForTargetGroup, 
    	        pIconName,
                pExplanationResourceKey,
                pExplanationResourceKey
    	);
    }
    
    /**
     * Default constructor.
     * @param pName name of the recipients type.
     */
    private RecipientsType(
            String pName,
            String pRecipientsResourceKeyForJobRecipients,
            String pRecipientsResourceKeyForTargetGroup,
            String pIconName,
            String pExplanationResourceKeyForJobRecipients,
            String pExplanationResourceKeyForTargetGroup
    ) {
        // The length check is an assert and runs only with assertions enabled. The longest current
        // name, "abVariantRecipients", has 19 characters.
        super(pName);
        /* note that the item name must not exceed 20 characters
         * in order to fit into JobSummariesTable
         */
        assert pName.length() < 21 : "Recipients type name too long, see " + "JobSummariesTable";
        mRecipientsResourceKeyForTargetGroup = pRecipientsResourceKeyForTargetGroup;
        mRecipientsResourceKeyForRecipients = pRecipientsResourceKeyForJobRecipients;
        mExplanationResourceKeyForTargetGroup = pExplanationResourceKeyForTargetGroup;
        mExplanationResourceKeyForRecipients = pExplanationResourceKeyForJobRecipients;
        mIconName = pIconName;
    }

    static {
        // This block must stay below the constant declarations, because static initializers run in
        // textual order and moving it up would add nulls to every list. List order decides which
        // type the getFirstEnabled methods fall back to.
        PRIORITY_LIST_FOR_JOB_RECIPIENTS = new LinkedList<RecipientsType>();
        PRIORITY_LIST_FOR_JOB_RECIPIENTS.add(SIMPLE_HOSTED);
        PRIORITY_LIST_FOR_JOB_RECIPIENTS.add(TARGET_GROUP);
        PRIORITY_LIST_FOR_JOB_RECIPIENTS.add(CSV);
        PRIORITY_LIST_FOR_JOB_RECIPIENTS.add(LUI_DB);
        PRIORITY_LIST_FOR_JOB_RECIPIENTS.add(LISTSERV_LIST);
        PRIORITY_LIST_FOR_JOB_RECIPIENTS.add(JOB_RESPONSE);
        PRIORITY_LIST_FOR_JOB_RECIPIENTS.add(LISTSERV_SELECT);

        // Gives CSV, LUI_DB, LISTSERV_LIST, LISTSERV_SELECT. Only these types get their
        // restriction from the hub registry; all other types are decided in code.
        PRIORITY_LIST_FOR_HUB_RESTRICTIONS = new LinkedList<RecipientsType>();
        Iterator<RecipientsType> iterator = PRIORITY_LIST_FOR_JOB_RECIPIENTS.iterator();
        while (iterator.hasNext()) {
            RecipientsType type = iterator.next();
            if (type != TARGET_GROUP && type != SIMPLE_HOSTED && type != JOB_RESPONSE) {
                PRIORITY_LIST_FOR_HUB_RESTRICTIONS.add(type);
            }
        }

        // target groups
        PRIORITY_LIST_FOR_TARGET_GROUPS = new LinkedList<RecipientsType>();
        iterator = PRIORITY_LIST_FOR_JOB_RECIPIENTS.iterator();
        while (iterator.hasNext()) {
            RecipientsType type = iterator.next();
            if (type == TARGET_GROUP || type == SIMPLE_HOSTED || type == JOB_RESPONSE) {
                if (type == SIMPLE_HOSTED) {
                    PRIORITY_LIST_FOR_TARGET_GROUPS.add(HOSTED_RECIPIENT_LIST);
                    PRIORITY_LIST_FOR_TARGET_GROUPS.add(DATASET);
                }
            } else {
                PRIORITY_LIST_FOR_TARGET_GROUPS.add(type);
            }
        }

        // Gives SIMPLE_HOSTED, TARGET_GROUP, CSV, LUI_DB, JOB_RESPONSE. Dropping the listserv
        // types keeps every entry passing isIncompatibleWithABSplitJob.
        PRIORITY_LIST_FOR_AB_SPLIT_JOB_RECIPIENTS = new LinkedList<RecipientsType>();
        iterator = PRIORITY_LIST_FOR_JOB_RECIPIENTS.iterator();
        while (iterator.hasNext()) {
            RecipientsType type = iterator.next();
            if (type != LISTSERV_LIST && type != LISTSERV_SELECT) {
                PRIORITY_LIST_FOR_AB_SPLIT_JOB_RECIPIENTS.add(type);
            }
        }
    }
	
    /**
     * Return whether this recipients type is incompatible with an a/b-split job.
     */
    public boolean isIncompatibleWithABSplitJob() {
        // everything is allowed for a/b-splits apart from the following
        return ! ( 
               this == CSV 
               || this == LUI_DB 
               || this == TARGET_GROUP 
               || this == SIMPLE_HOSTED 
               || this == DATASET 
               || this == HOSTED_RECIPIENT_LIST
               || this == JOB_RESPONSE
         );
    }
    
    /**
     * Obtain restriction for this recipients type, either for an a/b-split job
     * or for a standard mail job.
     * @param pForABSplitJob whether the restriction applies to an a/b-split job.
     * @param pUser user, used for retrieving restrictions in hub registry.
     * @return restriction object.
     */
    public RecipientsRestriction getRestriction(
            final boolean           pForABSplitJob,
            final User              pUser
    ) {
        if (pForABSplitJob) {
            return getRestrictionForABSplitJob(
                    pUser
            );
        } else {
            return getRestrictionForStandardMailJob(
                    pUser
            );
        }
    }
    
    public RecipientsRestriction getRestrictionForABSplitJob(
            final User              pUser
            ){
        
        // Incompatible types are refused without consulting the registry.
        if ( isIncompatibleWithABSplitJob() ){
            return RecipientsRestriction.NOT_AVAILABLE;
        }
        
        return getRestrictionForStandardMailJob(
                pUser
        );
    }
    
    public RecipientsRestriction getRestrictionForTargetGroup(
            final User              pUser
        ){
        // SIMPLE_HOSTED always yields AVAILABLE below, so these two types are never restricted in
        // practice.
        if ( this == HOSTED_RECIPIENT_LIST || this == DATASET ){
            // the dataset recipient type is treated the same way as
            // the hosted recipient list for target groups
            return SIMPLE_HOSTED.getRestrictionForStandardMailJob(
                pUser
            );
        }

        return getRestrictionForStandardMailJob(
                pUser
        );
    }
    
    public RecipientsRestriction getRestrictionForStandardMailJob(
            final User              pUser
        ) 
    {
        // Checked only with assertions enabled; pUser is dereferenced at the a/b-variant check and
        // by the registry lookup.
        assert pUser != null : "Missing user.";
        // These five types are always AVAILABLE and cannot be restricted through the hub registry.
        if (
               this == SIMPLE_HOSTED 
            || this == HOSTED_RECIPIENT_LIST 
            || this == DATASET
            || this == TARGET_GROUP
            || this == JOB_RESPONSE
         ){
            return RecipientsRestriction.AVAILABLE;
        }
        
        // Controlled only by the user's a/b-split flag, never by the registry.
        if (this == AB_VARIANT_RECIPIENTS){
            return pUser.isABSplitJobsAllowed() ? RecipientsRestriction.AVAILABLE : RecipientsRestriction.NOT_AVAILABLE;
        }
        
        // Only CSV, LUI_DB and the listserv types get this far.
        Hashtable<RecipientsType, RecipientsRestriction> restrictions = getApplicableRestrictions(pUser);
        
        return getRestrictionForStandardMailJob(restrictions, this);
    }

   
    /**
     * Return the recipients type restriction for a given recipients type from
     * a restrictions map.
     * @param pRestrictions the map of recipients types and restrictions. Should
     *                      contain an entry for every available recipients type.
     * @param pRecipientsType the type for which a restriction should be returned
     * @return the actual restriction or {@link com.mitevik.lui.recipients.model.it019.RecipientsRestriction#NOT_AVAILABLE} if the
     *         recipients type was not set in <c>pRestrictions</c>
     */
    public static RecipientsRestriction getRestrictionForStandardMailJob(
            @NotNull final Hashtable<RecipientsType, RecipientsRestriction> pRestrictions,
            final RecipientsType pRecipientsType
    ) {
        // Hashtable rejects null keys, so a null type throws NullPointerException rather than
        // returning NOT_AVAILABLE.
        final RecipientsRestriction restriction = pRestrictions.get(pRecipientsType);
        return restriction == null ? RecipientsRestriction.NOT_AVAILABLE : restriction;
    }  
    
    /**
     * Return the set of restrictions that are applicable to the given account
     * and/or group.
     * @return the applicable set of restrictions. The account and/or group
     *         restriction set will override any application restriction set,
     *         which in turn overrides the system default.
     */
    @NotNull
    public static Hashtable<RecipientsType, RecipientsRestriction> getApplicableRestrictions(
            User pUser
    ) {
        // Lookup order is user (account or group) scope, then application, then system default;
        // the first non-null table wins whole, with no merging. A type missing from that table
        // reads as NOT_AVAILABLE through the static getRestrictionForStandardMailJob, even if a
        // lower level allows it.
        HUBRegLocal hubRegistry = LUIMain.getHubRegistry();
        
        // retrieve hub entry scoped by user (account or group)
        Hashtable<RecipientsType, RecipientsRestriction> result = (Hashtable<RecipientsType, RecipientsRestriction>) hubRegistry.get(LUIMain.getHubRegKey(pUser), HUBReg.Entry.RECIPIENTS_TYPE_RESTRICTIONS);
        
        if ( null == result ) {
            // retrieve hub entry for application
            result = (Hashtable<RecipientsType, RecipientsRestriction>) hubRegistry.get(HUBReg.Key.APPLICATION, HUBReg.Entry.RECIPIENTS_TYPE_RESTRICTIONS);
        }

        if ( null == result ) {
            // use system defaults
            result = (Hashtable<RecipientsType, RecipientsRestriction>) HUBReg.Entry.RECIPIENTS_TYPE_RESTRICTIONS.mSystemDefault;
        }

        return result;
    }
    
	/**
     * Obtain this recipients type if it is allowed for the current user, otherwise the first
     * recipients type in the list PRIORITY_LIST_FOR_JOB_RECIPIENTS that is allowed.
     *
     * @param pUser the user for which to check
     * @param pCheckAvailability whether to also check that the recipients type is actually available to the user
     *
     * @see #getFirstEnabledForABSplitJob(User, boolean)
     */
    public RecipientsType getFirstEnabledForStandardMailJob(final User pUser, final boolean pCheckAvailability)
        throws RecipientsTypeRestrictionException, InternalServerException
    {
        RestrictionsChecker checker = getRestrictionsChecker(
                false,
                pUser
        );
        // A null availability checker means candidates are judged on restrictions only.
        return getFirstEnabledForStandardMailJob(
                pUser,
                checker,
                pCheckAvailability ? new RecipientsTypeAvailabilityChecker(pUser, checker) : null
        );
    }

    /** Obtain this recipients type, or the first one in PRIORITY_LIST_FOR_TARGET_GROUPS, that is allowed and available for target groups */
    public RecipientsType getFirstEnabledForTargetGroup(User pUser)
            throws RecipientsTypeRestrictionException, InternalServerException
    {
        RestrictionsChecker checker = getRestrictionsChecker(
                false,
                pUser
        );
        // Target groups always check availability, unlike the mail-job variants, where it is
        // optional.
        RecipientsTypeAvailabilityChecker availabilityChecker = new RecipientsTypeAvailabilityChecker(pUser, checker);

        // The current type is kept if allowed; otherwise the first allowed entry in
        // PRIORITY_LIST_FOR_TARGET_GROUPS is used.
        if (checker.isAllowedForTargetGroup(this, availabilityChecker)) {
            return this;
        }
        for (RecipientsType recipientsType : RecipientsType.PRIORITY_LIST_FOR_TARGET_GROUPS) {
                if (checker.isAllowedForTargetGroup(recipientsType, availabilityChecker)) {

                return recipientsType;
            }
        }
        LUIMain.sLogger.logAndNotify(
                "Error when trying to create target group: "+
                "No recipients type allowed for current user (ref: " + pUser.getmRef() + ")."
                );
        // Reached only when neither this type nor any target-group candidate is allowed.
        throw new RecipientsTypeRestrictionException();
    }

    public RecipientsType getFirstEnabledForABSplitJob(User pUser)
            throws RecipientsTypeRestrictionException, InternalServerException
    {
        return getFirstEnabledForABSplitJob(pUser, false);
    }

    public RecipientsType getFirstEnabledForABSplitJob(User pUser, boolean pCheckCurrentRecType)
            throws RecipientsTypeRestrictionException, InternalServerException
    {
        final boolean forABSplitJob = true;
        RestrictionsChecker checker = getRestrictionsChecker(
                forABSplitJob,
                pUser
        );
        // The flag controls the availability check for this type and for every fallback candidate.
        // With false, no availability is checked at all.
        return getFirstEnabledForABSplitJob(pUser, checker, pCheckCurrentRecType ? new RecipientsTypeAvailabilityChecker(pUser, checker): null);
    }

    /** Cf {@link #getFirstEnabledForStandardMailJob(User, boolean)}, but using the given checkers, which are meant to cache restrictions and availability info */
    public RecipientsType getFirstEnabledForStandardMailJob(
            User pUser, 
            RestrictionsChecker pRestrictionsChecker,
            RecipientsTypeAvailabilityChecker pAvailabilityChecker
    ) throws RecipientsTypeRestrictionException, InternalServerException {
        if ( pRestrictionsChecker.isAllowedForMailJob(this, pAvailabilityChecker) ) {
            return this;
        }
        // Fallback follows the order of PRIORITY_LIST_FOR_JOB_RECIPIENTS; the first allowed entry
        // wins.
        for ( RecipientsType recipType : RecipientsType.PRIORITY_LIST_FOR_JOB_RECIPIENTS ) {
            if ( pRestrictionsChecker.isAllowedForMailJob(recipType, pAvailabilityChecker)) {
                return recipType;
            }
        }

        // Logged before throwing, so the user's ref is recorded even if the caller swallows the
        // exception.
        LUIMain.sLogger.logAndNotify(
                "Error when trying to determine available recipients types: "+
                "No recipients type allowed for current user (ref: " + pUser.getmRef() + ")."
                );
		throw new RecipientsTypeRestrictionException();
    }

    public RecipientsType getFirstEnabledForABSplitJob(
            User pUser,
            RestrictionsChecker pRestrictionsChecker,
            RecipientsTypeAvailabilityChecker pAvailabilityChecker
    ) throws RecipientsTypeRestrictionException, InternalServerException {

        // Listserv types are rejected only when pRestrictionsChecker was built for a/b-split jobs.
        // With a standard checker, this type is returned as long as its restriction allows it.
        if ( pRestrictionsChecker.isAllowedForMailJob(this, pAvailabilityChecker) ) {
            return this;
        }
        for ( RecipientsType recipType : RecipientsType.PRIORITY_LIST_FOR_AB_SPLIT_JOB_RECIPIENTS ) {
            if ( pRestrictionsChecker.isAllowedForMailJob(recipType, pAvailabilityChecker)) {
                return recipType;
            }
        }

        LUIMain.sLogger.logAndNotify(
                "Error when trying to create job: "+
                "No recipients type allowed for current user (ref: " + pUser.getmRef() + ")."
                );
		throw new RecipientsTypeRestrictionException();
    }


    /** Thrown when no recipients type is allowed for the current user */
	public static class RecipientsTypeRestrictionException extends Exception {}

    @NotNull
    public static RestrictionsChecker getRestrictionsChecker(boolean pForABSplitJobRecipients, User pUser)
    {
        return new RestrictionsChecker(pForABSplitJobRecipients, pUser);
    }

    /** Buffered restrictions for the standard recipients types, for a given user */
    public static class RestrictionsChecker {

        private boolean mForABSplitJobRecipients;
        private HashMap<RecipientsType, RecipientsRestriction> mBufferedRestrictions;

        /**
         * Restrictions are captured once at construction, so later registry changes are not seen
         * by this checker.
         */
        private RestrictionsChecker(boolean pForABSplitJobRecipients, User pUser) {

            Hashtable<RecipientsType, RecipientsRestriction> restrictions = getApplicableRestrictions(pUser);

            final RecipientsType[] standardTypes = RecipientsType.PRIORITY_LIST_FOR_HUB_RESTRICTIONS.toArray(
                    new RecipientsType[RecipientsType.PRIORITY_LIST_FOR_HUB_RESTRICTIONS.size()]);

            mBufferedRestrictions = new HashMap<RecipientsType, RecipientsRestriction>();
            for (RecipientsType standardType : standardTypes) {
                mBufferedRestrictions.put(
                        standardType, getRestrictionForStandardMailJob(restrictions, standardType)
                );
            }

            mForABSplitJobRecipients = pForABSplitJobRecipients;
        }

        public boolean isAllowedForTargetGroup(RecipientsType pRecipientsType,
                    RecipientsTypeAvailabilityChecker pAvailabilityChecker ) throws InternalServerException
        {
            // DATASET and HOSTED_RECIPIENT_LIST are treated as SIMPLE_HOSTED, both for the
            // restriction lookup and for the availability check below.
            if (pRecipientsType == RecipientsType.DATASET
                    || pRecipientsType == RecipientsType.HOSTED_RECIPIENT_LIST)
            {
                pRecipientsType = RecipientsType.SIMPLE_HOSTED;
            }

            RecipientsRestriction restriction = mBufferedRestrictions.get(pRecipientsType);
            // A type with no buffered entry defaults to AVAILABLE here, unlike the static lookup,
            // which defaults to NOT_AVAILABLE. Only the four hub-restricted types are buffered, so
            // every other type reaches the availability check.
            if (restriction == null) {
                restriction = RecipientsRestriction.AVAILABLE;
            }

            // for target groups, only types that are NOT_AVAILABLE are rejected
            if ( restriction == RecipientsRestriction.NOT_AVAILABLE ) {
                return false;
            }

            // Passing true turns on the just-in-time CSV check, which mail jobs do not get.
            return pAvailabilityChecker == null || pAvailabilityChecker.isTypeAvailableForUser(pRecipientsType, true);
        }

        /** Test whether any of the standard types has a {@link RecipientsRestriction#AVAILABLE_IN_TARGET_GROUP_ONLY} setting */
        public boolean isAnyTypeTargetGroupOnly() {
            // Only the hub-restricted types are buffered, so only their settings count here.
            for (RecipientsRestriction restr : mBufferedRestrictions.values()) {
                if (restr == RecipientsRestriction.AVAILABLE_IN_TARGET_GROUP_ONLY) {
                    return  true;
                }
            }
            return false;
        }

        /** Cf {@link #isAllowedForMailJob(RecipientsType, RecipientsTypeAvailabilityChecker)}, without availability check */
        public boolean isAllowedForMailJob(RecipientsType pRecipientsType) {
            try {
                // With a null availability checker nothing here can throw InternalServerException,
                // so the catch branch is treated as impossible.
                return isAllowedForMailJob(pRecipientsType, null);
            } catch (InternalServerException e) {
                throw new Error("not supposed to happen", e);
            }
        }

        public boolean isAllowedForMailJob(RecipientsType pRecipientsType,
                    RecipientsTypeAvailabilityChecker pAvailabilityChecker ) throws InternalServerException
        {
            if ( mForABSplitJobRecipients && pRecipientsType.isIncompatibleWithABSplitJob() ) {
                return false;
            }

            RecipientsRestriction restriction = mBufferedRestrictions.get(pRecipientsType);
            if (restriction == null) {
                restriction = RecipientsRestriction.AVAILABLE;
            }

            // For mail jobs anything but AVAILABLE is rejected, including
            // AVAILABLE_IN_TARGET_GROUP_ONLY, which isAllowedForTargetGroup accepts.
            if ( restriction != RecipientsRestriction.AVAILABLE ) {
                return false;
            }

            // A null availability checker skips availability and decides on the restriction alone.
            return pAvailabilityChecker == null || pAvailabilityChecker.isTypeAvailableForUser(pRecipientsType, false);
        }
    }

    /** Availability info for the standard recipient types. This will check on the complete account/usrgroup structure. */
    public static class RecipientsTypeAvailabilityChecker {

        private User mUser;
        private RestrictionsChecker mRestrictionsChecker;

        public RecipientsTypeAvailabilityChecker(User pUser, RestrictionsChecker pRestrictionsChecker) {
            mUser = pUser;
            mRestrictionsChecker = pRestrictionsChecker;
        }

        /**
         * Check if the given recipient type is available for this user.
         * For group scoped users, the accounts of the group are taken into account.
         * The pValidation parameter is <code>true</code> when checking for target groups;
         * only then is the just-in-time use of CSV data checked.
         */
        public boolean isTypeAvailableForUser(RecipientsType pRecipientsType, boolean pValidation) throws InternalServerException {
            if ( pRecipientsType == RecipientsType.TARGET_GROUP ) {
                // Account scope: allowed with ADMIN_TARGETGROUPS, when any type is
                // target-group-only, or when the target group cache has at least one entry for
                // this user.
                if (!mUser.isGroupScope()) {
                    // admin users can use "all" target groups
                    return mUser.hasUserRight(UserRightType.ADMIN_TARGETGROUPS)
                           || mRestrictionsChecker.isAnyTypeTargetGroupOnly()
                            || LUIMain.getTargetGroupCache().getEntrySeqNosOrdered(mUser).hasNext();
                } else {
                    // Group scope: allowed outright if any type is target-group-only or the group
                    // has a target group. Otherwise at least one account in the group must have
                    // ADMIN_TARGETGROUPS.
                    if (    !mRestrictionsChecker.isAnyTypeTargetGroupOnly()
                         && !LUIMain.getTargetGroupCache().getEntrySeqNosOrdered(mUser).hasNext()
                       )
                    {
                        // no type is restricted to target groups only and there is no target group at group level:
                        // test whether any account of the group can admin target groups
                        boolean anyFound = false;
                        Vector accountsInGroup = null;
                        try {
                            // Both object store and remote failures surface as
                            // InternalServerException, so callers handle a single exception type.
                            accountsInGroup = LUIMain.getAccountValidator().getAccountsInGroup(mUser);
                        } catch (com.mitevik.lib.io.ZXObjectStoreException e7) {
                            throw new com.mitevik.lib.struts.InternalServerException("Unable to query for accounts in group", e7);
                        } catch (com.mitevik.lib.io.ZXRemoteException e7) {
                            throw new com.mitevik.lib.struts.InternalServerException("Unable to query for accounts in group", e7);
                        }
                        for (Object aAccountsInGroup : accountsInGroup) {
                            final UserAccount ua = (UserAccount) aAccountsInGroup;
                            // Accounts missing from the user cache are skipped and count as
                            // lacking the right.
                            User user = LUIMain.getUserCache().getUser(ua.getmSeqNo());
                            if (user != null && user.hasUserRight(UserRightType.ADMIN_TARGETGROUPS)) {
                                anyFound = true;
                                break;
                            }
                        }
                        return anyFound;
                    } else {
                        return true;
                    }
                }
            } else if ( pRecipientsType == RecipientsType.SIMPLE_HOSTED) {
                // availability of the simple hosted recipients list type, is defined as "admin user"
                // or "user with at least one hosted recipients list owned by him"
                if (!mUser.isGroupScope()) {
                    // Account scope: allowed with ADMIN_DATASETS or when the user has at least one
                    // hosted list.
                    return mUser.hasUserRight(UserRightType.ADMIN_DATASETS)
                        || LUIMain.getListContainerCache().getEntrySeqNosOrdered(mUser).hasNext();
                } else {
                    // Group scope: a list owned at group level is enough; otherwise at least one
                    // account in the group must have ADMIN_DATASETS.
                    if (LUIMain.getListContainerCache().getEntrySeqNosOrdered(mUser).hasNext()) {
                        return true;
                    } else {
                        Vector accountsInGroup;
                        try {
                            accountsInGroup = LUIMain.getAccountValidator().getAccountsInGroup(mUser);
                        } catch (com.mitevik.lib.io.ZXObjectStoreException e5) {
                            throw new com.mitevik.lib.struts.InternalServerException("Unable to query for accounts in group", e5);
                        } catch (com.mitevik.lib.io.ZXRemoteException e5) {
                            throw new com.mitevik.lib.struts.InternalServerException("Unable to query for accounts in group", e5);
                        }
                        boolean anyFound = false;
                        for (Object aAccountsInGroup : accountsInGroup) {
                            final UserAccount ua = (UserAccount) aAccountsInGroup;
                            User user = LUIMain.getUserCache().getUser(ua.getmSeqNo());
                            if (user != null && user.hasUserRight(UserRightType.ADMIN_DATASETS)) {
                                anyFound = true;
                                break;
                            }
                        }
                        return anyFound;
                    }
                }
            } else if ( pValidation && pRecipientsType == RecipientsType.CSV ) {
                // unsaved csv data may not be allowed
                return CSVFile.isJustInTimeAllowed(mUser, JustInTimeDataUsage.RECIPIENTS);
            }
            // All remaining types are available, and so is CSV unless pValidation is true.
            return true;
        }
    }
}
