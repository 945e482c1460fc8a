/*
 * Exposes staggered-sending settings and whether a form supports staggered sending.
 */
package com.mitevik.lui.recipients.form;

import com.mitevik.lui.recipients.model.it019.ZStaggeredSendingSettings;

public interface StaggerAwareRecipientsForm {

	ZStaggeredSendingSettings getmStaggeredSendingSettings();

	void setmStaggeredSendingSettings(ZStaggeredSendingSettings pSettings);

    boolean isStaggeredSendingSupported();

}
