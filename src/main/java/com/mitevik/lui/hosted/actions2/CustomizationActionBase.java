/*
 * Serves as the Struts2 action base for editing, previewing, saving, resetting and deploying
 * member-area customizations of a list container. Per-user state lives in a CustomizationSettings
 * model kept in the HTTP session. setServletRequest reads the container from the session.
 * getModelExceptionAware then reuses or creates the settings, and prepareBeforeExecute requires
 * them to exist before any action step runs. Most public entry points wrap executeUserAction in
 * execute, or write a JSON reply through executeAjax, and both of those log the request first.
 * Static helpers build preview URLs and pass the customization ticket along as the CST parameter.
 * Subclasses supply the object type, buffer loading, validation, model transfer, draft deletion
 * and persistence.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.net.InternalJSPRequest;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2Action;
import com.mitevik.lib.struts2.Struts2ActionBase;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.CustomDesignUtil;
import com.mitevik.lui.actions2.LUIStruts2ModelDrivenAction;
import com.mitevik.lui.hosted.form.CustomizationStatus;
import com.mitevik.lui.hosted.form.MemberAreaCustomizationStatus;
import com.mitevik.lui.hosted.model.CustomizableLayoutPartWithDefaultBody;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.HostedImageReferenceHolder;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it019.SubscriberMessagePageType;
import com.mitevik.lui.hosted.model.it030.CustomizableLayoutPart;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListLayoutCustomization;
import com.mitevik.lui.hosted.model.it030.LayoutCustomization;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MemberAreaLayoutCustomization;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.hosted.model.it030.PageKey;
import com.mitevik.lui.hosted.model.it030.PageLayout;
import com.mitevik.lui.hosted.model.it030.TemplateKey;
import com.mitevik.lui.hosted.subs.action.ListContainerBaseAction;
import com.mitevik.lui.hosted.subs.action.MessageDetails;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.model.HostedImagesView;
import com.mitevik.lui.servlet.HostedImageServlet;

import java.net.MalformedURLException;
import java.util.Iterator;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * base class for members area customization actions
 */
public abstract class CustomizationActionBase extends LUIStruts2ModelDrivenAction< CustomizationSettings>
{
   /** view jsp result */
   public static final String VIEW = "showPreview";

   /** edit jsp result */
   public static final String EDIT = "edit";

   /** the property of the JSON response document that will contain the validation error messages */
   public static final String VALIDATION_ERROR_MESSAGES = "validationErrorMessages";

   /** name of parameter in which the ticket to identify a concurrent customization instance is provided */
   public static final String CUSTOMIZATION_STATUS_TICKET = "CST";

   /** URL parameter: ignore local custom content */
   public static final String URL_PARAM_IGNORE_LOCAL_CUSTOM_CONTENT = "iLCC";

   /** URL parameter: customization version of the page body */
   public static final String URL_PARAM_PAGE_BODY_CUSTOMIZATION_VERSION = "pBCV";

   /** URL parameter: customization version of the outer template */
   public static final String URL_PARAM_OUTER_TEMPLATE_CUSTOMIZATION_VERSION = "oTCV";

   /** URL parameter: notification mail styles */
   public static final String URL_PARAM_NOTIFICATION_MAIL_STYLES = "nMS";

   /** URL parameter: customization version of the list page template */
   public static final String URL_PARAM_LIST_PAGE_TEMPLATE_CUSTOMIZATION_VERSION = "lPTCV";

   /** URL parameter: customization version of the error template */
   public static final String URL_PARAM_ERROR_TEMPLATE_CUSTOMIZATION_VERSION = "eTCV";

   /** URL parameter: customization version of the message page */
   public static final String URL_PARAM_MESSAGE_PAGE_CUSTOMIZATION_VERSION = "mPCV";

   /** URL parameter: customization version of the message page content */
   public static final String URL_PARAM_MESSAGE_PAGE_CONTENT_CUSTOMIZATION_VERSION = "mPCCV";

   /** URL parameter: message page type */
   public static final String URL_PARAM_MESSAGE_PAGE_TYPE = "mPT";


   /** the template to be used by default for subscriber pages */
   public static final String DEFAULT_SUBSCRIBER_PAGES_TEMPLATE = "/V2/JSP/defaultSubscriberPagesTemplate.jsp";

   /** the template to be used by default for error message pages within the subscriber area */
   public static final String DEFAULT_SUBSCRIBER_ERROR_MESSAGE_TEMPLATE = "/V2/JSP/defaultSubscriberErrorMessageTemplate.jsp";

   /** the template to be used by default for HTML notification mails to subscribers */
   public static final String DEFAULT_SUBSCRIBER_NOTIFICATION_MAIL_TEMPLATE = "/V2/JSP/defaultSubscriberNotificationMailTemplateHTML.jsp";

   /** the template to be used by default for plain text notification mails to subscribers */
   public static final String DEFAULT_SUBSCRIBER_NOTIFICATION_MAIL_TEMPLATE_PLAIN = "/V2/JSP/defaultSubscriberNotificationMailTemplatePlain.jsp";

   /** the V1 template to be used by default for error message pages within the subscriber area */
   public static final String DEFAULT_V1_SUBSCRIBER_ERROR_MESSAGE_TEMPLATE = "/V1/JSP/defaultSubscriberErrorMessageTemplate.jsp";

   /** the V1 template to be used by default for subscriber pages */
   public static final String DEFAULT_V1_SUBSCRIBER_PAGES_TEMPLATE = "/V1/JSP/defaultTemplate.jsp";


   /** the property of the JSON response document that will contain the new preview url postfix once the selected list template has changed */
   public static final String NEW_PREVIEW_URL_SUFFIX = "newPreviewURLSuffix";

   /** the property of the JSON response document that will contain the new preview url once the selected list template has changed */
   public static final String NEW_PREVIEW_URL = "newPreviewURL";

   /**
    * Without an mPT request parameter this returns the generic customization details. Otherwise
    * the parameter must hold the exact name of a SubscriberMessagePageType constant, because
    * Enum.valueOf throws IllegalArgumentException for any other text.
    */
   public static MessageDetails getMessageDetails(HttpServletRequest request)
   {
      final String messagePageType = request.getParameter(URL_PARAM_MESSAGE_PAGE_TYPE);
      return messagePageType == null ? MessageDetails.GENERIC_CUSTOMIZATION_MESSAGE_DETAILS : MessageDetails.getDummyMessageDetails(
            SubscriberMessagePageType.valueOf(messagePageType)
      );
   }

