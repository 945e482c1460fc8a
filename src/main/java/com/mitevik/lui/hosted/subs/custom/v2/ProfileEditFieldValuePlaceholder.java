/*
 * Writes the value shown for the current profile-edit field: a user-column value, the subscription
 * status text, or the topics chosen on the list, with canned sample text for fake phases. Each
 * call opens a main database connection and asks getAndCacheUserValues for the subscriber's
 * values, which are loaded once and kept in page scope so later placeholders on the same page
 * reuse them. The render phase in the session's RepeatInfo then selects the branch, and system
 * values are read at fixed offsets past the list's user columns. SQL and internal server failures
 * are logged and rethrown as JspException.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExPropertyResourceBundle;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.DefaultLayoutVersion;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.PendingDoubleOptinConfirmationsTableTask;
import com.mitevik.lui.hosted.model.SubscriberValuesType;
import com.mitevik.lui.hosted.model.it019.ListservListSubscriberOptions;
import com.mitevik.lui.hosted.model.it019.ListservListTopics;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedRecipientList;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.ZCustomizableControlDisplayDetails;
import com.mitevik.lui.hosted.subs.action.LoginAction;
import com.mitevik.lui.hosted.subs.custom.v2.RepeatPlaceholderProfileFields.RenderPhase;
import com.mitevik.lui.hosted.subs.custom.v2.RepeatPlaceholderProfileFields.RepeatInfo;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.hosted.subs.model.AttributeValidatorBase;
import com.mitevik.lui.hosted.subs.model.BlockTagBase;
import com.mitevik.lui.hosted.subs.model.PageBlockContentResolverBase;
import com.mitevik.lui.hosted.subs.model.ParsedAttributesBase;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * Placeholder that displays the value of the current user column or the value
 * of the hardcoded field, on a page in the external profile edit customization.
 */
public class ProfileEditFieldValuePlaceholder extends RepeatInstancePlaceholderBase
{
  /**
   * PageContext.setAttribute with two arguments uses page scope, so the cached values last only
   * for the current page.
   */
  private static final String USER_VALUES_PAGE_CONTEXT_KEY = ProfileEditFieldValuePlaceholder.class.getSimpleName() + ".userValues";

  /**
   * Arguments map by position onto the base: escaped false, trim true, and pTrim in the pRepeating
   * slot.
   */
  protected ProfileEditFieldValuePlaceholder(
    final String pName
  , final String pDefaultStyleAttributes
  , final boolean pTrim
  , final BlockTagBase pCustomizedTag
  )
  {
    super(
      pName
    , false /* mEscaped */
    , true /* mTrim */
    , pDefaultStyleAttributes
    , pTrim
    , pCustomizedTag
    );
  }

