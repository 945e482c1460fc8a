/*
 * Replaces drop-ins in a chunk in place through DropInReplacer, using the user from the HTTP
 * session and, for job-related workflow steps, the mail job from the session. If the placeholder
 * step recorded an error, leftover placeholders are masked before replacement and unmasked
 * afterwards, so the replacer does not see them. Replacement failures go into the errors container
 * instead of being thrown.
 */
package com.mitevik.lui.model.transformations;

import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.DropInReplacer;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;

import javax.servlet.http.HttpSession;

/**
 * {@link CodeTransformationStep} for replacing dropins
 */
public class ReplaceDropIns implements CodeTransformationStep {
	
	@Override
	public void execute(
		CodeTransformationConfiguration pConfiguration,
		StringBuilder pChunkOfCode,
		TransformationErrorsContainer pErrorsContainer
		) throws InvalidUsageException {
		
		ContentViewReplacementConfig lConfig = (ContentViewReplacementConfig)pConfiguration;
		if (!lConfig.ismUseDropIns()) {
			return;
		}
		
		// Must be paired with enableUnreplacedPlaceholders below; both calls derive the same
		// leading text from the config.
		disableUnreplacedPlaceholders(pErrorsContainer, lConfig, pChunkOfCode);
		
		HttpSession lSession = lConfig.getmRequest().getSession();
		MailJob lJob = null;
		ContentViewReplacementConfig.WorkflowStep lWorkflowStep = lConfig.getmWorkflowStep();
		// A job is looked up only for job-related steps, and the replacer receives it only if its
		// recipients are complete; otherwise it gets null.
		if (lWorkflowStep != null && lWorkflowStep.mJobRelated) {
			lJob = (MailJob)LUIMain.getFromSessionSafely(lSession, MailJob.SESSION_KEY);
		}
		// use alt text field instead of html code field?
		DropInReplacer replacer = new DropInReplacer(
			lConfig.getmOpeningTag(),
			lConfig.getmClosingTag(),
			(User)lSession.getAttribute(User.SESSION_KEY),
			(lJob == null || !lJob.getmRecipients().ismComplete()) ? null : lJob,
			true
			);
		try {
			// In alt-text mode the chunk goes in as the second argument of the four-argument
			// doReplace.
			if (lConfig.ismAltText()) {
				replacer.doReplace(null, pChunkOfCode, null, "dropIns/dropInReplacement.err.replacement.edit");
			} else {
				replacer.doReplace(pChunkOfCode, "dropIns/dropInReplacement.err.replacement.edit");
			}
		} catch (DropInElementCache.DropInReplacementException e) {
			// The error is kept for the caller, and execution falls through, so placeholders are
			// still unmasked.
			pErrorsContainer.setmDropInsError(e);
		}
		
		enableUnreplacedPlaceholders(pErrorsContainer, lConfig, pChunkOfCode);
	}
	
	/**
	 * Disable remaining template placeholders by replacing the first character of their leading text
	 */
	protected void disableUnreplacedPlaceholders(TransformationErrorsContainer pErrorsContainer, ContentViewReplacementConfig pConfig, StringBuilder pChunkOfCode) {
		// Runs only when the placeholder step stored an error. With an opening tag of [[, the
		// leading text [[# becomes a NUL character followed by [#, so the opening tag no longer
		// appears at those spots.
		if (pErrorsContainer.getmPlaceholdersError() != null) {
			String leadingText = pConfig.getmOpeningTag() + '#';
			Util.replaceStringBuilder(pChunkOfCode, leadingText, '\0' + leadingText.substring(1));
		}
	}
	
	/**
	 * add first character again
	 */
	protected void enableUnreplacedPlaceholders(TransformationErrorsContainer pErrorsContainer, ContentViewReplacementConfig pConfig, StringBuilder pChunkOfCode) {
		// Reverses the masking exactly, turning NUL plus the rest of the leading text back into
		// the opening tag and '#'; the opening tag must not change between the two calls.
		if (pErrorsContainer.getmPlaceholdersError() != null) {
			String leadingText = pConfig.getmOpeningTag() + '#';
			Util.replaceStringBuilder(pChunkOfCode, '\0' + leadingText.substring(1), leadingText);
		}
	}
	
}