   /** the Settings for the customization instance in this session */
   protected CustomizationSettings mSettings;

   /** the current member's owner instance */
   protected ListContainer mContainer;

   /**
    * The value is set on new settings in createNewViewData and set again in prepareBeforeExecute
    * on every request. So the settings object shared through the session always follows whichever
    * subclass action ran last.
    */
   public abstract CustomizationSettings.SelectedObjectType getSelectedObjectType();

   /**
    * Reuses the customization status already in the session. If none is there, it creates one in
    * the standard-subscribe membership state. This method does not put a new status into the
    * session itself; the caller stores the returned settings.
    */
   @Override
   protected CustomizationSettings createNewViewData()
   throws
   InternalServerException,
   Struts2ModelDrivenActionBase.GetModelAbortedException,
   InvalidUsageException,
   ZXObjectStoreException
   {
      // The attribute is cast to the member-area subtype, so any status stored under this key must
      // be of that type.
      MemberAreaCustomizationStatus status = (MemberAreaCustomizationStatus) mSession.getAttribute(CustomizationStatus.SESSION_KEY);
      if (status == null)
      {
         status = new MemberAreaCustomizationStatus(mSession);
         status.setMembershipState(CustomizationStatus.MembershipState.NEW_MEMBER_STANDARD_SUBSCRIBE);
      }

      // The preview base URL is taken from the hosted image servlet for the current user and
      // response. Image preview links in the edit buffer are built against it.
      final CustomizationSettings settings = new CustomizationSettings(
            mContainer,
            mCurrentUser,
            mBundle,
            mSession,
            status,
            HostedImageServlet.getPreviewBaseUrl(mCurrentUser, mResponse)
      );
      settings.setSelectedObjectType(getSelectedObjectType());
      // New settings start with the plain text part hidden.
      settings.setPlainTextPartShown(false);

      return settings;
   }

   /**
    * Logs the action class simple name, servlet path and query string before delegating. For
    * example it logs "SomeAction: /x.html?CST=t", or only "SomeAction: /x.html" when there is no
    * query string.
    */
   @Override
   public String execute(Struts2Action.Executor executor)
   {
      final String queryString = mRequest.getQueryString();
      LUIMain.sLogger.logSessionActivity(
            mSession,
            getClass().getSimpleName() + ": " + mRequest.getServletPath() + (queryString == null ? "" : "?" + queryString)
      );
      return super.execute(executor);
   }

   /**
    * Logs the same way as execute and then hands the executor to the superclass single-argument
    * executeAjax.
    */
   public String executeAjax(Struts2Action.AjaxExecutor executor, Struts2Action.SessionMode mode)
   {
      final String queryString = mRequest.getQueryString();
      LUIMain.sLogger.logSessionActivity(
            mSession,
            getClass().getSimpleName() + ": " + mRequest.getServletPath() + (queryString == null ? "" : "?" + queryString)
      );
      return super.executeAjax(executor);
   }

   public String acceptAjaxActionCall()
   {
      // A login-protected ping that writes only the OK marker to the JSON reply.
      return executeAjax(DataAjaxResult::writeOk, Struts2Action.SessionMode.REQUIRE_LOGIN);
   }

   /**
    * write the preview url (and its list specific suffix) for the list chosen for the preview
    */
   public String saveShowPreviewForListChoice()
   {
      // The client calls this after choosing which list to preview. It gets back a URL suffix and
      // a full preview URL in the JSON reply.
      return executeAjax((res) -> {
         // The sequence number comes from the customization status, and the list is looked up by
         // its string form.
         final int seqNo = mSettings.getCustomizationStatus().getSeqNoOfListToShowPreviewFor();
         // -1: no list chosen
         final HostedListBase list = seqNo == -1 ? null : mSettings.getListContainer().getHostedList(String.valueOf(seqNo));

         if (list != null)
         {
            // Example suffix: "&mListId=<encoded id>". For message pages it also gets
            // "&mPT=<selected page>", so the preview opens the matching message page.
            String suffix = "&mListId=" + list.getCustomizationId().getURLEncodedListId();
            if (mSettings.getSelectedObjectType() == CustomizationSettings.SelectedObjectType.MESSAGE_PAGE)
               suffix = suffix + "&" + URL_PARAM_MESSAGE_PAGE_TYPE + "=" + mSettings.getSelectedMessagePage();

            res.writeString(NEW_PREVIEW_URL_SUFFIX, suffix);
         }
         else
         {
            // An empty suffix is still written, so the client can tell that no list is selected.
            res.writeString(NEW_PREVIEW_URL_SUFFIX, "");
         }

         // If single-list mode has no required list, the exception is swallowed and the
         // newPreviewURL property is simply absent from the reply.
         try
         {
            res.writeString(NEW_PREVIEW_URL, mSettings.getPreviewURL(mRequest, null, CustomizationVersion.EDIT, false));
         }
         catch (ListContainer.RequiredListForSingleListModeNotFoundException e)
         {
            // no preview url is written in this case
         }
         catch (MalformedURLException e)
         {
            // A malformed URL is turned into an internal server error, which ends the AJAX call.
            throw new InternalServerException("Unable to determine new preview url", e);
         }

         res.writeOk();
      }, Struts2Action.SessionMode.REQUIRE_LOGIN);
   }

   /**
    * validate the sources before toggling the preview and write the error messages, if any
    */
   public String validateBeforePreviewToggle()
   {
      // Validates the edited sources before the UI switches tabs. Errors are reported as HTML for
      // page types, or as editor dirty flags for the two mail types.
      return executeAjax((res) -> {
         final ActionErrors errors = validateSources();

         if (errors != null && !errors.empty())
         {
            // Dataset mails and mail templates skip the HTML error text and take the else branch.
            if (mSettings.getSelectedObjectType() != CustomizationSettings.SelectedObjectType.DATASET_MAIL
                  && mSettings.getSelectedObjectType() != CustomizationSettings.SelectedObjectType.MAIL_TEMPLATE)
            {
               final StringBuilder messages = new StringBuilder();
               // Inserting at position 0 of the empty builder gives the same result as appending
               // the intro text and opening list tag.
               messages.insert(0, "<span class='error'>" + getText("hosted/customization/editSubscriberPage.err.intro") + "<ul>");

               // Only errors stored under the "errors" property are read. Errors under other
               // properties are not listed.
               Iterator iterator = errors.get("errors");
               while (iterator.hasNext())
               {
                  final ActionError error = (ActionError) iterator.next();
                  final String key = error.getKey();
                  final Object[] values = error.getValues();
                  // Each error's resource key is formatted with the first two of its values.
                  messages.append(getText(key, (String) values[0], (String) values[1]));
               }

               messages.append("</ul></span>");

               // The markup is written under validationErrorMessages. The edit buffer, cast to the
               // HTML buffer type, then has its preview tab turned off, so the UI stays on the
               // source view.
               res.writeString(VALIDATION_ERROR_MESSAGES, messages.toString());

               ((CustomizationEditBufferHTML) mSettings.getEditBuffer()).setPreviewTabActive(false);
            }
            else
            {
               // For the mail types, both editors are marked dirty instead.
               mSettings.setPlainEditorDirty(true);
               mSettings.setHtmlEditorDirty(true);
            }
         }

         // OK is written whether or not validation failed. The client tells the cases apart by
         // whether validationErrorMessages is present.
         res.writeOk();
      }, Struts2Action.SessionMode.REQUIRE_LOGIN);
   }

