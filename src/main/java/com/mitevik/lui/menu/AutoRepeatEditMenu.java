/*
 * Builds the auto-repeat pulldown for a mail job with three items: edit settings, resume delivery
 * and suspend delivery. On each display the menu reads the current User and MailJob from the
 * session. It shows itself only in the job area, to users holding the AUTHORIZE right on that job,
 * and then stores three flags taken from the job's rights and delivery state. The anonymous items
 * read those outer-instance flags in their own prepareForDisplay, so the flags are filled before
 * the base class preparation runs.
 */
package com.mitevik.lui.menu;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.res.LUIResources;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

public class AutoRepeatEditMenu extends PulldownMenu {

   /**
    * ID also serves as the parent ID passed to each item's constructor.
    */
   public static final String ID = "LUIAutoRepeatMenu";
   public static final String RESUME_AUTO_REPEAT = "resumeExtended";
   public static final String SUSPEND_AUTO_REPEAT = "stopExtended";
   public static final String EDIT_AUTO_REPEAT_SETTINGS = "editAutoRepeatSettings";

   /**
    * Display flags, recomputed only when the menu passes its checks; when the menu is hidden they
    * keep their previous values.
    */
   private boolean mEditAllowed;
   private boolean mAutoRepeatSuspended;
   private boolean mExtendedDeliveryActive;
   
   protected AutoRepeatEditMenu(String aMenuLocation, LUIResources lMessages) {
     
      super("menu.mailJobs.autoRepeat", "svg:menu.autoRepeat", aMenuLocation, false);

      addItem(new MenuItem("menu.mailJobs.editAutoRepeatSettings", "/autoRepeat_loadSettings.action", PulldownMenuItemBase.URLType.PAGE,
         null,
         null,
         null,
         "svg:menu.editAutoRepeatSettings",
         ID)
      {
      
         public synchronized String getID() {
            return EDIT_AUTO_REPEAT_SETTINGS;
         }

         public synchronized void prepareForDisplay(PageContext aPageContext) throws InternalServerException {
            
            super.prepareForDisplay(aPageContext);

            // Replaces the base visibility outright rather than narrowing it, so only mEditAllowed
            // decides.
            mVisible = mEditAllowed;
         }

      });
      
      // The confirm text is localized and escaped with Util.encodeStringForJavaScript so it can
      // sit inside the single-quoted JavaScript literal; the handler returns whatever showBusyIf
      // yields for the confirm result.
      addItem(new MenuItem("menu.mailJobs.resumeAutoRepeat", "/autoRepeat_resumeDelivery.action", PulldownMenuItemBase.URLType.PAGE,
         "return showBusyIf(confirm('"+Util.encodeStringForJavaScript(lMessages.getString("menu.mailJobs.query.resumeAutoRepeat"))+"'))",
         null,
         null,
         "svg:menu.resumeSending",
         ID)
      {
      
         public synchronized String getID() {
            return (RESUME_AUTO_REPEAT);
         }

         public synchronized void prepareForDisplay(PageContext aPageContext) throws InternalServerException {
            
            super.prepareForDisplay(aPageContext);
            // Resume is offered only while the job's auto-repeat delivery is suspended.
            mVisible = mAutoRepeatSuspended;
         }

      });

		addItem(new MenuItem("menu.mailJobs.suspendAutoRepeat", "/autoRepeat_suspendDelivery.action", PulldownMenuItemBase.URLType.PAGE,
			"return showBusyIf(confirm('"+Util.encodeStringForJavaScript(lMessages.getString("menu.mailJobs.query.suspendAutoRepeat"))+"'))",
			null,
			null,
			"svg:menu.stopSending",
			ID)
		{
		
		   public synchronized String getID() {
		      return (SUSPEND_AUTO_REPEAT);
		   }

		   public synchronized void prepareForDisplay(PageContext aPageContext) throws InternalServerException {
		      
		      super.prepareForDisplay(aPageContext);

		      // Suspend is offered only while auto-repeat delivery is active, so a job that is
		      // neither suspended nor active can show at most the edit item.
		      mVisible = mExtendedDeliveryActive;
		   }

		});
   }

   public synchronized void prepareForDisplay(PageContext aPageContext) throws InternalServerException {
      
		MailJob lMailJob = null;
      HttpSession lSession = aPageContext.getSession();
		User lUser = null;
		
		try {
		   // If either lookup throws InvalidUsageException, the catch hides the whole menu. The
		   // code after the early return therefore runs only when both lookups and the rights
		   // check went through.
		   lUser = (User) LUIMain.getFromSessionSafely(lSession, User.SESSION_KEY);
			lMailJob = (MailJob) LUIMain.getFromSessionSafely(lSession, MailJob.SESSION_KEY);

	      // The AUTHORIZE right on the current job gates the whole menu; the SCHEDULE check below
	      // only affects the edit item.
	      mVisible = ApplicationArea.get(lSession) == ApplicationArea.JOB
            && User.checkRights(UserRightType.AUTHORIZE, lUser.getRightsForJob(lMailJob.getmID()));
		
		} catch (InvalidUsageException e) {
		   
			mVisible = false;
		}

		if(!mVisible) {
		   return;
		}
		
		// Editing also needs SCHEDULE on the job and support from the job itself; these flags are
		// set before the super call because the item overrides read them when prepared.
		mEditAllowed = User.checkRights(UserRightType.SCHEDULE, lUser.getRightsForJob(lMailJob.getmID())) && lMailJob.isEditAutoRepeatSettingsSupported();
		mAutoRepeatSuspended = lMailJob.isSuspendedAutoRepeatDelivery();
		mExtendedDeliveryActive = lMailJob.isActiveAutoRepeatDelivery();
		
      super.prepareForDisplay(aPageContext);
   }

   public synchronized String getID() {
      
      return (ID);
   }

}
