/*
 * Holds the test-send recipients of a mail job as a Struts form bean: rows typed into a table or
 * parsed from an uploaded CSV file, plus the settings for splitting multi-value cells.
 * initFromModel fills headers, hosted column definitions and sender merge fields from the job
 * model. Struts then calls reset before populating the bean and validateForm afterwards.
 * validateForm drops blank rows, checks addresses and column values, and computes derived columns.
 * The rows live in two parallel vectors indexed by row number, mTestRecipients and
 * mTestRecipientsMultiValues, which getRecipientsForDelivery hands to a TestRecipientsIterator.
 * The uploaded CSV file holds a transient reference on its raw data, which is released when the
 * file is replaced or when the bean is unbound from the session under NAME.
 */
package com.mitevik.lui.form;

import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.mail.MailUtil;
import com.mitevik.lib.servlet.ServletUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.action.TestSendAction.UserAction;
import com.mitevik.lui.db.StreamingConnectionWrapper;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.ZXUserColumnInputValidationException;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it019.UserColumnInputValidator;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.DerivationRule;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.CSVFileParser;
import com.mitevik.lui.model.ExternalDataAccessException;
import com.mitevik.lui.model.SpreadsheetDocumentSheetInfo;
import com.mitevik.lui.model.it019.CSVFile;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.SenderInfo;
import com.mitevik.lui.model.it019.TestSendInfo.HostedRecipientAwareVectorBean;
import com.mitevik.lui.model.it019.TestSendInfo.MultiValueAwareVectorBean;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.parser.DerivedFieldCalculationInfo;
import com.mitevik.lui.recipients.form.HeaderFieldType;
import com.mitevik.lui.recipients.model.HeaderFieldsCollection;
import com.mitevik.lui.recipients.model.ParsedRecipientRow;
import com.mitevik.lui.recipients.model.SendableRecipientIterator;
import com.mitevik.lui.recipients.model.SendableRecipientsList;
import com.mitevik.lui.recipients.model.TestRecipientsIterator;
import com.mitevik.lui.recipients.model.it019.ABSplitJobResponseRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitJobVariantRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitTargetGroupRecipients;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.HeaderUsageType;
import com.mitevik.lui.recipients.model.it019.Headers;
import com.mitevik.lui.recipients.model.it019.Headers.HeaderField;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.JobResponseConditions;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;
import com.mitevik.lui.recipients.model.it019.ListHeaders;
import com.mitevik.lui.recipients.model.it019.ListservHeaders;
import com.mitevik.lui.recipients.model.it019.ListservSelectRecipients;
import com.mitevik.lui.recipients.model.it019.Recipients;
import com.mitevik.lui.recipients.model.it019.RecipientsBase;
import com.mitevik.lui.recipients.model.it019.RecipientsSource;
import com.mitevik.lui.recipients.model.it019.SendableRecipient;
import com.mitevik.lui.recipients.model.it019.TargetGroupRecipients;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

/**
 * Acts as the form bean, as the list of recipients used for a test send, and as the CSV file
 * provider for its own CSVFileForm. Whether mHostedObjectUserColumns is null selects between plain
 * mail-merge rows and rows laid out by hosted column definitions.
 */
public class TestRecipientsForm extends ModelFormBase implements SendableRecipientsList, CSVFileProvider, HttpSessionBindingListener
{
   /**
    * Pairs an error with the column it belongs to, so that addCustomValidationError can drop a
    * repeat of the same message key for the same column.
    */
   private static class ZUserColumnValidationError
   {
      public final ActionError mError;
      public final String mColumnName;
      private ZUserColumnValidationError(
         final ActionError error,
         final String columnName)
      {
         mError = error;
         mColumnName = columnName;
      }
   }

   /** Name to which the form is bound to. We must use this name when manually storing it to the session
    *  or adding a HttpSessionBindingListener...
    */
   public static final String NAME = "testRecipientsForm";

   /**
    * One entry per test recipient row. Validation reads position i of a row as single-value column
    * i when hosted columns are set, and as merge field i otherwise. Multi-value selections are
    * kept apart, in mTestRecipientsMultiValues.
    */
   private Vector<HostedRecipientAwareVectorBean> mTestRecipients = new Vector<HostedRecipientAwareVectorBean>();
   /**
    * Built with this form as its provider; applyNewTextFile and applyNewSpreadsheetFile pass the
    * uploaded raw data to it.
    */
   private final CSVFileForm mCSVFileForm = new CSVFileForm(this);
   /**
    * Parsed by addUploadedTestRecipients and returned by getSource. Its raw data carries a
    * transient reference that setmCSVFile and valueUnbound release.
    */
   private CSVFile mCSVFile = new CSVFile();
   private ListHeaders mListHeaders = new ListHeaders();
   private String mSubject;
   private String mTestLine = "";
   private boolean mSendSeparatePlainTextMail = true;
   /** The result of a test send. */
   private String mTestSendResult = "";
   /** The encoding used when downloading the CSV file, determined through analyzing the test recipient data. */
   private String mDownloadEncoding;
   private int mTrackerJobRef;
   /**
    * Number of table rows shown; the setter never lets it drop below 3.
    */
   private int mTestRecipientRows = 3;
   private boolean mTestConfirmationRequired;
   /**
    * Merge fields found in the sender address, sender name and reply-to address.
    * validateSenderInfoMergeFields checks each one against the header merge field names.
    */
   private TreeSet<String> mMergeFieldsInSenderInfo;
   private String mTrackingIDColumn;

   /**
    * Read only by hasRecipientNames, where a non-null list takes precedence over the header name
    * index.
    */
   private HostedListBase mHostedList;

   /**
    * When null, rows are plain merge-field rows. When set, validation, CSV upload, reset and
    * derived column calculation all follow these column definitions.
    */
   private UserColumns mHostedObjectUserColumns;
   /**
    * Charset passed to HostedUtil.validateStringForCharset for STRING columns during validation.
    */
   private String mHostedObjectCharset;

   /**
    * Parallel to mTestRecipients: element i belongs to row i and holds one String array per
    * multi-value column. An array whose only element is "-1" means nothing is selected. It stays
    * null until ensureRecipientExists finds multi-value columns.
    */
   private Vector<MultiValueAwareVectorBean> mTestRecipientsMultiValues;

   /**
    * Secondary separator and quote split a single CSV cell of a multi-value column into several
    * list values. A separator of '\0' makes getTestRecipientMultiValues fall back to the CSV
    * file's own separator.
    */
   private boolean mSecondarySeparatorUsed = true;
   private char mSecondarySeparator = ',';
   private boolean mSecondaryQuoteUsed;
   private char mSecondaryQuote = '\'';
   /** Whether this job makes use of on-demand mail merge */
   private boolean mHasOnDemandMergeValues;
   private boolean mIsStandardPostToHLL;
   private boolean mIsListImporter;

   /**
    * Form value for the separator selection meaning no secondary separator; the setter then stores
    * '\0'.
    */
   public static final String IGNORE_SEPARATOR = "ignoreSeparator";

   /** Highest row index up to which test recipient rows are created on demand. */
   private static final int MAX_TEST_RECIPIENT_INDEX = 200;

   /**
    * Raised when a multi-value cell names a value not in the selection list;
    * addUploadedTestRecipients counts the row as failed.
    */
   private static class MissingOrInvalidSelectionListValueException extends Exception
   {}

