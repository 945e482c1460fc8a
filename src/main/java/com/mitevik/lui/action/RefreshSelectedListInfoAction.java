/*
 * After a LISTSERV list name is picked on either the recipients form or the target group form,
 * this asks that form to load the list's info. It then reports to the Ajax caller, as booleans,
 * whether the list has mail merge, has topics and is hosted. Lookup exceptions are mapped to
 * message keys through handleError, which sets a system error and clears the selected list name.
 * Bad-command and I/O failures are additionally logged and notified, using the session's MailJob
 * and activity backlog. A list missing at LISTSERV returns only the deleted flag.
 */
package com.mitevik.lui.action;

import com.mitevik.lib.io.AjaxResult;
import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.io.InvalidAjaxRequestException;
import com.mitevik.lib.logging.ActivityBacklog;
import com.mitevik.lib.logging.SessionActivityBacklog;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.ZXListNotFoundAtLISTSERVException;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.ListservListInfo;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.recipients.form.ListservListRecipientsForm;
import com.mitevik.lui.recipients.model.it019.ListservListSettings;
import com.mitevik.lui.targetGroups.form.TargetGroupListservListForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;

public class RefreshSelectedListInfoAction extends LUIAjaxActionBase {

  public static final String SELECTED_LIST_HAS_MAILMERGE = "selectedListHasMailMerge";

  public static final String SELECTED_LIST_HAS_TOPICS = "selectedListHasTopics";
  public static final String SELECTED_LIST_HOSTED = "selectedListHostedByOther";

  public static final String SELECTED_LIST_DELETED_AT_LISTSERV = "selectedListDeletedAtListserv";

  /**
   * @see com.mitevik.lui.action.LUIAjaxActionBase#performAjaxRequest(javax.servlet.http.HttpServletRequest, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletResponse)
   */
  @Override
  protected AjaxResult performAjaxRequest(
    HttpServletRequest request,
    ActionForm form,
    HttpServletResponse response) throws InvalidUsageException, InternalServerException, InvalidAjaxRequestException {

    HttpSession session = request.getSession();
    DataAjaxResult result = new DataAjaxResult();

    ListservListInfo info = null;
    try {
      // Any form that is not a ListservListRecipientsForm is cast to TargetGroupListservListForm,
      // so other form types cause a ClassCastException.
      if (form instanceof ListservListRecipientsForm) {
        ListservListRecipientsForm recipientsForm = (ListservListRecipientsForm) form;
        recipientsForm.doAfterSelectListservListName();
        info = recipientsForm.getmListservListInfo();
      } else {
        TargetGroupListservListForm targetGroupForm = (TargetGroupListservListForm) form;
        targetGroupForm.doAfterSelectListservListName();
        info = targetGroupForm.getmListservListInfo();
      }
    } catch (ListservConnection.BadListservCommandException e) {
      // The full stack trace goes into the notification; the password and no-LISTSERV cases below
      // are only reported through handleError.
      LUIMain.sLogger.logAndNotify(
        (MailJob) session.getAttribute(MailJob.SESSION_KEY),
        "Error trying to get list header from LISTSERV: " + Util.getStackTrace(e),
        (ActivityBacklog) session.getAttribute(SessionActivityBacklog.SESSION_KEY)
      );
      handleError(form, result, "recipients/listservList/source.err.errorGettingHeaderFromLISTSERV");
    } catch (ZXListNotFoundAtLISTSERVException e) {
      // Returns early with only the deleted flag and ok; no capability flags are written and the
      // list name is not cleared.
      result.writeBoolean(SELECTED_LIST_DELETED_AT_LISTSERV, true);
      result.writeOk();
      return result;
    } catch (ListservConnection.NoListservDefinedException e) {
      // The message key comes from the exception itself rather than a fixed key.
      handleError(form, result, e.mReasonKey);
    } catch (ListservConnection.ListservIOException e) {
      LUIMain.sLogger.logAndNotify(
        (MailJob) session.getAttribute(MailJob.SESSION_KEY),
        "Error trying to get list header from LISTSERV: " + Util.getStackTrace(e),
        (ActivityBacklog) session.getAttribute(SessionActivityBacklog.SESSION_KEY)
      );
      handleError(form, result, "app.err.unableToTalkToLISTSERV");
    } catch (ListservConnection.MissingListservPasswordException e) {
      handleError(form, result, "recipients/listservList/source.err.noPasswordForAddressWhenGettingHeaderFromLISTSERV");
    } catch (ListservConnection.BadListservPasswordException e) {
      handleError(form, result, "recipients/listservList/source.err.incorrectPasswordWhenGettingHeaderFromLISTSERV");
    }

    // info is still null after any handled exception, because the getter is reached only when
    // doAfterSelectListservListName returns normally, so the capability flags are left out.
    if (info != null) {
      result.writeBoolean(SELECTED_LIST_HAS_MAILMERGE, info.ismMailMerge());
      result.writeBoolean(SELECTED_LIST_HAS_TOPICS, info.getmTopics() != null);
      result.writeBoolean(SELECTED_LIST_HOSTED, info.isHosted());
    }

    // Ok is written on the error paths too, after setSystemError.
    result.writeOk();
    return result;
  }

  /**
   * Records the key as a system error and resets the form's selected list name to an empty string.
   * It uses the same form-type cast rule as performAjaxRequest.
   */
  private void handleError(ActionForm form, DataAjaxResult result, String key) {
    result.setSystemError(key);
    ListservListSettings listSettings;
    if (form instanceof ListservListRecipientsForm) {
      listSettings = ((ListservListRecipientsForm) form).getmListservList();
    } else {
      listSettings = ((TargetGroupListservListForm) form).getmListservList();
    }
    listSettings.setmListservListName("");
  }
}
