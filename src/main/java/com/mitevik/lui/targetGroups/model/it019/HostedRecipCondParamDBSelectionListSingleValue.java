package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lui.LUIMain;
import com.mitevik.lui.targetGroups.model.UserParameterType;

import java.io.ObjectStreamException;
import java.util.ResourceBundle;

import org.apache.struts.action.ActionErrors;

/**
 * Recipient condition tree parameter representing a selection list, as stored
 * in the user interface model hosted in the database.
 */
@Deprecated
public class HostedRecipCondParamDBSelectionListSingleValue extends
        HostedRecipCondParamDBSelectionListBase {
    /**
     * Must match the value in existing serialized streams so that readResolve can convert them.
     */
    static final long serialVersionUID = 3477815996889010797L;

    /**
     * The deprecated base class has no such flag, so this type carries its own. The conversion
     * passes it on to V2.
     */
    private boolean mDefaultChoiceHidden;

    /**
     * This is a position in mBufferedListEntries, not a sequence number. The V2 conversion maps it
     * to the sequence number of the entry at that position.
     */
    private long mSelectedEntryIndex;

    /**
     * Creates a new single value selection list recipient condition tree
     * parameter.
     * 
     * @param aParameterList
     *            recipient condition tree parameter list this parameter belongs
     *            to
     * @param aName
     *            name of the parameter to create
     * @param aLabel
     *            label of the parameter to create
     * @param aDescription
     *            description of the parameter to create
     * @param aValueType
     *            value type of the parameter to create
     */
    protected HostedRecipCondParamDBSelectionListSingleValue(
            HostedRecipientConditionTreeParameterList aParameterList,
            String aName, String aLabel, String aDescription,
            UserParameterValueType aValueType) {
        super(aParameterList, aName, aLabel, aDescription, aValueType);
    }

    /**
     * Magic method used by Java's serialization mechanism for on the fly object
     * replacement when reading the object.
     * 
     * @return replacement object
     * @throws ObjectStreamException
     *             if anything goes wrong while performing the substitution
     *             during reading
     */
    private Object readResolve() throws ObjectStreamException {
        // After deserialization restores the fields, this instance is replaced by a V2 instance,
        // so the stream never yields the old type.
        LUIMain.sLogger.log("Converting target group parameter of type "
                + this.getClass().getName() + " to "
                + HostedRecipCondParamDBSelectionListSingleValueV2.class.getSimpleName());
        return HostedRecipCondParamDBSelectionListSingleValueV2.createFromOld(this);
    }

    /**
     * Returns whether the default entry at position 0 of this selection list
     * is hidden.
     * 
     * @return Whether the default entry is hidden.
     */
    public boolean ismDefaultChoiceHidden() {
        return mDefaultChoiceHidden;
    }

    /**
     * Retrieves the index of the selected entry.
     * 
     * @return selected entry index
     */
    public long getmSelectedEntryIndex() {
        return mSelectedEntryIndex;
    }

    /**
     * {@inheritDoc}
     */
    public UserParameterType getType() {
        // All behaviour lives in the V2 replacement returned by readResolve, so this type supports
        // none of the parameter operations.
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    public ActionErrors validateInput(ActionErrors aErrors) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    public void resetValue() {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    public boolean isValueRequired() {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    public boolean isValueSupplied() {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    public String getmDisplayTextForValue(ResourceBundle aResourceBundle) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    public String getmValueForReplacement() {
        throw new UnsupportedOperationException();
    }
}