   /**
    * Subclass hook that removes the draft of its object type from the container. deleteDraft calls
    * it while holding the container write lock.
    */
   public abstract void handleDeleteDraft() throws ZXObjectStoreException, InternalServerException;

   public String deleteDraft()
   {
      return execute(() -> {
         // Enters the gatekeeper first and then takes the container's write lock.
         // Try-with-resources releases them in reverse order, even when the deletion or the store
         // throws.
         try (Gatekeeper gk = LUIMain.GATEKEEPER.enter(); Sync.Lock lock = Sync.getWriteLock(mSettings.getListContainer()))
         {
            handleDeleteDraft();
            // Persists the container for the current user while the lock is still held, so the
            // deletion is saved atomically with respect to other writers.
            mSettings.getListContainer().store(mCurrentUser);

            return "redirectToOverview";
         }
      });
   }

   public String showOverview()
   {
      // Only routes to the overview result, after the usual execute logging.
      return execute(() -> "overview");
   }

   /**
    * Returns null when no page key is given. Otherwise it delegates, passing primer as the
    * absolute-URL flag and keeping the version and ignore flag.
    */
   public static StringBuilder getPathToPreviewPageForJSP(
         ListContainer container,
         PageKey pageKey,
         final String customizationTicket,
         final HttpServletRequest currentRequest,
         final CustomizationVersion version,
         final boolean isListPageTemplate,
         final boolean ignoreLocalCustomContent,
         final boolean primer
   ) throws InternalServerException
   {
      if (pageKey == null)
         return null;

      return getPathToPreviewPage(
            container,
            pageKey,
            customizationTicket,
            currentRequest,
            isListPageTemplate,
            primer,
            version,
            ignoreLocalCustomContent
      );
   }

   /**
    * Builds an absolute message page path. It uses the single-list message page key in SINGLE
    * membership mode and the general one otherwise, with no list page template flag. It then
    * appends the message page content and outer template customization versions for the given
    * version.
    */
   public static StringBuilder getBasePathToPreviewPageForMessage(
         final ListContainer container,
         final String customizationTicket,
         final HttpServletRequest currentRequest,
         final CustomizationVersion version)
   throws InternalServerException
   {
      final StringBuilder path = getPathToPage(
            container,
            container.getMembershipAreaMode() == MembershipAreaMode.SINGLE ? PageKey.MESSAGE_PAGE_SINGLE_LIST : PageKey.MESSAGE_PAGE,
            customizationTicket,
            currentRequest,
            false,
            true,
            false
      );

      LayoutCustomization.appendMessagePageContentCustomizationVersionToPath(
            version,
            path
      );

      LayoutCustomization.appendOuterTemplateCustomizationVersion(
            version,
            path
      );

      return path;
   }

   /**
    * Extends the base message path with "&mPT=<type>", using the enum's string form. It optionally
    * adds the ignore-customization flag set to "true".
    */
   public static StringBuilder getPathToPreviewPageForMessage(
         ListContainer container,
         String customizationTicket,
         HttpServletRequest currentRequest,
         SubscriberMessagePageType messageType,
         final CustomizationVersion version,
         final boolean ignoreLocalCustomContent)
   throws InternalServerException
   {
      final StringBuilder path = getBasePathToPreviewPageForMessage(container, customizationTicket, currentRequest, version);

      path
      .append('&')
      .append(URL_PARAM_MESSAGE_PAGE_TYPE)
      .append('=')
      .append(messageType);

      if (ignoreLocalCustomContent)
      {
         path.append('&').append(PageBlockContentResolverBase.IGNORE_CUSTOMIZATION).append("=true");
      }

      // The showEditPreview value of the current request is copied in URL-encoded form, so a
      // nested preview keeps the caller's edit preview choice.
      if (currentRequest.getParameter("showEditPreview") != null)
         path.append('&').append("showEditPreview").append('=').append(Util.encodeURLString(currentRequest.getParameter("showEditPreview")));

      return path;
   }

   /**
    * Builds the page path and appends the page body customization version. For example, an EDIT
    * version makes the preview render the draft body.
    */
   public static StringBuilder getPathToPreviewPage(
         final ListContainer container,
         @NotNull final PageKey key,
         final String ticket,
         final HttpServletRequest request, final boolean listPageTemplate,
         final boolean absolute,
         CustomizationVersion version,
         final boolean ignoreLocalCustomContent
   ) throws InternalServerException
   {
      final StringBuilder result = getPathToPage(container, key, ticket, request, listPageTemplate, absolute, ignoreLocalCustomContent);

      LayoutCustomization.appendPageBodyCustomizationVersion(
            version,
            result
      );
      return result;
   }

