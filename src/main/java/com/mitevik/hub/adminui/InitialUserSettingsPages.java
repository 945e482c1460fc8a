package com.mitevik.hub.adminui;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.plugin.SessionAwarePluginServlet;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.hubplugin.it019.form.AuthenticationSettingsForm;
import com.mitevik.lui.hubplugin.it019.form.RecipientsRestrictionsSettingsForm;
import com.mitevik.lui.hubplugin.it019.form.SettingsBaseForm;
import com.mitevik.lui.hubplugin.it019.form.UserRightSettingsForm;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/*
 * Object holding information about settings pages (User rights, Authentification,
 * Recipients restrictions, etc.) that need to be displayed in a "wizard style"
 * before User or Group configuration screen.
 */
public class InitialUserSettingsPages {

   /* The settings pages of the wizard. */
   public enum Page {

      /**
       * Declaration order is not wizard order; the sequence comes from getSubsequentPage.
       */
      USER_SETTINGS("user.caption.save"),
      AUTHENTICATION_SETTINGS("user.caption.authenticationSettings"),
      USER_RIGHTS("user.caption.userRights"),
      RECIPIENTS_RESTRICTIONS("user.caption.recipientsRestrictions");

      /* Key of caption of "proceed with next/previous page" button */
      public final String mPreviousPageButtonCaptionKey;

      Page(String previousPageButtonCaptionKey) {
         mPreviousPageButtonCaptionKey = previousPageButtonCaptionKey;
      }
   }

   /* Key for identifying InitialUserSettingsPages instance in session */
   private static final String SESSION_KEY = InitialUserSettingsPages.class.toString();

   /* PIT registry domain for config page */
   private final String mRegDomain;

   /**
    * True when a new group is being created or the user has no group. Only then is the recipients
    * restrictions page shown.
    */
   private final boolean mNewScope;

   /* Sequence number of edited user */
   private int mUserSeqNo;

   /* Group of edited user */
   private String mGroup;

   /**
    * Configuration level for edited user
    */
   private ConfigLevel mUserLevel;

   /**
    * Configuration level for target scope, i.e.
    * user or group,
    * for which initial user settings are created
    */
   private ConfigLevel mScopeLevel;

   /*
    * Next page to be displayed.
    * Set to null after final page has been set in session
    */
   private Page mNextPage;

   private InitialUserSettingsPages(@NotNull UserDataForm form) throws ZXRemoteException, ZXObjectStoreException
   {
      mUserSeqNo = form.getmSeqNo();
      // An empty group string becomes null, so later checks only compare with null.
      mGroup = (form.getmGroup()!=null && !form.getmGroup().isEmpty())?form.getmGroup():null;
      mNewScope = form.ismCreateNewGroup() || mGroup==null;

      mRegDomain = SessionAwarePluginServlet.getPluginProperties("LUI").getIniString("RegistryDomain", "");

      User user = RegistryHub.getUserList().getUser(mUserSeqNo);

      // The wizard starts at authentication only for an unknown user or incomplete authentication
      // settings; otherwise it starts at the user rights page.
      if(user==null || user.isAuthenticationSettingsIncomplete())
      {
         mNextPage = Page.AUTHENTICATION_SETTINGS;
      }
      else
      {
         mNextPage = Page.USER_RIGHTS;
      }

      mUserLevel = ( mGroup == null ) ? ConfigLevel.SINGLE_USER : ConfigLevel.GROUP_USER;
      // A group user's rights are set at GROUP_USER level, but recipients restrictions apply to
      // the whole group at GROUP level.
      mScopeLevel = ( mGroup == null ) ? ConfigLevel.SINGLE_USER : ConfigLevel.GROUP;
   }

   /*
    * @return Next page to be displayed. Null if initial settings are completed.
    */
   public Page getNextPage()
   {
      return mNextPage;
   }

   /*
    * @return Subsequent page or
    * null if page after current page is the final page of initial settings
    */
   public Page getSubsequentPage()
   {
      if(mNextPage==null)
      {
         return null;
      }

      // Order: AUTHENTICATION_SETTINGS, USER_RIGHTS, RECIPIENTS_RESTRICTIONS (new scope only),
      // USER_SETTINGS, then null.
      switch(mNextPage)
      {
         case AUTHENTICATION_SETTINGS:
            return Page.USER_RIGHTS;

         case USER_RIGHTS:
            return( mNewScope ? Page.RECIPIENTS_RESTRICTIONS : Page.USER_SETTINGS );

         case RECIPIENTS_RESTRICTIONS:
            return Page.USER_SETTINGS;

         case USER_SETTINGS:
            return null;
      }

      // Reached only if a Page constant is added without a case here.
      throw new Error();
   }

