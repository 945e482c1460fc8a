/*
 * Serves an AJAX request that returns the texts and the tail of an HTML form for a small
 * subscription form, bound either to one hosted list or to a whole list container. loadMiniForm
 * resolves the container from the request and picks the subscribe URL by layout version. It then
 * uses list mode if a list number was sent and container mode if not. writeToResult fills the
 * reply from the matching key set and adds a warning only when a closed state was found. The
 * static helpers getSubscriberBaseURL and getClosedState are public and use no instance state.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.LUIStruts2ActionBase;
import com.mitevik.lui.hosted.model.DefaultLayoutVersion;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.action.ListContainerBaseAction;

/**
 * Generate mini subscription forms providing access to quick genuine subscription.
 *
 */
public class QuickAccessAction
  extends LUIStruts2ActionBase
{
  /**
   * Request parameter names: "c" carries the container's sequence number and is always needed. "l"
   * carries a list sequence number; when it is present, the reply becomes a list subscribe form
   * instead of a container join form.
   */
  public final static String PARAM_CONTAINER_SEQ_NO = "c";
  public final static String PARAM_LIST_SEQ_NO = "l";

  /**
   * Names of the CDATA entries written into the AJAX reply; the two no-public-access entries are
   * written only when a closed state exists.
   */
  public final static String INTRO_TITLE = "introTitle";
  public final static String INTRO_MESSAGE = "introMessage";
  public final static String NO_PUBLIC_ACCESS_WARNING = "noPublicAccessMessage";
  public final static String NO_PUBLIC_ACCESS_ALERT = "noPublicAccessAlert";
  public final static String SAMPLE_FORM_TITLE = "sampleFormTitle";
  public final static String SAMPLE_FORM_MESSAGE = "sampleFormMessage";
  public final static String SOURCE_CODE_TITLE = "sourceCodeTitle";
  public final static String FORM_SOURCE_END = "formSourceEnd";

  /**
   * Landing page for containers whose default layout is V1; every other layout version uses
   * SUBSCRIBE_BASE_URL.
   */
  private final static String LEGACY_V1_SUBSCRIBE_BASE_URL = "/action/subscribeStep1.do?L-Soft.outsideSubscribe=true";
  private final static String SUBSCRIBE_BASE_URL = "/action/subscribeSupplyAddress.do?L-Soft.outsideSubscribe=true";

  /**
   * Bundle keys for a form bound to one list. JOIN_FORM_KEYS below holds the matching keys for a
   * form bound to a whole container, in the same constructor order.
   */
  private final static MiniFormKeys SUBSCRIBE_FORM_KEYS = new MiniFormKeys(
      "hosted/quickAccess.title.subscribeFormIntro",
      "hosted/quickAccess.msg.subscribeFormIntro",
      "hosted/quickAccess.title.subscribeFormSourceCode",
      "hosted/quickAccess.title.subscribeFormSampleForm",
      "hosted/quickAccess.msg.subscribeFormSampleForm",
      "hosted/quickAccess.caption.subscribe"
  );

  private final static MiniFormKeys JOIN_FORM_KEYS = new MiniFormKeys(
      "hosted/quickAccess.title.joinFormIntro",
      "hosted/quickAccess.msg.joinFormIntro",
      "hosted/quickAccess.title.joinFormSourceCode",
      "hosted/quickAccess.title.joinFormSampleForm",
      "hosted/quickAccess.msg.joinFormSampleForm",
      "hosted/quickAccess.caption.join"
  );

  @SuppressWarnings({"unused"})  //called via reflection
  public String loadMiniForm()
  {
    return executeAjax(result-> {
          // If the cache returns no container for this user and number, the request is rejected as
          // invalid usage before any output is written.
          ListContainer container = LUIMain.getListContainerCache().getEntry(mCurrentUser, LUIMain.getFromRequestSafely(mRequest, PARAM_CONTAINER_SEQ_NO));

          if (container == null)
          {
            throw new InvalidUsageException();
          }
          else
          {
            String baseURL = getSubscriberBaseURL(container);
            HostedListBase list;
            // The list branch still needs the container because the list is looked up inside it. A
            // list number not found there is rejected the same way as an unknown container.
            if (mRequest.getParameter(PARAM_LIST_SEQ_NO) != null)
            {
              list = container.getHostedList(mRequest.getParameter(PARAM_LIST_SEQ_NO));
              if (list == null)
              {
                throw new InvalidUsageException();
              }
              // For a list, the visible name is its display name and the landing page is the base
              // URL extended by the list's customization id. The container branch below uses the
              // container's name and its container URL instead, each with its own closed-state
              // check.
              writeToResult(result, list.getDisplayName(), ListContainerBaseAction.addListIdToURL(baseURL, container, list.getCustomizationId(), mRequest), SUBSCRIBE_FORM_KEYS, getClosedState(list, container));
            }
            else
            {
              writeToResult(result, container.getmName(), ListContainerBaseAction.addContainerToURL(baseURL, container, mRequest).toString(), JOIN_FORM_KEYS, getClosedState(container));
            }
          }
        }
    );
  }

  /**
   * Writes every entry for one form and ends with writeOk. The visible name is HTML-encoded once
   * and passed as argument {0} into the intro patterns, while plain bundle texts are HTML-encoded
   * directly.
   */
  private void writeToResult(@NotNull DataAjaxResult result, @NotNull String visibleName, @NotNull String landingPage, @NotNull MiniFormKeys keys, @Nullable ClosedState closedState)
  {
    String encodedName = Util.encodeHTMLString(visibleName);
    result.writeCData(INTRO_TITLE, Util.format(mBundle, keys.mIntroTitleKey, new Object[]{encodedName}));
    result.writeCData(INTRO_MESSAGE, Util.format(mBundle, keys.mIntroMessageKey, new Object[]{encodedName}));
    result.writeCData(SOURCE_CODE_TITLE, Util.encodeHTMLString(mBundle.getString(keys.mCodeTitleKey)));
    result.writeCData(SAMPLE_FORM_TITLE, Util.encodeHTMLString(mBundle.getString(keys.mFormTitleKey)));
    result.writeCData(SAMPLE_FORM_MESSAGE, Util.encodeHTMLString(mBundle.getString(keys.mFormIntroKey)));

    // The value starts inside an opening tag with the method attribute, so whatever consumes it
    // must put the start of the form element in front. The action URL is absolute: the user's
    // server protocol and host, then the list context path, then the landing page. Only the submit
    // caption is encoded here.
    result.writeCData(FORM_SOURCE_END,
        " method=\"POST\"\n" +
            "      action=\"" + LUIMain.getServerProtocolAndHost(mCurrentUser) + LUIMain.getListContext().getContextPath() + landingPage +"\">\n" +
            "  <input name=\"mAddress\">\n" +
            "  <input name=\"ok\" value=\""+Util.encodeHTMLString(mBundle.getString(keys.mSubmitCaptionKey))+"\" type=\"submit\">\n" +
            "</form>");

    if (closedState != null)
    {
      // The visibility text is argument {0} and the encoded name is argument {1}. For example, a
      // closed container passes the containerClosed text plus its name to the noPublicJoinAllowed
      // pattern.
      result.writeCData(NO_PUBLIC_ACCESS_WARNING, Util.format(mBundle, closedState.mMessageKey, new Object[]{mBundle.getString(closedState.mVisibilityKey), encodedName}));
      result.writeCData(NO_PUBLIC_ACCESS_ALERT, Util.format(mBundle, closedState.mAlertKey, new Object[]{mBundle.getString(closedState.mVisibilityKey), encodedName}));
    }

    result.writeOk();
  }

  @NotNull
  public static String getSubscriberBaseURL(ListContainer container)
  {
    // Only V1 gets the legacy URL; any other returned version falls through to the current one.
    if (container.getDefaultLayoutVersion(false) == DefaultLayoutVersion.V1)
    {
      return LEGACY_V1_SUBSCRIBE_BASE_URL;
    }
    else
    {
      return SUBSCRIBE_BASE_URL;
    }
  }

  /**
   * Returns why a container cannot be joined publicly, or null when it can. The checks run in
   * order and the first failing one decides: incomplete beats closed, and closed beats
   * member-only.
   */
  @Nullable
  public static ClosedState getClosedState(@NotNull ListContainer container)
  {
    String visibilityKey;
    if (!container.isCompletelyDefined())
    {
      visibilityKey = "hosted/quickAccess.msg.containerIncomplete";
    }
    else if (!container.ismOpenForSubscribers())
    {
      visibilityKey = "hosted/quickAccess.msg.containerClosed";
    }
    else if (container.ismRestrictedToSubscribedUsers())
    {
      visibilityKey = "hosted/quickAccess.msg.containerMemberAccessOnly";
    }
    else
    {
      return null;
    }
    return new ClosedState(visibilityKey, "hosted/quickAccess.msg.noPublicJoinAllowed", "hosted/quickAccess.alert.noPublicJoinAllowed");
  }

  /**
   * List variant: the list must be complete, and both container and list must be open with neither
   * restricted. A closed flag on either side gives listClosed; for example, an open container with
   * a list restricted to subscribers gives listSubscriberAccessOnly.
   */
  @Nullable
  public static ClosedState getClosedState(@NotNull HostedListBase list, @NotNull ListContainer container)
  {
    String visibilityKey;
    if (!list.isCompletelyDefined())
    {
      visibilityKey = "hosted/quickAccess.msg.listIncomplete";
    }
    else if (!container.ismOpenForSubscribers() || !list.ismOpenForSubscribers())
    {
      visibilityKey = "hosted/quickAccess.msg.listClosed";
    }
    else if (container.ismRestrictedToSubscribedUsers() || list.ismRestrictedToSubscribedUsers())
    {
      visibilityKey = "hosted/quickAccess.msg.listSubscriberAccessOnly";
    }
    else
    {
      return null;
    }
    return new ClosedState(visibilityKey, "hosted/quickAccess.msg.noPublicSubscribeAllowed", "hosted/quickAccess.alert.noPublicSubscribeAllowed");
  }

  /**
   * Three bundle keys describing a refused public subscription. The constructor is private, so
   * only the static methods of this class create instances.
   */
  public static class ClosedState
  {
    /**
     * Key of a short text naming the reason. It is fetched unformatted and passed as the first
     * argument to both the message and the alert patterns.
     */
    @NotNull
    public final String mVisibilityKey;

    @NotNull
    public final String mMessageKey;

    @NotNull
    public final String mAlertKey;

    private ClosedState(@NotNull String visibilityKey, @NotNull String messageKey, @NotNull String alertKey)
    {
      mVisibilityKey = visibilityKey;
      mMessageKey = messageKey;
      mAlertKey = alertKey;
    }
  }

  /**
   * Six bundle keys that select the texts for either the list or the container variant of the mini
   * form.
   */
  private static class MiniFormKeys
  {

    private final String mIntroTitleKey;
    private final String mIntroMessageKey;
    private final String mCodeTitleKey;
    private final String mFormTitleKey;
    private final String mFormIntroKey;
    private final String mSubmitCaptionKey;

    private MiniFormKeys(String introTitleKey, String introMessageKey, String codeTitleKey, String formTitleKey, String formIntroKey, String submitCaptionKey)
    {
      mIntroTitleKey = introTitleKey;
      mIntroMessageKey = introMessageKey;
      mCodeTitleKey = codeTitleKey;
      mFormTitleKey = formTitleKey;
      mFormIntroKey = formIntroKey;
      mSubmitCaptionKey = submitCaptionKey;
    }
  }
}
