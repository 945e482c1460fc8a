/*
 * Answers an Ajax request with a rendered fragment of list import settings. When the request
 * carries the changing-importer-selection parameter, it first rebuilds the form's reusable list
 * importer settings from the selected importer, inside a gatekeeper scope. It then renders a JSP
 * fragment into a data result marked ok.
 */
package com.mitevik.lui.action;

import com.mitevik.lib.io.AjaxResult;
import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.IconTag;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.it030.ReusableListImporterSettings;
import com.mitevik.lui.model.ExternalDataAccessException;
import com.mitevik.lui.recipients.form.SimpleHostedRecipientsForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;

public class RefreshListImportSettingsInfoAction extends LUIAjaxActionBase {

  /**
   * Key under which the rendered JSP output is written into the result.
   */
  public static final String LIST_IMPORT_SETTINGS_INFO = "listImportSettingsInfo";

  /** whether importer has been changed */
  public static final String CHANGING_IMPORTER_SELECTION = "changingImporterSelection";

  /**
   * @see com.mitevik.lui.action.LUIAjaxActionBase#performAjaxRequest(javax.servlet.http.HttpServletRequest, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletResponse)
   */
  @Override
  protected AjaxResult performAjaxRequest(
    HttpServletRequest request,
    ActionForm form,
    HttpServletResponse response) throws InvalidUsageException, InternalServerException {

    // Only the parameter's presence counts, so even an empty value triggers the rebuild; when it
    // is absent, the form's current settings are kept.
    if (request.getParameter(CHANGING_IMPORTER_SELECTION) != null) {
      // Assumes this action is mapped to this form type; any other form fails the cast.
      SimpleHostedRecipientsForm recipientsForm = (SimpleHostedRecipientsForm) form;
      // If construction throws ExternalDataAccessException, the setter never runs and the request
      // fails with an InternalServerException.
      try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter()) {
        // The try-with-resources closes the gatekeeper whether or not construction succeeds.
        recipientsForm.setReusableListImporterSettings(new ReusableListImporterSettings(recipientsForm.getSelectedListImporter()));
      } catch (ExternalDataAccessException e) {
        throw new InternalServerException(e);
      }
    }

    // Rendering comes after any settings rebuild.
    DataAjaxResult result = new DataAjaxResult();
    result.writeCData(
      LIST_IMPORT_SETTINGS_INFO,
      NetUtil.getResultFromJSP("/JSP/recipients/simpleHosted/listImportSettingsDetails.jsp", null, request, LUIMain.getContext(), IconTag.SVGWriter.SPRITE)
    );
    // Reached only when nothing above threw.
    result.writeOk();
    return result;
  }
}