   /**
    * Runs after Struts has populated the bean. It first removes blank rows, then checks sender
    * merge fields, subject, addresses and column values, and finally computes derived columns when
    * there are no errors. The errors are returned only for the send and save-and-close actions;
    * any other action gets null and so passes validation.
    */
   public ActionErrors validateForm(
      final HttpServletRequest request
         ) throws InternalServerException, InvalidUsageException, SQLException
   {
      /* Remove empty test recipients (might come around when the user simply left open rows). */
      for (int loop = mTestRecipients.size() - 1; loop >= 0; loop--)
      {
         // The loop runs from the last row to the first, so removing a row does not shift the rows
         // still to be checked.
         HostedRecipientAwareVectorBean rowBean = mTestRecipients.elementAt(loop);
         boolean empty = true;
         // A row counts as filled only if it has a Long or a non-empty String in a column that is
         // not derived and is of type LONG or STRING. Positions beyond the single-value columns
         // also count. Example: a row whose only entry is a checked boolean column stays "empty"
         // and is removed.
         for (int columnLoop = 0; empty && columnLoop < rowBean.size(); columnLoop++)
         {
            Object value = rowBean.elementAt(columnLoop);
            if (value instanceof Long || value instanceof String && !((String) value).isEmpty())
            {
               if (mHostedObjectUserColumns == null)
               {
                  empty = false;
               }
               else if (columnLoop < mHostedObjectUserColumns.sizeOfSingle())
               {
                  UserColumnDefinition column = mHostedObjectUserColumns.getFromSingle(columnLoop);
                  if (column.isDerivedColumn() == false &&
                      ((column.getmType() == UserColumnDataType.LONG)
                       || (column.getmType() == UserColumnDataType.STRING)))
                  {
                     empty = false;
                  }
               }
               else
               {
                  // Positions past the single-value columns carry extended information and count
                  // as content.
                  empty = false; // Extended information
               }
            }
         }

         if (empty)
         {
            mTestRecipients.remove(loop);

            // The multi-value row at the same index is removed too, so both vectors stay aligned
            // by row. The size check covers a multi-value vector shorter than the row list.
            if (mTestRecipientsMultiValues != null
                  && mTestRecipientsMultiValues.size() > loop)
            {
               mTestRecipientsMultiValues.remove(loop);
            }
         }
      }

      // The displayed row count follows the trimmed list, but the setter keeps it at 3 or more.
      setmTestRecipientRows(mTestRecipients.size());

      UserAction action;
      try
      {
         // The user action decides at the end whether the collected errors are returned, and
         // whether an empty recipient list is reported at all.
         action = ServletUtil.getRequestEnumOptional(UserAction.class, "userAction", request);
      }
      catch (InvalidUsageException e)
      {
         throw new Error();
      }

      // Unknown sender merge fields short-circuit the rest: when this returns errors, no row
      // checks run, and those errors are what the method works with.
      ActionErrors errors = validateSenderInfoMergeFields();
      if (errors == null)
      {
         errors = new ActionErrors();

         // mSubject must be non-null here. The 150-character limit goes into both the message
         // argument and the comparison.
         if (mSubject.length() > 150)
         {
            errors.add("errors", new ActionError("testSend.err.subjectTooLong",
                        String.valueOf(150)));
            errors.add("mSubject", new ActionError("testSend.err.fieldMarker"));
         }

         // With no rows left after the trimming above, an error is raised only when the user is
         // sending test mails.
         if (mTestRecipients.isEmpty())
         {
            if (action == UserAction.SEND_TEST_MAILS)
            {
               errors.add("errors", new ActionError("testSend.err.noRecipientsFound"));
            }
         }
         else
         {
            int m_EMailHeaderIndex = mListHeaders.getmEMailHeaderIndex();
            boolean invalidMailAddresses = false;
            boolean invalidNumbers = false;
            Vector<ZUserColumnValidationError> customErrors = null;
            // invalidNumberFields lists the names of all LONG columns, not just the failing ones;
            // it is filled while checking the first row only, since every row has the same
            // columns.
            StringBuilder invalidNumberFields = new StringBuilder();
            TreeSet<String> requiredColumns = new TreeSet<String>();

            // An address error marks the field and skips every column check for that row, so a row
            // with a bad address reports nothing else.
            for (int loop = 0; loop < mTestRecipients.size(); loop++)
            {
               HostedRecipientAwareVectorBean testRecipient = mTestRecipients.elementAt(loop);
               Object mail = testRecipient.elementAt(m_EMailHeaderIndex);
               if (mail == null || ! MailUtil.isValidMailAddress(mail.toString()))
               {
                  errors.add("mTestRecipient[" + loop + "].elements[" + m_EMailHeaderIndex + "]", new ActionError("app.err.fieldMarker"));
                  invalidMailAddresses = true;
                  continue;
               }

               // Column checks run only for hosted columns in MAILMERGE header usage; otherwise
               // just the address is checked.
               if (mHostedObjectUserColumns != null
                     && mListHeaders.getmHeaderUsageType() == HeaderUsageType.MAILMERGE)
               {
                  // do validations on columns
                  for (int loop2 = 0; loop2 < mHostedObjectUserColumns.sizeOfSingle(); loop2++)
                  {
                     UserColumnDefinition column = mHostedObjectUserColumns.getFromSingle(loop2);
                     UserColumnInputValidator iv = column.getmInputValidator();
                     Object value = testRecipient.elementAt(loop2);
                     // The address column was already checked above, and derived columns are
                     // computed later rather than entered, so both are skipped.
                     if (loop2 != m_EMailHeaderIndex && column.isDerivedColumn() == false)
                     {
                        if (column.getmType() == UserColumnDataType.LONG ||
                             column.getmType() == UserColumnDataType.STRING)
                        {
                           // A value is present when it is non-null and is either not a String or
                           // a non-empty String; an already converted Long counts as present.
                           if (value != null && 
                                ((value instanceof String == false) || ! ((String) value).isEmpty()))
                           {
                              String columnName = column.getmName();
                              try
                              {
                                 if (column.getmType() == UserColumnDataType.STRING)
                                 {
                                    // STRING values are first checked against the hosted charset;
                                    // a failure lands in one of the two HostedUtil catch blocks
                                    // below.
                                    HostedUtil.validateStringForCharset(
                                       value.toString(), mHostedObjectCharset, 100);
                                 }

                                 if (iv != null)
                                 {
                                    try
                                    {
                                       // When the column has an input validator, the transformed
                                       // value replaces the raw input in the row. That is why the
                                       // LONG conversion further down skips columns that have one.
                                       testRecipient.set(loop2, iv.transformAndValidateValueInput(
                                                   columnName, value.toString(),
                                                   "hosted.msg.dateFormat.", LUIMain.getDefaultBundle()));
                                    }
                                    catch (ZXUserColumnInputValidationException e)
                                    {
                                       // Each such message is stored once per key and column in
                                       // customErrors, while the field marker is added for every
                                       // row.
                                       customErrors = addCustomValidationError(customErrors,
                                          e.mError.getActionError("testSend.hostedList"), columnName);
                                       errors.add(
                                          "mTestRecipient[" + loop + "].elements[" + loop2 + "]",
                                          new ActionError("app.err.fieldMarker"));
                                    }
                                 }
                              }
                              catch (HostedUtil.ZXValueTooLongException e)
                              {
                                 ActionError actionError;

                                 // With a single-byte charset the maximum length is known and
                                 // stated. Otherwise the message names the charset and gives both
                                 // the offending length and the maximum.
                                 if (e.mSingleByteCharset)
                                 {
                                    actionError =
                                       new ActionError(
                                            "testSend.hostedList.err.stringTooLongForDatabase",
                                                column.getmName(), e.mMaxLength);
                                 }
                                 else
                                 {
                                    actionError =
                                       new ActionError(
                                            "testSend.hostedList.err.stringTooLongForDatabaseMaxUnknown",
                                                column.getmName(), LUIMain.getBundle(request.getSession()).
                                                   getString("hosted.msg.encoding." + e.mCharset),
                                                e.mOffendingLength, e.mMaxLength);
                                 }
                                 customErrors = addCustomValidationError(customErrors, actionError, columnName);
                                 errors.add(
                                       "mTestRecipient[" + loop + "].elements[" + loop2 + "]",
                                       new ActionError("app.err.fieldMarker"));
                              }
                              catch (HostedUtil.ZXValueNotSupportedInCharsetException e)
                              {
                                 ActionError actionError =
                                    new ActionError(
                                         "testSend.hostedList.err.stringNotAllowedInEncoding",
                                             column.getmName(), LUIMain.getBundle(request.getSession()).
                                                getString("hosted.msg.encoding." + e.mCharset));
                                 customErrors = addCustomValidationError(customErrors, actionError, columnName);
                                 errors.add(
                                       "mTestRecipient[" + loop + "].elements[" + loop2 + "]",
                                       new ActionError("app.err.fieldMarker"));
                              }
                              catch (UnsupportedEncodingException e)
                              {
                                 assert false;
                              }
                           }
                           else
                           {
                              // Empty required LONG or STRING columns are collected by name, so
                              // the summary below lists each column once however many rows miss
                              // it.
                              if (column.getmInputType() == UserColumnInputType.REQUIRED)
                              {
                                 requiredColumns.add(column.getmName());
                                 errors.add("mTestRecipient[" + loop + "].elements[" + loop2 + "]", new ActionError("app.err.fieldMarker"));
                              }
                           }
                        }

                        // LONG columns are converted from String to Long in place, so later
                        // consumers of the row see numbers.
                        if (column.getmType() == UserColumnDataType.LONG)
                        {
                           // Names are gathered only on row 0 so that each column name appears
                           // once in the message.
                           if (loop == 0)
                           {
                              if (invalidNumberFields.length() > 0)
                              {
                                 invalidNumberFields.append(", ");
                              }
                              invalidNumberFields.append(column.getmName());
                           }
                           if (value != null &&
                                ((value instanceof String == false) || ! ((String) value).isEmpty()) &&
                                iv == null) // With IV we already converted value from string to long in mTestRecipient
                           {
                              try
                              {
                                 // Example: "42" becomes 42L; "4x" throws NumberFormatException,
                                 // marks the field and sets invalidNumbers.
                                 testRecipient.set(loop2, Long.valueOf(value.toString()));
                              }
                              catch (NumberFormatException e)
                              {
                                 errors.add("mTestRecipient[" + loop + "].elements[" + loop2 + "]", new ActionError("app.err.fieldMarker"));
                                 invalidNumbers = true;
                              }
                           }
                        }
                        else if (column.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST &&
                                 column.getmInputType() == UserColumnInputType.REQUIRED)
                        {
                           // A required single-value suggestion list fails when the row still
                           // shows the display text of list entry -1, the placeholder for no
                           // selection.
                           User user = (User) LUIMain.getFromSessionSafely(request.getSession(), User.SESSION_KEY);
                           DBSelectionList list =
                              LUIMain.getSelectionListCache().getEntry(user, column.getmSelectionListSource().getmSelectionListSeqNo());
                           if (list != null)
                           {
                              // The connection opened for the lookup is closed by
                              // try-with-resources after each check.
                              try (Connection conn = LUIMain.getMainDBConnection()){
                                 DBSelectionList.SelectionListEntryForUpdate dummyEntry = list.getListEntry(-1L, conn);
                                 if (dummyEntry.getDisplayText().equals(value))
                                 {
                                    requiredColumns.add(column.getmName());
                                    errors.add("mTestRecipient[" + loop + "].elements[" + loop2 + "]", new ActionError("app.err.fieldMarker"));
                                 }
                              }
                           }
                        }
                     }
                  }

                  /* Check required multi-value columns */
                  if (mTestRecipientsMultiValues != null)
                  {
                     // A required multi-value column fails when its first selected element is
                     // "-1", the value reset and ensureRecipientExists store for no selection.
                     MultiValueAwareVectorBean testRecipientMV = mTestRecipientsMultiValues.elementAt(loop);
                     for (int loop2 = 0; loop2 < testRecipientMV.size(); loop2++)
                     {
                        UserColumnDefinition column = mHostedObjectUserColumns.getFromMulti(loop2);
                        if ((column.getmInputType() == UserColumnInputType.REQUIRED) &&
                             (testRecipientMV.elementAt(loop2)[0].equals(String.valueOf(-1L))))
                        {
                           errors.add(
                                 "mTestRecipientMultiValues[" + loop + "].elements_Array[" + loop2 + "]",
                                 new ActionError("app.err.fieldMarker"));
                           requiredColumns.add(column.getmName());
                        }
                     }
                  }
               }
            }

            // Summary messages are added once after the row loop, under the shared "errors" key,
            // beside the per-field markers added during the loop.
            if (invalidMailAddresses)
            {
               errors.add("errors", new ActionError("testSend.err.invalidEMailAddresses"));
            }
            if (requiredColumns.isEmpty() == false)
            {
               StringBuilder requiredColumnNames = new StringBuilder();
               for (String s: requiredColumns)
               {
                  if (requiredColumnNames.length() > 0)
                  {
                     requiredColumnNames.append(", ");
                  }
                  requiredColumnNames.append(s);
               }
               errors.add("errors", new ActionError("testSend.err.requiredFieldsEmpty", requiredColumnNames.toString()));
            }
            // The number message lists every LONG column name collected from row 0.
            if (invalidNumbers)
            {
               errors.add("errors", new ActionError("testSend.err.numberFieldsContainText", invalidNumberFields.toString()));
            }

            // Custom validation messages come last, in the order they were first met.
            if (customErrors != null)
            {
               for (int loop2 = 0; loop2 < customErrors.size(); loop2++)
               {
                  ZUserColumnValidationError error = customErrors.elementAt(loop2);
                  errors.add("errors", error.mError);
               }
            }
         }
     }

     // Derived columns are computed only when no error was found and at least one non-input
     // derived column exists, so they never work from invalid values.
     if (errors.empty()
         && mHostedObjectUserColumns != null
         && mHostedObjectUserColumns.sizeOfDerivedColumns(false) > 0)
     {
        /* Calculate derived columns */

        Vector<Integer> derivedColumnIndexes = new Vector<Integer>();
        // Collects the single-value positions of all columns that have a derivation rule.
        for(int columnLoop = 0; columnLoop < mHostedObjectUserColumns.sizeOfSingle(); columnLoop++)
        {
           UserColumnDefinition column = mHostedObjectUserColumns.getFromSingle(columnLoop);
           if (column.getmDerivationRule() != null)
           {
              derivedColumnIndexes.add(columnLoop);
           }
        }

        for(int loop = 0; loop < mTestRecipients.size(); loop++)
        {
           HostedRecipientAwareVectorBean testRecipient = mTestRecipients.get(loop);

           // The calculation context sees the row's single values and, if present, its multi-value
           // row, so rules can read both.
           DerivedFieldCalculationInfo calculationInfo =
              new DerivedFieldCalculationInfo(
                    mHostedObjectUserColumns, testRecipient,
                    mTestRecipientsMultiValues == null ? null: mTestRecipientsMultiValues.get(loop));

           // A fresh copy per row, because entries are removed once their column has been
           // computed.
           Vector<Integer> contextFreeColumns = new Vector<Integer>(derivedColumnIndexes);

           // Each pass computes every pending column whose referenced columns are no longer
           // pending. Example: derived column 3 refers to derived column 2, which refers only to
           // input columns. On the first pass, column 3 is found to wait on column 2, then column
           // 2 is computed. On the second pass, column 3 is computed.
           while (contextFreeColumns.isEmpty() == false)
           {
              // The backward loop lets an entry be removed at loop2 without disturbing the indices
              // still to be visited in this pass.
              for (int loop2 = (contextFreeColumns.size() - 1); loop2 >= 0; loop2--)
              {
                 int columnIdx = contextFreeColumns.get(loop2);
                 DerivationRule derivationRule =
                    mHostedObjectUserColumns.getFromSingle(columnIdx).getmDerivationRule();

                 boolean contextFree = true;
                 // A rule with no referenced columns returns a null iterator and counts as context
                 // free.
                 Iterator<String> namesOfReferencedUserColumns = derivationRule.getNamesOfReferencedUserColumns();
                 while (namesOfReferencedUserColumns != null && namesOfReferencedUserColumns.hasNext())
                 {
                    // A referenced name is mapped first to its index among all columns and then to
                    // its index among single-value columns, the numbering used in
                    // contextFreeColumns.
                    int referencedSingleColumnIdx =
                      mHostedObjectUserColumns.indexOfSingle(
                         mHostedObjectUserColumns.indexOfAll(namesOfReferencedUserColumns.next()));

                    if (contextFreeColumns.contains(referencedSingleColumnIdx))
                    {
                       contextFree = false;
                       break;
                    }
                 }

                 if (contextFree)
                 {
                    Object value = derivationRule.getResult(calculationInfo);

                    if (derivationRule.getResultDataType() == UserColumnDataType.BOOLEAN)
                    {
                       // Boolean results are stored as "T" or "F" in the row and in the
                       // calculation context.
                       value = (Boolean) value ? "T" : "F";
                    }

                    // Storing the value in the calculation context lets derived columns that refer
                    // to this one read it in a later pass; the row gets the same value.
                    calculationInfo.setSingleValue(columnIdx, value);
                    testRecipient.set(columnIdx, value);
                    contextFreeColumns.remove(loop2);
                 }
              }
           }
        }
     }

     // Only these two actions return errors. Any other action gets null, although blank rows were
     // still removed and derived columns still computed.
     if (action == UserAction.SEND_TEST_MAILS
         || action == UserAction.SAVE_AND_CLOSE)
     {
        return errors;
     }

     return null;
   }

