package com.mitevik.lui.recipients.form;

import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.recipients.model.it019.HeaderUsageType;
import com.mitevik.lui.recipients.model.it019.ListContributionType;
import com.mitevik.lui.recipients.model.it019.ListservListSettings;
import com.mitevik.lui.targetGroups.model.it019.ExpressionParameterList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupListservList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupParameterSettings;
import com.mitevik.lui.targetGroups.model.it019.TopicsParameterSettings;

public class TargetGroupListservListRecipientsDetailsForm extends TargetGroupDetailsForm {
    /**
     * Returns the listserv list settings with parameter values applied, or null when there is no
     * target group.
     */
    public ListservListSettings getmListservList() {
        TargetGroupListservList target = (TargetGroupListservList) getmTargetGroup();
        if (target == null) {
            return null;
        }

        TargetGroupParameterSettings params = target.getmParameterSettings();
        // The substitutions below are written through setters into the settings object returned by
        // the target group.
        ListservListSettings mListservList = target.getmListservList();
        // Expression parameters replace placeholders in the conditions; topics parameters replace
        // the selected topics only when the topics parameter is used; other settings leave the
        // object unchanged.
        if (params instanceof ExpressionParameterList) {
            mListservList.setmListservListConditions(((ExpressionParameterList) params)
                    .substitutePlaceholdersWithAttributeValues(mListservList.getmListservListConditions()));
        } else if (params instanceof TopicsParameterSettings) {
            if (((TopicsParameterSettings) params).ismTopicsParameterUsed()) {
                mListservList.setmSelectedTopics(
                        ((TopicsParameterSettings) params).getmTopicsParameter().getSelectedTopics());
            }
        }
        return mListservList;
    }

    @Override
    public boolean isTrackingTypeSupported(TrackingType trackingType) {
        // Blind tracking is always supported, anonymous tracking never.
        // Personal tracking requires mail-merge headers or a distribution list.
        boolean result;
        if (trackingType == TrackingType.BLIND) {
            result = true;
        } else if (trackingType == TrackingType.ANONYMOUS) {
            result = false;
        } else {
            // For any type other than blind or anonymous, the headers' usage type or the list's
            // contribution type decides.
            result = (getmHeaders().getmHeaderUsageType() == HeaderUsageType.MAILMERGE)
                    || (((TargetGroupListservList) getmTargetGroup()).getmListservList().getmListContributionType() == ListContributionType.DISTRIBUTE);
        }
        return result;
    }
}
