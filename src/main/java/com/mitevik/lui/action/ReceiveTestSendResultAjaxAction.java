/*
 * Returns the outcome of a test send to an Ajax caller as one XML element, after blocking until
 * the test-sending thread reports that it has finished. It reads the session MailJob's
 * TestSendInfo and polls its thread timestamp every 100 ms until the value is no longer above -1.
 * It then formats the stored error key and merge values through the session's resource bundle and
 * wraps the text in HTML boxes chosen by the success flag. The element carries that flag as an
 * attribute and the HTML as CDATA.
 */
package com.mitevik.lui.action;

import com.mitevik.lib.io.AjaxResult;
import com.mitevik.lib.io.InvalidAjaxRequestException;
import com.mitevik.lib.io.StringAjaxResult;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.TestSendInfo;
import com.mitevik.lui.model.it019.ZErrorInfo;
import com.mitevik.lui.res.LUIResources;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;

public class ReceiveTestSendResultAjaxAction extends LUIAjaxActionBase {

  public static final String RESULT_SUCCESS_ATTRIBUTE = "resultSuccess";

  public static final String RESULT_MESSAGE_TAG = "resultMessage";

  /* (non-Javadoc)
   * @see com.mitevik.lui.action.LUIAjaxActionBase#performAjaxRequest(javax.servlet.http.HttpServletRequest, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletResponse)
   */
  @Override
  protected AjaxResult performAjaxRequest(
    HttpServletRequest request,
    ActionForm form,
    HttpServletResponse response) throws InternalServerException, InvalidAjaxRequestException {

    HttpSession session = request.getSession();

    // Requires a MailJob with its test send info under MailJob.SESSION_KEY in the session.
    TestSendInfo testSendInfo = ((MailJob) session.getAttribute(MailJob.SESSION_KEY)).getmTestSendInfo();

    // wait until the test sending thread has finished; an interrupt yields an empty message
    String errMsg = null;

    // Any timestamp above -1 is treated as the sending thread still running.
    while (testSendInfo.getmTestSendingThreadTimestamp() > -1) {
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        // A non-null empty string skips the formatting below, so the caller gets empty CDATA with
        // the current success flag.
        errMsg = "";
        break;
      }
    }

    if (errMsg == null) {
      LUIResources bundle = LUIMain.getBundle(session);
      ZErrorInfo resultMessage = testSendInfo.getmSendResultMessage();
      errMsg = Util.format(bundle, resultMessage.mErrorKey, (Object[]) resultMessage.mMergeValues);
      // Failures get the extra errorBox class on the outer box.
      String styling = testSendInfo.ismWasSentSuccessfully() ? "<div class='mainBox'>" : "<div class='mainBox errorBox'>";
      // For list items, a success is wrapped in a plain ul. A failure is preceded by a localized
      // heading and wrapped in an error-styled ul.
      if (Util.startsWithIgnoreCase(errMsg, "<li")) {
        errMsg = testSendInfo.ismWasSentSuccessfully()
          ? "<ul>" + errMsg + "</ul>"
          : "<div class=\"error\">" + bundle.getString("testSend/result.msg.errorDuringTestDelivery")+ "</div><ul class=\"error\">" + errMsg + "</ul>";
      } else if (!Util.startsWithIgnoreCase(errMsg, "<div class=\"mainBox\"") && !testSendInfo.ismWasSentSuccessfully()) {
        // A failure that is not already a mainBox div gets bottom padding. A successful message
        // that is not a list passes through unchanged.
        errMsg = "<div style=\"padding-bottom:10px\">" + errMsg + "</div>";
      }

      errMsg = styling + "<h1>" + bundle.getString("testSend/result.title.testSendResult") + "</h1>" + errMsg + "</div>";
    }

    // A successful send yields, for example, <resultMessage
    // resultSuccess="true"><![CDATA[...]]></resultMessage>.
    return new StringAjaxResult(
      "<" + RESULT_MESSAGE_TAG + " " + RESULT_SUCCESS_ATTRIBUTE + "=\"" + testSendInfo.ismWasSentSuccessfully() + "\">" +
        "<![CDATA[" + Util.sanitizeXMLCData(errMsg) + "]]>" +
        "</" + RESULT_MESSAGE_TAG + ">"
    );
  }
}
