package com.mitevik.lui.hosted.model;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.struts.VectorBean;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.it030.HostedDataImporter;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ImportColumnMappings;
import com.mitevik.lui.hosted.model.it030.ImportSourceType;
import com.mitevik.lui.hosted.model.it030.ModificationType;
import com.mitevik.lui.model.it019.CSVFile;
import com.mitevik.lui.model.it019.DatabaseConnectionSettings;
import com.mitevik.lui.model.it019.DatabaseConnectionValuesJDBC;
import com.mitevik.lui.model.it019.DatabaseSource;
import com.mitevik.lui.model.it019.TriggerableAction;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;

import java.util.ResourceBundle;
import java.util.Vector;

/**
 * This interface defines the structure and the contents of an object that
 * provides meta data about a data source from which the list should be imported.
 *
 */
public interface HostedDataImportSettingsProvider
{
    /**
     * @return Returns the type of the source or null if it is not imported.
     */
    public abstract ImportSourceType getmImportSourceType();

    /**
     * @return Returns the mModificationType.
     */
    public abstract ModificationType getmModificationType();

    /**
     * @return Returns the imp cols mappings
     */
    public abstract ImportColumnMappings getmImportColumnMappings();

    /**
     * @return Returns the mOverwriteManualChangesAllowed.
     */
    public abstract boolean ismOverwriteManualChangesAllowed();

    /**
     * @return Returns the mContainerInsertsAllowed.
     */
    public abstract boolean ismContainerInsertsAllowed();

    /**
     * @return Returns the mContainerUpdatesAllowed.
     */
    public abstract boolean ismContainerUpdatesAllowed();

    /**
     * @return Returns the mCSVFile.
     */
    public abstract CSVFile getmCSVFile();

    /**
     * @param user The user that should be used for accessing the connection data depending on the user relationship
     * @return The values for the connection or null, if the connection values do not exist any longer
     * @throws InternalServerException
     */
    public abstract DatabaseConnectionSettings.Values getConnectionValues(User user) throws InternalServerException;

    /**
     * @return Returns the preview of the imported data.
     */
    public abstract Vector<VectorBean<String>> getmPreview();

    /**
     * Method needed for sending hosted lists.
     * Determines whether this importer can be used to import data.
     * DO NOT USE for different purpose
     */
    boolean isUsableForDelivery();

    /**
     * @return Returns the number of merge fields added by the importer
     */
    public abstract int getAdditionalMergeFieldCount();

    /**
     * @param justInTimeImport Whether the call is for a just-in-time import or for an importer saved previously
     * @return Returns the mImportType.
     */
    public abstract ImportType getmImportType(boolean justInTimeImport);

    /**
     * Method needed for sending hosted lists.
     * Get the recipients list for sending.
     * DO NOT USE for different purpose
     *
     * @param typeBean List (hosted list)
     * @param user
     */
    PersistentLargeObject getImportedRecipientsForSending(@NotNull HostedListBase typeBean, @NotNull User user,
                                                                 HostedRecipientListSource sourceTargetRecipientList)
                                                                 throws InternalServerException, TriggerableAction.ActionNotExecutableException, MessageForUserException;

    /**
     * @return Returns the database source.
     */
    public abstract DatabaseSource getmDatabaseSource();

