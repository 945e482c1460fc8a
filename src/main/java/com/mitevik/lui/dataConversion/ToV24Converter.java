/*
 * Upgrades stored data to version 24 in four consecutive phases inside performConversion. First it
 * appends a column to the pending confirmations table and deletes cached target groups whose
 * category sequence number is "-2". Next it re-encodes the recipient password of every list
 * container that has a table. Last it strips customized password-request pages, mails, error group
 * headers/footers and message pages from member area customizations. The password phase copies
 * each table's password/ID pairs into a temporary file with the streaming connection, closes that
 * select, then reads the file back and updates rows over the main connection. Checked failures are
 * wrapped in InternalServerException, and both connections are released in a finally block.
 */
package com.mitevik.lui.dataConversion;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.PasswordUtil;
import com.mitevik.lui.DataConverter;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.hosted.model.ColumnDescriptionType;
import com.mitevik.lui.hosted.model.it019.SubscriberInputErrorGroup;
import com.mitevik.lui.hosted.model.it019.SubscriberMessagePageType;
import com.mitevik.lui.hosted.model.it030.HostedObjectTableWrapper;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.ListContainerNotificationMailType;
import com.mitevik.lui.hosted.model.it030.MemberAreaLayoutCustomization;
import com.mitevik.lui.hosted.model.it030.PageKey;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.targetGroups.model.TargetGroupCache;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupContainer;

import java.io.EOFException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Converter for data version 24; all of its work happens in performConversion.
 */
