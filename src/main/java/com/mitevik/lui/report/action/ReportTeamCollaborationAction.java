package com.mitevik.lui.report.action;

import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.ExceptionAwareAction;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.report.form.ReportTeamCollaborationForm;
import com.mitevik.lui.report.model.ReportTeamCollaborationMember;
import com.mitevik.lui.report.model.it012.Report;

import java.io.IOException;
import java.sql.SQLException;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Shared report
 */
public class ReportTeamCollaborationAction extends ExceptionAwareAction
{
	public static final String PREPARE = "prepare";
	public static final String MULTI = "multi";
	public static final String MULTI_ALL = "multiAll";
	public static final String MULTI_ROLE_START = "multiRole-";
	public static final String MULTI_ROLE_EXECUTER = "multiRole-0";
	public static final String MULTI_ROLE_EDITOR = "multiRole-1";
	
    /*------------------------------------------------------------------------------------*/

    /**
     * Changes the role flags of the form according to the switched checkbox.
     * The name is either MULTI_ALL (all roles of all members), MULTI_ROLE_EXECUTER,
     * MULTI_ROLE_EDITOR, another string starting with MULTI_ROLE_START followed by a
     * role number, or the member's index in the collaboration Vector.
     * @param name      (Non-null) name of the switched checkbox.
     * @param aForm     (Non-null) struts form.
     */
	public static void handleMultiRightChange(@NotNull String name, @NotNull ReportTeamCollaborationForm aForm)
    {
    	// The exact constants must be tested before the startsWith check, because "multiRole-0"
    	// and "multiRole-1" also start with MULTI_ROLE_START and would otherwise be handled as a
    	// generic role.
    	if (name.equals(MULTI_ALL))
    	{
    		handleMultiAll(aForm);
    	}
    	else if (name.equals(MULTI_ROLE_EXECUTER))
    	{
    		handleMultiRoleExecutor(aForm);
    	}
    	else if (name.equals(MULTI_ROLE_EDITOR))
    	{
    		handleMultiRoleEditor(aForm);
    	}
    	else if (name.startsWith(MULTI_ROLE_START))
    	{	
    		handleMultiRole(name, aForm);
    	}
    	else
    	{
    		// Any other name is parsed as a member index. A non-numeric name throws
    		// NumberFormatException, and an index outside the Vector throws
    		// ArrayIndexOutOfBoundsException.
    		handleMultiUser(name, aForm);
    	}
    }
	
	/**
	 * Enables both roles of all members. If all of them were enabled before,
	 * both roles of all members are disabled instead.
	 * @param lcForm struts form.
	 */
	private static void handleMultiAll(@NotNull ReportTeamCollaborationForm lcForm)
	{
		boolean bEnableRoleExecuter = true;
		Vector lcCollaboration = lcForm.getmCollaboration();
		for (int i = 0; i < lcCollaboration.size(); i++)
		{
			ReportTeamCollaborationMember lcMember = (ReportTeamCollaborationMember) lcCollaboration.elementAt(i);
			// Each flag is read before it is enabled, so the result reflects the state before this
			// click. Swapping the two lines would always yield true.
			bEnableRoleExecuter &= lcMember.isRoleEnabled(0);
			lcMember.enableRole(0, true);
			bEnableRoleExecuter &= lcMember.isRoleEnabled(1);
			lcMember.enableRole(1, true);
		}
		
		// This acts as a toggle. The roles are cleared only when every member already had both
		// roles. An empty collaboration Vector leaves the flag true, and the clearing loop does
		// nothing.
		if (bEnableRoleExecuter)
		{
			for (int i = 0; i < lcCollaboration.size(); i++)
			{
				ReportTeamCollaborationMember lcMember =
					(ReportTeamCollaborationMember) lcCollaboration.elementAt(i);
				lcMember.enableRole(0, false);
				lcMember.enableRole(1, false);
			}
		}
	}
	
