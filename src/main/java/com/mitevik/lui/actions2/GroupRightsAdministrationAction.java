/*
 * Struts2 action through which a group administrator views and saves the rights of every member of
 * their group, keeping its GroupRightsAdministrationViewData in the session. Every step first
 * passes prepareBeforeExecute, which rejects users who are not group admins. showInput fills the
 * view data, and save checks the submitted rows and hands them to the account validator.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2Action;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hubplugin.it019.form.UserRightsManagementForm;
import com.mitevik.lui.model.UserCache;

import java.util.TreeSet;
import java.util.Vector;

import org.apache.struts.action.ActionError;

public class GroupRightsAdministrationAction extends LUIStruts2ModelDrivenAction<GroupRightsAdministrationViewData>
{
  protected String getModelSessionKey() {
    return GroupRightsAdministrationViewData.SESSION_KEY;
  }


  @Override
  protected GroupRightsAdministrationViewData createNewViewData()
      throws InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException, InvalidUsageException
  {
    return new GroupRightsAdministrationViewData(LUIMain.getBundle(mSession));
  }


  @Override
  public void prepareBeforeExecute(Enum<?> pStep)
      throws InvalidUsageException, InternalServerException, ActionException
  {
    super.prepareBeforeExecute(pStep);

    // A missing current user is rejected with the same error as a user who is not a group admin.
    if (mCurrentUser == null || !mCurrentUser.isGroupAdmin()) {
      throw new ActionException(new ActionError("groupAdministration/userRights.err.executingUserHasInsufficientRights"));
    }
  }


  public String showInput() {
    return execute(() -> {
        // one row per current group member, with the rights stored now
        mViewData.init(mCurrentUser);
        return "input";
    });
  }


  public String save() {
    return execute(() -> {
        final UserCache zUserCache = LUIMain.getUserCache();


        // check if user ref is specified for job owner
        TreeSet<Integer> zUnavailableOwnerReferences = new TreeSet<Integer>();
        Vector<GroupRightsAdministrationViewData.RightsBean> zUsersInGroup = mViewData.getUsersInGroup();
        Vector<UserRightsManagementForm.UserRights> zUserRightList = new Vector<UserRightsManagementForm.UserRights>();
        for (GroupRightsAdministrationViewData.RightsBean zRightsInput: zUsersInGroup) {
          UserRightsManagementForm.UserRights zFacade = zRightsInput.getUserRights();
          if (!zUserCache.existsUser(zFacade.getUserSeqNo())) {
            // this user has been deleted
            continue;
          }
          else {
            // this user is present in the given backend

            // check if owner ref is present
            int zFacadeOwnerSeqNo = zFacade.getmJobOwnerSeqNo();
            // The set holds owner references already known to be missing. A repeated owner
            // therefore skips the cache lookup, and TreeSet.add returns true only on its first
            // appearance, giving one error per missing owner. The message names the owner by its
            // row, so it is added only when a row with that reference exists.
            if (zUnavailableOwnerReferences.contains(zFacadeOwnerSeqNo) || !zUserCache.existsUser(zFacadeOwnerSeqNo)) {
              if (zUnavailableOwnerReferences.add(zFacadeOwnerSeqNo)) {
                // first appearance. Search corresponding entry to determine user name
                for (GroupRightsAdministrationViewData.RightsBean ri_nested: zUsersInGroup) {
                  if (ri_nested.mUserRights.getUserSeqNo() == zFacadeOwnerSeqNo) {
                    addActionError(getText("groupAdministration/userRights.err.designatedOwnerDoesNotExist", ri_nested.mUserSelectOption.getDisplayText()));
                    break;
                  }
                }
              }
              // else -- do nothing, this was accounted for before.
            }
          }

          // Rows are collected even when their owner is missing; the error check below stops the
          // save before the list is used.
          zUserRightList.add(zRightsInput.mUserRights);
        }
        if (hasErrors()) {
          throw new Struts2Action.StepFailedException();
        }

        // Sends all collected rows in one call, together with the acting admin's reference.
        LUIMain.getAccountValidator().setUserRightsByGroupAdmin(mCurrentUser.getmRef(), zUserRightList);
        return "success";
    });
  }
}
