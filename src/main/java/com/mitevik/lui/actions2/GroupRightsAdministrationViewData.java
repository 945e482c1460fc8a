/*
 * Session-held view data for the group rights page. init builds one RightsBean per group member,
 * pairing a select option (reference as value, name as text) with a UserRights object that the
 * form binds to. RightOption lists the rights columns with their label keys. getPotentialOwners
 * builds the job owner dropdown for a row, and isOwnGroupAdminRight marks the admin's own
 * group-admin right. init must run before the other methods, which read mUsersInGroup.
 */
package com.mitevik.lui.actions2;

import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.Defaults;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.HTMLSelectOption;
import com.mitevik.lui.hubplugin.it019.form.UserRightsManagementForm.Rights;
import com.mitevik.lui.hubplugin.it019.form.UserRightsManagementForm.UserRights;
import com.mitevik.lui.model.it019.User;

import java.util.ResourceBundle;
import java.util.Vector;

public class GroupRightsAdministrationViewData extends Struts2ViewData {

  public static final String SESSION_KEY = GroupRightsAdministrationViewData.class.getSimpleName() + ".sessionKey";

  private int mGroupAdminSeqNo;
  private Vector<RightsBean> mUsersInGroup;

  public GroupRightsAdministrationViewData(@NotNull ResourceBundle pBundle) {
    super(pBundle);
  }
  
  
  /**
   * Declaration order is the order returned by getRightOptions; mProperty holds the string form of
   * the Rights constant.
   */
  public static enum RightOption {
    CREATE_JOBS(Rights.CREATE_JOBS, "groupAdministration/userRights.label.createJobs"),
    CREATE_REPORTS(Rights.CREATE_REPORTS, "groupAdministration/userRights.label.createReports"),
    ADMIN_PROFILES(Rights.ADMIN_PROFILES, "groupAdministration/userRights.label.adminSenderProfiles"),
    ADMIN_DROP_INS(Rights.ADMIN_DROP_INS, "groupAdministration/userRights.label.adminDropIns"),
    ADMIN_TEMPLATES(Rights.ADMIN_TEMPLATES, "groupAdministration/userRights.label.adminContentTemplates"),
    ADMIN_TARGET_GROUPS(Rights.ADMIN_TARGET_GROUPS, "groupAdministration/userRights.label.adminTargetGroups"),
    ADMIN_DATASETS(Rights.ADMIN_DATASETS, "groupAdministration/userRights.label.adminDatasets"),
    LINK_DATASETS(Rights.LINK_DATASETS, "groupAdministration/userRights.label.linkDatasets"),
    EDIT_SUPPRESSION_LIST_DATA(Rights.EDIT_SUPPRESSION_LIST_DATA, "groupAdministration/userRights.label.editSuppressionListData"),
    VIEW_ALL_IN_SCOPE(Rights.VIEW_ALL_IN_SCOPE, "groupAdministration/userRights.label.viewAllInScope"),
    EDIT_SCOPE_WIDE_SETTINGS(Rights.EDIT_SCOPE_WIDE_SETTINGS, "groupAdministration/userRights.label.editScopeWideSettings"),
    DATA_PROTECTION_OFFICER(Rights.DATA_PROTECTION_OFFICER, "groupAdministration/userRights.label.dataProtectionOfficer"),
    GROUP_ADMIN(Rights.GROUP_ADMIN, "groupAdministration/userRights.label.groupAdmin");
    
    public final Rights mValue;
    public final String mProperty;
    public final String mLabelKey;
    
    private RightOption(@NotNull Rights pValue, @NotNull String pLabelKey) {
      mValue = pValue;
      mProperty = pValue.toString();
      mLabelKey = pLabelKey;
    }
  }


  /**
   * The same option object is reused in every owner list that getPotentialOwners builds.
   */
  public static class RightsBean {
    public final HTMLSelectOption mUserSelectOption;
    public final UserRights mUserRights;

    public String getUserName() {
      return mUserSelectOption.getDisplayText();
    }
    public HTMLSelectOption getUserSelectOption() {
      return mUserSelectOption;
    }
    public UserRights getUserRights() {
      return mUserRights;
    }
    public RightsBean(String pUserName, UserRights pUserRights) {
      mUserSelectOption = new HTMLSelectOption(String.valueOf(pUserRights.getUserSeqNo()), pUserName);
      mUserRights = pUserRights;
    }
  }

  /**
   * The reference of pMaestroUser is kept for isOwnGroupAdminRight. Rows follow the order returned
   * by LUIMain.getGroupMembers and replace any earlier list.
   */
  public void init(@NotNull User pMaestroUser)
      throws InternalServerException, ZXRemoteException, ZXObjectStoreException
  {
    mGroupAdminSeqNo = pMaestroUser.getmRef();
    mUsersInGroup = new Vector<RightsBean>();
    for (UserAccount zUserAccount: LUIMain.getGroupMembers(pMaestroUser)) {
      mUsersInGroup.add(new RightsBean(zUserAccount.getmUserName(), new UserRights(zUserAccount.getmSeqNo())));
    }
  }

  public Vector<RightsBean> getUsersInGroup() {
    return mUsersInGroup;
  }
  public RightOption[] getRightOptions() {
    return RightOption.values();
  }


  /**
   * With null, returns the placeholder followed by every member. With a reference, that account
   * comes first, labelled with the this-account text in angle brackets, and is skipped among the
   * rest. Example: members 3, 7 and 9 with argument 7 give 7, 3, 9.
   */
  public Vector<HTMLSelectOption> getPotentialOwners(@Nullable Integer pUserSeqNoOrNull) {
    Vector<HTMLSelectOption> zPotentialOwnerOptions = new Vector<HTMLSelectOption>();

    if (pUserSeqNoOrNull == null) {
      zPotentialOwnerOptions.add(new HTMLSelectOption(Defaults.DESIGNATED_JOB_OWNER_REF_NO.toString(), mBundle.getString("app.msg.pleaseSelect")));
      for (RightsBean zOtherUserRow: mUsersInGroup) {
        zPotentialOwnerOptions.add(zOtherUserRow.mUserSelectOption);
      }
    }
    else {
      int zRefNo = pUserSeqNoOrNull.intValue();
      zPotentialOwnerOptions.add(new HTMLSelectOption(String.valueOf(zRefNo), "<" + mBundle.getString("groupAdministration/userRights.msg.thisAccount") + ">"));
      for (RightsBean zOtherUserRow: mUsersInGroup) {
        if (zOtherUserRow.mUserRights.getUserSeqNo() != zRefNo) {
          zPotentialOwnerOptions.add(zOtherUserRow.mUserSelectOption);
        }
      }
    }

    return zPotentialOwnerOptions;
  }


  /**
   * True only for the GROUP_ADMIN option on the row whose account is the admin given to init.
   * pRightsBeanIndex must be a valid index into mUsersInGroup, or Vector.get throws.
   */
  public boolean isOwnGroupAdminRight(int pRightsBeanIndex, @NotNull RightOption pRightOption) {
    return pRightOption == RightOption.GROUP_ADMIN && mUsersInGroup.get(pRightsBeanIndex).mUserRights.getUserSeqNo() == mGroupAdminSeqNo;
  }
}
