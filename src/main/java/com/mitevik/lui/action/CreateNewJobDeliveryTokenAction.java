/*
 * Creates a new delivery trigger token by handing UnhandledJobBaseAction two executors, one for
 * plain mail jobs and one for A/B split jobs, both requiring the AUTHORIZE right. A plain job gets
 * its token directly. For an A/B split job, the parent gets a token, and variants are eligible
 * only when in the AUTHORIZED state. A store failure always becomes an InternalServerException,
 * and the next page is chosen from a request parameter.
 */
package com.mitevik.lui.action;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.model.MailJobUtil;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class CreateNewJobDeliveryTokenAction extends UnhandledJobBaseAction {

	/**
	 * Name of the request parameter that selects the forward after execution.
	 */
	public static final String RETURN_FORWARD = "forward";

	public CreateNewJobDeliveryTokenAction() {
		super(getMailJobExecutor(), getABSplitJobExecutor());
	}

	private static UnhandledMailJobActionExecutor getMailJobExecutor() {
		return new UnhandledMailJobActionExecutor(UserRightType.AUTHORIZE) {
			@Override
			public boolean executeOnMailJob(@NotNull MailJob mailJob, @NotNull User user, @NotNull HttpServletRequest request) throws MailJobUtil.IncorrectJobStateException, InternalServerException {
				// Reports true once the token is created; a store failure throws instead of
				// returning.
				executeActionOnJob(mailJob);
				return true;
			}
		};
	}

	private static UnhandledABSplitJobActionExecutor getABSplitJobExecutor() {
		return new UnhandledABSplitJobActionExecutor(UserRightType.AUTHORIZE) {
			@Override
			public void executeOnParentJob(@NotNull ABSplitJob jobOrABsplitJob, User user, @NotNull HttpServletRequest request) throws InternalServerException {
				try {
					jobOrABsplitJob.createNewDeliveryTriggerToken();
				} catch (ZXObjectStoreException zxo) {
					throw new InternalServerException("Error creating new delivery token", zxo);
				}
			}

			@Override
			public boolean isExecutableOnVariantJob(@NotNull ABSplitJob abSplit, @NotNull MailJob variant, boolean areAllVariantsEligibleForExecution) {
				// Only AUTHORIZED variants qualify; the flag about all variants being eligible is
				// ignored.
				return (variant.getmState() == StateType.AUTHORIZED);
			}

			@Override
			public void executeOnVariantJob(@NotNull ABSplitJob abSplit, @NotNull MailJob variant, @Nullable User user, @NotNull HttpServletRequest request) throws MailJobUtil.IncorrectJobStateException, InternalServerException {
				executeActionOnJob(variant);
			}
		};
	}

	@Override
	public boolean isActionWithVariantJobSelected(@NotNull ABSplitJob abSplitJob) {
		// Whether a variant job is selected follows the split job's individual-variant-delivery
		// flag.
		return abSplitJob.ismIndividualVariantDelivery();
	}

	private static void executeActionOnJob(@NotNull MailJob mailJob) throws MailJobUtil.IncorrectJobStateException, InternalServerException {
		try {
			mailJob.createNewDeliveryTriggerToken();
		} catch (ZXObjectStoreException zxo) {
			throw new InternalServerException("Unable to create new token", zxo);
		}
	}

	@Override
	protected String getExecutionSuccessMessage() {
		return "New delivery trigger token created";
	}

	@Override
	protected ActionForward getForward(boolean wasStateChanged, ActionMapping originalMapping, HttpServletRequest request, User user) {
		String forwardName = request.getParameter(RETURN_FORWARD);
		if (forwardName == null) {
			// Any value that is present, even one that is not a configured forward, is passed to
			// findForward unchanged.
			forwardName = "explorer"; //default forward
		}
		return originalMapping.findForward(forwardName);
	}
}
