package com.mitevik.lui.report.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.TableJoinTree;
import com.mitevik.lui.db.tables.JobRightsTable;
import com.mitevik.lui.db.tables.JobSummariesTable;
import com.mitevik.lui.form.HTMLSelectOption;
import com.mitevik.lui.hosted.model.ZXListNotFoundAtLISTSERVException;
import com.mitevik.lui.model.JobIteratorBase;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.ListservListInfo;
import com.mitevik.lui.model.UserLevelListservConnector;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.report.model.JobStatisticsReportResultSettings;
import com.mitevik.lui.report.model.ZWarehouseObjectFilter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpSession;

/**
 * View data class for job statistics report settings
 */
public class JobStatisticsReportResultSettingsViewData
	extends SystemReportResultSettingsViewData<JobStatisticsReportResultSettings>
{
	private boolean	mDeliveryTotalsTabShown; // for delivery stats report - which tab is currently active (charts or totals)
	private Vector<HTMLSelectOption> mAvailableListservLists;
		// the candidates for classic listserv list metric on BOT tab
	private String mSelectedClassicListservList; // id of currently selected CoL on the BOT tab

	/**
	 * Constructor
	 *
	 * @param session - the session
	 * @param reportSettings - the report settings
	 */
	public JobStatisticsReportResultSettingsViewData(HttpSession session, JobStatisticsReportResultSettings reportSettings)
	{
		super(LUIMain.getBundle(session), reportSettings, session);
	}

	/**
	 * Loads the user's classic CoL lists (to be used in the classic
	 * listserv statistics section).
	 *
	 * @param user the user whose lists are loaded
	 *
	 */
	public void loadAvailableClassicListservLists(User user)
		throws InternalServerException
	{
		// Rebuilt from scratch on every call. A SQL failure partway through leaves a partial list.
		mAvailableListservLists = new Vector<HTMLSelectOption>();

		TableJoinTree aTree = new TableJoinTree(
			JobSummariesTable.name() + " summaries", JobRightsTable.name() + " rights",
			"summaries.job_id", "rights.job_id", false);

		// load the candidates from user's cached mail jobs in the scope
		StringBuilder aFrom = new StringBuilder(JobSummariesTable.Col.CLASSIC_LIST_NAME + " is not null");
		Vector<Object> aJoinValues = new Vector<Object>();
		String aGroupBy = "";
		String aColumn = null;
		// Group-scope users with the view-all right see lists from jobs owned within the selected
		// group, grouped by name. Everyone else sees only jobs they have a rights row for, with
		// distinct names.
		if (user.isGroupScope() &&
			user.hasUserRight(UserRightType.VIEW_ALL_IN_SCOPE))
		{

			JobIteratorBase.applyOwnerIsInSelectedGroupFilter(aJoinValues, aFrom, user);

			aColumn = JobSummariesTable.Col.CLASSIC_LIST_NAME + ", count(rights.user_ref)";
			aGroupBy = " group by " + JobSummariesTable.Col.CLASSIC_LIST_NAME;
		}
		else
		{
			aFrom.append(" and rights.user_ref = ?");
			aJoinValues.add(user.getmRef());
			aColumn = "distinct " + JobSummariesTable.Col.CLASSIC_LIST_NAME;
		}

		// The condition and the optional group-by are joined here. aJoinValues must match the ?
		// placeholders in order.
		String aJoinQuery = LUIMain.getMainDBPlugin().getJoin(aColumn, aTree, aFrom + aGroupBy);

		try (Connection aCon = LUIMain.getMainDBConnection())
		{
			try (PreparedStatement aPS = DBUtil.createPreparedStatement(aJoinQuery, aJoinValues, aCon))
			{
				ResultSet aRS = aPS.executeQuery();
				// Holds only lists whose header was read. It is used only by the filter check
				// below.
				final TreeSet<String> aRetainedListNames = new TreeSet<String>();
				while (aRS.next())
				{
					ListservConnection connection = UserLevelListservConnector.getConnector(user).getmSendConnection();
					// Only column 1 is read, so the count column of the group-by query is ignored.
					String listName = aRS.getString(1);
					try
					{
						// If the header lookup fails, the list is still offered under its plain
						// name. It is not retained, though, so a filter on it is cleared below.
						ListservListInfo listservListHeader = connection.getListservListHeader(listName);
						mAvailableListservLists.add(
							new HTMLSelectOption(
								listName,
								listName + " (" + listservListHeader.getDisplayText() + ")"));
						aRetainedListNames.add(listName);
					}
					catch (ZXListNotFoundAtLISTSERVException |
							ListservConnection.BadListservCommandException |
							ListservConnection.NoListservDefinedException |
							ListservConnection.MissingListservPasswordException |
							ListservConnection.BadListservPasswordException |
							ListservConnection.ListservIOException e)
					{
						// let's not worry
						mAvailableListservLists.add(
							new HTMLSelectOption(
								listName,
								listName));
					}
				}

				// get rid of lists that the user may have lost permission for creating a CoL metric for
				// and which suddenly became unavailable
				ZWarehouseObjectFilter filter = mPeriodSettings.getWarehouseObjectFilter();
				// A filter with no classic list name is kept. One whose list was not retained,
				// including after a failed header lookup, is removed.
				if (filter != null &&
					filter.mClassicListservListName != null)
				{
					if (!aRetainedListNames.contains(filter.mClassicListservListName))
					{
						mPeriodSettings.setWarehouseObjectFilter(null);
					}
				}
			}
		}
		catch (SQLException e)
		{
			throw new InternalServerException("Unable to load available listserv lists", e);
		}
	}

	/**
	 * @return the mAvailableListservLists
	 */
	public Vector<HTMLSelectOption> getAvailableListservLists()
	{
		return mAvailableListservLists;
	}

	/**
	 * @return the mSelectedClassicListservList
	 */
	public String getSelectedClassicListservList()
	{
		return mSelectedClassicListservList;
	}

	/**
	 * @param mSelectedClassicListservList - the mSelectedClassicListservList to set
	 */
	public void setSelectedClassicListservList(String mSelectedClassicListservList)
	{
		this.mSelectedClassicListservList = mSelectedClassicListservList;
	}

	/**
	 * For the delivery statistics report, whether the totals tab is currently active
	 */
	public boolean isDeliveryTotalsTabShown()
	{
		return mDeliveryTotalsTabShown;
	}

	/**
	 * @param theDeliveryTotalsTabShown the deliveryTotalsTabShown to set
	 */
	public void setDeliveryTotalsTabShown(boolean theDeliveryTotalsTabShown)
	{
		mDeliveryTotalsTabShown = theDeliveryTotalsTabShown;
	}

}