    /**
     * Gets a short description of the data importer for displaying on the GUI.
     * @param strings Language specific strings
     * @param importSourceType The source type
     * @param user The user
     * @param newImporter If true, the importer will be treated as a new importer (JIT scenarios)
     * @throws InternalServerException
     */
    public default String getDescription(ResourceBundle strings, int importSourceType, User user,
        boolean newImporter) throws InternalServerException
    {
        // Builds an HTML fragment: one sentence about the source, then a div holding the
        // modification type and each available option.
        StringBuilder result = new StringBuilder();
        ModificationType modificationType = getmModificationType();
        // The import type depends on newImporter, so the same importer can be described as
        // just-in-time or as saved.
        ImportType importType = getmImportType(newImporter);

        ImportSourceType importSource = getmImportSourceType();

        // This is checked before the source type, so a just-in-time HostedDataImporter is always
        // described by its name and description, even when it reads from a database.
        if (importType == ImportType.SUBSCRIBERS_RECIPIENTS
            && this instanceof HostedDataImporter)
        {
            HostedDataImporter hostedDataImporter = (HostedDataImporter)this;
            result.append(Util.format(strings, "hosted/upload.msg.launchImporterJustInTime",
                Util.encodeHTMLString(hostedDataImporter.getmImporterName()),
                Util.encodeHTMLString(hostedDataImporter.getmImporterDescription())));
        }
        else if (importSource == ImportSourceType.DB)
        {
            // Null here means the connection no longer exists, and a fixed message then takes the
            // place of the query text.
            DatabaseConnectionSettings.Values connectionValues = getConnectionValues(user);

            if (connectionValues == null)
            {
                result.append(strings.getString("hosted/upload.msg.importConnectionDeleted"));
            }
            else
            {
                // The query and the connection name are HTML-encoded because they are placed
                // inside the HTML result.
                String query = Util.encodeHTMLString(getmDatabaseSource().getQuery());
                String connectionName = Util.encodeHTMLString(connectionValues.getName());

                // Any connection values that are not JDBC are described with the LDAP messages.
                if (connectionValues instanceof DatabaseConnectionValuesJDBC)
                {
                    if(importType == ImportType.SUBSCRIBERS_RECIPIENTS)
                    {
                        result.append(Util.format(strings, "hosted/upload.msg.importFromDBJustInTime",
                            connectionName, query));
                    }
                    else
                    {
                        result.append(Util.format(strings, "hosted/upload.msg.importFromDB",
                            connectionName, query));
                    }
                }
                else
                {
                    if(importType == ImportType.SUBSCRIBERS_RECIPIENTS)
                    {
                        result.append(Util.format(strings, "hosted/upload.msg.importFromLDAPJustInTime",
                                connectionName, query));
                    }
                    else
                    {
                        result.append(Util.format(strings, "hosted/upload.msg.importFromLDAP",
                                connectionName, query));
                    }
                }
            }
        }
        else
        {
            // Any other source, including a null source type, is described as a file, so
            // getmCSVFile() must not return null here.
            if(importType == ImportType.SUBSCRIBERS_RECIPIENTS)
            {
                result.append(Util.format(strings, "hosted/upload.msg.importFileJustInTime",
                        Util.encodeHTMLString(getmCSVFile().getmFilename())));
            }
            else
            {
                result.append(Util.format(strings, "hosted/upload.msg.importFile",
                        Util.encodeHTMLString(getmCSVFile().getmFilename())));
            }
        }

        result.append("<div class='additionalInformation'>");
        // importType must not be null at this point, because it maps the modification type to a
        // resource key.
        String keyTail = importType.getModificationTypeOptionDescriptionKey(modificationType);
        result.append(strings.getString(keyTail));

        // Each option is appended only if the implementation offers it. The postfix selects the
        // key, e.g. "hosted/upload.msg.containerInsertsAllowed".
        if (isContainerInsertsAllowedOptionAvailable())
        {
            String containerInsertsAllowedPostfix = (ismContainerInsertsAllowed()?"Allowed":"Disallowed");
            result.append(" ").append(strings.getString("hosted/upload.msg.containerInserts"+containerInsertsAllowedPostfix));
        }

        // Unlike the other two checks, this one uses the importSourceType argument and not
        // getmImportSourceType().
        if (isContainerUpdatesAllowedOptionAvailable(importSourceType))
        {
            String containerUpdatesAllowedPostfix = (ismContainerUpdatesAllowed()?"Allowed":"Disallowed");
            result.append(" ").append(strings.getString("hosted/upload.msg.containerUpdates"+containerUpdatesAllowedPostfix));
        }

        if (isOverwriteManualChangesAllowedOptionAvailable())
        {
            String overwriteAllowedPostfix = (ismOverwriteManualChangesAllowed()?"Allowed":"Disallowed");
            result.append(" ").append(strings.getString("hosted/upload.msg.overwriteManualChanges"+overwriteAllowedPostfix));
        }
        result.append("</div>");

        return result.toString();
    }

    public abstract boolean isOverwriteManualChangesAllowedOptionAvailable();

    public abstract boolean isContainerInsertsAllowedOptionAvailable();

    public abstract boolean isContainerUpdatesAllowedOptionAvailable(int importTypeCode);
}
