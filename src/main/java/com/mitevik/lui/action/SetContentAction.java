package com.mitevik.lui.action;

import com.mitevik.lib.io.AjaxActionBase;
import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.ContentBaseForm;
import com.mitevik.lui.form.HTMLContentForm;
import com.mitevik.lui.form.PlainContentForm;
import com.mitevik.lui.model.ApplicationPageHistory;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.it019.Content;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.MailJobComponent;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.TestSendInfo;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.it019.WorkflowStepType;
import com.mitevik.lui.model.pdf.PDFUtil;
import com.mitevik.lui.model.v06.LandingPages;
import com.mitevik.lui.recipients.model.it019.Recipients;
import com.mitevik.lui.servlet.LandingPageServlet;
import com.mitevik.lui.templates.model.it028.TemplateContentType;
import com.mitevik.lui.templates.model.it028.TemplateSelectionDetails;
import com.mitevik.lui.templates.model.it028.TemplateSource;

import java.io.IOException;
import java.lang.reflect.Field;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Base action for the content editor. It checks request tokens in a fixed order, and the first
 * token present decides the result. Tokens for one content type and the final submit go to the
 * subclass.
 */
public abstract class SetContentAction extends ExceptionAwareAction {

	public static final String OK_BUTTON = "OK";
	
    // allowed tokens in request parameters
    public static final String TEMPLATE_GALLERY = "openTemplateGallery";
    public static final String SHOW_LANDING_PAGES = "showLanding";
    public static final String SET_LANDING_PAGE = "setLanding";
    public static final String DELETE_LANDING_PAGE = "deleteLanding";
    public static final String NEW_LANDING_PAGE_FORMAT = "newLandingFormat";
    public static final String COPY_SOURCE_JOB_ID = "copySourceJobID";
    public static final String WIDGET_CONDITION_PREVIEW = "widgetConditionPreview";

	public static final String APPLY_EDIT_RESULT = "apply";
    public static final String AUTO_SAVE = "autoSave";
    public static final String SUBMIT_TO_FORM = "submitToForm";
    public static final String RESTORE_AUTO_SAVE = "restoreAutoSave";

    public static final String AUTO_SAVE_ERRORS = "autoSaveErrors";
    
    public static final String SHOW_PREVIEW = "showPreview";

