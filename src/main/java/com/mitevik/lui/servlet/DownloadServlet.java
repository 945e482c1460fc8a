/*
 * Serves file downloads for a web UI. The entry point maps the "type" request parameter to a
 * DownloadType constant and hands off to one private method per kind of download. Most methods
 * take a prepared object (a form, report result, list, selection state or import result) from the
 * HTTP session and answer not-found or bad-request when it is absent. Otherwise they set download
 * headers and stream the data, mostly as a ZIP of CSV or HTML. Report downloads branch on a format
 * parameter into a JSP-rendered PDF, a spreadsheet or zipped CSV. The nested writer formats
 * rejected import rows grouped by error type.
 */
package com.mitevik.lui.servlet;

import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.io.IOUtil;
import com.mitevik.lib.io.LinebreakFilterOutputStream;
import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.jdbc.ExConnection;
import com.mitevik.lib.logging.ActivityBacklog;
import com.mitevik.lib.logging.SessionActivityBacklog;
import com.mitevik.lib.net.InternalJSPRequest;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.servlet.ServletUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.VectorBean;
import com.mitevik.lib.util.CalendarUtil;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.ExceptionAwareAction;
import com.mitevik.lui.actions2.EmailAddressListViewData;
import com.mitevik.lui.actions2.EmailAddressReportAction;
import com.mitevik.lui.db.tables.CustomerSystemsInfoTable;
import com.mitevik.lui.form.ContentBaseForm;
import com.mitevik.lui.form.HTMLContentForm;
import com.mitevik.lui.form.JobSummaryBaseForm;
import com.mitevik.lui.form.TestRecipientsForm;
import com.mitevik.lui.hosted.actions2.SubscribersFilterViewData;
import com.mitevik.lui.hosted.form.UploadSubscribersForm;
import com.mitevik.lui.hosted.model.HostedListservListSubscribersLeafThroughList;
import com.mitevik.lui.hosted.model.HostedRecipientListSubscribersLeafThroughList;
import com.mitevik.lui.hosted.model.ImportTargetType;
import com.mitevik.lui.hosted.model.ListContainerMembersLeafThroughList;
import com.mitevik.lui.hosted.model.ListSubscribersLeafThroughList;
import com.mitevik.lui.hosted.model.SubscriberImportPLOContainer;
import com.mitevik.lui.hosted.model.SubscriberStatisticsReportResult;
import com.mitevik.lui.hosted.model.SubscriberUploadResults;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.SubscribersLeafThroughList;
import com.mitevik.lui.hosted.model.SubscribersOrMembersListSelectionState;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedDataImporter;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.HostedRecipientList;
import com.mitevik.lui.hosted.model.it030.ImportSourceType;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscriberImportRowErrorType;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.BounceHandlerRunMode;
import com.mitevik.lui.model.BounceProcessor;
import com.mitevik.lui.model.CacheBase;
import com.mitevik.lui.model.EmailAddressListLeafThroughList;
import com.mitevik.lui.model.EmailAddressListSelectionState;
import com.mitevik.lui.model.EmailAddressReport;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.SpreadsheetDocumentWriter;
import com.mitevik.lui.model.it019.BounceInfo;
import com.mitevik.lui.model.it019.CSVFile;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.HTMLBinary;
import com.mitevik.lui.model.it019.HTMLBinaryProvider;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.MultiSpamFilterCheckResults;
import com.mitevik.lui.model.it019.SpreadsheetDocumentType;
import com.mitevik.lui.model.it019.TestSendInfo;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.JobListType;
import com.mitevik.lui.model.v06.ReportDataSourceTreeNodeContent;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.recipients.model.ParsedRecipientRow;
import com.mitevik.lui.recipients.model.it019.ListHeaders;
import com.mitevik.lui.recipients.model.it019.PLOContainer;
import com.mitevik.lui.report.model.DeliveredRecipientsReportResult;
import com.mitevik.lui.report.model.DetailsReportResult;
import com.mitevik.lui.report.model.DistributionReportResult;
import com.mitevik.lui.report.model.ReportResult;
import com.mitevik.lui.report.model.SocialMediaSharingReportResult;
import com.mitevik.lui.report.model.SubscriberDemographicsReportResult;
import com.mitevik.lui.report.model.SumReportResult;
import com.mitevik.lui.report.model.SystemMetricsReportResult;
import com.mitevik.lui.report.model.TrackingEventComparisonReportResult;
import com.mitevik.lui.report.model.TrackingStatisticsReportResult;
import com.mitevik.lui.report.model.it012.Report;
import com.mitevik.lui.report.model.it012.ReportDownloadFormat;
import com.mitevik.lui.report.model.it012.ReportType;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.templates.form.EditTemplateForm;
import com.mitevik.lui.templates.model.TemplateCacheUtil;
import com.mitevik.lui.templates.model.UserContentTemplate;
import com.mitevik.lui.templates.model.it028.TemplateHTMLBinaryPlaceholderMultiValue;
import com.mitevik.lui.templates.model.it028.TemplateHTMLBinaryPlaceholderValue;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholderValue;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholderValueKey;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;
import com.openhtmltopdf.svgsupport.BatikSVGDrawer;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.time.ZonedDateTime;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.struts.action.ActionErrors;

/**
 * Holds no instance fields. Every download reads its inputs from the request and the HTTP session,
 * so concurrent requests share nothing through this object.
 */
