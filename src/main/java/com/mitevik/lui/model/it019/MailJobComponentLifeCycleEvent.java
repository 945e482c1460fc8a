/*
 * Lists the life-cycle events recorded in a mail-job component's journal, each pairing a
 * resource-key fragment with two flags fixed at construction.
 */
package com.mitevik.lui.model.it019;

public enum MailJobComponentLifeCycleEvent {
	/**
	 * Arguments are the key fragment, appended after ".msg." to build the message key, then
	 * mCopyFromJob, then mRefersToOtherJob, in the order the inline comments name them.
	 */
	JOB_CREATED("jobCreated", false /* mCopyFromJob */, false /* mRefersToOtherJob */), 
	TEAM_COLLABORATION_CHANGED("teamCollaborationChanged", false, false),
	/**
	 * Both copy events set both flags, so their journal text is formatted with the source job's id
	 * and title.
	 */
	JOB_COPIED("jobCopied", true, true), 
	JOB_FROM_ARCHIVE("jobRestoredFromArchivedJob", false, false),
	JOB_FROM_EXPORT("jobRestoredFromExportedJob", false, false),
	JOB_COPIED_AUTO_REPEAT("jobCopiedAutoRepeat", true, true),
	CHANGED("componentChanged", false, false),
	/**
	 * The only event that refers to another job without counting as a copy from one; the restores
	 * from archive or export set neither flag, so their text names no source job.
	 */
	AB_SPLIT_VARIANT_DELETED("abSplitVariantDeleted", false, true),
	AUTHORIZATION_REVOKED("authorizationRevoked", false, false),
	DELIVERY_AUTHORIZED("deliveryAuthorized", false, false),
	SAMPLING_VARIANT_DELIVERY_AUTHORIZED("samplingVariantDeliveryAuthorized", false, false),
	SAMPLING_AND_MAIN_DELIVERY_AUTHORIZED("samplingAndMainVariantDeliveryAuthorized", false, false),
	MAIN_VARIANT_DELIVERY_AUTHORIZED("mainVariantDeliveryAuthorized", false, false),
	DELIVERY_FAILED("deliveryFailed", false, false),
	DELIVERED("delivered", false, false),
	AUTO_REPEAT_DELIVERY_ZERO_RECIPIENTS("jobDeliveryZeroRecipientsAutoRepeat", false, false),
	JOB_REOPENED("jobReopened", false, false),
	JOB_ARCHIVED("jobArchived", false, false),
	TEST_DELIVERY_SUCCEEDED("testDeliverySucceeded", false, false),
	TEST_DELIVERY_FAILED("testDeliveryFailed", false, false),
	OWNERSHIP_CHANGED("ownershipChanged", false, false),
	ON_DEMAND_DELIVERY_INITIALIZED("onDemandDeliveryInitialized", false, false),
	ON_DEMAND_DELIVERY_CLOSED("onDemandDeliveryClosed", false, false),
	EDIT_LOCK_OBTAINED_BY_FORCE("editLockObtainedByForce", false, false),
	REPEATED_DELIVERY_PAUSED("repeatedDeliveryPaused", false, false),
	REPEATED_DELIVERY_RESUMED("repeatedDeliveryResumed", false, false),
    LANDING_PAGE_EDITED("landingPageEdited", false, false);
	
	MailJobComponentLifeCycleEvent(String pResourceKeyPart, boolean pCopyFromJob, boolean pRefersToOtherJob) {
		mResourceKeyPart = pResourceKeyPart;
		mCopyFromJob = pCopyFromJob;
		mRefersToOtherJob = pRefersToOtherJob;
	}

	public final String mResourceKeyPart;
	public final boolean mCopyFromJob;
	/**
	 * When true and the source job id is null, the ".msg.idUnknown" resource text is shown in
	 * place of the id.
	 */
	public final boolean mRefersToOtherJob;
}
