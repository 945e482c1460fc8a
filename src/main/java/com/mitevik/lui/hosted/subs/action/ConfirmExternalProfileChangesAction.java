/*
 * Confirms a pending, externally edited change to one subscriber's profile, found by its
 * confirmation id. handleConfirmForContainer holds the container's write lock and rejects deleted
 * or converted containers. It then branches on whether the stored change string carries a password
 * digest: confirmPasswordChange stores the digest, and confirmProfileChange decodes field
 * definitions and values, validates each value against the subscriber's user columns and writes
 * them to the container and, where one applies, the list. Both paths delete the confirmation entry
 * and commit on the same connection. encodeUserValues builds the string format that
 * confirmProfileChange parses.
 */
package com.mitevik.lui.hosted.subs.action;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.PendingExternalProfileUpdatesTable;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.PendingExternalProfileChangesTableTask;
import com.mitevik.lui.hosted.model.SubscriberValues;
import com.mitevik.lui.hosted.model.SubscriberValuesType;
import com.mitevik.lui.hosted.model.ZFullPendingConfirmationInfo;
import com.mitevik.lui.hosted.model.ZProfileChangeSourceDetails;
import com.mitevik.lui.hosted.model.ZXUserColumnInputValidationException;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputValidator;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.hosted.subs.form.ExternalProfileEditForm;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Confirmation action for external profile edits, plugging its lookup, missing-entry message and
 * confirm handling into ConfirmActionBase.
 */
public class ConfirmExternalProfileChangesAction extends ConfirmActionBase {

    /**
     * Separates quoted values in the part of a stored change string after FIELD_DEFS_SEPARATOR.
     */
    private static final char USER_VALUES_SEPARATOR = ',';

    /**
     * Encloses each value so that separators inside a value do not split it.
     */
    private static final char USER_VALUES_QUOTE = '"';

    /**
     * Joins the numbers of a multi-selection value inside one quoted value, e.g. "4:9".
     */
    private static final char USER_VALUES_MULTI_SEPARATOR = ':';

    /**
     * The first occurrence splits definitions from values, so the definitions part cannot contain
     * '#' but the values part may.
     */
    private static final char FIELD_DEFS_SEPARATOR = '#';

    @Override
    protected ZFullPendingConfirmationInfo getConfirmInfo(String confirmId, Connection connection) throws SQLException, InternalServerException {
        return PendingExternalProfileChangesTableTask.getInstance().getExternalProfileEditConfirmationEntryForID(confirmId, connection);
    }

    @Override
    protected ZConfirmMessage createMessageForMissingConfirmationEntry(HttpServletRequest request) {
        return new ZConfirmMessage(getContainerForMessage(null, request), null,
            MessageDetails.PROFILE_UPDATE_CONFIRMATION_ENTRY_MISSING_DETAILS);
    }

    @Override
    protected ZConfirmMessage handleConfirmForContainer(String confirmId, ZFullPendingConfirmationInfo confirmInfo, String messageKey,
                                                        HttpServletRequest request, ActionMapping mapping) throws InternalServerException, ExternalProfileEditForm.UnableToDecodeUserColumnsException, ExternalProfileEditForm.NotAllUserColumnsFoundException {
        // Without a container there is nothing to lock or update, so the data is reported as
        // invalid or incomplete.
        if (confirmInfo.mContainer == null) {
            return createMessageForInvalidOrIncompleteData(null, null);
        }
        // The write lock is held for the whole confirmation, including either branch below, and
        // try-with-resources releases it on every exit.
        try (Sync.Lock wlc = Sync.getWriteLock(confirmInfo.mContainer)) {
            // A container that the cache marks as deleted is reported as missing data, with
            // neither container nor list attached to the message.
            if (LUIMain.getListContainerCache().isEntryDeleted(confirmInfo.mContainer.getmOwner(), confirmInfo.mContainer)) {
                return new ZConfirmMessage(null, null, MessageDetails.CONFIRMATION_DATA_NOT_FOUND_DETAILS);
            }
            if (confirmInfo.mContainer.noAccessBecauseOfConversionOfContainerOrList()) {
                return new ZConfirmMessage(confirmInfo.mContainer, confirmInfo.getSingleConfirmedList(), MessageDetails.CONFIRMATION_NOT_POSSIBLE_BECAUSE_OF_CONVERSION_DETAILS);
            }
            // A non-null digest selects the password path, and the field values in the stored
            // string are then not applied.
            String passwordDigest = PendingExternalProfileUpdatesTable.getPasswordDigest(confirmInfo.mGeneralInfo.mUserValuesOfExternalProfileFieldChange);
            if (passwordDigest != null) {
                return confirmPasswordChange(confirmId, confirmInfo.mContainer, confirmInfo.mGeneralInfo.mSubscriberSeqNo, passwordDigest,
                    confirmInfo.getSingleConfirmedList());
            }
            else {
                // Only the first confirmed list seq no is passed, and the request's user-agent
                // header goes into the change source details.
                return confirmProfileChange(confirmId, messageKey, request.getHeader("user-agent"), confirmInfo.mContainer, confirmInfo.mListSeqNos.elementAt(0),
                    confirmInfo.mGeneralInfo.mSubscriberSeqNo, confirmInfo.mGeneralInfo.mUserValuesOfExternalProfileFieldChange);
            }
        }
    }

