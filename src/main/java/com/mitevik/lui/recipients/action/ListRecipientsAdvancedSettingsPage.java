/*
 * Advanced-settings wizard step for list-based recipients. It either opens a duplicate-handling
 * screen or, when the user moves forward, separates duplicates from the final recipients on a
 * background thread. processRequest copies headers, elimination details and recipient sets from
 * the wizard form into a session-scoped DuplicateHandlingForm when the duplicate-definition
 * parameter is present, and otherwise defers to the base class. leaveToRight checks the
 * recipients, then may start a DuplicateRecipientsSplitter thread that writes unique and duplicate
 * sets back into the wizard form. It returns a navigation target carrying the splitter's progress
 * reporter. Form updates on both paths run inside LUIMain.GATEKEEPER.
 */
package com.mitevik.lui.recipients.action;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.CompletionReporter;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.model.it019.CSVFile;
import com.mitevik.lui.recipients.form.CSVListRecipientsForm;
import com.mitevik.lui.recipients.form.DuplicateHandlingForm;
import com.mitevik.lui.recipients.form.ListRecipientsForm;
import com.mitevik.lui.recipients.model.DuplicateRecipientsSplitter;
import com.mitevik.lui.recipients.model.it019.DuplicateEliminationDetails;
import com.mitevik.lui.recipients.model.it019.DuplicateHandlingType;
import com.mitevik.lui.recipients.model.it019.ListHeaders;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public abstract class ListRecipientsAdvancedSettingsPage extends AdvancedSettingsPageBase
{
	/**
	 * Request parameter whose presence alone, with any value, selects the duplicate-elimination
	 * screen in processRequest.
	 */
	public static final String DEFINE_DUPLICATE_ELIMINATION = "defineDuplicateElimination";

	/**
	 * The page is reported as available whatever the form holds.
	 */
	public boolean isAdvancedSettingsPageAvailable( WizardForm inForm )
	{
		return true;
	}

	public ActionForward processRequest( HttpServletRequest inRequest, HttpServletResponse inResponse, WizardForm inForm, ActionMapping inMapping ) throws InternalServerException, InvalidUsageException, ActionUserInputException, ActionException, ZXObjectStoreException
	{	
		if( inRequest.getParameter(DEFINE_DUPLICATE_ELIMINATION) != null )
		{
			// The duplicate form is kept in the session under "duplicateHandlingForm" and reused
			// across requests; it is created and stored only on first use, so later requests see
			// the same instance.
			DuplicateHandlingForm _form = (DuplicateHandlingForm)inRequest.getSession().getAttribute("duplicateHandlingForm");

			if( _form == null )
			{
				_form = new DuplicateHandlingForm();
				inRequest.getSession().setAttribute("duplicateHandlingForm", _form);
			}

			// The gatekeeper is held while recipient sets are copied, and try-with-resources
			// releases it even if a cast or getter throws.
			try(Gatekeeper gk = LUIMain.GATEKEEPER.enter())
			{
				_form.setmListHeaders(((ListRecipientsForm)inForm).getmListHeaders());

				_form.setmDuplicateEliminationDetails(((ListRecipientsForm)inForm).getmDuplicateEliminationDetails());

				// Just-in-time sources have no final or duplicate sets yet, so only their preview
				// recipients are passed as samples; other sources copy final, duplicate and sample
				// sets.
				if( ((ListRecipientsForm)inForm).getSource().isJustInTime() )
				{
					_form.getmRecipients().setmSampleRecipients(((ListRecipientsForm)inForm).getmPreviewRecipients());
				}
				else
				{
					_form.getmRecipients().setmFinalRecipients(((ListRecipientsForm)inForm).getmFinalRecipients());
					_form.getmRecipients().setmDuplicateRecipients(((ListRecipientsForm)inForm).getmDuplicateRecipients());
					_form.getmRecipients().setmSampleRecipients(((ListRecipientsForm)inForm).getmSampleRecipients());
				}
			}

			return inMapping.findForward("eliminateDuplicates");
		}
		else
		{
			return super.processRequest(inRequest, inResponse, inForm, inMapping);
		}
	}

	/**
	 * Moving forward checks that recipients exist, and may hand off to a background duplicate
	 * split before the wizard continues.
	 */
	public WizardNavigationTarget leaveToRight( WizardPage inPage, WizardForm inForm, ActionMapping inMapping, final HttpSession inSession, String inLocalForwardName ) throws ActionUserInputException, InternalServerException, InvalidUsageException, ActionException
	{
		final ListRecipientsForm _form = (ListRecipientsForm)inForm;

		// For non-just-in-time sources, a null final set or a count of zero or less blocks
		// navigation with a user-input error; just-in-time sources skip this check and the split
		// below.
		if( !_form.getSource().isJustInTime() && (_form.getmFinalRecipients() == null || _form.getmFinalRecipientsCount() <= 0) )
		{
			throw new ActionUserInputException(new ActionError("recipients.err.noGoodRecipientsFound"));
		}

		if( !_form.getSource().isJustInTime() )
		{
			PersistentLargeObject _duplicateRecipients = _form.getmDuplicateRecipients();

			final DuplicateEliminationDetails _duplicateEliminationDetails = _form.getmDuplicateEliminationDetails();

			// The split runs when the handling type is anything but NONE, or when a duplicate set
			// exists with at least one nested entry; for example, NONE with a duplicate object of
			// nested size 0 falls through to the base class.
			if( _duplicateEliminationDetails.getmDuplicateHandling() != DuplicateHandlingType.NONE || (_duplicateRecipients != null && _duplicateRecipients.getNestedSize() > 0) )
			{
				DuplicateHandlingForm _duplicateForm = new DuplicateHandlingForm();
				_duplicateForm.getmRecipients().setmFinalRecipients(_form.getmFinalRecipients());
				_duplicateForm.getmRecipients().setmDuplicateRecipients(_duplicateRecipients);
				_duplicateForm.setmDuplicateEliminationDetails(_duplicateEliminationDetails);
				_duplicateForm.setmListHeaders((ListHeaders)_form.getmHeaders());

				// CSV forms pass their file's quoting, separator and guessable flags, so the
				// splitter reads the data the way the file was parsed; other list forms get double
				// quote, comma and quoted.
				if( _form instanceof CSVListRecipientsForm )
				{
					CSVFile _csvFile = ((CSVListRecipientsForm)_form).getmCSVFile();
					_duplicateForm.setmQuoted(_csvFile.ismQuoted());
					_duplicateForm.setmQuote(_csvFile.getmQuote());
					_duplicateForm.setmSeparator(_csvFile.getmSeparator());
					_duplicateForm.setmGuessable(_csvFile.ismGuessable());
				}
				else
				{
					_duplicateForm.setmQuote('"');
					_duplicateForm.setmSeparator(',');
					_duplicateForm.setmQuoted(true);
				}
				// The reporter is taken before the thread starts so it can be returned at once
				// while the split is still running.
				final DuplicateRecipientsSplitter _splitter = new DuplicateRecipientsSplitter(_duplicateForm);
				final CompletionReporter _reporter = _splitter.getProgressReporter();

				// The split runs on a named background thread, so this request returns without
				// waiting for it to finish.
				new Thread("ListRecipientsEliminateDuplicates")
				{
					public void run()
					{
						try(Gatekeeper gk = LUIMain.GATEKEEPER.enter())
						{
							// split must finish before the unique and duplicate sets are read;
							// samples are then rebuilt from the unique set so the preview matches
							// the new final recipients.
							_splitter.split();

							PersistentLargeObject _uniqueRecipients = _splitter.getmUniqueRecipients();
							
							_form.getmRecipients().setmFinalRecipients(_uniqueRecipients);
							_form.getmRecipients().setmDuplicateRecipients(_splitter.getmDuplicateRecipients());
							_form.getmRecipients().createSampleRecipients(_uniqueRecipients);
						}
						catch( ExceptionAwareIterator.IteratorException | IOException | SQLException | InternalServerException | ZXObjectStoreException exc )
						{
							((ProgressReporter)_reporter).setAttribute(ProgressReporter.FAILURE_LOG_MESSAGE, "Unable to eliminate duplicates");
							((ProgressReporter)_reporter).setAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY, exc);
						}
						finally
						{
							((ProgressReporter)_reporter).setExternalComplete();
						}
					}
				}.start();

				// The wizard waits on this reporter, which the thread's finally block marks
				// complete whether the split succeeds or fails with a caught exception.
				return new WizardNavigationTarget(_reporter,this);
			}
		}

		// Just-in-time sources, and lists with no duplicate handling and no duplicates, continue
		// through the base class.
		return super.leaveToRight(inPage, inForm, inMapping, inSession, inLocalForwardName);
	}
}
