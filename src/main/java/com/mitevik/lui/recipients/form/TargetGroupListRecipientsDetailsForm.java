/*
 * Base form for target groups whose recipients come from a list; it owns the list recipients
 * container and ties just-in-time behaviour to whether the source is just-in-time.
 */
package com.mitevik.lui.recipients.form;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.form.ListRecipientsProvider;
import com.mitevik.lui.recipients.model.it019.HeaderUsageType;
import com.mitevik.lui.recipients.model.it019.ListRecipientsPLOContainer;
import com.mitevik.lui.recipients.model.it019.ZJustInTimeRecipientsCount;

public abstract class TargetGroupListRecipientsDetailsForm extends StaggerAwareTargetGroupDetailsForm implements ListRecipientsProvider {
    /**
     * Changes in this container count toward isChanged.
     */
    protected ListRecipientsPLOContainer mRecipients = new ListRecipientsPLOContainer();

    @Override
    public void cleanupAfterCopy() throws InternalServerException {
        // For just-in-time recipients, remove the last determined final, bad and
        // duplicate recipients
        if ((getSource() != null) && getSource().isJustInTime()) {
            // Results from the last run are cleared only for just-in-time sources, before the
            // superclass cleanup.
            mRecipients.setmFinalRecipients(null);
            mRecipients.setmBadRecipients(null);
            mRecipients.setmDuplicateRecipients(null);
        }

        super.cleanupAfterCopy();
    }

    @Override
    public boolean isChanged() {
        return super.isChanged() || mRecipients.isChanged();
    }

    @Override
    public boolean isStaggeredSendingSupported() {
        // Missing headers mean staggered sending is not supported.
        return (getmListHeaders() != null && getmListHeaders().getmHeaderUsageType() == HeaderUsageType.MAILMERGE);
    }

    @Override
    public boolean isJustInTimeRecipientsCountSupported()
            throws InternalServerException {

        // A null source means no just-in-time count.
        return ((getSource() != null) && getSource().isJustInTime());
    }

    @Override
    public ZJustInTimeRecipientsCount getJustInTimeRecipientsCount() {
        return getmRecipients().getmJustInTimeRecipientsCount();
    }
}
