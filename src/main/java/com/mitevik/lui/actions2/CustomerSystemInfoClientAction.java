/*
 * Switches reporting of customer system information on or off and shows the version status from a
 * remote version service. The view data is kept in the session; enable, disable and
 * enableFromDashboard set its reporting flag and then apply it. Building the version status sends
 * this system's properties as JSON to the service, then picks one of two messages depending on
 * whether every reachable server reports normal run mode. Every text from the service or from an
 * error is passed through disableJavascript before it goes into the Ajax result.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.io.ZXObjectStoreException;
import org.json.JSONException;
import org.json.JSONObject;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lib.util.DevelopmentUtilLib;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIIni;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUIReg;
import com.mitevik.lui.db.tables.CustomerSystemsInfoTable;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.LoginStatusProcessor;
import com.mitevik.lui.model.StandardServerRunMode;
import com.mitevik.lui.model.UserCache;
import com.mitevik.lui.model.UserLevelListservConnector;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZListservConnectionInfo;
import com.mitevik.lui.model.transformations.ContentTransformationUtil;

import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;

/**
 * Enables or disables the customer system info reporting and provides the version status
 * determined by the remote version service.
 */
public class CustomerSystemInfoClientAction extends LUIStruts2ModelDrivenAction<CustomerSystemInfoClientViewData>
{
    /**
     * Session key under which this action's view data is stored between requests.
     */
    protected String getModelSessionKey()
    {
        return CustomerSystemInfoClientViewData.SESSION_KEY;
    }


    /**
     * Starts with fresh view data and no reporting flag set yet.
     */
    @Override
    protected CustomerSystemInfoClientViewData createNewViewData() throws InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException, InvalidUsageException
    {
        return new CustomerSystemInfoClientViewData();
    }


    /**
     * Shows the input page.
     */
    public String prepare()
    {
        return "input";
    }


    /**
     * Similar to enable() but also outputs version info.
     */
    public String enableFromDashboard()
    {
        // Applies the change first, so the setting is saved even when the version query that
        // follows fails.
        return executeAjax(lResult ->
                           {
                               mViewData.setCustomerSystemInfoClientReportingEnabled(true);
                               mViewData.applyChanges();

                               writeVersionInfo(lResult);
                           });
    }


    public String enable()
    {
        return execute(() ->
                       {
                           mViewData.setCustomerSystemInfoClientReportingEnabled(true);
                           mViewData.applyChanges();

                           return SUCCESS;
                       });
    }


    public String disable()
    {
        return execute(() ->
                       {
                           mViewData.setCustomerSystemInfoClientReportingEnabled(false);
                           mViewData.applyChanges();

                           return SUCCESS;
                       });
    }


    /**
     * Keys in the Ajax result. ERROR_QUERYING_VERSION is only present when the query or reading
     * the response failed; the warning key is only present when the service sent a warning.
     */
    public static final String VERSION_STATUS_TEXT = "versionStatusText";
    public static final String VERSION_STATUS_WARNING = "versionStatusWarning";
    public static final String VERSION_STATUS_ICON_SVG = "versionStatusIconSvgData";
    public static final String VERSION_STATUS_ICON_TITLE = "versionStatusIconTitle";
    public static final String ERROR_QUERYING_VERSION = "errorQueryingVersion";

    public String writeVersionInfo()
    {
        return executeAjax(this::writeVersionInfo);
    }

    /**
     * Status keys are written one after another, so a failure partway through, such as a missing
     * icon field, can leave earlier keys in the result together with the error key. writeOk is
     * written in every case, so the client tells failure apart by the error key.
     */
    private void writeVersionInfo(DataAjaxResult pResult)
    {
        try
        {
            final JSONObject lVersionInfo = determineVersionStatus();

            // the message depends on whether a sufficiently new maintenance LAK was found
            if (isValidMaintenanceLAKFound(lVersionInfo.getLong(
                                               CustomerSystemsInfoTable.JSONProperty.LMA_RELEASE_DATE.mName)))
            {
                // The release date is read with getLong, so a missing or non-numeric value throws
                // JSONException and ends in the error branch.
                pResult.writeString(VERSION_STATUS_TEXT,
                                    ContentTransformationUtil.disableJavascript(lVersionInfo.getString(
                                        CustomerSystemsInfoTable.JSONProperty.CUSTOMER_INFO_MESSAGE.mName)));
            }
            else
            {
                pResult.writeString(VERSION_STATUS_TEXT,
                                    ContentTransformationUtil.disableJavascript(lVersionInfo.getString(
                                        CustomerSystemsInfoTable.JSONProperty.CUSTOMER_INFO_MESSAGE_NO_LAK.mName)));
            }

            // The null default means the warning key is written only when the response contains a
            // warning.
            final String lWarningMessage = lVersionInfo.optString(
                        CustomerSystemsInfoTable.JSONProperty.CUSTOMER_INFO_WARNING.mName,
                        null);
            if (lWarningMessage != null)
            {
                pResult.writeString(VERSION_STATUS_WARNING,
                                    ContentTransformationUtil.disableJavascript(
                                            lWarningMessage));
            }

            pResult.writeString(VERSION_STATUS_ICON_SVG,
                                ContentTransformationUtil.disableJavascript(lVersionInfo.getString(
                                    CustomerSystemsInfoTable.JSONProperty.CUSTOMER_INFO_ICON_SVG_DATA.mName)));
            pResult.writeString(VERSION_STATUS_ICON_TITLE,
                                ContentTransformationUtil.disableJavascript(lVersionInfo.getString(
                                    CustomerSystemsInfoTable.JSONProperty.CUSTOMER_INFO_ICON_TITLE.mName)));
        }
        catch (IOException | SQLException | NetUtil.HttpURLConnectionException | JSONException | ZXObjectStoreException pE)
        {
            // The exception text is cleaned the same way, because it is shown in the page.
            pResult.writeString(ERROR_QUERYING_VERSION, ContentTransformationUtil.disableJavascript(pE.toString()));

            LUIMain.sLogger.logAndNotify("Unable to determine version information while admin is on dashboard. Error was: " +
                                         Util.getStackTrace(pE));
        }

        // Reached after both success and handled failure.
        pResult.writeOk();
    }

