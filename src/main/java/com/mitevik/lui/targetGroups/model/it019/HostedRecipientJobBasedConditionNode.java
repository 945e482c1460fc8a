/*
 * Represents one leaf condition of a recipient condition tree that selects recipients by their
 * relation to a source job: whether they were recipients of it and, optionally, which tracked
 * behavior they generated. The behaviors are open-ups, clicks, sharing clicks and actions, each in
 * any, all and negated forms. Editing code sets the state through petrification-checked setters,
 * which flag the node as changed; validate() then checks the user-defined parameter name, and
 * evaluate() applies the condition to a HostedRecipientsSourceJobBasedRecipientInfo. getmLabel()
 * and getCompareAttribute() derive a display text and a comparison key from the same
 * condition/behavior pair, and getJobBaseRequirements() reports which kind of source job the
 * behavior needs. ConditionType and TrackBehaviorType are BaseType constant sets that carry order
 * values and behavior-category flags.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.BaseType;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobWasDeletedException;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.recipients.model.HostedRecipientsSourceJobBasedRecipientInfo;

import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class HostedRecipientJobBasedConditionNode
  extends
    HostedRecipientConditionBase
  {

    private static final long serialVersionUID = -4860086664736736471L;


    /**
     * Whether recipients must or must not have been recipients of the source job; getmLabel,
     * getCompareAttribute and getmConditionType_String treat null as ORIGINAL_RECIPIENT.
     */
    private ConditionType mConditionType;

    /**
     * Tracked behavior the recipient is tested for; null means only source-job membership is
     * checked, and the value is ignored entirely when the condition type is
     * NOT_ORIGINAL_RECIPIENT.
     */
    private TrackBehaviorType mTrackBehavior;
    /**
     * Together with a click, sharing or action behavior, this flag makes hasParameters() true,
     * which brings mUserDefinedURLListParameter into validation, labels and compare keys.
     */
    private boolean mUserDefinedURLList;
    private String mUserDefinedURLListParameter;
    /**
     * Indexes of the URLs chosen for click, sharing and action checks; may be null, and is always
     * passed to the recipient info together with the parameter name.
     */
    private long mSelectedURLsIndexes [];



    /**
     * Starts with all condition fields null or false, so until setters run it evaluates as an
     * original-recipient condition with no tracked behavior.
     */
    public HostedRecipientJobBasedConditionNode()
      {
        super( null );
      }



    /**
     * Copies every condition field from source; the URL index array is duplicated element by
     * element, so writing into one node's array does not alter the other's.
     */
    public HostedRecipientJobBasedConditionNode(
      final HostedRecipientJobBasedConditionNode source
    )
      {
        super( source );

        mConditionType = source.mConditionType;
        mTrackBehavior = source.mTrackBehavior;
        mUserDefinedURLList = source.mUserDefinedURLList;
        mUserDefinedURLListParameter = source.mUserDefinedURLListParameter;

        if (source.mSelectedURLsIndexes != null)
          {
            mSelectedURLsIndexes = new long[ source.mSelectedURLsIndexes.length ];
            System.arraycopy(
              source.mSelectedURLsIndexes,
              0,
              mSelectedURLsIndexes,
              0,
              mSelectedURLsIndexes.length
            );
          }
        return;
      }


    /**
     * Checks the parameter name only when hasParameters() is true, and returns null when there is
     * nothing to report. Otherwise it returns ActionErrors with a field marker under
     * mCurrentNode.mUserDefinedURLListParameter plus a message under errors. The null/empty check
     * comes first, so isParameterNameValid is only reached with a non-empty name.
     */
    public ActionErrors validate()
      {
        if (hasParameters() == true)
          {
            if (
                  (
                    mUserDefinedURLListParameter == null
                  )
                  ||
                  (
                    mUserDefinedURLListParameter.isEmpty() == true
                  )
              )
              {
                final ActionErrors errors = new ActionErrors();
                errors.add(
                  "mCurrentNode.mUserDefinedURLListParameter",
                  new ActionError( "targetGroups.err.fieldMarker" )
                );
                errors.add(
                  "errors",
                  new ActionError( "targetGroups.err.invalidEmptyParameterName" )
                );
                return errors;
              }

            // A non-empty but invalid name is passed through Util.encodeHTMLString before it is
            // inserted into the error message.
            if (UserParameter.isParameterNameValid( mUserDefinedURLListParameter ) == false)
              {
                final ActionErrors errors = new ActionErrors();
                errors.add(
                  "mCurrentNode.mUserDefinedURLListParameter",
                  new ActionError( "targetGroups.err.fieldMarker" )
                );
                errors.add(
                  "errors",
                  new ActionError(
                    "targetGroups.err.illegalParameterName",
                    Util.encodeHTMLString( mUserDefinedURLListParameter )
                  )
                );
                return errors;
              }
          }

        return null;
      }


    /**
     * Decides whether recipientInfo satisfies the condition. Positive behavior checks return the
     * recipient info's answer directly, without also requiring membership in the source job. A
     * null behavior and every negated behavior additionally require isRecipientOfSourceJob(), so a
     * non-recipient never matches a NOT_ behavior. The selected URL indexes and the parameter name
     * are both passed on regardless of mUserDefinedURLList.
     */
    public boolean evaluate(
      final HostedRecipientsSourceJobBasedRecipientInfo recipientInfo
    ) throws
        InternalServerException,
        SourceOfFollowUpJobWasDeletedException
      {
        /***********************************************
         * Satisfied only by recipients that were not
         * recipients of the source job
         ***********************************************/
        if (mConditionType == ConditionType.NOT_ORIGINAL_RECIPIENT)
          {
            return !recipientInfo.isRecipientOfSourceJob();
          }

        if (mTrackBehavior == TrackBehaviorType.OPEN_UPS)
          {
            return recipientInfo.isOpenUpGeneratedForRecipient();
          }

        if (mTrackBehavior == TrackBehaviorType.ANY_CLICKS)
          {
            return
              recipientInfo.isAnyClickGeneratedForRecipient(
                mSelectedURLsIndexes,
                mUserDefinedURLListParameter
              );
          }

        if (mTrackBehavior == TrackBehaviorType.ANY_SHARING_CLICKS)
          {
            return
              recipientInfo.isAnySharingClickGeneratedForRecipient(
                mSelectedURLsIndexes,
                mUserDefinedURLListParameter
              );
          }
        if (mTrackBehavior == TrackBehaviorType.ALL_SHARING_CLICKS)
          {
            return
              recipientInfo.isAllSharingClicksGeneratedForRecipient(
                mSelectedURLsIndexes,
                mUserDefinedURLListParameter
              );
          }
        if (mTrackBehavior == TrackBehaviorType.ALL_CLICKS)
          {
            return
              recipientInfo.isAllClicksGeneratedForRecipient(
                mSelectedURLsIndexes,
                mUserDefinedURLListParameter
              );
          }
        if (mTrackBehavior == TrackBehaviorType.ANY_ACTIONS)
          {
            return
              recipientInfo.isAnyActionGeneratedForRecipient(
                mSelectedURLsIndexes,
                mUserDefinedURLListParameter
              );
          }
        if (mTrackBehavior == TrackBehaviorType.ALL_ACTIONS)
          {
            return
              recipientInfo.isAllActionsGeneratedForRecipient(
                mSelectedURLsIndexes,
                mUserDefinedURLListParameter
              );
          }
        // Reached only for a null behavior or a negated one; membership is computed once and ANDed
        // with the negated check. For example, NOT_ANY_CLICKS matches only a source-job recipient
        // for whom isAnyClickGeneratedForRecipient is false.
        final boolean result1 = recipientInfo.isRecipientOfSourceJob();
        if (mTrackBehavior == null)
          {
            return result1;
          }

        if (mTrackBehavior == TrackBehaviorType.NOT_OPEN_UPS)
          {
            return result1 && !recipientInfo.isOpenUpGeneratedForRecipient();
          }

        if (mTrackBehavior == TrackBehaviorType.NOT_ANY_CLICKS)
          {
            return
              result1
              &&
              !recipientInfo.isAnyClickGeneratedForRecipient(
                mSelectedURLsIndexes,
                mUserDefinedURLListParameter
              );
          }
        if (mTrackBehavior == TrackBehaviorType.NOT_ALL_CLICKS)
          {
            return
              result1
              &&
              !recipientInfo.isAllClicksGeneratedForRecipient(
                mSelectedURLsIndexes,
                mUserDefinedURLListParameter
              );
          }
        if (mTrackBehavior == TrackBehaviorType.NOT_ANY_SHARING_CLICKS)
          {
            return
              result1
              &&
              !recipientInfo.isAnySharingClickGeneratedForRecipient(
                mSelectedURLsIndexes,
                mUserDefinedURLListParameter
              );
          }
        if (mTrackBehavior == TrackBehaviorType.NOT_ALL_SHARING_CLICKS)
          {
            return
              result1
              &&
              !recipientInfo.isAllSharingClicksGeneratedForRecipient(
                mSelectedURLsIndexes,
                mUserDefinedURLListParameter
              );
          }
        if (mTrackBehavior == TrackBehaviorType.NOT_ANY_ACTIONS)
          {
            return
              result1
              &&
              !recipientInfo.isAnyActionGeneratedForRecipient(
                mSelectedURLsIndexes,
                mUserDefinedURLListParameter
              );
          }
        // Fallback for NOT_ALL_ACTIONS, the only TrackBehaviorType constant not tested above.
        return
            result1
            &&
            !recipientInfo.isAllActionsGeneratedForRecipient(
              mSelectedURLsIndexes, mUserDefinedURLListParameter
            );
      }



    /**
     * Builds a resource key from the condition type's string form, using ORIGINAL_RECIPIENT when
     * null. When a behavior applies, '.' and the behavior's string form are appended, and the key
     * is looked up under targetGroups/hostedRecipientList/sourceDetails.msg.short. With
     * parameters, the key gets a Param suffix, and its template is formatted with the parameter
     * name wrapped in the parameter list's placeholder tags; otherwise the plain key is used. A
     * missing key makes ResourceBundle.getString throw MissingResourceException.
     */
    @Override
    public String getmLabel(ResourceBundle bundle)
      {
        String result = null;

        /***********************************************
         * NOTE that this must be in juxtaposition with
         * the translation entries (see
           targetGroups/hostedRecipientList/sourceDetails....)
         * and with getCompareAttribute()
         ***********************************************/
        String mainEntryName = mConditionType == null ? ConditionType.ORIGINAL_RECIPIENT.toString() : mConditionType.toString();
        if (mConditionType != ConditionType.NOT_ORIGINAL_RECIPIENT && mTrackBehavior != null)
          {
            mainEntryName += "." + mTrackBehavior.toString();
            if (hasParameters() == true)
              {
                final String template = bundle.getString( "targetGroups/hostedRecipientList/sourceDetails.msg.short." + mainEntryName + "Param" );
                final HostedRecipientConditionTreeParameterList list = getmParameterList();
                result =
                  Util.format(
                    template,
                    new Object [] {
                      list.getmPlaceholderOpeningTag() + mUserDefinedURLListParameter + list.getmPlaceholderClosingTag()
                    }
                  );
              }
          }

        if (result == null)
          {
            result = bundle.getString( "targetGroups/hostedRecipientList/sourceDetails.msg.short." + mainEntryName );
          }

        return result;
      }


    /**
     * Concatenates order values as strings. For example, ORIGINAL_RECIPIENT ("0") with ANY_CLICKS
     * ("01") gives "001", and with a user-defined parameter named urls gives "001urls";
     * NOT_ORIGINAL_RECIPIENT alone gives "1". It uses the same null default and branch conditions
     * as getmLabel.
     */
    @Override
    public String getCompareAttribute()
      {
        /***********************************************
         * NOTE that this must be in juxtaposition with
         * the translation entries (see
           targetGroups/hostedRecipientList/sourceDetails....)
         * and with getmLabel()
         ***********************************************/
        final ConditionType conditionType = mConditionType == null ? ConditionType.ORIGINAL_RECIPIENT : mConditionType;
        if (conditionType == ConditionType.NOT_ORIGINAL_RECIPIENT || mTrackBehavior == null)
          {
            return conditionType.mOrderValue;
          }

        String attr = conditionType.mOrderValue + mTrackBehavior.mOrderValue;
        if (hasParameters() == true)
          {
            attr += mUserDefinedURLListParameter;
          }

        return attr;
      }



    /**
     * Copy, subtree copy and move are all permitted for this node.
     */
    public boolean isNodeAllowedForCopy()
      {
        return true;
      }



    public boolean isNodeAllowedForCopySubTree()
      {
        return true;
      }



    public boolean isNodeAllowedForMove()
      {
        return true;
      }



    /**
     * A job-based condition is a leaf and never accepts children.
     */
    @Override
    public boolean isNodeCapableOfMoreChildren()
      {
        return false;
      }



    /**
     * Any parent is accepted; no consistency check is made.
     */
    public void validateConsistencyWithParentContent(
      final TreeViewNodeContent parentContent
    ) throws
        TreeViewNode.ChildInvalidInParentException
      {
        // Nothing
      }



    /**
     * Fixed order value 2; the root condition returns 0.
     */
    public int getOrderValue()
      {
        return 2;
      }



    public String getImageKey(
      TreeViewState  viewState,
      String         seqNo
    )
      {
        return "svg:hosted.conditionNode";
      }



    public void deleteReferencedObjects(
      HttpSession  session
    ) throws
        InternalServerException,
        TreeViewNode.InnerContentException
      {
        // Nothing
      }


    /**
     * The logic text of this leaf is just its label; the tree, sequence number and user columns
     * are not used.
     */
    @Override
    public String getLogicAsString(
      final HostedRecipientConditionTree tree,
      final String seqNo,
      final UserColumns userColumns,
      final ResourceBundle resourceBundle
    )
      {
        return getmLabel( resourceBundle );
      }



    /**
     * True only for a click, sharing or action behavior (any, all or negated) with
     * mUserDefinedURLList set and a condition type other than NOT_ORIGINAL_RECIPIENT. Open-up
     * behaviors and a null behavior never have parameters. validate, getmLabel,
     * getCompareAttribute and hasIncompleteParameters all branch on this result.
     */
    @Override
    public boolean hasParameters()
      {
        final boolean result =
            mConditionType != ConditionType.NOT_ORIGINAL_RECIPIENT
            &&
            mTrackBehavior != null
            &&
            (
              (
                mTrackBehavior.mClickRelatedBehavior
                ||
                mTrackBehavior.mSocialSharingRelatedBehavior
                ||
                mTrackBehavior.mActionRelatedBehavior
              )
            )
            &&
            mUserDefinedURLList;

        return result;
      }



    /**
     * Maps the behavior's category flag to the kind of source job needed, checking open-up, click,
     * sharing and action in that order; NOT_ORIGINAL_RECIPIENT or a null behavior accept any job.
     * Each constant sets exactly one flag, so negated forms map like their positive ones:
     * NOT_ALL_CLICKS needs a CLICK_JOB.
     */
    @Override
    public SourceJobRequirementsType getJobBaseRequirements(
      final HostedRecipientConditionTree tree,
      final String nodeSeqNo
    )
      {
        if (
            mConditionType == ConditionType.NOT_ORIGINAL_RECIPIENT
            ||
            mTrackBehavior == null
          )
          {
            return SourceJobRequirementsType.ANY_JOB;
          }

        if (mTrackBehavior.mOpenUpRelatedBehavior == true)
          {
            return SourceJobRequirementsType.OPEN_UP_JOB;
          }

        if (mTrackBehavior.mClickRelatedBehavior == true)
          {
            return SourceJobRequirementsType.CLICK_JOB;
          }

        if (mTrackBehavior.mSocialSharingRelatedBehavior == true)
          {
            return SourceJobRequirementsType.SHARING_JOB;
          }

        if (mTrackBehavior.mActionRelatedBehavior == true)
          {
            return SourceJobRequirementsType.ACTION_JOB;
          }

        return SourceJobRequirementsType.ANY_JOB;
      }



    /**
     * Because && short-circuits, the named parameter is looked up in getmParameterList() only when
     * hasParameters() is true; the method then reports whether that parameter's definition is
     * incomplete.
     */
    public boolean hasIncompleteParameters()
      {
        final boolean result =
          hasParameters() == true
          &&
          getmParameterList().getmParameter( mUserDefinedURLListParameter ).isDefinitionComplete() == false;
        return result;
      }



    /**
     * Returns a new one-element vector holding the parameter name whether or not hasParameters()
     * is true, so the element can be null.
     */
    public Vector<String> getParameterNames()
      {
        final Vector<String> parameterNames = new Vector<String>();
        parameterNames.add( mUserDefinedURLListParameter );
        return parameterNames;
      }



    /**
     * Condition constants, each with a string order value that getCompareAttribute concatenates.
     */
    public static class ConditionType
      extends
        BaseType
      {

        private static final long serialVersionUID = -4552228018125517961L;

        public static final ConditionType ORIGINAL_RECIPIENT = new ConditionType( "oriRecip", "0" );
        public static final ConditionType NOT_ORIGINAL_RECIPIENT = new ConditionType( "notOriRecip", "1" );



        public final transient String  mOrderValue;



        private
          ConditionType(
            final String  name,
            final String  orderValue
          )
          {
            super( name );

            mOrderValue = orderValue;
          }

        /**
         * Resolves a name to one of the constants through BaseType's class-keyed lookup and casts
         * the result.
         */
        public static ConditionType getTypeByName(
          final String  name
        )
          {
            final ConditionType  result =
              (ConditionType)
              getTypeByName(
                ConditionType.class,
                name
              );

            return result;
          }

      }


    public ConditionType getmConditionType()
      {
        return mConditionType;
      }



    /**
     * Throws PetrificationException on a petrified node and marks the node changed only when a
     * different constant is set; null is accepted.
     */
    public void setmConditionType(
      ConditionType  conditionType
    )
      {
        if (ismPetrified() == true)
          {
            throw new PetrificationException();
          }

        if (conditionType != mConditionType)
          {
            mConditionType = conditionType;
            setChanged( true );
          }
      }



    /**
     * String form for the edit page; a null type is reported as ORIGINAL_RECIPIENT, the same
     * default used in labels.
     */
    public String getmConditionType_String()
      {
        return mConditionType == null ? ConditionType.ORIGINAL_RECIPIENT.toString() : mConditionType.toString();
      }



    /**
     * Converts the submitted name back to a constant and applies it through the
     * petrification-checked setter.
     */
    public void setmConditionType_String(
      String  conditionTypeString
    )
      {
        final ConditionType  conditionType = ConditionType.getTypeByName( conditionTypeString );
        setmConditionType( conditionType );
      }



    /**
     * Behavior constants, each with a two-digit order value from "00" to "13" and exactly one of
     * four category flags (open-up, click, social sharing, action). Positive and negated forms
     * share a category.
     */
    public static class TrackBehaviorType
      extends
        BaseType
      {

        private static final long serialVersionUID = -8911520539254027712L;

        public static final TrackBehaviorType OPEN_UPS = new TrackBehaviorType( "openUps", "00", true, false, false, false );
        public static final TrackBehaviorType ANY_CLICKS = new TrackBehaviorType( "anyClicks", "01", false, true, false, false );
        public static final TrackBehaviorType ANY_SHARING_CLICKS = new TrackBehaviorType( "anySharingClicks", "02", false, false, true, false );
        public static final TrackBehaviorType ALL_CLICKS = new TrackBehaviorType( "allClicks", "03", false, true, false, false );
        public static final TrackBehaviorType ALL_SHARING_CLICKS = new TrackBehaviorType( "allSharingClicks", "04", false, false, true, false );
        public static final TrackBehaviorType ANY_ACTIONS = new TrackBehaviorType( "anyActions", "05", false, false, false, true );
        public static final TrackBehaviorType ALL_ACTIONS = new TrackBehaviorType( "allActions", "06", false, false, false, true );
        public static final TrackBehaviorType NOT_OPEN_UPS = new TrackBehaviorType( "notOpenUps", "07", true, false, false, false );
        public static final TrackBehaviorType NOT_ANY_CLICKS = new TrackBehaviorType( "notAnyClicks", "08", false, true, false, false );
        public static final TrackBehaviorType NOT_ALL_CLICKS = new TrackBehaviorType( "notAllClicks", "09", false, true, false, false );
        public static final TrackBehaviorType NOT_ANY_SHARING_CLICKS = new TrackBehaviorType( "notAnySharingClicks", "10", false, false, true, false );
        public static final TrackBehaviorType NOT_ALL_SHARING_CLICKS = new TrackBehaviorType( "notAllSharingClicks", "11", false, false, true, false );
        public static final TrackBehaviorType NOT_ANY_ACTIONS = new TrackBehaviorType( "notAnyActions", "12", false, false, false, true );
        public static final TrackBehaviorType NOT_ALL_ACTIONS = new TrackBehaviorType( "notAllActions", "13", false, false, false, true );


        public final transient String  mOrderValue;
        public final transient boolean mOpenUpRelatedBehavior;
        public final transient boolean mClickRelatedBehavior;
        public final transient boolean mSocialSharingRelatedBehavior;
        public final transient boolean mActionRelatedBehavior;



        private
          TrackBehaviorType(
            final String                  name,
            final String                  orderValue,
            final boolean openUpRelatedBehavior,
              final boolean clickRelatedBehavior,
              final boolean socialSharingRelatedBehavior,
              final boolean actionRelatedBehavior
          )
          {
            super( name );

            mOrderValue = orderValue;
              mOpenUpRelatedBehavior = openUpRelatedBehavior;
            mClickRelatedBehavior = clickRelatedBehavior;
              mSocialSharingRelatedBehavior = socialSharingRelatedBehavior;
              mActionRelatedBehavior = actionRelatedBehavior;
          }

        public static TrackBehaviorType getTypeByName(
          final String  name
        )
          {
            final TrackBehaviorType  result =
              (TrackBehaviorType)
              getTypeByName(
                TrackBehaviorType.class,
                name
              );

            return result;
          }

      }


    public TrackBehaviorType getmTrackBehavior()
      {
        return mTrackBehavior;
      }



    /**
     * Same petrification and change-tracking rules as setmConditionType; setting null removes the
     * behavior, so only source-job membership is tested.
     */
    public void setmTrackBehavior(
      final TrackBehaviorType trackBehaviorType
    )
      {
        if (ismPetrified() == true)
          {
            throw new PetrificationException();
          }

        if (trackBehaviorType != mTrackBehavior)
          {
            mTrackBehavior = trackBehaviorType;
            setChanged( true );
          }
      }



    /**
     * A null behavior is reported as OPEN_UPS's string form rather than as null.
     */
    public String getmTrackBehavior_String()
      {
        return mTrackBehavior == null ? TrackBehaviorType.OPEN_UPS.toString() : mTrackBehavior.toString();
      }



    public void setmTrackBehavior_String(
      final String  trackBehaviorTypeString
    )
      {
        final TrackBehaviorType  trackBehaviorType = TrackBehaviorType.getTypeByName( trackBehaviorTypeString );
        setmTrackBehavior( trackBehaviorType );
      }



    /**
     * Synonymous to (mTrackBehavior != null)
     */
    public boolean ismUseTrackBehavior_Page()
      {
        return mTrackBehavior != null;
      }



    /**
     * Only enforces the petrification check; the flag is derived from mTrackBehavior, so the
     * behavior must be set or cleared through setmTrackBehavior.
     */
    public void setmUseTrackBehavior_Page(
      final boolean  onOff
    )
      {
        if (ismPetrified() == true)
          {
            throw new PetrificationException();
          }

        // Does nothing else
      }



    public boolean ismUserDefinedURLList()
      {
        return mUserDefinedURLList;
      }



    /**
     * The changed flag is set only when the value actually toggles.
     */
    public void setmUserDefinedURLList(
      final boolean userDefined
    )
      {
        if (ismPetrified() == true)
          {
            throw new PetrificationException();
          }

        if (userDefined != mUserDefinedURLList)
          {
            mUserDefinedURLList = userDefined;
            setChanged( true );
          }
      }



    public String getmUserDefinedURLListParameter()
      {
        return mUserDefinedURLListParameter;
      }



    /**
     * The argument must not be null, because equals is called on it; a stored null compares
     * unequal and is replaced.
     */
    public void setmUserDefinedURLListParameter(
      final String userDefinedURLListParameter
    )
      {
        if (ismPetrified() == true)
          {
            throw new PetrificationException();
          }

        if (userDefinedURLListParameter.equals( mUserDefinedURLListParameter ) == false)
          {
            mUserDefinedURLListParameter = userDefinedURLListParameter;
            setChanged( true );
          }
      }



    /**
     * Stores the caller's array itself, not a copy, so later writes to it reach this node.
     * Arrays.equals treats two nulls as equal and otherwise compares contents element by element.
     */
    public void setmSelectedURLsIndexes(
      final long[] selectedURLsIndexes
    )
      {
        if (ismPetrified() == true)
          {
            throw new PetrificationException();
          }

        if (Arrays.equals( mSelectedURLsIndexes, selectedURLsIndexes ) == false)
          {
            mSelectedURLsIndexes = selectedURLsIndexes;
            setChanged( true );
          }
      }

  }
