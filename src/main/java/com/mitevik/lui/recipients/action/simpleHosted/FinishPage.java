/*
 * Before the simple hosted wizard finishes, recomputes the recipient list headers from the hosted
 * list or dataset behind the form's source and stores them on the form and its target group. Each
 * branch reads under write locks, compares the fresh headers with the form's, and validates extra
 * or on-demand fields only when the two differ. A validation error sends the user back to an
 * earlier step. Not-found lookups are swallowed, so the base handling still runs.
 */
package com.mitevik.lui.recipients.action.simpleHosted;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.action.FinishPageBase;
import com.mitevik.lui.recipients.form.SimpleHostedRecipientsForm;
import com.mitevik.lui.recipients.model.SimpleHostedRecipientsSource;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.ListHeaders;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

public class FinishPage
	extends FinishPageBase
{

	public void handleExternalChanges(WizardPage oldPage, WizardPage newPage, WizardForm form, ActionMapping mapping, HttpSession session) throws ActionUserInputException, InternalServerException, ActionException
	{
		SimpleHostedRecipientsForm shForm = (SimpleHostedRecipientsForm) form;
		SimpleHostedRecipientsSource source = (SimpleHostedRecipientsSource) shForm.getmTargetGroupDetails().getSource();
		CacheScope cacheScope = null;
		// The user object stored in the session serves as the cache scope for looking up the list
		// or dataset.
		cacheScope = (CacheScope) session.getAttribute(User.SESSION_KEY);
		
		try {
			// Any source that is not a HostedRecipientListSource is cast to DatasetMembersSource
			// in the else branch.
			if (source instanceof HostedRecipientListSource) {
				HostedListBase hl = ((HostedRecipientListSource) source).getmHostedList(cacheScope);
				if (hl != null) {
					// Write locks on the container and then on the list are held while headers are
					// read and compared; try-with-resources releases them in reverse order.
					try(
						Sync.Lock containerLock = Sync.getWriteLock(hl.getListContainer());
						Sync.Lock listLock = Sync.getWriteLock(hl);
					) {
						// Headers are refreshed only for on-demand delivery or list import;
						// otherwise the stored headers are left unchanged.
						if(shForm.isOnDemandDeliveryEnabled() || shForm.isSelectionByListImport()) {
							PetrifiableVector addIg = ((HostedRecipientListSource) source).getAdditionalAndIgnoredHeaderFields(hl);
							ListHeaders eh = HostedListBase.determineHeaders(hl, addIg, false, true);
							if(!eh.equals(shForm.getmHeaders())) {
								// Check for on-demand column existence.
								if (addIg != null) {
									ActionErrors errors = SimpleHostedRecipientsForm.validateAdditionalFieldsNotInProfile(HostedUtil.joinUserColumns(hl), addIg, shForm.isOnDemandDeliveryEnabled());
									if (errors != null) {
										// The forward depends on the mode that triggered the
										// check: on-demand returns to recipientDetails, and list
										// import returns to sourceDetails.
										if(shForm.isOnDemandDeliveryEnabled()) { 
											throw new ActionUserInputException("recipients/simpleHosted.err", errors, mapping.findForward("recipientDetails"));
										} else {
											throw new ActionUserInputException("recipients/simpleHosted.err", errors, mapping.findForward("sourceDetails"));
										}
									}
								}
	
								shForm.setmHeaders(eh);
								shForm.getmTargetGroup().setmHeaders(eh);
							}
						}
					}
				}
			} else {
				ListContainer lh = ((DatasetMembersSource) source).getmListContainer(cacheScope);
				try(
					Sync.Lock c = Sync.getWriteLock(lh);
				) {
					// For datasets, only on-demand delivery triggers a refresh; list import plays
					// no part in this branch.
					if(shForm.isOnDemandDeliveryEnabled()) {
						PetrifiableVector addIg = source.getmOnDemandMergeFields();
						ListHeaders eh = ListContainer.determineHeaders(lh, addIg);
						if(!eh.equals(shForm.getmHeaders())) {
							// Check for on-demand column existence.
							if (addIg != null) {
								ActionErrors errors = SimpleHostedRecipientsForm.validateOnDemandFieldsNotInProfile(lh.getmUserColumns(), addIg);
								if (errors != null) {
									throw new ActionUserInputException("recipients/simpleHosted.err", errors, mapping.findForward("recipientDetails"));
								}
							}
	
							shForm.setmHeaders(eh);
							shForm.getmTargetGroup().setmHeaders(eh);
						}
					}
				}
			}
		} catch (HostedListBase.ListNotFoundException e) {
			// ignore;
		}catch (ListContainer.DatasetNotFoundException e) {
			// ignore;
		}
		
		super.handleExternalChanges(oldPage, newPage, form, mapping, session);
	}
}