  @Override
  public void writeContent(
    final JspWriter pOut
  , final PageBlockContentResolverBase pPageContentResolver
  , final ListContainer pContainer
  , final CustomizationId pCustId
  , final PageContext pPageContext
  )
      throws JspException, IOException
  {
    final RepeatInfo lRepeatInfo = this.getRepeatInfo(pPageContext);
    final ExPropertyResourceBundle lResourceBundle = HostedUtil.getSubscriberPageBundle(pContainer);

    // The connection is closed by try-with-resources whether the branch completes or throws. It is
    // only passed to getAndCacheUserValues, where it serves the confirmation lookup on a cache
    // miss; other lookups use DummyConnection.GET_INTERNAL_CONNECTION.
    try (Connection lConnection = LUIMain.getMainDBConnection())
    {
      final RenderPhase lRenderPhase = lRepeatInfo.getRenderPhase();
      final HostedListBase lList = pContainer.getList(pCustId);

      // Gets the user values, and caches them in the page context if they
      // haven't been put there yet.
      final ZListAndSubscriberInfo lSubValuesInfo = this.getAndCacheUserValues(
        pContainer, lList, pPageContext, lConnection
      );

      if (lRenderPhase.mFake)
      {
        // If this is the canned render phase where we just show a placeholder,
        // then show it.
        this.writeFakeContent(pOut, lResourceBundle);
      }
      else if (lRenderPhase == RenderPhase.USER_COLUMNS)
      {
        // mUserValues is the combined array built in getAndCacheUserValues, container values first
        // and list values after, so getmCurrentColumnIndex indexes across both; with 3 container
        // columns and 2 list columns, indexes 0 to 2 are container values and 3 to 4 list values.
        // When no subscriber was found, null is passed in place of a value.
        pOut.write(
          Util.encodeHTMLString(
            lRepeatInfo
              .getUserColumn()
              .getProfileValueDisplayTextForSubscriberPages(
                lSubValuesInfo.mUserValues == null ? null :
                  lSubValuesInfo.mUserValues[lRepeatInfo.getmCurrentColumnIndex()],
                pContainer.getmOwner(),
                lResourceBundle,
                DummyConnection.GET_INTERNAL_CONNECTION,
                DefaultLayoutVersion.V2
              )
          )
        );
      }
      else if (lRenderPhase == RenderPhase.SUBSCRIPTION_STATUS_CONTROL)
      {
        final ZCustomizableControlDisplayDetails lSubscriptionStatusControlDisplayDetails =
          lRepeatInfo.getSubscriptionStatusControlDisplayDetails();

        final String lSubscriptionStatusText;

        // The not-found info object carries -1, so this branch runs only when a subscriber number
        // was found.
        if (lSubValuesInfo.mSubscriberSeqNo > -1L)
        {
          /*
           * There's an existing subscriber being edited. Calculate the
           * subscription status from the system column of the subscriber's
           * record on the list, or from the confirmation record if the
           * subscriber hasn't confirmed yet.
           */
          boolean lNoMail = false;

          String lMailSubscriptionText = null;
          String lNoMailSubscriptionText = null;

          // lNoMail is set before the style attributes are parsed, so if parsing throws
          // AttributeValidationException the computed status stays and both texts stay null for
          // the bundle fallback below.
          try
          {
            if (lList instanceof HostedRecipientList)
            {
              // mUserValues.length minus mContainerColumnCount equals the list's user column
              // count, so the system value sits that many entries plus 4 into the raw list values
              // for recipient lists, and plus 2 for other lists; with 2 list columns that is entry
              // 6 or entry 4. Boolean.parseBoolean gives true only for "true" in any letter case,
              // and false for null.
              lNoMail = Boolean.parseBoolean(
                (String)lSubValuesInfo.mListAllValues[
                  (lSubValuesInfo.mUserValues.length - lSubValuesInfo.mContainerColumnCount) + 4
                ]
              );
            }
            else
            {
              String lOptionsStr =
                (String)lSubValuesInfo.mListAllValues[
                  (lSubValuesInfo.mUserValues.length - lSubValuesInfo.mContainerColumnCount) + 2
                ];

              if (lOptionsStr.isEmpty())
              {
                /*
                 * The stored options are empty. That means that this user hasn't
                 * confirmed being subbed to the list yet. Get the options
                 * specified in the confirmation record.
                 */
                lOptionsStr =
                  PendingDoubleOptinConfirmationsTableTask
                    .getPendingOptionsValueForLISTSERVListSubscriber(
                      lSubValuesInfo.mSubscriberSeqNo,
                      pContainer.getmSeqNo(),
                      lList.getmSeqNo(),
                      DummyConnection.GET_INTERNAL_CONNECTION
                    );
              }

              lNoMail = new ListservListSubscriberOptions(lOptionsStr).ismNoMail();
            }

            final ParsedAttributesBase lParsedAttributes =
              AttributeValidatorBase.parseAttributes(
                lSubscriptionStatusControlDisplayDetails.mDefaultStyleAttributes,
                DefaultLayoutVersion.V2
              );

            // Either attribute may be absent, giving null; the checks below then supply the
            // bundle's default for that text alone.
            lMailSubscriptionText = lParsedAttributes.get(CustomizableControlStyleAttribute.mailtext);
            lNoMailSubscriptionText = lParsedAttributes.get(CustomizableControlStyleAttribute.nomailtext);
          }
          catch (AttributeValidationException lException)
          {
            // Do nothing. The text attributes will be retrieved from
            // the property bundle.
          }

          if (lMailSubscriptionText == null)
          {
            lMailSubscriptionText =
              lResourceBundle.getString("hosted/subs.msg.subscriptionStatusDefaultTextMail");
          }

          if (lNoMailSubscriptionText == null)
          {
            lNoMailSubscriptionText =
              lResourceBundle.getString("hosted/subs.msg.subscriptionStatusDefaultTextNoMail");
          }

          lSubscriptionStatusText = lNoMail ? lNoMailSubscriptionText : lMailSubscriptionText;
        }
        else
        {
          // With no subscriber found, the status shows the bundle's generic replacement text
          // instead.
          lSubscriptionStatusText =
            lResourceBundle.getString("hosted/customization.dummyReplacement.profileValue");
        }

        // Custom and bundle texts alike are HTML-encoded here, after the choice is made.
        pOut.write(Util.encodeHTMLString(lSubscriptionStatusText));
      }
      else if (lRenderPhase == RenderPhase.LISTSERV_LIST_TOPICS)
      {
        // Display the topics selected by the recipient.

        final ListservListTopics lTopics = lRepeatInfo.getListservListTopics();

        // Both arrays are null only in the not-found info object, so without a subscriber record
        // the sample value is shown instead of topics.
        if (lSubValuesInfo.mListAllValues == null ||
          lSubValuesInfo.mUserValues == null)
        {
          this.writeFakeContent(pOut, lResourceBundle);
        }
        else
        {
          // Same +2 offset as the status branch for non-recipient lists: the options string sits
          // two entries past the list's user columns in the raw list values.
          String lOptionsStr =
          (String)lSubValuesInfo.mListAllValues[
            (lSubValuesInfo.mUserValues.length - lSubValuesInfo.mContainerColumnCount) + 2
            ];

          // An empty options string falls back to the options recorded with the pending double
          // opt-in confirmation.
          if (lOptionsStr.isEmpty())
          {
            // The stored options are empty. Get the options out of the confirmation
            // record.

            lOptionsStr =
              PendingDoubleOptinConfirmationsTableTask
                .getPendingOptionsValueForLISTSERVListSubscriber(
                  lSubValuesInfo.mSubscriberSeqNo,
                  pContainer.getmSeqNo(),
                  lList.getmSeqNo(),
                  DummyConnection.GET_INTERNAL_CONNECTION
                );
          }

          final ListservListSubscriberOptions lOptionsObj =
            new ListservListSubscriberOptions(lOptionsStr);

          String lDisplayTopics =
            lOptionsObj.getTopicsStringForSubscriber(lTopics);

          final boolean lOtherTopic = lOptionsObj.isOtherTopicSelected();

          final StringBuilder lSb = new StringBuilder();
          lSb.append(Util.encodeHTMLString(lDisplayTopics));

          // The topic names are encoded; the other-topic notice is added from the bundle as it
          // stands, after a br line break.
          if (lOtherTopic)
          {
            lSb
              .append("<br/>")
              .append(
                lResourceBundle.getString("hosted/subs/list.msg.otherTopic")
              );
          }

          pOut.write(lSb.toString());
        }
      }
    }
    catch (SQLException | InternalServerException sqle)
    {
      // The failure is logged with its stack trace and a notification before being wrapped, so the
      // JSP engine gets a JspException whose cause is the original error.
      LUIMain.sLogger.logAndNotify(
        "Unable to write content for external edit profile page: "
          +
            Util.getStackTrace(sqle)
      );

      throw new JspException(sqle);
    }
  }