    /**
     * Called by struts framework.
     * If the request was not cancelled, the incoming form is cast to ContentBaseForm,
     * the job is taken from the session and the action depends on the user interaction.
     */
    @Override
    public ActionForward performAction(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws IOException,
            ServletException, ActionException, ActionUserInputException, InternalServerException, InvalidUsageException, ZXObjectStoreException {

        HttpSession session = request.getSession();
        ContentBaseForm contentForm = (ContentBaseForm) form;
        MailJob job = (MailJob) LUIMain.getFromSessionSafely(session, MailJob.SESSION_KEY);
        ActionForward returnForward = ApplicationPageHistory.getReturnForwardForJobEditAction(request);

        // Cancel is handled before the null check and without taking any job lock. The edit lock
        // is released only if this session holds it.
        if (isCancelled(request)) {
        
            // in case of cancel (return to history page) release lock on Content
        	Content content = job.getmContent();
        	if (content.getEditLockHolderSession() == session) {
        		content.setEditLockHolderSession(null);
        	}		
			if (contentForm.isLandingPageEditOfDeliveredJob()) {
				// The "true" flag makes this a redirect back to the landing-page view of the
				// delivered job, in place of the history page.
				returnForward = new ActionForward("/selectDetail.do?detail=viewContent&selectlp", true);
			}
		    
            return returnForward;
        }
        
        if (form == null) {
            throw new InvalidUsageException();
        }

        // determine any placeholders which are used when coming from a template (do this here before potentially settings page to edit mode)
        TemplateSelectionDetails templateDetails = contentForm.getmSelectedTemplate();
        // Placeholders are determined before any branch below puts the page into edit mode. Alt
        // text counts as plain content here.
        if (templateDetails != null) {
        	TemplateSource source = templateDetails.getmTemplateSource();
        	source.determineUsedPlaceholders(contentForm.getmDropInOpeningTag(), contentForm.getmDropInClosingTag(),
        		templateDetails.getmTemplateContentType() == TemplateContentType.HTML,
        		templateDetails.getmTemplateContentType() == TemplateContentType.PLAIN || templateDetails.ismHasAltText());
        }
        
        
        // otherwise lock the job
        User user = (User)LUIMain.getFromSessionSafely(session, User.SESSION_KEY);

        // Order is gatekeeper, then the per-user multi-job lock, then the job write lock; they are
        // released in reverse. Every branch below runs while all three are held.
        try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter();
             Sync.Lock lock = Sync.getLock(JobCache.MULTI_JOB_LOCK, user);
             @SuppressWarnings("unused")
			 Sync.Lock writeLock = Sync.getWriteLock(job)) {

			// Landing-page edits of a delivered job need state HANDLED_OK. All other edits need
			// the job at the CONTENT workflow step.
			if (contentForm.isLandingPageEditOfDeliveredJob()) {
				LUIMain.verifyJobState(job, StateType.HANDLED_OK);
			}
			else {
				LUIMain.verifyNewJobState(job, WorkflowStepType.CONTENT);
			}
            LUIMain.verifyUserJobRight(user, job, UserRightType.CONTENT);

            // The edit result is applied first, so every token below works on the values just
            // posted.
            if (request.getParameter(APPLY_EDIT_RESULT) != null) {
                contentForm.applyEditResult(request, response);
            }
            
         	if (request.getParameter(AUTO_SAVE) != null) { // -- auto-save
                // send AJAX result only
            	DataAjaxResult result = new DataAjaxResult();
            	
            	// An error left by the previous auto-save is reported once and removed, and
            	// nothing is saved on that call. The next auto-save stores data again.
            	String autoSaveError = (String) session.getAttribute(AUTO_SAVE_ERRORS);
            	//ask for auto_save error from previous auto save submission 
            	if (autoSaveError != null) {
            		session.removeAttribute(AUTO_SAVE_ERRORS);
            		result.writeUserError(SetContentAction.AUTO_SAVE_ERRORS, autoSaveError);
            	}
            	else { //if no error exists save data, result in no error and write "OK"
            		job.getmContent().autoSave(contentForm, user);
            		result.writeOk();
            	}
            	AjaxActionBase.writeResultToResponse(response, result);
                
                // Returning null tells Struts that the response has already been written.
                return null;
                
            }

            if (request.getParameter(SUBMIT_TO_FORM) != null) { // -- submit to form
                AjaxActionBase.writeOKResultToResponse(response);

                return null;
                
            }
            
         	if (request.getParameter(RESTORE_AUTO_SAVE) != null) { // -- restore auto-saved data
                return job.getmContent().restoreAutoSave(mapping, session, user, request, response);
            }

            if (request.getParameter(TEMPLATE_GALLERY) != null) {
            	if (request.getParameter(APPLY_EDIT_RESULT) != null) {
            		// auto save data to system
            		job.getmContent().autoSave(contentForm, user);
            	}

                return mapping.findForward("templateGallery");
            }

            if (request.getParameter(SHOW_PREVIEW) != null) {
            	// Any value other than "true" (ignoring case) hides the preview.
            	if (Boolean.parseBoolean(request.getParameter(SHOW_PREVIEW))) { //start or refresh preview
            		if (request.getParameter(APPLY_EDIT_RESULT) != null) {
            			// auto save data to system
            			job.getmContent().autoSave(contentForm, user);
            		}
            		// we show preview after edit-mode POST -> show to front-end by setting a flag in arrival to edit.jsp;
            		// the buffered views are dropped, so the preview shows the code just posted (as the template editor does)
            		contentForm.setmShowPreviewPane(true);
            		contentForm.clearContentViewBuffers();
            	}
            	else { // hide preview
            		contentForm.setmShowPreviewPane(false);
            		if (contentForm instanceof HTMLContentForm) {
            			ContentBaseForm.EditorTab currentEditorTab = contentForm.getCurrentEditorTab();
                		// Hiding the preview on an HTML form switches back to the HTML tab, unless
                		// the HTML or landing-pages tab is already active.
                		if (currentEditorTab != ContentBaseForm.EditorTab.HTML && currentEditorTab != ContentBaseForm.EditorTab.LANDING_PAGES) {
                			contentForm.prepareForEdit(ContentBaseForm.EditorTab.HTML);
                		}
            		}
                }
            	
                AjaxActionBase.writeOKResultToResponse(response);
                return null;
            }

            if (request.getParameter(SHOW_LANDING_PAGES) != null) {
                if (request.getParameter(APPLY_EDIT_RESULT) != null) {
        			// auto save data to system
        			job.getmContent().autoSave(contentForm, user);
        		}
            	// preview may not be opened, if landing pages exist: open it!
                contentForm.setmShowPreviewPane(true);
            	
                contentForm.prepareForEdit(ContentBaseForm.EditorTab.LANDING_PAGES);
                return mapping.findForward("editContent");
            }

            if (request.getParameter(SET_LANDING_PAGE) != null) {
                if (request.getParameter(APPLY_EDIT_RESULT) != null) {
        			// auto save data to system
        			job.getmContent().autoSave(contentForm, user);
        		}
                // A numeric value selects an existing page by its ID. Any other value adds a new
                // page, which needs a store and a workflow reset.
                try {
                // switch to new page
                contentForm.getmLandingPages().setCurrentPageID(Integer.parseInt(request.getParameter(SET_LANDING_PAGE)));
                }
                catch (NumberFormatException e) {
                	// add new Landing Page
                	contentForm.getmLandingPages().addPage(LUIMain.getBundle(session));
                	contentForm.setChangeEffect(ContentBaseForm.ChangeEffect.REQUIRE_STORE_AND_WORKFLOW_RESET);
                }
                
                contentForm.prepareForEdit(ContentBaseForm.EditorTab.LANDING_PAGES);
                return mapping.findForward("editContent");
            }

            if (request.getParameter(DELETE_LANDING_PAGE) != null) {
                if (request.getParameter(APPLY_EDIT_RESULT) != null) {
              	  // auto save data to system
              	  job.getmContent().autoSave(contentForm, user);
                }
                // delete current page and go to next
                contentForm.getmLandingPages().deletePage(LUIMain.getBundle(session));
				contentForm.setChangeEffect(ContentBaseForm.ChangeEffect.REQUIRE_STORE_AND_WORKFLOW_RESET);
                contentForm.prepareForEdit(ContentBaseForm.EditorTab.LANDING_PAGES);
                return mapping.findForward("editContent");
            }

            if (request.getParameter(NEW_LANDING_PAGE_FORMAT) != null) {
                if (request.getParameter(APPLY_EDIT_RESULT) != null) {
        			// auto save data to system
        			job.getmContent().autoSave(contentForm, user);
        		}
                LandingPages pages = contentForm.getmLandingPages();
                // Switching format throws away the page's HTML. A PDF page gets a skeleton whose
                // @page size is the session's default paper size, and an HTML page gets an empty
                // string.
                pages.setPagePdfFormat(!pages.isPagePdfFormat()); // invert pdfFormat
				// set HTML to empty: 
                // pdf paper size setting: use default
                // html format setting: empty
                pages.setmHTMLCode((pages.isPagePdfFormat() ? "<html>\n\t<head>\n\t\t<style>\n\t\t@page {\n\t\t\tsize: {0};\n\t\t\tmargin: 50px;\n\t\t}\n\t\tbody {\n\t\t\tmargin: 0;\n\t\t}\n\t\t</style>\n\t</head>\n\t<body>\n\t</body>\n</html>\n".replace("{0}", PDFUtil.getDefaultPaperSize(session).mPDFName): ""));
				// The changed page format needs a store and a workflow reset.
				contentForm.setChangeEffect(ContentBaseForm.ChangeEffect.REQUIRE_STORE_AND_WORKFLOW_RESET);
                contentForm.prepareForEdit(ContentBaseForm.EditorTab.LANDING_PAGES);
                return mapping.findForward("editContent");
            }

        	// copy source job
            String contentSourceJobID = request.getParameter(COPY_SOURCE_JOB_ID);
            // Copies the content of another job, given by ID, into this job's form.
            if (contentSourceJobID != null) { // -- copy source
                MailJob sourceJob = LUIMain.getJobCache().getJob(contentSourceJobID);

	            // The source job is read-locked for the whole copy. Whether it exists, is deleted
	            // or is visible is checked inside the lock.
	            try (Sync.Lock lock2 = Sync.getReadLock(sourceJob)) {
        			ActionErrors messages = new ActionErrors();
        			if (sourceJob == null || sourceJob.getmState() == StateType.DELETED) {
        				messages.add("errors", new ActionError("content/editContent.err.sourceJobDeleted"));
        				throw new ActionUserInputException("content/editContent.err", messages);
        			}
        			if (!user.isJobVisible(contentSourceJobID)) {
        				messages.add("errors", new ActionError("app.err.insufficientRights"));
        				throw new ActionUserInputException("content/editContent.err", messages);
        			}
        			if (sourceJob.isContentHTML()) {
        				// The form and its session attributes are switched to HTML, so later
        				// requests find "htmlContentForm" and not the plain form.
        				if (!(contentForm instanceof HTMLContentForm)) { // in some cases incoming form is not HTML form even though selected type from user is HTML form 
        					contentForm = new HTMLContentForm(job, request, response);
                        	session.removeAttribute("plainContentForm");
                        	session.setAttribute("htmlContentForm", contentForm);
          		        }
        				sourceJob.getmContent().modelToBean(contentForm);
        				TemplateSelectionDetails details = contentForm.getmSelectedTemplate();
        				// For content taken from a template, the editor text comes from the
        				// template's HTML and plain sources.
        				if (details != null) {
        					TemplateSource source = details.getmTemplateSource();
                			((HTMLContentForm)contentForm).setmHTMLSource(source.getmHTMLSource());
                			((HTMLContentForm)contentForm).setmAltText(source.getmPlainText());        			
                		}
        				contentForm.prepareForEdit(ContentBaseForm.EditorTab.HTML);
        			} else { // plain
        				if (!(contentForm instanceof PlainContentForm)) { // incoming form may be the HTML form although the source content is plain
        					contentForm = new PlainContentForm(job, request, response);
        					session.removeAttribute("htmlContentForm");
        					session.setAttribute("plainContentForm", contentForm);
        				}
            			sourceJob.getmContent().modelToBean(contentForm);
        				TemplateSelectionDetails details = contentForm.getmSelectedTemplate();
        				if (details != null) {
        					((PlainContentForm) contentForm).setmText(details.getmTemplateSource().getmPlainText());
        				}
        				contentForm.prepareForEdit(ContentBaseForm.EditorTab.PLAIN);
            		}
        			// The copied model carried the source job, so the form is pointed back at the
        			// target job. The copy counts as a change needing a store and a workflow
        			// reset.
        			contentForm.setmJob(job);
        			contentForm.setChangeEffect(ContentBaseForm.ChangeEffect.REQUIRE_STORE_AND_WORKFLOW_RESET);
					
				}
                return mapping.findForward("editContent");
            }


            if (request.getParameter(WIDGET_CONDITION_PREVIEW) != null) {
            	if (request.getParameter(APPLY_EDIT_RESULT) != null) {
            		// auto save data to system
            		job.getmContent().autoSave(contentForm, user);
            	}
                return mapping.findForward("widgetConditionPreview");
            }

        	// ----------------------------------------   content-type-specific tokens below   ----------------------------------------
            else return handleSpecificContentType(mapping, contentForm, request, response, job, user);
        }
    }