    protected ZConfirmMessage confirmPasswordChange(String confirmId, ListContainer container, long subscriberSeqNo, String passwordDigest, HostedListBase list) throws InternalServerException {
        MessageDetails details;
        try (Connection mainDBConnection = LUIMain.getMainDBConnection()) {
            // For a container linked to WA the password is not changed, but the confirmation entry
            // is still deleted below.
            if (!container.isLinkedToWA()) {
                String encodedContainerName = Util.encodeHTMLString(container.getListOrGroupNameForDisplay());
                try {
                    container.changeMemberPasswordDigest(subscriberSeqNo, passwordDigest, mainDBConnection);
                    details = new MessageDetails(MessageDetails.CONFIRMATION_PASSWORD_CHANGE_OK, new String[] {encodedContainerName});
                }
                catch (HostedUtil.ZXSeqNoNotInContainer ignored) {
                    details = new MessageDetails(MessageDetails.CONFIRMATION_SUBSCRIBER_NOT_FOUND, new String[] {encodedContainerName});
                }
            } else {
                details = MessageDetails.CONFIRMATION_DATA_NOT_FOUND_DETAILS;
            }
            // Deleting the entry in every branch makes a confirmation id usable once; the delete
            // and the password change share one commit.
            PendingExternalProfileChangesTableTask.getInstance().deleteConfirmationEntry(confirmId, mainDBConnection);
            mainDBConnection.commit();
        }
        catch (SQLException e) {
            throw new InternalServerException("Unable to confirm externally changed password", e);
        }
        return new ZConfirmMessage(container, list, details);
    }

