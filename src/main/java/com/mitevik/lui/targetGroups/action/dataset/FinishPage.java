/*
 * Before the finish step runs, rechecks the dataset whose members the target group uses, because
 * it may have been deleted, left incomplete or restructured since it was chosen. An incomplete or
 * restructured dataset sends the user back to an earlier page with an error. A deleted dataset is
 * handed to the form's own handler. Otherwise the base finish page's check follows.
 */
package com.mitevik.lui.targetGroups.action.dataset;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.actions2.HostedObjectSubsetSelectionViewData;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.targetGroups.action.FinishPageBase;
import com.mitevik.lui.targetGroups.form.TargetGroupDatasetMembersForm;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionMapping;

public class FinishPage extends FinishPageBase
	{
    @Override
    public void handleExternalChanges(
            WizardPage          sourcePage,
            WizardPage          nextPage,
            WizardForm          _form,
            ActionMapping       mapping,
            HttpSession         session             )
        throws
        ActionUserInputException,
        InternalServerException, ActionException
        {
        // The cast throws ClassCastException unless the wizard uses a
        // TargetGroupDatasetMembersForm.
        final   TargetGroupDatasetMembersForm   form  =   (TargetGroupDatasetMembersForm)   _form;
        final   DatasetMembersSource            members         =   form.getDatasetSource( ) ;
	    // The user's cache scope from the session is what the members source uses to look up its
	    // list container.
	    CacheScope  workState   =   (CacheScope)    session.getAttribute( User.SESSION_KEY )    ;
	//
        	try
        	    {
                final   ListContainer   container   =   members.getmListContainer( workState ) ;
                // A null container skips every check below and goes straight to the base class.
                if  ( container != null )
                    {
                    // The read lock covers both the definition and the structure checks, and
                    // try-with-resources releases it even when one of them throws.
                    try(final Sync.Lock    lock    =   Sync.getReadLock( container ))
                        {
        //
        // When the viewed dataset loses its definition, the selected subset of its members becomes obsolete
        //
	                    if  ( ! container.isCompletelyDefined( ) )
	                            {
	        // Dataset is no longer completely defined
	                            members.reset( form.getmParameterSettings( )   ) ;
	                            // Clearing the viewed container sequence number and object name
	                            // drops the subset selection that pointed at the lost definition,
	                            // matching the reset of the members source just above.
	                            HostedObjectSubsetSelectionViewData subsetSelection  =   form.getSubsetSelection( ) ;
	                            subsetSelection.setViewedContainerSeqNo( null ) ;
	                            subsetSelection.setViewedObjectName( null ) ;
	                            throw   new ActionUserInputException(
	                                new ActionError( "targetGroups/dataset.err.datasetNoLongerAvailable" ),
	                                mapping.findForward( "source" ) ) ;
	                            }
	                    else
	                        {
	                        try
	                            {
	                            // A true result sends the user to the sourceDetails forward,
	                            // unlike the incomplete cases, which go to source.
	                            if  ( form.checkIfContainerStructureChangedAndReset(
	                                container,  session        ) )
	                                {
	            // Dataset definition changed
	                                throw   new ActionUserInputException(
	                                    new ActionError( "targetGroups/dataset.err.datasetDefinitionChanged" ),
	                                    mapping.findForward( "sourceDetails" ) ) ;
	                                }
	                            }
	                        catch   (   DatasetMembersSource.SelectedDatasetIncompleteException e   )
	                            {
	    // Dataset became incomplete while its structure was being checked
	                            throw   new ActionUserInputException(
	                                new ActionError( "targetGroups/dataset.err.datasetNoLongerAvailable" ),
	                                mapping.findForward( "source" ) ) ;
	                            }
	                        }
	                    }
	                }
	            }
            catch (ListContainer.DatasetNotFoundException e)
	        	{
				// The deletion goes to the form together with the source forward; if this call
				// returns without throwing, execution falls through to the base class check.
				form.handleHostedObjectDeletedAfterItWasSelected(session, mapping.findForward("source"));
	        	}
	//
	 	    super.handleExternalChanges(
	 	        sourcePage, nextPage, form,
	 	        mapping, session             ) ;
        	}
	}