   /**
    * Builds a preview URL for a page key. It is made from an .html page name, an optional absolute
    * host prefix, the session id, a container or list identifier, the ticket and list template
    * flags.
    */
   public static StringBuilder getPathToPage(
         final ListContainer container,
         @NotNull final PageKey key,
         final String ticket,
         final HttpServletRequest request,
         final boolean listPageTemplate,
         final boolean absolute,
         final boolean ignoreLocalCustomContent) throws InternalServerException
   {
      // Everything from the first dot onward becomes ".html". For example "sl/subscribe.jsp" gives
      // "sl/subscribe.html", and "a.b.jsp" gives "a.html".
      String jspPage = key.mJspPage;
      int pos = jspPage != null ? jspPage.indexOf('.') : -1;
      if (pos > -1)
         jspPage = jspPage.substring(0, pos) + ".html";

      // Outside MULTIPLE mode every "sl/" is removed, so "sl/subscribe.html" becomes
      // "subscribe.html".
      if (container.getMembershipAreaMode() != MembershipAreaMode.MULTIPLE)
         jspPage = jspPage.replace("sl/", "");

      StringBuilder url = new StringBuilder();

      // An absolute URL starts with the subscriber pages protocol and host for this container,
      // followed by "/list".
      if (absolute)
      {
         final String hostName = HostedUtil.getSubscriberPagesServerProtocolAndHost(container);

         url.append(hostName);
         url.append("/list");
      }
      url.append('/');
      url.append(jspPage);
      // The session id is embedded as a path parameter, so the preview request runs in the same
      // session as the editor. Per the servlet API, getSession() creates a session if none exists.
      url.append(";jsessionid=").append(request.getSession().getId());

      // Multi-list mode identifies the container. Otherwise the single list's customization id is
      // used, falling back to the container when that list cannot be found.
      if (container.getMembershipAreaMode() == MembershipAreaMode.MULTIPLE)
      {
         ListContainerBaseAction.addContainerToURL(url, container, request);
      }
      else
      {
         try
         {
            ListContainerBaseAction.addListIdToURL(url, container, container.getListForSingleListMode().getCustomizationId(), request);
         }
         catch (ListContainer.RequiredListForSingleListModeNotFoundException e)
         {
            ListContainerBaseAction.addContainerToURL(url, container, request);
         }
      }

      // Whether the ticket goes after "?" or "&" depends on what the identifier step already
      // added. prepareQueryString checks this.
      appendCustomizationTicket(ticket, url);

      // "lPTCV=true" is added only for list page templates. "iLCC=true" is added only together
      // with it. Example tail: "...&CST=t&lPTCV=true&iLCC=true".
      if (listPageTemplate)
      {
         prepareQueryString(url);

         url.append(URL_PARAM_LIST_PAGE_TEMPLATE_CUSTOMIZATION_VERSION).append("=true");

         if (ignoreLocalCustomContent)
         {
            prepareQueryString(url);

            url.append(URL_PARAM_IGNORE_LOCAL_CUSTOM_CONTENT).append("=true");
         }
      }

      return url;
   }

   /**
    * A null ticket leaves the URL unchanged. Otherwise it appends "?CST=t" or "&CST=t".
    */
   public static void appendCustomizationTicket(final String ticket, final StringBuilder url)
   {
      if (ticket != null)
      {
         prepareQueryString(url);

         url.append(CUSTOMIZATION_STATUS_TICKET).append('=').append(ticket);
      }
   }

   /**
    * The parameter-map counterpart of the URL variant. A null ticket adds nothing.
    */
   public static void appendCustomizationTicket(final String ticket, final InternalJSPRequest.Parameters parameters)
   {
      if (ticket != null)
         parameters.put(CUSTOMIZATION_STATUS_TICKET, ticket);
   }

   /**
    * Copies an incoming CST value unchanged into internal JSP parameters, so nested renderings
    * stay tied to the same customization instance.
    */
   public static void forwardCustomizationTicketToParameters(final HttpServletRequest request, final InternalJSPRequest.Parameters params)
   {
      String value = request.getParameter(CUSTOMIZATION_STATUS_TICKET);
      if (value != null)
         params.put(CUSTOMIZATION_STATUS_TICKET, value);
   }

   /**
    * The URL counterpart of forwardCustomizationTicketToParameters. The value is appended exactly
    * as received, with no re-encoding.
    */
   public static void forwardCustomizationTicketToPath(final HttpServletRequest request, final StringBuilder path)
   {
      String value = request.getParameter(CUSTOMIZATION_STATUS_TICKET);
      if (value != null) {
         prepareQueryString(path);
         path.append(CUSTOMIZATION_STATUS_TICKET).append('=').append(value);
      }
   }

   /**
    * Appends "&" if the builder contains "?" anywhere, and "?" otherwise. For example "/a.html"
    * becomes "/a.html?", and "/a.html?x=1" becomes "/a.html?x=1&".
    */
   public static void prepareQueryString(final StringBuilder url)
   {
      if (url.indexOf("?") > -1)
         url.append('&');
      else
         url.append('?');
   }

   /**
    * The flag is forwarded as "true" whenever the parameter is present at all, so even
    * "lPTCV=false" is passed on as true.
    */
   public static void forwardListPageTemplateParameter(final HttpServletRequest request, final InternalJSPRequest.Parameters params)
   {
      if (request.getParameter(URL_PARAM_LIST_PAGE_TEMPLATE_CUSTOMIZATION_VERSION) != null) {
         params.put(URL_PARAM_LIST_PAGE_TEMPLATE_CUSTOMIZATION_VERSION, "true");
      }
   }

   /**
    * A status in the session takes precedence over the request parameter. If the status exists but
    * its ticket is null, the request parameter is not consulted and nothing is appended.
    */
   public static void appendCustomizationTicketIfPresentInSession(final HttpServletRequest request, final StringBuilder url)
   {
      String ticket;

      final CustomizationStatus status = (CustomizationStatus) request.getSession().getAttribute(CustomizationStatus.SESSION_KEY);
      if (status != null)
         ticket = status.getmTicket();
      else
         ticket = request.getParameter(CUSTOMIZATION_STATUS_TICKET);

      if (ticket != null)
         appendCustomizationTicket(ticket, url);
   }

   /**
    * Same ticket lookup as the URL variant, writing into a parameter map.
    */
   public static void appendCustomizationTicketIfPresentInSession(final HttpServletRequest request, final InternalJSPRequest.Parameters params)
   {
      String ticket;

      final CustomizationStatus status = (CustomizationStatus) request.getSession().getAttribute(CustomizationStatus.SESSION_KEY);
      if (status != null)
         ticket = status.getmTicket();
      else
         ticket = request.getParameter(CUSTOMIZATION_STATUS_TICKET);

      if (ticket != null)
         appendCustomizationTicket(ticket, params);
   }

   /**
    * A request counts as a customization preview only when a CST parameter is present. Any value,
    * even an empty one, qualifies.
    */
   public static boolean isRequestForCustomizationPreview(final ServletRequest request)
   {
      return request.getParameter(CUSTOMIZATION_STATUS_TICKET) != null;
   }

