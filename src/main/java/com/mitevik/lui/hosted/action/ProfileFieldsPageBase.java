/*
 * Drives the wizard page where the user columns of a hosted object are edited, working on a
 * HostedObjectBaseForm that keeps pending column edits in an edit buffer. processRequest first
 * saves the main scroll position in the session. It then acts on whichever command parameter is
 * present in the request: reset discards the buffer and remove deletes a column. Every other
 * command first applies the buffer before it selects, adds, reorders or moves columns out. The
 * wizard hooks apply the buffer when the wizard bar is refreshed and discard it when the display
 * is refreshed. They also validate and tidy the columns before the wizard moves to the right.
 */
package com.mitevik.lui.hosted.action;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.form.HostedObjectBaseForm;
import com.mitevik.lui.model.it019.User;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public abstract class ProfileFieldsPageBase
extends com.mitevik.lui.action.WizardPage
{
    /**
     * Serves as the page name passed to WizardPage and as the forward returned after a handled
     * command.
     */
    public static final String LOCAL_FORWARD_NAME = "profileFields";
    //
    public static final String REMOVE = "remove";
    public static final String COLUMN = "column";
    public static final String SELECT = "select";
    //
    public static final String
      RESET = "reset",
      ADD = "add",
      UP = "up",
      DOWN = "down",
      MOVE_OUT = "moveOut",
      UNDO_MOVE_OUT = "undoMoveOut";
    //
    public static final String MAIN_DIV_SCROLL_TOP = "mainDivScrollTop";

    //----------------
    //   Ctor
    //----------------

    protected ProfileFieldsPageBase()
    {
        super(LOCAL_FORWARD_NAME);
    }

    //-------------------------------
    //   WizardPage overrides
    //-------------------------------

    public ActionForward processRequest(
      HttpServletRequest aRequest,
      HttpServletResponse aResponse,
      WizardForm aForm,
      ActionMapping aMapping
      )
    throws ActionUserInputException, InvalidUsageException, InternalServerException
    {
      HttpSession session = aRequest.getSession();
      User sessUser = (User)session.getAttribute(User.SESSION_KEY);
      HostedObjectBaseForm hostedForm = (HostedObjectBaseForm)aForm;

      String mainDivScrollTop = aRequest.getParameter(MAIN_DIV_SCROLL_TOP);
      // getSimpleName() is taken from this base class, so every subclass writes the same key,
      // "ProfileFieldsPageBasemainDivScrollTop". A missing parameter stores null.
      session.setAttribute(ProfileFieldsPageBase.class.getSimpleName() + MAIN_DIV_SCROLL_TOP, mainDivScrollTop);

      // Reset and remove skip applyUserColumnEditBuffer, so reset throws away the pending edits
      // rather than saving them.
      if (aRequest.getParameter(RESET) != null)
      {
        hostedForm.resetUserColumnEditBuffer();
      }
      else
      if (aRequest.getParameter(REMOVE) != null)
      {
        // A missing or non-numeric column parameter makes parseInt throw NumberFormatException.
        hostedForm.removeUserColumn(
          Integer.parseInt(aRequest.getParameter(COLUMN)),
          sessUser
          );
      }
      //=========[else]--->
      else
      {
        // Pending edits are saved before the command runs, so selecting, adding, reordering or
        // moving a column does not lose what the user typed into the current column.
        hostedForm.applyUserColumnEditBuffer();

        if (aRequest.getParameter(SELECT) != null)
        {
          hostedForm.selectUserColumnForEdit(
            Integer.parseInt(aRequest.getParameter(COLUMN))
            );

          // Empty columns are dropped once the selection has moved off them.
          hostedForm.removeEmptyUserColumns();
        }
        else
        if (aRequest.getParameter(ADD) != null)
        {
          hostedForm.addUserColumn();
        }
        else
        if (aRequest.getParameter(UP) != null)
        {
          // The flag gives the direction: false moves the current column up and true moves it
          // down.
          hostedForm.currentUserColumnUpOrDown(false);
        }
        else
        if (aRequest.getParameter(DOWN) != null)
        {
          hostedForm.currentUserColumnUpOrDown(true);
        }
        else
        if (aRequest.getParameter(MOVE_OUT) != null)
        {
          try
          {
            hostedForm.moveCurrentUserColumn(sessUser);
          }
          catch (com.mitevik.lui.hosted.form.HostedObjectBaseForm.ColumnNotAvailableForMoveOutException exc)
          {
            // The column name is HTML-encoded because it is inserted into the message text shown
            // on the page.
            ActionErrors errors = new ActionErrors();
            errors.add(
              "errors",
              new ActionError("hosted.err.columnUnavailableForMoveOut",
                Util.encodeHTMLString(exc.mColumnName))
              );
            throw new ActionUserInputException("hosted.err", errors);
          }
        }
        else
        if (aRequest.getParameter(UNDO_MOVE_OUT) != null)
        {
          hostedForm.undoMoveUserColumn(Integer.parseInt(aRequest.getParameter(COLUMN)));
        }
        //----------------
        else // unknown command -- redisplay
        {
          // With no recognized command the buffer is still applied above and empty columns are
          // pruned. Null is returned instead of the page forward.
          hostedForm.removeEmptyUserColumns();

          return null;
        }
      }

      return aMapping.findForward(LOCAL_FORWARD_NAME);
    }

    //-------------------------------
    //   WizardPage overrides
    //-------------------------------

    /**
     * Applies the pending column edits and, when editing is restricted,
     * carries the column changes over to the default values.
     */
    public void prepareForWizardBarStateRefresh(WizardForm aWizardForm)
    {
      HostedObjectBaseForm hostedForm = (HostedObjectBaseForm)aWizardForm;

      // Edits are applied before any restricted-mode copy, so the default values see the latest
      // column state.
      hostedForm.applyUserColumnEditBuffer();
      if (hostedForm.isEditRestricted())
      {
        // carry the column changes over to the default values
        hostedForm.applyColumnChangesToDefaultValues();
      }
    }

    /**
     * Discards the pending column edits before refreshing the display.
     */
    public void refreshDisplay(WizardForm aWizardForm)
    throws InternalServerException
    {
      // The buffer is discarded before super.refreshDisplay runs, so the redisplay shows the
      // stored columns and not half-finished edits.
      HostedObjectBaseForm hostedForm = (HostedObjectBaseForm)aWizardForm;
      //
      hostedForm.resetUserColumnEditBuffer();
      //
      super.refreshDisplay(aWizardForm);
    }

    /**
     * Returns <code>true</code> for this page itself; for any other page,
     * the fields must be complete and that page must be enabled.
     */
    public boolean checkIfPageIsComplete(
      HttpSession aSession,
      WizardForm aWizardForm,
      WizardPage foreignPage
      )
    throws InternalServerException
    {
      // The page itself always counts as complete. This lets the user reach it while the fields
      // are still incomplete.
      return (foreignPage == this)
        ||
        ( ((HostedObjectBaseForm)aWizardForm).areFieldsComplete() &&
          checkIfPageIsEnabled(aSession, aWizardForm, foreignPage)
          );
    }

    /**
     * Validates the fields, removes empty columns and invalid selection list
     * subset dependencies and, when editing is restricted, applies the column
     * changes before leaving the page.
     */
    public com.mitevik.lui.action.WizardNavigationTarget leaveToRight(
      WizardPage aTarget,
      WizardForm aWizardForm,
      ActionMapping mapping,
      HttpSession aSession,
      String gateCode
      )
    throws ActionException, ActionUserInputException, InternalServerException, InvalidUsageException
    {
      //- Access inner form
      HostedObjectBaseForm hostedForm = (HostedObjectBaseForm)aWizardForm;

      //---
      ActionErrors errors = new ActionErrors();
      // validateFields adds its problems to errors. Any problem at all stops the page from being
      // left, and nothing is removed or applied.
      hostedForm.validateFields(errors);

      if (!errors.empty())
      {
  			throw new ActionUserInputException("hosted.err", errors);
      }

      //=========[else]--->

      hostedForm.removeEmptyUserColumns();
      // Cleanup runs only after validation passes, so a rejected attempt leaves the columns and
      // dependencies unchanged.
      hostedForm.removeInvalidSelectionListSubsetDependencies();

      // In restricted mode the default values are updated first. Then the column names are renamed
      // using the column mapping and the original columns.
      if (hostedForm.isEditRestricted())
      {
        // add the column changes to default values
        hostedForm.applyColumnChangesToDefaultValues();
        // apply the column name changes
        hostedForm.
          getmUserColumns().
          applyColumnNameChanges(
            hostedForm.getUserColumnsMapping(),
            hostedForm.getOriginalUserColumns()
            );
      }

      //=========
			return super.leaveToRight(aTarget, aWizardForm, mapping, aSession, gateCode);
    }

}