   /**
    * Creates the vector when given null and returns it, so the caller must keep the returned
    * reference.
    */
   private Vector<ZUserColumnValidationError> addCustomValidationError(final Vector<ZUserColumnValidationError> errors, final ActionError error, final String columnName)
   {
      Vector<ZUserColumnValidationError> vector = errors;
      if (vector == null)
      {
         vector = new Vector<ZUserColumnValidationError>();
      }

      for(int loop = 0; loop < vector.size(); loop++)
      {
         ZUserColumnValidationError err = vector.elementAt(loop);
         // A repeat of the same message key for the same column is dropped, so an error found in
         // several rows is shown once.
         if (err.mError.getKey().equals(error.getKey()) && err.mColumnName.equals(columnName))
         {
            // don't add the same error twice for the same column
            return vector;
         }
      }

      vector.add(new ZUserColumnValidationError(error, columnName));

      return vector;
   }

   @Override
   public RecipientsSource getSource()
   {
      // The uploaded CSV file serves as the recipients source.
      return mCSVFile;
   }

   /**
    * Struts calls reset before it populates the form, and unchecked checkboxes send no parameter.
    * On the edit-recipients page the plain-text checkbox and every boolean column are therefore
    * cleared, and every multi-value selection is set to "-1", so anything the user deselected ends
    * up off after population.
    */
   @Override
   public void reset(final ActionMapping mapping, final HttpServletRequest request)
   {
      super.reset(mapping, request);

      if ("editRecipients".equals(request.getParameter("currentPage")))
      {
         // checkbox
         mSendSeparatePlainTextMail = false;

         // checkbox list
         if (mHostedObjectUserColumns != null)
         {
            // Boolean columns are cleared in every existing row, using the column's single-value
            // position.
            for(int columnLoop = 0; columnLoop < mHostedObjectUserColumns.sizeOfSingle(); columnLoop++)
            {
               UserColumnDefinition column = mHostedObjectUserColumns.getFromSingle(columnLoop);
               if (column.getmType().isBoolean())
               {
                  for(int recipientLoop = 0; recipientLoop < mTestRecipients.size(); recipientLoop++)
                  {
                     HostedRecipientAwareVectorBean recipient = mTestRecipients.elementAt(recipientLoop);
                     recipient.setElements_Boolean(columnLoop, false);
                  }
               }
            }
            
           // Each multi-value cell of each row is reset to the single "-1" no-selection value.
           if (mTestRecipientsMultiValues != null)
           {
              for(int columnLoop = 0; columnLoop < mHostedObjectUserColumns.sizeOfMulti(); columnLoop++)
              {
                 for(int recipientLoop = 0; recipientLoop < mTestRecipientsMultiValues.size(); recipientLoop++)
                 {
                    MultiValueAwareVectorBean element = mTestRecipientsMultiValues.elementAt(recipientLoop);
                    element.setElements(columnLoop, new String[] { String.valueOf(-1L) });
                 }
              }
           }
         }
      }
   }

