/*
 * Holds the session state for a report that breaks subscribers down by the values of one profile
 * column: the chosen column, grouped counts read from the database, their split into charted bars,
 * two legend columns and an "other" bucket, and the selection condition used to build a target
 * group. The constructor and checkCompatibleAndRefreshUserColumns join the hosted object's user
 * columns. The column comes from user preferences or from setSelectedColumnName, and
 * determineDemographicBreakdown then runs one grouped query and fills the vectors the getters
 * return. The hosted object is found in the session through the recipients form or the list
 * container selection, depending on the create type. createTargetGroup turns the selected bars
 * into a target group with a localized name and description.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.gui.GUIUtil;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.HostedObjectType;
import com.mitevik.lui.hosted.action.SelectListContainerAction;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.PredefinedProfileFieldType;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListBase.ListNotFoundException;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.ListContainer.DatasetNotFoundException;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.recipients.form.SimpleHostedRecipientsForm;
import com.mitevik.lui.recipients.model.HostedObjectRecipientsSource;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource.SelectedDatasetIncompleteException;
import com.mitevik.lui.recipients.model.it019.HostedObjectDemographicsCondition;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource.SelectedHostedListIncompleteException;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients.OriginalJobDeletedException;
import com.mitevik.lui.recipients.model.it019.RecipientsSource;
import com.mitevik.lui.report.action.DemographicsReportCreateType;
import com.mitevik.lui.report.form.SelectDemographicsReportResultBarsForm;
import com.mitevik.lui.report.model.QuickReport;
import com.mitevik.lui.report.model.SubscriberDemographicsReportResult;
import com.mitevik.lui.servlet.TimeZoneUtil;
import com.mitevik.lui.targetGroups.model.it019.GeneralInfo;
import com.mitevik.lui.targetGroups.model.it019.TargetGroup;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupWithParameters;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.ZonedDateTime;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpSession;

public class SingleFieldDemographicsReportViewData extends Struts2ViewData
{

   /**
    * Session attribute name under which an instance is kept; toggleAdvancedDemographicsReportShown
    * reads the instance back through it.
    */
   public static final String SESSION_KEY = SingleFieldDemographicsReportViewData.class.getSimpleName() + ".sessionKey";

   /**
    * One grouped row of the breakdown: a profile value, how many confirmed subscribers have it,
    * their share in percent, and the bar color, which is null for rows placed in the other bucket.
    */
   public static class ZDemographicGroup
   {
      public final String mProfileValue;
      public final long mGroupCount;
      public final double mPercentageOfConfirmedSubscribers;
      public final String mHTMLColorString;

      public ZDemographicGroup(String profileValue, long groupCount, double percentageOfConfirmedSubscribers, String htmlColorString)
      {
         super();
         mProfileValue = profileValue;
         mGroupCount = groupCount;
         mPercentageOfConfirmedSubscribers = percentageOfConfirmedSubscribers;
         mHTMLColorString = htmlColorString;
      }
   }

   /**
    * Carries the selected bar indexes and selected columns; setDemographicsCondition replaces it
    * with a clone, and a null argument there replaces it with a new empty one.
    */
   private HostedObjectDemographicsCondition mDemographicsCondition = new HostedObjectDemographicsCondition();
   /**
    * Rows drawn as bars, in query order (largest count first).
    */
   private Vector<ZDemographicGroup> mColumnValueDistribution;
   /**
    * The same bar rows split across two legend columns; see the split rule in
    * determineDemographicBreakdown.
    */
   private Vector<ZDemographicGroup> mLeftColumnLegend, mRightColumnLegend;
   /**
    * Sum of the counts of all rows in mValuesInOtherBucket.
    */
   private long mOtherCount;
   private Vector<ZDemographicGroup> mValuesInOtherBucket;
   /**
    * Chosen column; taken from preferences by determineDemographicBreakdown unless the
    * recipients-editing flow has set it explicitly.
    */
   private String mSelectedColumnName;
   /**
    * Denominator of every percentage in the breakdown.
    */
   private long mConfirmedSubscriberCount;
   private UserColumns mUserColumns;
   private DemographicsReportCreateType mCreateType;
   /**
    * True until a breakdown completes, and set again whenever the selected column changes.
    */
   private boolean mBreakdownOutdated;
   /**
    * When the last breakdown finished, in the user's preferred time zone.
    */
   private ZonedDateTime mExecutedAt;

   /**
    * mCreateType must be assigned before the column join, because getHostedObject(session) picks
    * the lookup path from it. The breakdown starts outdated so the first display runs the query.
    */
   public SingleFieldDemographicsReportViewData(HttpSession session, ResourceBundle bundle,
         DemographicsReportCreateType createType) throws InternalServerException, ListNotFoundException, InvalidUsageException,
         DatasetNotFoundException
   {
      super(bundle);
      mCreateType = createType;

      mUserColumns = HostedUtil.joinUserColumns(getHostedObject(session));

      mBreakdownOutdated = true;
   }

   /**
    * Reads the per-hosted-object map of chosen column names from preferences, keyed by the
    * object's seqno. It falls back to getDefaultColumn when no name is stored, the name no longer
    * resolves, the column is a multi-value suggestion list, or it is single column 0. The map is
    * written back, so a fallback is remembered, or the entry is removed when no default exists.
    */
   private static UserColumnDefinition getUserColumnFromPreferences(HttpSession session, String hostedObjectSeqno,
         UserColumns userColumns)
   {
      PreferencesUser preferencesUser = PreferencesUser.getFromSession(session);
      Hashtable<String, String> selectedSingleFieldReportColumns = (Hashtable) preferencesUser.get(
            PreferencesUser.Key.REPORT__SETTINGS__LIST_DEMOGRAPHICS,
            PreferencesUser.Entry.SELECTED_SINGLE_FIELD_REPORT_COLUMNS);

      // No map has been stored yet; a new one is created and saved below.
      if (selectedSingleFieldReportColumns == null)
         selectedSingleFieldReportColumns = new Hashtable<String, String>();

      String columnName = selectedSingleFieldReportColumns.get(hostedObjectSeqno);

      UserColumnDefinition column = null;

      if (columnName != null)
         column = userColumns.getByName(columnName);

      // Column 0 is rejected here, just as getDefaultColumn never returns it.
      if (column == null || column.getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST
            || column == userColumns.getFromSingle(0))
      {

         column = getDefaultColumn(userColumns);

         if (column != null)
            selectedSingleFieldReportColumns.put(hostedObjectSeqno, column.getmName());
         else
            selectedSingleFieldReportColumns.remove(hostedObjectSeqno);

      }

      // Written every time, so a map created above is persisted even when nothing in it changed.
      preferencesUser.put(PreferencesUser.Key.REPORT__SETTINGS__LIST_DEMOGRAPHICS,
            PreferencesUser.Entry.SELECTED_SINGLE_FIELD_REPORT_COLUMNS, selectedSingleFieldReportColumns);
      return column;
   }

   /**
    * Returns false at once when the create type differs. Otherwise mUserColumns is replaced by a
    * fresh join (even if the result is false). The preferred column is resolved against the new
    * columns, and a column of the same name must exist in the previous join and match it in every
    * attribute except description and display name. So changing only a display name keeps the data
    * compatible, while a removed column, a changed definition or no resolvable column returns
    * false.
    */
   public boolean checkCompatibleAndRefreshUserColumns(HttpSession session, DemographicsReportCreateType demographicsReportCreateType)
         throws InternalServerException, ListNotFoundException, InvalidUsageException, DatasetNotFoundException
   {
      if (demographicsReportCreateType != mCreateType)
         return false;

      HostedObjectBase hostedObject = getHostedObject(session);

      UserColumns previousUserColumns = mUserColumns;
      mUserColumns = HostedUtil.joinUserColumns(hostedObject);

      UserColumnDefinition column = SingleFieldDemographicsReportViewData.getUserColumnFromPreferences(session,
            hostedObject.getmSeqNo(), mUserColumns);

      UserColumnDefinition mUserColumn = column == null ? null : previousUserColumns.getByName(column.getmName());

      return mUserColumn != null && mUserColumn.equalsIgnoreAttributes(column, UserColumnDefinition.Attribute.DESCRIPTION,
            UserColumnDefinition.Attribute.DISPLAY_NAME);
   }

   public static boolean isAdvancedDemographicsReportShown(HttpSession session)
   {
      Boolean advancedReportShown = (Boolean) PreferencesUser.getFromSession(session).getDefaultEntry(
            PreferencesUser.Key.ADVANCED_DEMOGRAPHICS_REPORT_SHOWN);
      // A preference that was never stored counts as hidden.
      return advancedReportShown != null && advancedReportShown;
   }

   /**
    * The first toggle, with no stored flag, turns the advanced report on and seeds this hosted
    * object's report columns with {COUNT} plus the current single-field column. Later toggles
    * invert the flag. Whenever the report ends up shown, it makes sure a compatible result sits in
    * the session and stores a fresh bars form. The instance under SESSION_KEY must be present in
    * both of those paths, since it is dereferenced there.
    */
   @SuppressWarnings("unchecked")
   public static void toggleAdvancedDemographicsReportShown(HttpSession session,
         DemographicsReportCreateType demographicsReportCreateType) throws InvalidUsageException, InternalServerException,
         ListNotFoundException, DatasetNotFoundException

   {
      boolean showAdvancedReport;
      PreferencesUser pu = PreferencesUser.getFromSession(session);
      SingleFieldDemographicsReportViewData vd = (SingleFieldDemographicsReportViewData) session.getAttribute(SESSION_KEY);

      if (pu == null)
         throw new InvalidUsageException();

      Boolean advancedReportShown = (Boolean) pu.getDefaultEntry(PreferencesUser.Key.ADVANCED_DEMOGRAPHICS_REPORT_SHOWN);

      if (advancedReportShown == null)
      {
         // Leaving the flag absent would make every later call take this first-time branch again.
         pu.putDefaultEntry(PreferencesUser.Key.ADVANCED_DEMOGRAPHICS_REPORT_SHOWN, true);

         //set first column to be shown to {COUNT} and {vd.getSelectedColumnName()}
         HostedObjectBase hostedObject = getHostedObject(session, demographicsReportCreateType);

         String[] selectedColumnNames = new String[2];
         selectedColumnNames[0] = "{COUNT}";
         selectedColumnNames[1] = vd.getSelectedColumnName();

         Hashtable<String, String[]> selectedColumnsAll = (Hashtable) pu.get(PreferencesUser.Key.REPORT__SETTINGS__LIST_DEMOGRAPHICS,
               PreferencesUser.Entry.SELECTED_REPORT_COLUMNS);

         if (selectedColumnsAll == null)
            selectedColumnsAll = new Hashtable<String, String[]>();

         // Other hosted objects' column choices in the shared map are left as they are.
         selectedColumnsAll.put(hostedObject.getmSeqNo(), selectedColumnNames);

         pu.put(PreferencesUser.Key.REPORT__SETTINGS__LIST_DEMOGRAPHICS, PreferencesUser.Entry.SELECTED_REPORT_COLUMNS,
               selectedColumnsAll);

         showAdvancedReport = true;
      }
      else
      {
         pu.putDefaultEntry(PreferencesUser.Key.ADVANCED_DEMOGRAPHICS_REPORT_SHOWN, !advancedReportShown);

         showAdvancedReport = !advancedReportShown;
      }

      // Nothing more is prepared when the report is being hidden.
      if (showAdvancedReport)
      {
         SubscriberDemographicsReportResult result = (SubscriberDemographicsReportResult) session
               .getAttribute(SubscriberDemographicsReportResult.SESSION_KEY);
         HostedObjectBase hostedObject = getHostedObject(session, vd.getmCreateType());
         UserColumns allUserColumns = HostedUtil.joinUserColumns(hostedObject);

         // A stored result is reused only when it is compatible with this hosted object and the
         // current user; otherwise it is rebuilt with all joined columns and replaces the old
         // session entry.
         if (result == null || !result.isCompatible(hostedObject, null, (User) session.getAttribute(User.SESSION_KEY)))
         {

            // The hosted object's seqno must parse as an int, or NumberFormatException is thrown. A
            // dataset's result is of the dataset's type, as the recipients' source page makes it.
            result = new SubscriberDemographicsReportResult(hostedObject instanceof ListContainer ? HostedObjectType.LIST_CONTAINER : HostedObjectType.HOSTED_LIST, Integer.parseInt(hostedObject.getmSeqNo()),
                  "list", allUserColumns);

            session.setAttribute(SubscriberDemographicsReportResult.SESSION_KEY, result);
         }

         SelectDemographicsReportResultBarsForm sdrrbForm = new SelectDemographicsReportResultBarsForm(hostedObject, result,
               vd.getDemographicsCondition());

         // Stored under a fixed attribute name, so later requests that read this name get this
         // form.
         session.setAttribute("selectDemographicsReportResultBarsForm", sdrrbForm);

         // Columns chosen in the form take precedence; the result picks its own defaults only when
         // the form has none.
         if (sdrrbForm.getmSelectedColumns() != null)
            result.setmSelectedColumns(sdrrbForm.getmSelectedColumns());
         else
            result.determineDefaultSelectedColumns(allUserColumns);

      }
   }

   /**
    * In the recipients-editing flow, the object comes from the recipients form's source. A hosted
    * recipient list source yields its hosted list, and any other source is cast to a dataset
    * members source and yields its list container. Every other create type uses the object
    * selected through SelectListContainerAction. The User session attribute serves as the cache
    * scope for the lookups.
    */
   private static HostedObjectBase getHostedObject(HttpSession session, DemographicsReportCreateType createType)
         throws ListNotFoundException, InternalServerException, InvalidUsageException, DatasetNotFoundException
   {
      CacheScope cs = (CacheScope) session.getAttribute(User.SESSION_KEY);

      if (createType == DemographicsReportCreateType.EDIT_SIMPLE_HOSTED_RECIPIENTS)
      {
         SimpleHostedRecipientsForm simpleHostedRecipientsForm = (SimpleHostedRecipientsForm) session
               .getAttribute("simpleHostedRecipientsForm");

         RecipientsSource recipientsSource = simpleHostedRecipientsForm.getSource();

         if (recipientsSource instanceof HostedRecipientListSource)
            return ((HostedRecipientListSource) recipientsSource).getmHostedList(cs);
         else
            return ((DatasetMembersSource) recipientsSource).getmListContainer(cs);

      }
      else
         return SelectListContainerAction.getHostedObjectFromSession(session);

   }

   public HostedObjectBase getHostedObject(HttpSession session) throws InternalServerException, ListNotFoundException,
         InvalidUsageException, DatasetNotFoundException
   {
      return getHostedObject(session, mCreateType);
   }

   public UserColumnDefinition getDefaultColumn()
   {
      return getDefaultColumn(mUserColumns);
   }

   /**
    * Returns null when the object has only single column 0. Otherwise it scans from index 1 for
    * the first column whose predefined type is email domain, country, gender or text only, or
    * whose data type is a single-value suggestion list. For example, columns [c0, a numeric field,
    * COUNTRY, GENDER] give COUNTRY at index 2. When nothing matches, column 1 is returned.
    */
   private static UserColumnDefinition getDefaultColumn(UserColumns userColumns)
   {
      int i;

      if (userColumns.sizeOfSingle() == 1)
         return null;

      for (i = 1; i < userColumns.sizeOfSingle(); ++i)
      {
         UserColumnDefinition field = userColumns.getFromSingle(i);

         if (field.getmPredefinedType() == PredefinedProfileFieldType.EMAIL_DOMAIN
               || field.getmPredefinedType() == PredefinedProfileFieldType.COUNTRY
               || field.getmPredefinedType() == PredefinedProfileFieldType.GENDER
               || field.getmPredefinedType() == PredefinedProfileFieldType.TEXT_ONLY
               || field.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST)
            return field;
      }

      // No column found so select the first one.
      return userColumns.getFromSingle(1);
   }

   /**
    * A null or unknown name changes nothing. A match is saved in preferences for this hosted
    * object and sets the condition's columns to {COUNT} plus that column, the same pair the
    * advanced toggle seeds. mSelectedColumnName and mBreakdownOutdated are left unchanged here.
    */
   @SuppressWarnings("unchecked")
   public void selectUserColumn(HttpSession session, String selectedUserColumnName) throws InternalServerException,
         InvalidUsageException, ListNotFoundException, DatasetNotFoundException
   {
      if (selectedUserColumnName == null)
         return;

      UserColumnDefinition userColumn = null;
      int i;
      // Exact, case-sensitive name match over all single columns, including column 0; the first
      // match wins.
      for (i = 0; i < mUserColumns.sizeOfSingle(); ++i)
      {
         UserColumnDefinition field = mUserColumns.getFromSingle(i);
         if (field.getmName().equals(selectedUserColumnName))
         {
            userColumn = field;
            break;
         }
      }

      if (userColumn != null)
      {
         PreferencesUser preferencesUser = PreferencesUser.getFromSession(session);
         Hashtable<String, String> selectedSingleFieldReportColumns = (Hashtable) preferencesUser.get(
               PreferencesUser.Key.REPORT__SETTINGS__LIST_DEMOGRAPHICS,
               PreferencesUser.Entry.SELECTED_SINGLE_FIELD_REPORT_COLUMNS);

         if (selectedSingleFieldReportColumns == null)
            selectedSingleFieldReportColumns = new Hashtable<String, String>();

         selectedSingleFieldReportColumns.put(getHostedObject(session).getmSeqNo(), userColumn.getmName());

         preferencesUser.put(PreferencesUser.Key.REPORT__SETTINGS__LIST_DEMOGRAPHICS,
               PreferencesUser.Entry.SELECTED_SINGLE_FIELD_REPORT_COLUMNS, selectedSingleFieldReportColumns);

         mDemographicsCondition.setmSelectedColumns(new String[]
         { "{COUNT}", userColumn.getmName() });
      }
   }

   /**
    * Clears every output first, so callers never see rows from an earlier column. An early return,
    * when no column resolves, leaves the outputs empty, mBreakdownOutdated unchanged and
    * mExecutedAt at its old value. When the object's table has not been created, the outputs stay
    * empty but the breakdown is marked current.
    */
   public void determineDemographicBreakdown(HttpSession session) throws InternalServerException, ListNotFoundException,
         InvalidUsageException, DatasetNotFoundException
   {
      mColumnValueDistribution = new Vector<SingleFieldDemographicsReportViewData.ZDemographicGroup>();
      mLeftColumnLegend = new Vector<SingleFieldDemographicsReportViewData.ZDemographicGroup>();
      mRightColumnLegend = new Vector<SingleFieldDemographicsReportViewData.ZDemographicGroup>();
      mValuesInOtherBucket = new Vector<SingleFieldDemographicsReportViewData.ZDemographicGroup>();
      mConfirmedSubscriberCount = 0;

      HostedObjectBase hostedObject = getHostedObject(session);
      if (hostedObject.ismTableCreated())
      {
         UserColumns allColumns = HostedUtil.joinUserColumns(hostedObject);
         UserColumnDefinition columnDefinition;
         ListContainer listContainer;

         // A hosted list reads its container's columns through the container; a dataset is its own
         // container.
         if (hostedObject instanceof HostedListBase)
            listContainer = ((HostedListBase) hostedObject).getListContainer();
         else
            listContainer = (ListContainer) hostedObject;

         // In the recipients-editing flow an explicitly set column wins and is never replaced from
         // preferences. Other flows let preferences decide and overwrite mSelectedColumnName.
         if (mSelectedColumnName != null
               && mCreateType == DemographicsReportCreateType.EDIT_SIMPLE_HOSTED_RECIPIENTS)
         {
            columnDefinition = allColumns.getByName(mSelectedColumnName);
            if (columnDefinition == null)
               return;
         }
         else
         {
            columnDefinition = getUserColumnFromPreferences(session, hostedObject.getmSeqNo(), allColumns);
            if (columnDefinition == null)
               return;

            mSelectedColumnName = columnDefinition.getmName();
         }

         mConfirmedSubscriberCount = hostedObject.getConfirmedSubscriberCount();

         try (Connection mainDBConnection = LUIMain.getMainDBConnection())
         {
            DatabaseMetaData dbmd = mainDBConnection.getMetaData();
            TreeSet<String> usedReservedWords = LUIMain.getMainDBPlugin().getReservedWords();

            // The set goes to makeDBSafeColumnHeader below, so the count alias is also checked
            // against the selected column's name.
            usedReservedWords.add(mSelectedColumnName);

            StringBuilder builder = new StringBuilder();
            String countColumnName;
            String orderByColumnsSQL;

            UserColumns listColumns = listContainer.getmUserColumns();

            // An index of -1 means the column belongs to the hosted list itself rather than its
            // container.
            int columnIndex = listColumns.indexOfSingle(columnDefinition);

            // Suggestion-list values are grouped by the display column of the selection list
            // table, referenced through an alias made of the table name plus _C and the container
            // column index, or _L and the list-own index.
            if (columnDefinition.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST)
            {
               String tableWithSuggestionList = null;
               SelectionListSource selectionListSource = columnDefinition.getmSelectionListSource();
               if (selectionListSource != null)
               {
                  DBSelectionList selectionListEntry = LUIMain.getSelectionListCache().getEntry(hostedObject.getmOwner(),
                        selectionListSource.getmSelectionListSeqNo());
                  if (selectionListEntry != null)
                     tableWithSuggestionList = selectionListEntry.getmTable().getName();
               }

               if (columnIndex > -1)
                  builder.append(tableWithSuggestionList) //
                        .append("_C")
                        .append(columnIndex) //
                        .append('.')
                        .append(DBSelectionList.DefaultColumn.DISPLAY_COLUMN.mName);
               else
                  builder.append(tableWithSuggestionList) //
                        .append("_L")
                        .append(allColumns.indexOfSingle(columnDefinition) - listColumns.sizeOfSingle())
                        .append('.')
                        .append(DBSelectionList.DefaultColumn.DISPLAY_COLUMN.mName);

               orderByColumnsSQL = builder.toString();
            }
            else
            {
               // Container columns are read through the container's alias, and list-own columns
               // through the hosted object's alias.
               String tableName = columnIndex > -1 ? listContainer.getTableAlias() : hostedObject.getTableAlias();

               if (columnDefinition.getmType() == UserColumnDataType.TRACKING_PERMISSION)
               {
                  // The tracking-permission expression serves both as the selected value and as
                  // the GROUP BY and ORDER BY expression.
                  orderByColumnsSQL = SubscriberDemographicsReportResult.getTrackingPermissionSnippet(tableName, columnDefinition);

                  builder.append(orderByColumnsSQL);
               }
               else
               {
                  builder.append(tableName).append('.').append(columnDefinition.getmName());
                  orderByColumnsSQL = builder.toString();
               }

            }

            // At this point the builder holds only the value expression, so in the result set
            // column 1 is the value and column 2 is the count.
            countColumnName = LUIMain.makeDBSafeColumnHeader("ct", dbmd, usedReservedWords);
            builder.append(", COUNT(*) ").append(countColumnName);

            // Largest groups come first, with the value itself as the tie-breaker, which the
            // bucketing below relies on.
            String countSQL = hostedObject.getSubscriberAccessSQL(
                  builder.toString(),
                  hostedObject.getConfirmedSubscribersWhereSQL() + " GROUP BY " + orderByColumnsSQL + " ORDER BY " + countColumnName
                        + " DESC, " + orderByColumnsSQL);
            try (Statement statement = mainDBConnection.createStatement())
            {
               ResultSet rs = statement.executeQuery(countSQL);
               long groupCount;
               double percentageOfConfirmedSubscribers;
               String profileValue;
               double cumulativePercentage = 0;

               // The index advances for every row, including rows sent to the other bucket, so at
               // most 19 rows (indexes 1 to 19) get bars.
               int colorIndex = 1; // Start color index with 1 so colors start with the second color.

               mOtherCount = 0;
               while (rs.next())
               {
                  groupCount = rs.getLong(2);
                  // For example, 250 of 1000 confirmed subscribers gives 25.0.
                  percentageOfConfirmedSubscribers = ((double) groupCount / mConfirmedSubscriberCount) * 100;
                  profileValue = rs.getString(1);

                  // Because rows arrive in descending count order against one denominator, once a
                  // row falls under 1 percent every later row does too.
                  if (colorIndex >= 20 || percentageOfConfirmedSubscribers < 1)
                  {
                     mOtherCount += groupCount;

                     mValuesInOtherBucket.add(new ZDemographicGroup(profileValue, groupCount, percentageOfConfirmedSubscribers, null));
                  }
                  else
                  {
                     ZDemographicGroup zdg = new ZDemographicGroup(profileValue, groupCount, percentageOfConfirmedSubscribers,
                           GUIUtil.getHTMLColor(QuickReport.COLOR[colorIndex]));
                     mColumnValueDistribution.add(zdg);

                     // The right legend fills until about half the total is covered. The row that
                     // crosses 50 goes right when the shortfall without it exceeds the overshoot
                     // with it: at 40 plus 15, the shortfall of 10 beats the overshoot of 5, so it
                     // goes right; at 45 plus 15 it goes left. Left entries are inserted at the
                     // front, reversing their order.
                     if (cumulativePercentage > 50)
                        mLeftColumnLegend.insertElementAt(zdg, 0);

                     else if (cumulativePercentage + zdg.mPercentageOfConfirmedSubscribers <= 50
                           || 50 - cumulativePercentage > cumulativePercentage + zdg.mPercentageOfConfirmedSubscribers - 50)
                        mRightColumnLegend.add(zdg);

                     else
                        mLeftColumnLegend.insertElementAt(zdg, 0);

                     cumulativePercentage += zdg.mPercentageOfConfirmedSubscribers;
                  }

                  ++colorIndex;
               }
            }
         }
         catch (SQLException e)
         {
            throw new InternalServerException("Unable to determine demographic breakdown for list", e);
         }
      }

      // Also reached when the table was not created, marking the empty breakdown as current.
      mBreakdownOutdated = false;
      mExecutedAt = ZonedDateTime.now(TimeZoneUtil.getPreferredTimeZoneId(session));
   }

   public Vector<ZDemographicGroup> getColumnValueDistribution()
   {
      return mColumnValueDistribution;
   }

   public Vector<ZDemographicGroup> getLeftColumnLegend()
   {
      return mLeftColumnLegend;
   }

   public Vector<ZDemographicGroup> getRightColumnLegend()
   {
      return mRightColumnLegend;
   }

   public long getOtherCount()
   {
      return mOtherCount;
   }

   public Vector<ZDemographicGroup> getValuesInOtherBucket()
   {
      return mValuesInOtherBucket;
   }

   public long getConfirmedSubscriberCount()
   {
      return mConfirmedSubscriberCount;
   }

   public UserColumns getJoinedUserColumns()
   {
      return mUserColumns;
   }

   /**
    * The hosted object is read directly from the hosted list session key, falling back to the list
    * container key, rather than through getHostedObject. Time zone preferences are applied to any
    * custom search condition before it is described, so the description shows the user's times.
    * The name and description come from the bundle: datasets and lists use different keys, and for
    * lists the recipients-editing flow uses a description without the list phrase.
    */
   public TargetGroup createTargetGroup(HttpSession session) throws ZXObjectStoreException,
         SelectedHostedListIncompleteException, InternalServerException, SQLException, SelectedDatasetIncompleteException,
         InvalidUsageException, DatasetNotFoundException, OriginalJobDeletedException, ListNotFoundException
   {
      HostedObjectBase hostedObject = (HostedObjectBase) session.getAttribute(HostedListBase.SESSION_KEY);
      if (hostedObject == null)
         hostedObject = (HostedObjectBase) session.getAttribute(ListContainer.SESSION_KEY);

      TargetGroupWithParameters targetGroup = mDemographicsCondition.createTargetGroupFromSingleFieldDemographicsSelection(session, this,
            hostedObject, mCreateType == DemographicsReportCreateType.TARGET_GROUP);

      GeneralInfo generalInfo = targetGroup.getmGeneralInfo();
      ResourceBundle rb = LUIMain.getBundle(session);
      String verboseRecipientsDescription;
      String hostedObjectDescription, baseDescription;

      HostedObjectRecipientsSource tgSource = (HostedObjectRecipientsSource) targetGroup.getSource();
      SubscribersFilterConditionGroup searchCondition = tgSource.getCustomSearchCondition();
      if (searchCondition != null)
         searchCondition.applyTimeZoneUserPreferences(session);

      verboseRecipientsDescription = tgSource.getSubscriberSubsetDescription(
            (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY), rb);

      if (hostedObject instanceof ListContainer)
      {
         hostedObjectDescription = "hosted/listContainerDemographics.msg.createdFromDemographicsReport";
         baseDescription = rb.getString("hosted/listContainerDemographics.msg.membersOfDatasetWithCondition");
      }
      else
      {
         hostedObjectDescription = "hosted/listDemographics.msg.createdFromDemographicsReport";
         if (mCreateType == DemographicsReportCreateType.EDIT_SIMPLE_HOSTED_RECIPIENTS)
            baseDescription = rb.getString("hosted/listDemographics.msg.subscribersWithCondition");
         else
            baseDescription = rb.getString("hosted/listDemographics.msg.subscribersOfListWithCondition");
      }

      generalInfo.setmName(rb.getString(hostedObjectDescription));

      // The description pattern is filled with the object's name and the readable subset
      // description.
      generalInfo.setmDescription(Util.format(baseDescription, new Object[]
      { hostedObject.getmName(), verboseRecipientsDescription }));

      return targetGroup;
   }

   /**
    * Linear scan over the selected bar indexes; false when none are selected.
    */
   public boolean isIndexSelected(int index)
   {
      int[] selectedIndexes = getSelectedResultValueIndexes();

      for (int i : selectedIndexes)
         if (index == i)
            return true;

      return false;
   }

   public int[] getSelectedResultValueIndexes()
   {
      int[] selectedResultBarIndexes = mDemographicsCondition.getmSelectedResultBarIndexes();
      // Null is turned into an empty array so callers can iterate without checks.
      return selectedResultBarIndexes == null ? new int[0] : selectedResultBarIndexes;
   }

   public void setSelectedResultValueIndexes(int[] selectedResultValueIndexes)
   {
      mDemographicsCondition.setmSelectedResultBarIndexes(selectedResultValueIndexes);
   }

   public HostedObjectDemographicsCondition getDemographicsCondition()
   {
      return mDemographicsCondition;
   }

   public void setDemographicsCondition(HostedObjectDemographicsCondition demographicsCondition)
   {
      // A clone is kept, so later changes to the caller's object do not reach this report.
      mDemographicsCondition = demographicsCondition == null ? new HostedObjectDemographicsCondition()
            : (HostedObjectDemographicsCondition) demographicsCondition.clone();
   }

   public DemographicsReportCreateType getmCreateType()
   {
      return mCreateType;
   }

   public void setmCreateType(DemographicsReportCreateType mCreateType)
   {
      this.mCreateType = mCreateType;
   }

   /** String version of the create type. */
   public String getCreateType()
   {
      // A null type gives an empty string.
      return mCreateType == null ? "" : mCreateType.toString();
   }

   public void setCreateType(String createType)
   {
      // Sets the type from its string form, the counterpart of getCreateType.
      mCreateType = Util.safeValueOf(DemographicsReportCreateType.class, createType);
   }

   public void setSelectedColumnName(String selectedColumnName)
   {
      // Null-safe comparison; setting the same name again keeps the current bar selection and
      // breakdown.
      if (!Util.areObjectsEqual(mSelectedColumnName, selectedColumnName))
      {
         mSelectedColumnName = selectedColumnName;
         // Bar indexes point into the previous column's rows, so they are cleared.
         mDemographicsCondition.setmSelectedResultBarIndexes(new int[0]);
         mBreakdownOutdated = true;
      }
   }

   public String getSelectedColumnName()
   {
      return mSelectedColumnName;
   }

   public boolean isBreakdownOutdated()
   {
      return mBreakdownOutdated;
   }

}