	/**
	 * Called only when none of the shared tokens matched. Implementations end with handleSubmit
	 * when no type-specific token is present.
	 */
	protected abstract ActionForward handleSpecificContentType(ActionMapping mapping,
		ContentBaseForm form, HttpServletRequest request, HttpServletResponse response, MailJob job, User user)
		throws ActionUserInputException, InternalServerException, InvalidUsageException, ZXObjectStoreException;

	/**
	 * Writes the posted form into the job's content and returns the forward for the page to go
	 * back to. A null job is rejected with InvalidUsageException.
	 */
	protected ActionForward handleSubmit(MailJob job, ActionForm form, HttpServletRequest request)
		throws ActionUserInputException, InternalServerException, InvalidUsageException {
		// bean to model only if the form was posted and tokens was not one of above
        try {
            if (job == null) {
                throw new InvalidUsageException(); // error
            }
            HttpSession session = request.getSession();
            try (@SuppressWarnings("unused")
			Sync.Lock writeLock = Sync.getWriteLock(job)) {
            	ContentBaseForm contentForm = (ContentBaseForm) form;
    			if (!contentForm.isLandingPageEditOfDeliveredJob()) {
                	// remove any dropins that are not present in content from form
                	((ContentBaseForm) form).cleanupUnusedPlaceholderValues();
                	Content content = job.getmContent();
    				// The subject is kept before beanToModel so a change can be detected
    				// afterwards.
    				String content_subject = content.getmSubject(); // save content subject before changing to compare changes
                    content.beanToModel(form, session, true); // submitted content form -> store editing result to job's content

                    Content updatedContent = job.getmContent();
                    // schedule info is only reset when the recipients have no on-demand delivery settings
                    boolean isUploaded = job.getmRecipients().getmOnDemandDeliverySettings() == null;
                    if (isUploaded) {
	                	// Local-time delivery stays allowed only for just-in-time Recipients
	                	// sources whose content has no user drop-ins.
	                	job.getmScheduleInfo().resetAfterRecipientOrContentChange(
	                			false,
	                			!(job.getmRecipients() instanceof Recipients) || !((Recipients)job.getmRecipients()).getmSource().isJustInTime(), // do not allow local time delivery for non-profile lists
	                			!updatedContent.isUserDropInsPresent(true), // do not allow local time delivery because content contains dropins
	                			(User) session.getAttribute(User.SESSION_KEY));
                    }

    				String newContentSubject = updatedContent.getmSubject();
    				if (!content_subject.equals(newContentSubject)) {
    					//update subject from Test Send info 
						TestSendInfo testSendInfo = job.getmTestSendInfo();
						try (Sync.Lock subjectLock = Sync.getWriteLock(testSendInfo)) {

							// The subject and modification timestamp are private fields, written
							// by reflection. Renaming mSubject in TestSendInfo or
							// mModificationTimestamp in MailJobComponent fails only at runtime, as
							// an InternalServerException.
							Field subjectField = TestSendInfo.class.getDeclaredField("mSubject");
							subjectField.setAccessible(true);
							subjectField.set(testSendInfo, newContentSubject);

							Field modifiedField = MailJobComponent.class.getDeclaredField("mModificationTimestamp");
							modifiedField.setAccessible(true);
							modifiedField.set(testSendInfo, System.currentTimeMillis());

							// do not rely on the modified field being changed to set as modified
							testSendInfo.setModified();
							testSendInfo.storeWithLogging((User) session.getAttribute(User.SESSION_KEY));
        					
						} catch (NoSuchFieldException | IllegalAccessException | ZXObjectStoreException e) {
			                throw new InternalServerException("Error when trying to set test send info subject (after setting subject from content)", e);
						}
					}
                    
                    // return to workflow page (or to history back page after regular edit of job)
                } else { // store edited landing page of a delivered job
					try {
						job.getmContent().saveEditedLandingPageOfDeliveredJob(contentForm.getmLandingPages(), (User)session.getAttribute(User.SESSION_KEY));
						// Tracked links of the current page are registered only after the page is
						// saved.
						LandingPageServlet.addAllTrackedLinksOnLandingPageToJobAfterPageEdit(contentForm.getmLandingPages().getCurrentPageID(), job);
					} catch (ZXObjectStoreException e) {
		                throw new InternalServerException("Error when trying to save edited landing page of delivered job", e);
					}
					// return to landing page display page
                    return new ActionForward("/selectDetail.do?detail=viewContent&selectlp",true);
                }
            }

            return ApplicationPageHistory.getReturnForwardForJobEditAction(request);
        
        } catch (Content.ContentLockedException e) {
            // Lock conflicts and outside changes are shown to the user as input errors with their
            // own message key.
            throw new ActionUserInputException("content.err", new ActionError(e.getMessageKey()));
        } catch (ActionFormModelBase.ModelExternallyModifiedException e) {
        	throw new ActionUserInputException("content.err", new ActionError(e.getMessageKey()));
        }
    }
    
    // static method, to get the content form, this method checks the plain or html content form from the session.
    @Nullable
	public static ContentBaseForm getContentForm(HttpSession session) {
		// The plain form is checked first, so it wins if both are in the session. Returns null
		// when neither is there.
		ContentBaseForm contentForm = (ContentBaseForm) session.getAttribute("plainContentForm");
		if (contentForm == null) {
			contentForm = (ContentBaseForm) session.getAttribute("htmlContentForm");
		}
		return contentForm;
    }
}
