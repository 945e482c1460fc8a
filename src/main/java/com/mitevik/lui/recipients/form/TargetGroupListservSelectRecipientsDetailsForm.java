/*
 * Form for listserv select target groups: returns the SQL source with attribute values put in for
 * placeholders, and supports every tracking type except anonymous.
 */
package com.mitevik.lui.recipients.form;

import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.recipients.model.it019.SQLSourceListservSelect;
import com.mitevik.lui.targetGroups.model.it019.ExpressionParameterList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupListservSelect;

public class TargetGroupListservSelectRecipientsDetailsForm extends TargetGroupDetailsForm {
    public SQLSourceListservSelect getmSQLSourceListservSelect() {
        TargetGroupListservSelect target = (TargetGroupListservSelect) getmTargetGroup();
        if (target == null) {
            return null;
        }

        // The statement is changed on a clone, not on the target group's own source object.
        SQLSourceListservSelect source = (SQLSourceListservSelect) target.getmSQLSource().clone();
        // The cast assumes this target group's parameter settings are always an
        // ExpressionParameterList.
        source.setmSQLStatement(
                ((ExpressionParameterList) target.getmParameterSettings()).substitutePlaceholdersWithAttributeValues(source.getmSQLStatement()));
        return source;
    }

    @Override
    public boolean isTrackingTypeSupported(TrackingType trackingType) {
        // Every tracking type except anonymous tracking is supported
        return trackingType != TrackingType.ANONYMOUS;
    }
}