   /**
    * Returns null when there are no sender merge fields or when all of them are known header merge
    * fields. Otherwise it returns one error holding an HTML list of the unknown ones. Example:
    * fields {city, zip} with only zip known gives "<ul><li>&amp;city;</ul>".
    */
   public ActionErrors validateSenderInfoMergeFields()
   {
      if (mMergeFieldsInSenderInfo != null && !mMergeFieldsInSenderInfo.isEmpty())
      {
         final StringBuilder unknownFields = new StringBuilder("<ul>");
         int invalidCount = 0;
         for (final String field : mMergeFieldsInSenderInfo)
         {
            // Looks each field up by exact name in the header merge field names.
            if ( ! mListHeaders.getHeaderFields().getMergeFieldNames().contains(field))
            {
               unknownFields.append("<li>&amp;").append(field).append(';');
               invalidCount++;
            }
         }
         if (invalidCount == 0)
         {
            return null;
         }
         unknownFields.append("</ul>");
         ActionErrors errorsReturn = new ActionErrors();
         errorsReturn.add("errors", new ActionError("testSend.err.unknownMergeFields", unknownFields.toString()));
         return errorsReturn;
      }
      return null;
   }

   /**
    * Samples the row data and passes it to LUIMain.findCharset; the charset found becomes
    * mDownloadEncoding.
    */
   public void adjustDownloadEncoding()
   {
      // Simply concatenate the column data until 10000 characters are reached:

      StringBuilder e_mailHeaderColumnsAndColumnData = new StringBuilder();
      for(int recipientLoop = 0; recipientLoop < mTestRecipients.size(); recipientLoop++)
      {
         HostedRecipientAwareVectorBean element = mTestRecipients.elementAt(recipientLoop);
         for(int columnLoop = 0; columnLoop < element.size(); columnLoop++)
         {
            // The length is checked before each append, so the sample stops growing after it
            // reaches 10000 characters but may overshoot by the last value added.
            if (e_mailHeaderColumnsAndColumnData.length() < 10000)
            {
               e_mailHeaderColumnsAndColumnData.append(element.elementAt(columnLoop).toString());
            }
         }
      }

      setmDownloadEncoding(LUIMain.findCharset(e_mailHeaderColumnsAndColumnData, true));
   }