   /**
    * the user actions handled by {@link #executeUserAction(UserAction, boolean)}
    */
   protected enum UserAction
   {
      /**
       * executeUserAction tests these constants for SHOW_PREVIEW, TOGGLE, RESET_EDIT_SOURCE,
       * COMPARE_DRAFT_WITH_PRODUCTION and DEPLOY_ALL first. Only the remaining constants go
       * through the locked branch.
       */
      SHOW_SELECTED, SHOW_PREVIEW, TOGGLE, RESET_EDIT_SOURCE, COMPARE_DRAFT_WITH_PRODUCTION, SAVE_EDIT_SOURCE, DEPLOY_ALL, RESET_EDIT_SOURCE_TO_PUBLIC, RESET_EDIT_SOURCE_TO_DEFAULT
   }

   /**
    * Editing states shown to the user. Each carries a CSS class for emphasis, a message resource
    * key and whether the system default is the active version.
    */
   public static enum ModelState
   {
      /** the saved data is incompatible with the current object type */
      INCOMPATIBLE("veryImportantMessage", "hosted/customization.msg.modelStateIncompatible", false),

      /** System Default version is active, no modification made */
      SYSTEM_DEFAULT_CLEAN("slightlyemphasizedgroup", "hosted/customization.msg.modelStateDefaultPublic", true),

      /** System Default version is active, additional system default information was added to draft since last save */
      SYSTEM_DEFAULT_DIRTY("veryImportantMessage", "hosted/customization.msg.modelStateDefaultDirty", true),

      /** Dirty Draft version is active, modifications were made since last save */
      CUSTOMIZED_DIRTY("veryImportantMessage", "hosted/customization.msg.modelStateCustomDraftDirty", false),

      /** Non-dirty Draft version is active.  It is same as Public version.  With no modification made after save */
      CUSTOMIZED_CLEAN("thBox", "hosted/customization.msg.modelStateCustomDraftPublic", false),

      /** The draft is legacy and the current missing draft customization
       *  is overwritten by the current customized public customization.
       *  so clean draft now contains custom content */
      LEGACY_DRAFT_CUSTOM_PUBLIC("thBox", "hosted/customization.msg.modelStateLegacyDraftCustomPublic", false),

      /** The draft is legacy and the current missing draft customization
       *  is overwritten by the current system default public customization.
       *  so clean draft now contains system default content */
      LEGACY_DRAFT_DEFAULT_PUBLIC("slightlyemphasizedgroup", "hosted/customization.msg.modelStateLegacyDraftDefaultPublic", false);

      /**
       * Checks the flags in a fixed order: incompatible, then legacy draft, then dirty buffer,
       * then clean. For example, incompatible=false, legacy=false, dirty=true and
       * editCustomized=false give SYSTEM_DEFAULT_DIRTY. productionVersionCustomized matters only
       * when a legacy draft was found.
       */
      public static ModelState fromCustomizationStatus(
            final boolean objectTypeIncompatible,
            final boolean bufferDirty,
            final boolean editVersionCustomized,
            final boolean productionVersionCustomized,
            final boolean legacyDraftFound)
      {
         if (objectTypeIncompatible)
            return INCOMPATIBLE;
         else if (legacyDraftFound)
            return productionVersionCustomized ? LEGACY_DRAFT_CUSTOM_PUBLIC : LEGACY_DRAFT_DEFAULT_PUBLIC;
         else if (bufferDirty)
            return editVersionCustomized ? CUSTOMIZED_DIRTY : SYSTEM_DEFAULT_DIRTY;
         else
            return editVersionCustomized ? CUSTOMIZED_CLEAN : SYSTEM_DEFAULT_CLEAN;
      }

      /** the CSS style name used to emphasize this state */
      public final String mDisplayClassName;

      /**
       * Resource bundle key of the text that describes this state.
       */
      public final String mDescriptionResourceKey;

      /** is the System Default version currently showing? */
      public final boolean mSystemDefault;

      /**
       * Only the two SYSTEM_DEFAULT constants pass true for the system default flag.
       */
      private ModelState(
            final String displayClassName,
            final String descriptionResourceKey,
            final boolean newSystemDefault)
      {
         this.mDisplayClassName = displayClassName;

         this.mDescriptionResourceKey = descriptionResourceKey;

         this.mSystemDefault = newSystemDefault;
      }
   }

   /**
    * Subclasses can override the key to keep their settings apart from other customization actions
    * in the same session.
    */
   protected String getSettingsSessionKey()
   {
      return CustomizationSettings.SETTINGS_SESSION_KEY;
   }

   /**
    * Returns null when the user, container or session is missing. Otherwise it resolves the
    * settings once per action instance and caches them in mSettings.
    */
   @Override
   protected CustomizationSettings getModelExceptionAware()
   throws InternalServerException
   {
      if (mCurrentUser == null || mContainer == null || mSession == null)
         return null;

      if (mSettings == null)
      {
         CustomizationSettings settings = (CustomizationSettings) mSession.getAttribute(getSettingsSessionKey());
         // create new settings if none are stored or the stored ones belong to another container
         if (settings == null || mContainer != settings.getListContainer())
         {
            try
            {
               settings = createNewViewData();
            }
            catch (Struts2ModelDrivenActionBase.GetModelAbortedException | ZXObjectStoreException | InvalidUsageException e)
            {
               // The checked creation failures are wrapped in an InternalServerException, the only
               // exception this method declares.
               throw new InternalServerException(e);
            }

            // The session copy is what later requests in the same session reuse.
            mSession.setAttribute(getSettingsSessionKey(), settings);
         }

         mSettings = settings;
      }

      return mSettings;
   }

   /**
    * Store reference to list container in field.
    * @see com.mitevik.lui.actions2.LUIStruts2ModelDrivenAction#setServletRequest(javax.servlet.http.HttpServletRequest)
    */
   @Override
   public void setServletRequest(final HttpServletRequest request)
   {
      // The container is read from the session only after the superclass has handled the request.
      super.setServletRequest(request);

      mContainer = (ListContainer) mSession.getAttribute(ListContainer.SESSION_KEY);
   }

   @Override
   public void prepareBeforeExecute(final Enum<?> methodName)
   throws
   com.mitevik.lib.struts.InvalidUsageException,
   com.mitevik.lib.struts.InternalServerException,
   com.mitevik.lib.struts.ActionException
   {
      // The settings must already have been resolved through the model lookup. Without them every
      // action step fails with InvalidUsageException.
      if (mSettings == null)
         throw new InvalidUsageException();

      // The settings are prepared with the session before the superclass preparation runs. The
      // selected object type is reapplied afterward.
      mSettings.prepareBeforeExecute(mSession);

      super.prepareBeforeExecute(methodName);

      mSettings.setSelectedObjectType(getSelectedObjectType());
   }

