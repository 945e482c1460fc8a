/*
 * Defines the database-list target group wizard. One shared instance of each step page is held in
 * a static constant. The constructor registers seven of them as navigation pages in a fixed order,
 * plus a separate finish page, and prepareSessionForWizardBar puts a matching list of labelled
 * links into the HTTP session. registerChange decides when the finish page must be re-entered from
 * the left, based on changes to the general page and on toggles of the database source's
 * just-in-time flag, whose last seen value the form keeps between calls.
 */
package com.mitevik.lui.targetGroups.action.DBList;

import com.mitevik.lui.action.WizardAction;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.recipients.model.it019.RecipientsSource;
import com.mitevik.lui.targetGroups.action.FinishPageBase;
import com.mitevik.lui.targetGroups.action.TargetGroupWizardActionBase;
import com.mitevik.lui.targetGroups.form.TargetGroupDBListForm;

import java.util.Vector;

import javax.servlet.http.HttpSession;

public class TargetGroupDBListWizardAction extends TargetGroupWizardActionBase
	{
	//
	// Constants
	//
	    public static final WizardPage
	        SOURCE_PAGE                         =   new SourcePage() ;
	    /**
	     * The pages are static, so every instance of this action and the wizard bar refer to the
	     * same objects, which is what lets registerChange compare pages with ==.
	     */
	    public static final WizardPage
	        PARAMETERS_PAGE                     =   new ParametersPage() ;	        
	    public static final WizardPage
	        INPUT_LAYOUT_PAGE                   =   new InputLayoutPage() ;
	    public static final WizardPage
	        INPUT_PREVIEW_PAGE                  =   new InputPreviewPage() ;
	    public static final WizardPage
	        RECIPIENTS_DETAILS_PAGE             =   new RecipientsDetailsPage() ;
	    public static final WizardPage
		    DUPLICATE_ELIMINATION_PAGE			=	new DuplicateEliminationPage() ;
	    public static final WizardPage
            SUMMARY_PAGE                        =   new SummaryPage() ;
	    public static final WizardPage
	        FINISH_PAGE                         =   new FinishPageBase() ;
	//
	// Constructors
	//
	    public TargetGroupDBListWizardAction( )
	        {
	        // Registration order matches the order of the links built in
	        // prepareSessionForWizardBar, except GENERAL_PAGE, which is linked there but not
	        // registered in this constructor.
	        addNavigationPage(  SOURCE_PAGE                                          );
	        addNavigationPage(  PARAMETERS_PAGE                                      );	
	        addNavigationPage(  INPUT_LAYOUT_PAGE                                    );
	        addNavigationPage(  INPUT_PREVIEW_PAGE                                   );
	        addNavigationPage(  RECIPIENTS_DETAILS_PAGE                              );
	        addNavigationPage(  DUPLICATE_ELIMINATION_PAGE                           );
	        addNavigationPage(  SUMMARY_PAGE                                         );
	//
	        setFinishPage(      FINISH_PAGE                                          );
	        }
	//
	// Operations
	//
	    static public void  prepareSessionForWizardBar(
	        HttpSession session,
	        String title
	        )
	    	{
	    	// Each entry pairs a message key for the link label with the page it opens: the
	    	// general page first, then the seven registered pages in constructor order.
	    	Vector  pages   =   new Vector( ) ;
	//
	        pages.add(  new WizardAction.ZWizardBarPageLinkData(
	            "targetGroups/DBList.link.general",
	            GENERAL_PAGE                        )   ) ;
	        pages.add(  new WizardAction.ZWizardBarPageLinkData(
	            "targetGroups/DBList.link.source",
	            SOURCE_PAGE                        )   ) ;        
	        pages.add(  new WizardAction.ZWizardBarPageLinkData(
		        "targetGroups/DBList.link.parameters",
		        PARAMETERS_PAGE                 )   ) ;
	        pages.add(  new WizardAction.ZWizardBarPageLinkData(
		        "targetGroups/DBList.link.parameterDetails",
		        INPUT_LAYOUT_PAGE               )   ) ;
	        pages.add(  new WizardAction.ZWizardBarPageLinkData(
	            "targetGroups/DBList.link.sampleData",
	            INPUT_PREVIEW_PAGE              )   ) ;
	        pages.add(  new WizardAction.ZWizardBarPageLinkData(
	            "targetGroups/DBList.link.recipientsDetails",
	            RECIPIENTS_DETAILS_PAGE         )   ) ;
	        pages.add(  new WizardAction.ZWizardBarPageLinkData(
		        "targetGroups/DBList.link.duplicateElimination",
		        DUPLICATE_ELIMINATION_PAGE         )   ) ;
	        pages.add(  new WizardAction.ZWizardBarPageLinkData(
	            "targetGroups/DBList.link.summary",
	            SUMMARY_PAGE                    )   ) ;
            // Replaces any wizard bar content already stored under this key for the session,
            // carrying the form name targetGroupDBListForm and the given title.
            session.setAttribute(   WizardAction.WizardBarContentDescriptor.WIZARD_BAR_CONTENT_SESSION_KEY,
                    new WizardAction.WizardBarContentDescriptor( pages, session,
                        "targetGroupDBListForm", title,
                        true                           )   ) ;
	        }

	    @Override
	    public void registerChange( WizardPage page, WizardForm _form)
	        {
	        TargetGroupDBListForm   form  =   (TargetGroupDBListForm)   _form;

	        // The source is read before branching because its just-in-time flag is needed both in
	        // the unchanged branch and in the update at the end.
	        RecipientsSource    source  =   form.getmDatabaseSource( ) ;
	            if( _form.isChanged( ) )
                    {
	                // A change on the general page is handled without the base class: the finish
	                // page is flagged and the changed flag is cleared.
	                if( page == GENERAL_PAGE )
	                    {
	                    _form.setEnterFromLeftCallNeededByPage( FINISH_PAGE, true ) ;
	                    _form.setChanged(   false   ) ;
	                    }
	                else super.registerChange(  page, _form   ) ;
	                }
	            else
	                {
	                // With no edits, a toggled just-in-time flag still forces the finish page to
	                // be re-entered; a previous false and a current true flags it, while equal
	                // values leave it alone.
	                if( source.isJustInTime( )  !=  form.ismPreviousJustInTime( ) )
	                            _form.setEnterFromLeftCallNeededByPage( FINISH_PAGE, true ) ;
	                }
	        // Recorded on every call, whichever branch ran, so the next call compares against the
	        // value seen now.
	        form.setmPreviousJustInTime(    source.isJustInTime( )        ) ;
	    	}

	}