   /*
    * Sets next page into session and updates mNextPage
    *
    * @return ActionForward to be returned by calling Action
    */
   private @NotNull ActionForward prepareNextPage(@NotNull HttpSession session, @NotNull ActionMapping mapping) throws InternalServerException
   {
      assert mNextPage!=null;

      try
      {
         // Each branch reads its form, stores it in the session, sets the config level, and only
         // then advances mNextPage. A store failure therefore leaves mNextPage on the same page.
         switch(mNextPage)
         {
            case AUTHENTICATION_SETTINGS:
            {
               SettingsBaseForm form = new AuthenticationSettingsForm(mRegDomain, mUserSeqNo);
               form.readFromRegistry();
               session.setAttribute("lui19AuthenticationSettingsForm", form);
               ConfigLevel.setLevel(session, mUserLevel);
               mNextPage = getSubsequentPage();
               return mapping.findForward("lui19AuthenticationSettings");
            }
            case USER_RIGHTS:
            {
               SettingsBaseForm form = new UserRightSettingsForm(mRegDomain, mUserSeqNo,
                  (Administrator)session.getAttribute(Administrator.LOGGED_IN_ADMINISTRATOR_SESSION_KEY));

               form.readFromRegistry();
               session.setAttribute("lui19UserRightSettingsForm", form);
               ConfigLevel.setLevel(session, mUserLevel);
               mNextPage = getSubsequentPage();
               return mapping.findForward("lui19UserRights");
            }
            case RECIPIENTS_RESTRICTIONS:
            {
               RecipientsRestrictionsSettingsForm form;

               // For a group, the restrictions are read and written for the group rather than for
               // the single user.
               if(mGroup==null)
               {
                  form = new RecipientsRestrictionsSettingsForm(mRegDomain, mUserSeqNo);
               }
               else
               {
                  form = new RecipientsRestrictionsSettingsForm(mRegDomain, mGroup);
               }

               form.readFromRegistry();
               session.setAttribute("lui19RecipientsRestrictionsSettingsForm", form);
               ConfigLevel.setLevel(session, mScopeLevel);
               mNextPage = getSubsequentPage();
               return mapping.findForward("lui19Recipients");
            }
            case USER_SETTINGS:
            {
               ConfigLevel.setLevel(session, mUserLevel);
               mNextPage = getSubsequentPage();
               return mapping.findForward("userSettings");
            }
         }

         throw new Error();
      }
      catch(ZXObjectStoreException | ZXRemoteException e)
      {
         throw new InternalServerException("Error preparing settings form", e);
      }
   }

   /*
    * Gets first page to display and adds it to session.
    * Updates next page to be displayed.
    *
    * @param form Used only if no instance is stored in the session yet
    *
    * @return ActionForward to be returned by calling Action
    */
   static public @NotNull ActionForward getFirstPage(@NotNull UserDataForm form, @NotNull HttpSession session, @NotNull ActionMapping mapping) throws InternalServerException
   {
      try
      {
         return init(form, session).prepareNextPage(session, mapping);
      }
      catch(ZXRemoteException | ZXObjectStoreException e)
      {
         throw new InternalServerException(e);
      }
   }

   /**
    * @param session the session
    * 
    * @return If the user configuration is currently in the wizard phase, the corresponding {@link InitialUserSettingsPages} instance,
    * <code>null</code> otherwise.
    */
   static public InitialUserSettingsPages get(HttpSession session) {
      return (InitialUserSettingsPages) session.getAttribute(SESSION_KEY);
   }

   
   /**
    * Determines the settings pages to be called. Stores them in the session. 
    * 
    * @param session the session
    * @return the initialized instance
    * @throws ZXRemoteException
    * @throws ZXObjectStoreException
    */
   static public InitialUserSettingsPages init(UserDataForm form, HttpSession session) throws ZXRemoteException, ZXObjectStoreException {
      // An instance already in the session is reused, and form is then ignored.
      InitialUserSettingsPages pages = (InitialUserSettingsPages) session.getAttribute(SESSION_KEY);
      if (pages == null) {
         // the wizard starts now
         pages = new InitialUserSettingsPages(form);
         session.setAttribute(SESSION_KEY, pages);
      }
      // update the user or group
      final User sessionUser = (User) session.getAttribute(User.SESSION_KEY);
      if (sessionUser != null) {
         pages.mGroup = sessionUser.getmGroup();
         pages.mUserSeqNo = sessionUser.getmSeqNo();
         pages.mUserLevel = ( pages.mGroup == null ) ? ConfigLevel.SINGLE_USER : ConfigLevel.GROUP_USER;
         pages.mScopeLevel = ( pages.mGroup == null ) ? ConfigLevel.SINGLE_USER : ConfigLevel.GROUP;
      }
      return pages;
   }


   /*
    * Intercepts subsequent page.
    * Prepares it and returns ActionForward.
    *
    * @param successForward Returned ActionForward if no more pages remain
    *
    * @return prepared next page or given successForward when initial settings are set up.
    */
   static public @NotNull ActionForward getSubsequentPage(@NotNull HttpSession session, @NotNull ActionMapping mapping, @NotNull ActionForward successForward) throws InternalServerException
   {
      InitialUserSettingsPages pages;

      if( (pages=(InitialUserSettingsPages)session.getAttribute(SESSION_KEY))!=null && pages.mNextPage!=null )
      {
         ActionForward forward = pages.prepareNextPage(session, mapping);

         // The instance is removed as soon as the last page is prepared. The following call then
         // returns successForward.
         if( pages.mNextPage==null )
         {
            cleanup(session);
         }

         return forward;
      }
      else
      {
         return successForward;
      }
   }

   /*
    * Remove InitialUserSettingsPages from session
    */
   static public void cleanup(@NotNull HttpSession session)
   {
      session.removeAttribute(SESSION_KEY);
   }

   /* Whether the initial settings wizard is currently active in the session.
    */
   static public boolean showInitialSettingsInfo(@NotNull HttpSession session)
   {
      return get(session)!=null;
   }
}
