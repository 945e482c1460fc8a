/*
 * Abstract base form for editing a subscriber's profile on a hosted recipient list or another
 * hosted list, which it treats as a LISTSERV list. The constructor classifies the list and, for
 * LISTSERV lists, takes snapshots of digest and index availability and of the topic names.
 * isStructureChanged later compares those snapshots with a freshly loaded list. Per-list options
 * such as header layout, acknowledgement, conceal, topics, subscription type and NOMAIL live in
 * mExposedUserValues, and each accessor casts it to the subtype it expects. Most setters do
 * nothing when the session was invalid. areProfileValuesChanged compares the form with the values
 * stored for the subscriber.
 */
package com.mitevik.lui.hosted.form;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.ExposedHLLUserValues;
import com.mitevik.lui.hosted.model.ExposedHLLUserValuesForAdmin;
import com.mitevik.lui.hosted.model.ExposedHLLUserValuesForSubscriber;
import com.mitevik.lui.hosted.model.ExposedHRLUserValues;
import com.mitevik.lui.hosted.model.ExposedUserValues;
import com.mitevik.lui.hosted.model.PendingDoubleOptinConfirmationsTableTask;
import com.mitevik.lui.hosted.model.SubscriberValues;
import com.mitevik.lui.hosted.model.SubscriberValuesType;
import com.mitevik.lui.hosted.model.it019.ListservListAcknowledgeType;
import com.mitevik.lui.hosted.model.it019.ListservListHeaderWrapper;
import com.mitevik.lui.hosted.model.it019.ListservListMailHeaderLayout;
import com.mitevik.lui.hosted.model.it019.ListservListSubscriberOptions;
import com.mitevik.lui.hosted.model.it019.ListservListSubscriptionType;
import com.mitevik.lui.hosted.model.it019.ListservListTopics;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.HostedRecipientList;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.form.CustomizableListAwareProfileForm;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Base for all forms objects used by user operatings
 * on RecipientLists or LISTSERV lists.
 */