   /**
    * @return number of failed rows
    */
   public int addUploadedTestRecipients(User user, Connection con) throws ExternalDataAccessException, SQLException, InternalServerException
   {
      // Parses the uploaded CSV file and appends each valid data row to the test recipients,
      // returning how many rows were rejected. Null rows, rows not split correctly and empty rows
      // are skipped without being counted. A row that repeats the column names is taken as a
      // header line and skipped as well.
      int failedRows = 0;
      try (CSVFileParser parser = new CSVFileParser(mCSVFile, 200)) {

         while(parser.hasNext())
         {
            ParsedRecipientRow parsedRow = parser.next();

            try
            {
               if (parsedRow == null || parsedRow.mSplittedCorrectly == false || parsedRow.mSplittedRow.isEmpty())
               {
                  continue;
               }

               Vector<String> splittedRow = parsedRow.mSplittedRow;

               int userColumnsSize = 0;
               if (mHostedObjectUserColumns != null)
               {
                  // The multi-value part of the expected cell count is the number of multi-value
                  // columns minus the number of non-input derived columns.
                  userColumnsSize = mHostedObjectUserColumns.sizeOfMulti() -
                                       mHostedObjectUserColumns.sizeOfDerivedColumns(false);
               }

               // Example: 4 merge field names, 2 multi-value columns and 1 derived column give an
               // expected 4 + 2 - 1 = 5 cells; any other count fails the row. Once the list holds
               // more than MAX_TEST_RECIPIENT_INDEX rows, every further row fails here too.
               if (splittedRow.size() != (mListHeaders.getHeaderFields().getMergeFieldNames().size() + userColumnsSize)
                     || mTestRecipients.size() > MAX_TEST_RECIPIENT_INDEX)
               {
                  // row does not match headers
                  failedRows++;
                  continue;
               }

               // Without hosted columns the address cell is found through the header's e-mail
               // index.
               if (mHostedObjectUserColumns == null)
               {
                  String mail = splittedRow.elementAt(mListHeaders.getmEMailHeaderIndex());
                  // A row without a valid address is never added. If every cell matches the merge
                  // field name at the same position, ignoring case, it is a header line and is not
                  // counted. Otherwise it counts as one failed row.
                  if (! MailUtil.isValidMailAddress(mail.trim()))
                  {
                     // If this is not really a data row for perMerge recipients but describes mail merge fields.
                     for(int j = 0; j < splittedRow.size(); j++)
                     {
                        // Also, ignore row => headers do not match fields of first line.
                        if (!splittedRow.elementAt(j).equalsIgnoreCase(
                              mListHeaders.getHeaderFields().getMergeFieldNames().elementAt(j)))
                        {
                           failedRows++;
                           break;
                        }
                     }
                     continue;
                  }
               }
               else
               {
                  // With hosted columns the address is expected in the first cell.
                  String mail = splittedRow.elementAt(0);
                  if (! MailUtil.isValidMailAddress(mail.trim()))
                  {
                     // If this is not really a data row for hosted recipients but describes mail merge fields.
                     int userColumnPos = 0;
                     // Each cell is compared, ignoring case, with the next non-derived column
                     // name. The first mismatch counts the row as failed; a full match marks it as
                     // a header line.
                     for(int j = 0; j < splittedRow.size(); j++)
                     {
                        UserColumnDefinition column = null;
                        // The empty loop body advances userColumnPos past derived columns, so the
                        // cells are paired with input columns in order.
                        for(column = mHostedObjectUserColumns.getFromAll(userColumnPos++);
                            column.isDerivedColumn();
                            column = mHostedObjectUserColumns.getFromAll(userColumnPos++)) ;

                        // Also, ignore row => headers do not match fields of first line.
                        if (!splittedRow.elementAt(j).equalsIgnoreCase(column.getmName()))
                        {
                           failedRows++;
                           break;
                        }
                     }
                     continue;
                  }
               }

               // The row and its multi-value row are built separately and kept aligned by being
               // appended at the same time.
               HostedRecipientAwareVectorBean columns = new HostedRecipientAwareVectorBean(splittedRow.size());
               MultiValueAwareVectorBean multiValueColumns = new MultiValueAwareVectorBean(splittedRow.size());

               if (mHostedObjectUserColumns != null)
               {
                  int recipientPos = 0;
                  for(int columnLoop = 0; columnLoop < mHostedObjectUserColumns.sizeOfAll(); columnLoop++)
                  {
                     UserColumnDefinition column = mHostedObjectUserColumns.getFromAll(columnLoop);
                     // Derived columns get a null placeholder, so row positions keep matching the
                     // column positions used elsewhere.
                     if (column.isDerivedColumn())
                     {
                        // Add "dummy" element to keep vector size
                        columns.addElement(null);
                     }
                     else
                     {
                        // recipientPos advances only for input columns, since the file has no
                        // cells for derived columns.
                        String s = splittedRow.elementAt(recipientPos++);

                        // Multi-value suggestion-list cells are turned into arrays of list entry
                        // sequence numbers in the parallel vector instead of being stored as text
                        // in the row.
                        if (column.getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST)
                        {
                           // Values of multi-valued columns representing suggestion lists are 'hidden' because
                           // these values are lists of list-seq_nrs.

                           String[] selected;
                           selected = getTestRecipientMultiValues(user, column, s, con);

                           // A null result, when the selection list is not cached, adds nothing
                           // for this column.
                           if (selected != null)
                           {
                              multiValueColumns.addElement(selected);
                           }
                        }
                        else
                        {
                           columns.addElement(s);
                        }
                     }
                  }
               }
               else
               {
                  // e.g. column in internal mail merge list
                  for(int loop = 0; loop < splittedRow.size(); loop++)
                  {
                     columns.addElement(splittedRow.elementAt(loop));
                  }
               }
               
               mTestRecipients.addElement(columns);

               // A multi-value row is appended only if at least one column produced values.
               if (multiValueColumns.isEmpty() == false)
               {
                  mTestRecipientsMultiValues.addElement(multiValueColumns);
               }
            }
            catch (MissingOrInvalidSelectionListValueException e) // selection list value not found => invalid row
            {
               // Unknown selection-list values and unparsable values reject just this row; parsing
               // goes on with the next one.
               failedRows++;
            }
            catch (ParseException e) // row contains unparsable values => invalid row
            {
               failedRows++;
            }
         }
      }
      catch (ExceptionAwareIterator.IteratorException e)
      {
         // A failure of the parser iterator itself aborts the upload as invalid content, naming
         // the uploaded file.
         throw new CSVFile.InvalidContentException(mCSVFile.getmFilename(), e);
      }

      setmTestRecipientRows(mTestRecipients.size()); // never display fewer than 3 rows
      return failedRows;
   }

   /**
    * Splits one cell into list values and maps each to its selection list entry. Example:
    * "red,blue" with entries numbered 12 and 15 gives {"12","15"}. An empty part anywhere gives
    * {"-1"} for the whole cell, and an unknown value throws
    * MissingOrInvalidSelectionListValueException.
    */
   private String[] getTestRecipientMultiValues(
      User user,
      UserColumnDefinition column,
      String selectionListValue,
      Connection con
         ) throws SQLException, InternalServerException, MissingOrInvalidSelectionListValueException, ParseException
   {
      // Returns null when the selection list for the column is not in the cache.
      DBSelectionList list =
         LUIMain.getSelectionListCache().getEntry(user, column.getmSelectionListSource().getmSelectionListSeqNo());
      if (list == null)
      {
         return null;
      }

      // All entry lookups run under the list's read lock, which try-with-resources releases,
      // including on early return or exception.
      try (Sync.Lock readLock = Sync.getReadLock(list)){
         char ourSeparator;

         // A '\0' separator, set by the ignore selection or an empty text entry, falls back to the
         // CSV file's own separator.
         if (mSecondarySeparator != '\0')
         {
            ourSeparator = mSecondarySeparator;
         }
         else
         {
            ourSeparator = mCSVFile.getmSeparator();
         }

         // With a secondary quote in use, a quote-aware split is used so quoted parts may contain
         // the separator.
         Vector<String> split = mSecondaryQuoteUsed ? Util.splitQuotedSmart(
                                   selectionListValue, mSecondaryQuote, ourSeparator) :
                                   Util.splitSimple(selectionListValue, ourSeparator);
         String[] selected = new String[split.size()];
         for(int innerLoop = 0; innerLoop < split.size(); innerLoop++)
         {
            String elem = split.elementAt(innerLoop);
            // An empty part ends the loop at once and replaces the whole result with the
            // no-selection value.
            if (elem == null || elem.isEmpty()) // No value means "-1".
                                                // Consistently use "-1" for storage.
            {
               return new String[] { String.valueOf(-1L) };
            }
            else
            {
               DBSelectionList.SelectionListEntryForUpdate entry = list.getListEntry(elem, con);
               if (entry == null)
               {
                  throw new MissingOrInvalidSelectionListValueException();
               }
               selected[innerLoop] = String.valueOf(entry.getmSeqNo());
            }
         }
         return selected;
      }
   }

   @Override
   public CSVFile getmCSVFile()
   {
      return mCSVFile;
   }

   @Override
   public void setmCSVFile(final CSVFile newTestCSVFile) throws InternalServerException
   {
      // The incoming file is cloned and the clone's raw data is locked before the current file's
      // reference is released. If both share the same raw data, a reference is held throughout.
      final CSVFile csvFileClone = (CSVFile) newTestCSVFile.clone();
      try
      {
         // A file without raw data is taken over without locking anything.
         if (csvFileClone.getmRawData() != null)
         {
            // lock the raw data of the new CSV file:
            csvFileClone.getmRawData().lockTransientRef();
         }

         // this is the case when the test recipients CSV file has just been uploaded and we have replaced the old CSV:
         if (mCSVFile != null && mCSVFile.getmRawData() != null)
         {
            // release former transient reference:
            mCSVFile.getmRawData().releaseTransientRef(LUIMain.sLogger);
         }

         // finally set new CSV file:
         mCSVFile = csvFileClone;

         // as the PLO just has been locked, it may not be released upon invalidation:
         mCSVFile.setmJustInTime(false);
      }
      catch (ZXObjectStoreException ztce)
      {
         // Object store failures during locking or release are rethrown as
         // InternalServerException.
         throw new InternalServerException("Error setting test recipients CSV file", ztce);
      }
   }

   /**
    * Binding needs no action; only unbinding releases resources.
    */
   public void valueBound(final HttpSessionBindingEvent event)
   {
      // simply spectate binding...
   }