   /** prepare and deploy the object selected in the UI */
   public String showSelectedPage()
   {
      // Runs the SHOW_SELECTED action through execute without showing the edit version.
      return execute(() -> executeUserAction(UserAction.SHOW_SELECTED, false));
   }

   /**
    * switch the settings to edit mode
    * @return {@link #EDIT}
    */
   public String showEdit()
   {
      // Bypasses execute, so there is no logging or login handling. Null settings are tolerated
      // and EDIT is still returned.
      if (mSettings != null)
         mSettings.setEditMode(true);

      return EDIT;
   }

   /**
    * show the preview of the selected object
    */
   public String showPreview()
   {
      return execute(() -> executeUserAction(UserAction.SHOW_PREVIEW, false));
   }

   /**
    * load the sources of the selected object and switch to edit mode
    */
   public String selectBodyForEdit()
   {
      // Loads the stored edit sources into the buffer and switches to edit mode. It redirects to
      // the edit page unless validation fails.
      return execute(() -> executeUserAction(UserAction.SHOW_PREVIEW, true));
   }

   /**
    * toggle preview content to show 'edit' version
    */
   public String showEditVersion()
   {
      // Uses the TOGGLE branch, which only sets edit mode. The result is "compare" while the
      // compare view is showing.
      return execute(() -> executeUserAction(UserAction.TOGGLE, true));
   }

   /**
    * toggle preview content to show production version
    */
   public String showProductionVersion()
   {
      return execute(() -> executeUserAction(UserAction.TOGGLE, false));
   }

   /**
    * show raw source code (HTML) to the user
    */
   public String showEditSource()
   {
      // Takes the same path as selectBodyForEdit.
      return execute(() -> executeUserAction(UserAction.SHOW_PREVIEW, true));
   }

   /**
    * Save the current CKEditor edit toggle state
    * @return the result of the ajax call
    */
   public String saveCKEditorToggleState()
   {
      return executeAjax((res) -> {
         // OK is written only when the buffer is a styled HTML buffer. The CKEditor visibility
         // then copies that buffer's preview tab state.
         if (mSettings.getEditBuffer() instanceof CustomizationEditBufferStyledHTML bufferEditor)
         {
            mSettings.setCkEditorVisible(bufferEditor.isPreviewTabActive());
            res.writeOk();
         }
      }, Struts2Action.SessionMode.REQUIRE_LOGIN);
   }

   /**
    * Hide CKEditor, and convert content to expert mode
    * @return redirectToEdit, a redirect with edit purpose
    */
   public String convertEditSourceToExpert()
   {
      // Hides CKEditor, converts the HTML to expert mode, renders the system default layout for
      // the edit version, and redirects back to edit.
      return execute(() -> {
         mSettings.setCkEditorVisible(false);
         mSettings.convertHTMLToExpertMode();
         getSystemDefaultLayout(mRequest, CustomizationVersion.EDIT, false);

         return "redirectToEdit";
      });
   }

   public String switchToExpertModeAndSave()
   {
      // After the conversion it returns whatever result name saveEditSource produces, and
      // saveEditSource runs its own execute around the save.
      return execute(() -> {
         mSettings.setCkEditorVisible(false);
         mSettings.convertHTMLToExpertMode();

         return saveEditSource();
      });
   }

   /**
    * Renders the default layout for the container held in the settings, using the given
    * customization version.
    */
   public CustomizableLayoutPartWithDefaultBody getSystemDefaultLayout(
         final HttpServletRequest request,
         CustomizationVersion version,
         boolean previewPlain
   ) throws InternalServerException
   {
      return getSystemDefaultLayoutForContainerTemplate(
            request,
            mSettings.getListContainer(),
            version
      );
   }

   /**
    * Renders the default subscriber pages template JSP internally. It adds "logo=true" when the
    * owner has a custom logo, always adds "lPTCV=true", and adds the page body version. The
    * whitespace-stripped output is wrapped as a PageLayout.
    */
   public static CustomizableLayoutPartWithDefaultBody getSystemDefaultLayoutForContainerTemplate(
         final HttpServletRequest request,
         ListContainer container,
         CustomizationVersion version) throws InternalServerException
   {
      final StringBuilder jspName = new StringBuilder();
      final InternalJSPRequest.Parameters params = new InternalJSPRequest.Parameters();

      jspName.append(DEFAULT_SUBSCRIBER_PAGES_TEMPLATE);

      if (CustomDesignUtil.isCustomLogoDefined(container.getmOwner()) )
         params.put("logo", "true");

      params.put(URL_PARAM_LIST_PAGE_TEMPLATE_CUSTOMIZATION_VERSION, "true");

      LayoutCustomization.appendPageBodyCustomizationVersion(
            version,
            params
      );

      return new PageLayout(
            MemberAreaLayoutCustomization.getWhitespaceStrippedResultFromJSP(
                  jspName,
                  request,
                  params
            )
      );
   }

   /**
    * deploy customization: copy draft to production version and make sure exactly the customized
    * artifacts are used when rendering for the Web
    */
   public String deployAll()
   {
      return execute(() -> {
         // The selected object type is cleared before the DEPLOY_ALL step, which maps straight to
         // the "deployAll" result.
         mSettings.setSelectedObjectType(null);

         return executeUserAction(UserAction.DEPLOY_ALL, false);
      });
   }

   /**
    * toggle between custom Quick Subscribe page and standard Quick Subscribe page
    */
   public String toggleMiniSubscribe()
   {
      // Flips the status flag between the custom and standard Quick Subscribe page. Repeated calls
      // alternate between them.
      return executeAjax((res) -> {
         final MemberAreaCustomizationStatus status = mSettings.getCustomizationStatus();

         status.setOutsideQuickSubscribe(!status.isOutsideQuickSubscribe());

         res.writeOk();
      }, Struts2Action.SessionMode.REQUIRE_LOGIN);
   }

   public String compareDraftWithProduction()
   {
      // Sets the compare view flag, and the step returns "compare".
      return execute(() -> executeUserAction(UserAction.COMPARE_DRAFT_WITH_PRODUCTION, false));
   }

   public String resetEditSource()
   {
      // Maps directly to the "resetEditSource" result and changes no data.
      return execute(() -> executeUserAction(UserAction.RESET_EDIT_SOURCE, false));
   }

   public String resetEditToDefault()
   {
      // Reloads the buffer with a fallback to the system default, then stores the container.
      return execute(() -> executeUserAction(UserAction.RESET_EDIT_SOURCE_TO_DEFAULT, false));
   }

