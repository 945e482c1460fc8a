/*
 * Supplies the menu shown while a mail job's content is open, holding a single item that starts an
 * HTML download in the browser. The menu shows itself only in the job area, when the page has set
 * the CONTENT_OPEN attribute and the user has the CONTENT right on the job. It then loads the
 * content form from the session, and the item consults that form so it stays visible only on the
 * HTML editor tab.
 */
package com.mitevik.lui.menu;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.SetContentAction;
import com.mitevik.lui.form.ContentBaseForm;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;

import javax.servlet.jsp.PageContext;

public class ContentEditMenu extends PulldownMenu {

   public static final String ID = "LUIContentEditMenu";
   public static final String DOWNLOAD_HTML = "downloadHtml";

   /**
    * Page-scope attribute key, built from the simple class name as "ContentEditMenu.contentOpen";
    * any non-null value marks content as open.
    */
   public static final String CONTENT_OPEN = ContentEditMenu.class.getSimpleName() + ".contentOpen";
   /**
    * Loaded only after the menu passes its checks and before the base preparation, so the item
    * reads the current form.
    */
   private ContentBaseForm mContentForm;

   protected ContentEditMenu(String aMenuLocation) {
      
      super(null, null, aMenuLocation, true);

      // HREF item with an empty URL: the onClick runs downloadHTML() in the page and returns false
      // so the link itself is not followed.
      addItem(new MenuItem("menu.content.downloadHTML", "", PulldownMenuItemBase.URLType.HREF,
            "downloadHTML(); return false",
            null,
            null,
            "svg:menu.download",
            ID)
      {

         public synchronized String getID() {
            return DOWNLOAD_HTML;
         }

         public synchronized void prepareForDisplay(PageContext aPageContext) throws InternalServerException {
         
            super.prepareForDisplay(aPageContext);
            // Only narrows the base visibility: the item stays hidden on any editor tab other than
            // HTML.
            if(mVisible) {
               mVisible = mContentForm.getCurrentEditorTab() == ContentBaseForm.EditorTab.HTML;
            }
         }

      });
   }

   public synchronized void prepareForDisplay(PageContext aPageContext) throws InternalServerException {
      
      mVisible = ApplicationArea.get(aPageContext.getSession()) == ApplicationArea.JOB && aPageContext.getAttribute(CONTENT_OPEN) != null;

      if(!mVisible) {
         return;
      }
      
      try {
         
         MailJob lJob = (MailJob) LUIMain.getFromSessionSafely(aPageContext.getSession(), MailJob.SESSION_KEY);

         User lUser = (User) LUIMain.getFromSessionSafely(aPageContext.getSession(), User.SESSION_KEY);
         // A missing CONTENT right is turned into InvalidUsageException, so it shares with failed
         // session lookups the catch that hides the menu.
         if(!lUser.hasRightForJob(lJob.getmID(), UserRightType.CONTENT)) {
            
            throw new InvalidUsageException();
         }

         mContentForm = SetContentAction.getContentForm(aPageContext.getSession());

         super.prepareForDisplay(aPageContext);
         
      }
      catch (InvalidUsageException e) {
         
         mVisible = false;
      }
   }

   public synchronized String getID() {
      
      return (ID);
   }

}
