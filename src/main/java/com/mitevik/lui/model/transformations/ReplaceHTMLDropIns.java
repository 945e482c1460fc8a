/*
 * Runs the HTML variant of drop-in replacement. It skips content edited from a template, takes the
 * mail job from the config rather than the session, and gives the replacer the config's drop-in
 * binaries. After replacement, the binaries the replacer collected are written back, so the config
 * is both input and output of this step.
 */
package com.mitevik.lui.model.transformations;

import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.DropInReplacer;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Dropin replacement for HTML code
 */
public class ReplaceHTMLDropIns extends ReplaceDropIns {
	
	@Override
	public void execute(
		CodeTransformationConfiguration pConfiguration,
		StringBuilder pChunkOfCode,
		TransformationErrorsContainer pErrorsContainer
		) throws InvalidUsageException {
		
		ContentViewHTMLReplacementConfig lConfig = (ContentViewHTMLReplacementConfig)pConfiguration;
		if (!lConfig.ismUseDropIns()
			|| lConfig.getmWorkflowStep() == ContentViewReplacementConfig.WorkflowStep.CONTENT_EDIT_BASED_ON_TEMPLATE) {
			// do nothing when not enabled or when editing content based on a template
			return;
		}
		
		HttpServletRequest lRequest = lConfig.getmRequest();
		Hashtable lDropInBinaries = lConfig.getmDropInBinaries();
		
		// init dropins
		HttpSession lSession = lRequest.getSession();
		MailJob lJob = null;
		ContentViewReplacementConfig.WorkflowStep lWorkflowStep = lConfig.getmWorkflowStep();
		if (lWorkflowStep != null && lWorkflowStep.mJobRelated) {
			// Job-related steps use the job held in the config; it reaches the replacer only if
			// its recipients are complete.
			lJob = lConfig.mJob;
		}
		DropInReplacer lReplacer = null;
		
		// Masking happens before the replacer is built, so placeholders stay hidden for the whole
		// replacement.
		disableUnreplacedPlaceholders(pErrorsContainer, lConfig, pChunkOfCode);
		
		try {
			lReplacer = new DropInReplacer(
				lConfig.getmOpeningTag(),
				lConfig.getmClosingTag(),
				lDropInBinaries,
				(User)lSession.getAttribute(User.SESSION_KEY),
				(lJob == null || !lJob.getmRecipients().ismComplete()) ? null : lJob,
				true
				);
			lReplacer.doReplace(pChunkOfCode, "dropIns/dropInReplacement.err.replacement.edit");
		} catch (DropInElementCache.DropInReplacementException e) {
			// Failures are recorded, and the binaries are still written back and the placeholders
			// unmasked below.
			pErrorsContainer.setmDropInsError(e);
		}
		
		Hashtable lUpdatedDropInBinaries = lReplacer.getmHTMLBinaries();
		// An empty map is stored as null, so later readers only need to test for null.
		lConfig.setmDropInBinaries(lUpdatedDropInBinaries != null && !lUpdatedDropInBinaries.isEmpty() ? lUpdatedDropInBinaries : null);
		
		enableUnreplacedPlaceholders(pErrorsContainer, lConfig, pChunkOfCode);
	}
	
}
