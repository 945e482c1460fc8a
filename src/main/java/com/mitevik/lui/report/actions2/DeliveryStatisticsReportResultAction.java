package com.mitevik.lui.report.actions2;

import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.net.InternalJSPRequest;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.IconTag;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZCacheScopeFilterSettings;
import com.mitevik.lui.model.it019.ZJobFolderFilterSettings;
import com.mitevik.lui.preferences.PreferencesScope;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.model.DeliveredRecipientsReportResult;
import com.mitevik.lui.report.model.DeliveryStatisticsReportResultSettings;
import com.mitevik.lui.report.model.JobStatisticsReportResult;
import com.mitevik.lui.report.model.JobStatisticsReportResultSettings;
import com.mitevik.lui.report.model.it012.ReportResultPeriod;

import javax.servlet.http.HttpSession;

/**
 *	Delivery statistics report result action
 */
public class DeliveryStatisticsReportResultAction extends JobStatisticsReportResultAction
{
	/* (non-Javadoc)
	 * @see com.mitevik.lui.report.actions2.JobStatisticsReportResultAction#getModelSessionKey()
	 */
	protected String getModelSessionKey()
	{
		return DeliveryStatisticsReportResultSettings.VIEW_DATA_SESSION_KEY;
	}

	/**
	 * @return the view model, the type matches what getModelSessionKey() returns
	 */
	@Override
	protected JobStatisticsReportResultSettingsViewData createNewViewData()
		throws InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException, InvalidUsageException
	{
		return DeliveryStatisticsReportResultSettings.get(mSession);
	}

	/**
	 * Applies the user-controlled change of the delivery statistics tab
	 *
	 * @return the result page name (redirects to the report screen)
	 */
	public String applyDeliveryStatisticsTabChange()
	{
		// The order matters: the flag is saved, then the result is re-sorted from the saved
		// settings, then the averages pane is re-rendered from the sorted result.
		return executeAjax(theResult -> {
			// set the totals choice flag in the settings
			JobStatisticsReportResultSettings reportSettings = mViewData.getPeriodSettings();
			((DeliveryStatisticsReportResultSettings)reportSettings).setUseTotalsToOrderMetrics(
				((JobStatisticsReportResultSettingsViewData) mViewData).isDeliveryTotalsTabShown());
			// The totals flag is taken from whichever tab is active, so switching tabs also
			// changes how metrics are ordered.
			reportSettings.storeInRegistry();

			// update the report result with the new settings
			JobStatisticsReportResult reportResult = getReportResult(mSession);
			// Reads the flag back from the settings just updated, so the result and the stored
			// settings cannot disagree.
			reportResult.setShowTotalValues(reportSettings.isUseTotalsToOrderMetrics());
			// Sorting must follow setShowTotalValues so the new order reflects the chosen tab.
			reportResult.sort(isForMultipleOwners());

			// refresh the averages
			writeAveragesPaneContents(theResult);

			// all done
			theResult.writeOk();
		});
	}

	/* (non-Javadoc)
	 * @see com.mitevik.lui.report.actions2.JobStatisticsReportResultAction#writeAveragesPaneContents(com.mitevik.lib.io.DataAjaxResult)
	 */
	@Override
	protected void writeAveragesPaneContents(DataAjaxResult theResult)
		throws InternalServerException
	{
		// call a JSP to generate the contents
		final String ACTION_PAGE = "/JSP/explorer/reports/deliveryStatisticsReportAveragesPane.jsp";
		InternalJSPRequest.Parameters params = new InternalJSPRequest.Parameters();
		// The averages pane in the delivery report is rendered without a download icon.
		params.put("includeDownloadIcon", "false");
		theResult.writeString("bottomInfoPaneInnerHTML", NetUtil.getResultFromJSP(ACTION_PAGE, params, mRequest,
				LUIMain.getContext(), IconTag.SVGWriter.SPRITE));
	}

	/**
	 * @return for the delivery statistics report, the session key of the report result
	 */
	@Override
	protected String getReportResultSessionKey()
	{
		return DeliveredRecipientsReportResult.SESSION_KEY;
	}

	/**
	 * Creates a new report result
	 * @throws InternalServerException
	 */
	@Override
	protected DeliveredRecipientsReportResult createReportResult(HttpSession theSession, User theCurrentUser,
			ZCacheScopeFilterSettings	theScopeFilterSettings, ZJobFolderFilterSettings theFolderFilterSettings,
				JobStatisticsReportResultSettings	theReportSettings)
		throws InternalServerException
	{
		try
		{
			return new DeliveredRecipientsReportResult(theCurrentUser, theScopeFilterSettings, null, theFolderFilterSettings,
				theReportSettings, PreferencesUser.getFromSession(theSession), PreferencesScope.getFromSession(theSession),
				LoginAction.getLocale(theSession));
		}

		catch (ReportResultPeriod.TooManyIntervalsException e)
		{	// should not happen
			// Thrown as an Error, not a checked exception, so handlers that catch Exception will
			// not catch it.
			throw new Error("not supposed to happen", e);
		}
	}

	/**
	 * @return whether this view is for the report results belonging to multiple owners
	 */
	@Override
	protected boolean isForMultipleOwners()
	{
		boolean forMultipleOwners = false;

		if (mCurrentUser.isAdmin())
		{
			// Only admins can view several owners, and only when the job list's current owner key
			// is exactly "All". Assumes a JobList is in the session.
			forMultipleOwners = "All".equals(((JobList)mSession.getAttribute(JobList.SESSION_KEY)).getmCurrentOwnerKey());
		}

		return forMultipleOwners;
	}
}