    protected ZConfirmMessage confirmProfileChange(String confirmId, String messageKey, String userAgent, ListContainer container, String listSeqNo, long subscriberSeqNo, String userValuesOfExternalProfileFieldChange) throws InternalServerException, ExternalProfileEditForm.UnableToDecodeUserColumnsException, ExternalProfileEditForm.NotAllUserColumnsFoundException {
        HostedListBase list;
        // In MULTIPLE mode the list comes from the stored seq no. Otherwise the single-list-mode
        // list is used, and when it is not found list stays null and only container values are
        // read and written.
        if (container.getMembershipAreaMode() == MembershipAreaMode.MULTIPLE) {
            list = container.getHostedList(listSeqNo);
        }
        else {
            try {
                list = container.getListForSingleListMode();
            }
            catch (ListContainer.RequiredListForSingleListModeNotFoundException e) {
                list = null;
            }
        }
        // Locks are taken in the order container read, database write, list read, then the
        // connection is opened; all are closed in reverse order when the block ends.
        try (Sync.Lock rc = Sync.getReadLock(container); Sync.Lock dwc = container.getDatabaseWriteLock();Sync.Lock rl = Sync.getReadLock(list); Connection mainDBConnection = LUIMain.getMainDBConnection()) {
            Object[] containerValues = container.getSubscriberValues(subscriberSeqNo, SubscriberValuesType.USER_ALL, mainDBConnection);
            // A subscriber absent from the container, or not subscribed to the chosen list, ends
            // the confirmation without deleting its entry.
            if (containerValues == null ||
                (list != null && !list.isSubscribed(subscriberSeqNo, mainDBConnection))) {
                return new ZConfirmMessage(container, list,
                    new MessageDetails(MessageDetails.CONFIRMATION_SUBSCRIBER_NOT_FOUND, new String[] {Util.encodeHTMLString(container.getmName())}));
            }
            Object[] listValues = list == null ? null :
                list.getSubscriberValues(subscriberSeqNo, SubscriberValuesType.USER_ALL,
                    container.getmUserColumns(), container.getmCharset(), container.getmOwner(), mainDBConnection);
            // Container values come first, then list values: 3 container and 2 list values give an
            // array of 5 with the list values at indexes 3 and 4.
            Object[] subscriberValues = listValues == null ? containerValues : new Object[containerValues.length + listValues.length];
            if (listValues != null) {
                System.arraycopy(containerValues, 0, subscriberValues, 0, containerValues.length);
                System.arraycopy(listValues, 0, subscriberValues, containerValues.length, listValues.length);
            }
            SubscriberValues values;
            if (list == null) {
                values = new SubscriberValues(subscriberSeqNo, subscriberValues, container.getmUserColumns(), container.getmUserColumns().sizeOfAll());
            }
            else {
                // With a list, the columns are the container's and list's joined, matching the
                // concatenated value array above.
                values = new SubscriberValues(subscriberSeqNo, subscriberValues, HostedUtil.joinUserColumns(list), list.getListContainer().getUserColumnCount());
            }
            // Example: for a stored string of defs#"a","4:9", fieldDefinitions is defs and
            // userValues is "a","4:9"; a string without '#' is rejected as invalid data.
            int index = userValuesOfExternalProfileFieldChange.indexOf(FIELD_DEFS_SEPARATOR);
            if (index < 0) {
                return createMessageForInvalidOrIncompleteData(container, list);
            }
            String fieldDefinitions = userValuesOfExternalProfileFieldChange.substring(0, index);
            String userValues = userValuesOfExternalProfileFieldChange.substring(index + 1);
            // Splitting honours the quote character, so a comma inside a quoted value stays part
            // of that value.
            Vector<String> userValuesVector = Util.splitQuoted(userValues, USER_VALUES_QUOTE, USER_VALUES_SEPARATOR);
            UserColumns userColumns = ExternalProfileEditForm.decodeUserColumns(fieldDefinitions, values.getmUserColumns());
            boolean error = false;
            // The i-th value pairs with the i-th decoded definition; a value beyond the decoded
            // definitions has no definition and counts as not found.
            for (int i = 0; i < userValuesVector.size(); i++) {
                String value = userValuesVector.elementAt(i);
                UserColumnDefinition def = i < userColumns.sizeOfAll() ? userColumns.getFromAll(i) : null;
                boolean found = false;
                if (def != null) {
                    // The definition is matched to the subscriber's column by name, giving the
                    // index j used to read and set the value.
                    for (int j = 0; j < values.getSizeOfAll(); j++) {
                        UserColumnDefinition uc = values.getUserColumn(j);
                        if (uc.getmName().equals(def.getmName())) {
                            try {
                                if (uc.getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
                                    // Example: "4:9" gives the numbers 4 and 9, and an empty value
                                    // gives an empty selection.
                                    String[] sa = value.isEmpty() ? new String[0] : value.split(String.valueOf(USER_VALUES_MULTI_SEPARATOR));
                                    long[] numbers = new long[sa.length];
                                    for (int k = 0; k < sa.length; k++) {
                                        numbers[k] = Long.parseLong(sa[k]);
                                    }
                                    values.setValue(j, UserColumnInputValidator.transformAndValidateMultiSelectionValue(uc, numbers, container.getmOwner(), mainDBConnection, false, true));
                                }
                                else if (uc.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
                                    values.setValue(j, UserColumnInputValidator.transformAndValidateSingleSelectionValue(uc, value, container.getmOwner(), mainDBConnection, false, true));
                                }
                                else if (uc.getmType() == UserColumnDataType.TRACKING_PERMISSION) {
                                    // Tracking permission values are stored as given, without
                                    // validation, and only when they differ from the current
                                    // value.
                                    if (!Util.areObjectsEqual(values.getValue(j), value)) {
                                        values.setValue(j, value);
                                    }
                                }
                                else if (uc.getmType() == UserColumnDataType.STRING) {
                                    // String values are validated with the container's charset and
                                    // the "hosted.msg.dateFormat." key prefix of the default
                                    // bundle.
                                    values.setValue(j, UserColumnInputValidator.transformAndValidateStringValue(uc, value, container.getmCharset(), 100, false, "hosted.msg.dateFormat.", LUIMain.getDefaultBundle()));
                                }
                                else if (uc.getmType() == UserColumnDataType.LONG) {
                                    values.setValue(j, UserColumnInputValidator.transformAndValidateLongValue(uc, value, false));
                                }
                                else if (uc.getmType() == UserColumnDataType.CONSENT_TO_TERMS) {
                                    values.setValue(j, UserColumnInputValidator.transformAndValidateConsentValue(uc, value, false, false));
                                }
                                else if (uc.getmType() == UserColumnDataType.BOOLEAN) {
                                    values.setValue(j, UserColumnInputValidator.transformAndValidateBooleanValue(uc, value, false));
                                }
                            }
                            catch (ZXUserColumnInputValidationException e) {
                                // an invalid value counts as not applied
                                break;
                            }
                            catch (InvalidUsageException e) {
                                throw new Error("can not happen", e);
                            }
                            // A matched column whose type is not handled above still counts as
                            // found, with its value left unchanged.
                            found = true;
                            break;
                        }
                    }
                }
                // A single unmatched or invalid value marks the whole change as not fully applied.
                error |= !found;
            }
            // Writes are all or nothing: if any value failed, neither the container nor the list
            // is updated, though the entry is still deleted and committed.
            if (!error) {
                // Only the MARKED calculated values are passed to the updates.
                Object[] marked = values.getCalculatedValues(SubscriberValues.CalculationType.MARKED, null, mainDBConnection);
                try {
                    container.updateMember(subscriberSeqNo, marked, new ZProfileChangeSourceDetails(messageKey, userAgent), false, mainDBConnection);
                }
                catch (HostedUtil.ZXAddressOnSuppressionListException | HostedUtil.ZXAddressAlreadyInContainer e) {
                    throw new Error("can not happen");
                }
                // With a list, the same marked values are also written through the list's
                // subscription.
                if (list != null) {
                    container.updateSubscriber(list, subscriberSeqNo, marked, null, new ZProfileChangeSourceDetails(messageKey, userAgent), mainDBConnection, null);
                }
            }
            // Deleted even when error is set, so a partly invalid change cannot be confirmed
            // again.
            PendingExternalProfileChangesTableTask.getInstance().deleteConfirmationEntry(confirmId, mainDBConnection);
            mainDBConnection.commit();
            // Outside MULTIPLE mode the list's display name is shown when a list exists; otherwise
            // the container name is used, HTML-encoded in both cases.
            String displayName = Util.encodeHTMLString(container.getMembershipAreaMode() != MembershipAreaMode.MULTIPLE && list != null ? list.getDisplayName() : container.getmName());
            return error ? new ZConfirmMessage(container, list,
                new MessageDetails(MessageDetails.CONFIRMATION_EXTERNAL_PROFILE_CHANGES_NOT_ALL_APPLIED, new String[] {displayName})) :
                new ZConfirmMessage(container, list, new MessageDetails(MessageDetails.CONFIRMATION_EXTERNAL_PROFILE_CHANGES_OK, new String[] {displayName}));
        }
        catch (ParseException e) {
            // A parse failure is thrown before the delete and commit run, so the entry is not
            // removed and the data is reported as invalid.
            return createMessageForInvalidOrIncompleteData(container, list);
        }
        catch (SQLException | ZXObjectStoreException e) {
            // Database and object store failures are wrapped for the caller, and the work is not
            // committed.
            throw new InternalServerException("Unable to confirm externally edited profile changes", e);
        }
        catch (HostedUtil.ZXSubscriberSeqNoChanged | HostedUtil.ZXNotSubscribedToList | HostedUtil.ZXSeqNoNotInContainer e) {
            throw new Error("can not happen");
        }
    }

