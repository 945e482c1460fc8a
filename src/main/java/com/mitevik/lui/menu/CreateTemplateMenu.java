/*
 * Offers the ways to create a user content template, plus a new folder, either in the main menu
 * bar or in the navigation pane's context menu. Each display first records which explorer tree
 * node type is selected. The menu then shows only in the content templates section and only for
 * users holding the CONTENT_TEMPLATES right. The items combine that node type with the menu
 * location inherited from PulldownMenu. The empty, newsletter-frame and upload items appear in the
 * main menu bar or under the user template parent node. The system-template item needs a selected
 * system template plus a template or stationery in the session, and the folder item appears only
 * in the context menu.
 */
package com.mitevik.lui.menu;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.MenuLocation;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.ExplorerSection;
import com.mitevik.lui.model.ExplorerTreeNodeType;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.templates.model.it028.DesignStationery;
import com.mitevik.lui.templates.model.it028.Template;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

public class CreateTemplateMenu extends PulldownMenu {

   public static final String ID = "LUICreateTemplateMenu";
   public static final String EMPTY = "createEmptyTemplate";
   public static final String NEWSLETTER_FRAME = "createNewsletterFrameTemplate";
   public static final String FROM_SYSTEM_TEMPLATE = "createTemplateFromSystemTemplate";
   public static final String UPLOAD = "uploadTemplate";
   
   /**
    * Refreshed on every prepareForDisplay and read by each item override through the outer
    * instance.
    */
   private ExplorerTreeNodeType mSelectedNodeType;
   
   public CreateTemplateMenu(String aMenuLocation) {

      super("menu.createTemplate.menuName", "svg:menu.newUserTemplate", aMenuLocation, false);

      addItem(new MenuItem("menu.createTemplate.typeEmpty", "/templates/designStationeryContent_prepareForCreate.action", PulldownMenuItemBase.URLType.PAGE,
         "showBusy()",
         null,
         null,
         "svg:menu.newUserTemplate",
         ID)
      {
         public synchronized String getID() {
            return (EMPTY);
         }

         public synchronized void prepareForDisplay(PageContext aPageContext) throws InternalServerException {

            super.prepareForDisplay(aPageContext);

            if (mVisible) {

               // Example: with a system template node selected, this is true in the main menu bar
               // but false in the context menu, where only USER_TEMPLATE_PARENT passes.
               mVisible = CreateTemplateMenu.this.mMenuLocation == MenuLocation.MAIN_MENU_BAR || mSelectedNodeType == ExplorerTreeNodeType.USER_TEMPLATE_PARENT;
            }
         }
      });

      addItem(new MenuItem("menu.createTemplate.typeNewsletterFrame", "/templates/designStationeryContent_prepareForCreateWithNewsletterFrame.action", PulldownMenuItemBase.URLType.PAGE,
         "showBusy()",
         null,
         null,
         "svg:menu.newUserTemplateNewsletterFrame",
         ID)
      {
         public synchronized String getID() {
            return (NEWSLETTER_FRAME);
         }

         public synchronized void prepareForDisplay(PageContext aPageContext) throws InternalServerException {

            super.prepareForDisplay(aPageContext);

            if (mVisible) {

               mVisible = CreateTemplateMenu.this.mMenuLocation == MenuLocation.MAIN_MENU_BAR || mSelectedNodeType == ExplorerTreeNodeType.USER_TEMPLATE_PARENT;
            }
         }
      });
      
      // Uses the FORWARD type with UPLOAD as its target, so the same string is both the item ID
      // and what the item points to.
      addItem(new MenuItem("menu.createTemplate.typeUpload", UPLOAD, PulldownMenuItemBase.URLType.FORWARD,
         "showBusy()",
         null,
         null,
         "svg:menu.uploadUserTemplate",
         ID)
      {
         public synchronized String getID() {
            return (UPLOAD);
         }

         public synchronized void prepareForDisplay(PageContext aPageContext) throws InternalServerException {

            super.prepareForDisplay(aPageContext);

            if (mVisible) {

               mVisible = CreateTemplateMenu.this.mMenuLocation == MenuLocation.MAIN_MENU_BAR || mSelectedNodeType == ExplorerTreeNodeType.USER_TEMPLATE_PARENT;
            }
         }
      });

      // HREF item with an empty URL; its onClick calls createUserTemplateFromSystemTemplate() in
      // the page and returns false so the link is not followed.
      addItem(new MenuItem("menu.createTemplate.typeSystemTemplate", "", PulldownMenuItemBase.URLType.HREF,
         "createUserTemplateFromSystemTemplate(); return false;",
         null,
         null,
         "svg:menu.newUserTemplateBasedOnSystemTemplate",
         ID)
      {

         public synchronized String getID() {
            return (FROM_SYSTEM_TEMPLATE);
         }

         public synchronized void prepareForDisplay(PageContext aPageContext) throws InternalServerException {

            super.prepareForDisplay(aPageContext);

            if (mVisible) {

               HttpSession lSession = aPageContext.getSession();
               // Needs a selected SYSTEM_TEMPLATE node and either a Template or a DesignStationery
               // stored in the session; the menu location plays no part, so this item can appear
               // in both menus.
               mVisible =
                  mSelectedNodeType == ExplorerTreeNodeType.SYSTEM_TEMPLATE 
                  && (lSession.getAttribute(Template.SESSION_KEY) != null || lSession.getAttribute(DesignStationery.SESSION_KEY) != null);
            }
         }
      });
      
		addItem(new MenuItem("menu.create.templateFolder", "", PulldownMenuItemBase.URLType.HREF,
		   null,
		   null,
		   null,
		   "svg:menu.newFolder",
		   aMenuLocation)
		{
         public synchronized String getID() {
            return "createContentTemplateFolder";
         }
         
         public synchronized void prepareForDisplay(PageContext aPageContext) throws InternalServerException {
			   
				super.prepareForDisplay(aPageContext);

   			// Unlike the other items, this assignment replaces the base visibility instead of
   			// narrowing it. It is true only in the navigation pane context menu with the user
   			// template parent selected.
   			mVisible =
   				CreateTemplateMenu.this.mMenuLocation == MenuLocation.NAVIGATION_PANE_CONTEXT_MENU 
   				&& mSelectedNodeType == ExplorerTreeNodeType.USER_TEMPLATE_PARENT;
         }          
     });
   }

   public synchronized void prepareForDisplay(PageContext aPageContext) throws InternalServerException {

      try {

         HttpSession lSession = aPageContext.getSession();
         User lUser = (User) LUIMain.getFromSessionSafely(lSession, User.SESSION_KEY);

         // The node type is read before the rights check, so it is updated even when the menu ends
         // up hidden.
         mSelectedNodeType = ExplorerTreeUtil.getTreeViewFromSession(lSession).getSelectedNodeType();
         
         mVisible = lUser.hasUserRight(UserRightType.CONTENT_TEMPLATES)
         && ExplorerSection.CONTENT_TEMPLATES.isCurrentSection(lSession);

         // Items are prepared only for a visible menu; a session lookup that throws
         // InvalidUsageException hides the menu through the catch below.
         if(mVisible) {
            super.prepareForDisplay(aPageContext);
         }
         
      }
      catch (InvalidUsageException e) {
         
         mVisible = false;
      }
   }

   public synchronized String getID() {
      
      return (ID);
   }

}