   public String resetEditSourceToProduction()
   {
      // Reloads the buffer from the stored production version, then stores the container.
      return execute(() -> executeUserAction(UserAction.RESET_EDIT_SOURCE_TO_PUBLIC, false));
   }

   public String saveEditSource()
   {
      return execute(() -> executeUserAction(UserAction.SAVE_EDIT_SOURCE, false));
   }

   public String cancelEdit()
   {
      // Discards the edit state: changed and dirty flags are cleared and CKEditor is made visible.
      // The TOGGLE with false then leaves edit mode, so the result is "compare" or
      // "redirectToOverview".
      return execute(() -> {
         mSettings.setChanged(false);

         mSettings.setCkEditorVisible(true);

         mSettings.setHtmlEditorDirty(false);

         mSettings.setPlainEditorDirty(false);

         return executeUserAction(UserAction.TOGGLE, false);
      });
   }

   /**
    * Subclasses may override this. By default it returns the template selected in the settings.
    */
   protected TemplateKey getTemplateKey()
   {
      return mSettings.getSelectedTemplate();
   }

   /**
    * handle decisive user action after entering a JSP
    *
    * @param action the user action to execute
    * @param doShowEditVersion whether the edit version is to be shown
    * @return the name of the result to forward to
    */
   protected String executeUserAction(final UserAction action, final boolean doShowEditVersion)
   throws
   com.mitevik.lib.struts.InternalServerException,
   Struts2Action.StepFailedException,
   com.mitevik.lib.struts.InvalidUsageException
   {
      // The gatekeeper is held for the whole action and released when the try block exits,
      // including on exceptions.
      try (Gatekeeper gk = LUIMain.GATEKEEPER.enter())
      {
         if (action == UserAction.SHOW_PREVIEW)
         {
            // generate preview for a template
            boolean redirected = true;

            if (doShowEditVersion)
            {
               // Loads the edit version from the model without falling back to the system default,
               // and makes it the current sources.
               mSettings.prepareSources(getFromModelOrDefault(false, false));

               // Validation runs only for incompatible objects. Failures mark both editors and the
               // settings as changed, attach the errors to this action, and render "edit" directly
               // instead of redirecting.
               if (mSettings.isSelectedObjectIncompatible())
               {
                  final ActionErrors errors = validateSources();

                  if (errors != null && !errors.empty())
                  {
                     mSettings.setHtmlEditorDirty(true);
                     mSettings.setPlainEditorDirty(true);
                     mSettings.setChanged(true);
                     Struts2ActionBase.applyActionErrors(errors, this, this);
                     redirected = false;
                  }
               }
            }

            mSettings.setEditMode(doShowEditVersion);

            mSettings.setShowingCompareView(false);

            CustomizationEditBufferBase editBuffer = mSettings.getEditBuffer();
            // CKEditor is shown only for page and mail templates, and only when there is no buffer
            // yet or the buffer is not in expert mode.
            mSettings.setCkEditorVisible((mSettings.getSelectedObjectType() == CustomizationSettings.SelectedObjectType.PAGE_TEMPLATE
                    || mSettings.getSelectedObjectType() == CustomizationSettings.SelectedObjectType.MAIL_TEMPLATE)
                    && (editBuffer == null || (!editBuffer.isExpertMode())));

            if (editBuffer instanceof CustomizationEditBufferHTML bufferHTML)
            {
               bufferHTML.setPreviewTabActive(true);
            }

            // Result names: show edit with no errors gives "redirectToEdit", with errors gives
            // "edit", and otherwise "view".
            return doShowEditVersion ? (redirected ? "redirectToEdit" : "edit") : "view";
         }
         else if (action == UserAction.TOGGLE)
         {
            // toggle Preview Page: view/display production or edit version
            mSettings.setEditMode(doShowEditVersion);
            // Only switches between edit and production display. It keeps the compare view when it
            // is active.
            return mSettings.isShowingCompareView() ? "compare" : getResult();
         }
         else if (action == UserAction.RESET_EDIT_SOURCE)
         {
            return "resetEditSource";
         }
         else if (action == UserAction.COMPARE_DRAFT_WITH_PRODUCTION)
         {
            mSettings.setShowingCompareView(true);

            return "compare";
         }
         else if (action == UserAction.DEPLOY_ALL)
         {
            return "deployAll";
         }

         // Only the data-changing actions reach this point. They run under the container write
         // lock, and each one is followed by storeChanges.
         try (Sync.Lock lock = Sync.getWriteLock(mContainer))
         {
            if (action == UserAction.SAVE_EDIT_SOURCE)
            {
               // If the save throws StepFailedException, the editor flags below stay unchanged and
               // nothing is stored.
               handleSaveSource();
               mSettings.setCkEditorVisible(true);
               mSettings.setHtmlEditorDirty(false);
               mSettings.setPlainEditorDirty(false);
               mSettings.setEditMode(false);
            }
            else if (action == UserAction.RESET_EDIT_SOURCE_TO_PUBLIC)
            {
               handleResetEditBuffer(true);
            }
            else if (action == UserAction.RESET_EDIT_SOURCE_TO_DEFAULT)
            {
               handleResetEditBuffer(false);
            }
            else
            {
               // Reached by actions that have no branch above. An Error is thrown instead of
               // storing anything.
               throw new Error("Illegal action");
            }

            storeChanges();
         }

      }

      // Returned after a save or reset: "edit" while still in edit mode, otherwise
      // "redirectToOverview". A save always leaves edit mode.
      return getResult();
   }

