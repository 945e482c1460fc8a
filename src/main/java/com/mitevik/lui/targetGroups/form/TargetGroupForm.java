/*
 * Holds the wizard state for editing one target group: the TargetGroup model, a cached array of
 * its header field beans, the index of the selected header field and flags recording how the group
 * came to be edited. Change tracking joins the wizard's own flag with the model's, and setting it
 * pushes the same value down to the model. setmTargetGroup must run before isChanged, setChanged,
 * resetHeaders, verifySource or the general-info and headers getters, because each of them
 * dereferences the model. Subclasses decide through isSourceComplete whether the recipient source
 * is fully defined.
 */
package com.mitevik.lui.targetGroups.form;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.form.FormWithListHeaders;
import com.mitevik.lui.form.HeaderFieldsEditForm;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.model.ListOrGroupFieldsNowIncompatibleException;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.form.HeaderFieldBean;
import com.mitevik.lui.recipients.model.it019.Headers;
import com.mitevik.lui.targetGroups.model.it019.GeneralInfo;
import com.mitevik.lui.targetGroups.model.it019.TargetGroup;

import javax.servlet.http.HttpSession;

public abstract class TargetGroupForm extends WizardForm implements FormWithListHeaders, HeaderFieldsEditForm {

  private TargetGroup mTargetGroup;
  protected User mCurrentUser;
  protected HeaderFieldBean[] mHeaderFields;
  /**
   * -1 means no header field is selected, and getSelectedHeaderField then returns null.
   */
  private int mSelectedHeaderFieldIndex = -1;
  private boolean mRecreateExternallyDeletedGroup;
  private boolean mCreatedFromSubscriberDemographicsReport;
  private boolean mCreatedFromSubscribersLeafThroughList;

  protected TargetGroupForm(User currentUser) {
    mCurrentUser = currentUser;
  }

  public abstract boolean isSourceComplete();

  @Override
  public boolean isChanged() {
    return super.isChanged() || mTargetGroup.isChanged();
  }

  @Override
  public void setChanged(boolean changed) {
    super.setChanged(changed);
    mTargetGroup.setChanged(changed);
  }

  public void resetHeaders() {
    mTargetGroup.resetHeaders();
  }

  public boolean ismRecreateExternallyDeletedGroup() {
    return mRecreateExternallyDeletedGroup;
  }

  public void setmRecreateExternallyDeletedGroup(boolean recreateExternallyDeletedGroup) {
    // Only an actual change of the flag marks the form changed, so setting the same value again
    // leaves the changed state as it was.
    if (mRecreateExternallyDeletedGroup != recreateExternallyDeletedGroup) {
      mRecreateExternallyDeletedGroup = recreateExternallyDeletedGroup;
      setChanged(true);
    }
  }

  public void verifySource(HttpSession session) throws InternalServerException, ListOrGroupFieldsNowIncompatibleException {
    getmTargetGroup().verifyExternalReferences(session, true);
  }

  public TargetGroup getmTargetGroup() {
    return mTargetGroup;
  }

  public void setmTargetGroup(TargetGroup targetGroup) throws InternalServerException {
    mTargetGroup = targetGroup;
    // The header bean array is fetched only here, so it follows the group passed most recently;
    // getHeaderFields and getSelectedHeaderField serve this array.
    mHeaderFields = mTargetGroup.getmHeaders().getHeaderFieldBeans();
  }

  @Override
  public HeaderFieldBean[] getHeaderFields() {
    return mHeaderFields;
  }

  @Override
  public HeaderFieldBean getSelectedHeaderField() {
    // Only -1 and a null array are guarded: any other index must lie inside mHeaderFields, e.g.
    // index 3 on a two-element array throws ArrayIndexOutOfBoundsException.
    return mSelectedHeaderFieldIndex != -1 && mHeaderFields != null ? mHeaderFields[mSelectedHeaderFieldIndex] : null;
  }
  @Override
  public void setSelectedHeaderFieldIndex(int selectedHeaderFieldIndex) {
    mSelectedHeaderFieldIndex = selectedHeaderFieldIndex;
  }
  @Override
  public int getSelectedHeaderFieldIndex() {
    return mSelectedHeaderFieldIndex;
  }
  public GeneralInfo getmGeneralInfo() {
    return getmTargetGroup().getmGeneralInfo();
  }
  public Headers getmHeaders() {
    return getmTargetGroup().getmHeaders();
  }

  public boolean ismCreatedFromSubscriberDemographicsReport() {
    return mCreatedFromSubscriberDemographicsReport;
  }

  /**
   * Unlike the recreate flag, the two creation-origin setters do not mark the form changed.
   */
  public void setmCreatedFromSubscriberDemographicsReport(boolean createdFromSubscriberDemographicsReport) {
    mCreatedFromSubscriberDemographicsReport = createdFromSubscriberDemographicsReport;
  }

  public boolean ismCreatedFromSubscribersLeafThroughList() {
    return mCreatedFromSubscribersLeafThroughList;
  }

  public void setmCreatedFromSubscribersLeafThroughList(boolean createdFromSubscribersLeafThroughList) {
    mCreatedFromSubscribersLeafThroughList = createdFromSubscribersLeafThroughList;
  }

}
