/*
 * Describes an editor that exposes user column definitions and the subset chosen as recipient name
 * fields. Implementers supply the column collections, and the defaults add a list-type flag and a
 * display string of the selected field names.
 */
package com.mitevik.lui.form;

import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;

import java.util.Iterator;
import java.util.Vector;

public interface RecipientNameFieldEditor
{
    UserColumns getmContainerUserColumns();

    UserColumns getmUserColumns();

    Iterator<UserColumnDefinition> getAllUserColumns();

    Vector<UserColumnDefinition> getAvailableNameFields();

    Vector<UserColumnDefinition> getSelectedNameFields();

    default boolean isImportedList()
    {
        return false;
    }

    /**
     * Returns a String holding a comma separated list of receiver name fields.
     *
     * @return String the receiver name fields, or null if none are defined
     */
    default String getSelectedNameFieldNames()
    {
        // Implementers must return a non-null vector, because isEmpty is called on it directly.
        Vector receiverNameFields = getSelectedNameFields();

        if(receiverNameFields.isEmpty())
        {
            return null;
        }
        else
        {
            StringBuilder nameBuffer = new StringBuilder();
            boolean separate = false;
            // The separate flag skips the separator before the first name, so fields named "first"
            // and "last" give "first, last", and a single field gives just its name.
            for(int i = 0; i < receiverNameFields.size(); i++)
            {
                UserColumnDefinition availableUserColumn = (UserColumnDefinition) receiverNameFields.elementAt(i);
                if(separate == true)
                {
                    nameBuffer.append(", ");
                }
                nameBuffer.append(availableUserColumn.getmName());
                separate = true;
            }
            return nameBuffer.toString();
        }
    }
}