   /**
    * Picks the version to load. PRODUCTION_BACKUP is used when the production version was reset
    * and the backup is customized. The production flag then chooses between that version and EDIT.
    * For example, production=true with a reset, customized backup loads the backup and marks the
    * buffer changed.
    */
   protected CustomizationEditBufferBase getFromModelOrDefault(boolean production, boolean fallbackToSystemDefault) throws InternalServerException, InvalidUsageException
   {
      CustomizationVersion version = CustomizationVersion.PRODUCTION;
      boolean restoredFromBackup = false;

      final ListContainer list = mSettings.getListContainer();

      MemberAreaLayoutCustomization customization = list.getmMemberAreaCustomization();

      if (mSettings.isProductionVersionReset() && mSettings.isCustomizedInVersion(customization, CustomizationVersion.PRODUCTION_BACKUP))
      {
         version = CustomizationVersion.PRODUCTION_BACKUP;
         restoredFromBackup = true;
      }

      CustomizationVersion adjustedVersion = production ? version : CustomizationVersion.EDIT;

      try
      {
         // Loads through the subclass, passing no list. fallbackToSystemDefault is passed as the
         // systemDefault flag.
         CustomizationEditBufferBase buffer = getFromModelOrDefault(list, null, adjustedVersion, mRequest, fallbackToSystemDefault);

         // HTML is adjusted for hosted images using the current ticket and the session's image
         // view, before the status is initialized from the buffer.
         buffer.postProcessHTMLForHostedImagesAfterGetFromModel(
               mSettings.getCustomizationStatus().getmTicket(),
               mSettings.getHostedImages()
         );

         // The status is initialized from the loaded buffer and the selected type, and then linked
         // to the same hosted image view.
         mSettings.getCustomizationStatus().initializeForCustomizationEdit(buffer, mSettings.getSelectedObjectType());

         mSettings.getCustomizationStatus().setHostedImagesView(mSettings.getHostedImages());

         // if page was restored from backup, we must have modifications
         if (restoredFromBackup)
            buffer.setChanged(true);

         return buffer;
      }
      catch (ActionException ex) // this is not supposed to happen -> throw again!
      {
         // An ActionException from the subclass loader is rethrown as an Error wrapping it.
         throw new Error("not supposed to happen", ex);
      }
   }

   protected abstract void storeChanges() throws InternalServerException, Struts2Action.StepFailedException;

   /**
    * With public_ set to true, the buffer reloads the stored production version. With false, it
    * falls back to the system default. Both editors are marked dirty first.
    */
   protected void handleResetEditBuffer(final boolean public_) throws InternalServerException, InvalidUsageException
   {
      mSettings.setHtmlEditorDirty(true);
      mSettings.setPlainEditorDirty(true);

      CustomizationEditBufferBase buffer = mSettings.getEditBuffer();
      if (buffer instanceof CustomizationEditBufferHTML bufferHTML)
      {
         // The preview tab state is read before the reload and written back afterward, so
         // resetting does not switch the tab the user is on.
         final boolean previewTabActive = bufferHTML.isPreviewTabActive();

         mSettings.prepareSources(getFromModelOrDefault(true, !public_));

         ((CustomizationEditBufferHTML) buffer).setPreviewTabActive(previewTabActive);
      }
      else
      {
         mSettings.prepareSources(getFromModelOrDefault(true, !public_));
      }
   }

   /**
    * Subclass loader for a buffer of the given version, for either the container or a list. The
    * systemDefault flag asks for default content when nothing is customized.
    */
   public abstract CustomizationEditBufferBase getFromModelOrDefault(
         final ListContainer container,
         final HostedListBase list,
         CustomizationVersion version,
         final HttpServletRequest request,
         final boolean systemDefault)
   throws
   InternalServerException,
   ActionException,
   InvalidUsageException;

   /**
    * Delegates to the settings, which convert the edit buffer into the model's layout part format.
    */
   public CustomizableLayoutPart getEditBufferInModelFormat()
   {
      return mSettings.getEditBufferInModelFormat();
   }

   /**
    * transfer edit buffer information entered by the user to the current model
    *
    * @return any {@link ActionErrors} that may have been encountered
    */
   protected abstract ActionErrors applyToModel(MemberAreaLayoutCustomization applyToObject) throws InternalServerException, Struts2Action.StepFailedException;

   /**
    * check whether the sources for the selected object are valid
    *
    * @return a non-NULL, non-empty ActionErrors instance, iff an error was encountered
    * @see CustomizableLayoutPart
    */
   protected abstract ActionErrors validateSources() throws InternalServerException;

   /**
    * Transfers the buffer to the layout, creating the layout if needed. On errors it attaches them
    * and aborts with StepFailedException. It then reconciles hosted images: merge them with the
    * model, collect every reference holder, release transient references that are no longer
    * needed, replace preview URLs with placeholders for this ticket, and store the resulting image
    * PLOs.
    */
   protected void handleSaveSource() throws InternalServerException, Struts2Action.StepFailedException
   {
      final ActionErrors errors = applyToModel(getOrCreateLayout());
      if (errors != null && !errors.empty())
      {
         Struts2ActionBase.applyActionErrors(errors, this, this);
         throw new Struts2Action.StepFailedException();
      }

      final HostedImagesView images = mSettings.getHostedImages();

      // Not null here, because getOrCreateLayout above attached a layout if one was missing.
      final MemberAreaLayoutCustomization container = mContainer.getmMemberAreaCustomization();

      images.mergeImagesWithModel(container);

      final HostedImageReferenceHolder.VectorBase refHolders = getReferenceHolders(mContainer);

      final String ticket = mSettings.getCustomizationStatus().getmTicket();

      images.releaseTransientRefsToUnnecessaryImagePLOs(refHolders, ticket);

      images.replaceImagePreviewUrlsWithPlaceholders(refHolders, ticket);

      container.setmImages(images.getPLOs());
   }

   /**
    * Collects image reference holders from the member-area layout and from the list pages layout
    * of every hosted list. Lists without such a layout are skipped.
    */
   public static HostedImageReferenceHolder.VectorBase getReferenceHolders(final ListContainer container) throws InternalServerException
   {
      final MemberAreaLayoutCustomization mainLayout = container.getmMemberAreaCustomization();

      final HostedImageReferenceHolder.VectorBase refHolders = new HostedImageReferenceHolder.VectorBase();

      mainLayout.addHostedImageReferenceHolders(refHolders);

      Iterator< HostedListBase> lists = container.getHostedLists();

      while (lists.hasNext())
      {
         final HostedListBase list = lists.next();

         HostedListLayoutCustomization listLayout = list.getmListPagesLayout();

         if (listLayout != null)
            listLayout.addHostedImageReferenceHolders(refHolders);
      }

      return refHolders;
   }

   /**
    * Creates and attaches an empty member-area layout the first time it is needed. Later calls
    * return the same instance.
    */
   protected MemberAreaLayoutCustomization getOrCreateLayout()
   {
      MemberAreaLayoutCustomization result = mContainer.getmMemberAreaCustomization();

      if (result == null)
      {
         result = new MemberAreaLayoutCustomization(mContainer);
         mContainer.setmMemberAreaCustomization(result);
      }

      return result;
   }

   /**
    * get name of result to forward to in case of an executed user action
    */
   protected String getResult()
   {
      // Edit mode returns the EDIT result. Anything else redirects to the overview.
      return mSettings.isEditMode() ? EDIT : "redirectToOverview";
   }
}