public class ToV24Converter extends ConverterBase
{
    /**
     * Phases run in a fixed order, each inside its own try block, so an exception in one phase
     * stops every later phase but does not undo what earlier phases already did.
     */
    @Override
    public void performConversion()
            throws InternalServerException
    {
        // The schema change for this version comes first, before any target group or password data
        // is touched.
        addColumnToEndOfTable(24, TableID.PENDING_CONFIRMATIONS_TABLE, null);
        TargetGroupCache targetGroupCache = LUIMain.getTargetGroupCache();
        // remove hosted default target group, if exists
        ExceptionAwareIterator targetGroupIterator = targetGroupCache.getEntryList();
        // Matching groups are only collected here and deleted in the second loop, so the cache is
        // never modified while its entry iterator is still running.
        Vector targetGroupsToDelete = new Vector();
        try
        {
            while (targetGroupIterator.hasNext())
            {
                TargetGroupContainer targetGroup;
                CacheBase.EntryInfo entry = (CacheBase.EntryInfo)targetGroupIterator.next();
                targetGroup = (TargetGroupContainer)entry.mEntry;

                // The literal is on the left, so a null category sequence number just fails the
                // check instead of being compared.
                if ("-2".equals(targetGroup.getmTargetGroup().getmGeneralInfo().getmCategorySeqNo()))
                {
                    targetGroupsToDelete.add(targetGroup);
                }
            }
            for (Iterator it = targetGroupsToDelete.iterator(); it.hasNext();)
            {
                TargetGroupContainer container = (TargetGroupContainer)it.next();
                // Each collected container is removed from the cache by its own sequence number.
                targetGroupCache.deleteEntry(null, container.getmSeqNo(), true, false);
            }
        }
        catch (ExceptionAwareIterator.IteratorException iteratorException)
        {
            // Only the cause of the iterator exception is passed on, not the IteratorException
            // wrapper itself.
            throw new InternalServerException("Unable to delete hosted default target group", iteratorException.getCause());
        }
        // password hashing
        ExceptionAwareIterator listiterator = LUIMain.getListContainerCache().getEntryList();
        Connection connection = null;
        Connection streamingAccessConnection = null;
        try
        {
            // prepare decryption key
            SecretKeySpec skeySpec = new SecretKeySpec("CHANGEME".getBytes("ISO8859_1"), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);

            /* read all lists*/
            connection = LUIMain.getMainDBConnection();
            // This may hand back the main connection itself; the finally block at the end releases
            // it separately only when it is a different object.
            streamingAccessConnection = getAndPrepareStreamingAccessConnection(connection);
            // Batch support is checked once and later decides between addBatch and executeUpdate
            // for every row of every table.
            boolean batchInsertSupported = LUIMain.getMainDBPlugin().isBatchInsertSupported(connection);
            while (listiterator.hasNext())
            {
                ListContainer lc;
                CacheBase.EntryInfo entry = (CacheBase.EntryInfo)listiterator.next();
                lc = (ListContainer)entry.mEntry;
                // Lists without a created table have no recipients and are skipped entirely.
                if (lc.ismTableCreated())
                {
                    /* if the list contains recipients, find password field */
                    HostedObjectTableWrapper tableWrapper = lc.getmTableWrapper();
                    // The password column is taken as the column two positions after the first
                    // system column; for example, if FIRST_SYSTEM_COL sits at index 5, the name
                    // comes from mColumns[7].
                    String passwordFieldName =
                            tableWrapper.getmDatabaseTable().getTableDefinition()
                                    .mColumns[lc.getColumnIndexInTable(ColumnDescriptionType.FIRST_SYSTEM_COL)+2].mName;
                    String idColumnName = lc.getSeqNoColumnName();
                    java.io.File tempFile = null;
                    try
                    {
                        // The temporary file is deleted in the outer finally whether the copy and
                        // update succeed or fail.
                        tempFile = java.io.File.createTempFile("dataconvert", null);

                        /* copy all password / recipient id pairs to temp file */
                        java.io.DataOutputStream dos = null;
                        java.sql.PreparedStatement stmt = null;
                        try
                        {
                            dos = new java.io.DataOutputStream(new java.io.FileOutputStream(tempFile));
                            // The select runs on the streaming connection, while the updates later
                            // run on the main connection.
                            stmt = streamingAccessConnection.prepareStatement("select " + passwordFieldName + "," + idColumnName + " from " + tableWrapper.getTableName());
                            ResultSet rs = stmt.executeQuery();
                            while (rs.next())
                            {
                                String password = rs.getString(1);
                                // Only values shorter than 99 characters are copied and converted;
                                // a 98-character value is re-encoded, while a 99-character one
                                // stays in the table unchanged.
                                if (password.length() < 99)
                                {
                                    dos.writeUTF(password);
                                    dos.writeLong(rs.getLong(2));
                                }
                            }
                        }
                        finally
                        {
                            try
                            {
                                stmt.close();
                            }
                            catch (Exception e)
                            {
                            }
                            try
                            {
                                dos.close();
                            }
                            catch (Exception e)
                            {
                            }
                        }
                        /* now read password / ID pairs from temp file and update table */
                        int passwordCount = 0;
                        int batchSize = 0;
                        java.io.DataInputStream dis = null;
                        try
                        {
                            dis = new java.io.DataInputStream(new java.io.FileInputStream(tempFile));
                            // The stmt variable is reused for the update; the select statement was
                            // already closed in the finally above.
                            stmt = connection.prepareStatement("update " + tableWrapper.getTableName() + " set " + passwordFieldName + "=? where " + idColumnName + "=?");
                            // The loop has no other exit than the EOFException thrown when the
                            // file has no more pairs.
                            while (true)
                            {
                                String encryptedPassword;
                                long recipientID;
                                try
                                {
                                    encryptedPassword = dis.readUTF();
                                    recipientID = dis.readLong();
                                }
                                catch (EOFException endOfFileException)
                                {
                                    /* normal end of recipient list */
                                    if (batchInsertSupported && batchSize > 0)
                                    {
                                        // Updates still queued from an unfinished batch, fewer
                                        // than 100, are flushed before the final commit.
                                        stmt.executeBatch();
                                        stmt.clearBatch();
                                    }
                                    // The last commit covers the rows written since the previous
                                    // multiple of 1000, and the log then reports the table's total
                                    // count.
                                    connection.commit();
                                    LUIMain.sLogger.log(tableWrapper.getTableName() + ": " + passwordCount + " passwords hashed");
                                    break;
                                }
                                // The old value is first decrypted with the shared cipher, and
                                // only then digested into the new stored form.
                                String newHashedPassword = PasswordUtil.digestPassword(
                                        DataConverter.decryptOldStyleHostedRecipientPassword(encryptedPassword, cipher));
                                stmt.setString(1, newHashedPassword);
                                stmt.setLong(2, recipientID);

                                if (batchInsertSupported)
                                {
                                    stmt.addBatch();
                                    ++batchSize;
                                    // Batches are executed every 100 rows; with 250 passwords,
                                    // batches run at 100 and 200, and the remaining 50 run in the
                                    // EOF branch.
                                    if (batchSize >= 100)
                                    {
                                        stmt.executeBatch();
                                        stmt.clearBatch();
                                        batchSize = 0;
                                    }
                                }
                                else
                                {
                                    stmt.executeUpdate();
                                }
                                ++passwordCount;
                                // The commit runs every 1000 passwords. Since 1000 is a multiple
                                // of 100, the batch has just been executed at that point, so no
                                // queued update is left out of the commit.
                                if ((passwordCount%1000) == 0)
                                {
                                    connection.commit();
                                    LUIMain.sLogger.log(tableWrapper.getTableName() + ": " + passwordCount + " passwords hashed");
                                }
                            }
                        }
                        finally
                        {
                            try
                            {
                                stmt.close();
                            }
                            catch (Exception e)
                            {
                            }
                            try
                            {
                                dis.close();
                            }
                            catch (Exception e)
                            {
                            }
                        }
                    }
                    finally
                    {
                        // Removes the temporary copy of this table's passwords before the next
                        // list is processed.
                        tempFile.delete();
                    }
                }
            }
        }
        catch (ExceptionAwareIterator.IteratorException | IOException | NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | SQLException exception)
        {
            // All checked failures of the password phase end up in this one exception, which
            // aborts the last phase too.
            throw new InternalServerException("Error during password conversion", exception);
        }
        finally
        {
            try
            {
                LUIMain.releaseMainDBConnection(connection);
            }
            catch (Exception e)
            {
            }
            // The streaming connection is released on its own only when it differs, so the same
            // connection is never released twice.
            if (streamingAccessConnection != connection)
            {
                try
                {
                    LUIMain.releaseMainDBConnection(streamingAccessConnection);
                }
                catch (Exception e)
                {
                }
            }
        }

        // perform conversion of customized external password change pages
        listiterator = LUIMain.getListContainerCache().getEntryList();
        // A fresh iterator is needed because the earlier one over the list container cache is
        // already exhausted.
        try
        {
            while (listiterator.hasNext())
            {
                ListContainer lc;
                CacheBase.EntryInfo entry = (CacheBase.EntryInfo)listiterator.next();
                lc = (ListContainer)entry.mEntry;
                MemberAreaLayoutCustomization customization = lc.getmMemberAreaCustomization();
                boolean changed = false;
                // Lists without a member area customization have nothing to reset and are skipped.
                if (customization != null)
                {
                    // The non-short-circuit |= makes all four removal calls run even after one has
                    // returned true, and records whether any of them changed something.
                    changed |= customization.resetCustomizedPages(PageKey.REQUEST_PASSWORD_PAGE, PageKey.REQUEST_PASSWORD_PAGE_SINGLE_LIST);
                    changed |= customization.removeCustomizationsOfMails(ListContainerNotificationMailType.SUBSCRIPTION_PASSWORD,
                            ListContainerNotificationMailType.SUBSCRIPTION_PASSWORD_SINGLE_LIST);
                    changed |= customization.removeCustomizedErrorGroupHeaderAndFooters(SubscriberInputErrorGroup.REQUEST_SUBSCRIPTION_PASSWORD);
                    changed |= customization.removeCustomizedMessagePages(SubscriberMessagePageType.ERROR_SENDING_PASSWORD_EMAIL,
                            SubscriberMessagePageType.SUCCESSFULLY_SENT_PASSWORD_MAIL);
                    if (changed)
                    {
                        // The list is stored, with its owner, only when at least one customization
                        // was actually removed.
                        lc.store(lc.getmOwner());
                    }
                }
            }
        }
        catch (ExceptionAwareIterator.IteratorException iteratorException)
        {
            throw new InternalServerException("Unable to convert customized external password change pages", iteratorException);
        }
    }
}