	/**
	 * Enables the executer role of all members. If all of them had it enabled before,
	 * the executer and editor roles of all members are disabled instead.
	 * @param lcForm struts form.
	 */
	private static void handleMultiRoleExecutor(@NotNull ReportTeamCollaborationForm lcForm)
	{
		// This derives the role number from the constant: "multiRole-0" gives 0.
		int nRole = Integer.parseInt(
			MULTI_ROLE_EXECUTER.substring(MULTI_ROLE_EXECUTER.indexOf('-') + 1));
		boolean bEnableRole = true;
		Vector lcCollaboration = lcForm.getmCollaboration();
		for (int i = 0; i < lcCollaboration.size(); i++)
		{
			ReportTeamCollaborationMember lcMember = (ReportTeamCollaborationMember) lcCollaboration.elementAt(i);
			bEnableRole &= lcMember.isRoleEnabled(nRole);
			lcMember.enableRole(nRole, true);
		}
		
		// Clearing the executer role also clears the editor role. This keeps the rule, also kept
		// by handleMultiRoleEditor, that no member holds editor without executer.
		if (bEnableRole)
		{
			int nSlaveRole = Integer.parseInt(
				MULTI_ROLE_EDITOR.substring(MULTI_ROLE_EDITOR.indexOf('-') + 1));
			for (int i = 0; i < lcCollaboration.size(); i++)
			{
				ReportTeamCollaborationMember lcMember = (ReportTeamCollaborationMember) lcCollaboration.elementAt(i);
				lcMember.enableRole(nRole, false);
				lcMember.enableRole(nSlaveRole, false);
			}
		}
	}
	
	/**
	 * Enables the editor role of all members and also their executer role. If all of them
	 * had the editor role enabled before, the editor role of all members is disabled instead.
	 * @param lcForm struts form.
	 */
	private static void handleMultiRoleEditor(@NotNull ReportTeamCollaborationForm lcForm)
	{
		int nRole = Integer.parseInt(
			MULTI_ROLE_EDITOR.substring(MULTI_ROLE_EDITOR.indexOf('-') + 1));
		boolean bEnableRole = true;
		Vector lcCollaboration = lcForm.getmCollaboration();
		for (int i = 0; i < lcCollaboration.size(); i++)
		{
			ReportTeamCollaborationMember lcMember = (ReportTeamCollaborationMember) lcCollaboration.elementAt(i);
			bEnableRole &= lcMember.isRoleEnabled(nRole);
			lcMember.enableRole(nRole, true);
		}
		
		// Clearing the editor role leaves executer as it was. Setting it (else branch) also sets
		// executer for every member.
		if (bEnableRole)
		{
			for (int i = 0; i < lcCollaboration.size(); i++)
			{
				ReportTeamCollaborationMember lcMember = (ReportTeamCollaborationMember) lcCollaboration.elementAt(i);
				lcMember.enableRole(nRole, false);
			}
		}
		else
		{
			// "multiRole-0" gives 0, the executer role.
			int nSlaveRole = Integer.parseInt(
				MULTI_ROLE_EXECUTER.substring(MULTI_ROLE_EXECUTER.indexOf('-') + 1));
			for (int i = 0; i < lcCollaboration.size(); i++)
			{
				ReportTeamCollaborationMember lcMember = (ReportTeamCollaborationMember) lcCollaboration.elementAt(i);
				lcMember.enableRole(nSlaveRole, true);
			}
		}
	}
	
	/**
	 * Enables the role given by the name's number for all members. If all of them
	 * had it enabled before, the role is disabled for all members instead.
	 * @param name checkbox name ending with the role number.
	 * @param lcForm struts form.
	 */
	private static void handleMultiRole(@NotNull String name, @NotNull ReportTeamCollaborationForm lcForm)
	{
		// The number after the first '-' is used, so "multiRole-3" gives 3. A non-numeric suffix
		// throws NumberFormatException.
		int nRole = Integer.parseInt(name.substring(name.indexOf('-') + 1));
		boolean bEnableRole = true;
		Vector lcCollaboration = lcForm.getmCollaboration();
		for (int i = 0; i < lcCollaboration.size(); i++)
		{
			ReportTeamCollaborationMember lcMember = (ReportTeamCollaborationMember) lcCollaboration.elementAt(i);
			bEnableRole &= lcMember.isRoleEnabled(nRole);
			lcMember.enableRole(nRole, true);
		}
		
		if (bEnableRole)
		{
			for (int i = 0; i < lcCollaboration.size(); i++)
			{
				ReportTeamCollaborationMember lcMember = (ReportTeamCollaborationMember) lcCollaboration.elementAt(i);
				lcMember.enableRole(nRole, false);
			}
		}
	}
	
	/**
	 * Enables both roles of a particular member. If both were enabled before,
	 * both are disabled instead.
	 * @param name index of the member in the collaboration Vector.
	 * @param form struts form.
	 */
	private static void handleMultiUser(@NotNull String name, @NotNull ReportTeamCollaborationForm form)
   {
		ReportTeamCollaborationMember lcMember =
			form.getmCollaboration().elementAt(Integer.parseInt(name));
		
		// Both roles are read before either is set, so the toggle compares against the state
		// before the click.
		boolean bEnableAllRoles = lcMember.isRoleEnabled(0);
		lcMember.enableRole(0, true);
		bEnableAllRoles &= lcMember.isRoleEnabled(1);
		lcMember.enableRole(1, true);
		
		if (bEnableAllRoles)
		{
			lcMember.enableRole(0, false);
			lcMember.enableRole(1, false);
		}
   }