public class DownloadServlet
   extends LUIServletBase
{
   /**
    *  Request parameter naming the encoding of downloaded recipient data
    *  when no CSV file supplies one.
    */

   public static final String ENCODING_PARAM = "encoding";


   /**
    * The value must be the exact name of a DownloadType constant, e.g. type=TRACKING_STATISTICS.
    * Anything that yields no constant makes writeToResponse answer bad request.
    */
   public static final String PARAM_DOWNLOAD_TYPE = "type";
   /**
    * An optional format code turned into a ReportDownloadFormat. Only the report downloads read
    * it, and those that need it answer not-found when it is missing.
    */
   public static final String PARAM_DOWNLOAD_FORMAT = "downloadFormat";


   /**
    * Names the attachment file to fetch from the content form in the session. It is required by
    * both attachment download types.
    */
   public static final String ATTACHMENT_PARAM = "attach";
   /**
    * Carries a job sequence number or a job ID. For an ID, only the part after its last hyphen is
    * used for the lookup, while the full value goes into the ZIP entry name.
    */
   public static final String BOUNCED_LIST_JOB_ID_PARAM = "job";
   /**
    * Sequence number of the importer whose failed rows are downloaded. It also suffixes the
    * session key of that importer's result container.
    */
   public static final String IMPORTER_SEQNO_PARAM = "importerSeqNo";

   /**
    * A string of '0' and '1' characters with exactly one character per bounce reason, in the order
    * of the reason constants. A '1' includes that reason.
    */
   public static final String BOUNCED_LIST_REASONS = "reasons";
   /**
    * Bounced-address details are written only when this parameter is exactly "true"; any other
    * present value turns them off.
    */
   public static final String BOUNCED_LIST_DETAILS = "details";


   /**
    * Kinds of download, selected by name through the type parameter. Constants built with a key
    * name their download file through the resource bundle. The others name it elsewhere, mostly
    * from the request path.
    */
   public enum DownloadType
   {
      HTML_BODY,
      TEMPLATE_HTML_BODY,
      SPAM_REPORT,
      ATTACHMENT,
      HOSTED_ATTACHMENT,
      GOOD_LIST,
      GOOD_LIST_VARIANT,
      DUPLICATES_LIST,
      BAD_LIST,
      TEST_RECIPIENTS,
      BOUNCED_LIST,
      LIST_SUBSCRIBERS,
      LIST_CONTAINER_MEMBERS,
      EMAIL_ADDRESS_DATA_REPORT,
      LIST_SUBSCRIBERS_MATCHED_BY_FILTER,
      LIST_CONTAINER_MEMBERS_MATCHED_BY_FILTER,
      LIST_SUBSCRIBERS_SELECTION,
      LIST_CONTAINER_MEMBERS_SELECTION,
      DELIVERED_JOB_RECIPIENTS,
      DELIVERED_JOB_RECIPIENTS_SELECTION,
      SELECTION_LIST_ENTRIES,
      SUBSCRIBER_UPLOAD_FAILURES,
      SUBSCRIBER_IMPORT_FAILURES,
      LIST_CONTAINER_STATISTICS( "listContainerStatistics" ),
      HOSTED_LIST_STATISTICS( "hostedListStatistics" ),
      DELIVERY_STATISTICS( "deliveryStatistics" ),
      TRACKING_STATISTICS( "trackingStatistics" ),
      TRACKING_EVENTS_OVERVIEW( "trackingEventsOverview" ),
      JOB_STATISTICS( "jobStatistics" ),
      SYSTEM_METRICS_ALL( "systemMetricsAll" ),
      CUSTOMER_SYSTEM_INFO( "customerSystemInfo" ),
      SINGLE_FIELD_DEMOGRAPHICS_REPORT( "demographicsReport" ),
      TEMPLATE,
      SOCIAL_MEDIA_PUBLISHING_REPORT( "socialMediaPublishingReport" ),
      SOCIAL_MEDIA_SHARING_REPORT( "socialMediaSharingReport" ),
      HANDLED_JOB_SUMMARY,
      SUBSCRIBER_DEMOGRAPHICS_REPORT( "subscriberDemographicsReport" ),
      EVENT_COMPARISON_REPORT( "eventComparisonReport" ),
      REPORT_RESULT( "trackingEventReport" ),
      JOB_DETAILS_REPORT_RESULT_PDF,
      EMAIL_ADDRESS_LIST,
      EMAIL_ADDRESS_LIST_SELECTION,
      ;

      /**
       * Resource-bundle key fragment for the file name. It is null for constants built with the
       * no-argument constructor.
       */
      public final String mDownloadFileNameKey;

      DownloadType()
      {
         mDownloadFileNameKey = null;
      }


      DownloadType(
         String downloadFileNameKey )
      {
         mDownloadFileNameKey = downloadFileNameKey;
      }


      /**
       * Builds the bundle key from the fragment and the spreadsheet type's format code, e.g.
       * "download.customerSystemInfo." followed by the XLSX code, and returns the localized text.
       * ResourceBundle.getString throws MissingResourceException when the key is absent.
       */
      public String getDownloadFileName( ResourceBundle bundle,
                                         SpreadsheetDocumentType type )
      {
         return bundle.getString( "download." + mDownloadFileNameKey + "." + type.mFormatCode );
      }

      /**
       * Same lookup for report formats. DELIVERY_STATISTICS with the PDF format reads
       * "download.deliveryStatistics." followed by the PDF format code.
       */
      public String getDownloadFileName( ResourceBundle bundle,
                                         ReportDownloadFormat format )
      {
         return bundle.getString( "download." + mDownloadFileNameKey + "." + format.mFormatCode );
      }
   }


   public DownloadServlet()
   {
      super( true, false );
   }


   /**
    * Writes one binary as a ZIP entry named by the key under which the same object is stored in
    * binaries. Matching is by identity, not equals. A binary not found in the map is skipped
    * silently, so only binaries registered while the downloadable HTML was built reach the
    * archive. The input stream is closed by try-with-resources before the entry is closed.
    */
   private static void writeBinaryToZipOutputStream( HTMLBinary binary,
                                                     ZipOutputStream zos,
                                                     Hashtable<String, HTMLBinary> binaries )
      throws IOException
   {
      String zipEntryName = null;
      // The loop has no break: if one binary sits under several names, the name seen last in the
      // Hashtable's iteration order is used.
      for ( Map.Entry<String, HTMLBinary> entry : binaries.entrySet() )
      {
         if ( entry.getValue() == binary )
         {
            zipEntryName = entry.getKey();
         }
      }
      if ( zipEntryName != null )
      {
         zos.putNextEntry( new ZipEntry( zipEntryName ) );
         try ( InputStream in = binary.getInputStream() )
         {
            IOUtil.copyStreams( in, zos );
         }
         zos.closeEntry();
      }
   }


   /**
    * Parses the download type, then the optional format, and dispatches. Servlet exceptions thrown
    * by a handler pass through unchanged. InvalidUsageException, which several handlers raise for
    * missing session state, becomes a bad request carrying the stack trace text.
    */
   protected void writeToResponse( HttpServletRequest request,
                                   HttpServletResponse response )
      throws BadRequestServletException,
             NotFoundServletException,
             UnableToWriteServletResponseException
   {
      DownloadType type;
      // A null result from safeValueOf is answered with bad request before any header is set.
      DownloadType param = Util.safeValueOf( DownloadType.class, request.getParameter( PARAM_DOWNLOAD_TYPE ) );
      if ( param != null )
      {
         type = param;
      }
      else
      {
         throw new BadRequestServletException( "illegal or missing download type" );
      }

      ReportDownloadFormat downloadFormat = null;
      {
         // The format stays null when the parameter is absent. Handlers that need it check for
         // null themselves, and handlers for other types ignore it.
         final String paramDownloadFormat = request.getParameter( PARAM_DOWNLOAD_FORMAT );
         if ( paramDownloadFormat != null )
         {
            downloadFormat = ReportDownloadFormat.fromFormatCode( paramDownloadFormat );
         }
      }

      try
      {
         // Constants without a case here, such as GOOD_LIST, DUPLICATES_LIST, BAD_LIST or
         // JOB_DETAILS_REPORT_RESULT_PDF, fall out of the switch with nothing written by this
         // method.
         switch ( type )
         {
            case HTML_BODY:
            case TEMPLATE_HTML_BODY:
               downloadHTML( request, response, type );
               break;

            case ATTACHMENT:
               // The method reference decides where the attachment comes from. Both attachment
               // cases share the parameter check and form lookup in downloadAttachment.
               downloadAttachment( request, response, DownloadableAttachment::getMailAttachment );
               break;

            case HOSTED_ATTACHMENT:
               downloadAttachment( request, response, DownloadableAttachment::getHostedAttachment );
               break;

            case SPAM_REPORT:
               downloadSpamReport( request, response );
               break;

            case TEST_RECIPIENTS:
               downloadTestRecipients( request, response );
               break;

            case BOUNCED_LIST:
               downloadBouncedList( request, response );
               break;

            case LIST_SUBSCRIBERS:
               downloadListSubscribers( request, response );
               break;

            case LIST_CONTAINER_MEMBERS:
               downloadListContainerMembers( request, response );
               break;

            case EMAIL_ADDRESS_DATA_REPORT:
               downloadEmailAddressDataReport( request, response );
               break;

            case LIST_SUBSCRIBERS_MATCHED_BY_FILTER:
               downloadListSubscribersMatchedByFilter( request, response );
               break;

            case LIST_SUBSCRIBERS_SELECTION:
               downloadListSubscribersSelection( request, response );
               break;

            case LIST_CONTAINER_MEMBERS_MATCHED_BY_FILTER:
               downloadListContainerMembersMatchedByFilter( request, response );
               break;

            case LIST_CONTAINER_MEMBERS_SELECTION:
               downloadListContainerMembersSelection( request, response );
               break;

            case DELIVERED_JOB_RECIPIENTS:
               downloadDeliveredJobRecipients( request, response );
               break;

            case DELIVERED_JOB_RECIPIENTS_SELECTION:
               downloadDeliveredJobRecipientsSelection( request, response );
               break;

            case SELECTION_LIST_ENTRIES:
               downloadSelectionListEntries( request, response );
               break;

            case TEMPLATE:
               downloadTemplate( request, response );
               break;

            case SUBSCRIBER_UPLOAD_FAILURES:
               downloadUploadedSubscribers( request, response );
               break;

            case SUBSCRIBER_IMPORT_FAILURES:
               downloadImportedSubscribers( request, response );
               break;

            case LIST_CONTAINER_STATISTICS:
            case HOSTED_LIST_STATISTICS:
               // Both statistics types read the same session result. The type only selects the
               // file name key and the spreadsheet writer.
               downloadHostedObjectStatisticsReportResult( request, response, type, downloadFormat );
               break;

            case SINGLE_FIELD_DEMOGRAPHICS_REPORT:
               downloadSingleFieldDemographicsReport( request, response );
               break;

            case TRACKING_EVENTS_OVERVIEW:
               downloadTrackingEventsOverview( request, response );
               break;

            case JOB_STATISTICS:
               downloadJobStatistics( request, response );
               break;

            case DELIVERY_STATISTICS:
               downloadDeliveryStatisticsReportResult( request, response, type, downloadFormat );
               break;

            case TRACKING_STATISTICS:
               downloadTrackingStatisticsReportResult( request, response, type, downloadFormat );
               break;

            case SYSTEM_METRICS_ALL:
               downloadSystemMetricsReportResult( request, response, type, downloadFormat );
               break;

            case CUSTOMER_SYSTEM_INFO:
               downloadCustomerSystemInformation( request, response );
               break;

            case SOCIAL_MEDIA_PUBLISHING_REPORT:
               downloadSocialMediaPublishingReportResult( request, response );
               break;

            case SOCIAL_MEDIA_SHARING_REPORT:
               downloadSocialMediaSharingReportResult( request, response );
               break;

            case HANDLED_JOB_SUMMARY:
               downloadHandledJobSummary( request, response );
               break;

            case SUBSCRIBER_DEMOGRAPHICS_REPORT:
               downloadSubscriberDemographicsReportResult( request, response, downloadFormat );
               break;

            case EVENT_COMPARISON_REPORT:
               downloadEventComparisonReportResult( request, response, downloadFormat );
               break;

            case REPORT_RESULT:
               downloadModelReportResult( request, response, downloadFormat );
               break;

            case EMAIL_ADDRESS_LIST:
               downloadEmailListEntries( request, response );
               break;

            case EMAIL_ADDRESS_LIST_SELECTION:
               downloadEmailListSelection( request, response );
               break;
         }
      }
      catch ( InvalidUsageException e )
      {
         throw new BadRequestServletException( "Invalid session state: " + Util.getStackTrace( e ) );
      }
   }


   /**
    * Downloads the system metrics result held in the session as a PDF, zipped CSV or a
    * spreadsheet. The result and the format are checked before anything is written, so both
    * failures reach the client as not-found with an unwritten response. Formats other than these
    * three leave the response untouched.
    */
   private void downloadSystemMetricsReportResult( HttpServletRequest request,
                                                   HttpServletResponse response,
                                                   DownloadType downloadType,
                                                   ReportDownloadFormat format )
      throws NotFoundServletException,
             UnableToWriteServletResponseException
   {
      final HttpSession session = request.getSession();
      final SystemMetricsReportResult result = (SystemMetricsReportResult) session.getAttribute( SystemMetricsReportResult.SESSION_KEY );

      if ( result == null )
      {
         throw new NotFoundServletException();
      }
      else if ( format == null )
      {
         throw new NotFoundServletException();
      }

      // The file name comes from the type's key and the format code. It is computed before the
      // branches so the PDF and CSV paths use the same name.
      final String fileName = downloadType.getDownloadFileName( LUIMain.getBundle( session ), format );

      try
      {
         if ( format == ReportDownloadFormat.PDF )
         {
            // No result object is passed: the renderer JSP runs as an internal request on the same
            // request and session.
            writePdfToResponse( "/JSP/reports/downloadSystemMetricsReportsPDFRenderer.jsp", fileName, request, response, null );
         }
         else if ( format == ReportDownloadFormat.CSV )
         {
            response.setHeader( "content-type", "application/x-zip-compressed" );
            response.setHeader( "content-encoding", "binary" );
            response.setHeader( "Content-Disposition", "attachment; filename=" + fileName );

            // actually write the downloadable CSV data
            final ZipOutputStream zos = new ZipOutputStream( response.getOutputStream() );

            result.writeDownloadableResult( zos, request );
         }
         else if ( format == ReportDownloadFormat.XLS )
         {
            // XLS stands for whichever spreadsheet type the user prefers, XLSX when no preference
            // is stored. This branch sets no headers itself and leaves the response to
            // writer.writeToResponse.
            final PreferencesUser user = PreferencesUser.getFromSession( session );
            final SpreadsheetDocumentType documentType = user.getDefaultEntry( PreferencesUser.Key.DISPLAY__SPREADSHEET_DOCUMENT_TYPE, SpreadsheetDocumentType.XLSX );

            // write the Spreadsheet Document
            final SpreadsheetDocumentWriter writer = documentType.getWriter( downloadType );

            writer.registerResult( result );
            writer.writeToResponse( request, response );
         }
      }
      catch ( IOException e )
      {
         throw new UnableToWriteServletResponseException( "Unable to download system metrics report result", e );
      }
   }


   /**
    * Exports the customer systems table as an XLSX workbook, regardless of the user's spreadsheet
    * preference. The document is built through createDocument and writeToSpreadsheetDocument
    * before any header is set. A database or I/O failure while building therefore leaves the
    * response unwritten.
    */
   private void downloadCustomerSystemInformation( HttpServletRequest request,
                                                   HttpServletResponse response )
      throws NotFoundServletException,
             UnableToWriteServletResponseException
   {
      final CustomerSystemsInfoTable table = CustomerSystemsInfoTable.get();

      if ( !table.isTableThatMustExist() )
      {
         throw new NotFoundServletException();
      }

      try
      {
         final HttpSession session = request.getSession();
         final TimeZone timeZone = TimeZoneUtil.getPreferredTimeZone( session );
         // The writer receives the current time expressed in the user's preferred time zone,
         // together with the bundle.
         final ZonedDateTime dateTime = CalendarUtil.createZonedDateTime( System.currentTimeMillis(), timeZone );
         final LUIResources bundle = LUIMain.getBundle( session );
         final SpreadsheetDocumentWriter writer = SpreadsheetDocumentType.XLSX.getWriter( DownloadType.CUSTOMER_SYSTEM_INFO, bundle, timeZone, dateTime );

         writer.createDocument();
         table.writeToSpreadsheetDocument( writer );

         final String fileName = DownloadType.CUSTOMER_SYSTEM_INFO.getDownloadFileName( bundle, SpreadsheetDocumentType.XLSX );

         response.setHeader( "content-type", SpreadsheetDocumentType.XLSX.mContentType );
         response.setHeader( "content-encoding", "binary" );
         response.setHeader( "Content-Disposition", "attachment; filename=" + fileName );

         // This overload takes only the response and follows headers that this method has already
         // set, unlike the request-taking overload used by the report downloads.
         writer.writeToResponse( response );
      }
      catch ( IOException | SQLException e )
      {
         throw new UnableToWriteServletResponseException( "Unable to download system metrics report result", e );
      }
   }


   /**
    * Zips the entries of the selection list stored in the session.
    */
   private void downloadSelectionListEntries( HttpServletRequest request,
                                              HttpServletResponse response )
      throws NotFoundServletException,
             UnableToWriteServletResponseException
   {
      final HttpSession session = request.getSession();

      final DBSelectionList list = (DBSelectionList) session.getAttribute( DBSelectionList.SESSION_KEY );

      if ( list == null )
      {
         throw new NotFoundServletException();
      }
      else
      {
         response.setHeader( "content-type", "application/x-zip-compressed" );
         response.setHeader( "content-encoding", "binary" );
         // The archive name is the request path info without its leading slash; a path of
         // /colors.zip gives colors.zip.
         response.setHeader( "Content-Disposition", "attachment; filename=" + request.getPathInfo().substring( 1 ) );

         try
         {
            // actually write the downloadable CSV data
            final ZipOutputStream zos = new ZipOutputStream( response.getOutputStream() );

            list.writeDownloadableEntries( zos, request );
         }
         catch ( IOException e )
         {
            throw new UnableToWriteServletResponseException( "Unable to download selection list entries", e );
         }
      }
   }


   /**
    * Two session lookups are needed: the view data names the session key under which its
    * leaf-through list lives, so the list is only reachable through it. A missing view data, key
    * or list each answers not-found.
    */
   private void downloadEmailListEntries( HttpServletRequest request,
                                          HttpServletResponse response )
      throws NotFoundServletException,
             UnableToWriteServletResponseException
   {
      final HttpSession session = request.getSession();
      final EmailAddressListViewData viewData = (EmailAddressListViewData) session.getAttribute( EmailAddressListViewData.SESSION_KEY );

      if ( viewData == null || viewData.getLeafThroughListSessionKey() == null )
      {
         throw new NotFoundServletException();
      }

      final EmailAddressListLeafThroughList leafThroughList = (EmailAddressListLeafThroughList) session.getAttribute( viewData.getLeafThroughListSessionKey() );

      if ( leafThroughList == null )
      {
         throw new NotFoundServletException();
      }

      response.setHeader( "content-type", "application/x-zip-compressed" );
      response.setHeader( "content-encoding", "binary" );

      // A path info of /addresses.zip gives the archive name addresses.zip and, through the
      // replace below, the inner entry name addresses.txt.
      final String fileName = request.getPathInfo().substring( 1 );
      response.setHeader( "Content-Disposition", "attachment; filename=" + fileName );

      try
      {
         // actually write the downloadable CSV data
         final ZipOutputStream zos = new ZipOutputStream( response.getOutputStream() );

         // The user comes from the session through the safe getter, which may throw
         // InvalidUsageException. That exception is caught here and reported as a write failure
         // rather than a bad request.
         leafThroughList.writeDownloadableEntries( zos, request, (User) LUIMain.getFromSessionSafely( session, User.SESSION_KEY ), fileName.replace( ".zip", ".txt" ) );
      }
      catch ( IOException | InvalidUsageException e )
      {
         throw new UnableToWriteServletResponseException( "Unable to download selection list entries", e );
      }
   }


   /**
    * Downloads only the addresses held in the email address selection state. An empty selection
    * answers not-found before any header is set. Otherwise the entry name is derived from the
    * archive name as in downloadEmailListEntries.
    */
   private void downloadEmailListSelection( HttpServletRequest request,
                                            HttpServletResponse response )
      throws NotFoundServletException,
             UnableToWriteServletResponseException
   {
      final EmailAddressListSelectionState selectionState = EmailAddressListSelectionState.get( request.getSession() );

      if ( selectionState.getCountOfSelectedEmailAddresses() == 0 )
      {
         throw new NotFoundServletException();
      }

      try
      {
         response.setHeader( "content-type", "application/x-zip-compressed" );
         response.setHeader( "content-encoding", "binary" );

         final String fileName = request.getPathInfo().substring( 1 );
         response.setHeader( "Content-Disposition", "attachment; filename=" + fileName );

         // actually write the downloadable CSV data
         final ZipOutputStream zos = new ZipOutputStream( response.getOutputStream() );

         selectionState.writeDownloadableEntries( zos, fileName.replace( ".zip", ".txt" ) );
      }
      catch ( IOException e )
      {
         throw new UnableToWriteServletResponseException( "Unable to download list entries", e );
      }
   }


   /**
    * Writes the test recipient table from the form in the session as one CSV text entry inside a
    * ZIP. The header row comes either from the list headers' merge field names or, for a hosted
    * object, from its user column definitions minus derived columns. Each recipient row then walks
    * every column, drawing plain values and multi-value selections from two parallel vectors. Rows
    * whose fields are all empty are left out.
    */
   private void downloadTestRecipients( HttpServletRequest request,
                                        HttpServletResponse response )
      throws BadRequestServletException,
             UnableToWriteServletResponseException
   {
      final HttpSession session = request.getSession();
      final ResourceBundle bundle = LUIMain.getBundle( session );
      final TestRecipientsForm form = (TestRecipientsForm) session.getAttribute( "testRecipientsForm" );
      final String entryName;

      if ( form == null )
      {
         throw new BadRequestServletException( "test recip form not found in session" );
      }

      // The entry name is the localized base name plus .txt. The archive name itself comes from
      // the request path.
      entryName = bundle.getString( "testSend/editRecipients.msg.downloadFilename" ) + ".txt";

      response.setHeader( "content-type", "application/x-zip-compressed" );
      response.setHeader( "content-encoding", "binary" );
      response.setHeader( "Content-Disposition", "attachment; filename=" + request.getPathInfo().substring( 1 ) );

      try
      {
         final ZipOutputStream zos = new ZipOutputStream( response.getOutputStream() );
         final StringBuilder csvLine = new StringBuilder();
         // Null when the recipients are not tied to a hosted object. This choice decides the
         // header source, the column count and whether multi-value columns exist at all.
         final UserColumns hostedObjectUserColumns = form.getmHostedObjectUserColumns();

         // Indexed by column position and filled only for multi-value suggestion list columns, so
         // other slots stay null.
         DBSelectionList[] selectionLists = null;
         int columnCount;

         zos.putNextEntry( new ZipEntry( entryName ) );

         if ( hostedObjectUserColumns == null )
         {
            final Vector<String> headers = form.getmListHeaders().getHeaderFields().getMergeFieldNames();

            // Without user columns, every merge field is one column. Each header is escaped and
            // wrapped in double quotes, so the headers email and name give "email","name".
            columnCount = headers.size();
            for ( int i = 0; i < columnCount; i++ )
            {
               // first column doesn't have a delimiting comma...
               if ( i > 0 )
               {
                  csvLine.append( ',' );
               }

               csvLine.append( '"' ).append( Util.escapeCSVQuote( headers.get( i ), '\"' ) ).append( '\"' );
            }
         }
         else
         {
            // sizeOfAll counts derived columns too, so columnCount matches positions in the
            // definition list, not the number of written columns.
            columnCount = hostedObjectUserColumns.sizeOfAll();
            selectionLists = new DBSelectionList[ columnCount ];

            try
            {
               final User user = (User) LUIMain.getFromSessionSafely( session, User.SESSION_KEY );

               for ( int i = 0; i < columnCount; i++ )
               {
                  final UserColumnDefinition def = hostedObjectUserColumns.getFromAll( i );
                  if ( !def.isDerivedColumn() )
                  {
                     if ( def.getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST )
                     {
                        // The selection list is fetched once per column here, so each row's value
                        // lookups can reuse it.
                        selectionLists[ i ] = LUIMain.getSelectionListCache().getEntry( user, def.getmSelectionListSource().getmSelectionListSeqNo() );
                     }

                     // first written column doesn't have a delimiting comma, as in the row loop...
                     if ( !csvLine.isEmpty() )
                     {
                        csvLine.append( ',' );
                     }

                     csvLine.append( '"' ).append( Util.escapeCSVQuote( def.getmName(), '\"' ) ).append( '\"' );
                  }
               }
            }
            catch ( InvalidUsageException e )
            {
               // A failed session lookup of the user becomes a write failure for the whole
               // download.
               throw new UnableToWriteServletResponseException( "Unable to download test recipients", e );
            }
         }

         // The header and the rows go through one writer that uses the form's download encoding.
         // The writer sits over a line-break filter configured with the break ServletUtil
         // determines from the request. The header line is printed even when no recipient row
         // follows.
         final PrintWriter pw = new PrintWriter( new OutputStreamWriter( new LinebreakFilterOutputStream( zos,
            ServletUtil.determineClientLinebreak( request ) ),
            form.getmDownloadEncoding() ) );

         pw.println( csvLine );

         final ListHeaders headers = form.getmListHeaders();

         // These are raw vectors. Each recipient entry is cast to a hosted-recipient-aware bean.
         // When present, multiValues holds one multi-value bean per recipient at the same index j.
         final Vector recipients = form.getmTestRecipients();
         final Vector multiValues = form.getmTestRecipientsMultiValues();
         // The connection is opened on the first multi-value lookup and shared by all rows. The
         // finally below releases it even when it is still null, and ignores any failure of that
         // call.
         ExConnection conn = null;

         try
         {
            for ( int j = 0; j < recipients.size(); j++ )
            {
               // columnIndex advances for derived and plain columns and multiValueIndex only for
               // multi-value columns. After a multi-value column, columnIndex therefore falls
               // behind i.
               int columnIndex = 0;
               int multiValueIndex = 0;
               boolean nonEmptyLine = false;
               final TestSendInfo.HostedRecipientAwareVectorBean recipient = (TestSendInfo.HostedRecipientAwareVectorBean) recipients.get( j );
               final TestSendInfo.MultiValueAwareVectorBean multiValueRecipient = multiValues != null ? (TestSendInfo.MultiValueAwareVectorBean) multiValues.get( j ) : null;
               String props = null;
               // The header builder is reused for each row. Clearing it also resets the isEmpty
               // test that decides on the leading comma.
               csvLine.setLength( 0 );
               for ( int i = 0; i < columnCount; i++ )
               {
                  // Derived columns were left out of the header, so they are left out of the row
                  // too, but they still consume a recipient value position.
                  if ( ( hostedObjectUserColumns != null ) &&
                       hostedObjectUserColumns.getFromAll( i ).isDerivedColumn() )
                  {
                     columnIndex++;
                     continue;
                  }
                  if ( ( hostedObjectUserColumns != null ) &&
                       ( hostedObjectUserColumns.getFromAll( i ).getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST ) )
                  {
                     // Without a multi-value vector, a multi-value column is written as an empty
                     // field.
                     if ( multiValueRecipient == null )
                     {
                        props = "";
                     }
                     else
                     {
                        final String[] valueSeqNos = multiValueRecipient.get( multiValueIndex++ );
                        // When the first sequence number is -1, the field is written empty and no
                        // database lookup happens.
                        if ( valueSeqNos[ 0 ].equals( String.valueOf( -1L ) ) )
                        {
                           props = "";
                        }
                        else
                        {
                           if ( conn == null )
                           {
                              conn = LUIMain.getMainDBConnection();
                           }

                           final StringBuilder actualValue = new StringBuilder();
                           // Each selected value becomes its display text in single quotes, and
                           // the values are joined by commas. A sequence number missing from the
                           // list gives ''. For seqNos 5 and 9 with display texts Red and Blue,
                           // the field is 'Red','Blue', later wrapped in double quotes as
                           // "'Red','Blue'".
                           for ( int k = 0; k < valueSeqNos.length; k++ )
                           {
                              if ( k != 0 )
                              {
                                 actualValue.append( ',' );
                              }

                              actualValue.append( '\'' );
                              // selectionLists[i] was set in the header loop for this same
                              // multi-value column. The assert is checked only when assertions are
                              // enabled.
                              assert selectionLists[ i ] != null;

                              final DBSelectionList.DBSelectionListEntry selectionListValue = selectionLists[ i ].getListEntry( Long.parseLong( valueSeqNos[ k ] ), conn );

                              actualValue.append( Util.escapeCSVQuote( selectionListValue == null ? "" : selectionListValue.getmDisplayText(), '\'' ) );
                              actualValue.append( '\'' );
                           }
                           props = actualValue.toString();
                        }
                     }
                  }
                  else
                  {
                     // The recipient value is consumed before the skip check, so a skipped name
                     // column still advances columnIndex and the following columns stay aligned. A
                     // number column holds a Long once the form's validation has converted it.
                     props = recipient.get( columnIndex++ ).toString();

                     // if header is mapped to "", skip
                     if ( ( i == headers.getmNameHeaderIndex() ) && headers.getmNameHeader().isEmpty() )
                     {
                        continue;
                     }
                  }

                  if ( !csvLine.isEmpty() )
                  {
                     csvLine.append( ',' );
                  }
                  csvLine.append( '"' ).append( Util.escapeCSVQuote( props, '\"' ) ).append( '\"' );

                  // A row counts as non-empty once any written field has text. Only such rows are
                  // printed, so a row of blanks vanishes from the file.
                  nonEmptyLine |= !props.isEmpty();
               }

               if ( nonEmptyLine )
               {
                  pw.println( csvLine );
               }
            }
         }
         catch ( SQLException e )
         {
            throw new UnableToWriteServletResponseException( "Database problem when downloading test recipients", e );
         }
         catch ( InternalServerException e )
         {
            throw new UnableToWriteServletResponseException( "Unable to download test recipients", e );
         }
         finally
         {
            try
            {
               LUIMain.releaseMainDBConnection( conn );
            }
            catch ( Exception ignore )
            {
               // nothing to do here
            }
         }
         // Flushing the writer pushes its buffered characters into the current entry before
         // closeEntry. finish completes the archive without closing the servlet output stream.
         pw.flush();
         zos.closeEntry();
         zos.finish();
      }
      catch ( IOException | InternalServerException e )
      {
         throw new UnableToWriteServletResponseException( "Unable to download test recipients", e );
      }
   }


   /**
    * Looks up the content form and lets the supplier produce the named attachment. The attachment
    * writes itself to the response and is closed afterwards by try-with-resources, including on
    * failure.
    */
   private void downloadAttachment( @NotNull final HttpServletRequest request,
                                    @NotNull final HttpServletResponse response,
                                    @NotNull final AttachmentSupplier attachmentSupplier )
      throws BadRequestServletException,
             UnableToWriteServletResponseException
   {
      final String filename = request.getParameter( ATTACHMENT_PARAM );
      if ( filename == null )
      {
         throw new BadRequestServletException( "missing value" );
      }

      final HttpSession session = request.getSession();
      // Both editor forms may be in the session. The HTML one is used when both are present.
      ContentBaseForm form = (ContentBaseForm) session.getAttribute( "htmlContentForm" );
      if ( form == null )
      {
         form = (ContentBaseForm) session.getAttribute( "plainContentForm" );
      }

      if ( form == null )
      {
         throw new BadRequestServletException( "invalid usage" );
      }


      try (final DownloadableAttachment attachment = attachmentSupplier.getAttachment( form, filename ))
      {
         attachment.writeToResponse( response );
      }
      catch ( IOException | ZXObjectStoreException e )
      {
         throw new UnableToWriteServletResponseException( "Unable to download attachment", e );
      }
   }


   /**
    * Builds a ZIP with the portable HTML of either the HTML content form or the template form. It
    * adds every binary that HTML references and every default image rewritten to a relative name.
    * Making the HTML portable fills binaries with file name to binary pairs. Default image
    * references are then replaced by bare names collected in relativeImages, and each of those is
    * copied from the web application's /images/ folder.
    */
   private void downloadHTML( HttpServletRequest request,
                              HttpServletResponse response,
                              DownloadType downloadType )
      throws NotFoundServletException,
             UnableToWriteServletResponseException,
             InvalidUsageException
   {
      final HttpSession session = request.getSession();
      final Object contentForm;
      final HTMLBinaryProvider binaryProvider;
      final String charset, portableHTML;
      final Hashtable<String, HTMLBinary> binaries = new Hashtable<>();
      final String plainTextEmail;

      // HTML_BODY reads the HTML content form. The only other type routed here,
      // TEMPLATE_HTML_BODY, reads the template form.
      if ( downloadType == DownloadType.HTML_BODY )
      {
         contentForm = session.getAttribute( "htmlContentForm" );
         if ( contentForm == null )
         {
            throw new NotFoundServletException();
         }

         final HTMLContentForm htmlBasedForm = (HTMLContentForm) contentForm;

         binaryProvider = htmlBasedForm.getmHTMLPage();
         plainTextEmail = htmlBasedForm.getmHTMLSource();
         charset = htmlBasedForm.getmCharset();
         // Filling binaries here is what later lets writeBinaryToZipOutputStream find an entry
         // name for each binary.
         portableHTML = htmlBasedForm.getDownloadableHTMLCode( binaries );
      }
      else
      {
         contentForm = session.getAttribute( "templateForm" );
         if ( contentForm == null )
         {
            throw new NotFoundServletException();
         }

         binaryProvider = ( (EditTemplateForm) contentForm ).getmTemplateSource().getmHTMLPage();
         plainTextEmail = ( (EditTemplateForm) contentForm ).getmTemplateSource().getmHTMLSource();
         charset = ( (EditTemplateForm) contentForm ).getmTemplateCharset_Page();
         portableHTML = ( (EditTemplateForm) contentForm ).getmTemplateSource().getDownloadableHTMLCode( charset, binaries );
      }

      final TreeSet<String> relativeImages = new TreeSet<>();
      // relativeImages collects the bare image file names that replaced default image references.
      // The TreeSet keeps each name once and in sorted order, so each image is zipped once.
      final String finalHTML = TemplateCacheUtil.replaceDefaultImagesWithRelativeName(
            portableHTML, relativeImages, LUIMain.getServerProtocolAndHost( (CacheScope) LUIMain.getFromSessionSafely( session, User.SESSION_KEY ) ) );

      response.setHeader( "content-type", "application/x-zip-compressed" );
      response.setHeader( "content-encoding", "binary" );
      response.setHeader( "Content-Disposition", "attachment; filename=" + request.getPathInfo().substring( 1 ) );

      try
      {
         // Picks an HTML file name that no binary already uses: mail.html, else mail-1.html,
         // mail-2.html and so on. If binaries holds mail.html and mail-1.html, the loop ends at
         // mail-2.html.
         int i = 1;
         String fileName = "mail.html";
         while ( binaries.containsKey( fileName ) )
         {
            fileName = "mail-" + i++ + ".html";
         }

         final ZipOutputStream zos = new ZipOutputStream( response.getOutputStream() );

         String charsetForWriting = charset;
         // The two AUTO values are not charsets. A concrete charset is chosen from the plain HTML
         // source text, with the boolean true only for AUTO-YES-UTF-8. Any other value is used as
         // the writer's charset directly, and an unknown name fails with
         // UnsupportedEncodingException, which is an IOException.
         if ( charset.equals( "AUTO-NO-UTF-8" ) || charset.equals( "AUTO-YES-UTF-8" ) )
         {
            // Determine a charset able to encode the HTML source.

            // TODO: Change this to search within the entire HTML body? Or just within the plain text?
            charsetForWriting = LUIMain.findCharset( plainTextEmail == null ? "" : plainTextEmail, charset.equals( "AUTO-YES-UTF-8" ) );
         }
         // Nothing is written until print. The flush before closeEntry moves the encoded HTML into
         // the mail entry before the next entry starts.
         final PrintWriter pw = new PrintWriter( new OutputStreamWriter( zos, charsetForWriting ) );

         zos.putNextEntry( new ZipEntry( fileName ) );
         pw.print( finalHTML );
         pw.flush();
         zos.closeEntry();

         // Binaries from the HTML page provider, looked up by content ID, come next. Each is
         // zipped only if it was registered in binaries.
         if ( binaryProvider != null )
         {
            for ( final String cid : binaryProvider.getBinaryCIDs() )
            {
               writeBinaryToZipOutputStream( binaryProvider.getBinary( cid ), zos, binaries );
            }
         }

         // Each relative image is read as a web application resource under /images/ and stored
         // under the same bare name it now has in the HTML.
         for ( final String imageFileName : relativeImages )
         {
            zos.putNextEntry( new ZipEntry( imageFileName ) );
            try ( final InputStream in = request.getServletContext().getResourceAsStream( "/images/" + imageFileName ) )
            {
               IOUtil.copyStreams( in, zos );
            }
            zos.closeEntry();
         }

         // Placeholder values exist only on the HTML content form. Binary placeholders, single or
         // multi-valued, add their non-null binaries, again only those registered in binaries.
         if ( ( contentForm instanceof HTMLContentForm ) && ( ( (HTMLContentForm) contentForm ).getmPlaceholderValues() != null ) )
         {
            final Iterator<TemplatePlaceholderValueKey> codes = ( (HTMLContentForm) contentForm ).getmPlaceholderValues().getKeys();
            HTMLBinary binary;

            while ( codes.hasNext() )
            {
               final TemplatePlaceholderValue templateValue = ( (HTMLContentForm) contentForm ).getmPlaceholderValues().get( codes.next() );

               if ( templateValue instanceof TemplateHTMLBinaryPlaceholderMultiValue )
               {
                  final TemplateHTMLBinaryPlaceholderMultiValue multiValue = (TemplateHTMLBinaryPlaceholderMultiValue) templateValue;

                  for ( int valueIndex = 0; valueIndex < multiValue.getValueCount(); valueIndex++ )
                  {
                     binary = multiValue.getBinary( valueIndex );
                     if ( binary != null )
                     {
                        writeBinaryToZipOutputStream( binary, zos, binaries );
                     }
                  }
               }
               else if ( ( templateValue instanceof TemplateHTMLBinaryPlaceholderValue ) &&
                         ( ( binary = ( (TemplateHTMLBinaryPlaceholderValue) templateValue ).getmBinary() ) != null ) )
               {
                  writeBinaryToZipOutputStream( binary, zos, binaries );
               }
            }
         }
         zos.finish();
      }
      catch ( IOException e )
      {
         throw new UnableToWriteServletResponseException( "Unable to download HTML", e );
      }
   }


   /**
    * Downloads the delivered recipients result held in the session. The PDF is rendered by the job
    * statistics JSP that the tracking statistics download also uses; the two are told apart by the
    * trackingStatistics parameter. A NotFoundServletException for an unknown format is thrown
    * inside the try but passes the catch, which wraps only I/O and invalid-usage failures.
    */
   private void downloadDeliveryStatisticsReportResult( HttpServletRequest request,
                                                        HttpServletResponse response,
                                                        DownloadType downloadType,
                                                        ReportDownloadFormat format )
      throws NotFoundServletException,
             UnableToWriteServletResponseException
   {
      final HttpSession session = request.getSession();
      final DeliveredRecipientsReportResult result
         = (DeliveredRecipientsReportResult) session.
         getAttribute( DeliveredRecipientsReportResult.SESSION_KEY );

      if ( result == null )
      {
         throw new NotFoundServletException();
      }
      else if ( format == null )
      {
         throw new NotFoundServletException();
      }

      final String fileName = downloadType.getDownloadFileName( LUIMain.getBundle( session ), format );

      try
      {
         if ( format == ReportDownloadFormat.PDF )
         {
            final InternalJSPRequest.Parameters parameters = new InternalJSPRequest.Parameters();

            // The string "false" marks the delivery variant for the shared JSP; the tracking
            // download passes "true".
            parameters.put( "trackingStatistics", "false" );
            writePdfToResponse( "/JSP/reports/downloadJobStatisticsReportPDFRenderer.jsp", fileName, request, response, parameters );
         }
         else if ( format == ReportDownloadFormat.XLS )
         {
            final PreferencesUser user = PreferencesUser.getFromSession( session );

            final SpreadsheetDocumentType documentType = user.getDefaultEntry( PreferencesUser.Key.DISPLAY__SPREADSHEET_DOCUMENT_TYPE, SpreadsheetDocumentType.XLSX );

            // write the Spreadsheet Document
            final SpreadsheetDocumentWriter writer = documentType.getWriter( downloadType );

            writer.registerResult( result );
            writer.writeToResponse( request, response );
         }
         else if ( format == ReportDownloadFormat.CSV )
         {
            response.setHeader( "content-type", "application/x-zip-compressed" );
            response.setHeader( "content-encoding", "binary" );
            response.setHeader( "Content-Disposition", "attachment; filename=" + fileName );

            // actually write the downloadable CSV data
            final ZipOutputStream zos = new ZipOutputStream( response.getOutputStream() );

            result.writeDownloadableResult( zos, request, true );
         }
         else
         {
            throw new NotFoundServletException();
         }
      }
      catch ( IOException | InvalidUsageException e )
      {
         throw new UnableToWriteServletResponseException( "Unable to download report completedJobsReportResult", e );
      }
   }


   /**
    * Same structure as the delivery statistics download, for the tracking statistics result, with
    * the shared PDF JSP told trackingStatistics=true.
    */
   private void downloadTrackingStatisticsReportResult( HttpServletRequest request,
                                                        HttpServletResponse response,
                                                        DownloadType downloadType,
                                                        ReportDownloadFormat format )
      throws NotFoundServletException,
             UnableToWriteServletResponseException
   {
      final HttpSession session = request.getSession();
      final TrackingStatisticsReportResult result = (TrackingStatisticsReportResult) session.getAttribute( TrackingStatisticsReportResult.SESSION_KEY );

      if ( result == null )
      {
         throw new NotFoundServletException();
      }
      else if ( format == null )
      {
         throw new NotFoundServletException();
      }

      final String fileName = downloadType.getDownloadFileName( LUIMain.getBundle( session ), format );

      try
      {
         if ( format == ReportDownloadFormat.PDF )
         {
            final InternalJSPRequest.Parameters parameters = new InternalJSPRequest.Parameters();

            parameters.put( "trackingStatistics", "true" );
            writePdfToResponse( "/JSP/reports/downloadJobStatisticsReportPDFRenderer.jsp", fileName, request, response, parameters );
         }
         else if ( format == ReportDownloadFormat.XLS )
         {
            final PreferencesUser user = PreferencesUser.getFromSession( session );
            final SpreadsheetDocumentType documentType = user.getDefaultEntry( PreferencesUser.Key.DISPLAY__SPREADSHEET_DOCUMENT_TYPE, SpreadsheetDocumentType.XLSX );

            // write the Spreadsheet Document
            final SpreadsheetDocumentWriter writer = documentType.getWriter( downloadType );

            writer.registerResult( result );
            writer.writeToResponse( request, response );
         }
         else if ( format == ReportDownloadFormat.CSV )
         {
            response.setHeader( "content-type", "application/x-zip-compressed" );
            response.setHeader( "content-encoding", "binary" );
            response.setHeader( "Content-Disposition", "attachment; filename=" + fileName );

            // actually write the downloadable CSV data
            final ZipOutputStream zos = new ZipOutputStream( response.getOutputStream() );

            result.writeDownloadableResult( zos, request, true );
         }
         else
         {
            throw new NotFoundServletException();
         }
      }
      catch ( IOException | InvalidUsageException e )
      {
         throw new UnableToWriteServletResponseException( "Unable to download report averageJobTrackingStatisticsReportResult", e );
      }
   }


   /**
    * Serves both list container and hosted list statistics from the single subscriber statistics
    * result in the session. The type only picks the file name and the spreadsheet writer. The
    * format is checked first, so a missing format gives not-found without touching the session.
    */
   private void downloadHostedObjectStatisticsReportResult( HttpServletRequest request,
                                                            HttpServletResponse response,
                                                            DownloadType type,
                                                            @Nullable ReportDownloadFormat format )
      throws NotFoundServletException,
             UnableToWriteServletResponseException
   {
      if ( format == null )
      {
         throw new NotFoundServletException();
      }

      final HttpSession session = request.getSession();
      final String fileName = type.getDownloadFileName( LUIMain.getBundle( session ), format );

      try
      {
         // The lookup can throw InternalServerException or InvalidUsageException, which the catch
         // reports as a write failure. A null result answers not-found.
         final SubscriberStatisticsReportResult result = SubscriberStatisticsReportResult.getFromSession( session, true );

         if ( result == null )
         {
            throw new NotFoundServletException();
         }
         else if ( format == ReportDownloadFormat.PDF )
         {
            writePdfToResponse( "/JSP/reports/downloadSubscriberStatisticsReportPDFRenderer.jsp", fileName, request, response, null );
         }
         else if ( format == ReportDownloadFormat.XLS )
         {
            final PreferencesUser user = PreferencesUser.getFromSession( session );

            final SpreadsheetDocumentType documentType = user.getDefaultEntry( PreferencesUser.Key.DISPLAY__SPREADSHEET_DOCUMENT_TYPE, SpreadsheetDocumentType.XLSX );

            // write the Spreadsheet Document
            final SpreadsheetDocumentWriter writer = documentType.getWriter( type );

            writer.registerResult( result );
            writer.writeToResponse( request, response );
         }
         else if ( format == ReportDownloadFormat.CSV )
         {
            response.setHeader( "content-type", "application/x-zip-compressed" );
            response.setHeader( "content-encoding", "binary" );
            response.setHeader( "Content-Disposition", "attachment; filename=" + fileName );

            // actually write the downloadable CSV data
            final ZipOutputStream zos = new ZipOutputStream( response.getOutputStream() );

            result.writeDownloadableResult( zos, request, true );
         }
         else
         {
            throw new NotFoundServletException();
         }
      }
      catch ( IOException | InternalServerException | InvalidUsageException e )
      {
         throw new UnableToWriteServletResponseException( "Unable to download report", e );
      }
   }


   /**
    * Downloads the result of the report currently selected in the explorer. isSummaryReportResult
    * decides whether the summary results or the DETAILS result apply, and a data source ID narrows
    * the output when one is known. Formats other than PDF, CSV, RAW and XLS, including null, write
    * nothing.
    */
   private void downloadModelReportResult( HttpServletRequest request,
                                           HttpServletResponse response,
                                           ReportDownloadFormat downloadFormat )
      throws UnableToWriteServletResponseException
   {
      final HttpSession session = request.getSession();

      try
      {
         if ( downloadFormat == ReportDownloadFormat.PDF )
         {
            // render the JSP output into a PDF
            writePdfToResponse( "/JSP/reports/downloadReportPDFRenderer.jsp",
                                DownloadType.REPORT_RESULT.getDownloadFileName( LUIMain.getBundle( session ), downloadFormat ),
                                request,
                                response,
                                null );
         }
         else if ( downloadFormat == ReportDownloadFormat.CSV || downloadFormat == ReportDownloadFormat.RAW )
         {
            response.setHeader( "content-type", "application/x-zip-compressed" );
            response.setHeader( "content-encoding", "binary" );
            response.setHeader( "Content-Disposition", "attachment; filename=" +
                                                       DownloadType.REPORT_RESULT.getDownloadFileName( LUIMain.getBundle( session ), downloadFormat ) );

            final ZipOutputStream zos = new ZipOutputStream( response.getOutputStream() );

            final ReportDataSourceTreeNodeContent dataSourceTreeNodeContent;
            // The selected tree node is a possible source of the data source ID; only a
            // data-source node carries one.
            final TreeViewNodeContent content = ExplorerTreeUtil.getTreeViewFromSession( session ).getmSelectedNode().getmNodeContent();

            if ( content instanceof ReportDataSourceTreeNodeContent )
            {
               dataSourceTreeNodeContent = (ReportDataSourceTreeNodeContent) content;
            }
            else
            {
               dataSourceTreeNodeContent = null;
            }
            final boolean isSummaryReport = isSummaryReportResult( session );

            // The selected node's ID wins. Without one, a details report falls back to the ID in
            // its display settings, while a summary report keeps null, which selects the
            // unfiltered summary branch below.
            String dataSourceId = null;
            if ( dataSourceTreeNodeContent != null )
            {
               dataSourceId = dataSourceTreeNodeContent.getDataSourceID();
            }
            else if ( !isSummaryReport )
            {
               final DetailsReportResult result = (DetailsReportResult) ReportResult.getResultForCurrentArea( session, ReportType.DETAILS );

               assert result != null;

               dataSourceId = result.getmDetailsResultDisplaySettings().getDataSourceId();
            }

            // RAW writes raw events from the session report's event data sources. It uses the
            // DISTRIBUTION result for a summary report and DETAILS otherwise, and dataSourceId may
            // be null here.
            if ( downloadFormat == ReportDownloadFormat.RAW )
            {
               final Report report = (Report) session.getAttribute( Report.SESSION_KEY_REPORT );
               final ReportResult result = ReportResult.getResultForCurrentArea( session, isSummaryReport ? ReportType.DISTRIBUTION : ReportType.DETAILS );

               assert result != null;

               result.writeRawEventsDownloadableResult( zos, request, report.getEventDataSources(), dataSourceId );
            }
            else if ( isSummaryReport && dataSourceId != null )
            {
               // For a summary with a data source, SUM and then DISTRIBUTION, both limited to that
               // data source, go into the same archive in that order.
               final SumReportResult sumResult = (SumReportResult) ReportResult.getResultForCurrentArea( session, ReportType.SUM );
               assert sumResult != null;

               sumResult.writeDownloadableResult( zos, request, false, dataSourceId );
               final DistributionReportResult distributionResult = (DistributionReportResult) ReportResult.getResultForCurrentArea( session, ReportType.DISTRIBUTION );
               assert distributionResult != null;

               distributionResult.writeDownloadableResult( zos, request, true, dataSourceId );
            }
            else if ( isSummaryReport )
            {
               // For a summary without a data source, the same two results are written
               // unrestricted.
               final ReportResult sumResult = ReportResult.getResultForCurrentArea( session, ReportType.SUM );
               assert sumResult != null;

               sumResult.writeDownloadableResult( zos, request, false );
               final ReportResult distributionResult = ReportResult.getResultForCurrentArea( session, ReportType.DISTRIBUTION );
               assert distributionResult != null;

               distributionResult.writeDownloadableResult( zos, request, true );
            }
            else
            {
               final ReportResult result = ReportResult.getResultForCurrentArea( session, ReportType.DETAILS );
               assert result != null;

               result.writeDownloadableResult( zos, request, true );
            }
         }
         else if ( downloadFormat == ReportDownloadFormat.XLS )
         {
            // The spreadsheet gets the same results as the CSV: SUM and DISTRIBUTION for a
            // summary, otherwise DETAILS. They are registered and given the data source before
            // writeToResponse runs.
            final PreferencesUser user = PreferencesUser.getFromSession( session );

            final SpreadsheetDocumentType documentType = user.getDefaultEntry( PreferencesUser.Key.DISPLAY__SPREADSHEET_DOCUMENT_TYPE, SpreadsheetDocumentType.XLSX );
            final SpreadsheetDocumentWriter writer = documentType.getWriter( DownloadType.REPORT_RESULT );
            final boolean isSummaryReportResult = isSummaryReportResult( session );

            if ( isSummaryReportResult )
            {
               writer.registerResult( (SumReportResult) ReportResult.getResultForCurrentArea( session, ReportType.SUM ) );
               writer.registerResult( (DistributionReportResult) ReportResult.getResultForCurrentArea( session, ReportType.DISTRIBUTION ) );
            }
            else
            {
               writer.registerResult( (DetailsReportResult) ReportResult.getResultForCurrentArea( session, ReportType.DETAILS ) );
            }

            // Repeats the data source resolution of the CSV branch. A summary without a
            // data-source node leaves the writer's data source unset.
            final ReportDataSourceTreeNodeContent treeNodeContent;
            final TreeViewNodeContent content = ExplorerTreeUtil.getTreeViewFromSession( session ).getmSelectedNode().getmNodeContent();

            if ( content instanceof ReportDataSourceTreeNodeContent )
            {
               treeNodeContent = (ReportDataSourceTreeNodeContent) content;
            }
            else
            {
               treeNodeContent = null;
            }

            if ( treeNodeContent != null )
            {
               writer.setDataSourceId( treeNodeContent.getDataSourceID() );
            }
            else if ( !isSummaryReportResult )
            {
               final DetailsReportResult result = (DetailsReportResult) ReportResult.getResultForCurrentArea( session, ReportType.DETAILS );

               assert result != null;

               writer.setDataSourceId( result.getmDetailsResultDisplaySettings().getDataSourceId() );
            }

            // write the Spreadsheet Document
            writer.writeToResponse( request, response );
         }
      }
      catch ( ListservConnection.NoListservDefinedException | IOException | InvalidUsageException | InternalServerException | ZXObjectStoreException e )
      {
         throw new UnableToWriteServletResponseException( "Unable to download report result", e );
      }
   }


   /**
    * Renders the single-field demographics JSP into a PDF. The file name is built from the
    * SUBSCRIBER_DEMOGRAPHICS_REPORT key and the PDF format.
    */
   private void downloadSingleFieldDemographicsReport( HttpServletRequest request,
                                                       HttpServletResponse response )
      throws UnableToWriteServletResponseException
   {
      final HttpSession session = request.getSession();

      // render the JSP output into a PDF
      writePdfToResponse( "/JSP/hosted/downloadSingleFieldSubscriberDemographicsPDFRenderer.jsp",
                          DownloadType.SUBSCRIBER_DEMOGRAPHICS_REPORT.getDownloadFileName( LUIMain.getBundle( session ), ReportDownloadFormat.PDF ),
                          request,
                          response,
                          null );
   }


   /**
    * Produces a PDF only, rendered from the social media publishing JSP, with no session check
    * beforehand.
    */
   private void downloadSocialMediaPublishingReportResult( HttpServletRequest request,
                                                           HttpServletResponse response )
      throws UnableToWriteServletResponseException
   {
      final HttpSession session = request.getSession();

      // render the JSP output into a PDF
      writePdfToResponse( "/JSP/explorer/jobs/downloadSocialMediaPublishingReportPDFRenderer.jsp",
                          DownloadType.SOCIAL_MEDIA_PUBLISHING_REPORT.getDownloadFileName( LUIMain.getBundle( session ), ReportDownloadFormat.PDF ),
                          request,
                          response,
                          null );
   }


   /**
    * Checks that a sharing result exists in the session before rendering, so a missing result
    * gives not-found instead of a PDF.
    */
   private void downloadSocialMediaSharingReportResult( HttpServletRequest request,
                                                        HttpServletResponse response )
      throws NotFoundServletException, UnableToWriteServletResponseException
   {
      final HttpSession session = request.getSession();

      if ( ( (SocialMediaSharingReportResult) session.getAttribute( SocialMediaSharingReportResult.SESSION_KEY ) ) == null )
      {
         throw new NotFoundServletException();
      }

      // render the JSP output into a PDF
      writePdfToResponse( "/JSP/explorer/jobs/downloadSocialMediaSharingReportPDFRenderer.jsp",
                          DownloadType.SOCIAL_MEDIA_SHARING_REPORT.getDownloadFileName( LUIMain.getBundle( session ), ReportDownloadFormat.PDF ),
                          request,
                          response,
                          null );
   }


   /**
    * Produces a PDF only; no session object is checked before the JSP runs.
    */
   private void downloadTrackingEventsOverview( HttpServletRequest request,
                                                HttpServletResponse response )
      throws UnableToWriteServletResponseException
   {
      final HttpSession session = request.getSession();

      // render the JSP output into a PDF
      writePdfToResponse( "/JSP/explorer/jobs/downloadTrackingEventsOverviewReportPDFRenderer.jsp",
                          DownloadType.TRACKING_EVENTS_OVERVIEW.getDownloadFileName( LUIMain.getBundle( session ), ReportDownloadFormat.PDF ),
                          request,
                          response,
                          null );
   }


   /**
    * Produces a PDF only, from the job statistics JSP under the explorer jobs path, with no
    * parameters.
    */
   private void downloadJobStatistics( HttpServletRequest request, HttpServletResponse response )
      throws UnableToWriteServletResponseException
   {
      final HttpSession session = request.getSession();

      // render the JSP output into a PDF
      writePdfToResponse( "/JSP/explorer/jobs/downloadJobStatisticsReportPDFRenderer.jsp",
                          DownloadType.JOB_STATISTICS.getDownloadFileName( LUIMain.getBundle( session ), ReportDownloadFormat.PDF ),
                          request,
                          response,
                          null );
   }


   /**
    * Zips all members of the list container in the session, using the container's common charset.
    * Null as the last argument passes no selection state.
    */
   private void downloadListContainerMembers( HttpServletRequest request,
                                              HttpServletResponse response )
      throws NotFoundServletException,
             UnableToWriteServletResponseException
   {
      final HttpSession session = request.getSession();
      final ListContainer container = (ListContainer) session.getAttribute( ListContainer.SESSION_KEY );

      if ( container == null )
      {
         throw new NotFoundServletException();
      }

      response.setHeader( "content-type", "application/x-zip-compressed" );
      response.setHeader( "content-encoding", "binary" );
      response.setHeader( "Content-Disposition", "attachment; filename=" + request.getPathInfo().substring( 1 ) );

      try
      {
         //hosted list/container is not null at this point
         new ListContainerMembersLeafThroughList( container ).writeDownloadableResult
            (
               new ZipOutputStream( response.getOutputStream() ),
               request,
               container.getCommonCharset(),
               null
            );
      }
      catch ( IOException | InternalServerException | ZXObjectStoreException e )
      {
         throw new UnableToWriteServletResponseException( "Unable to download list container members", e );
      }
   }


   private void downloadEmailAddressDataReport( HttpServletRequest request,
                                                HttpServletResponse response )
      throws NotFoundServletException,
             UnableToWriteServletResponseException
   {
      final EmailAddressReport result = (EmailAddressReport) request.getSession().getAttribute( EmailAddressReportAction.REPORT_RESULT_SESSION_KEY );

      if ( result == null )
      {
         throw new NotFoundServletException();
      }

      // XML is written straight to the response, not zipped, unlike the list downloads.
      response.setHeader( "content-type", "application/xml" );
      response.setHeader( "content-encoding", "UTF" );

      final String fileName = request.getPathInfo().substring( 1 );

      response.setHeader( "Content-Disposition", "attachment; filename=" + fileName );

      // actually write the downloadable XML data
      try
      {
         result.writeDownloadableResult( response );
      }
      catch ( InternalServerException e )
      {
         throw new UnableToWriteServletResponseException( "Unable to download email address data report", e );
      }
   }


   /**
    * Downloads every subscriber of the hosted list in the session. Recipient lists and the other
    * list type each get their own leaf-through list class. Both take the charset that the list
    * container, also read from the session, reports for this list.
    */
   private void downloadListSubscribers( HttpServletRequest request,
                                         HttpServletResponse response )
      throws NotFoundServletException, UnableToWriteServletResponseException
   {
      final HttpSession session = request.getSession();
      final HostedListBase list = (HostedListBase) session.getAttribute( HostedListBase.SESSION_KEY );

      if ( list == null )
      {
         throw new NotFoundServletException();
      }

      response.setHeader( "content-type", "application/x-zip-compressed" );
      response.setHeader( "content-encoding", "binary" );
      response.setHeader( "Content-Disposition", "attachment; filename=" + request.getPathInfo().substring( 1 ) );


      try
      {
         if ( list instanceof HostedRecipientList )
         {
            new HostedRecipientListSubscribersLeafThroughList( (HostedRecipientList) list ).writeDownloadableResult
               (
                  new ZipOutputStream( response.getOutputStream() ),
                  request,
                  ( (ListContainer) session.getAttribute( ListContainer.SESSION_KEY ) ).getCommonCharset( list ),
                  null
               );
         }
         else
         {
            new HostedListservListSubscribersLeafThroughList( (HostedListservList) list ).writeDownloadableResult
               (
                  new ZipOutputStream( response.getOutputStream() ),
                  request,
                  ( (ListContainer) session.getAttribute( ListContainer.SESSION_KEY ) ).getCommonCharset( list ),
                  null
               );
         }
      }
      catch ( IOException | InternalServerException | ZXObjectStoreException e )
      {
         throw new UnableToWriteServletResponseException( "Unable to download list subscribers", e );
      }
   }


   /**
    * Downloads the subscribers matched by the current filter. They are read from the filter view
    * data stored under the NONE create type's key.
    */
   private void downloadListSubscribersMatchedByFilter( HttpServletRequest request,
                                                        HttpServletResponse response )
      throws NotFoundServletException,
             UnableToWriteServletResponseException
   {
      final SubscribersFilterViewData filterViewData = (SubscribersFilterViewData) request.getSession().getAttribute( SubscribersFilterCreateType.NONE.getFilterViewDataSessionKey() );
      final ListSubscribersLeafThroughList list = (ListSubscribersLeafThroughList) filterViewData.getmLeafList();

      if ( list == null )
      {
         throw new NotFoundServletException();
      }

      response.setHeader( "content-type", "application/x-zip-compressed" );
      response.setHeader( "content-encoding", "binary" );
      response.setHeader( "Content-Disposition", "attachment; filename=" + request.getPathInfo().substring( 1 ) );

      // The leaf list's hosted object is cast to a hosted list, and that list's own container
      // supplies the charset.
      final HostedListBase hostedObject = (HostedListBase) list.getmHostedObject();

      try
      {
         list.writeDownloadableResult( new ZipOutputStream( response.getOutputStream() ),
                                       request,
                                       hostedObject.getListContainer().getCommonCharset( hostedObject ),
                                       null );
      }
      catch ( IOException | InternalServerException | ZXObjectStoreException e )
      {
         throw new UnableToWriteServletResponseException( "Unable to download list subscribers", e );
      }
   }


   /**
    * Same as the filtered download, but passes the subscriber selection state from the session
    * instead of null.
    */
   private void downloadListSubscribersSelection( HttpServletRequest request,
                                                  HttpServletResponse response )
      throws NotFoundServletException,
             UnableToWriteServletResponseException
   {
      final HttpSession session = request.getSession();
      final SubscribersFilterViewData filterViewData = (SubscribersFilterViewData) session.getAttribute( SubscribersFilterCreateType.NONE.getFilterViewDataSessionKey() );
      final ListSubscribersLeafThroughList list = (ListSubscribersLeafThroughList) filterViewData.getmLeafList();

      if ( list == null )
      {
         throw new NotFoundServletException();
      }

      response.setHeader( "content-type", "application/x-zip-compressed" );
      response.setHeader( "content-encoding", "binary" );
      response.setHeader( "Content-Disposition", "attachment; filename=" + request.getPathInfo().substring( 1 ) );

      final HostedListBase hostedObject = (HostedListBase) list.getmHostedObject();

      try
      {
         list.writeDownloadableResult( new ZipOutputStream( response.getOutputStream() ),
                                       request,
                                       hostedObject.getListContainer().getCommonCharset( hostedObject ),
                                       SubscribersOrMembersListSelectionState.get( session ) );
      }
      catch ( IOException | InternalServerException | ZXObjectStoreException e )
      {
         throw new UnableToWriteServletResponseException( "Unable to download list subscribers", e );
      }
   }


   /**
    * Like the filtered subscriber download, but the leaf list belongs to a list container, whose
    * common charset is used directly.
    */
   private void downloadListContainerMembersMatchedByFilter( HttpServletRequest request,
                                                             HttpServletResponse response )
      throws NotFoundServletException,
             UnableToWriteServletResponseException
   {
      final SubscribersFilterViewData filterViewData = (SubscribersFilterViewData) request.getSession().getAttribute( SubscribersFilterCreateType.NONE.getFilterViewDataSessionKey() );
      final ListContainerMembersLeafThroughList list = (ListContainerMembersLeafThroughList) filterViewData.getmLeafList();

      if ( list == null )
      {
         throw new NotFoundServletException();
      }

      response.setHeader( "content-type", "application/x-zip-compressed" );
      response.setHeader( "content-encoding", "binary" );
      response.setHeader( "Content-Disposition", "attachment; filename=" + request.getPathInfo().substring( 1 ) );

      try
      {
         final ListContainer listContainer = (ListContainer) list.getmHostedObject();

         list.writeDownloadableResult( new ZipOutputStream( response.getOutputStream() ),
                                       request,
                                       listContainer.getCommonCharset(),
                                       null );
      }
      catch ( IOException | InternalServerException | ZXObjectStoreException e )
      {
         throw new UnableToWriteServletResponseException( "Unable to download list container members subset", e );
      }
   }


   /**
    * Container-member variant that passes the session's selection state instead of null.
    */
   private void downloadListContainerMembersSelection( HttpServletRequest request, HttpServletResponse response )
      throws NotFoundServletException, UnableToWriteServletResponseException
   {
      final HttpSession session = request.getSession();
      final SubscribersFilterViewData filterViewData = (SubscribersFilterViewData) session.getAttribute( SubscribersFilterCreateType.NONE.getFilterViewDataSessionKey() );
      final ListContainerMembersLeafThroughList list = (ListContainerMembersLeafThroughList) filterViewData.getmLeafList();

      if ( list == null )
      {
         throw new NotFoundServletException();
      }

      response.setHeader( "content-type", "application/x-zip-compressed" );
      response.setHeader( "content-encoding", "binary" );
      response.setHeader( "Content-Disposition", "attachment; filename=" + request.getPathInfo().substring( 1 ) );

      try
      {
         final ListContainer listContainer = (ListContainer) list.getmHostedObject();

         list.writeDownloadableResult( new ZipOutputStream( response.getOutputStream() ),
                                       request,
                                       listContainer.getCommonCharset(),
                                       SubscribersOrMembersListSelectionState.get( session ) );
      }
      catch ( IOException | InternalServerException | ZXObjectStoreException e )
      {
         throw new UnableToWriteServletResponseException( "Unable to download list container members subset", e );
      }
   }


   /**
    * Delivered job recipients live in the filter view data stored under the job-activity create
    * type's key. The selection state from the session is passed along.
    */
   private void downloadDeliveredJobRecipientsSelection( HttpServletRequest request,
                                                         HttpServletResponse response )
      throws NotFoundServletException,
             UnableToWriteServletResponseException
   {
      final HttpSession session = request.getSession();
      final SubscribersFilterViewData filterViewData = (SubscribersFilterViewData) session.getAttribute(
         SubscribersFilterCreateType.VIEW_SUBSCRIBERS_WITH_JOB_ACTIVITY.getFilterViewDataSessionKey() );
      final SubscribersLeafThroughList list = filterViewData.getmLeafList();

      if ( list == null )
      {
         throw new NotFoundServletException();
      }

      response.setHeader( "content-type", "application/x-zip-compressed" );
      response.setHeader( "content-encoding", "binary" );
      response.setHeader( "Content-Disposition", "attachment; filename=" + request.getPathInfo().substring( 1 ) );

      try
      {
         final ListContainer listContainer = list.getmHostedObject().getListContainer();

         list.writeDownloadableResult( new ZipOutputStream( response.getOutputStream() ),
                                       request,
                                       listContainer.getCommonCharset(),
                                       SubscribersOrMembersListSelectionState.get( session ) );
      }
      catch ( IOException | InternalServerException | ZXObjectStoreException e )
      {
         throw new UnableToWriteServletResponseException( "Unable to download list container members subset", e );
      }
   }


   /**
    * Same source as the selection variant, but passes null instead of a selection state.
    */
   private void downloadDeliveredJobRecipients( HttpServletRequest request,
                                                HttpServletResponse response )
      throws NotFoundServletException,
             UnableToWriteServletResponseException
   {
      final SubscribersFilterViewData filterViewData = (SubscribersFilterViewData) request.getSession().getAttribute( SubscribersFilterCreateType.VIEW_SUBSCRIBERS_WITH_JOB_ACTIVITY.getFilterViewDataSessionKey() );
      final SubscribersLeafThroughList list = filterViewData.getmLeafList();

      if ( list == null )
      {
         throw new NotFoundServletException();
      }

      response.setHeader( "content-type", "application/x-zip-compressed" );
      response.setHeader( "content-encoding", "binary" );
      response.setHeader( "Content-Disposition", "attachment; filename=" + request.getPathInfo().substring( 1 ) );

      try
      {
         final ListContainer listContainer = list.getmHostedObject().getListContainer();

         list.writeDownloadableResult( new ZipOutputStream( response.getOutputStream() ),
                                       request,
                                       listContainer.getCommonCharset(),
                                       null );
      }
      catch ( IOException | InternalServerException | ZXObjectStoreException e )
      {
         throw new UnableToWriteServletResponseException( "Unable to download list container members subset", e );
      }
   }


   /**
    * Downloads the bounced addresses of one job as a text entry in a ZIP. It validates the
    * parameters, checks job visibility and rejects re-imported jobs. It may forward to an error
    * page when the bounce handler is not in normal run mode. The bounce processor then streams
    * addresses filtered by the chosen reasons, and server-side failures turn into an error page or
    * a redirect instead of an exception.
    */
   private void downloadBouncedList( HttpServletRequest request,
                                     HttpServletResponse response )
      throws BadRequestServletException,
             UnableToWriteServletResponseException,
             InvalidUsageException
   {
      final String jobSeqNoOrId = request.getParameter( BOUNCED_LIST_JOB_ID_PARAM );
      final String reasonsOfInterest = request.getParameter( BOUNCED_LIST_REASONS );
      final String details = request.getParameter( BOUNCED_LIST_DETAILS );

      // reasons must have exactly one character per BounceReason constant. With three constants,
      // "101" passes while "10" is rejected.
      if ( ( jobSeqNoOrId == null ) || ( reasonsOfInterest == null ) || ( details == null ) || ( reasonsOfInterest.length() != BounceInfo.BounceReason.values().length ) )
      {
         throw new BadRequestServletException( "invalid or missing request parameters" );
      }

      final HttpSession session = request.getSession();
      final User user = (User) LUIMain.getFromSessionSafely( session, User.SESSION_KEY );
      final MailJob mailJob;
      // NOTE: Even if the jobSeqNoOrId is a jobID, only the seqNo will be used to do the lookup.
      final String jobSeqNo = ( !jobSeqNoOrId.contains( "-" ) ? jobSeqNoOrId : jobSeqNoOrId.substring( jobSeqNoOrId.lastIndexOf( '-' ) + 1 ) );

      // The lookup value is computed as follows: J-42 and 42 both give 42, and A-B-7 gives 7
      // because the last hyphen counts. Visibility is checked before the job is loaded, so a job
      // the user may not see is never fetched.
      if ( user.isJobVisible( jobSeqNo ) == false )
      {
         throw new BadRequestServletException( "user has no rights for job with id " + jobSeqNo );
      }

      // Load MailJob object
      try
      {
         // A missing job or a re-imported job is reported as a write failure, not as not-found.
         mailJob = LUIMain.getJobCache().getJob( jobSeqNo );

         if ( mailJob == null )
         {
            throw new UnableToWriteServletResponseException( "Trying to download bounces. Could not find job " + jobSeqNo );
         }
         else if ( mailJob.ismReImportedJob() )
         {
            throw new UnableToWriteServletResponseException( "Unable to download bounces from re-imported job " + jobSeqNo );
         }
      }
      catch ( InternalServerException e )
      {
         throw new UnableToWriteServletResponseException( "Trying to download bounces. Could not find job " + jobSeqNo, e );
      }

      // When the bounce handler is not in normal mode, the user's run mode is determined again.
      // Errors forward to the connection error page and end the request before any download header
      // is set; without errors the download proceeds.
      if ( User.getBounceHandlerStatus( session ).mRunMode != BounceHandlerRunMode.NORMAL )
      {
         final ActionErrors errors = user.determineRunMode();
         if ( errors != null )
         {
            request.setAttribute( "org.apache.struts.action.ERROR", errors );
            request.setAttribute( "errorConfirmForward", "explorer" );

            final RequestDispatcher rd = request.getRequestDispatcher( "/JSP/listservConnectionError.jsp" );

            try
            {
               rd.forward( request, response );
            }
            catch ( ServletException | IOException e )
            {
               throw new UnableToWriteServletResponseException( "Unable to download bounces", e );
            }
            return;
         }
      }


      response.setHeader( "content-type", "application/x-zip-compressed" );
      response.setHeader( "content-encoding", "binary" );
      response.setHeader( "Content-Disposition", "attachment; filename=" + request.getPathInfo().substring( 1 ) );

      // Characters other than '0' and '1' match no case and leave the reason at the array default,
      // false. With three reasons, "011" includes the second and third.
      final boolean[] reasonsToInclude = new boolean[ BounceInfo.BounceReason.values().length ];

      for ( int i = 0; i < reasonsToInclude.length; i++ )
      {
         switch ( reasonsOfInterest.charAt( i ) )
         {
            case '0':
               reasonsToInclude[ i ] = false;
               break;

            case '1':
               reasonsToInclude[ i ] = true;
               break;
         }
      }

      // Declared outside the try so the finally can close the entry and finish the archive on
      // every path, including when no bounces were found.
      ZipOutputStream zos = null;

      try
      {
         try
         {
            final ResourceBundle bundle = LUIMain.getBundle( session );


            zos = new ZipOutputStream( response.getOutputStream() );
            // The entry name is the localized prefix, then the job value exactly as passed (ID or
            // seqNo), then .txt.
            zos.putNextEntry( new ZipEntry( bundle.getString( "handledJobs/bounces.msg.bouncedDownloadFilename" ) + jobSeqNoOrId + ".txt" ) );

            BounceProcessor.getProcessor( user ).writeBouncedAddressesToConsumer(
               new BounceProcessor.OutputStreamBounceDataConsumer(
                  new LinebreakFilterOutputStream( zos, ServletUtil.determineClientLinebreak( request ) ),
                  "true".equals( details ) ),
               mailJob, reasonsToInclude );
         }
         catch ( ListservConnection.NoListservDefinedException e )
         {
            // A missing server definition dispatches to the error page with the exception's own
            // error, rather than failing the request.
            request.setAttribute( "errorConfirmForward", "explorer" );

            LUIMain.dispatchToErrorPage( request, response, e.getError() );
         }
         catch ( ListservConnection.ListservIOException e )
         {
            LUIMain.sLogger.logAndNotify( ExceptionAwareAction.getLoggingAwareObject( request.getSession() ), "Error loading bounced list from LISTSERV: " + Util.getStackTrace( e ),
                                          (ActivityBacklog) request.getSession().getAttribute( SessionActivityBacklog.SESSION_KEY ) );

            final String errorUrl = '/' + "JSP/errorJSP.jsp?" +
                                    "errorMessageKey=app.err.noBouncedListAccess&" +
                                    "errorConfirmForward=explorer";

            // reset clears the download headers and any buffered output before the redirect. Per
            // the servlet API, it throws IllegalStateException once the response is committed.
            response.reset();
            response.sendRedirect( response.
               encodeRedirectURL( request.getContextPath() + errorUrl ) );
         }
         catch ( BounceProcessor.NoBouncesFoundException e )
         {
            // nothing to do here...
         }
         finally
         {
            if ( zos != null )
            {
               zos.closeEntry();
               zos.finish();
            }
         }
      }
      catch ( IOException | ServletException e )
      {
         throw new UnableToWriteServletResponseException( "Unable to download bounces", e );
      }
   }


   /**
    * Downloads rows rejected by a subscriber upload. The upload form, the PLO container with the
    * failed rows and the user must all be in the session, else the answer is not-found. Row errors
    * are written first, each group under its heading, followed by field errors, all in one text
    * entry.
    */
   private void downloadUploadedSubscribers( HttpServletRequest request,
                                             HttpServletResponse response )
      throws NotFoundServletException,
             BadRequestServletException,
             UnableToWriteServletResponseException
   {
      final HttpSession session = request.getSession();
      final ResourceBundle lmLDL = LUIMain.getBundle( session );
      final SubscriberImportPLOContainer plos = (SubscriberImportPLOContainer) session.getAttribute( SubscriberImportPLOContainer.SESSION_KEY );

      if ( plos == null )
      {
         throw new NotFoundServletException();
      }

      final UploadSubscribersForm form = (UploadSubscribersForm) session.getAttribute( "uploadSubscribersForm" );
      if ( form == null )
      {
         throw new NotFoundServletException();
      }

      final User user = (User) session.getAttribute( User.SESSION_KEY );
      if ( user == null )
      {
         throw new NotFoundServletException();
      }

      try
      {
         final String fileName = lmLDL.getString( "hosted/upload/results.msg.downloadNotProcessedFilename" ) + ".txt";

         response.setHeader( "content-type", "application/x-zip-compressed" );
         response.setHeader( "content-encoding", "binary" );
         response.setHeader( "Content-Disposition", "attachment; filename=" + request.getPathInfo().substring( 1 ) );

         final ZipOutputStream zos = new ZipOutputStream( response.getOutputStream() );

         zos.putNextEntry( new ZipEntry( fileName ) );

         final MultipleRecipientPLOWriter writer = new MultipleRecipientPLOWriter( form, zos, request );

         // The flag is true when the import targets a list. It picks the key suffix used to build
         // the row error headings.
         writer.printRecipientsWithRowError( plos.getmRowErrorPLOs(),
                                             form.getmImportType( false ).mImportTargetType == ImportTargetType.LIST,
                                             lmLDL );

         writer.printRecipientsWithFieldError( plos.getmFieldErrorPLOs(), lmLDL );

         zos.closeEntry();
         zos.finish();
      }
      catch ( IOException | ZXObjectStoreException e )
      {
         throw new UnableToWriteServletResponseException( "Unable to download uploaded subscribers", e );
      }
   }


   /**
    * Produces the same output as the upload download, but for an importer run. The importer comes
    * from the hosted list in the session, or from the list container when no list is there. Its
    * results sit under a session key suffixed with the importer sequence number. A missing
    * importer or container raises InvalidUsageException, which the dispatcher answers with bad
    * request.
    */
   private void downloadImportedSubscribers( HttpServletRequest request,
                                             HttpServletResponse response )
      throws NotFoundServletException,
             BadRequestServletException,
             UnableToWriteServletResponseException,
             InvalidUsageException
   {
      final HttpSession session = request.getSession();
      final ResourceBundle lmLDL = LUIMain.getBundle( session );
      final String importerSeqNo = request.getParameter( IMPORTER_SEQNO_PARAM );
      HostedDataImporter importer = null;

      if ( importerSeqNo == null )
      {
         throw new NotFoundServletException();
      }

      final HostedListBase list = (HostedListBase) session.getAttribute( HostedListBase.SESSION_KEY );
      try
      {
         if ( list != null )
         {
            importer = list.getImporter( importerSeqNo );
         }
         else
         {
            importer = ( (ListContainer) LUIMain.getFromSessionSafely( session, ListContainer.SESSION_KEY ) ).getImporter( importerSeqNo );
         }
      }
      catch ( InternalServerException e )
      {
         throw new UnableToWriteServletResponseException( "Unable to download imported subscribers", e );
      }

      if ( importer == null )
      {
         throw new InvalidUsageException( "Importer " + importerSeqNo + " not found" );
      }

      // Each importer has its own container: seqNo 17 is looked up under SESSION_KEY followed by
      // 17.
      final SubscriberImportPLOContainer plos = (SubscriberImportPLOContainer) session.getAttribute( SubscriberImportPLOContainer.SESSION_KEY + importerSeqNo );

      if ( plos == null )
      {
         throw new InvalidUsageException( "Import PLOs not found in session" );
      }

      try
      {
         final String fileName = lmLDL.getString( "hosted/upload/importerLaunchHistory.download.notProcessed" ) + ".txt";

         response.setHeader( "content-type", "application/x-zip-compressed" );
         response.setHeader( "content-encoding", "binary" );
         response.setHeader( "Content-Disposition", "attachment; filename=" + request.getPathInfo().substring( 1 ) );

         final ZipOutputStream zos = new ZipOutputStream( response.getOutputStream() );

         zos.putNextEntry( new ZipEntry( fileName ) );

         final MultipleRecipientPLOWriter writer = new MultipleRecipientPLOWriter( importer, zos, request );

         // The list-target flag is true exactly when a hosted list was found in the session.
         writer.printRecipientsWithRowError( plos.getmRowErrorPLOs(),
                                             list != null,
                                             lmLDL );

         writer.printRecipientsWithFieldError( plos.getmFieldErrorPLOs(), lmLDL );

         zos.closeEntry();
         zos.finish();
      }
      catch ( IOException | ZXObjectStoreException e )
      {
         throw new UnableToWriteServletResponseException( "Unable to download uploaded subscribers", e );
      }
   }


   /**
    * Writes the plain-text spam check report of the job in the session. Headers are set before the
    * job is read. The text is encoded with the platform default charset, as
    * PrintWriter(OutputStream) does.
    */
   private void downloadSpamReport( HttpServletRequest request,
                                    HttpServletResponse response )
      throws BadRequestServletException,
             UnableToWriteServletResponseException
   {
      response.setHeader( "content-type", "text/plain" );
      response.setHeader( "Content-Disposition", "attachment; filename=spamReport.txt" );

      try
      {
         final PrintWriter pw = new PrintWriter( response.getOutputStream() );

         try
         {
            // A failed session lookup raises InvalidUsageException, which is answered as bad
            // request.
            final MailJob job = (MailJob) LUIMain.getFromSessionSafely( request.getSession(), MailJob.SESSION_KEY );
            final MultiSpamFilterCheckResults filterCheckResults = job.getmTestSendInfo().getmSpamCheckResults();

            // With several spam filter tabs, the selected filter's index picks the tab label; with
            // one tab, index 0 is used directly.
            if ( filterCheckResults.getTabCount() > 1 )
            {
               pw.print( filterCheckResults.getResultsForTab(
                  filterCheckResults.getTabLabel(
                     filterCheckResults.
                        getmIndexOfSelectedSpamFilter() ) ).mPlainTextReport );
            }
            else
            {
               pw.print( filterCheckResults.getResultsForTab( filterCheckResults.getTabLabel( 0 ) ).mPlainTextReport );
            }
         }
         catch ( InvalidUsageException e )
         {
            throw new BadRequestServletException( "invalid usage" );
         }

         pw.flush();
      }
      catch ( IOException e )
      {
         throw new UnableToWriteServletResponseException( "Unable to download spam report", e );
      }
   }


   /**
    * Downloads a content template as a ZIP named after the template. The "no" parameter is parsed
    * into a template type and sequence number. The type picks the cache, the cache maps the
    * sequence number to a scope, and the scope plus number fetch the template. An unknown scope or
    * missing entry redirects to the error page instead of failing.
    */
   private void downloadTemplate( HttpServletRequest request,
                                  HttpServletResponse response )
      throws BadRequestServletException,
             UnableToWriteServletResponseException
   {
      final String no = request.getParameter( "no" );

      if ( no == null )
      {
         throw new BadRequestServletException( "invalid usage" );
      }

      final TemplateCacheUtil.ZTypeAndSeqNo typeAndSeqNo = new TemplateCacheUtil.ZTypeAndSeqNo( no );
      // The template type supplies the cache that holds templates of that type.
      final CacheBase templateCache = typeAndSeqNo.mType.getMatchingCache();

      try
      {
         final UserContentTemplate template;
         final CacheScope templateCacheScope = templateCache.getScopeForSeqNo( typeAndSeqNo.mSeqNo );
         if ( templateCacheScope != null )
         {
            template = (UserContentTemplate) templateCache.getEntry( templateCacheScope, typeAndSeqNo.mSeqNo );
         }
         else
         {
            template = null;
         }

         if ( template == null )
         {
            // The three parameter names fill the {0}, {1} and {2} slots. This gives
            // errorMessageKey=templates/editUserTemplate.err.contentTemplateNotFound,
            // errorHeaderFooterKeyPrefix=app.err and errorConfirmForward=templatesAdmin.
            response.sendRedirect( response.encodeRedirectURL( request.getContextPath() +
                                                               Util.format( "/JSP/errorJSP.jsp?{0}=templates/editUserTemplate.err.contentTemplateNotFound&{1}=app.err&{2}=templatesAdmin",
                                                                            new Object[]{ "errorMessageKey",
                                                                                          "errorHeaderFooterKeyPrefix",
                                                                                          "errorConfirmForward" } ) ) );
         }
         else
         {
            response.setHeader( "content-type", "application/x-zip-compressed" );
            response.setHeader( "content-encoding", "binary" );
            response.setHeader( "Content-Disposition", "attachment; filename=" + TemplateCacheUtil.encodeNameAsFilename( template.getmName() ) + ".zip" );

            // Closing the ZIP in try-with-resources finishes the archive and, as
            // ZipOutputStream.close does, also closes the servlet output stream.
            try ( final ZipOutputStream zos = new ZipOutputStream( response.getOutputStream() ) )
            {
               template.writeToDownload( zos, templateCacheScope );
            }
         }
      }
      catch ( IOException | InternalServerException e )
      {
         throw new UnableToWriteServletResponseException( "Unable to download template", e );
      }
   }


   /**
    * Renders the summary of a handled job in the session as a PDF. The form is created for the
    * job, placed on the request for the renderer JSP, and closed by try-with-resources once the
    * PDF has been written.
    */
   private void downloadHandledJobSummary( HttpServletRequest request,
                                           HttpServletResponse response )
      throws NotFoundServletException,
             UnableToWriteServletResponseException
   {
      final HttpSession session = request.getSession();
      final MailJob job = (MailJob) session.getAttribute( MailJob.SESSION_KEY );
      final User user = (User) session.getAttribute( User.SESSION_KEY );

      // Each of the four failed conditions (no user, no job, a job outside the handled list, or a
      // job the user may not see) gives the same not-found answer.
      if ( ( user == null ) || ( job == null ) || ( job.getmState().mMatchingJobList != JobListType.HANDLED ) || !user.isJobVisible( job.getmID() ) )
      {
         throw new NotFoundServletException();
      }
      final String fileName = request.getPathInfo().substring( 1 );

      try (
            final JobSummaryBaseForm form = JobSummaryBaseForm.create( job, user, session );
      )
      {

         // The form is added to the request so the JSP can read it. Because writePdfToResponse
         // runs inside the try, the form stays open until rendering ends.
         form.addToRequest( request );
         writePdfToResponse( "/JSP/explorer/jobs/downloadJobSummaryPDFRenderer.jsp", fileName, request, response, null );
      }
      catch ( InternalServerException | InvalidUsageException e )
      {
         throw new UnableToWriteServletResponseException( "Unable to create download file " + fileName, e );
      }
   }


   /**
    * Downloads the subscriber demographics result as a PDF, a spreadsheet or zipped CSV. Any
    * non-null format other than PDF and XLS, such as RAW, takes the CSV branch, whose writer also
    * receives the session user.
    */
   private void downloadSubscriberDemographicsReportResult( HttpServletRequest request,
                                                            HttpServletResponse response,
                                                            ReportDownloadFormat downloadFormat )
      throws NotFoundServletException,
             UnableToWriteServletResponseException
   {
      final HttpSession session = request.getSession();
      final SubscriberDemographicsReportResult result = (SubscriberDemographicsReportResult) session.
         getAttribute( SubscriberDemographicsReportResult.SESSION_KEY );

      if ( result == null )
      {
         throw new NotFoundServletException();
      }
      else if ( downloadFormat == null )
      {
         throw new NotFoundServletException();
      }

      final String fileName = DownloadType.SUBSCRIBER_DEMOGRAPHICS_REPORT.getDownloadFileName( LUIMain.getBundle( session ), downloadFormat );

      try
      {
         if ( downloadFormat == ReportDownloadFormat.PDF )
         {
            writePdfToResponse( "/JSP/hosted/downloadSubscriberDemographicsReportPDFRenderer.jsp",
                                DownloadType.SUBSCRIBER_DEMOGRAPHICS_REPORT.getDownloadFileName( LUIMain.getBundle( session ), ReportDownloadFormat.PDF ),
                                request,
                                response,
                                null );
         }
         else if ( downloadFormat == ReportDownloadFormat.XLS )
         {
            final PreferencesUser user = PreferencesUser.getFromSession( session );

            final SpreadsheetDocumentType documentType = user.getDefaultEntry( PreferencesUser.Key.DISPLAY__SPREADSHEET_DOCUMENT_TYPE, SpreadsheetDocumentType.XLSX );

            // write the Spreadsheet Document
            final SpreadsheetDocumentWriter writer = documentType.getWriter( DownloadType.SUBSCRIBER_DEMOGRAPHICS_REPORT );

            writer.registerResult( result );
            writer.writeToResponse( request, response );
         }
         else
         {
            response.setHeader( "content-type", "application/x-zip-compressed" );
            response.setHeader( "content-encoding", "binary" );
            response.setHeader( "Content-Disposition", "attachment; filename=" + fileName );

            // actually write the downloadable CSV data
            final ZipOutputStream zos = new ZipOutputStream( response.getOutputStream() );

            result.writeDownloadableResult( zos, request, (User) request.getSession().getAttribute( User.SESSION_KEY ) );
         }
      }
      catch ( IOException e )
      {
         throw new UnableToWriteServletResponseException( "Unable to download report result", e );
      }
   }


   /**
    * Applies the same three-way split to the tracking event comparison result; non-PDF, non-XLS
    * formats get the zipped CSV.
    */
   private void downloadEventComparisonReportResult( HttpServletRequest request,
                                                     HttpServletResponse response,
                                                     ReportDownloadFormat downloadFormat )
      throws NotFoundServletException,
             UnableToWriteServletResponseException
   {
      final HttpSession session = request.getSession();
      final TrackingEventComparisonReportResult result = (TrackingEventComparisonReportResult) session.
         getAttribute( TrackingEventComparisonReportResult.SESSION_KEY );

      if ( result == null )
      {
         throw new NotFoundServletException();
      }
      else if ( downloadFormat == null )
      {
         throw new NotFoundServletException();
      }

      final String fileName = DownloadType.EVENT_COMPARISON_REPORT.getDownloadFileName( LUIMain.getBundle( session ), downloadFormat );

      try
      {
         if ( downloadFormat == ReportDownloadFormat.PDF )
         {
            writePdfToResponse( "/JSP/explorer/jobs/downloadTrackingEventComparisonStatisticsReportPDFRenderer.jsp",
                                DownloadType.EVENT_COMPARISON_REPORT.getDownloadFileName( LUIMain.getBundle( session ), ReportDownloadFormat.PDF ),
                                request,
                                response,
                                null );
         }
         else if ( downloadFormat == ReportDownloadFormat.XLS )
         {
            final PreferencesUser user = PreferencesUser.getFromSession( session );

            final SpreadsheetDocumentType documentType = user.getDefaultEntry( PreferencesUser.Key.DISPLAY__SPREADSHEET_DOCUMENT_TYPE, SpreadsheetDocumentType.XLSX );

            // write the Spreadsheet Document
            final SpreadsheetDocumentWriter writer = documentType.getWriter( DownloadType.EVENT_COMPARISON_REPORT );

            writer.registerResult( result );
            writer.writeToResponse( request, response );
         }
         else
         {
            response.setHeader( "content-type", "application/x-zip-compressed" );
            response.setHeader( "content-encoding", "binary" );
            response.setHeader( "Content-Disposition", "attachment; filename=" + fileName );

            // actually write the downloadable CSV data
            final ZipOutputStream zos = new ZipOutputStream( response.getOutputStream() );

            result.writeDownloadableResult( zos, request );
         }
      }
      catch ( IOException e )
      {
         throw new UnableToWriteServletResponseException( "Unable to download report result", e );
      }
   }


   /**
    * Runs the JSP at jspPath as an internal request to obtain HTML, then converts that HTML to a
    * PDF on the response. A caller's parameter map is used as passed and gains formName when the
    * request carries one, so the caller's map is modified. If the JSP fails, nothing has been
    * written to the response yet.
    */
   private void writePdfToResponse( final String jspPath,
                                    final String fileName,
                                    final HttpServletRequest request,
                                    final HttpServletResponse response,
                                    final InternalJSPRequest.Parameters parameters )
      throws UnableToWriteServletResponseException
   {
      final String htmlSource;
      final InternalJSPRequest.Parameters finalParameters;

      if ( parameters == null )
      {
         finalParameters = new InternalJSPRequest.Parameters();
      }
      else
      {
         finalParameters = parameters;
      }

      {
         // Only formName is copied from the incoming request into the internal JSP parameters
         // here.
         final String formName = request.getParameter( "formName" );
         if ( formName != null )
         {
            finalParameters.put( "formName", formName );
         }
      }
      try
      {
         htmlSource = NetUtil.getResultFromJSP( jspPath, finalParameters, request, LUIMain.getContext(), SvgUtil.INLINE_SVG_WRITER );
      }
      catch ( InternalServerException e )
      {
         throw new UnableToWriteServletResponseException( "Unable to create download file " + fileName, e );
      }
      writePdfToResponse( htmlSource, response, fileName, jspPath );
   }


   /**
    * Whether a report's download (CSV, spreadsheet, PDF) holds the summary, SUM plus DISTRIBUTION: in the JOB
    * application area (a job's clicks report has no DETAILS result) and for an active-tab preference of 1, which
    * is also the default when unset. Any other value means DETAILS.
    */
   public static boolean isSummaryReportResult( final HttpSession session )
   {
      return ApplicationArea.get( session ) == ApplicationArea.JOB ||
             PreferencesUser.getFromSession( session ).getDefaultEntry( PreferencesUser.Key.REPORT__ACTIVE_TAB,
                                                                                     Integer.valueOf( 1 ) ).intValue() == 1;
   }

   /**
    * Converts HTML to a PDF streamed to the response. Relative references resolve against the
    * server's protocol and host, and SVGs run through Batik in secure script mode. On any failure,
    * including Errors, a second builder renders a short error page into the same stream. An
    * exception is thrown only when that also fails.
    */
   public static void writePdfToResponse( final @NotNull String htmlSource,
                                          final @NotNull HttpServletResponse response,
                                          final @Nullable String fileName,
                                          final @Nullable String jspPath )
      throws UnableToWriteServletResponseException
   {
      try
      {
         response.setHeader( "content-type", "application/pdf" );
         response.setHeader( "content-encoding", "binary" );
         if ( fileName != null )
         {
            response.setHeader( "Content-Disposition", "attachment; filename=" + fileName );
         }

         final PdfRendererBuilder builder = new PdfRendererBuilder();

         builder.withProducer( "LISTSERV Maestro 11.0-19" );
         builder.withHtmlContent( htmlSource, LUIMain.getServerProtocolAndHost( null ) );
         builder.toStream( response.getOutputStream() );
         // An SVG may embed its images as data: URIs but makes no requests to other addresses.
         builder.useSVGDrawer( new BatikSVGDrawer( BatikSVGDrawer.SvgScriptMode.SECURE, Set.of( "data" ) ) );
         // setupMixed caps main memory at 4 * 1024 * 1024 = 4,194,304 bytes and total storage,
         // memory plus scratch file, at 16 MB. Exceeding that limit raises the scratch-file
         // message the fallback below checks for.
         builder.usePDDocument( new PDDocument( MemoryUsageSetting.setupMixed( 4 * 1024 * 1024, 16 * 1024 * 1024 ) ) );

         builder.run();
      }
      catch ( IOException | RuntimeException | Error e )
      {
         try
         {
            final PdfRendererBuilder builder = new PdfRendererBuilder();

            // The fallback message is chosen in order: the exact scratch-file memory message, then
            // any Batik class in the stack trace, else a generic error. This builder gets an empty
            // base URI and no SVG drawer or memory setting. Headers set before the failure remain,
            // so the client still receives a PDF.
            if ( "Maximum allowed scratch file memory exceeded.".equals( e.getMessage() ) )
            {
               builder.withHtmlContent(
                  "<html><body>"
                  + "<h1>PDF File Size Exceeded</h1>"
                  + "<p>Generating the PDF file required more than the maximum limit of 16MB storage space. "
                  + "Please reduce the amount of content and try again.</p>"
                  + "</body></html>",
                  "" );
            }
            else if ( Util.getStackTrace( e ).contains( "org.apache.batik." ) )
            {
               builder.withHtmlContent(
                  "<html><body>"
                  + "<h1>Internal SVG Rendering Error</h1>"
                  + "<p>At least one of the <code>&lt;svg&gt;</code> tags in the PDF's underlying HTML code "
                  + "caused an unexpected SVG rendering error. Please review all SVGs for compatibility with "
                  + "the Open HTML to PDF engine and the Batik SVG Drawer plugin.</p>"
                  + "</body></html>",
                  "" );
            }
            else
            {
               builder.withHtmlContent(
                  "<html><body>"
                  + "<h1>Internal Server Error</h1>"
                  + "<p>The requested PDF file could not be produced because of an internal server error.<br/>For help, please contact the site administrator.</p>"
                  + "</body></html>",
                  "" );
            }
            builder.toStream( response.getOutputStream() );

            builder.run();
         }
         catch ( IOException | RuntimeException | Error e1 )
         {
            throw new UnableToWriteServletResponseException( "Unable to create PDF file " + fileName + " (" + jspPath + ")", e1 );
         }
      }
   }


   /**
    * Writes the rows of one or more persistent large objects as delimited text into the current
    * ZIP entry. The header row and quoting rules are fixed at construction from the import's
    * preview and CSV settings. Each print call then writes a heading block, the header row and
    * every stored row. One instance serves all groups of a download, so the first-group flag can
    * suppress the leading blank line.
    */
   private static class MultipleRecipientPLOWriter
   {
      /**
       * This is the border that divides the recipient rows in the download
       */

      private static final String SEPARATOR_LINE = "----------------------------------------------------------------------------------------------------";

      /**
       * This makes it so that when writing the first PLO, there will not be a blank line for readability
       */

      private boolean mIsFirstPLO = true;

      /**
       * Wraps the ZIP stream with the download encoding and a line-break filter for the client. It
       * is flushed after each group and never closed, so the ZIP stream stays open for closeEntry.
       */
      private PrintWriter mWriter;
      /**
       * Header row text built once and repeated above every group.
       */
      private String mHeaderRow;


      /**
       * Constructor for use with HostedDataImporters
       */

      private MultipleRecipientPLOWriter( final HostedDataImporter importer,
                                          final ZipOutputStream zos,
                                          final HttpServletRequest request )
         throws UnsupportedEncodingException
      {
         // Row 0 of the importer's preview holds the headers. CSV settings apply only when the
         // import source was a CSV file; otherwise the defaults in the main constructor are used.
         this( importer.getmPreview().get( 0 ), importer.getmImportSourceType() == ImportSourceType.CSV ? importer.getmCSVFile() : null, zos, request );
      }


      /**
       * Constructor for use with UploadSubscribersForms
       */

      private MultipleRecipientPLOWriter( final UploadSubscribersForm form,
                                          final ZipOutputStream zos,
                                          final HttpServletRequest request )
         throws UnsupportedEncodingException
      {
         // Makes the same choice as the importer constructor, using the upload form's preview and
         // CSV file.
         this( form.getmPreview().get( 0 ), form.getmImportSourceType() == ImportSourceType.CSV ? form.getmCSVFile() : null, zos, request );
      }


      /**
       * Resolves the quote, quoting, separator and encoding, builds the header row and opens the
       * writer. Without a CSV file, the values are a double quote, quoting on, a comma, and the
       * request's encoding parameter. An encoding name the JVM does not know fails here with
       * UnsupportedEncodingException.
       */
      private MultipleRecipientPLOWriter( final VectorBean<String> headers,
                                          final CSVFile csvFile,
                                          final ZipOutputStream zos,
                                          final HttpServletRequest request )
         throws UnsupportedEncodingException
      {
         final char mQuote;
         final boolean mIsQuoted;
         final char mSeparator;
         final String encoding;
         final StringBuilder headerRow = new StringBuilder();

         if ( csvFile != null )
         {
            mQuote = csvFile.getmQuote();
            mIsQuoted = csvFile.ismQuoted();
            mSeparator = csvFile.getmSeparator();
            encoding = csvFile.getmEncoding();
         }
         else
         {
            mQuote = '\"';
            mIsQuoted = true;
            mSeparator = ',';
            encoding = request.getParameter( "encoding" );
         }

         // With headers email and name, separator ';' and quoting off, the row is email;name. With
         // quoting on and the quote '"', it is "email";"name".
         for ( int i = 0; i < headers.size(); i++ )
         {
            if ( i > 0 )
            {
               headerRow.append( mSeparator );
            }

            if ( mIsQuoted )
            {
               headerRow.append( mQuote ).append( Util.escapeCSVQuote( headers.get( i ), mQuote ) ).append( mQuote );
            }
            else
            {
               headerRow.append( headers.get( i ) );
            }
         }

         mWriter = new PrintWriter( new OutputStreamWriter( new LinebreakFilterOutputStream( zos, ServletUtil.determineClientLinebreak( request ) ), encoding ) );
         mHeaderRow = headerRow.toString();
      }


      /**
       * Prints one group: an optional heading framed by separator lines, the header row, then
       * every stored row. Rows are read as ParsedRecipientRow records from the object's data
       * stream until it ends. A null object is answered with bad request.
       */
      public void printRecipients( final PersistentLargeObject recipients,
                                   final String rowErrorTypeHeading )
         throws IOException, BadRequestServletException, ZXObjectStoreException
      {
         String row;

         if ( recipients == null )
         {
            throw new BadRequestServletException( "recips were null" );
         }

         // A null heading skips the framed block, but the group still counts as the first one,
         // since the flag is cleared either way.
         if ( rowErrorTypeHeading != null )
         {
            if ( !mIsFirstPLO )
            {
               // this empty line will not appear when only one subscriber set is being downloaded..
               mWriter.println();
            }
            mWriter.println( SEPARATOR_LINE );
            mWriter.println( rowErrorTypeHeading );
            mWriter.println( SEPARATOR_LINE );
         }

         mIsFirstPLO = false;

         // hold a transient reference while the data is being read
         recipients.lockTransientRef();
         mWriter.println( mHeaderRow );

         final DataInputStream input = new DataInputStream( recipients.getInputStream() );
         try
         {
            // The loop has no exit of its own; the EOFException from reading past the last row
            // ends it.
            while ( true )
            {
               row = new ParsedRecipientRow( input ).mRow;
               mWriter.println( row );
            }
         }
         catch ( EOFException ignore )
         {
            // end of the recipient data
         }
         mWriter.flush();
         input.close();

         // interpret this call like: freeTransientRef
         recipients.releaseTransientRef( LUIMain.sLogger );
      }


      /**
       * Prints one group per column with field errors, in the order getSortedFieldsWithError
       * returns. Each heading is built from the column name and the row count of that column's
       * object.
       */
      public void printRecipientsWithFieldError( final PLOContainer rowErrorPLOs,
                                                 final ResourceBundle lmLDL )
         throws IOException, BadRequestServletException, ZXObjectStoreException
      {
         PersistentLargeObject errors;

         for ( final String columnName : SubscriberUploadResults.getSortedFieldsWithError( rowErrorPLOs ) )
         {
            errors = rowErrorPLOs.getPLO( columnName );
            printRecipients( errors, SubscriberUploadResults.getFieldErrorForDownload( columnName, errors.getNestedSize(), lmLDL ) );
         }
      }


      /**
       * Prints one group per row error type in sorted order. Headings are built from the error
       * type, the target key suffix and the row count from getNestedSize.
       */
      public void printRecipientsWithRowError( final PLOContainer recipientsWithRowErrors,
                                               final boolean isList,
                                               final ResourceBundle lmLDL )
         throws IOException, BadRequestServletException, ZXObjectStoreException
      {
         final String importTargetTypeKeySuffix = SubscriberUploadResults.getImportTargetTypeKeySuffix( isList );
         PersistentLargeObject recipientsWithRowError;

         for ( final SubscriberImportRowErrorType rowErrorKey : SubscriberUploadResults.getSortedRowErrorTypes( recipientsWithRowErrors ) )
         {
            recipientsWithRowError = recipientsWithRowErrors.getPLO( rowErrorKey.toString() );
            printRecipients( recipientsWithRowError, SubscriberUploadResults.getRowErrorDownload( rowErrorKey, importTargetTypeKeySuffix, recipientsWithRowError.getNestedSize(), lmLDL ) );
         }
      }
   }


   /**
    * Picks the attachment source for downloadAttachment, through method references to
    * DownloadableAttachment's mail and hosted lookups. The caller closes the returned attachment.
    */
   private interface AttachmentSupplier
   {

      @NotNull
      DownloadableAttachment getAttachment( @NotNull final ContentBaseForm form, @NotNull String attachName )
         throws IOException, BadRequestServletException, ZXObjectStoreException;
   }
}