    private ZConfirmMessage createMessageForInvalidOrIncompleteData(ListContainer container, HostedListBase list) {
        return new ZConfirmMessage(container, list, MessageDetails.CONFIRMATION_DATA_NOT_FOUND_DETAILS);
    }

    /**
     * Builds the prefix, '#', then one quoted value per element, separated by commas. Strings are
     * quote-escaped, long arrays are joined with ':' and any other element, null included, yields
     * empty quotes. Example: prefix P with {"x", {4, 9}, null} gives P#"x","4:9",""; an empty
     * array gives P#.
     */
    public static String encodeUserValues(String prefix, Object[] values) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(FIELD_DEFS_SEPARATOR);
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(USER_VALUES_SEPARATOR);
            }
            Object v = values[i];
            sb.append(USER_VALUES_QUOTE);
            if (v instanceof String) {
                sb.append(Util.escapeCSVQuote(v.toString(), USER_VALUES_QUOTE));
            }
            else if (v instanceof long[]) {
                long[] numbers = (long[]) v;
                for (int j = 0; j < numbers.length; j++) {
                    if (j > 0) {
                        sb.append(USER_VALUES_MULTI_SEPARATOR);
                    }
                    sb.append(numbers[j]);
                }
            }
            sb.append(USER_VALUES_QUOTE);
        }
        return sb.toString();
    }

}
