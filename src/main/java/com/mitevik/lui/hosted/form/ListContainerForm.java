/*
 * Form bean that holds the editable state of a list container: its user columns (kept by the base
 * form), a SharedListContainerSettings object and the lists chosen to receive moved columns. It is
 * built in one of three ways: empty with a default EMAIL column, from an existing container whose
 * settings are copied in, or as a copy of another form. Profile field display details, charset,
 * layout version and general validation are passed on to the shared settings object. The changed
 * flag is read from and written to both the base form and that settings object.
 */
package com.mitevik.lui.hosted.form;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ReadOnlyIterator;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.RecipientNameFieldEditor;
import com.mitevik.lui.hosted.action.listContainer.ListContainerWizardAction;
import com.mitevik.lui.hosted.model.ChangedListContainerModelData;
import com.mitevik.lui.hosted.model.CustomizableInputControl;
import com.mitevik.lui.hosted.model.CustomizableObjectWithProfileFields;
import com.mitevik.lui.hosted.model.DefaultLayoutVersion;
import com.mitevik.lui.hosted.model.ListContainerCache;
import com.mitevik.lui.hosted.model.it019.MappedUserColumnInfo;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it019.UserColumnMoveInfo;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.ZCustomizableControlDisplayDetails;
import com.mitevik.lui.hosted.subs.custom.v2.ProfileFieldInputControl;
import com.mitevik.lui.hosted.subs.model.CustomizableControlInfo;
import com.mitevik.lui.hosted.subs.model.ExposedProfileFieldBase;
import com.mitevik.lui.hosted.subs.model.ProfileFieldControlInfoBase;

import java.util.Arrays;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionErrors;

