/*
 * Wizard step where the query source of a database-list target group is entered: JDBC with an SQL
 * statement, or LDAP with a base entry and patterns. Requests can switch the database connection.
 * When the form has changed, populating reparses placeholders from a changed query into
 * parameters, or resets state after LDAP changes. Leaving the page checks that placeholder tags,
 * the query and, for LDAP, the base entry are not empty, and reports every gap at once.
 */
package com.mitevik.lui.targetGroups.action.DBList;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.DatabaseSource;
import com.mitevik.lui.model.it019.DatabaseSourceJDBC;
import com.mitevik.lui.model.it019.DatabaseSourceLDAP;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.it019.DuplicateHandlingType;
import com.mitevik.lui.targetGroups.action.SourcePageBase;
import com.mitevik.lui.targetGroups.form.TargetGroupDBListForm;
import com.mitevik.lui.targetGroups.model.it019.ExpressionParameterList;
import com.mitevik.lui.targetGroups.model.it019.ParameterList;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SourcePage extends SourcePageBase {

  /**
   * Request parameter whose value is passed on as the newly selected database connection.
   */
  public static final String SELECT_DATABASE_CONNECTION = "selectDatabaseConnection";
  
  public ActionForward processRequest(HttpServletRequest request, HttpServletResponse response, WizardForm form, ActionMapping mapping) throws ActionUserInputException, InternalServerException, InvalidUsageException, ActionException, ZXObjectStoreException {        
    String selectDatabaseConnection = request.getParameter(SELECT_DATABASE_CONNECTION);
    if(selectDatabaseConnection != null) {
      ((TargetGroupDBListForm)form).applyDatabaseConnectionSeqNoChange((CacheScope)LUIMain.getFromSessionSafely(request.getSession(), User.SESSION_KEY), selectDatabaseConnection);
      // After a connection change the source page is shown again, skipping the base page's
      // handling.
      return mapping.findForward("source");
    }
    
    return super.processRequest(request, response, form, mapping);
  }
  
  public void populateForm(HttpServletRequest request, WizardForm form, ActionMapping mapping) throws ActionUserInputException, InternalServerException {
    TargetGroupDBListForm list = (TargetGroupDBListForm)form;
    DatabaseSource dx = list.getmDatabaseSource();
    ExpressionParameterList par = (ExpressionParameterList)list.getmParameterSettings();

    // Unchanged forms are left as they are.
    if(list.isChanged()) {      

      String cc = par.getmPlaceholderOpeningTag();
      String cl = par.getmPlaceholderClosingTag();
      String query = dx.getQuery();
      
      // If either placeholder tag or the query is empty, the method returns before any parsing or
      // reset; leaveToRight reports those gaps instead.
      if(cc.isEmpty() || cl.isEmpty() || query.isEmpty()) {
        return;
      }
    
      // Parameters are rebuilt only when the query itself changed; other changes fall to the LDAP
      // branch or do nothing.
      if(dx.isQueryChanged()) {
        try {
          ActionErrors ae = par.createAttributesFromPlaceholderString(query, true, true, false, false, false);

          if(ae != null && !ae.empty()) {    
            ActionErrors actionErrors = new ActionErrors();

            // Only messages under the "errors" property are copied; any field-specific entries in
            // ae are dropped.
            Iterator iter = ae.get("errors");
            while(iter.hasNext()) {
              actionErrors.add("errors", (ActionError)iter.next());
            }
            throw new ActionUserInputException("targetGroups/DBList/source.err", actionErrors, mapping.findForward("source"));
          }
        }
        catch(ParameterList.IllegalDuplicateParameterException idpe) {
          ActionErrors actionErrors = new ActionErrors();
          // The duplicate parameter name is HTML-encoded before it goes into the message, and a
          // field marker is attached to the SQL statement field.
          actionErrors.add("errors", new ActionError("targetGroups/DBList/source.err.illegalDuplicateAttributeContext", Util.encodeHTMLString(idpe.mParameterName)));
          actionErrors.add("mSQLSource.mSQLStatement", new ActionError("targetGroups/DBList/source.err.fieldMarker"));
          
          throw new ActionUserInputException("targetGroups/DBList/source.err", actionErrors, mapping.findForward("source"));
        }        
        
        
        // After a successful reparse, the selected attribute, parameter input, headers and
        // duplicate-elimination settings are all reset, because they were built for the previous
        // query.
        list.getmParameterListForm().initSelectedAttribute();        
        
        list.getmParameterSettings().resetParameterInput();
        
        list.resetHeaders();
  
        list.getmDuplicateEliminationDetails().setmDuplicateHandling(DuplicateHandlingType.NONE);
        list.getmDuplicateEliminationDetails().setmUniqueColumns(null);                
      }
      else if(dx instanceof DatabaseSourceLDAP && (((DatabaseSourceLDAP)dx).isBaseEntryChanged() || ((DatabaseSourceLDAP)dx).isPatternsChanged())) {
        list.resetHeaders();
        list.getmDuplicateEliminationDetails().setmDuplicateHandling(DuplicateHandlingType.NONE);
        list.getmDuplicateEliminationDetails().setmUniqueColumns(null);                
      }
    }
          
  }
  
  public WizardNavigationTarget leaveToRight(WizardPage page, WizardForm form, ActionMapping mapping, HttpSession session, String name) throws ActionUserInputException {    
    TargetGroupDBListForm list = (TargetGroupDBListForm)form;
    ExpressionParameterList par = (ExpressionParameterList)list.getmParameterSettings();
    
    
    ActionErrors ae = null;
    // Each check adds a general message plus a field marker under the form property path. For
    // example, an empty opening tag and an empty query give four entries.
    if(par.getmPlaceholderOpeningTag().isEmpty()) {
      ae = new ActionErrors();
      ae.add("errors", new ActionError("targetGroups/DBList/source.err.emptyPlaceholderOpeningTag"));
      ae.add("mParameterList.mPlaceholderOpeningTag", new ActionError("targetGroups/DBList/source.err.fieldMarker"));
    }
          
    if(par.getmPlaceholderClosingTag().isEmpty()) {
      // ae is created lazily, so it stays null when every check passes.
      if(ae == null) ae = new ActionErrors();
      ae.add("errors", new ActionError("targetGroups/DBList/source.err.emptyPlaceholderClosingTag"));
      ae.add("mParameterList.mPlaceholderClosingTag", new ActionError("targetGroups/DBList/source.err.fieldMarker"));
    }
    
    
    DatabaseSource dbSource = list.getmDatabaseSource();
    if(dbSource.getQuery().isEmpty()) {
      if(ae == null) ae = new ActionErrors();
      // The message depends on the source type: JDBC gets the SQL-statement text; any other source
      // gets the LDAP-query text.
      ae.add("errors", new ActionError(dbSource instanceof DatabaseSourceJDBC ? "targetGroups/DBList/source.err.emptySQLStatement" : "targetGroups/DBList/source.err.emptyLDAPQuery"));
      ae.add("mDatabaseSource.query", new ActionError("targetGroups/DBList/source.err.fieldMarker"));
    }
    // The base entry is required only for LDAP sources.
    if(dbSource instanceof DatabaseSourceLDAP && ((DatabaseSourceLDAP)dbSource).getBaseEntry().isEmpty()) {
      if(ae == null) ae = new ActionErrors();
      ae.add("errors", new ActionError("targetGroups/DBList/source.err.emptyLDAPBaseEntry"));
      ae.add("mDatabaseSource.baseEntry", new ActionError("targetGroups/DBList/source.err.fieldMarker"));
    }
    
    if(ae != null && !ae.empty()) throw new ActionUserInputException("targetGroups/DBList/source.err", ae, mapping.findForward("source"));
      
    return null;
  }  
}