public abstract class ListSubscriberForm extends SubscriberBaseForm
    implements
        CustomizableListAwareProfileForm
{

    /**
     * Set for any list that is not a HostedRecipientList. Both type flags stay false when the form
     * has no list.
     */
    private boolean mIsLSVList;
    
    private boolean mIsHostedRecipientList;
    
    /**
     * Customization id of the list, or null if there is no list.
     */
    private final CustomizationId mListCustomizationId;

    /**
     * null or all topic names of the list.
     */
    protected String[] mListTopicNames;

    /**
     * Common supertype of additional fields expected by any subclass
     */
    protected ExposedUserValues mExposedUserValues;

    /** 
     * Whether the LISTSERV list offers digests and indexes.
     */
    protected boolean mDigestAvailable;
    /**
     * Snapshot of the header's index flag, taken in the constructor and checked in
     * isStructureChanged.
     */
    protected boolean mIndexAvailable;

    protected ListSubscriberForm()
    {
        // The no-argument form has no list, so it has no customization id.
        mListCustomizationId = null;
    }
    
    protected ListSubscriberForm(
        HostedListBase aList,
        long aListSubSeqNo,
        Object[] aListUserValues,
        ExposedUserValues aExposedUserValues,
        UserColumns aUserColumns,
        int aAuthLevel,
        boolean notPartOfAdminForm,
        boolean aSessionWasInvalid)
    {
        // The subscriber values are built from the sequence number, the raw column values, the
        // columns and the auth level.
        super( 
            new SubscriberValues( 
                aListSubSeqNo, aListUserValues, aUserColumns, aAuthLevel),
            notPartOfAdminForm,
            aSessionWasInvalid);
        mExposedUserValues = aExposedUserValues;
        if( aList != null)
        {
            mListCustomizationId = aList.getCustomizationId();
            if( aList instanceof HostedRecipientList)
            {
                mIsHostedRecipientList = true;
            }
            else
            {
                // Every non-recipient list is cast to HostedListservList, and its header supplies
                // the digest, index and topic snapshots.
                mIsLSVList = true;
                ListservListHeaderWrapper header =
                    ((HostedListservList)aList).getmListservListHeader();
                mDigestAvailable = header.ismDigest();
                mIndexAvailable = header.isIndex();
                ListservListTopics topics = header.getmListTopics();
                // Without topics, mListTopicNames stays null, and the topic accessors treat that
                // as "no topics".
                if( topics != null) 
                {
                    mListTopicNames = topics.getTopicNames();
                }
            }
        }
        else
        {
            mListCustomizationId = null;
        }
    }
    
    @Override
    public boolean isStructureChanged(
        HostedObjectBase aList,
        boolean aCheckColumnMapping)
    throws 
        ListContainer.RequiredListForSingleListModeNotFoundException, 
        InternalServerException
    {
        if( super.isStructureChanged( aList, aCheckColumnMapping))
        {
            return true;
        }
        // Only LISTSERV lists carry header snapshots to compare, and aList is cast on that basis.
        if( ismLSVList())
        {
            ListservListHeaderWrapper header =
                ((HostedListservList)aList).getmListservListHeader();
            boolean digestMatches = mDigestAvailable == header.ismDigest();
            boolean indexMatches  = mIndexAvailable  == header.isIndex();
            if( !digestMatches || !indexMatches)
            {
                // input of IndexPart or DigestPart changed
                return true;
            }
            ListservListTopics topics = header.getmListTopics();
            // Arrays.equals treats null against null as equal. A list that gains or loses all of
            // its topics therefore counts as changed.
            String[] newTopicNames = 
                topics == null ? null : topics.getTopicNames();
            if( !Arrays.equals( mListTopicNames, newTopicNames))
            {
                // names or count of topics changed
                return true;
            }
        }
        return false;
    }
    
	/**
	 * Topic name at the given topic index.
	 */
	@Override
	public String getTopicName( int index)
	{
		// Reads the names array captured at construction. It does not re-read the list.
		return mListTopicNames[ index];
	}

    /**
     * @return Returns the ismLSVList.
     */
    public boolean ismLSVList()
    {
        return mIsLSVList;
    }
    
    /**
     * @return Returns the ismHostedRecipientList.
     */
    public boolean ismHostedRecipientList()
    {
        return mIsHostedRecipientList;
    }

    public boolean isList()
    {
        return ismHostedRecipientList() || ismLSVList();
    }

    /**
     * @return Returns the mail header layout. Only for profiles on HLLs.
     */
    public ListservListMailHeaderLayout getmMailHeaderLayout()
    {
        // Returns null when the exposed values are not the subscriber HLL subtype.
        if( mExposedUserValues instanceof ExposedHLLUserValuesForSubscriber)
        {
            return ((ExposedHLLUserValuesForSubscriber)mExposedUserValues)
                .getmMailHeaderLayout();
        }
        return null;
    }

    /**
     * @return Returns the mail header layout as String.
     * Only for profiles on HLLs.
     */
    public String getmMailHeaderStyle_String()
    {
        if( mExposedUserValues instanceof ExposedHLLUserValuesForSubscriber)
        {
            // The getter uses toString and the setter uses valueOf, so the form round-trips the
            // constant name.
            return ((ExposedHLLUserValuesForSubscriber)mExposedUserValues)
                .getmMailHeaderLayout().toString();
        }
        return null;
    }

    /**
     * @param aMailHeaderStyle The aMailHeaderStyle as String to set.
     * For profiles on HLLs, only.
     */
    public void setmMailHeaderStyle_String(String aMailHeaderStyle)
    {
        if( mExposedUserValues instanceof ExposedHLLUserValuesForSubscriber)
        {
            ((ExposedHLLUserValuesForSubscriber)mExposedUserValues)
                .setmMailHeaderLayout(
                    ListservListMailHeaderLayout.valueOf( aMailHeaderStyle));
        }
    }

    /**
     * @return Returns the enum to indicate when an acknowledgement
     * shall be sent to the user. Only for profiles on HLLs.
     */
    public String getmAcknowledgeStyle_String()
    {
        if( mExposedUserValues instanceof ExposedHLLUserValuesForSubscriber)
        {
            return ((ExposedHLLUserValuesForSubscriber)mExposedUserValues)
                .getmAcknowledgeType().toString();
        }
        return null;
    }

    /**
     * @param aAcknowledgeStyle The mAcknowledgeStyle to set.
     * For profiles on HLLs, only.
     */
    public void setmAcknowledgeStyle_String(String aAcknowledgeStyle)
    {
        if( mExposedUserValues instanceof ExposedHLLUserValuesForSubscriber)
        {
            ((ExposedHLLUserValuesForSubscriber)mExposedUserValues)
                .setmAcknowledgeType(
                    ListservListAcknowledgeType.valueOf( aAcknowledgeStyle));
        }
    }

    public boolean ismConceal()
    {
        // False for any values other than the subscriber HLL subtype.
        return mExposedUserValues instanceof ExposedHLLUserValuesForSubscriber &&
            ((ExposedHLLUserValuesForSubscriber)mExposedUserValues).ismConceal();
    }

    public void setmConceal( boolean aConceal)
    {
        if( mExposedUserValues instanceof ExposedHLLUserValuesForSubscriber)
        {
            ((ExposedHLLUserValuesForSubscriber)mExposedUserValues).setmConceal(aConceal);
        }
    }

    /**
     * Returns the additional profile flags or preferences of the subscriber.
     */
    public ExposedUserValues getmAdditionalUserValues()
    {
        return mExposedUserValues;
    }

    public boolean getmTopicSelected( int aTopicIndex)
    {
        // Topic selection is bit aTopicIndex of the admin values' mTopics field.
        return Util.isBitSet(
            ((ExposedHLLUserValuesForAdmin)mExposedUserValues).mTopics,
            aTopicIndex);
    }

    public void setmTopicSelected( int aTopicIndex, boolean aSetFlag)
    {
        // Writes are ignored after an invalid session, so submitted parameters do not alter the
        // values.
        if( ismSessionWasInvalid())
        {
            return;
        }
        ((ExposedHLLUserValuesForAdmin)mExposedUserValues).mTopics =
            Util.setBit(
                ((ExposedHLLUserValuesForAdmin)mExposedUserValues).mTopics,
                aTopicIndex,
                aSetFlag);
    }

    /**
     * For multiple selections of topic fields only.
     */
    public long[] getmSelectedTopics_Multi()
    {
        // An empty array is returned for non-LISTSERV lists or lists without topics.
        if( !mIsLSVList || mListTopicNames == null)
        {
            return new long[0];
        }

        Vector<Long> topicIndizes = new Vector<Long>();
        // Topic name i maps to bit i+1, and bit 0 is appended last. For example, with three topics
        // and bits 0 and 2 set, the result is [2, 0].
        for( int i=0; i<mListTopicNames.length; i++)
        {
            if( getmTopicSelected( i+1) )
            {
                topicIndizes.add( Long.valueOf(i+1));
            }            
        }
        if( getmTopicSelected( 0))
        {
            topicIndizes.add( Long.valueOf(0));
        }
        // Unboxes the collected indexes into a long array.
        return topicIndizes.stream().mapToLong(i -> i).toArray();
    }

    /**
     * For multiple selections of topic fields only.
     */
    public void setmSelectedTopics_Multi( long[] aTopics)
    {
        if( ismSessionWasInvalid())
        {
            return;
        }
        ExposedHLLUserValuesForAdmin values =
            (ExposedHLLUserValuesForAdmin)mExposedUserValues;
        // All bits are cleared first, so any topic missing from the array ends up deselected. For
        // example, [2, 0] leaves exactly bits 0 and 2 set.
        values.mTopics = 0;
        for( int i=0; i<aTopics.length; i++)
        {
            values.mTopics = 
                Util.setBit( 
                    values.mTopics, 
                    (int)aTopics[i], 
                    true);
        }
    }

    /**
     * @return Returns the number of topic names.
     * For LISTSERV lists only.
     */
    @Override
    public int getTopicsCount()
    {
        // Returns -1 when there are no topics, which makes the reset loop in resetSelectedTopics
        // run zero times.
        return
            !mIsLSVList || mListTopicNames == null
                ? -1
                : mListTopicNames.length;
    }

    /**
     * @return Returns the field containing the bit set when one of the viewable
     * topics was selected.
     * For single selections  of topic fields only.
     */
    public int getmSelectedTopics()
    {
        return ((ExposedHLLUserValuesForAdmin)mExposedUserValues).mTopics;
    }
    
    /**
     * @param aSelectedTopics The mSelectedTopics to set.
     */
    public void setmSelectedTopics( int aSelectedTopics)
    {
        if( ismSessionWasInvalid())
        {
            return;
        }
        ((ExposedHLLUserValuesForAdmin)mExposedUserValues).mTopics = aSelectedTopics;
    }

    public ListservListSubscriptionType getmSubscriptionType()
    {
        return ((ExposedHLLUserValuesForSubscriber)mExposedUserValues).mSubscriptionType;
    }
    
    /**
     * @param aSubscriptionType The subscription type to set.
     */
    public void initSubscriptionType( ListservListSubscriptionType aSubscriptionType)
    {
        if( ismSessionWasInvalid())
        {
            return;
        }
        ((ExposedHLLUserValuesForSubscriber)mExposedUserValues).mSubscriptionType = aSubscriptionType;
    }

    /**
     * Display format for JSPs
     * @return Returns the subscription type as String.
     */
    public String getmSubscriptionType_String()
    {
        return getmSubscriptionType().toString();
    }
    
    /**
     * @param aSubscriptionType The subscription type as String to set.
     */
    public void setmSubscriptionType_String( String aSubscriptionType)
    {
        initSubscriptionType( ListservListSubscriptionType.valueOf( aSubscriptionType));
    }

    /**
     * Returns whether mail receipt is disabled (NOMAIL) for the subscriber.
     */
    public boolean ismMailReceiptDisabled()
    {
        // Recipient lists keep NOMAIL in ExposedHRLUserValues, and all other lists keep it in the
        // subscriber HLL values.
        if( mIsHostedRecipientList)
        {
            return ((ExposedHRLUserValues)mExposedUserValues).mNOMAIL;
        }
        else
        {
            return ((ExposedHLLUserValuesForSubscriber)mExposedUserValues).mNOMAIL;
        }
    }

    public void setmMailReceiptDisabled( boolean aDisablingRequested)
    {
        if( ismSessionWasInvalid())
        {
            return;
        }
        if( mIsHostedRecipientList)
        {
            ((ExposedHRLUserValues)mExposedUserValues).mNOMAIL = aDisablingRequested;
        }
        else
        {
            ((ExposedHLLUserValuesForSubscriber)mExposedUserValues).mNOMAIL = aDisablingRequested;
        }
    }

    @Override
    public boolean ismNewSubscription()
    {
        return mNewSubscription;
    }

    /**
     * Resolves subscriber value placeholders and expressions.
     */
    @Override
    public Object[] getCalculatedSubscriberValues( )
        throws 
            InternalServerException
    {
        // A new subscription calculates ALL values, and an existing one calculates only MARKED
        // values. The internal connection constant is used for this.
        return ((SubscriberValues)mSubscriberValues).getCalculatedValues(
            mNewSubscription
                ? SubscriberValues.CalculationType.ALL
                : SubscriberValues.CalculationType.MARKED
            ,
            null,
            DummyConnection.GET_INTERNAL_CONNECTION);
    }
    
    @Override
    public boolean areProfileValuesChanged(
        HostedListBase aHList,
        Connection aConnection,
        boolean            pIgnoreOptions)
    throws 
        SQLException, 
        InternalServerException,
        ZXObjectStoreException
    {
        ListContainer container = aHList.getListContainer();
        // Loads the subscriber's stored system values using the container's columns, charset and
        // owner.
        Object[] content = aHList.getSubscriberValues(
            mSubscriberValues.getmSubscriberSeqNo(),
            SubscriberValuesType.SYSTEM,
            container.getmUserColumns(),
            container.getmCharset(),
            container.getmOwner(),
            aConnection);
        if( content == null)
        {
            // no stored values found for the subscriber
            return true;
        }
        if( mIsHostedRecipientList)
        {
            // Slot 4 holds NOMAIL as text. Boolean.parseBoolean yields true only for "true",
            // ignoring case.
            boolean nomail = Boolean.parseBoolean((String)content[4]);
            if( ((ExposedHRLUserValues)mExposedUserValues).mNOMAIL != nomail)
            {
                return true;
            }
        }
        else
        {
            // Slot 2 holds the raw LISTSERV options. An empty value falls back to the options of a
            // pending double-opt-in confirmation.
            String rawOptions = (String)content[2];
            if( rawOptions.isEmpty())
            {
                rawOptions = 
                    PendingDoubleOptinConfirmationsTableTask.getPendingOptionsValueForLISTSERVListSubscriber(
                        mSubscriberValues.getmSubscriberSeqNo(), 
                        aHList.getListContainerSeqNo(), 
                        aHList.getmSeqNo(),
                        aConnection);
            }
            ListservListSubscriberOptions options =
                new ListservListSubscriberOptions( rawOptions);
            if( ((ExposedHLLUserValues)mExposedUserValues).valuesChanged( options))
            {
                return true;
            }
        }
        // With no option difference found, the decision passes to the superclass comparison.
        return super.areProfileValuesChanged( aHList, aConnection, pIgnoreOptions);
    }

    /**
     * Resets mTopicSelected[] elements in mAdditionalUserValues
     * that were not present on the current request, as a result
     * of checkbox input.
     */
    public void resetSelectedTopics( HttpServletRequest aRequest)
    {
        // don't if e-mail was just edited
        if( !aRequest.getServletPath().endsWith( "addSubscriberInputEMail.do"))
        {
            // Unchecked checkboxes are not submitted, so a missing parameter clears that bit. The
            // loop covers indexes 0 through the topic count, so three topics check 0..3.
            int topicCount = getTopicsCount();
            // init topic selection
            for( int i=0; i < ( topicCount + 1); i++)
            {
                if( aRequest.getParameter( "mTopicSelected["+i+"]") == null)
                {
                    setmTopicSelected( i, false);
                }
            }
        }
    }

    @Override
    public CustomizationId getmListCustomizationId()
    {
        return mListCustomizationId;
    }

    @Override
    public boolean isStructureChanged( HostedListBase aList)
        throws InternalServerException
    {
        try
        {
            // The column mapping is not checked here.
            return isStructureChanged( aList, false);
        }
        catch( ListContainer.RequiredListForSingleListModeNotFoundException e)
        {
            // The checked exception from the two-argument version is rethrown as an Error.
            throw new Error("not supposed to happen", e);
        }
    }

    /**
     * Whether the list offers digests.
     */
    @Override
    public boolean ismDigestAvailable()
    {
        return mDigestAvailable;
    }

    /**
     * Whether the list offers indexes.
     */
    @Override
    public boolean ismIndexAvailable()
    {
        return mIndexAvailable;
    }

    public boolean isSameTopicNames( String[] aTopicNames)
    {
        // Null-aware comparison against the captured topic names, so null matches null.
        return Arrays.equals( mListTopicNames, aTopicNames);
    }
}
