package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lui.LUIMain;
import com.mitevik.lui.targetGroups.model.UserParameterType;

import java.io.ObjectStreamException;
import java.util.ResourceBundle;

import org.apache.struts.action.ActionErrors;

/**
 * Recipient condition tree parameter representing a multiple selection list, as
 * stored in the user interface model hosted in the database.
 */
@Deprecated
public class HostedRecipCondParamDBSelectionListMultiValue extends
        HostedRecipCondParamDBSelectionListBase {
    /**
     * Must match the value in existing serialized streams, or readResolve never gets the chance to
     * convert them.
     */
    static final long serialVersionUID = 4825205255739624097L;

    /**
     * These are positions in mBufferedListEntries, not sequence numbers. The V2 conversion
     * constructor treats them as positions and maps them to sequence numbers.
     */
    private long[] mSelectedSeqNos;

    /**
     * Creates a new multi value selection list recipient condition tree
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
    protected HostedRecipCondParamDBSelectionListMultiValue(
            HostedRecipientConditionTreeParameterList aParameterList,
            String aName, String aLabel, String aDescription,
            UserParameterValueType aValueType) {
        super(aParameterList, aName, aLabel, aDescription, aValueType);
    }

    /**
     * Returns the selected entries of the list as an array of sequence numbers.
     * 
     * @return selected entries as an array of sequence numbers
     */
    public long[] getmSelectedEntryIndexes() {
        return mSelectedSeqNos;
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
        // After deserialization restores the fields, this instance is replaced by a V2 instance.
        // The stream never hands out the old type itself.
        LUIMain.sLogger.log("Converting target group parameter of type "
                + this.getClass().getName() + " to "
                + HostedRecipCondParamDBSelectionListMultiValueV2.class.getSimpleName());
        return HostedRecipCondParamDBSelectionListMultiValueV2.createFromOld(this);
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