public class ListContainerForm extends HostedObjectBaseForm
    implements
        ChangedListContainerModelData,
        RecipientNameFieldEditor
{
    public static final String NAME = "listContainerForm";
    
    /**
     * Stays null for a brand-new container; validateContainerName passes it on as is.
     */
    private ListContainer mCurrentContainer;
    /**
     * Owns the general container settings; its own changed flag is merged into isChanged and
     * cleared by setChanged.
     */
    private SharedListContainerSettings mContainerSettings;
    /**
     * Sequence numbers of the hosted lists picked as targets when a column is moved; entries may
     * be null and are filtered out in createMoveInfoForColumn.
     */
    private String[] mSelectedListSeqNos;

    /**
     * Constructor to hold data to be persisted.
     */
    public ListContainerForm(
        HttpSession aSession)
    {
        // A container that does not exist yet is never editing-restricted.
        super(false, aSession);
        mCurrentContainer = null;
        ResourceBundle resBundle = LUIMain.getBundle(aSession);

        // Init default mail column attributes
        UserColumnDefinition d = new UserColumnDefinition(
                "EMAIL", 
                resBundle.getString("hosted/listContainer.msg.defaultEMailColDisplayName"), 
                UserColumnDataType.STRING, UserColumnInputType.REQUIRED);
        // The EMAIL column becomes index 0, which the name-field and validation counts below skip
        // with their i != 0 checks.
        mUserColumns.addElementForEdit(d);
        // The mapping entry is added right after the column so the two collections line up by
        // index.
        mUserColumnsMapping.add(new MappedUserColumnInfo( d.getmType()));
        mUserColumns.resetEditIndex();
        
        mContainerSettings = new SharedListContainerSettings(aSession);
    }

    public ListContainerForm(
        ListContainer aCurrentContainer, 
        HttpSession aSession)
    throws 
        InternalServerException
    {
        // Edit restriction is taken from the container itself.
        super(aCurrentContainer.isEditingRestricted(), aSession);
        
        mContainerSettings = new SharedListContainerSettings(aSession);
        mCurrentContainer = aCurrentContainer;
        // Copies the container's settings into the freshly built settings object, so it must run
        // after mContainerSettings is assigned.
        mCurrentContainer.modelToBean(mContainerSettings);
        
        readProfileFieldDisplayDetailsFrom(aCurrentContainer);
        
        // One slot per hosted list, all null until setListsSelectedAsMoveTarget stores a
        // selection.
        mSelectedListSeqNos = new String[ aCurrentContainer.getHostedListsCount()];
        
        // if additional non recipient lists exist, require defaults for
        // mandatory
        boolean requireDefaults = false;
        // Stops at the first HostedListservList; for example, with three lists where only the
        // second is one, the flag becomes true after two steps.
        for( Iterator i = aCurrentContainer.getHostedLists(); i.hasNext();)
        {
            if( i.next() instanceof HostedListservList)
            {
                requireDefaults = true;
                break;
            }
        }
        mDefaultsForMandatoryColumnsRequired = requireDefaults;
    }

    /**
     * Clone this
     * @param another
     */
    public ListContainerForm(ListContainerForm another)
    {
        super(another);
        // The container reference is shared, while the settings are copied and the array is
        // cloned, so a change to the copy's settings or selection array does not reach the source
        // form.
        mCurrentContainer = another.mCurrentContainer;
        mContainerSettings = new SharedListContainerSettings(another.mContainerSettings);
        mSelectedListSeqNos = another.mSelectedListSeqNos == null
            ? null
            : another.mSelectedListSeqNos.clone();
    }

    public void setListsSelectedAsMoveTarget(String[] aSeqNos)
    {
        // Arrays.equals also handles null on either side; the form is only marked changed when the
        // selection really differs, and the caller's array is stored without copying.
        if( !Arrays.equals(aSeqNos, mSelectedListSeqNos))
        {
            mSelectedListSeqNos = aSeqNos;
            setChanged(true);
        }
    }
    
    @Override
    protected UserColumnMoveInfo createMoveInfoForColumn(
        int position,
        UserColumnDefinition aColumn)
    {
        UserColumnMoveInfo moveInfo =  super.createMoveInfoForColumn(position, aColumn);
        // The TreeSet drops duplicates and sorts by string order, so {"3", null, "1", "3"} yields
        // {"1", "3"}, and "10" sorts before "2".
        TreeSet<String> targets = new TreeSet<String>();
        if( mSelectedListSeqNos != null)
        {
            for( String seqNo : mSelectedListSeqNos)
            {
                if( seqNo != null)
                {
                    targets.add( seqNo);
                }
            }
        }
        // With no selection, the move info gets an empty target set, never null.
        moveInfo.mHostedListsToReceiveColumn = targets;
        return moveInfo;
    }

    public int getNameFieldCandidateCount()
    {
        // Counts over all user columns, not only the visible ones.
        return getNameFieldCandidateCount(mUserColumns.iteratorAll());
    }

    /**
     * Returns <code>true</code> if we either don't need a recipient name or
     * successfully determined at least one valid field of string type in the list
     * that can be used as a name field.
     */
    public boolean isSubscriberNameDefinitionComplete()
    {
        // A null index array means no recipient name is needed, so the definition counts as
        // complete.
        int[] nameFieldIndizes = getmNameColumnIndexes();
        if( nameFieldIndizes == null)
        {
            return true;
        }
        int columnCount = mUserColumns.sizeOfAll();
        for( int nameFieldIndex : nameFieldIndizes)
        {
            // Indexes past the end are skipped; with indexes {5, 2}, four columns and column 2 a
            // STRING, the result is true.
            if( nameFieldIndex < columnCount &&
                mUserColumns.getFromAll( nameFieldIndex).getmType() ==
                    UserColumnDataType.STRING)
            {
                return true;
            }
        }
        return false;
    }


    @Override
    public UserColumns getmContainerUserColumns()
    {
        return mUserColumns;
    }    

    
    /**
     * Returns the subscriber-visible columns (except the first one) whose type
     * allows them to be name fields, or an empty vector if none of them is a
     * string column.
     */
    @Override
    public Vector<UserColumnDefinition> getAvailableNameFields()
    {
        Vector<UserColumnDefinition> nameCandidates = 
            new Vector<UserColumnDefinition>();
        UserColumns colInfos = getmContainerUserColumns();
        // Becomes true only once a STRING candidate is found; other allowed types alone are not
        // enough.
        boolean candidatesWouldBeUseful = false;

        for( int i=0; i<colInfos.sizeOfAll(); i++)
        {
            UserColumnDefinition d = colInfos.getFromAll(i);
            // Index 0 is skipped; in a new form that is the default EMAIL column.
            if( d.isVisibleForSubscriber() && i != 0)
            {
                for( UserColumnDataType type : ALLOWED_TYPES_FOR_NAME_FIELDS)
                {
                    if( d.getmType() == type)
                    {
                        nameCandidates.addElement( d);
                        candidatesWouldBeUseful = 
                            candidatesWouldBeUseful || d.getmType() == UserColumnDataType.STRING;
                        break;
                    }
                }
            }
        }
        // If candidates were found but none is a STRING, the list is emptied so callers see no
        // usable name fields.
        if( !candidatesWouldBeUseful)
        {
            nameCandidates.clear();
        }
        return nameCandidates;
    }

    @Override
    public Vector<UserColumnDefinition> getSelectedNameFields()
    {
        Vector<UserColumnDefinition> nameColumns = new Vector<UserColumnDefinition>();
        int[] columnIndizes = getmNameColumnIndexes();
        for( int i=0; columnIndizes != null && i<columnIndizes.length; i++)
        {
            // Each stored index is resolved against all columns, with no range check here.
            nameColumns.addElement( mUserColumns.getFromAll( columnIndizes[i]));
        }
        return nameColumns;
    }
    
    @Override
    public Iterator<UserColumnDefinition> getAllUserColumns()
    {
        return mUserColumns.iteratorAll();
    }
    
    // methods for the CustomizableObjectPage
    
    public SharedListContainerSettings getContainerSettings()
    {
        return mContainerSettings;
    }
    
    @Override
    public Iterator<CustomizableInputControl> getCustomizableControls()
    {
        Vector<CustomizableInputControl> controls = new Vector<CustomizableInputControl>();

        // Controls from the settings object come first, followed by the user-column controls from
        // the base form.
        Iterator i = mContainerSettings.getCustomizableControls();
        while( i.hasNext())
        {
            controls.add( (CustomizableInputControl) i.next());
        }
        // add user columns:
        controls.addAll(super.getUserColumnControls());
        
        // Callers get a read-only view of the freshly built vector.
        return new ReadOnlyIterator( controls.iterator());
    }

    @Override
    public DefaultLayoutVersion getmDefaultLayoutVersion()
    {
        return mContainerSettings.getmDefaultLayoutVersion();
    }
    
    @Override
    public CustomizableControlInfo getControlInfo(
        CustomizableInputControl control,
        ResourceBundle subscriberProfileMessages,
        ResourceBundle messages)
    {
        // The profile-field control class to check depends on the layout version; any other layout
        // version is handled with the v1 control class.
        if( getmDefaultLayoutVersion() == DefaultLayoutVersion.V2)
        {
            // handle subscriber profile fields
            if( control instanceof ProfileFieldInputControl)
            {
                return getControlInfo(
                    ((ProfileFieldInputControl)control).mExposedProfileField,
                    subscriberProfileMessages,
                    messages);
            }
        }
        else
        {
            // handle subscriber profile fields
            if( control instanceof com.mitevik.lui.hosted.subs.custom.v1.ProfileFieldInputControl)
            {
                return getControlInfo(
                    ((com.mitevik.lui.hosted.subs.custom.v1.ProfileFieldInputControl)control).mExposedProfileField,
                    subscriberProfileMessages,
                    messages);           
            }
        }
        // Non-profile-field controls, or profile-field controls of the other layout version, fall
        // through to the base form.
        return super.getControlInfo(
            control, 
            subscriberProfileMessages,
            messages);
    }
    
    @Override
    public ProfileFieldControlInfoBase getControlInfo(
        ExposedProfileFieldBase field,
        ResourceBundle subscriberProfileMessages, 
        ResourceBundle messages)
    {
        // Control info for profile fields comes only from the shared settings.
        return mContainerSettings.getControlInfo(field,
                subscriberProfileMessages,
                messages);
    }
    
    

    @Override
    public void readProfileFieldDisplayDetailsFrom(CustomizableObjectWithProfileFields container)
    {
        mContainerSettings.readProfileFieldDisplayDetailsFrom(container);
    }

    @Override
    public ZCustomizableControlDisplayDetails getDisplayDetails(
        ExposedProfileFieldBase field)
    {
        return mContainerSettings.getDisplayDetails(field);
    }

    @Override
    public void setDisplayDetails(
        ExposedProfileFieldBase exposedProfileField,
        ZCustomizableControlDisplayDetails details)
    {
        mContainerSettings.setDisplayDetails(exposedProfileField, details);
    }
    
    @Override
    public ZCustomizableControlDisplayDetails getSubscriptionStatusFieldDisplayDetails()
    {
        // This form has no subscription status field details; calling this always throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getCharset()
    {
        return mContainerSettings.getCharset();
    }
    
    /**
     * Second accessor for the same charset property.
     */
    @Override
    public String getmCharset()
    {
        return mContainerSettings.getCharset();
    }
    
    
    @Override
    public boolean isChanged()
    {
        // The form counts as changed when either the base form or the settings object reports a
        // change.
        return super.isChanged() || mContainerSettings.isChanged();
    }

    @Override
    public void setChanged( boolean aFlag)
    {
        // Applies the flag to both parts so that clearing it resets isChanged completely.
        super.setChanged( aFlag);
        mContainerSettings.setChanged( aFlag);
    }

   
    @Override
    public boolean isDefaultValuesTabVisible()
    {
        // Shown only when there is at least one column besides the first.
        return getmUserColumns().sizeOfAll() > 1;
    }
    
    @Override
    public String getFormName()
    {
        return NAME;
    }

    @Override
    public InputValidationSettingsForm getmInputValidationSettings()
    {
        return mInputValidationSettingsEditor;
    }

    /* 
     * validation methods
     */
    
    /**
     * Validates the general container settings.
     */
    @Override
    public ActionErrors validateGeneralInfo(
        ActionErrors errors)
    {
        return mContainerSettings.validate( errors);
    }
    
    public ActionErrors validateContainerName(
        HttpSession aSession)
    throws 
        InternalServerException
    {
        // Passes the current container, which is null for a new one, together with the edited
        // name.
        return ListContainerCache.validateContainerName( aSession, mCurrentContainer, getmName());        
    }


    @Override
    public void initSelectedTabIDs()
    {
        // Falls back to the profile fields details page's tab 0 only when the current selection is
        // invalid.
        this.getTabState().setDefaultSelectedTabIDIfCurrentInvalid(ListContainerWizardAction.PROFILE_FIELDS_DETAILS_PAGE,  0);
    }

    @Override
    public UserColumnDefinition getContainerUserColumn(
        int aI)
    {
        return getUserColumn(aI);
    }

    @Override
    public int getCountOfColumnsAllowingCustomValidation()
    {
        int count = 0;
        for( int i=0; i<mUserColumns.sizeOfAll(); i++)
        {
            UserColumnDefinition col = mUserColumns.getFromAll( i);
            UserColumnDataType type  = col.getmType();
            // For example, columns [STRING at 0, non-empty LONG at 1 with no rule, STRING at 2
            // with a derivation rule] give a count of 1: index 0 is skipped and index 2 is
            // excluded by its rule.
            if(
                i != 0 &&
                !col.isEmpty() &&
                col.getmDerivationRule() == null &&
                (type == UserColumnDataType.STRING ||
                    type == UserColumnDataType.LONG) )
            {
                count++;
            }
        }
        return count;
    }

    @Override
    public void validateFields(
        ActionErrors errors)
    {
        // Column validation runs here with both extra arguments null.
        validateColumns( errors, null, null);
    }

    @Override
    public boolean areFieldsComplete()
    {
        // Always reports the fields as complete; any field errors come from validateFields.
        return true;
    }

    public boolean hasEmailDomainColumn()
    {
        return mUserColumns.hasEmailDomainColumn();
    }

	public boolean hasTrackingPermissionColumn() 
	{
		// A tracking-permission column exists when the columns report a name for it.
		return mUserColumns.getTrackingPermissionColumnName() != null;
	}
	
	public boolean hasTextOnlyColumn() 
	{
		// A text-only column exists when the columns report a name for it.
		return mUserColumns.getTextOnlyColumnName() != null;
	}

}