    public static boolean isCustomerSystemInfoReportingEnabled() throws ZXObjectStoreException
    {
        // A missing registry entry counts as disabled.
        final Boolean lEnabled = (Boolean)LUIMain.getRegistry().get(LUIReg.Key.DEFAULT,
                                                                    LUIReg.Entry.CUSTOMER_SYSTEM_INFO_REPORTING_ENABLED);
        return lEnabled != null && lEnabled;
    }

    /**
     * Determines the version status by posting this system's properties as JSON to the remote version
     * service. The base URL can be set with LUIIni.Entry.REMOTE_VERSION_QUERY_BASE_URL.
     *
     * @return the version info JSONObject
     * @throws IOException if the service cannot be reached
     * @throws JSONException if the result cannot be parsed or contains an error message
     * @throws NetUtil.HttpURLConnectionException if the service cannot be reached
     * @throws SQLException
     */
    @NotNull
    public static JSONObject determineVersionStatus() throws IOException, SQLException,
                                                             NetUtil.HttpURLConnectionException, JSONException
    {
        // The ini entry overrides this default; the action path is appended either way.
        final String lDefaultBaseDomain = DevelopmentUtilLib.isDevelopmentEnvironment()
                                          ? "https://devversions.example"
                                          : "https://versions.example";

        final String lURLString = LUIMain.sIniValues.getIniString(LUIIni.Entry.REMOTE_VERSION_QUERY_BASE_URL,
                                                                  lDefaultBaseDomain) +
                                  "/lui/getVersionInfo_perform.action";

        // The request body is this system's properties as JSON; the response body is parsed as a
        // JSONObject.
        final JSONObject lJSONRequest = new CustomerSystemsInfoTable.CustomerSystemProperties().toJSON();

        final JSONObject lVersionInfo = new JSONObject(NetUtil.getResultFromURL(new URL(lURLString),
                                                                                "UTF-8",
                                                                                lJSONRequest));

        // an error message in the response is handled as error
        final String lErrorMessage = lVersionInfo.optString("message", null);
        // Any "message" key in the response counts as an error, even when the other fields are
        // present.
        if (lErrorMessage != null)
        {
            throw new JSONException(lErrorMessage);
        }

        return lVersionInfo;
    }

    /**
     * Goes through the cached users and queries the standard server of each user whose connection
     * has a host, client address and password. Users whose query fails or returns null are
     * skipped. The result is true only if at least one user was queried and each queried user
     * reported NORMAL. For example, A NORMAL, B skipped, C not NORMAL gives false at C. If no user
     * could be queried, the result is false.
     */
    private static boolean isValidMaintenanceLAKFound(long pReleaseDate)
            throws ZXObjectStoreException
    {
        boolean lValidMaintenanceLAKFound = false;

        // only checks users with a fully defined server connection
        final UserCache.UserIterator lUserIterator = LUIMain.getUserCache().getUsers();
        while (lUserIterator.hasNext())
        {
            final User lUser = lUserIterator.next();

            final ZListservConnectionInfo lZListservConnectionInfo = UserLevelListservConnector
                    .getConnector(lUser)
                    .getmSendConnection().getmConnectionInfo();

            // Users whose connection is missing any of these three values are not queried at all.
            if (lZListservConnectionInfo.mHost != null && lZListservConnectionInfo.mClientAddress != null &&
                lZListservConnectionInfo.mClientPassword != null)
            {
                final LoginStatusProcessor lLoginStatusProcessor = new LoginStatusProcessor(lUser, pReleaseDate);
                LoginStatusProcessor.ZStandardServerStatus lStandardServerStatus = null;
                // The query runs while holding the gatekeeper, which try-with-resources releases
                // afterwards, including when an exception is thrown.
                try (Gatekeeper lGatekeeper = LUIMain.GATEKEEPER.enter())
                {
                    lStandardServerStatus = lLoginStatusProcessor.queryStandardServer();
                }
                catch (ListservConnection.ListservIOException |
                        ListservConnection.NoListservDefinedException |
                        ListservConnection.MissingListservPasswordException |
                        ListservConnection.BadListservCommandException |
                        ListservConnection.BadListservPasswordException pE)
                {
                    continue;
                }

                if (lStandardServerStatus == null)
                {
                    continue;
                }

                // Overwritten for each queried user, so the value that counts comes from the last
                // user queried before the loop ends or breaks.
                lValidMaintenanceLAKFound = lStandardServerStatus.mRunMode == StandardServerRunMode.NORMAL;

                // bail out on first incompatible case
                if (!lValidMaintenanceLAKFound)
                {
                    break;
                }
            }
        }

        return lValidMaintenanceLAKFound;
    }
}