	/*------------------------------------------------------------------------------------*/

	@Override
	public ActionForward performAction(
		ActionMapping aMapping, 
		ActionForm aForm, 
		HttpServletRequest aRequest, 
		HttpServletResponse aResponse) 
		throws IOException, ServletException, ActionException, InternalServerException, InvalidUsageException
	{
		// Cancel is handled before the session lookups and the rights check, so cancelling needs
		// neither.
		if (isCancelled(aRequest))
		{
			return aMapping.findForward("explorer");
		}

		HttpSession session = aRequest.getSession();
		Report lcReport = (Report) LUIMain.getFromSessionSafely(session, Report.SESSION_KEY_REPORT);

		User lcCurrentUser = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
		Integer lcReportID = lcReport.getReportID();
		// A report ID of -1 skips the ASSIGN rights check. Any other ID requires the current user
		// to hold ASSIGN on it.
		if (lcReportID != -1)
		{
			if (!lcCurrentUser.hasRightForReport(lcReportID, UserRightType.ASSIGN))
			{
	    		throw new ActionException(new ActionError("app.err.insufficientRights"));
			}
		}
		
		if (aRequest.getParameter(PREPARE) != null)
		{
			// prepare
			ReportTeamCollaborationForm lcForm = (ReportTeamCollaborationForm) session.getAttribute("reportTeamCollaborationForm");
			// The prepare form is kept in the session and reused, so later multi edits and the
			// submit work on the same member list.
			if (lcForm == null)
			{
				lcForm = new ReportTeamCollaborationForm();
				session.setAttribute("reportTeamCollaborationForm", lcForm);
			}
			
			try
			{				
				// The TreeSet orders the members by their own ordering. Members that compare as
				// equal are kept only once.
				TreeSet lcSortedCollaborationSet = new TreeSet();
			
				Vector lcMembers = LUIMain.getGroupMembers(lcCurrentUser);				
				for (int i = 0; i < lcMembers.size(); i++)
				{						
					UserAccount lcAccount = (UserAccount) lcMembers.elementAt(i);
					// The current user is left out of the list by a case-insensitive name match.
					if (lcAccount.getmUserName().equalsIgnoreCase(lcCurrentUser.getmName())) 
						continue;
					
					User lcMember = LUIMain.getUserCache().getUser(lcAccount.getmSeqNo()); 
					// Group members missing from the user cache are skipped without an error.
					if (lcMember != null)
					{
						if (lcReportID > -1)
							lcSortedCollaborationSet.add(new ReportTeamCollaborationMember(lcMember, lcReportID));
						else
							lcSortedCollaborationSet.add(new ReportTeamCollaborationMember(lcMember));						
					}
				}
				
				lcForm.setmCollaboration(new Vector(lcSortedCollaborationSet));
			}
			catch (ZXObjectStoreException e)
			{
				throw new InternalServerException("Error loading current report rights definition", e);
			}
			catch (ZXRemoteException e)
			{
				throw new InternalServerException("Error loading current report rights definition", e);
			}
			LUIMain.sLogger.logSessionActivity(session, lcReport, "New report rights definition");
			return new ActionForward(aMapping.getInput());
		}
		
   	// A multi edit only changes the form's role flags. Nothing is stored until a request arrives
   	// without MULTI.
   	String aParameter = aRequest.getParameter(MULTI);
		if (null != aParameter)
		{
			// multi edit
			handleMultiRightChange(aParameter, (ReportTeamCollaborationForm) aForm);
			return new ActionForward(aMapping.getInput());
		}
		else
		{ 
			// submit all
			ReportTeamCollaborationForm lcForm = (ReportTeamCollaborationForm) aForm;
			// The try-with-resources releases the gatekeeper even when storing a member's rights
			// throws SQLException.
			try (Gatekeeper lcGatekeeper = LUIMain.GATEKEEPER.enter())
			{
				// rights are stored while holding the gatekeeper
				for (ReportTeamCollaborationMember lcMember: lcForm.getmCollaboration())
				{	User lcMemberUser = LUIMain.getUserCache().getUser(lcMember.getmRef());
					// Members no longer in the user cache are skipped, and their rights are left
					// unchanged.
					if (lcMemberUser != null)
						lcMemberUser.setRightsForReport(lcReportID, new UserRightType(lcMember.getCombinedRoles()));
				}	
			} 
			catch (SQLException e) 
			{
				throw new InternalServerException("Error saving new report rights definition", e);
			}
			
			return aMapping.findForward("explorer");
		}
	}
}
