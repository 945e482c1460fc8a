/*
 * Builds a menu whose items mirror the CustomizationWorkflowAction values and take their title,
 * target page and click handler from the CustomizationSettings stored in the session. The menu
 * appears only when the page has set PAGE_CONTEXT_KEY and settings exist. It then caches the
 * settings and the session's ListContainer, which each item reads through the outer instance. An
 * item shows only if that ListContainer is the very object the settings refer to and its action
 * reports itself visible.
 */
package com.mitevik.lui.menu;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lui.hosted.actions2.CustomizationSettings;
import com.mitevik.lui.hosted.actions2.CustomizationWorkflowAction;
import com.mitevik.lui.hosted.model.it030.ListContainer;

import java.util.ResourceBundle;

import javax.servlet.jsp.PageContext;

public class CustomizationWorkflowActionsMenu extends PulldownMenu {

   public static final String ID = "LUICustomizationWorkflowMenu";

   public static final String PAGE_CONTEXT_KEY = CustomizationWorkflowActionsMenu.class.getSimpleName() + ".pageContextKey";

   private ListContainer mListContainer;
   private CustomizationSettings mCustomizationSettings;
   /**
    * Bundle handed to each action's getOnClick, so the click handler text is built with it.
    */
   private ResourceBundle mBundle;

   /**
    * One menu item is added per workflow action.
    */
   public CustomizationWorkflowActionsMenu(String aMenuLocation, ResourceBundle aBundle) {
      
      super(null, null, aMenuLocation, true);
      mBundle = aBundle;

      CustomizationWorkflowAction[] lActions = CustomizationWorkflowAction.values();
      for(CustomizationWorkflowAction lAction : lActions) {
         
         addItem(new CustomizationMenuItem(lAction, ID));
      }
   }

   public String getID() {

      return (ID);
   }

   public synchronized void prepareForDisplay(PageContext aPageContext) throws InternalServerException {

      // Both session values are cached on every call, before the items are prepared, since the
      // items compare them.
      mCustomizationSettings = (CustomizationSettings) aPageContext.getSession().getAttribute(CustomizationSettings.SETTINGS_SESSION_KEY);
      mListContainer = (ListContainer) aPageContext.getSession().getAttribute(ListContainer.SESSION_KEY);
      
      mVisible = aPageContext.getAttribute(PAGE_CONTEXT_KEY) != null && mCustomizationSettings != null;

      if(mVisible) {
         
         super.prepareForDisplay(aPageContext);
      }
   }

   public class CustomizationMenuItem extends MenuItem {

      private final CustomizationWorkflowAction mWorkflowAction;

      protected CustomizationMenuItem(CustomizationWorkflowAction aAction, String aParentID) {
         
         // Text key and target are null here; they are filled on each display once the action is
         // known to be visible.
         super(null, null, PulldownMenuItemBase.URLType.PAGE, null, null, null, "svg:" + aAction.mSVGIconName, aParentID);
         
         mWorkflowAction = aAction;
      }

      public String getID() {
         return (mWorkflowAction.toString());
      }

      public synchronized void prepareForDisplay(PageContext aPageContext) throws InternalServerException {

         super.prepareForDisplay(aPageContext);

         // Identity comparison (==), not equals: an item hides whenever the session's
         // ListContainer is a different instance from the one the settings hold.
         mVisible = 
         mListContainer == mCustomizationSettings.getListContainer() &&
         mWorkflowAction.isVisible(mCustomizationSettings);

         if(mVisible) {
            
            mTextKey = mWorkflowAction.getTitleKey(mCustomizationSettings);
         
            // mActionURL is cleared and mAction, the title and the onClick are set from the
            // workflow action for the current settings, so each display recomputes all of them.
            mActionURL = null;
            mAction = mWorkflowAction.getPage(mCustomizationSettings);
            mOnClick = mWorkflowAction.getOnClick(mCustomizationSettings, CustomizationWorkflowActionsMenu.this.mBundle);
         }
      }
   }
}
