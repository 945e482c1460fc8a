package com.mitevik.lui.model.transformations;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lui.hosted.subs.model.InvalidRecursiveReplacementException;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.SysDropInReplacer;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJobPropertiesForDropInValidation;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.sysdropin.SysDropInBaseSimple;
import com.mitevik.lui.servlet.HTMLPageServlet;

import java.util.EnumSet;

import javax.servlet.http.HttpSession;

/**
 * Special treatment for system drop-ins <b>which can be replaced by a single
 * URL link path</b>. The type is defined by {@link SysDropInBaseSimple}.
 */
public class ReplaceSimpleSysDropIns implements CodeTransformationStep {
	
	/**
	 * True for the HTML main body and false for alt text. It picks both the content part and the
	 * HTML flag passed to the replacement.
	 */
	private final boolean mHTML;
	
	/**
	 * Constructor with argument for HTML or Plain Text
	 */
	public ReplaceSimpleSysDropIns(boolean pHTML) {
		mHTML = pHTML;
	}
	
	@Override
	public void execute(CodeTransformationConfiguration pConfiguration, StringBuilder pChunkOfCode, TransformationErrorsContainer pErrorsContainer)
		throws InvalidUsageException, InternalServerException {
		
		ContentViewReplacementConfig lConfig = (ContentViewReplacementConfig)pConfiguration;
		ContentViewReplacementConfig.WorkflowStep lWorkflowStep = lConfig.getmWorkflowStep();
		if (!lConfig.ismUseDropIns()
			|| lWorkflowStep == ContentViewReplacementConfig.WorkflowStep.CONTENT_EDIT_BASED_ON_TEMPLATE
			|| lWorkflowStep == ContentViewReplacementConfig.WorkflowStep.TEMPLATE_DEFINITION) {
			// do nothing when not enabled, when editing content based on a template
			// or when defining a template
			return;
		}
		
		// Get scope and user data - handle invalid use case
		HttpSession lSession = lConfig.getmRequest().getSession();
		// The object under the user session key is used as the cache scope. Without one the call
		// is rejected as invalid usage.
		CacheScope lScope = (CacheScope)lSession.getAttribute(User.SESSION_KEY);
		if (lScope == null) {
			throw new InvalidUsageException();
		}
		// Unified URL data holder from the content form
		MailJobPropertiesForDropInValidation lJobUnifiedDataHolder =
			(MailJobPropertiesForDropInValidation)lSession.getAttribute(
				mHTML || lConfig.ismAltText() ?
				"htmlContentForm" : "plainContentForm");
		// The HTML form is used for HTML or alt text, otherwise the plain form. With no form in
		// the session the step does nothing.
		if (lJobUnifiedDataHolder == null) {
			return;
		}
		
		try {
			// Prepare parameters for validation and replacement
			String lOpeningTag = lConfig.getmOpeningTag();
			String lClosingTag = lConfig.getmClosingTag();
			
			EnumSet lUsedSysDropIns = null;
			if (lConfig.ismUseDropIns()) {
				// A landing-page preview uses the landing page read-only set. Other previews use
				// the job content read-only set, and every other step uses the standard edit set.
				if (lWorkflowStep == ContentViewReplacementConfig.WorkflowStep.CONTENT_PREVIEW) {
					if (lConfig instanceof ContentViewHTMLReplacementConfig &&
						((ContentViewHTMLReplacementConfig)lConfig).getmBinarySource() == HTMLPageServlet.BinarySource.LANDING_PAGE) {
						lUsedSysDropIns = SysDropInBaseSimple.LANDING_PAGE_READONLY_PREVIEW;
					} else {
						lUsedSysDropIns = SysDropInBaseSimple.JOB_CONTENT_READONLY_PREVIEW;
					}
				} else {
					lUsedSysDropIns = SysDropInBaseSimple.STANDARD_JOB_CONTENT_EDIT_PREVIEW;
				}
			}
			
			// Do the replacements
			SysDropInBaseSimple.replaceSimpleSystemDropIns(
				pChunkOfCode, // pChunkOfReplacedCode
				lOpeningTag, // pOpeningTag
				lClosingTag, // pClosingTag
				null, // pEntityIdToDropInPageMap
				lScope, // pScopeAPI
				lJobUnifiedDataHolder, // pURLDataHolder
				lUsedSysDropIns, // pUsedSysDropIns
				"dropIns/dropInReplacement.err.replacement.edit", // pCommonErrorMessage
				mHTML
					? SysDropInReplacer.ContentPart.MAIN_BODY
					: SysDropInReplacer.ContentPart.ALT_TEXT, // pContentPart
				mHTML // pHTML
			);
		} catch (DropInElementCache.DropInReplacementException e) {
			// Replacement errors are recorded for the caller, and the chain carries on.
			pErrorsContainer.setmDropInsError(e);
		} catch (InvalidRecursiveReplacementException e) {
			// A recursive replacement is reported as a server error, not a user error.
			throw new InternalServerException("Unable to determine enabled social media sharing applications for scope", e);
		}
		
	}
	
}