  /**
   * Per-page snapshot of the subscriber's values. mUserValues holds the combined
   * container-then-list array, mListAllValues the raw list values from getSubscriberValues, which
   * extend past the list's user columns into system values; mContainerColumnCount marks where list
   * values start in mUserValues, and mSubscriberSeqNo is -1 when no subscriber was found.
   */
  private static class ZListAndSubscriberInfo
  {
    private final Object[] mUserValues;
    private final Object[] mListAllValues;
    private final int mContainerColumnCount;
    private final long mSubscriberSeqNo;

    /**
     * Creates an info object for the case that the subscriber doesn't
     * exist.
     */
    private ZListAndSubscriberInfo()
    {
      this(null, null, -1, -1L);
    }

    /**
     * Creates an info object for the case where the subscriber was found.
     */
    private ZListAndSubscriberInfo(
      final Object[] pUserValues,
      final Object[] pListAllValues,
      final int pContainerColumnCount,
      final long pSubscriberSeqNo
    )
    {
      mUserValues = pUserValues;
      mListAllValues = pListAllValues;
      mContainerColumnCount = pContainerColumnCount;
      mSubscriberSeqNo = pSubscriberSeqNo;
    }
  }

  /**
   * Gets the user values from the page context, if they're there, and fetches
   * and caches them otherwise.
   */
  private ZListAndSubscriberInfo getAndCacheUserValues(
    final ListContainer pContainer,
    final HostedListBase pList,
    final PageContext pPageContext,
    final Connection pConnection
  )
    throws InternalServerException
  {
    final HttpServletRequest lRequest =
      (HttpServletRequest)pPageContext.getRequest();

    // The address is read before the cache check, is used in the confirmation lookup and error
    // message, and may be replaced below by the address stored for the subscriber.
    String lAddress =
      LoginAction.getSubscriberAddressForContainer(
        lRequest, pContainer
      );

    ZListAndSubscriberInfo lSubValuesInfo =
      (ZListAndSubscriberInfo)pPageContext
        .getAttribute(USER_VALUES_PAGE_CONTEXT_KEY);

    // Only a cache miss runs the lookups; the result, including the not-found object, is stored so
    // later placeholders on the page skip them.
    if (lSubValuesInfo == null)
    {
      final HttpSession lSession = pPageContext.getSession();
      final HttpServletResponse lResponse = (HttpServletResponse)pPageContext.getResponse();

      try
      {
        //
        // Figure out if there's an existing PDO confirmation record.
        //

        final long lConfirmationExists =
          PendingDoubleOptinConfirmationsTableTask
            .getConfirmationExpirationTimeForEMail(
              lAddress,
              pContainer.getmSeqNo(),
              pConnection
            );

        // lProfileEditFromConfirm is true when the expiration lookup returns -1 or less; it
        // decides below which address is shown and whether the stored login address is switched.
        final boolean lProfileEditFromConfirm =
          lConfirmationExists <= -1L;

        //
        // And whether the subscriber exists on the list.
        //

        final long lSubscriberSeqNo =
          LoginAction.getSubscriberSeqNoForContainer(
            lSession,
            pContainer
          );

        final int lListColumnCount = pList.getUserColumnCount();
        final int lContainerColumnCount = pContainer.getUserColumnCount();

        if (lSubscriberSeqNo > -1L)
        {
          final Object[] lListValues =
            pList
              .getSubscriberValues(
                lSubscriberSeqNo,
                SubscriberValuesType.ALL,
                pContainer.getmUserColumns(),
                pContainer.getmCharset(),
                pContainer.getmOwner(),
                DummyConnection.GET_INTERNAL_CONNECTION
              );

          // Sized for container columns followed by list columns; list values fill the tail first,
          // and container values fill the head once entry 0 has been settled.
          final Object[] lListAllValues =
            new Object[lListColumnCount + lContainerColumnCount];

          // Copies exactly lListColumnCount entries, the list's user columns, leaving any system
          // values in lListValues out of the combined array.
          System.arraycopy(
            lListValues,
            0, // Src start
            lListAllValues,
            lContainerColumnCount, // Target start
            lListAllValues.length - lContainerColumnCount
          );

          final Object[] lContainerValues =
            pContainer
              .getSubscriberValues(
                lSubscriberSeqNo,
                SubscriberValuesType.ALL,
                DummyConnection.GET_INTERNAL_CONNECTION
              );

          // Entry 0 of the container values is treated as the address; it must be set before the
          // copy below, or the combined array would keep the stored value instead.
          if (lProfileEditFromConfirm == false)
          {
            // Display the address that the user logged in with, and to
            // which the confirmation was sent.

            lContainerValues[0] = lAddress;
          }
          else
          {
            // Display the address from the database that the user is
            // changing.

            lAddress = (String)lContainerValues[0];

            // Switch the subscriber address so that later lookups of the
            // subscriber values use the address from the database.

            LoginAction
              .changeSubscriberAddressForContainer(
                lAddress,
                lRequest,
                lResponse,
                pContainer
              );
          }

          System.arraycopy(
            lContainerValues,
            0, // Src start
            lListAllValues,
            0, // Target start
            lContainerColumnCount
          );

          // The combined array becomes mUserValues and the raw list values become mListAllValues,
          // matching how writeContent reads them.
          lSubValuesInfo =
            new ZListAndSubscriberInfo(
              lListAllValues,
              lListValues,
              lContainerColumnCount,
              lSubscriberSeqNo
            );
        }
        else
        {
          lSubValuesInfo = new ZListAndSubscriberInfo();
        }

        pPageContext.setAttribute(
          USER_VALUES_PAGE_CONTEXT_KEY,
          lSubValuesInfo
        );
      }
      catch (SQLException sqle)
      {
        // SQL failures are wrapped with the address in the message; writeContent then logs this
        // and turns it into a JspException.
        throw new InternalServerException(
          "Unable to get user values for address " + lAddress, sqle
        );
      }
    }

    return lSubValuesInfo;
  }

  /**
   * Same lookup as ProfileEditFieldPlaceholderBase.getRepeatInfo, repeated because this class
   * extends RepeatInstancePlaceholderBase directly.
   */
  private RepeatInfo getRepeatInfo(final PageContext pPageContext)
  {
    return (RepeatInfo)pPageContext.getSession().getAttribute(RepeatPlaceholderProfileFields.REPEAT_INFO_SESSION_KEY);
  }

  /**
   * Writes the bundle's sample field value through BlockContent; used for fake phases and for the
   * topics branch when no subscriber values exist.
   */
  protected void writeFakeContent(
    final JspWriter pOut
  , final ExPropertyResourceBundle pResourceBundle
  )
      throws IOException
  {
    pOut.write(new BlockContent(
      pResourceBundle.getString("hosted/customization.msg.fakeCustomizationFieldValue"))
        .getmContent()
    );
  }
}