   /**
    * Releases the CSV raw data reference when the form leaves the session under NAME. Nothing
    * happens while a user switch is active, and release failures are logged and notified rather
    * than thrown.
    */
   @Override
   public void valueUnbound(final HttpSessionBindingEvent event)
   {
      // During a user switch the form is unbound but its data is still needed, so the reference is
      // kept.
      if (LoginAction.isUserSwitchActive(event.getSession()))
      {
         return;
      }

      if (NAME.equals(event.getName()))
      {
         // if test-recipients CSV file is cached, release its transient reference:
         try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter()){
            // The release runs inside the Gatekeeper, which try-with-resources leaves again
            // afterwards.
            if (mCSVFile.getmRawData() != null)
            {
               mCSVFile.getmRawData().releaseTransientRef(LUIMain.sLogger);
            }
         }
         catch (ZXObjectStoreException ztce)
         {
            LUIMain.sLogger.logAndNotify("Error releasing recipients source file PLO-references in bean (unbound): "
                                               + Util.getStackTrace(ztce));
         }
      }
   }

   /**
    * Delegates to the current CSV file.
    */
   @Override
   public boolean isJustInTime()
   {
      return mCSVFile.isJustInTime();
   }

   /**
    * The uploaded raw data goes to mCSVFileForm, while the file name and upload date are stored on
    * mCSVFile. Spreadsheet details are cleared because the upload is a plain text file.
    */
   @Override
   public void applyNewTextFile(
      final String filename,
      final String mime,
      final PersistentLargeObject imageData,
      final Date uploadDate,
      final User user,
      final HttpSession session)
      throws InternalServerException
   {
      assert imageData != null;
      assert uploadDate != null;

      mCSVFileForm.setmPLOData(imageData);
      mCSVFile.setmFilename(filename);
      mCSVFile.setmSpreadsheetDocumentDetails(null);
      mCSVFile.setmUploadDate(uploadDate);
   }

   @Override
   public void applyNewSpreadsheetFile(
      final SpreadsheetDocumentSheetInfo selectedSheetInfo,
      final User user)
      throws InternalServerException
   {
      // The sheet's CSV file must not be just-in-time; its raw data, name, spreadsheet details and
      // date are copied over.
      CSVFile cSVFile = selectedSheetInfo.getmCSVFile();
      assert ! cSVFile.ismJustInTime();

      mCSVFileForm.setmPLOData(cSVFile.getmRawData());
      mCSVFile.setmFilename(cSVFile.getmFilename());
      mCSVFile.setmSpreadsheetDocumentDetails(cSVFile.getmSpreadsheetDocumentDetails());
      mCSVFile.setmUploadDate(cSVFile.getmUploadDate());
   }

   @Override
   public HeaderUsageType getHeaderUsageType()
   {
      return mListHeaders.getmHeaderUsageType();
   }

   /**
    * With a hosted list the answer depends on whether it defines name columns; otherwise on
    * whether the headers contain a name field at an index of 0 or more.
    */
   @Override
   public boolean hasRecipientNames(CacheScope cacheScope)
   {
      if (mHostedList != null)
      {
         return mHostedList.getmNameColumnIndexes() != null;
      }

      return (mListHeaders.getmNameHeaderIndex() > -1);
   }

   @Override
   public String getRecipientNameField()
   {
      return mListHeaders.getmNameHeader();
   }

   @Override
   public String getBulkToFieldNamePart()
   {
      return mListHeaders.getmBulkToFieldNamePart();
   }

   @Override
   public String getBulkToFieldAddressPart()
   {
      return mListHeaders.getmBulkToFieldAddressPart();
   }

   public String getmTrackingIDColumn()
   {
      return mTrackingIDColumn;
   }

   public void setmTrackingIDColumn(String trackingIDColumn)
   {
      mTrackingIDColumn = trackingIDColumn;
   }

   @Override
   public HeaderFieldsCollection getHeaderFields()
   {
      return mListHeaders.getHeaderFields();
   }

   /**
    * Builds the delivery iterator over the current rows, their multi-value rows, the header's
    * e-mail index and the hosted columns. The on-demand merge flag is passed along.
    */
   @Override
   public SendableRecipientIterator<? extends SendableRecipient> getRecipientsForDelivery(User user, StreamingConnectionWrapper conn)
   {
      return new TestRecipientsIterator(mTestRecipients, mListHeaders.getmEMailHeaderIndex(),
                 mHostedObjectUserColumns, mTestRecipientsMultiValues, mHasOnDemandMergeValues);
   }

   public ListHeaders getmListHeaders()
   {
      return mListHeaders;
   }

   public void setmListHeaders(ListHeaders form)
   {
      mListHeaders = form;
   }

   public CSVFileForm getmCSVFileForm()
   {
      return mCSVFileForm;
   }

   /**
    * Indexed getter used by Struts when binding row fields; it grows the list on demand up to
    * MAX_TEST_RECIPIENT_INDEX.
    */
   public HostedRecipientAwareVectorBean getmTestRecipient(int idx)
   {
      ensureRecipientExists(idx);
      return mTestRecipients.elementAt(idx);
   }

   public char getmSecondaryQuote()
   {
      return mSecondaryQuote;
   }

   public void setmSecondaryQuote(char separator)
   {
      mSecondaryQuote = separator;
   }

   public char getmSecondarySeparator()
   {
      return mSecondarySeparator;
   }

   public void setmSecondarySeparator(char separator)
   {
      mSecondarySeparator = separator;
   }

   /**
    * Maps the quote to its radio value; a double quote is returned as the HTML entity "&#34;", and
    * any other character as "other".
    */
   public String getmSecondaryQuote_Selection()
   {
      switch (mSecondaryQuote)
      {
         case '\'' :
         {
            return "'";
         }
         case '"' :
         {
            return "&#34;";
         }
         default:
         {
            return "other";
         }
      }
   }

   /**
    * "other", null or empty leaves the quote unchanged; otherwise the first character becomes the
    * quote.
    */
   public void setmSecondaryQuote_Selection(String separatorString)
   {
      if (!"other".equals(separatorString) && separatorString != null && !separatorString.isEmpty())
      {
         setmSecondaryQuote(separatorString.charAt(0));
      }
   }

   /**
    * Maps the separator to its radio value when a separator is used, and "other" for any character
    * not preset. IGNORE_SEPARATOR is returned when no separator is used.
    */
   public String getmSecondarySeparator_Selection()
   {
      if (mSecondarySeparatorUsed)
      {
         switch (mSecondarySeparator)
         {
            case ',':
            {
               return CSVFile.COMMA_STRING;
            }
            case '\t':
            {
               return CSVFile.TAB_STRING;
            }
            case ';':
            {
               return CSVFile.SEMICOLON_STRING;
            }
            default:
            {
               return "other";
            }
         }
      }

      return IGNORE_SEPARATOR;
   }

   public void setmSecondarySeparator_Selection(String separatorString)
   {
      // Choosing ignore turns the separator off and stores '\0', so splitting falls back to the
      // CSV file's separator.
      if (IGNORE_SEPARATOR.equals(separatorString))
      {
         setmSecondarySeparatorUsed(false);
         setmSecondarySeparator('\0');
      }
      else
      {
         setmSecondarySeparatorUsed(true);
         if (!"other".equals(separatorString) && separatorString != null && !separatorString.isEmpty())
         {
            // Other selections are character codes. Example: "9" is parsed to 9 and cast to '\t'.
            // "other" keeps the current separator for the free-text field to supply.
            setmSecondarySeparator((char) Integer.parseInt(separatorString));
         }
      }
   }

   /**
    * Preset quotes and '\0' show as an empty text field, so the field shows only a custom quote.
    */
   public String getmSecondaryQuote_String()
   {
      if (mSecondaryQuote == '\''
          || mSecondaryQuote == '"'
          || mSecondaryQuote == '\0')
      {
         return "";
      }
      return String.valueOf(mSecondaryQuote);
   }

   /**
    * An empty or null entry stores '\0'; otherwise only the first character is kept.
    */
   public void setmSecondaryQuote_String(String quote)
   {
      if (quote != null && !quote.isEmpty())
      {
         setmSecondaryQuote(quote.charAt(0));
      }
      else
      {
         setmSecondaryQuote('\0');
      }
   }

   /**
    * Preset separators and '\0' show as an empty text field, matching
    * getmSecondarySeparator_Selection.
    */
   public String getmSecondarySeparator_String()
   {
      if (mSecondarySeparator == ','
          || mSecondarySeparator == ';'
          || mSecondarySeparator == '\t'
          || mSecondarySeparator == '\0')
      {
         return "";
      }
      return String.valueOf(mSecondarySeparator);
   }

   /**
    * An empty or null entry stores '\0'; otherwise only the first character is kept.
    */
   public void setmSecondarySeparator_String(String separator)
   {
      if (separator != null && !separator.isEmpty())
      {
         setmSecondarySeparator(separator.charAt(0));
      }
      else
      {
         setmSecondarySeparator('\0');
      }
   }

   public boolean ismSecondaryQuoteUsed()
   {
      return mSecondaryQuoteUsed;
   }

   public void setmSecondaryQuoteUsed(boolean secondaryQuoteUsed)
   {
      mSecondaryQuoteUsed = secondaryQuoteUsed;
   }

   public boolean ismSecondarySeparatorUsed()
   {
      return mSecondarySeparatorUsed;
   }

   public void setmSecondarySeparatorUsed(boolean secondarySeparatorUsed)
   {
      mSecondarySeparatorUsed = secondarySeparatorUsed;
   }

   public Vector<HostedRecipientAwareVectorBean> getmTestRecipients()
   {
      return mTestRecipients;
   }

   public void setmTestRecipients(Vector<HostedRecipientAwareVectorBean> testRecipients)
   {
      mTestRecipients = testRecipients;
   }

   public String getmDownloadEncoding()
   {
      return mDownloadEncoding;
   }

   public void setmDownloadEncoding(String downloadFormat)
   {
      mDownloadEncoding = downloadFormat;
   }

   public String getmSubject()
   {
      return mSubject;
   }

   public void setmSubject(String subject)
   {
      mSubject = subject;
   }

   public String getmTestLine()
   {
      return mTestLine;
   }

   public void setmTestLine(String testLine)
   {
      mTestLine = testLine;
   }

   public boolean ismSendSeparatePlainTextMail()
   {
      return mSendSeparatePlainTextMail;
   }

   public void setmSendSeparatePlainTextMail(boolean sendSeparatePlainTextMail)
   {
      mSendSeparatePlainTextMail = sendSeparatePlainTextMail;
   }

   public String getmTestSendResult()
   {
      return mTestSendResult;
   }

   public void setmTestSendResult(String sendTestErrorMessage)
   {
      mTestSendResult = sendTestErrorMessage;
   }

   public int getmTestRecipientRows()
   {
      return mTestRecipientRows;
   }

   /** At least 3 rows are always displayed. */
   public void setmTestRecipientRows(int testRecipientRows)
   {
      mTestRecipientRows = Math.max(3, testRecipientRows);
   }

   public int getmTrackerJobRef()
   {
      return mTrackerJobRef;
   }

   public void setmTrackerJobRef(int trackerJobRef)
   {
      mTrackerJobRef = trackerJobRef;
   }

   public String getEMailHeaderName()
   {
      return mListHeaders.getmEMailHeader();
   }

   public boolean ismTestConfirmationRequired_Bean()
   {
      return mTestConfirmationRequired;
   }

   public void setmTestConfirmationRequired(boolean testComplete)
   {
      mTestConfirmationRequired = testComplete;
   }

   public void setmHostedList(HostedListBase hostedList)
   {
      mHostedList = hostedList;
   }

   public void setmHostedObjectCharset(String hostedObjectCharset)
   {
      mHostedObjectCharset = hostedObjectCharset;
   }

   public UserColumns getmHostedObjectUserColumns()
   {
      return mHostedObjectUserColumns;
   }

   public void setmHostedObjectUserColumns(UserColumns hostedObjectUserColumns)
   {
      mHostedObjectUserColumns = hostedObjectUserColumns;
   }

   public boolean isStandardPostToHLL()
   {
      return mIsStandardPostToHLL;
   }

   public void setStandardPostToHLL(boolean isStandardPostToHLL)
   {
      mIsStandardPostToHLL = isStandardPostToHLL;
   }

   public boolean isListImporter()
   {
      return mIsListImporter;
   }

   public void setListImporter(boolean isListImporter)
   {
      mIsListImporter = isListImporter;
   }

   public void setmHasOnDemandMergeValues(boolean onDemandMergeFields)
   {
      mHasOnDemandMergeValues = onDemandMergeFields;
   }

   /**
    * @param mergeFields merge fields in sender info addresses.
    */
   public void setmMergeFieldsInSenderInfo(TreeSet<String> mergeFields)
   {
      mMergeFieldsInSenderInfo = mergeFields;
   }

   public Vector<MultiValueAwareVectorBean> getmTestRecipientsMultiValues()
   {
      return mTestRecipientsMultiValues;
   }

   public void setmTestRecipientsMultiValues(Vector<MultiValueAwareVectorBean> recipientsMultiValues)
   {
      mTestRecipientsMultiValues = recipientsMultiValues;
   }

   /**
    * Grows both row vectors as needed before reading the multi-value row at idx.
    */
   public MultiValueAwareVectorBean getmTestRecipientMultiValues(int idx)
   {
      ensureRecipientExists(idx);
      return mTestRecipientsMultiValues.elementAt(idx);
   }

   /**
    * Pads the rows up to index idx, so Struts can bind indexed fields for rows not yet present.
    * Example: with 3 rows, idx 5 adds rows 3, 4 and 5, each with one "" per merge field.
    * Multi-value rows are added to the same length, each cell set to "-1".
    */
   private void ensureRecipientExists(int idx)
   {
      int newSize = idx + 1;
      if (newSize > mTestRecipients.size())
      {
         // The bound is checked only when growth is needed, so any index up to
         // MAX_TEST_RECIPIENT_INDEX is accepted.
         if (idx > MAX_TEST_RECIPIENT_INDEX)
         {
            throw new IndexOutOfBoundsException("Test recipient index out of range: " + idx);
         }
         int headersLen = mListHeaders.getHeaderFields().getMergeFieldCount();
         while (newSize > mTestRecipients.size())
         {
            HostedRecipientAwareVectorBean testRecipient =
               new HostedRecipientAwareVectorBean(headersLen);
            for (int next = 0; next < headersLen; next++)
            {
               testRecipient.addElement("");
            }
            mTestRecipients.addElement(testRecipient);
         }

         // Multi-value rows are created only when the hosted columns include multi-value columns;
         // the vector is created on first need.
         if (mHostedObjectUserColumns != null
               && mHostedObjectUserColumns.sizeOfMulti() > 0)
         {
            if (mTestRecipientsMultiValues == null)
            {
               mTestRecipientsMultiValues = new Vector<MultiValueAwareVectorBean>();
            }

            int multiLen = mHostedObjectUserColumns.sizeOfMulti();
            while (newSize > mTestRecipientsMultiValues.size())
            {
               MultiValueAwareVectorBean mvec =
                  new MultiValueAwareVectorBean(multiLen);
               for (int next = 0; next < multiLen; next++)
               {
                  mvec.addElement(
                        new String[] {
                              String.valueOf(-1L)
                           });
               }
               mTestRecipientsMultiValues.addElement(mvec);
            }
         }
      }
   }

   /**
    * Builds the form from a mail job. It sets up the header table and header usage type, resolves
    * hosted column definitions and charset from the kind of recipients, and sets the on-demand
    * merge flag. It then copies the job's test-send data and collects the merge fields used in the
    * sender fields.
    */
   public void initFromModel(
      MailJob model,
      RecipientsBase model_listRecipients,
      User user)
      throws
      ListContainer.DatasetNotFoundException,
      HostedListBase.ListNotFoundException,
      InternalServerException
   {
      Recipients recipients =
         (Recipients) model.getmRecipients();
      Headers h = recipients.getmHeaders();

      // Works on a copy of the header fields, so removing the name field below leaves the model's
      // headers untouched.
      Vector<HeaderField> headerFields =
         new Vector<HeaderField>(h.getHeaderFields().getFields());

      HeaderUsageType headerUsageType = null;
      Vector m_previewRecipients = null;
      String bulkToFieldAddressPart = null;
      String bulkToFieldNamePart = null;
      // Only ListHeaders supply a usage type, preview recipients and bulk To-field parts; for
      // other headers these stay null.
      if (h instanceof ListHeaders)
      {
         headerUsageType = h.getmHeaderUsageType();
         m_previewRecipients =
            ((ListHeaders) h).getmPreviewRecipients();
         bulkToFieldAddressPart =
            ((ListHeaders) h).getmBulkToFieldAddressPart();
         bulkToFieldNamePart =
            ((ListHeaders) h).getmBulkToFieldNamePart();
      }

      // For a hosted source, only a list-based standard post without mail merge support changes
      // the usage type here.
      if (recipients.getmSource() instanceof HostedRecipientListSource)
      {
         HostedRecipientListSource hrls =
            (HostedRecipientListSource) recipients.getmSource();
         if (hrls.isHLLBased())
         {
            if (hrls.isStandardPost())
            {
               if (! hrls.isMailMergeSupported())
               {
                  // HLL-based standard post without mail merge support: mail-merge fields are ignored
                  headerUsageType = HeaderUsageType.IGNORE;
               }
            }
         }
      }
      else if (recipients instanceof ListservSelectRecipients)
      {
         // remove the name header field if no name for the members is available:
         if (h.getmNameHeader().isEmpty())
         {
            // A Listserv selection with no name header loses its name field.
            ListservHeaders.removeNameHeaderField(headerFields);
         }
      }

      // The recipients model writes its own values into this form. setmListHeaders below then
      // replaces whatever headers it may have set.
      recipients.modelToBean(this);

      ListHeaders listHeaders;
      // With IGNORE the header table is rebuilt from the e-mail field alone.
      if (headerUsageType == HeaderUsageType.IGNORE)
      {
         // reset to a single e-mail address field to get a clean header table
         Vector<HeaderField> eMailHeaderFields = new Vector<HeaderField>();
         eMailHeaderFields.addElement(
            new HeaderField(
               HeaderFieldType.EMAIL,
               h.getmEMailHeader(),
               h.getmEMailHeader()));

         listHeaders =
            new ListHeaders(
               eMailHeaderFields,
               bulkToFieldNamePart,
               bulkToFieldAddressPart,
               HeaderUsageType.IGNORE,
               m_previewRecipients);
      }
      else
      {
         listHeaders =
            new ListHeaders(
               headerFields,
               bulkToFieldNamePart,
               bulkToFieldAddressPart,
               headerUsageType,
               m_previewRecipients);
      }
      setmListHeaders(listHeaders);

      ListContainer listContainer = null;
      HostedListBase hostedList = null;
      String hostedObjectCharset = null;
      UserColumns hostedObjectUserColumns = null;

      boolean hasOnDemandMergeFields = false;

      // Hosted column definitions are resolved only for these three recipient kinds; for any other
      // kind, columns, list and charset end up null.
      if (model_listRecipients instanceof TargetGroupRecipients
          || model_listRecipients instanceof JobResponseRecipients
          || model_listRecipients instanceof ABSplitJobVariantRecipients)
      {
         RecipientsSource recipientsSource = null;
         if (model_listRecipients instanceof TargetGroupRecipients)
         {
            recipientsSource =
               ((TargetGroupRecipients) model_listRecipients).getmInnerRecipients().getmSource();
         }
         else if (model_listRecipients instanceof ABSplitJobVariantRecipients
               && ! (((ABSplitJobVariantRecipients) model_listRecipients).getmParentRecipients() instanceof ABSplitJobResponseRecipients))
         {
            ABSplitRecipients parentRecipients =
               ((ABSplitJobVariantRecipients) model_listRecipients).getmParentRecipients();
            if (parentRecipients instanceof ABSplitTargetGroupRecipients)
            {
               recipientsSource = ((ABSplitTargetGroupRecipients) parentRecipients).getmInnerRecipients().getmSource();
            }
         }
         else
         {
            // Job-response recipients and variants of a job-response split are resolved through
            // their response conditions.
            JobResponseConditions conditions;
            if (model_listRecipients instanceof JobResponseRecipients)
            {
               conditions = ((JobResponseRecipients) model_listRecipients).getmConditions();
            }
            else
            {
               // is ABSplitJobVariantRecipients, ABSplitJobResponseRecipients
               conditions = ((ABSplitJobResponseRecipients)
                  ((ABSplitJobVariantRecipients) model_listRecipients).getmParentRecipients()).getmConditions();
            }
            try
            {
               // The conditions point either to a hosted list, whose joined columns and container
               // charset are used, or to a dataset.
               if (conditions.isHostedRecipientListSource())
               {
                  hostedList = conditions.getHostedList(user);
                  hostedObjectUserColumns = HostedUtil.joinUserColumns(hostedList);
                  hostedObjectCharset = hostedList.getListContainer().getmCharset();
               }
               else if (conditions.isDatasetMembersSource())
               {
                  listContainer = conditions.getListContainer(user);
                  hostedObjectUserColumns = listContainer.getmUserColumns();
                  hostedObjectCharset = listContainer.getmCharset();
               }
               hasOnDemandMergeFields = (conditions.getOnDemandMergeFields() != null);
            }
            catch (JobResponseRecipients.OriginalJobDeletedException e)
            {
               // the original job no longer exists; fall back to the generic handling
            }
         }

         // Falls back to the source resolved above when the conditions gave neither a list nor a
         // dataset. For job responses that source is null, so the fields stay null.
         if (hostedList == null && listContainer == null)
         {
            if (recipientsSource instanceof HostedRecipientListSource)
            {
               HostedRecipientListSource hrls = (HostedRecipientListSource) recipientsSource;
               hostedObjectUserColumns = hrls.getmColumnsOfSelectedList();
               hostedList = hrls.getmHostedList(user);
               hostedObjectCharset =
                  hostedList.getListContainer().getmCharset();
               hasOnDemandMergeFields = (hrls.getmOnDemandMergeFields() != null);
            }
            else if (recipientsSource instanceof DatasetMembersSource)
            {
               DatasetMembersSource dmrs = (DatasetMembersSource) recipientsSource;
               hostedObjectUserColumns = dmrs.getmColumnsOfSelectedDataset();
               listContainer = dmrs.getmListContainer(user);
               hostedObjectCharset = listContainer.getmCharset();
               hasOnDemandMergeFields = (dmrs.getmOnDemandMergeFields() != null);
            }
         }
      }

      // These setters always run, so values from an earlier initialisation are cleared when
      // nothing was resolved.
      setmHostedList(hostedList);
      setmHostedObjectCharset(hostedObjectCharset);
      setmHostedObjectUserColumns(hostedObjectUserColumns);

      boolean isStandardPost = false;
      boolean isListImporter = false;
      // The standard-post and list-importer flags come only from direct Recipients with a hosted
      // source; they are false for every other kind.
      if (model_listRecipients instanceof Recipients
            && ((Recipients) model_listRecipients).getmSource() instanceof HostedRecipientListSource)
      {
         HostedRecipientListSource recipientListSource = (HostedRecipientListSource) ((Recipients) model_listRecipients).getmSource();
         isStandardPost = recipientListSource.isStandardPost();
         isListImporter = recipientListSource.isListImporter();
      }
      setListImporter(isListImporter);
      setStandardPostToHLL(isStandardPost);
      setmHasOnDemandMergeValues(hasOnDemandMergeFields);

      // Test-send data is copied into the form after headers and hosted columns have been set.
      model.getmTestSendInfo().modelToBean(this);

      // Any earlier test-send result is cleared.
      setmTestSendResult("");

      // Merge fields from sender address, name and reply-to address are collected into one sorted
      // set for validateSenderInfoMergeFields.
      TreeSet<String> mergeFields = new TreeSet<>();
      mergeFields.addAll(SenderInfo.extractMergeFields(model.getmSender().getmAddress()));
      mergeFields.addAll(SenderInfo.extractMergeFields(model.getmSender().getmName()));
      mergeFields.addAll(SenderInfo.extractMergeFields(model.getmSender().getmReplyToAddress()));
      setmMergeFieldsInSenderInfo(mergeFields);
   }
}
